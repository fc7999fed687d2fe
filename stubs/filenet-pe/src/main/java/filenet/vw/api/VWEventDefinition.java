/* Stand-in for the process-engine client API (filenet.vw.api): an event awaited by a wait-for-event instruction. */
package filenet.vw.api;

public class VWEventDefinition extends Defn {
	String value, workClassName;
	String[][] assignments = new String[0][];

	public String getValue() { return value; }
	public void setValue(String v) { value = v; }
	public String getWorkClassName() { return workClassName; }
	public void setWorkClassName(String v) { workClassName = v; }
	public String[][] getAssignments() { return assignments; }
	public void setAssignments(String[][] v) { assignments = v == null ? new String[0][] : v; }
}
