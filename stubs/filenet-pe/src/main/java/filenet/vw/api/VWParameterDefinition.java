/* Stand-in for the process-engine client API (filenet.vw.api): a step or operation parameter; the value is an expression
 * (usually the name of the data field the parameter reads and writes). */
package filenet.vw.api;

public class VWParameterDefinition extends Defn {
	int mode, dataType;
	boolean array;
	String value;

	public int getMode() { return mode; }
	public int getDataType() { return dataType; }
	public boolean getIsArray() { return array; }
	public String getValue() { return value; }
	public void setValue(String v) { value = v; }
}
