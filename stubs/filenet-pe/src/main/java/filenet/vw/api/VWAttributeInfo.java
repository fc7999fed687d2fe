/* Stand-in for the process-engine client API (filenet.vw.api): named attribute values attached to definitions. */
package filenet.vw.api;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Insertion-ordered named values; type and array status derive from the stored value.
 */
public class VWAttributeInfo implements Serializable {
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public String[] getAttributeNames() { return values.keySet().toArray(new String[0]); }
	public Object getFieldValue(String name) { return values.get(name); }
	public void setFieldValue(String name, Object value) { values.put(name, value); }
	public int getFieldType(String name) { return PEServer.typeOf(values.get(name)); }
	public boolean isFieldArray(String name) { Object v = values.get(name); return v != null && v.getClass().isArray(); }
}
