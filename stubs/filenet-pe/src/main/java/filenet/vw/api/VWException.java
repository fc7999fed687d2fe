/* Stand-in for the process-engine client API (filenet.vw.api): unchecked error raised by the in-memory engine; the key names the condition. */
package filenet.vw.api;

public class VWException extends RuntimeException {
	private final String key;

	public VWException(String key, String message) { this(key, message, null); }

	public VWException(String key, String message, Throwable cause) {
		super(message, cause);
		this.key = key;
	}

	public String getKey() { return key; }

	/** Message text for a key: the key itself, as this stand-in carries no message catalogue. */
	public static String getStringFromKey(String key) { return key; }
}
