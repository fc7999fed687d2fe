// Stand-in for the CommonJ Work Manager API (commonj.work), with the members the project calls and implements.
package commonj.work;

/** The handle of a scheduled Work. */
public interface WorkItem {
}
