/*
 * Converts a document's stored annotations between three forms: the modcap binary stream held in a
 * CMObject, a per-annotation JSON model for the client, and the v1 and v1json formats used by the
 * client viewer. Each conversion builds a CMBAnnotationServices engine, loads one or two
 * annotation sets, copies annotations between them or into JSON, then writes bytes and releases
 * the sets and the engine. The methods share mutable state: the annotation field is read by the
 * output paths and replaced by the input paths, and annotationPosition and the document-derived
 * page size feed every engine load. So setAnnotation, setDocument and setDocMimetype should be
 * called before converting. The inner callbacks class hands the engine whatever the annotation
 * field holds at the moment the engine asks for a part.
 */
package com.ibm.ecm.mediator.cm;

import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.viewer.CMBDocument;
import com.ibm.mm.viewer.CMBStreamingDocServices;
import com.ibm.mm.viewer.annotation.CMBAnnotationEngineException;
import com.ibm.mm.viewer.annotation.CMBAnnotationServices;
import com.ibm.mm.viewer.annotation.CMBAnnotationServicesCallbacks;
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;
import com.ibm.mm.viewer.annotation.CMBArrowAnnotation;
import com.ibm.mm.viewer.annotation.CMBCircleAnnotation;
import com.ibm.mm.viewer.annotation.CMBHighlightAnnotation;
import com.ibm.mm.viewer.annotation.CMBLineAnnotation;
import com.ibm.mm.viewer.annotation.CMBNoteAnnotation;
import com.ibm.mm.viewer.annotation.CMBPageAnnotation;
import com.ibm.mm.viewer.annotation.CMBPenAnnotation;
import com.ibm.mm.viewer.annotation.CMBPenStroke;
import com.ibm.mm.viewer.annotation.CMBRectAnnotation;
import com.ibm.mm.viewer.annotation.CMBStampAnnotation;
import com.ibm.mm.viewer.annotation.CMBTextAnnotation;
import com.ibm.mm.viewer.annotation.CMBViewOneAnnotationUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.struts.util.MessageResources;

/**
 * Mediator between the client and Content Manager Annotation Services, which enable viewing,
 * adding, and modifying annotations on an image document.
 * 
 */
public class CMAnnotationsMediator extends BaseMediator {

	// Private Members
	private CMObject annotation;
	/**
	 * Source bytes read by CMBStreamingDocServices in the viewer conversions to get the stored
	 * annotation position and the first page's size; when null, that step is skipped and the
	 * defaults stay in effect.
	 */
	private CMObject document;
	/**
	 * Only stored and returned through its accessors; no conversion in this class reads it.
	 */
	private com.ibm.ecm.beans.cm.CMItem item;
	/**
	 * Like item, docId is only set and returned here.
	 */
	private String docId;
	/**
	 * Passed as both type arguments to loadDocument, so it must describe the bytes held in
	 * document.
	 */
	private String docMimetype;
	/**
	 * Passed as the position argument to every loadAnnotationSet call. It starts at 1400 and is
	 * replaced by the setter, by the position given to fromJSONObject, or by the document's stored
	 * position in the viewer conversions.
	 */
	private int annotationPosition = 1400;
	/**
	 * Only set and returned here; no conversion checks it before writing annotations.
	 */
	private boolean editable;
	/**
	 * toJSONObject reports 0 as "never", 1 as "always" and any other value as "prompt".
	 */
	private short versioningPolicy = 0;
	/**
	 * Set only by fromJSONObject. A missing newVersion key makes its toString call throw before
	 * any annotation is built, and any text other than "true" in any letter case reads as false.
	 */
	private boolean newVersion;  // Boolean to represent the newVersion "true" or checkin "false" action.

	/**
     * 
     * default resolution used to compute pagesizeString (width x height in pixels)
     * from the page size of the document
     * 
     */
    private static final int DEFAULT_DPI = 200;
	
    public CMAnnotationsMediator(HttpServletRequest request, MessageResources resources, Locale locale) {
		super(request, resources, locale);
	}
	
	public void setEditable(boolean editable) {
		this.editable = editable;
	}
	
	public boolean isEditable() {
		return editable;
	}
	
	public void setDocId(String s) {
		this.docId = s;
	}
	
	public String getDocId() {
		return this.docId;
	}
	
	public void setItem(com.ibm.ecm.beans.cm.CMItem item) {
		this.item = item;
	}

	public com.ibm.ecm.beans.cm.CMItem getItem() {
		return item;
	}

	public void setAnnotation(CMObject annotation) {
		this.annotation = annotation;
	}
	
	public CMObject getAnnotation() {
		return this.annotation;
	}
	
	public void setDocument(CMObject document) {
		this.document = document;
	}
	
	public CMObject getDocument() {
		return this.document;
	}
	
	public void setDocMimetype(String docMimetype) {
		this.docMimetype = docMimetype;
	}
	
	public String getDocMimetype() {
		return this.docMimetype;
	}
	
