/* Stand-in for the process-engine client API (filenet.vw.api): an attachment value (a reference to a library item). */
package filenet.vw.api;

import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * toString and parse round-trip all seven parts, writing a null part as ~; parse of null or empty
 * text gives an empty attachment.
 */
public class VWAttachment implements Serializable {
	private String name, description, libraryName, id, version;
	private int type, libraryType;

	public String getAttachmentName() { return name; }
	public void setAttachmentName(String v) { name = v; }
	public String getAttachmentDescription() { return description; }
	public void setAttachmentDescription(String v) { description = v; }
	public String getLibraryName() { return libraryName; }
	public void setLibraryName(String v) { libraryName = v; }
	public int getLibraryType() { return libraryType; }
	public void setLibraryType(int v) { libraryType = v; }
	public String getId() { return id; }
	public void setId(String v) { id = v; }
	public String getVersion() { return version; }
	public void setVersion(String v) { version = v; }
	public int getType() { return type; }
	public void setType(int v) { type = v; }

	/** Text form used in field expressions: the parts URL-encoded and joined by '|'; read back by {@link #parse}. */
	public String toString() {
		return enc(name) + "|" + enc(description) + "|" + type + "|" + libraryType + "|" + enc(libraryName) + "|" + enc(id) + "|" + enc(version);
	}

	static VWAttachment parse(String s) {
		VWAttachment a = new VWAttachment();
		if (s == null || s.length() == 0)
			return a;
		String[] p = s.split("\\|", -1);
		if (p.length != 7)
			throw new VWException("vw.api.VWAttachmentInvalid", "Not an attachment value: " + s);
		a.name = dec(p[0]); a.description = dec(p[1]); a.type = Integer.parseInt(p[2]); a.libraryType = Integer.parseInt(p[3]);
		a.libraryName = dec(p[4]); a.id = dec(p[5]); a.version = dec(p[6]);
		return a;
	}

	private static String enc(String s) {
		try { return s == null ? "~" : URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { throw new IllegalStateException(e); }
	}

	private static String dec(String s) {
		try { return "~".equals(s) ? null : URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { throw new IllegalStateException(e); }
	}
}
