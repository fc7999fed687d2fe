/* Stand-in for the process-engine client API (filenet.vw.api): a milestone of a process (each participant step reached). */
package filenet.vw.api;

import java.util.Date;

public class VWMilestoneElement {
	private final String name, message;
	private final int level;
	private final Date time;

	VWMilestoneElement(String name, String message, int level, Date time) { this.name = name; this.message = message; this.level = level; this.time = time; }

	public String getName() { return name; }
	public String getMessage() { return message; }
	public int getLevel() { return level; }
	/** When it was reached; null when not reached yet. */
	public Date getTimestamp() { return time; }
}