	public void setAnnotationPosition(int annotationPosition) {
		this.annotationPosition = annotationPosition;
	}
	
	public int getAnnotationPosition() {
		return this.annotationPosition;
	}
	
	/**
	 * The flag is declared in BaseMediator and is not read anywhere in this class.
	 */
	public void setEncodeMessageArgs(boolean encode) {
		this.encodeMessageArgs = encode;
	}

	/**
	 * Return a JSON representation of this mediator, including the versioning
	 * policy and the annotations.
	 * 
	 * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
	 */
	public JSONObject toJSONObject() {
		String methodName = "toJSONObject";
		JSONObject jsonMediator = null;
		// Without an annotation nothing is converted and the base JSON is built at the null check
		// below.
		if (this.annotation != null) {
			try {
				// The callbacks serve this.annotation, so the engine reads the same object that is
				// loaded just below.
				CMBAnnotationServices cmas = new CMBAnnotationServices(new DummyAnnotationCallbacks());
				CMBAnnotationSet as = null;
				// The modcap engine here cannot read a v1json set saved by saveAsViewOneJSON, so
				// only an error is recorded. jsonMediator stays null and the null check below
				// supplies the base JSON without annotations.
				if (this.annotation.getMimeType().equals("application/vnd.ibm.v1json")) {
					this.addError("viewer.AnnotationFormatError", "application/vnd.ibm.v1json");
				} else {					
					// The base JSON has to exist before versioningPolicy and annotations are added
					// to it.
					jsonMediator = super.toJSONObject();
				
					// include the versioning policy with the annotations JSON
					if (this.versioningPolicy == 0) {
						jsonMediator.put("versioningPolicy", "never");	
					} else if (this.versioningPolicy == 1) {
						jsonMediator.put("versioningPolicy", "always");			
					} else {
						jsonMediator.put("versioningPolicy", "prompt");						
					}
	
					// Load the AnnotationSet
					CMObject firstAnnotationPart = this.annotation;		
					as = cmas.loadAnnotationSet(firstAnnotationPart.getDataStream(), "application/vnd.ibm.modcap", this.annotationPosition, 1, 0);
					
					// Convert the Annotations to JSON
					jsonMediator.put("annotations", new JSONArray());

					for (int i=0; i < as.getAnnotationCount(); i++) {
						// toJSON may throw IOException, which the catch below turns into a general
						// error.
						JSONObject annoJSON = toJSON(as.getAnnotationAt(i));
						JSONUtils.accumulate(jsonMediator, "annotations", annoJSON);
					}
					
					// Sets and engine are released only after every annotation is turned into
					// JSON.
					cmas.dropAnnotationSet(as);
					cmas.terminate();
				}
			} catch (Exception e) {
				Logger.logError(this, methodName, this.request, e);
				// TODO: create a message for this
				this.addError("error.exception.general", e.getMessage());
				// A fresh base object replaces any half-filled result, so a partial annotations
				// array is never returned alongside the error.
				jsonMediator = super.toJSONObject();
			}
		}
		if (jsonMediator == null)
			jsonMediator = super.toJSONObject();
		Logger.logDebug(this, methodName, this.request, new StringBuffer("Returning JSON: ").append(jsonMediator.toString()).toString());
		return jsonMediator;
	}

