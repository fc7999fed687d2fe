/*
 * Converts between the viewer's page annotation objects and a JSON form, acting as the viewer's
 * annotation engine. loadAnnotationSet turns a stored stream into a JSONObject handle, or makes an
 * empty one when there is no stream. getAnnotations reads that handle's "annotations" array back
 * into annotation objects through getAnnotation. saveAnnotationSet builds a fresh JSON payload
 * through toJSON and passes its UTF-8 bytes, with the original handle, to the callbacks set in
 * initialize. annotationTypeAsString and getAnnotation share one mapping of type strings, so the
 * two directions must be changed together.
 */
package com.ibm.ecm.applets.viewer;

import com.ibm.ecm.applets.AppletLogger;
import com.ibm.ecm.applets.SecurityUtil;
import com.ibm.ecm.json.JSONUtils;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.viewer.annotation.CMBAnnotationEngine;
import com.ibm.mm.viewer.annotation.CMBAnnotationEngineCallbacks;
import com.ibm.mm.viewer.annotation.CMBAnnotationEngineException;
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

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.apache.commons.codec.binary.Base64;

/*
 * Annotation engine that converts between viewer page annotations and JSON format.
 */
public class JSONAnnotationEngine extends CMBAnnotationEngine {

	// Variables
	CMBAnnotationEngineCallbacks callbacks;
	Properties properties;

	/**
	 * Constructor.
	 */
	public JSONAnnotationEngine() {
	}

	/**
	 * @see CMBAnnotationEngine#initialize(
	 *      CMBAnnotationEngineCallbacks,
	 *      Properties)
	 */
	public void initialize(CMBAnnotationEngineCallbacks callbacks,
			Properties properties) {
		// saveAnnotationSet calls these callbacks on every save that is not cancelled, so
		// initialize must run before any save.
		this.callbacks = callbacks;
		this.properties = properties;
	}

	/**
	 * @see CMBAnnotationEngine#terminate()
	 */
	public void terminate() {
	}

	/**
	 * @see CMBAnnotationEngine#canLoadAnnotationFormat(
	 *      java.lang.String)
	 */
	public boolean canLoadAnnotationFormat(String format) {
		// The comparison is exact and case-sensitive, and a null format throws
		// NullPointerException. Both accepted formats are read the same way, because
		// loadAnnotationSet parses the stream as JSON whatever its format argument says.
		if (format.equals("text/json")) {
			return true;
		}
		if (format.equals("application/vnd.ibm.modcap")) {
			return true;
		}
		return false;
	}

	/**
	 * @see CMBAnnotationEngine#canSaveAnnotationFormat(
	 *      java.lang.String,
	 *      java.lang.String)
	 */
	public boolean canSaveAnnotationFormat(String srcFormat, String destFormat) {
		// Only the destination format decides the answer; srcFormat is not consulted.
		if (destFormat.equals("text/json")) {
			return true;
		}
		if (destFormat.equals("application/vnd.ibm.modcap")) {
			return true;
		}
		return false;
	}

	/**
	 * @see CMBAnnotationEngine#getSupportedAnnotations()
	 */
	public Class[] getSupportedAnnotations() {
		// Supports all CMBPageAnnotation types except mask
		return new Class[] { CMBArrowAnnotation.class,
				CMBCircleAnnotation.class, CMBHighlightAnnotation.class,
				CMBLineAnnotation.class, CMBNoteAnnotation.class,
				CMBPenAnnotation.class, CMBRectAnnotation.class,
				CMBStampAnnotation.class, CMBTextAnnotation.class, };
	}

