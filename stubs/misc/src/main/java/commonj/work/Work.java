// Stand-in for the CommonJ Work Manager API (commonj.work), with the members the project calls and implements.
package commonj.work;

/** A unit of work that a WorkManager runs. */
public interface Work extends Runnable {

	boolean isDaemon();

	void release();
}
