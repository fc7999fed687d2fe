/* Stand-in for the process-engine client API (filenet.vw.api): a system step that runs its instructions and moves on. */
package filenet.vw.api;

import java.util.ArrayList;
import java.util.List;

public class VWCompoundStepDefinition extends VWMapNode {
	final List<VWInstructionDefinition> instructions = new ArrayList<VWInstructionDefinition>();

	public VWInstructionDefinition[] getInstructions() { return instructions.toArray(new VWInstructionDefinition[0]); }

	/** Adds a delay: the work waits until the time the expression gives. */
	public VWSimpleInstruction createDelayInstruction(String expression) {
		VWSimpleInstruction i = new VWSimpleInstruction();
		i.action = "delay";
		i.params = new String[] { expression };
		instructions.add(i);
		return i;
	}
}
