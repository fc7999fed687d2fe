/* Stand-in for the process-engine case-history client (filenet.vw.server.rpc.chrpc): one row of a case-history answer;
 * a token record closes the answer and tells whether more rows exist. */
package filenet.vw.server.rpc.chrpc;

import java.util.Date;

public class CHCaseHistResult {
	String id, type, name, status, entityId, referenceId, userName, pagingToken;
	Date start, end, eventTime;
	Long seq;
	boolean token, moreData;

	public String getCH_ID() { return id; }
	public String getCH_TYPE() { return type; }
	public String getCH_NAME() { return name; }
	public String getCH_STATUS() { return status; }
	public String getCH_ENTITY_ID() { return entityId; }
	public String getCH_REFERENCE_ID() { return referenceId; }
	public String getCH_USER_NAME() { return userName; }
	public Date getCH_START_TIME() { return start; }
	public Date getCH_END_TIME() { return end; }
	public Date getCH_EVENT_TIME() { return eventTime; }
	public Long getCH_SEQ() { return seq; }
	public boolean isTokenRecord() { return token; }
	public boolean getMoreData() { return moreData; }
	public String getPagingToken() { return pagingToken; }
}