	/**
	 * @see CMBAnnotationEngine#loadAnnotationSet(
	 *      java.io.InputStream,
	 *      java.lang.String, int, int, int)
	 */
	public Object loadAnnotationSet(InputStream annotationStream,
			String format, int annotationPosition, int numOfParts,
			int partNumber) throws CMBAnnotationEngineException {

		String methodName = "loadAnnotationSet";
		AppletLogger.logEntry(this, methodName);

		// A null stream means there is no stored annotation part. The empty handle still has an
		// "annotations" key, so getAnnotations returns zero annotations for it, and
		// saveAnnotationSet takes its updateAnnotationPart branch for it, not addAnnotationPart.
		if (annotationStream == null) {
			// Create new JSONObject for additional adds
			JSONObject newJsonObject = new JSONObject();
			try {
				newJsonObject.put("annotations", new JSONArray());
			} catch (Exception e) {
				throw new CMBAnnotationEngineException(
						"Error converting to JSON", e);
			}
			AppletLogger.logExit(this, methodName);
			return newJsonObject;
		} else {
			ByteArrayOutputStream annotationBytes = new ByteArrayOutputStream();
			try {
				// InputStream to JSONObject
				byte[] buf = new byte[1024];
				int len;
				// InputStream.read returns -1 at end of stream, which ends the loop; every
				// positive count is copied before the next read.
				len = annotationStream.read(buf);
				while (len > 0) {
					annotationBytes.write(buf, 0, len);
					len = annotationStream.read(buf);
				}
				// This log line decodes the bytes with the platform default charset, while the
				// parse below uses UTF-8, so non-ASCII text can look different in the log than in
				// the parsed result.
				AppletLogger.logInfo(this, methodName,
						annotationBytes.toString());
				// UTF-8 matches the encoding that saveAnnotationSet writes, so saved text reads
				// back unchanged.
				JSONObject jsonObject = SecurityUtil.parseJSON(annotationBytes
						.toString("UTF-8"));
				AppletLogger.logExit(this, methodName);
				return jsonObject;
			} catch (Exception e) {
				// Any failure, whether in reading or in parsing, reaches the viewer as a single
				// CMBAnnotationEngineException that keeps the cause.
				throw new CMBAnnotationEngineException(
						"Error loading annotations", e);
			}
		}
	}

	/**
	 * @see CMBAnnotationEngine#saveAnnotationSet(
	 *      java.lang.Object,
	 *      com.ibm.mm.viewer.annotation.CMBPageAnnotation[])
	 */
	public void saveAnnotationSet(Object hAnnotationSet,
			CMBPageAnnotation[] pageAnnotations)
			throws CMBAnnotationEngineException {

		String methodName = "saveAnnotationSet";
		AppletLogger.logEntry(this, methodName);

		// The handle must be the JSONObject that loadAnnotationSet returned; any other object
		// fails this cast with ClassCastException.
		JSONObject oldJsonObject = (JSONObject) hAnnotationSet;
		boolean newVersion = false;

		// Any exception in this block, for example when the handle has no "versioningPolicy"
		// value, is swallowed. newVersion then stays false and the save goes on.
		try {
			// Determine if new version should be created
			if (ViewerApplet.savingToServer == true
					&& oldJsonObject.get("versioningPolicy").equals("prompt")) {
				AppletLogger.logInfo(this, methodName,
						"Prompting for new version");
				int reply = JOptionPane.showConfirmDialog(null, ViewerApplet
						.getMessage("viewerApplet_newVersionPrompt"),
						ViewerApplet.getMessage("viewerApplet_appletTitle"),
						JOptionPane.YES_NO_OPTION);
				// showConfirmDialog returns CLOSED_OPTION when the dialog is dismissed, and that
				// value falls into the final else branch.
				if (reply == JOptionPane.YES_OPTION) {
					newVersion = true;
				} else if (reply == JOptionPane.NO_OPTION) {
					newVersion = false;
				} else {
					// Dialog was closed without an answer, so just return
					AppletLogger.logExit(this, methodName);
					// Returning here writes nothing and invokes no callback, so closing the dialog
					// cancels the whole save.
					return;
				}
			}
		} catch (Exception e) {
			// ignore exceptions
		}

		// convert from array of CMBPageAnnotation to JSONArray
		AppletLogger.logInfo(this, methodName, "Converting "
				+ pageAnnotations.length + " annotations to JSON");
		// A fresh object is built instead of editing the loaded handle. The handle is passed to
		// the callback only to identify which set is being written.
		JSONObject newJsonObject = new JSONObject();
		try {
			// The user's answer travels inside the payload itself, next to the annotations.
			newJsonObject.put("newVersion", new Boolean(newVersion));
			newJsonObject.put("annotations", new JSONArray());
			for (int i = 0; i < pageAnnotations.length; i++) {
				// Annotations are converted in array order, so the order that getAnnotations later
				// rebuilds matches the order saved here.
				JSONObject jsonAnnotation = toJSON(pageAnnotations[i]);
				JSONUtils.accumulate(newJsonObject, "annotations",
						jsonAnnotation);
			}
		} catch (IOException e) {
			throw new CMBAnnotationEngineException("Error converting to JSON",
					e);
		}

		String newJsonAnnotations = newJsonObject.toString();
		AppletLogger.logInfo(this, methodName, "Annotations in JSON: "
				+ newJsonAnnotations);
		byte[] annotationData;
		try {
			// Every Java platform must support UTF-8, so the default-charset fallback below is not
			// expected to run.
			annotationData = newJsonAnnotations.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			annotationData = newJsonAnnotations.getBytes();
		}
		// A handle that already has "annotations", including the empty one from a null stream, is
		// treated as an existing part and updated at part index 0. Only a handle without that key
		// gets a new part added.
		if (oldJsonObject.containsKey("annotations")) {
			AppletLogger.logInfo(this, methodName,
					"Invoking updateAnnotationPart callback");
			callbacks.updateAnnotationPart(oldJsonObject, annotationData, 0);
		} else {
			AppletLogger.logInfo(this, methodName,
					"Invoking addAnnotationPart callback");
			callbacks.addAnnotationPart(oldJsonObject, annotationData);
		}

		AppletLogger.logExit(this, methodName);
	}