	/**
	 * Convert the UI model of an annotation into a JSON object.
	 * 
	 * @param anno	The annotation to be converted.
	 * @return	The JSON representation of the annotation.
	 */
	private JSONObject toJSON(CMBPageAnnotation anno) throws IOException {
		// Builds the keys that getAnnotation reads back; any key added here needs a matching read
		// there for a round trip to keep it.
		JSONObject jo = new JSONObject();
		
		// Properties common to all annotation types
		jo.put("type", annotationTypeAsString(anno.getType()));
		JSONUtils.put(jo, "pageNumber", anno.getPageNumber());
		JSONUtils.put(jo, "x", anno.getAnnoDrawRect().x);
		JSONUtils.put(jo, "y", anno.getAnnoDrawRect().y);
		JSONUtils.put(jo, "width", anno.getAnnoDrawRect().width);
		JSONUtils.put(jo, "height", anno.getAnnoDrawRect().height);
		JSONUtils.put(jo, "canDelete", anno.canDelete());
		JSONUtils.put(jo, "canUpdate", anno.canUpdate());
		JSONUtils.put(jo, "canShow", anno.canShow());
		JSONUtils.put(jo, "canHide", anno.canHide());
		JSONUtils.put(jo, "transparent", anno.getTransparent());
		// getRGB packs alpha into the top byte, so opaque red becomes 0xFFFF0000, that is -65536.
		// getAnnotation rebuilds with new Color(int), which always yields an opaque colour.
		Color c = anno.getBorderColor();
		if (c != null)
			JSONUtils.put(jo, "borderColor", c.getRGB());
		JSONUtils.put(jo, "borderWidth", anno.getBorderWidth());
		c = anno.getFillColor();
		if (c != null)
			JSONUtils.put(jo, "fillColor", c.getRGB());
		// The three font keys are written only together, and getAnnotation tests only fontName
		// before reading style and size.
		Font f = anno.getFont();
		if (f != null) {
			jo.put("fontName", f.getName());
			JSONUtils.put(jo, "fontStyle", f.getStyle());
			JSONUtils.put(jo, "fontSize", f.getSize());
		}
		JSONUtils.put(jo, "rotateWithImage", anno.getRotateWithImage());
		JSONUtils.put(jo, "rotation", anno.getRotation());
		JSONUtils.put(jo, "invertHorizontal", anno.getInvertHorizontal());
		JSONUtils.put(jo, "invertVertical", anno.getInvertVertical());
		
		// Properties specific to annotation types
		
		// Note
		if (anno.getType() == 5) {
			CMBNoteAnnotation note = (CMBNoteAnnotation)anno;
			JSONUtils.put(jo, "wordWrap", note.getWordWrap());
			jo.put("text", note.getText());
			
		// Text
		} else if (anno.getType() == 9) {
			CMBTextAnnotation text = (CMBTextAnnotation)anno;
			String txt = text.getTextLine();
			// Platform separators become "\n" for the client, so on a "\r\n" platform "a\r\nb" is
			// sent as "a\nb". getAnnotation applies the reverse.
			txt = convertLineSeparators(txt, System.getProperty("line.separator"), "\n");
            jo.put("text", txt);
			
		// Stamp
		} else if (anno.getType() == 8) {
			CMBStampAnnotation stamp = (CMBStampAnnotation)anno;
			JSONUtils.put(jo, "angle", stamp.getStampAngle());
			jo.put("text", stamp.getStampText());
			JSONUtils.put(jo, "isImage", stamp.isImageStamp());
			// Image size and data are written only for image stamps, and getAnnotation reads them
			// only when isImage is true.
			if (stamp.isImageStamp()) {
				JSONUtils.put(jo, "imageWidth", stamp.getImageSize().width);
				JSONUtils.put(jo, "imageHeight", stamp.getImageSize().height);
				// Raw image bytes are sent as Base64 text and decoded with decodeBase64 on the way
				// back.
				jo.put("imageData", Base64.encodeBase64String(stamp.getImageData()));
			}
			
		// Pen
		} else if (anno.getType() == 6) {
			CMBPenAnnotation pen = (CMBPenAnnotation)anno;
			Vector strokes = pen.getPenStrokes();
			// The empty array lets a pen with no strokes still carry a "strokes" key.
			jo.put("strokes", new JSONArray());
			for (int i=0; i < strokes.size(); i++) {
				JSONObject strokeJO = new JSONObject();
				CMBPenStroke stroke = (CMBPenStroke)strokes.get(i);
				// Each stroke is one segment given by its from and to points.
				JSONUtils.put(strokeJO, "fromX", stroke.from.x);
				JSONUtils.put(strokeJO, "fromY", stroke.from.y);
				JSONUtils.put(strokeJO, "toX", stroke.to.x);
				JSONUtils.put(strokeJO, "toY", stroke.to.y);
				JSONUtils.accumulate(jo, "strokes", strokeJO);
			}
			
		// Arrow
		} else if (anno.getType() == 1) {
			CMBArrowAnnotation arrow = (CMBArrowAnnotation)anno;
			JSONUtils.put(jo, "wingAngle", arrow.getWingAngle());
			JSONUtils.put(jo, "wingLength", arrow.getWingLength());
		}
		
		// Circle, highlight, line, rect, mask and custom types carry only the common keys.
		return jo;
	}

	/**
	 * Convert line separators from one character sequence to another.
	 * 
	 * @param s				original string
	 * @param oldSeparator	old line separator sequence
	 * @param newSeparator	new line separator sequence
	 * @return string		converted string
	 */
	private String convertLineSeparators(String s, String oldSeparator, String newSeparator) {
		// Scans left to right: when the remaining text starts with oldSeparator (indexOf equals
		// 0), newSeparator is emitted and the separator skipped, otherwise one character is
		// copied. With old "\r\n" and new "\n", "a\r\nb" yields "a", then "\n", then "b", giving
		// "a\nb". An empty s returns an empty string.
		StringBuffer oldString = new StringBuffer(s);
		StringBuffer newString = new StringBuffer();
		while (oldString.length() > 0) {
			if (oldString.indexOf(oldSeparator) == 0) {
				newString.append(newSeparator);
				oldString.delete(0, oldSeparator.length());
			} else {
				newString.append(oldString.charAt(0));
				oldString.deleteCharAt(0);
			}
		}
		return newString.toString();
	}
	
