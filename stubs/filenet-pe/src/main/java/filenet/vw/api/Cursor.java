/* Stand-in for the process-engine client API (filenet.vw.api): common reading of the history levels. */
package filenet.vw.api;

import java.util.ArrayList;
import java.util.List;

abstract class Cursor {
	final List<Object> items = new ArrayList<Object>();
	private int i;

	public boolean hasNext() { return i < items.size(); }
	public Object next() { return hasNext() ? items.get(i++) : null; }
	public void resetFetch() { i = 0; }
}
