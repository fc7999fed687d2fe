// Stand-in for the CommonJ Work Manager API (commonj.work), with the members the project calls and implements.
package commonj.work;

/** Is told when a scheduled Work is accepted, rejected, started and completed. */
public interface WorkListener {

	void workAccepted(WorkEvent event);

	void workRejected(WorkEvent event);

	void workStarted(WorkEvent event);

	void workCompleted(WorkEvent event);
}