	/**
	 * Convert an annotation type to a String representation.
	 * 
	 * @param type	Constant annotation type value.
	 * @return	String representation of the annotation type.
	 */
	private String annotationTypeAsString(int type) {
		// Numbers 0 to 10 have names. Any other number n becomes "custom" followed by n, so 12
		// gives "custom12" and -3 gives "custom-3", which getAnnotation turns back into 12 and -3.
		if (type == 0) return "unknown";
		else if (type == 1) return "arrow";
		else if (type == 2) return "circle";
		else if (type == 3) return "highlight";
		else if (type == 4) return "line";
		else if (type == 5) return "note";
		else if (type == 6) return "pen";
		else if (type == 7) return "rect";
		else if (type == 8) return "stamp";
		else if (type == 9) return "text";
		else if (type == 10) return "mask";
		else return "custom" + Integer.toString(type);
	}
	   
	/**
	 * Convert a serialized JSON object into an AnnotationSet.
	 * 
	 * Properties are a direct mapping to what is used in the constructors
	 * and setters of the annotation classes.
	 * 
	 * @param jo	Serialized JSON representation of the AnnotationSet
	 * @param position
	 */
	public void fromJSONObject(JSONObject jo, int position) throws IOException {
		String methodName = "getFromJSONString";
		Logger.logEntry(this, methodName, this.request);
		
		// The base mediator reads its own keys from the same object first.
		super.fromJSONObject(jo);
		// Read before any annotation is built, so a missing key fails here.
		newVersion = new Boolean(jo.get("newVersion").toString()).booleanValue();
		// The given position is used for the new set and for every later engine load.
		this.setAnnotationPosition(position);
		
		try {
			CMBAnnotationServices cmas = new CMBAnnotationServices(new DummyAnnotationCallbacks());
			// Loading from an empty stream starts a set with no annotations, so the JSON replaces
			// the stored annotations wholesale instead of merging with them.
			CMBAnnotationSet as = cmas.loadAnnotationSet(new ByteArrayInputStream(new byte[0]), "application/vnd.ibm.modcap", this.annotationPosition, 1, 0);
			
			// Construct Annotation objects
			if (jo.containsKey("annotations")) {
				JSONArray jomArray = (JSONArray)jo.get("annotations");
				for (int i=0; i < jomArray.size(); i++) {
					// One bad entry throws from getAnnotation, stops the whole loop and is
					// rethrown as IOException, leaving the annotation field unchanged.
					CMBPageAnnotation anno = getAnnotation((JSONObject)jomArray.get(i));
					as.addAnnotation(anno);
				}
			}
			
			Logger.logDebug(this, methodName, this.request, "annotation set contains " + as.getAnnotationCount() + " annotations");
			
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            // Serializes the set in the modcap type it was loaded with.
            as.write(byteOutputStream);
            byteOutputStream.close();
            cmas.dropAnnotationSet(as);
            cmas.terminate();

            // ByteArrayOutputStream keeps its bytes after close, so reading them after the sets
            // are dropped is valid.
            byte[] annotationBytes = byteOutputStream.toByteArray();
            // If the engine wrote no bytes, this fixed non-empty sequence is stored in its place,
            // so the saved annotation part is never zero-length.
            if (annotationBytes.length == 0) {
        		annotationBytes = new byte[] { 0x00, 0x21, (byte)0xD3, (byte)0xA8, (byte)0xA8, 0x00, 0x00, 0x00, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, 0x00, 0x00, 0x06, 0x01, 0x03, (byte)0xD4, 0x03, 0x52, 0x05, 0x18, 0x01, 0x0C, 0x00, 0x04, 0x65, 0x69, 0x01, 0x00, 0x08, (byte)0xD3, (byte)0xA9, (byte)0xA8, 0x00, 0x00, 0x00 };
            }
            // Replacing the field only after every step succeeds keeps the previous annotation
            // when anything earlier fails.
            CMObject annotation = new CMObject(annotationBytes, "application/vnd.ibm.modcap");
            this.setAnnotation(annotation);
    	} catch (Exception e) {
    		Logger.logError(this, methodName, this.request, e);
    		// The cause is kept so the engine's own exception reaches the caller.
    		throw new IOException(e.getMessage(), e);
    	}
    	
		Logger.logExit(this, methodName, this.request);
	}

