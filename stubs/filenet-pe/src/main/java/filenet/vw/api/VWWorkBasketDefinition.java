/* Stand-in for the process-engine client API (filenet.vw.api): an in-basket over a queue (filter, columns, user filters). */
package filenet.vw.api;

public class VWWorkBasketDefinition extends Defn {
	String queueName, indexName, queryFilter;
	boolean allUsers;
	VWWorkBasketColumnDefinition[] columns = new VWWorkBasketColumnDefinition[0];
	VWWorkBasketFilterDefinition[] filters = new VWWorkBasketFilterDefinition[0];

	public String getIndexName() { return indexName; }
	public void setIndexName(String v) { indexName = v; }
	public String getQueryFilterString() { return queryFilter; }
	public void setQueryFilterString(String v) { queryFilter = v; }
	public boolean isShowWorkForAllUsers() { return allUsers; }
	public void setShowWorkForAllUsers(boolean v) { allUsers = v; }
	public VWWorkBasketColumnDefinition[] getWorkBasketColumnDefinitions() { return columns; }
	public void setWorkBasketColumnDefinitions(VWWorkBasketColumnDefinition[] v) { columns = v == null ? new VWWorkBasketColumnDefinition[0] : v; }
	public VWWorkBasketFilterDefinition[] getWorkBasketFilterDefinitions() { return filters; }
	public void setWorkBasketFilterDefinitions(VWWorkBasketFilterDefinition[] v) { filters = v == null ? new VWWorkBasketFilterDefinition[0] : v; }
}
