/* Stand-in for the process-engine client API (filenet.vw.api): an application space and its process roles. */
package filenet.vw.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps roles in a list with unique names, and stores null write security as empty.
 */
public class VWApplicationSpaceDefinition extends Defn {
	final List<VWRoleDefinition> roles = new ArrayList<VWRoleDefinition>();
	VWParticipant[] writePx = new VWParticipant[0];

	public VWRoleDefinition[] getRoleDefinitions() { return roles.toArray(new VWRoleDefinition[0]); }
	public VWRoleDefinition getRoleDefinition(String name) { return Defn.find(roles, name); }
	public VWParticipant[] getWriteSecurityPx() { return writePx; }
	public void setWriteSecurityPx(VWParticipant[] v) { writePx = v == null ? new VWParticipant[0] : v; }

	public VWRoleDefinition createRoleDefinition(String name) {
		if (getRoleDefinition(name) != null) throw new VWException("vw.api.RoleExists", this.name + " already has a role " + name);
		VWRoleDefinition r = new VWRoleDefinition();
		r.name = name;
		roles.add(r);
		return r;
	}
}
