/* Stand-in for the process-engine client API (filenet.vw.api): a user or group; details come from the engine's user directory. */
package filenet.vw.api;

import java.io.Serializable;

public class VWParticipant implements Serializable {
	private String name;

	public VWParticipant() { }

	public VWParticipant(String name) { this.name = name; }

	public String getParticipantName() { return name; }
	public void setParticipantName(String name) { this.name = name; }

	private PEServer.User user() { return PEServer.user(name); }

	public String getDisplayName() { PEServer.User u = user(); return u != null ? u.display : name; }
	/**
	 * The distinguished name and the domain below use a fixed pe.local suffix here; the client API
	 * reads both from the directory entry.
	 */
	public String getDistinguishedName() { PEServer.User u = user(); return u != null ? "cn=" + u.name + ",dc=pe,dc=local" : name; }
	public String getDomainName() { return user() != null ? "pe.local" : null; }
	public String getGUID() { PEServer.User u = user(); return u != null ? u.guid().toString() : null; }
	public Long getUserId() { PEServer.User u = user(); return u != null ? Long.valueOf(u.id) : null; }
	public boolean isGroup() { PEServer.User u = user(); return u != null && u.members != null; }

	public String toString() { return name; }
	public boolean equals(Object o) { return o instanceof VWParticipant && name != null && name.equalsIgnoreCase(((VWParticipant) o).name); }
	public int hashCode() { return name == null ? 0 : name.toLowerCase().hashCode(); }
}
