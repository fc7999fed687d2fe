/* Stand-in for the process-engine client API (filenet.vw.api): an instruction of a system (compound) step. */
package filenet.vw.api;

public class VWInstructionDefinition extends Defn {
	String action;
}
