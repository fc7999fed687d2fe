/* Stand-in for the process-engine client API (filenet.vw.api): a web-service receive instruction of a system step. */
package filenet.vw.api;

public class VWReceiveInstruction extends VWInstructionDefinition {
	String correlation, timeoutExpr;
	VWWebServiceParameterDefinition[] parameters = new VWWebServiceParameterDefinition[0];

	public String getCorrelationValueExpression() { return correlation; }
	public void setCorrelationValueExpression(String v) { correlation = v; }
	public String getTimeoutExpr() { return timeoutExpr; }
	public void setTimeoutExpr(String v) { timeoutExpr = v; }
	public VWWebServiceParameterDefinition[] getParameterDefinitions() { return parameters; }
}