	/**
	 * @see CMBAnnotationEngine#removeAnnotationSet(
	 *      java.lang.Object)
	 */
	public void removeAnnotationSet(Object hAnnotationSet)
			throws CMBAnnotationEngineException {
		// Do nothing
	}

	/**
	 * @see CMBAnnotationEngine#dropAnnotationSet(
	 *      java.lang.Object)
	 */
	public void dropAnnotationSet(Object hAnnotationSet) {
		// Do nothing
	}

	/*
	 * @see com.ibm.mm.viewer.annotation.CMBAnnotationEngine#getPrivilege(java.lang.Object,
	 *      int)
	 */
	public boolean getPrivilege(Object hAnnotationSet, int privilegeID)
			throws CMBAnnotationEngineException {
		// always allow
		return true;
	}

	/**
	 * @see CMBAnnotationEngine#addAnnotation(
	 *      java.lang.Object,
	 *      com.ibm.mm.viewer.annotation.CMBPageAnnotation, int)
	 */
	public void addAnnotation(Object hAnnotationSet,
			CMBPageAnnotation newPageAnnotation, int page)
			throws CMBAnnotationEngineException {
		// Do nothing
	}

	/**
	 * @see CMBAnnotationEngine#getAnnotations(
	 *      java.lang.Object)
	 */
	public CMBPageAnnotation[] getAnnotations(Object hAnnotationSet)
			throws CMBAnnotationEngineException {

		// Each array element must be a JSONObject; only IOException is converted here, so other
		// failures reach the caller unchanged.
		String methodName = "getAnnotations";
		AppletLogger.logEntry(this, methodName);

		CMBPageAnnotation[] annotations;

		try {
			JSONObject jsonObject = (JSONObject) hAnnotationSet;

			// A handle without "annotations" yields an empty array instead of an error.
			if (!jsonObject.containsKey("annotations")) {
				AppletLogger.logInfo(this, methodName, "No annotations.");
				annotations = new CMBPageAnnotation[0];
			} else {
				JSONArray jsonAnnotations = (JSONArray) jsonObject
						.get("annotations");
				AppletLogger.logInfo(this, methodName, "Number of annotations: "
						+ jsonAnnotations.size());
				// The array is sized from the JSON list and filled by index, so element i in the
				// result comes from JSON element i.
				annotations = new CMBPageAnnotation[jsonAnnotations.size()];
				for (int i = 0; i < jsonAnnotations.size(); i++) {
					annotations[i] = getAnnotation((JSONObject) jsonAnnotations
							.get(i));
				}
				AppletLogger.logExit(this, methodName);
			}
		} catch (IOException e) {
			throw new CMBAnnotationEngineException(
					"Error parsing JSON annotations", e);
		}

		return annotations;
	}