	/**
	 * Convert a JSON object into the UI model of an annotation.
	 * 
	 * @param jo	The JSON object representing the annotation.
	 * 
	 * @return	The constructed annotation.
	 */
	private CMBPageAnnotation getAnnotation(JSONObject jo) throws IOException, CMBAnnotationEngineException {
		String methodName = "getAnnotation";
		Logger.logEntry(this, methodName, this.request);
		CMBPageAnnotation anno = null;
		
		// type, pageNumber, x, y, width and height are required; a missing key makes its toString
		// call throw.
		String type = jo.get("type").toString();
		Logger.logDebug(this, methodName, this.request, "Annotation type: " + type);
		
		// Common properties
		int pageNumber = new Integer(jo.get("pageNumber").toString()).intValue();
		int x = new Integer(jo.get("x").toString()).intValue();
		int y = new Integer(jo.get("y").toString()).intValue();
		int width = new Integer(jo.get("width").toString()).intValue();
		int height = new Integer(jo.get("height").toString()).intValue();
		Rectangle drawRect = new Rectangle(x, y, width, height);
		
		// Annotation-specific properties
		if (type.equals("arrow")) {
			anno = new CMBArrowAnnotation(drawRect, pageNumber);
			((CMBArrowAnnotation)anno).setWingAngle(new Integer(jo.get("wingAngle").toString()).intValue());
			((CMBArrowAnnotation)anno).setWingLength(new Integer(jo.get("wingLength").toString()).intValue());
		} else if (type.equals("circle")) {
			anno = new CMBCircleAnnotation(drawRect, pageNumber);
		} else if (type.equals("highlight")) {
			anno = new CMBHighlightAnnotation(drawRect, pageNumber);
		} else if (type.equals("line")) {
			anno = new CMBLineAnnotation(drawRect, pageNumber);
		} else if (type.equals("note")) {
			String text = jo.get("text").toString();
			anno = new CMBNoteAnnotation(drawRect, text, pageNumber);
			((CMBNoteAnnotation)anno).setWordWrap(new Boolean(jo.get("wordWrap").toString()).booleanValue());
		} else if (type.equals("pen")) {
			// A pen is built from its strokes alone; the common rectangle is parsed but not passed
			// to it.
			Vector strokes = new Vector();
			if (jo.containsKey("strokes")) {
				JSONArray jsArray = (JSONArray)jo.get("strokes");
				for (int i=0; i < jsArray.size(); i++) {
					JSONObject jsObj = (JSONObject)jsArray.get(i);
					int fromX = new Integer(jsObj.get("fromX").toString()).intValue();
					int fromY = new Integer(jsObj.get("fromY").toString()).intValue();
					int toX = new Integer(jsObj.get("toX").toString()).intValue();
					int toY = new Integer(jsObj.get("toY").toString()).intValue();
					CMBPenStroke stroke = new CMBPenStroke(new java.awt.Point(fromX, fromY), new java.awt.Point(toX, toY));
					strokes.addElement(stroke);
				}
			}
			// A pen with no "strokes" key gets an empty Vector.
			anno = new CMBPenAnnotation(strokes, pageNumber);
		} else if (type.equals("rect")) {
			anno = new CMBRectAnnotation(drawRect, pageNumber);
		} else if (type.equals("stamp")) {
			anno = new CMBStampAnnotation(drawRect, pageNumber);
			((CMBStampAnnotation)anno).setStampAngle(new Integer(jo.get("angle").toString()).intValue());
			((CMBStampAnnotation)anno).setStampText(jo.get("text").toString());
			((CMBStampAnnotation)anno).setImageStamp(new Boolean(jo.get("isImage").toString()).booleanValue());
			// The getter is read back after the setter, so imageWidth, imageHeight and imageData
			// are needed only for image stamps.
			if (((CMBStampAnnotation)anno).isImageStamp()) {
				((CMBStampAnnotation)anno).setImageSize(new Dimension(new Integer(jo.get("imageWidth").toString()).intValue(), new Integer(jo.get("imageHeight").toString()).intValue()));
				((CMBStampAnnotation)anno).setImageData(Base64.decodeBase64(jo.get("imageData").toString()));
			}
		} else if (type.equals("text")) {
			String text = jo.get("text").toString();
			// Turns the client's "\n" back into the platform separator, undoing the conversion in
			// toJSON.
			text = convertLineSeparators(text, "\n", System.getProperty("line.separator"));
			anno = new CMBTextAnnotation(drawRect, text, pageNumber);
		} else if (type.equals("unknown") || type.equals("mask") || type.startsWith("custom")) {
			// Types without a class of their own keep the number annotationTypeAsString named
			anno = new CMBPageAnnotation(drawRect, pageNumber, type.equals("unknown") ? 0 : type.equals("mask") ? 10 : new Integer(type.substring(6)).intValue());
		} else {
			// Unknown annotation type
			throw new CMBAnnotationEngineException("Invalid annotation type found in JSON format annotations");
		}
		
		// Set properties common to all annotations
		anno.setTransparent(new Boolean(jo.get("transparent").toString()).booleanValue());
		// Border colour, fill colour and font are optional. transparent, borderWidth, the rotation
		// and invert keys and the four can keys must be present or their toString call throws. new
		// Color(int) ignores the alpha byte, so -65536 becomes opaque red.
		if (jo.containsKey("borderColor"))
			anno.setBorderColor(new Color(new Integer(jo.get("borderColor").toString()).intValue()));
		anno.setBorderWidth(new Integer(jo.get("borderWidth").toString()).intValue());
		if (jo.containsKey("fillColor"))
			anno.setFillColor(new Color(new Integer(jo.get("fillColor").toString()).intValue()));
		// When fontName is present, fontStyle and fontSize are required too.
		if (jo.containsKey("fontName")) {
			String 	fontName = jo.get("fontName").toString();
			int 	fontStyle = new Integer(jo.get("fontStyle").toString()).intValue();
			int 	fontSize = new Integer(jo.get("fontSize").toString()).intValue();
			anno.setFont(new Font(fontName, fontStyle, fontSize));
		}
		anno.setRotateWithImage(new Boolean(jo.get("rotateWithImage").toString()).booleanValue());
		anno.setRotation(new Integer(jo.get("rotation").toString()).intValue());
		anno.setInvertHorizontal(new Boolean(jo.get("invertHorizontal").toString()).booleanValue());
		anno.setInvertVertical(new Boolean(jo.get("invertVertical").toString()).booleanValue());
		// The permission flags are taken from the client JSON as given.
		anno.setCanDelete(new Boolean(jo.get("canDelete").toString()).booleanValue());
		anno.setCanUpdate(new Boolean(jo.get("canUpdate").toString()).booleanValue());
		anno.setCanShow(new Boolean(jo.get("canShow").toString()).booleanValue());
		anno.setCanHide(new Boolean(jo.get("canHide").toString()).booleanValue());
		
		Logger.logExit(this, methodName, this.request);
		return anno;
	}
		
