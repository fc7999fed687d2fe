package com.ibm.ecm.search.p8;

import filenet.vw.api.VWQueueElement;
import filenet.vw.base.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;

/**
 * Holds what is needed to fetch the next page of a work query from where the last page ended.
 * saveToParts and loadFromParts write and read these fields in one fixed order.
 */
public class P8WorkContinuationData extends P8QueryContinuationData
{
    // name of the application space
    public String applicationSpaceName;
    
    // name of the process role in the application space
    public String processRoleName;
    
    // name of the queue
    public String queueName;
    
    // name of the custom inbasket
    public String inbasketName;
    
    // XML string representing the last record on the most recent results page
    public String lastWorkRecord;
    
    // column to sort by
    public String orderBy;
    
    // flag to set sort order (ascending/descending)
    public boolean descending;
    
    // filter criteria to query work
    public String filterCriteria;
    
    // optional query to add to the query created by PE
    public String queryFilterCriteria;
    
    // optional replacement parameters for the optional query
    public String querySubstitutionVars;
    
    // flag to include P8 work items that have a bound user 
    public boolean mergeBoundUser;
    
    // flags to use for fetchNext method of query object
    public int queryFlags;

    /**
     * Loads an object of this class from an array of strings
     * 
     * @param parts array of strings to load from
     * @param startIndex start index to load from
     * @return index one position past the end of this object
     * @throws UnsupportedEncodingException
     */
    protected int loadFromParts(String[] parts, int startIndex) 
    	throws UnsupportedEncodingException
    {
        // Reads the twelve slots in the same order that saveToParts writes them. A new field must
        // go at the same position in both methods. Example: startIndex 3 returns 15.
        int index = startIndex;
        applicationSpaceName = dec(parts[index++]);
        processRoleName = dec(parts[index++]);
        queueName = dec(parts[index++]);
        inbasketName = dec(parts[index++]);
        lastWorkRecord = dec(parts[index++]);
        orderBy = dec(parts[index++]);
        descending = decBool(parts[index++]);
        filterCriteria = dec(parts[index++]);
        queryFilterCriteria = dec(parts[index++]);
        querySubstitutionVars = dec(parts[index++]);
        mergeBoundUser = decBool(parts[index++]);
        // This slot holds only digits and is not run through dec, so any other text throws
        // NumberFormatException.
        queryFlags = Integer.parseInt(parts[index++]);
        return index;
    }

    /**
     * Saves an object of this class to a list of strings
     * 
     * @param parts list of objects to save into
     * @throws UnsupportedEncodingException
     */
	protected void saveToParts(List<String> parts) throws UnsupportedEncodingException
	{
        // This order is the format that loadFromParts reads. Reordering either method breaks pages
        // that were saved earlier.
        parts.add(enc(applicationSpaceName));
        parts.add(enc(processRoleName));
        parts.add(enc(queueName));
        parts.add(enc(inbasketName));
        parts.add(enc(lastWorkRecord));
        parts.add(enc(orderBy));
        parts.add(enc(descending));
        parts.add(enc(filterCriteria));
        parts.add(enc(queryFilterCriteria));
        parts.add(enc(querySubstitutionVars));
        parts.add(enc(mergeBoundUser));
        // Written as plain decimal text, the counterpart of Integer.parseInt in loadFromParts.
        parts.add(Integer.toString(queryFlags));
	}

