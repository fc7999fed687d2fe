/* Stand-in for the process-engine client API (filenet.vw.api): a field exposed by a queue, roster or event log. */
package filenet.vw.api;

public class VWExposedFieldDefinition extends Defn {
	int type, length;
	String prompt, valueProvider;
	boolean system, caseEventUpdate;

	public int getFieldType() { return type; }
	public int getLength() { return length; }
	public String getPrompt() { return prompt; }
	public void setPrompt(String v) { prompt = v; }
	public String getValueProvider() { return valueProvider; }
	public void setValueProvider(String v) { valueProvider = v; }
	public boolean isSystemField() { return system; }
	public boolean isCaseEventUpdateEnabled() { return caseEventUpdate; }
	public void setCaseEventUpdateEnabled(boolean v) { caseEventUpdate = v; }
}