	/**
	 * Builds one annotation from one JSON object written by toJSON. A required key that is missing
	 * makes get return null, and the toString call then throws NullPointerException. Numeric
	 * values go through their text, so "12" parses, but text such as "12.5" makes the Integer
	 * constructor throw NumberFormatException.
	 */
	private CMBPageAnnotation getAnnotation(JSONObject jsonAnnotation)
			throws IOException, CMBAnnotationEngineException {

		String methodName = "getAnnotation";
		AppletLogger.logEntry(this, methodName);

		CMBPageAnnotation annotation = null;
		String type, text;
		int pageNumber, x, y, width, height;

		type = jsonAnnotation.get("type").toString();
		AppletLogger.logInfo(this, methodName, "Annotation type: " + type);
		pageNumber = new Integer(jsonAnnotation.get("pageNumber").toString())
				.intValue();
		x = new Integer(jsonAnnotation.get("x").toString()).intValue();
		y = new Integer(jsonAnnotation.get("y").toString()).intValue();
		width = new Integer(jsonAnnotation.get("width").toString()).intValue();
		height = new Integer(jsonAnnotation.get("height").toString()).intValue();
		// Every type except pen is built from this rectangle; the pen annotation is built from its
		// strokes alone.
		Rectangle position = new Rectangle(x, y, width, height);

		if (type.equals("arrow")) {
			CMBArrowAnnotation arrowAnnotation = new CMBArrowAnnotation(
					position, pageNumber);
			// Arrow annotations also need "wingAngle" and "wingLength", the two keys toJSON writes
			// for type 1.
			arrowAnnotation.setWingAngle(new Integer(jsonAnnotation.get(
					"wingAngle").toString()).intValue());
			arrowAnnotation.setWingLength(new Integer(jsonAnnotation.get(
					"wingLength").toString()).intValue());
			annotation = arrowAnnotation;
		} else if (type.equals("circle")) {
			annotation = new CMBCircleAnnotation(position, pageNumber);
		} else if (type.equals("highlight")) {
			annotation = new CMBHighlightAnnotation(position, pageNumber);
		} else if (type.equals("line")) {
			annotation = new CMBLineAnnotation(position, pageNumber);
		} else if (type.equals("note")) {
			text = jsonAnnotation.get("text").toString();
			CMBNoteAnnotation noteAnnotation = new CMBNoteAnnotation(position,
					text, pageNumber);
			// new Boolean(String) is true only for "true", ignoring case, so any other text such
			// as "yes" gives false.
			noteAnnotation.setWordWrap((new Boolean(jsonAnnotation.get(
					"wordWrap").toString()).booleanValue()));
			annotation = noteAnnotation;
		} else if (type.equals("pen")) {
			Vector strokes = new Vector();
			// "strokes" is optional here; without it the pen annotation gets an empty stroke list.
			if (jsonAnnotation.containsKey("strokes")) {
				JSONArray jsonStrokes = (JSONArray) jsonAnnotation
						.get("strokes");
				for (int i = 0; i < jsonStrokes.size(); i++) {
					JSONObject jsonStroke = (JSONObject) jsonStrokes.get(i);
					int fromX = new Integer(jsonStroke.get("fromX").toString())
							.intValue();
					int fromY = new Integer(jsonStroke.get("fromY").toString())
							.intValue();
					int toX = new Integer(jsonStroke.get("toX").toString())
							.intValue();
					int toY = new Integer(jsonStroke.get("toY").toString())
							.intValue();
					CMBPenStroke stroke = new CMBPenStroke(new Point(fromX,
							fromY), new Point(toX, toY));
					strokes.addElement(stroke);
				}
			}
			// The vector keeps JSON order, so strokes are redrawn in the order in which they were
			// saved.
			annotation = new CMBPenAnnotation(strokes, pageNumber);
		} else if (type.equals("rect")) {
			annotation = new CMBRectAnnotation(position, pageNumber);
		} else if (type.equals("stamp")) {
			CMBStampAnnotation stampAnnotation = new CMBStampAnnotation(
					position, pageNumber);
			stampAnnotation.setStampAngle(new Integer(jsonAnnotation.get(
					"angle").toString()).intValue());
			stampAnnotation.setStampText(jsonAnnotation.get("text").toString());
			stampAnnotation.setImageStamp(new Boolean(jsonAnnotation.get(
					"isImage").toString()).booleanValue());
			// Image size and data are read only when isImage is true, which mirrors what toJSON
			// writes.
			if (stampAnnotation.isImageStamp()) {
				stampAnnotation.setImageSize(new Dimension(new Integer(
						jsonAnnotation.get("imageWidth").toString())
						.intValue(), new Integer(jsonAnnotation.get(
						"imageHeight").toString()).intValue()));
				// imageData is Base64 text, and decoding it restores the bytes that toJSON
				// encoded.
				stampAnnotation.setImageData(Base64.decodeBase64(jsonAnnotation
						.get("imageData").toString()));
			}
			annotation = stampAnnotation;
		} else if (type.equals("text")) {
			text = jsonAnnotation.get("text").toString();
			// Change new lines to match platform
			text = convertLineSeparators(text, "\n", System
					.getProperty("line.separator"));
			annotation = new CMBTextAnnotation(position, text, pageNumber);
		} else if (type.equals("unknown") || type.equals("mask") || type.startsWith("custom")) {
			// The names "unknown", "mask" and "customN" that annotationTypeAsString can write keep
			// their number, as the types without a class of their own.
			annotation = new CMBPageAnnotation(position, pageNumber, type.equals("unknown") ? 0
					: type.equals("mask") ? 10 : new Integer(type.substring(6)).intValue());
		} else {
			// Any type string outside the recognised names fails the whole load, because
			// getAnnotations does not catch this exception.
			throw new CMBAnnotationEngineException(
					"Invalid annotation type found in JSON format annotations");
		}

		// set the common annotation properties
		annotation.setTransparent(new Boolean(
				jsonAnnotation.get("transparent").toString()).booleanValue());

		// toJSON stores getRGB, which packs alpha into the top byte, so opaque red is 0xFFFF0000,
		// that is -65536. Color(int) keeps only the low 24 bits and makes the color opaque, so any
		// alpha is lost on load. When the key is absent, the annotation keeps its own default
		// color.
		if (jsonAnnotation.containsKey("borderColor")) {
			annotation.setBorderColor(new Color(new Integer(jsonAnnotation.get(
					"borderColor").toString()).intValue()));
		}

		// borderWidth is required, unlike the two colors.
		annotation.setBorderWidth(new Integer(jsonAnnotation.get("borderWidth")
				.toString()).intValue());

		// Fill color follows the same rules as border color: the key is optional, and its alpha is
		// dropped on load.
		if (jsonAnnotation.containsKey("fillColor")) {
			annotation.setFillColor(new Color(new Integer(jsonAnnotation.get(
					"fillColor").toString()).intValue()));
		}

		Font font = null;
		// The presence of "fontName" is the only test, so fontStyle and fontSize must be present
		// whenever it is. toJSON writes all three together.
		if (jsonAnnotation.containsKey("fontName")) {
			String fontName = jsonAnnotation.get("fontName").toString();
			int fontStyle = new Integer(jsonAnnotation.get("fontStyle")
					.toString()).intValue();
			int fontSize = new Integer(jsonAnnotation.get("fontSize")
					.toString()).intValue();
			annotation.setFont(new Font(fontName, fontStyle, fontSize));
		}

		// This flag and the seven that follow are always written by toJSON and are required here.
		annotation.setRotateWithImage(new Boolean(jsonAnnotation.get(
				"rotateWithImage").toString()).booleanValue());

		annotation.setRotation(new Integer(jsonAnnotation.get("rotation")
				.toString()).intValue());

		annotation.setInvertHorizontal(new Boolean(jsonAnnotation.get(
				"invertHorizontal").toString()).booleanValue());

		annotation.setInvertVertical(new Boolean(jsonAnnotation.get(
				"invertVertical").toString()).booleanValue());

		annotation.setCanDelete(new Boolean(jsonAnnotation.get("canDelete")
				.toString()).booleanValue());

		annotation.setCanUpdate(new Boolean(jsonAnnotation.get("canUpdate")
				.toString()).booleanValue());

		annotation.setCanShow(new Boolean(jsonAnnotation.get("canShow")
				.toString()).booleanValue());

		annotation.setCanHide(new Boolean(jsonAnnotation.get("canHide")
				.toString()).booleanValue());

		AppletLogger.logExit(this, methodName);
		return annotation;
	}

