/* Stand-in for the process-engine client API (filenet.vw.api): one data field of a queue element or work object. */
package filenet.vw.api;

public class VWDataField {
	private final String name;
	private final Object value;

	VWDataField(String name, Object value) { this.name = name; this.value = value; }

	public Object getValue() { return value; }
	public String getStringValue() { return value == null ? null : value.toString(); }
	public String toString() { return name + "=" + value; }
}
