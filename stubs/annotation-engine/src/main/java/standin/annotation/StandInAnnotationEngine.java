// Stand-in for the annotation engine that cmbannotationengine.properties names (an outside product):
// it keeps the annotations of a set in the annotation part in the serialized form of the annotation classes,
// and writes them in the viewer's annotation text, to which the web app converts a part for the viewer.
package standin.annotation;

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
import com.ibm.mm.viewer.annotation.CMBRectAnnotation;
import com.ibm.mm.viewer.annotation.CMBStampAnnotation;
import com.ibm.mm.viewer.annotation.CMBTextAnnotation;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Loads and saves annotation sets of the MODCAP annotation format. A part it did not write (none, or
 * the empty MODCAP structure) holds no annotations; only the annotation classes are read back.
 * A set of the viewer's annotation text starts empty and is saved as a "[TYPE]" section for each annotation with
 * "KEY = value" lines: PAGE, X, Y, WIDTH, HEIGHT and the TEXT of notes, texts and stamps.
 */
public class StandInAnnotationEngine extends CMBAnnotationEngine {
	static final String FORMAT = "application/vnd.ibm.modcap";
	static final String VIEWER_FORMAT = "application/vnd.ibm.v1";
	/** The viewer's section of each annotation type (CMBPageAnnotation.getType()); a pen's strokes have no form here. */
	static final List<String> SECTIONS = Arrays.asList(null, "[ARROW]", "[OVAL]", "[HIGHLIGHT]", "[LINE]", "[NOTE]", null, "[RECTANGLE]", "[STAMP]", "[TEXT]");

	/** An annotation set: its annotations, and whether it was read from a stored part. */
	static final class Set {
		CMBPageAnnotation[] annotations = new CMBPageAnnotation[0];
		boolean stored;
		boolean viewer;
	}

	private CMBAnnotationEngineCallbacks callbacks;

	public void initialize(CMBAnnotationEngineCallbacks callbacks, Properties properties) {
		this.callbacks = callbacks;
	}

	public void terminate() {
	}

	public boolean canLoadAnnotationFormat(String annotationFormat) {
		return FORMAT.equalsIgnoreCase(annotationFormat) || VIEWER_FORMAT.equalsIgnoreCase(annotationFormat);
	}

	public boolean canSaveAnnotationFormat(String type, String contentType) {
		return canLoadAnnotationFormat(type) && type.equalsIgnoreCase(contentType);
	}

	public Class[] getSupportedAnnotations() {
		return new Class[] { CMBArrowAnnotation.class, CMBCircleAnnotation.class, CMBHighlightAnnotation.class, CMBLineAnnotation.class,
				CMBNoteAnnotation.class, CMBPenAnnotation.class, CMBRectAnnotation.class, CMBStampAnnotation.class, CMBTextAnnotation.class };
	}

	public Object loadAnnotationSet(InputStream annotationStream, String annotationFormat, int pageNumber, int rotation, int options)
			throws CMBAnnotationEngineException {
		Set set = new Set();
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; annotationStream != null && (n = annotationStream.read(buf)) > 0;)
				bytes.write(buf, 0, n);
			byte[] data = bytes.toByteArray();
			set.viewer = VIEWER_FORMAT.equalsIgnoreCase(annotationFormat);
			if (set.viewer && data.length > 0)
				throw new IOException("the viewer's text is only written here");
			if (data.length > 1 && data[0] == (byte) 0xAC && data[1] == (byte) 0xED) {
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						String name = desc.getName().replaceFirst("^\\[+L?", "").replace(";", "");
						if (name.length() > 1 && !name.startsWith("com.ibm.mm.viewer.annotation.CMB") && !name.startsWith("java.awt.")
								&& !name.equals("java.util.Vector") && !name.equals("java.lang.String") && !name.equals("java.lang.Object"))
							throw new InvalidClassException(desc.getName(), "not part of an annotation");
						return super.resolveClass(desc);
					}
				};
				set.annotations = (CMBPageAnnotation[]) in.readObject();
				set.stored = true;
			}
		} catch (Exception e) {
			throw new CMBAnnotationEngineException("cannot read the annotations: " + e.getMessage(), e);
		}
		return set;
	}

	public void saveAnnotationSet(Object annotationSet, CMBPageAnnotation[] annList) throws CMBAnnotationEngineException {
		Set set = (Set) annotationSet;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			if (set.viewer) {
				bytes.write(writeText(annList));
			} else {
				ObjectOutputStream out = new ObjectOutputStream(bytes);
				out.writeObject(annList);
				out.close();
			}
		} catch (IOException e) {
			throw new CMBAnnotationEngineException("cannot write the annotations: " + e.getMessage(), e);
		}
		if (set.stored)
			callbacks.updateAnnotationPart(set, bytes.toByteArray(), 0);
		else
			callbacks.addAnnotationPart(set, bytes.toByteArray());
		set.annotations = annList;
		set.stored = true;
	}

	/** The viewer's text of the annotations, a line break of a text written as \n. */
	static byte[] writeText(CMBPageAnnotation[] annotations) {
		StringBuilder text = new StringBuilder();
		for (CMBPageAnnotation a : annotations) {
			String section = a.getType() < SECTIONS.size() ? SECTIONS.get(a.getType()) : null;
			if (section == null)
				continue;
			Rectangle r = a.getAnnoDrawRect();
			text.append(section).append("\nPAGE = ").append(a.getPageNumber()).append("\nX = ").append(r.x).append("\nY = ").append(r.y)
					.append("\nWIDTH = ").append(r.width).append("\nHEIGHT = ").append(r.height).append('\n');
			String t = a instanceof CMBNoteAnnotation ? ((CMBNoteAnnotation) a).getText() : a instanceof CMBTextAnnotation
					? ((CMBTextAnnotation) a).getTextLine() : a instanceof CMBStampAnnotation ? ((CMBStampAnnotation) a).getStampText() : null;
			if (t != null)
				text.append("TEXT = ").append(t.replaceAll("\r?\n|\r", "\\\\n")).append('\n');
			text.append('\n');
		}
		return text.toString().getBytes(StandardCharsets.UTF_8);
	}

	public void removeAnnotationSet(Object annotationSet) throws CMBAnnotationEngineException {
		callbacks.removeAnnotationPart(annotationSet, 0);
	}

	public void dropAnnotationSet(Object annotationSet) {
		((Set) annotationSet).annotations = new CMBPageAnnotation[0];
	}

	public CMBPageAnnotation[] getAnnotations(Object hAnnotationSet) throws CMBAnnotationEngineException {
		return ((Set) hAnnotationSet).annotations;
	}

	public boolean getPrivilege(Object hAnnotationSet, int privilege) throws CMBAnnotationEngineException {
		return callbacks.getPrivilege(hAnnotationSet, privilege);
	}

	// The annotation set keeps its own list and hands all of it to saveAnnotationSet: changes need no bookkeeping here.

	public void addAnnotation(Object hAnnotationSet, CMBPageAnnotation ann, int count) {
	}

	public void removeAnnotation(Object hAnnotationSet, CMBPageAnnotation ann) {
	}

	public void reorderAnnotation(Object hAnnotationSet, CMBPageAnnotation ann, int position) {
	}

	public void updateAnnotation(Object hAnnotationSet, CMBPageAnnotation ann, int flags) {
	}
}
