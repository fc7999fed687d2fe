/* Stand-in for the process-engine client API (filenet.vw.api): a participant or queue step of a map. */
package filenet.vw.api;

import java.util.ArrayList;
import java.util.List;

public class VWStepDefinition extends VWMapNode {
	VWParticipant[] participants;
	String queueName, requestedInterface, deadlineExpr, reminderExpr, documentation;
	String[] responses;
	String[][] preAssignments = new String[0][], postAssignments = new String[0][];
	boolean canReassign = true;
	long deadline, reminder;
	final List<VWParameterDefinition> parameters = new ArrayList<VWParameterDefinition>();

	public void setParticipants(VWParticipant[] v) { participants = v; }
	public String getQueueName() { return queueName; }
	public void setQueueName(String v) { queueName = v; }
	public String getRequestedInterface() { return requestedInterface; }
	public void setRequestedInterface(String v) { requestedInterface = v; }
	public void setResponses(String[] v) { responses = v; }
	public void setCanReassign(boolean v) { canReassign = v; }
	public void setDocumentation(String v) { documentation = v; }
	/** Deadline in minutes after the step is reached. */
	public void setDeadline(long v) { deadline = v; }
	/** Reminder in minutes after the step is reached. */
	public void setReminder(long v) { reminder = v; }
	public String getDeadlineExpr() { return deadlineExpr; }
	public void setDeadlineExpr(String v) { deadlineExpr = v; }
	public String getReminderExpr() { return reminderExpr; }
	public void setReminderExpr(String v) { reminderExpr = v; }
	public String[][] getPreAssignments() { return preAssignments; }
	public void setPreAssignments(String[][] v) { preAssignments = v == null ? new String[0][] : v; }
	public String[][] getPostAssignments() { return postAssignments; }
	public void setPostAssignments(String[][] v) { postAssignments = v == null ? new String[0][] : v; }
	public VWParameterDefinition[] getParameterDefinitions() { return parameters.toArray(new VWParameterDefinition[0]); }

	public VWParameterDefinition createParameter(String name, int mode, String value, int type, boolean isArray) {
		if (Defn.find(parameters, name) != null)
			throw new VWException("vw.api.ParameterExists", "Step " + this.name + " already has a parameter " + name);
		VWParameterDefinition d = new VWParameterDefinition();
		d.name = name; d.mode = mode; d.value = value; d.dataType = type; d.array = isArray;
		parameters.add(d);
		return d;
	}

	public void deleteParameter(String name) {
		VWParameterDefinition d = Defn.find(parameters, name);
		if (d == null) throw new VWException("vw.api.ParameterNotFound", "Step " + this.name + " has no parameter " + name);
		parameters.remove(d);
	}
}
