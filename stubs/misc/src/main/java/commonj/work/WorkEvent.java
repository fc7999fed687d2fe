// Stand-in for the CommonJ Work Manager API (commonj.work), with the members the project calls and implements.
package commonj.work;

/** What a WorkListener is told about a scheduled Work. */
public interface WorkEvent {

	WorkItem getWorkItem();
}
