/* Stand-in for the process-engine client API (filenet.vw.api): a web-service invoke instruction of a system step. */
package filenet.vw.api;

public class VWInvokeInstruction extends VWInstructionDefinition {
	String inputMsgExpr, outputMsgExpr;
	VWWebServiceParameterDefinition[] incoming = new VWWebServiceParameterDefinition[0], outgoing = new VWWebServiceParameterDefinition[0];

	public String getInputMsgExpr() { return inputMsgExpr; }
	public void setInputMsgExpr(String v) { inputMsgExpr = v; }
	public String getOutputMsgExpr() { return outputMsgExpr; }
	public void setOutputMsgExpr(String v) { outputMsgExpr = v; }
	public VWWebServiceParameterDefinition[] getInComingParameterDefinitions() { return incoming; }
	public VWWebServiceParameterDefinition[] getOutGoingParameterDefinitions() { return outgoing; }
}
