/* Stand-in for the process-engine client API (filenet.vw.api): one finding of a definition check (level 1 error, 2 warning). */
package filenet.vw.api;

public class VWValidationError {
	private final String name, message;
	private final int level;

	VWValidationError(String name, String message, int level) { this.name = name; this.message = message; this.level = level; }

	public String getName() { return name; }
	public String getMessage() { return message; }
	public int getLevel() { return level; }
	public String toString() { return (level == 1 ? "error " : "warning ") + name + ": " + message; }
}
