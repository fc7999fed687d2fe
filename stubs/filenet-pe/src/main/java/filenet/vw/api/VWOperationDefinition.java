/* Stand-in for the process-engine client API (filenet.vw.api): an operation of a queue. */
package filenet.vw.api;

import java.util.ArrayList;
import java.util.List;

public class VWOperationDefinition extends Defn {
	final List<VWParameterDefinition> parameters = new ArrayList<VWParameterDefinition>();

	public VWParameterDefinition[] getParameterDefinitions() { return parameters.toArray(new VWParameterDefinition[0]); }

	public VWParameterDefinition createParameter(String name, int mode, int type, boolean isArray) {
		VWParameterDefinition p = new VWParameterDefinition();
		p.name = name; p.mode = mode; p.dataType = type; p.array = isArray;
		parameters.add(p);
		return p;
	}
}
