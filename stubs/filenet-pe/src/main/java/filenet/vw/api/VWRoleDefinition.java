/* Stand-in for the process-engine client API (filenet.vw.api): a process role of an application space (members and in-baskets). */
package filenet.vw.api;

public class VWRoleDefinition extends Defn {
	String homePageURL;
	String[] participants = new String[0];
	VWWorkBasketDefinition[] baskets = new VWWorkBasketDefinition[0];

	public String getHomePageURL() { return homePageURL; }
	public void setHomePageURL(String v) { homePageURL = v; }
	public String[] getRoleParticipantNames() { return participants.clone(); }
	public void setRoleParticipants(VWParticipant[] v) { participants = Store.names(v == null ? new VWParticipant[0] : v); }
	public VWWorkBasketDefinition[] getWorkBasketDefinitions() { return baskets; }
	public void setWorkBasketDefinitions(VWWorkBasketDefinition[] v) { baskets = v == null ? new VWWorkBasketDefinition[0] : v; }
}
