/* Stand-in for the process-engine client API (filenet.vw.api): a rollback instruction of a system step; params are expressions. */
package filenet.vw.api;

public class VWRollbackInstruction extends VWInstructionDefinition {
	String[] params = new String[0];
	String reDo;

	public String getReDo() { return reDo; }
	public void setReDo(String v) { reDo = v; }
	public String[] getParams() { return params; }
	public void setParams(String[] v) { params = v == null ? new String[0] : v; }
}
