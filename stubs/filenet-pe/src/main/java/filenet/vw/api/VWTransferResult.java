/* Stand-in for the process-engine client API (filenet.vw.api): outcome of a transfer (the version of the main workflow, or errors). */
package filenet.vw.api;

public class VWTransferResult {
	private final String version;
	private final String[] errors;

	VWTransferResult(String version, String[] errors) { this.version = version; this.errors = errors; }

	public boolean success() { return errors == null || errors.length == 0; }
	public String getVersion() { return version; }
	public String[] getErrors() { return errors; }
}
