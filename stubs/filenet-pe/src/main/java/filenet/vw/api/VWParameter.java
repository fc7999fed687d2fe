/* Stand-in for the process-engine client API (filenet.vw.api): a parameter of a step element; its value is the value of
 * the data field it maps to, as held by the step element until it is saved or dispatched. */
package filenet.vw.api;

public class VWParameter {
	final VWStepElement element;
	final String name, field, description;
	final int type, mode;
	final boolean array, system;
	final VWAttributeInfo attributes;

	VWParameter(VWStepElement element, String name, String field, int type, boolean array, int mode, boolean system, String description, VWAttributeInfo attributes) {
		this.element = element; this.name = name; this.field = field; this.type = type; this.array = array; this.mode = mode;
		this.system = system; this.description = description; this.attributes = attributes;
	}

	public String getName() { return name; }
	public String getAuthoredName() { return name; }
	public String getDescription() { return description; }
	public int getFieldType() { return type; }
	/** 1 read only, 2 write only, 3 read and write. */
	public int getMode() { return mode; }
	public boolean isArray() { return array; }
	public boolean isSystemParameter() { return system; }
	public VWAttributeInfo getAttributeInfo() { return attributes; }
	public Object getValue() { return element.fields.get(field); }
}