	/**
	 * 
	 * Annotation callbacks required by loadAnnotationSet. Annotation parts are
	 * served from the current annotation and all privileges are granted.
	 * 
	 */
	private class DummyAnnotationCallbacks extends CMBAnnotationServicesCallbacks {
		
		/**
		 * Engine tracing follows the viewer logger's debug level, so engine messages appear only
		 * when debug logging is on.
		 */
		public boolean traceEnabled() 
		{
			return ViewerLogger.isDebugLogged();
		}

		public void trace(String msg) 
		{
			ViewerLogger.logDebug(this, "trace", msg);
		}

		
		/**
		 * Ignores both the set id and the part number and returns a fresh stream of the outer
		 * annotation field as it stands at call time. A null field or a stream failure is rethrown
		 * as the engine's exception type.
		 */
		public InputStream getAnnotationPart(CMBAnnotationSet annotationSetId, int annotationNumber)
			throws CMBAnnotationEngineException 
		{
			CMObject annotationPart = annotation;
			try {
				return annotationPart.getDataStream();
			} catch (Exception e) {
				throw new CMBAnnotationEngineException(e.getMessage(), e);
			}
		}

		/**
		 * Every privilege id is answered with true.
		 */
		public boolean getPrivilege(CMBAnnotationSet annotationSetId, int privilegeId) throws CMBAnnotationEngineException {
			return true;
		}
		
		/**
		 * Adding, updating and removing parts have no effect here; engine results leave only
		 * through write calls to byte streams in the outer class.
		 */
		public int addAnnotationPart(CMBAnnotationSet annotationSetId, byte[] data) throws CMBAnnotationEngineException {
			return 0;
		}

		public void updateAnnotationPart(CMBAnnotationSet annotationSetId, byte[] data, int annotationPartId) throws CMBAnnotationEngineException {
			; // do nothing
		}
		
		public void removeAnnotationPart(CMBAnnotationSet annotationSetId, int annotationPartId) throws CMBAnnotationEngineException {
			; // do nothing
		}
		
	}
	/**
	 * False until fromJSONObject has read a newVersion value.
	 */
	public boolean isNewVersion()
	{
		return newVersion;
	}
	
	public void setVersioningPolicy(short policy)
	{
		this.versioningPolicy = policy;
	}
	
	//========================== View ONE Annotation =========================================//
	
