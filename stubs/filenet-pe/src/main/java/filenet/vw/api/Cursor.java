/* Stand-in for the process-engine client API (filenet.vw.api): common reading of the history levels. */
package filenet.vw.api;

import java.util.ArrayList;
import java.util.List;

abstract class Cursor {
	final List<Object> items = new ArrayList<Object>();
	private int pos;

	public boolean hasNext() { return pos < items.size(); }
	public Object next() { return hasNext() ? items.get(pos++) : null; }
	public void resetFetch() { pos = 0; }
}
