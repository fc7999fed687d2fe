/* Stand-in for the process-engine client API (filenet.vw.api): history of one map of a process, step by step. */
package filenet.vw.api;

public class VWWorkflowHistory extends Cursor {
}