	/**
     * 
     * Converts the stored annotation into the View ONE annotation format.
     * 
     * @return the View ONE annotation bytes, or null if there is no annotation
     *         or the conversion failed
     */
    public byte[] toViewOneObject() {
        String methodName  = "toViewOneObject";
        Logger.logEntry(this, "toViewOneObject", this.request);
        
        //default pagesize
        int pagesizeW = 1700, pagesizeH = 2200;
        
        byte[] annobytes = null;
        
        //to get the annotationPosition
        if (this.getDocument() != null){
            try {
                Logger.logInfo(this, "toViewOneObject", this.request, "create streaming doc services to get annotationPosition" );      
                CMBStreamingDocServices docServices = new CMBStreamingDocServices();
                // get the persisted annotation position from the document
                // and then convert it for Viewer ONE
                CMBDocument document = docServices.loadDocument(this.getDocument().getDataStream(), 1, this.docMimetype, this.docMimetype, null, null);
                annotationPosition = document.getAnnotationPosition();
                Logger.logInfo(this, "toViewOneObject", this.request, "annotation position from doc services: " + annotationPosition);
                //TODO: we do not want page1 but to use  docServices.loadNextPage
                double w = document.getPage(1).getWidth();
                double h = document.getPage(1).getHeight();
                Logger.logInfo(this, "toViewOneObject", this.request, "pagew,h: "+w+","+h);
                // The cast truncates, so a width of 8.27 gives 1654, not 1654.0 rounded.
                pagesizeW = (int) (w * DEFAULT_DPI);
                pagesizeH = (int) (h * DEFAULT_DPI);
                Logger.logInfo(this, "toViewOneObject", this.request, "page size (w,h): "+pagesizeW+","+pagesizeH);
                
            } catch (Exception e) {
            
            }
        }
        
        if (this.annotation != null){
            try {
            	
                String annotationMimeType = this.annotation.getMimeType();
                // A v1json set saved by saveAsViewOneJSON skips the engine: it is parsed and
                // rewritten through CMBViewOneAnnotationUtil, and the page size is not used on
                // this path.
                if (annotationMimeType.equals("application/vnd.ibm.v1json")) {
                	// 	V1 Json annot format never needs conversion, set annot buffer direct	
                	InputStream is = this.annotation.getDataStream();
                	JSONObject annotationSet = JSONObject.parse(is);
                	ByteArrayOutputStream baos = new ByteArrayOutputStream();
                	CMBViewOneAnnotationUtil.writeAnnotationStream(request, baos, annotationSet);
                	annobytes = baos.toByteArray();
                	
                } else {
                	// convert the annotation set using the page size for conversion
                	// from what is in the content server to the page on the client
                		
	                String v1Mimetype = "application/vnd.ibm.v1";
	                String cmMimetype = "application/vnd.ibm.modcap";  	
	                CMBAnnotationServices cmas = new CMBAnnotationServices(new DummyAnnotationCallbacks());
	
	                // the page size is passed to the annotation engine for the conversion
	                Properties engineProps = cmas.getEngineProperties();
	                String pagesizeString = pagesizeW+","+pagesizeH;
	
	                engineProps.put("ANNOTATION_ENGINE_pagesize",  pagesizeString);
	                cmas.setEngineProperties(engineProps);
	
	
	                CMObject firstAnnotationPart = this.annotation;
	                // load the CM version, and initialze with the requested page size
	                CMBAnnotationSet cmAS =  cmas.loadAnnotationSet(firstAnnotationPart.getDataStream(), cmMimetype, annotationPosition, 1, 0);
	
	
	                // An empty v1 set is created at the position the modcap set reports, so both
	                // sets share one position.
	                CMBAnnotationSet v1AS =
	                	cmas.loadAnnotationSet(null, v1Mimetype, 
	                				cmAS.getAnnotationPosition(), 1, 0);
	
	                // Each annotation object is added to the v1 set, so writing that set
	                // serializes the same annotations in v1 form.
	                for (int i = 0; i < cmAS.getAnnotationCount(); i++) {
	                    CMBPageAnnotation a = cmAS.getAnnotationAt(i);
	                    v1AS.addAnnotation(a);
	                }
	
	                Logger.logDebug(this, "toViewOneObject", this.request, "v1 AnnotationSet: "+v1AS.getAnnotationCount()+" "+v1AS.toString());
	
	                ByteArrayOutputStream annoStream= new ByteArrayOutputStream();
	                v1AS.write( annoStream );
	                annoStream.close();
	                annobytes = annoStream.toByteArray();
	                
	                // drop annotation sets
	                cmas.dropAnnotationSet(cmAS);
	                cmas.dropAnnotationSet(v1AS);
	   
	                cmas.terminate();
                }                
            } catch (Exception ee) {
                Logger.logError(this,"toViewOneObject",this.request, ee);
            }
        }
        // Returns null when there is no annotation or when any step above threw, which is logged.
        return annobytes;
    }

    /*
     * this method saves the annotations from View One in the JSON
     * format without converting them to our internal format
     */
    public void saveAsViewOneJSON(byte[] annobytes,int annotationPosition){
    	String methodName="fromViewOneObject";
		Logger.logEntry(this,"fromViewOneObject",this.request);
		// Logs the array reference, not its contents; a null array fails here.
		Logger.logInfo(this,"fromViewOneObject",this.request,annobytes.toString());
    	// using the same annotationPosition as is already assigned on the
    	// document
    	
    	if (this.getDocument() != null){
            try {
                Logger.logInfo(this, "fromViewOneObject", this.request, "create streaming doc services to get annotationPosition" );      
                CMBStreamingDocServices docServices = new CMBStreamingDocServices();
                // get the persisted annotation position from the document
                CMBDocument document = docServices.loadDocument(this.getDocument().getDataStream(), 1, this.docMimetype, this.docMimetype, null, null);
                annotationPosition = document.getAnnotationPosition();
                Logger.logInfo(this, "fromViewOneObject", this.request, "annotation position from doc services: " + annotationPosition);
                
            } catch (Exception e) {
            	if (Logger.isDebugLogged())
            		Logger.logError(this, "fromViewOneObject", this.request, e);
            }
        }
    		
		// The field gets either the caller's position or the document's.
		this.setAnnotationPosition(annotationPosition);
		
		//don't convert
		//just dump JSON
		try {
			// The client bytes are stored unchanged as v1json. toViewOneObject later passes them
			// through, while toJSONObject reports a format error for them.
			CMObject annotation = new CMObject(annobytes, "application/vnd.ibm.v1json");
			Logger.logInfo(this, "fromViewOneObject", this.request, "created CMObject for annotation with bytes: "+annobytes.length);
			this.setAnnotation(annotation);
		} catch (Exception e) {
			Logger.logError(this, "fromViewOneObject", this.request, e);
		}
    }
    
