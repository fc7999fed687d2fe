/* Stand-in for the process-engine client API (filenet.vw.api): an index (ordered field list) of a queue, roster or log. */
package filenet.vw.api;

public class VWIndexDefinition extends Defn {
	String[] fieldNames = new String[0];
	boolean system;

	public String[] getFieldNames() { return fieldNames; }
	public void setFieldNames(String[] v) { fieldNames = v == null ? new String[0] : v; }
	public boolean isSystemIndex() { return system; }
}
