/* Stand-in for the process-engine client API (filenet.vw.api): one participant of a work item (status 1 holds it, 2 reassigned). */
package filenet.vw.api;

import java.util.Date;

public class VWParticipantHistory {
	VWParticipant participant, completedBy;
	Date completed;
	String response, comments;
	int status = 1;

	public VWParticipant getParticipantNamePx() { return participant; }
	public VWParticipant getCompletionUserPx() { return completedBy; }
	public Date getCompletionDate() { return completed; }
	public String getResponse() { return response; }
	public String getComments() { return comments; }
	public int getStepStatus() { return status; }
}