    public void fromViewOneObject(byte[] annobytes,int annotationPosition){
    	String methodName="fromViewOneObject";
		Logger.logEntry(this,"fromViewOneObject",this.request);
		Logger.logInfo(this,"fromViewOneObject",this.request,annobytes.toString());
		// Same defaults and document lookup as toViewOneObject, except the position lands in the
		// parameter first and reaches the field below.
		int pagesizeW = 1700, pagesizeH = 2200;
		
		 //to set the annotationPosition and page size
        if (this.getDocument() != null){
            try {
                Logger.logInfo(this, "fromViewOneObject", this.request, "create streaming doc services to get annotationPosition" );      
                CMBStreamingDocServices docServices = new CMBStreamingDocServices();
                // get the persisted annotation position from the document
                // and then convert it for Viewer ONE
                CMBDocument document = docServices.loadDocument(this.getDocument().getDataStream(), 1, this.docMimetype, this.docMimetype, null, null);
                annotationPosition = document.getAnnotationPosition();
                Logger.logInfo(this, "fromViewOneObject", this.request, "annotation position from doc services: " + annotationPosition);
                //TODO: we do not want page1 but to use  docServices.loadNextPage
                double w = document.getPage(1).getWidth();
                double h = document.getPage(1).getHeight();
                Logger.logInfo(this, "fromViewOneObject", this.request, "pagew,h: "+w+","+h);
                pagesizeW = (int) (w * DEFAULT_DPI);
                pagesizeH = (int) (h * DEFAULT_DPI);
                Logger.logInfo(this, "fromViewOneObject", this.request, "page size (w,h): "+pagesizeW+","+pagesizeH);
                
            } catch (Exception e) {
            
            }
        }
        
		// Stored before conversion, so the field changes even if the conversion below fails.
		this.setAnnotationPosition(annotationPosition);
			
		try {
			 String v1Mimetype = "application/vnd.ibm.v1";
			 String cmMimetype = "application/vnd.ibm.modcap";  	
		     CMBAnnotationServices cmas = new CMBAnnotationServices(new DummyAnnotationCallbacks());

		     // the page size is passed to the annotation engine for the conversion
		     Properties engineProps = cmas.getEngineProperties();
		     String pagesizeString = pagesizeW+","+pagesizeH;

		     // The page size is handed to the engine before either set is loaded, as in
		     // toViewOneObject.
		     engineProps.put("ANNOTATION_ENGINE_pagesize",  pagesizeString);
		     cmas.setEngineProperties(engineProps);
		     
		     // create an empty modcap annotation set
		     CMBAnnotationSet cmAS = cmas.loadAnnotationSet(new ByteArrayInputStream(new byte[0]), cmMimetype, annotationPosition, 1, 0);
           
		     // Parses the client's v1 bytes into a set at the same position.
		     CMBAnnotationSet v1AS = cmas.loadAnnotationSet(new ByteArrayInputStream(annobytes), v1Mimetype, annotationPosition, 1, 0);

		     for (int i = 0; i < v1AS.getAnnotationCount(); i++) {
		    	 CMBPageAnnotation a = v1AS.getAnnotationAt(i);
		    	 // Copying into the modcap set lets its write call serialize the client's
		    	 // annotations in modcap form.
		    	 cmAS.addAnnotation(a);
		     }
		     
		     Logger.logInfo(this,"fromViewOneObject",this.request, "cm Annotation Set: "+cmAS.getAnnotationCount()+" "+cmAS.toString());
						
             ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
             cmAS.write(byteOutputStream);
             byteOutputStream.close();
             cmas.dropAnnotationSet(v1AS);
             cmas.dropAnnotationSet(cmAS);
             
             cmas.terminate();
             byte[] annotationBytes = byteOutputStream.toByteArray();
             // The same fixed non-empty sequence as fromJSONObject stands in when the engine
             // writes no bytes.
             if (annotationBytes.length == 0) {
         		annotationBytes = new byte[] { 0x00, 0x21, (byte)0xD3, (byte)0xA8, (byte)0xA8, 0x00, 0x00, 0x00, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, 0x00, 0x00, 0x06, 0x01, 0x03, (byte)0xD4, 0x03, 0x52, 0x05, 0x18, 0x01, 0x0C, 0x00, 0x04, 0x65, 0x69, 0x01, 0x00, 0x08, (byte)0xD3, (byte)0xA9, (byte)0xA8, 0x00, 0x00, 0x00 };
             }
             CMObject annotation = new CMObject(annotationBytes, "application/vnd.ibm.modcap");
             Logger.logInfo(this, "fromViewOneObject", this.request, "created CMObject for annotation with bytes: "+annotationBytes.length);
             // On any failure above the error is only logged and the previous annotation stays,
             // whereas fromJSONObject throws IOException to its caller.
             this.setAnnotation(annotation);
     	} catch (Exception e) {
     		Logger.logError(this, "fromViewOneObject", this.request, e);
     	}
    }

}
