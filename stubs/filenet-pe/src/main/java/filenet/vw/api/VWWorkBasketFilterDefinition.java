/* Stand-in for the process-engine client API (filenet.vw.api): a user filter of an in-basket (operator 0 equals,
 * 1 not equal, 2 greater, 3 greater or equal, 4 less, 5 less or equal, 6 like, 7 not like). */
package filenet.vw.api;

public class VWWorkBasketFilterDefinition extends Defn {
	VWExposedFieldDefinition searchField;
	int operator;
	String prompt;

	public int getOperator() { return operator; }
	public VWExposedFieldDefinition getSearchField() { return searchField; }
	public void setSearchField(VWExposedFieldDefinition v, int op) { searchField = v; operator = op; }
}
