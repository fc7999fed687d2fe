/* Stand-in for the process-engine client API (filenet.vw.api): a work object / workflow number (32 hex digits). */
package filenet.vw.api;

import java.io.Serializable;

public class VWWorkObjectNumber implements Serializable {
	private final String hex;

	public VWWorkObjectNumber(String value) {
		String h = value == null ? "" : value.trim();
		if (h.startsWith("0x") || h.startsWith("0X"))
			h = h.substring(2);
		h = h.toUpperCase();
		if (!h.matches("[0-9A-F]{32}"))
			throw new VWException("vw.api.VWWorkObjectNumberInvalid", "Not a work object number: " + value);
		hex = h;
	}

	public String toString() { return hex; }

	public boolean equals(Object o) { return o instanceof VWWorkObjectNumber && ((VWWorkObjectNumber) o).hex.equals(hex); }

	public int hashCode() { return hex.hashCode(); }
}
