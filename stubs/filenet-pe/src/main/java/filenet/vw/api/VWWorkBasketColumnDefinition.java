/* Stand-in for the process-engine client API (filenet.vw.api): an in-basket column showing an exposed queue field. */
package filenet.vw.api;

public class VWWorkBasketColumnDefinition extends Defn {
	VWExposedFieldDefinition column;
	String prompt;
	boolean sortable = true;

	public VWExposedFieldDefinition getColumn() { return column; }
	public void setColumn(VWExposedFieldDefinition v) { column = v; }
}
