/* Stand-in for the process-engine client API (filenet.vw.api): one time a step was reached: its work items. */
package filenet.vw.api;

public class VWStepOccurrenceHistory extends Cursor {
}
