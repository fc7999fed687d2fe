/* Stand-in for the process-engine client API (filenet.vw.api): the result of a roster query (work objects). */
package filenet.vw.api;

public class VWRosterQuery extends VWQueueQuery {
	VWRosterQuery(VWSession session, java.util.List<PEServer.WorkObj> found, int fetchType) { super(session, found, 0, fetchType == 5 || fetchType == 3 ? fetchType : 1); }
}
