// Stand-in for the CommonJ Timer API (commonj.timers): the project only looks a TimerManager up and holds it.
package commonj.timers;

/** A timer service looked up from the naming context. */
public interface TimerManager {
}