	/**
	 * Convert CMBPageAnnotation to JSONObject. Returns JSONObject containing
	 * annotation.
	 * 
	 */
	private JSONObject toJSON(CMBPageAnnotation annotation) throws IOException {

		JSONObject jsonObject = new JSONObject();
		jsonObject
				.put("type", annotationTypeAsString(annotation.getType()));
		jsonObject.put("pageNumber", new Integer(annotation.getPageNumber()));
		// Position comes from the draw rectangle, whose four fields become the x, y, width and
		// height that getAnnotation reads into a Rectangle.
		jsonObject.put("x", new Integer(annotation.getDrawRect().x));
		jsonObject.put("y", new Integer(annotation.getDrawRect().y));
		jsonObject.put("width", new Integer(annotation.getDrawRect().width));
		jsonObject.put("height", new Integer(annotation.getDrawRect().height));
		jsonObject.put("canDelete", new Boolean(annotation.canDelete()));
		jsonObject.put("canUpdate", new Boolean(annotation.canUpdate()));
		jsonObject.put("canShow", new Boolean(annotation.canShow()));
		jsonObject.put("canHide", new Boolean(annotation.canHide()));

		jsonObject.put("transparent", new Boolean(annotation.getTransparent()));

		Color borderColor = annotation.getBorderColor();
		// A null color is left out entirely instead of being written as null, and the containsKey
		// checks in getAnnotation depend on that.
		if (borderColor != null) {
			jsonObject.put("borderColor", new Integer(borderColor.getRGB()));
		}
		jsonObject
				.put("borderWidth", new Integer(annotation.getBorderWidth()));

		Color fillColor = annotation.getFillColor();
		if (fillColor != null) {
			jsonObject.put("fillColor", new Integer(fillColor.getRGB()));
		}

		Font font = annotation.getFont();
		// The name, style and size of a font are written together or not at all.
		if (font != null) {
			jsonObject.put("fontName", font.getName());
			jsonObject.put("fontStyle", new Integer(font.getStyle()));
			jsonObject.put("fontSize", new Integer(font.getSize()));
		}

		jsonObject.put("rotateWithImage", new Boolean(annotation
				.getRotateWithImage()));

		jsonObject.put("rotation", new Integer(annotation.getRotation()));

		jsonObject.put("invertHorizontal", new Boolean(annotation
				.getInvertHorizontal()));

		jsonObject.put("invertVertical", new Boolean(annotation
				.getInvertVertical()));

		// The numbers in this chain match annotationTypeAsString. Each cast relies on the type
		// number agreeing with the object's real class, and other types get no extra keys.
		if (annotation.getType() == 5) { // note
			CMBNoteAnnotation noteAnnotation = (CMBNoteAnnotation) annotation;
			jsonObject.put("wordWrap", new Boolean(noteAnnotation
					.getWordWrap()));
			jsonObject.put("text", noteAnnotation.getText());
		} else if (annotation.getType() == 9) { // text
			CMBTextAnnotation textAnnotation = (CMBTextAnnotation) annotation;
			String text = textAnnotation.getTextLine();
			// Change new lines to match web standard
			text = convertLineSeparators(text, System
					.getProperty("line.separator"), "\n");
			jsonObject.put("text", text);
		} else if (annotation.getType() == 8) { // stamp
			CMBStampAnnotation stampAnnotation = (CMBStampAnnotation) annotation;
			jsonObject.put("angle", new Integer(stampAnnotation
					.getStampAngle()));
			jsonObject.put("text", stampAnnotation.getStampText());
			jsonObject.put("isImage", new Boolean(stampAnnotation
					.isImageStamp()));
			// Image keys are written only for image stamps, because getAnnotation reads them only
			// when isImage is true.
			if (stampAnnotation.isImageStamp()) {
				jsonObject.put("imageWidth", new Integer(stampAnnotation
						.getImageSize().width));
				jsonObject.put("imageHeight", new Integer(stampAnnotation
						.getImageSize().height));
				jsonObject.put("imageData", Base64
						.encodeBase64String(stampAnnotation.getImageData()));
			}
		} else if (annotation.getType() == 6) { // pen
			CMBPenAnnotation penAnnotation = (CMBPenAnnotation) annotation;
			Vector penStrokes = penAnnotation.getPenStrokes();
			// The array starts empty, so a pen with no strokes still writes "strokes": [].
			jsonObject.put("strokes", new JSONArray());
			for (int i = 0; i < penStrokes.size(); i++) {
				JSONObject penStrokeJsonObject = new JSONObject();
				CMBPenStroke penStroke = (CMBPenStroke) penStrokes.get(i);
				penStrokeJsonObject
						.put("fromX", new Integer(penStroke.from.x));
				penStrokeJsonObject
						.put("fromY", new Integer(penStroke.from.y));
				penStrokeJsonObject.put("toX", new Integer(penStroke.to.x));
				penStrokeJsonObject.put("toY", new Integer(penStroke.to.y));
				// Each stroke becomes an object with fromX, fromY, toX and toY, the four keys that
				// getAnnotation reads back into two Points.
				JSONUtils.accumulate(jsonObject, "strokes", penStrokeJsonObject);
			}
		} else if (annotation.getType() == 1) { // arrow
			CMBArrowAnnotation arrowAnnotation = (CMBArrowAnnotation) annotation;
			jsonObject.put("wingAngle", new Integer(arrowAnnotation
					.getWingAngle()));
			jsonObject.put("wingLength", new Integer(arrowAnnotation
					.getWingLength()));
		}

		return jsonObject;
	}

