/* Stand-in for the process-engine client API (filenet.vw.api): a simple instruction of a system step; params are expressions. */
package filenet.vw.api;

public class VWSimpleInstruction extends VWInstructionDefinition {
	String[] params = new String[0];

	public String[] getParams() { return params; }
	public void setParams(String[] v) { params = v == null ? new String[0] : v; }
}
