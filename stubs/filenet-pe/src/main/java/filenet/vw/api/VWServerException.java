/* Stand-in for the process-engine client API (filenet.vw.api): an engine-side error with its numeric tuple. */
package filenet.vw.api;

public class VWServerException extends VWException {
	private final Long tuple;

	public VWServerException(String key, String message, long tuple) {
		super(key, message);
		this.tuple = Long.valueOf(tuple);
	}

	public Long getTuple() { return tuple; }
}