	/**
	 * Changes the annotation type number to an annotation type string.
	 */
	private String annotationTypeAsString(int type) {
		// Numbers 0 to 10 have fixed names, and any other number becomes "custom" plus its decimal
		// digits. For example, 12 gives "custom12", and getAnnotation's substring(6) turns that
		// back into 12. A value of -3 gives "custom-3", which also parses back.
		if (type == 0) {
			return "unknown";
		} else if (type == 1) {
			return "arrow";
		} else if (type == 2) {
			return "circle";
		} else if (type == 3) {
			return "highlight";
		} else if (type == 4) {
			return "line";
		} else if (type == 5) {
			return "note";
		} else if (type == 6) {
			return "pen";
		} else if (type == 7) {
			return "rect";
		} else if (type == 8) {
			return "stamp";
		} else if (type == 9) {
			return "text";
		} else if (type == 10) {
			return "mask";
		}

		return "custom" + Integer.toString(type);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.mm.viewer.annotation.CMBAnnotationEngine#removeAnnotation(java.lang.Object,
	 *      com.ibm.mm.viewer.annotation.CMBPageAnnotation)
	 */
	public void removeAnnotation(Object hAnnotationSet,
			CMBPageAnnotation newPageAnnotation)
			throws CMBAnnotationEngineException {
		// not implemented
	}

