/* Stand-in for the process-engine client API (filenet.vw.api): a queue definition (type 1 work queue, 2 user queue,
 * 3 system queue) with its operations and in-basket definitions. */
package filenet.vw.api;

import java.util.ArrayList;
import java.util.List;

public class VWQueueDefinition extends Store {
	int type = 1;
	boolean connector;
	final List<VWOperationDefinition> operations = new ArrayList<VWOperationDefinition>();
	final List<VWWorkBasketDefinition> baskets = new ArrayList<VWWorkBasketDefinition>();

	public int getQueueType() { return type; }
	public boolean getIsConnectorQueue() { return connector; }
	public void setIsConnectorQueue(boolean v) { connector = v; }
	public VWOperationDefinition[] getOperations() { return operations.toArray(new VWOperationDefinition[0]); }
	public VWWorkBasketDefinition[] getWorkBasketDefinitions() { return baskets.toArray(new VWWorkBasketDefinition[0]); }
	public VWWorkBasketDefinition getWorkBasketDefinition(String name) { return Defn.find(baskets, name); }

	public VWOperationDefinition createOperation(String name) {
		if (Defn.find(operations, name) != null) throw new VWException("vw.api.OperationExists", this.name + " already has an operation " + name);
		VWOperationDefinition o = new VWOperationDefinition();
		o.name = name;
		operations.add(o);
		return o;
	}

	public VWWorkBasketDefinition createWorkBasketDefinition(String name) {
		if (getWorkBasketDefinition(name) != null) throw new VWException("vw.api.WorkBasketExists", this.name + " already has an in-basket " + name);
		VWWorkBasketDefinition b = new VWWorkBasketDefinition();
		b.name = name; b.queueName = this.name;
		baskets.add(b);
		return b;
	}
}
