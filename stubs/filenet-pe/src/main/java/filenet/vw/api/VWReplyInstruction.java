/* Stand-in for the process-engine client API (filenet.vw.api): a web-service reply instruction of a system step. */
package filenet.vw.api;

public class VWReplyInstruction extends VWInstructionDefinition {
	VWWebServiceParameterDefinition[] parameters = new VWWebServiceParameterDefinition[0];

	public VWWebServiceParameterDefinition[] getParameterDefinitions() { return parameters; }
}
