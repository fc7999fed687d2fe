/*
 * Attaches case documents to a workflow work item. It reads a case id and a step-processor URL
 * from the request and finds the work item in its queue. It then lists the Loan documents with
 * that case id whose Id is not already among the item's attachment versions, and appends each one
 * to the item's CFDocuments array. The step element found in the query loop is shared with the
 * attaching section, which runs only when documents were found. The JSON reply reports the count
 * and a reload flag, or the error message.
 */
package com.ibm.ecm.sample;

import com.filenet.api.collection.RepositoryRowSet;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.query.RepositoryRow;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.json.java.JSONObject;

import filenet.vw.api.VWAttachment;
import filenet.vw.api.VWParameter;
import filenet.vw.api.VWQueue;
import filenet.vw.api.VWQueueQuery;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepElement;
import filenet.vw.api.VWWorkObjectNumber;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**Plugin service that attaches the documents of a case to the work item's step element
*/
public class CustomDialogBox extends PluginService{
 
	
	/**
	 * Finds the Loan documents of the given case that are not yet attached to
	 * the work item and adds them to its CFDocuments attachment field.
	 */
	public void execute(PluginServiceCallbacks callback, HttpServletRequest request, HttpServletResponse response) 
		throws Exception {
		
		JSONObject jsonResponse = null;
		String CaseID=null;
		String repositoryId=null;
		String wobNum=null;
		String queueName=null;
		Document doc=null;
		int x=0;
		ArrayList<Document> finalDocs=new ArrayList<Document>();
		ObjectStore objectStore=null;
		SearchScope scope=null;
		SearchSQL searchSql=null;
		RepositoryRowSet repoSet=null;
		VWSession session=null;
		VWQueue vwQueue = null;
		VWQueueQuery vwQueueQuery=null;
		String indexName=null;
		Object [] firstValues=null;
		String filter=null;
		int queryFlags = 0;
		Object[] substitutionVars=null;
		int fetchType=0;
		VWStepElement vwStepElement=null;
		VWParameter attachparams[]=null;
		String vsId=null;
		String attachmentName=null;
		ArrayList attachmentNames=null;
		PrintWriter pw = response.getWriter();
		String stepProcessorUrl=null,splitUrl1[]=null,splitUrl2[]=null,splitUrl3[]=null,splitUrl4[]=null;
		StringBuffer sqlquery=null;
		boolean subjectPushed=false;
		try {
			jsonResponse = new JSONObject();
			CaseID=request.getParameter("CaseID").toString();
			stepProcessorUrl= request.getParameter("Url").toString();
			// The URL is split on "&" and each part on "=". The first pair's value is the queue
			// name, the second's the work object number and the fifth's the repository id, e.g.
			// "q=Q&w=W&a=1&b=2&r=R" gives Q, W and R. A URL with fewer than five pairs throws and
			// is reported through the catch.
			splitUrl1= stepProcessorUrl.split("&");
			splitUrl2=splitUrl1[0].split("=");
			queueName=splitUrl2[1];
			splitUrl3=splitUrl1[1].split("=");
			wobNum=splitUrl3[1];
			splitUrl4=splitUrl1[4].split("=");
			repositoryId=splitUrl4[1];
			
			// The subject is pushed so the Content Engine calls below run under it. subjectPushed
			// lets the finally block pop it only when the push took place.
			Subject subject = callback.getP8Subject(repositoryId);
			UserContext.get().pushSubject(subject);
			subjectPushed=true;
			objectStore = callback.getP8ObjectStore(repositoryId);
			System.out.println("Reuest Parameters "+CaseID+"\n repositoryId "+repositoryId
					+"\n wobNum "+wobNum+"\n queueName "+queueName+"\nobjectStore "+objectStore.get_Name());
			
			/*SECTION STARTS FOR FETCHING DOCUMENTS FROM CASEMGR AND ADD THEM TO THE PROCESS */
			session = new VWSession ();
			session = callback.getVWSession(repositoryId,"FNTESTcp1");
			session.setBootstrapCEURI("iiop://ce-host.example:2809/FileNet/Engine");
			/* The process engine account is the plug-in's configuration: {"userid":"...","password":"..."} */
			String configuration=callback.loadConfiguration();
			// A null or empty configuration is parsed as "{}", so logon then receives null for
			// both user id and password.
			JSONObject account=JSONObject.parse(configuration!=null && configuration.length()>0 ? configuration : "{}");
			session.logon((String)account.get("userid"),(String)account.get("password"),"FNTESTcp1");
			System.out.println("Get connectionpoint name "+session.getConnectionPointName());
			vwQueue = session.getQueue (queueName);
			// The query looks up the work object whose F_WobNum equals wobNum, using it as both
			// lower and upper bound. The flag and fetch type values are passed as given.
			firstValues= new Object[]{new VWWorkObjectNumber(wobNum)};
			queryFlags = 97;				
			fetchType=5;
			System.out.println("array lenght "+firstValues.length+"\n 2 value"+firstValues[0]+" \n QueueCount"+vwQueue.fetchCount());
			vwQueueQuery = vwQueue.createQuery("F_WobNum", firstValues, firstValues, queryFlags, filter, substitutionVars, fetchType);
			if(vwQueueQuery.fetchCount()>0){
				System.out.println("Inside If loop ");
				while (vwQueueQuery.hasNext()) { // iterate the query 
					System.out.println("Inside While loop ");
					vwStepElement = (VWStepElement)vwQueueQuery.next(); // get the step element object
					System.out.println("Step Elemet "+vwStepElement.getStepName());
						// Version ids of the attachments already on the step element are gathered
						// here, from both array and single attachment parameters. Entries with no
						// id or of type 5 are left out.
						attachmentNames=new ArrayList();
						attachparams=vwStepElement.getParameters(32,1);
						if(attachparams!=null){
							for(int attachflag = 0; attachflag < attachparams.length; attachflag++){
								System.out.println("Lenght :: "+attachparams.length);
								Object attachObject = attachparams[attachflag].getValue();
								if(attachparams[attachflag].isArray()){
									VWAttachment[] vwAttach = (VWAttachment[])attachObject;
									if(vwAttach!=null && vwAttach.length != 0){
										System.out.println("Attachment arrat length "+vwAttach.length);
										for(int index = 0; index < vwAttach.length; index++){
											if (vwAttach[index].getId() != null){
												System.out.println(" ID "+vwAttach[index].getId());
												if(vwAttach[index].getType() != 5){
													vsId = vwAttach[index].getVersion();
													System.out.println("vsID"+vsId);
													attachmentNames.add(vsId);
												}
											}
										}
									}
								}else{
									VWAttachment vwAttach = (VWAttachment) attachObject;
									if(vwAttach!=null && vwAttach.getId() != null && vwAttach.getType()!=5){
										vsId = vwAttach.getVersion();
										attachmentNames.add(vsId);
									}
								}
							}
						}
						scope = new SearchScope(objectStore);
						System.out.println("Scope IS "+scope.toString());
						sqlquery=new StringBuffer();
						/*Loan is the document class searched for the case documents */
						sqlquery=sqlquery.append("SELECT [This], [CaseID], [Id] FROM [Loan] "+
								"WHERE ([CaseID] = '"+CaseID.replace("'", "''")+"' AND ");
						// Single quotes in CaseID are doubled above so it stays inside the string
						// literal, e.g. O'Neil becomes O''Neil. Each collected version id adds an
						// unquoted " [Id] <> id AND " clause.
						StringBuffer finalQuery=new StringBuffer();
						Iterator iterator =attachmentNames.iterator();
						while(iterator.hasNext()){
							Object id=iterator.next();
							finalQuery.append(" [Id] <> "+id+" AND ");
						}
						// Both branches drop the last four characters, "AND ", so the WHERE clause
						// closes cleanly. With no attachments it becomes ([CaseID] = 'C1' ), and
						// with ids A and B it becomes ([CaseID] = 'C1' AND  [Id] <> A AND  [Id] <>
						// B ).
						if(finalQuery.length()>0) finalQuery.delete(finalQuery.length()-4, finalQuery.length());
						else sqlquery.delete(sqlquery.length()-4, sqlquery.length());
						sqlquery.append(finalQuery).append(")");
						System.out.println(sqlquery.toString());
						searchSql = new SearchSQL(sqlquery.toString());
						System.out.println("Search SQL Query is "+searchSql.toString());	
						repoSet = scope.fetchRows(searchSql,null,null,null);
						System.out.println("Page Size "+repoSet.pageIterator().getPageSize());
						finalDocs=new ArrayList<Document>();
						if(repoSet!=null){
							for(Iterator iter=repoSet.iterator();iter.hasNext();){
								RepositoryRow row=(RepositoryRow)iter.next();
								// Each row gives only the document id, so the full Document is
								// fetched to supply its name, id and version series for the
								// attachment.
								String docId=(String)row.getProperties().getIdValue("id").toString();
								doc=Factory.Document.fetchInstance(objectStore, docId, null);
								finalDocs.add(doc);
								// x counts the documents found and later decides the reply text
								// and reload flag.
								x++;
							}
							System.out.println("Total Documents are :: "+x);
						}
						// Only the first step element returned is processed, and the loop ends
						// after one pass.
						break;
					}
			}
			/*SECTION ENDS FOR FETCHING DOCUMENTS FROM CASEMGR AND ADD THEM TO THE PROCESS */
			/*SECTION STARTS FOR ADDING THE DOCUMENTS*/
			attachmentName="CFDocuments";
			// With no step element or no matching documents, finalDocs is empty and this loop does
			// nothing. For each document, the current CFDocuments array is read and copied into an
			// array one slot longer, and the new attachment goes in the last slot.
			for(Document finalDoc:finalDocs){
			Object attachmentObject = vwStepElement.getParameterValue(attachmentName);
			VWAttachment[] vwAttach = (VWAttachment[])attachmentObject;
			VWAttachment[] copyVwAttach = new VWAttachment[vwAttach.length+1];
			for(int index = 0; index < vwAttach.length; index++){
				copyVwAttach[index] = vwAttach[index];
			}
			VWAttachment workFlowAttach = new VWAttachment();
			/* Setting version series id of the document */
			workFlowAttach.setId(finalDoc.get_VersionSeries().get_Id().toString());
			System.out.println("----Before creating New Attachment----"+finalDoc.get_Id());
			workFlowAttach.setVersion(finalDoc.get_Id().toString());
			workFlowAttach.setLibraryName(objectStore.get_Name());
			workFlowAttach.setLibraryType(3);
			workFlowAttach.setType(3);
			// A document whose name is null or empty is attached under the name "Undefined".
			if(finalDoc.get_Name() != null && finalDoc.get_Name() !="" && finalDoc.get_Name().length()!=0){
				System.out.println("If document Name is not null or not empty"+finalDoc.get_Name());
				workFlowAttach.setAttachmentName(finalDoc.get_Name());
			}
			else{
				System.out.println("If the document Name is null or empty set Attachment Name As Undefined");
				workFlowAttach.setAttachmentName("Undefined");
			}
			copyVwAttach[copyVwAttach.length - 1] = workFlowAttach;
			// Each document gets its own lock, set and save on the step element rather than one
			// batch for all.
			vwStepElement.doLock(true);
			System.out.println("----After do lock stepelement----");
			vwStepElement.setParameterValue(attachmentName, copyVwAttach, false);
			vwStepElement.doSave(true);
			System.out.println("----Attachment Added successfully to the stepelement----");
		}
			/*SECTION ENDS FOR ADDING THE DOCUMENTS*/
			
			/*Send the response back to the client*/
			if(x>0){
				// For example, three found documents give "3 Documents Added" with reload "YES",
				// and none give "No Documents Found" with reload "NO".
				jsonResponse.put("response",x+" Documents Added");
				jsonResponse.put("reload", "YES");
			}
			else
				{
					jsonResponse.put("response","No Documents Found");
					jsonResponse.put("reload", "NO");
				}
			pw.print(jsonResponse);
		} catch (Exception e) {
			System.out.println("Exception is "+e.getLocalizedMessage());
			e.printStackTrace();
			jsonResponse.put("response", e.getLocalizedMessage());
			pw.print(jsonResponse);
		}finally{
			// Popping only after a successful push keeps the UserContext subject stack balanced
			// even when URL parsing fails first.
			if(subjectPushed) UserContext.get().popSubject();
			/*Nullifing all the variables*/
			stepProcessorUrl=null;splitUrl1=null;splitUrl2=null;splitUrl3=null;splitUrl4=null;
			wobNum=null;queueName=null;repositoryId=null;
			objectStore=null;
			session=null;
			vwQueue = null;
			vwQueueQuery=null;
			indexName=null;
			firstValues=null;
			filter=null;
			queryFlags = 0;
			substitutionVars=null;
			fetchType=0;
			vwStepElement=null;
			attachparams=null;
			vsId=null;
			attachmentName=null;
			attachmentNames=null;
			stepProcessorUrl=null;splitUrl1=null;splitUrl2=null;splitUrl3=null;splitUrl4=null;
			sqlquery=null;
			doc=null;
		}
		
	}

	public String getId() {
		return "CustomDialogBox";
	}
}
