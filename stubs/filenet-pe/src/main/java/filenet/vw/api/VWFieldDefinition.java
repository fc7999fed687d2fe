/* Stand-in for the process-engine client API (filenet.vw.api): a data field of a workflow definition. */
package filenet.vw.api;

public class VWFieldDefinition extends Defn {
	int type, mergeType;
	boolean array;
	String value;
	VWGuid requiredClass;

	public int getFieldType() { return type; }
	public boolean isArray() { return array; }
	public void setMergeType(int v) { mergeType = v; }
	public void setRequiredClass(VWGuid v) { requiredClass = v; }

	/** Sets the initial value expression, which must suit the type. */
	public void setValue(String v, int type, boolean isArray) {
		PEServer.convert(Expr.eval(v, null, null), type, isArray);
		value = v; this.type = type; array = isArray;
	}
}
