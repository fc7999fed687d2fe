/* Stand-in for the process-engine client API (filenet.vw.api): a roster definition (where workflows of a kind are listed). */
package filenet.vw.api;

public class VWRosterDefinition extends Store {
	VWParticipant[] createPx = new VWParticipant[0];

	public VWParticipant[] getCreateSecurityPx() { return createPx; }
	public void setCreateSecurityPx(VWParticipant[] v) { createPx = v == null ? new VWParticipant[0] : v; }
	public String[] getCreateSecurity() { return names(createPx); }
	public void setCreateSecurity(String[] v) { createPx = pxs(v); }
}