	/**
	 * Build the XML string representing the last work record 
	 * from the queue element for the last record on the page
	 * 
	 * @param queueElement last record on the page
	 * @return the XML string for the last record	 
	 * @throws Exception
	 */
	public static String buildLastRecordString(VWQueueElement queueElement) throws Exception
	{
	    // Builds the record in a fixed field order. Text values are XML-escaped before they go into
	    // the V attribute.
	    String lastRecord = null;
	    
	    // convert the 32-character hex string
	    // to the Base64 format expected 
	    // in the work record XML string 
	    String wobNum = queueElement.getWorkObjectNumber();
	    // Each pair of hex characters after an optional "0x" becomes one byte, so 32 characters
	    // are needed. A shorter string throws StringIndexOutOfBoundsException.
	    int GUID_LEN = 16;
	    String guidString = wobNum;
	    byte[] guidBytes = new byte[GUID_LEN];
	    int index = 0;
	    if (guidString.startsWith("0x")) index += 2;
	    for (int i=0; i<GUID_LEN; i++) {
	        // The high digit is shifted by 4 and the low digit added. Example: "1A" gives
	        // 16+10=26. "FF" gives 255, which the byte cast stores as -1.
	        guidBytes[i] = (byte) ((Character.digit(guidString.charAt(index++), 16) << 4) + Character.digit(guidString.charAt(index++), 16));
	    } 
	    String WOB = Base64.encode(guidBytes);
	    
	    // build the XML string for this work record
	    lastRecord = "<WR WOB=\"" + WOB + "\">";
	    
	        // F_WobNum field
	        lastRecord += "<FLD N=\"F_WobNum\" S=\"true\" T=\"2\" V=\"" + wobNum + "\"/>\n";

	        // The numeric fields call toString, so a null value for any of them throws
	        // NullPointerException.
	        Integer workSpaceId = (Integer)queueElement.getFieldValue("F_WorkSpaceId");
	        lastRecord += "<FLD N=\"F_WorkSpaceId\" S=\"true\" T=\"1\" V=\"" + workSpaceId.toString() + "\"/>\n";

	        int locked = queueElement.getLockedStatus();
	        // Any locked status other than 1 is written as "0".
	        String lockedString = (locked == 1 ? "1" : "0");
	        lastRecord += "<FLD N=\"F_Locked\" S=\"true\" T=\"1\" V=\"" + lockedString + "\"/>\n";

	        Integer lockMachine = queueElement.getLockedMachine();
	        lastRecord += "<FLD N=\"F_LockMachine\" S=\"true\" T=\"1\" V=\"" + lockMachine.toString() + "\"/>\n";

	        String lockedUser = queueElement.getLockedUser();
	        // An unlocked element always records "0" as its lock user, whatever getLockedUser
	        // returned.
	        if (lockedString.equals("0")) lockedUser = "0";
	        lastRecord += "<FLD N=\"F_LockUser\" S=\"true\" T=\"1\" V=\"" + lockedUser + "\"/>\n";

	        Date lockedDateTime = (Date)queueElement.getFieldValue("F_LockTime");
	        String lockedTime = "";
	        // A null time gives an empty V. Otherwise V is the milliseconds since the epoch, e.g.
	        // 1000 for one second past it.
	        if (lockedDateTime != null) lockedTime = Long.toString(lockedDateTime.getTime());
	        lastRecord += "<FLD N=\"F_LockTime\" S=\"true\" T=\"16\" V=\"" + lockedTime + "\"/>\n";

	        Integer bindPending = (Integer)queueElement.getFieldValue("F_BindPending");
	        lastRecord += "<FLD N=\"F_BindPending\" S=\"true\" T=\"1\" V=\"" + bindPending.toString() + "\"/>\n";

	        Integer boundUser = (Integer)queueElement.getFieldValue("F_BoundUser");
	        lastRecord += "<FLD N=\"F_BoundUser\" S=\"true\" T=\"1\" V=\"" + boundUser.toString() + "\"/>\n";

	        Integer boundMachine = (Integer)queueElement.getFieldValue("F_BoundMachine");
	        lastRecord += "<FLD N=\"F_BoundMachine\" S=\"true\" T=\"1\" V=\"" + boundMachine.toString() + "\"/>\n";

	        String tag = (String)queueElement.getFieldValue("F_Tag");
	        // A null tag is concatenated as the text "null".
	        lastRecord += "<FLD N=\"F_Tag\" S=\"true\" T=\"2\" V=\"" + escapeXml(tag) + "\"/>\n";

	        Double uniqueId = (Double)queueElement.getFieldValue("F_UniqueId");
	        lastRecord += "<FLD N=\"F_UniqueId\" S=\"true\" T=\"8\" V=\"" + uniqueId.toString() + "\"/>\n";
	        
	        Integer operationId = (Integer)queueElement.getFieldValue("F_OperationId");
	        lastRecord += "<FLD N=\"F_OperationId\" S=\"true\" T=\"1\" V=\"" + operationId.toString() + "\"/>\n";

	        Integer workClassId = (Integer)queueElement.getFieldValue("F_WorkClassId");
	        lastRecord += "<FLD N=\"F_WorkClassId\" S=\"true\" T=\"1\" V=\"" + workClassId.toString() + "\"/>\n";

	        Integer queueWPClassId = (Integer)queueElement.getFieldValue("F_QueueWPClassId");
	        lastRecord += "<FLD N=\"F_QueueWPClassId\" S=\"true\" T=\"1\" V=\"" + queueWPClassId.toString() + "\"/>\n";

	        Date enqueueTime = (Date)queueElement.getFieldValue("F_EnqueueTime");
	        String enqueueTimeStr = "";
	        if (enqueueTime != null) enqueueTimeStr = Long.toString(enqueueTime.getTime());
	        lastRecord += "<FLD N=\"F_EnqueueTime\" S=\"true\" T=\"16\" V=\"" + enqueueTimeStr + "\"/>\n";

	        Date createTime = (Date)queueElement.getFieldValue("F_CreateTime");
	        String createTimeStr = "";
	        if (createTime != null) createTimeStr = Long.toString(createTime.getTime());
	        lastRecord += "<FLD N=\"F_CreateTime\" S=\"true\" T=\"16\" V=\"" + createTimeStr + "\"/>\n";

	        Integer instrSheetId = (Integer)queueElement.getFieldValue("F_InstrSheetId");
	        lastRecord += "<FLD N=\"F_InstrSheetId\" S=\"true\" T=\"1\" V=\"" + instrSheetId.toString() + "\"/>\n";

	        Integer workOrderId = (Integer)queueElement.getFieldValue("F_WorkOrderId");
	        lastRecord += "<FLD N=\"F_WorkOrderId\" S=\"true\" T=\"1\" V=\"" + workOrderId.toString() + "\"/>\n";

	        Object sortOrder = queueElement.getFieldValue("F_SortOrder");
	        lastRecord += "<FLD N=\"F_SortOrder\" S=\"true\" T=\"2\" V=\"" + ((String)sortOrder) + "\"/>\n";
	        
	        // check on the type of queue
	        boolean publicQueue=false;
	        String comment=null;
	        // Reading F_Comment works as a probe. Any exception marks the element as coming from a
	        // public queue, and then no F_Comment field is written.
	        try{
	        	comment=(String)queueElement.getFieldValue("F_Comment");
	        }catch (Exception ex){
	        	publicQueue=true;
	        }

	        // F_Overdue or F_Timeout for public queues
	        if(publicQueue){	     	   
		        // Public queues put F_Overdue before F_Subject and F_TimeOut after it. Other
		        // queues use the reverse, so the two branches below must stay mirrored.
		        Integer overdue = (Integer)queueElement.getFieldValue("F_Overdue");
		        lastRecord += "<FLD N=\"F_Overdue\" S=\"true\" T=\"1\" V=\"" + overdue.toString() + "\"/>\n";
	        }else{
		        Date timeOut = (Date)queueElement.getFieldValue("F_TimeOut");
		        String timeOutStr = "";
		        if (timeOut != null) timeOutStr = Long.toString(timeOut.getTime());
		        lastRecord += "<FLD N=\"F_TimeOut\" S=\"true\" T=\"16\" V=\"" + timeOutStr + "\"/>\n";		        	
	        }
	        
	        String subject = (String)queueElement.getFieldValue("F_Subject");
	        lastRecord += "<FLD N=\"F_Subject\" S=\"true\" T=\"2\" V=\"" + escapeXml(subject) + "\"/>\n";
	        
	        // F_Overdue or F_Timeout for public queues
	        if(publicQueue){	     	   
		        Date timeOut = (Date)queueElement.getFieldValue("F_TimeOut");
		        String timeOutStr = "";
		        if (timeOut != null) timeOutStr = Long.toString(timeOut.getTime());
		        lastRecord += "<FLD N=\"F_TimeOut\" S=\"true\" T=\"16\" V=\"" + timeOutStr + "\"/>\n";	        		        	
	        }else{
		        Integer overdue = (Integer)queueElement.getFieldValue("F_Overdue");
		        lastRecord += "<FLD N=\"F_Overdue\" S=\"true\" T=\"1\" V=\"" + overdue.toString() + "\"/>\n";
	        }	        
	        
	        String stepName = queueElement.getStepName();
	        lastRecord += "<FLD N=\"F_StepName\" S=\"true\" T=\"2\" V=\"" + stepName + "\"/>\n";
	        if(!publicQueue){
	        	// F_Comment comes last and only for non-public queues, using the value read by the
	        	// probe.
	        	lastRecord += "<FLD N=\"F_Comment\" S=\"true\" T=\"2\" V=\"" + escapeXml(comment) + "\"/>\n";	        	
	        }
	        
	    lastRecord += "</WR>";
	    
	    return lastRecord;
	}

	private static String escapeXml(String value)
	{
	    if (value == null) return null;
	    return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
