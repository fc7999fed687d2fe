/* Stand-in for the process-engine client API (filenet.vw.api): a GUID value, written {8-4-4-4-12}. */
package filenet.vw.api;

import java.io.Serializable;

/**
 * Keeps 32 upper-case hex digits, ignoring braces, dashes and case on input.
 */
public class VWGuid implements Serializable {
	private final String hex;

	/** The undefined (all zero) GUID. */
	public VWGuid() { hex = "00000000000000000000000000000000"; }

	public VWGuid(String value) {
		String h = value == null ? "" : value.trim().replace("{", "").replace("}", "").replace("-", "").toUpperCase();
		if (!h.matches("[0-9A-F]{32}"))
			throw new VWException("vw.api.VWGuidInvalid", "Not a GUID: " + value);
		hex = h;
	}

	public boolean isUndefined() { return hex.matches("0+"); }

	public String toString() {
		return "{" + hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20) + "}";
	}

	public boolean equals(Object o) { return o instanceof VWGuid && ((VWGuid) o).hex.equals(hex); }

	public int hashCode() { return hex.hashCode(); }
}
