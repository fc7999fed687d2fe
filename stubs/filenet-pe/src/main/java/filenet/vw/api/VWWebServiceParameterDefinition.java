/* Stand-in for the process-engine client API (filenet.vw.api): a parameter of a web-service instruction. */
package filenet.vw.api;

public class VWWebServiceParameterDefinition extends Defn {
	String value;

	public String getValue() { return value; }
	public void setValue(String v) { value = v; }
}