	/*
	 * @see com.ibm.mm.viewer.annotation.CMBAnnotationEngine#reorderAnnotation(java.lang.Object,
	 *      com.ibm.mm.viewer.annotation.CMBPageAnnotation, int)
	 */
	public void reorderAnnotation(Object hAnnotationSet,
			CMBPageAnnotation pageAnnotation, int location)
			throws CMBAnnotationEngineException {
		// not implemented
	}

	/*
	 * @see com.ibm.mm.viewer.annotation.CMBAnnotationEngine#updateAnnotation(java.lang.Object,
	 *      com.ibm.mm.viewer.annotation.CMBPageAnnotation, int)
	 */
	public void updateAnnotation(Object hAnnotationSet,
			CMBPageAnnotation pageAnnotation, int index)
			throws CMBAnnotationEngineException {
		// not implemented
	}

	/*
	 * Changes the string's separator lines to the specified separator
	 */
	private String convertLineSeparators(String text, String oldSeparator,
			String newSeparator) {

		// A null text makes the StringBuffer constructor throw NullPointerException.
		StringBuffer oldString = new StringBuffer(text);
		StringBuffer newString = new StringBuffer();

		// One step is taken per loop: either a whole separator or a single character is consumed,
		// so the buffer shrinks until it is empty.
		while (oldString.length() > 0) {
			// A match only at index 0 means the remaining text starts with the separator. For
			// "a\r\nb" with "\r\n" and "\n", 'a' is copied, then "\r\n" becomes "\n", then 'b' is
			// copied, giving "a\nb".
			if (oldString.indexOf(oldSeparator) == 0) {
				newString.append(newSeparator);
				oldString.delete(0, oldSeparator.length());
			} else {
				// A character that does not start a separator is copied as it is, so the text
				// outside separators is never altered.
				newString.append(oldString.charAt(0));
				oldString.deleteCharAt(0);
			}
		}

		return newString.toString();
	}
}
