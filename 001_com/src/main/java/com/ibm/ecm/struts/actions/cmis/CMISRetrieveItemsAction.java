/*
 * Fetches the CMIS objects whose ids arrive in docid and returns them as search results through a
 * CMISSearchResultsMediator. When template_name names a type, its display name is added as the
 * folder description. executeAction defaults the request encoding to UTF-8 and checks docid. Under
 * a lock on cmisSession, it resolves each id with CMISUtil.getPersistableObject. A versionable
 * document whose matching version value is "released" is replaced by its latest released version.
 * A failed lookup aborts a one-id request but is only logged when several ids were sent. Errors go
 * to the mediator under a key chosen by the action parameter. The JSON is written in a finally
 * block.
 */
package com.ibm.ecm.struts.actions.cmis;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cmis.CMISSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cmis.CMISUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.DocumentType;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;

/**
 * An action that retrieves items by their ids.
 * 
 */
public class CMISRetrieveItemsAction extends CMISBaseAction {
    
	/**
	 * Logs the identifying parameters at info level. It reads template, whereas executeAction
	 * reads template_name.
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String method) {
		//	This operation itself does not make use of param
    	String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
        String itemTypeName = request.getParameter("template"); //$NON-NLS-1$
        String pid = request.getParameter("docid");
        Logger.logInfo(this, method, request, "Request Parameter: serverName = " + serverName);	
        Logger.logInfo(this, method, request, "Request Parameter: itemTypeName = " + itemTypeName);
        Logger.logInfo(this, method, request, "Request Parameter: documentID = " + pid);
    }

    protected void executeAction(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        String method = "executeAction";
        Logger.logEntry(this, method, request);


        // Set only when the container reports none, so parameters decode as UTF-8; the servlet API
        // applies this only if it comes before the request's parameters are first read.
        if( request.getCharacterEncoding() == null ) {
            request.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
        }

        CMISSearchResultsMediator searchResultsMediator = (CMISSearchResultsMediator)getMediator(request);

    
        try {

            String docIds[] = request.getParameterValues("docid");
            // A missing docid adds an error; the check below then skips retrieval, and the finally
            // block still writes the response.
            if(docIds==null || docIds.length == 0) {
                searchResultsMediator.addError("error.parm.null", "docid");
                
            }
            // A null error list and an empty one both mean no errors, and only then does retrieval
            // run.
            if(searchResultsMediator.getErrors() == null || searchResultsMediator.getErrors().isEmpty()) {
                
                synchronized (cmisSession) {
                    TypeDefinition cmisTypeDefinition;
                    Logger.logDebug(this, method, request, "cmis retrieve items action - about to try");
                    String typeId = request.getParameter("template_name");
                    if(typeId != null && typeId.length() > 0) {
                        // Only the encoded colon is restored, so "cmis%3Adocument" becomes
                        // "cmis:document"; other escapes are left as they are.
                        typeId = typeId.replace("%3A", ":");
                        cmisTypeDefinition =  cmisSession.getTypeDefinition(typeId);
                  		
                        Logger.logDebug(this, method, request, "Got typeDefinitions for folder: " + typeId + 
                                ". CMIS object id retrieved=" + cmisTypeDefinition.getId());
                    }
                    else
                        cmisTypeDefinition = null;

                    searchResultsMediator.setServer(connection);
                    // version values pair with docid values by position.
                    String[] versions = request.getParameterValues("version");
                    // Decides below whether a failed lookup aborts the request or is skipped.
                    boolean singleItemRetrieve = docIds.length == 1;
                    // Sized for every id, but hits ends shorter when lookups fail in a multi-id
                    // request.
                    ArrayList<CmisObject> hits = new ArrayList<CmisObject>(docIds.length);
                    for(int i=0; i<docIds.length; i++) {
                        // decode is false here, so the raw version value is used.
                        String version = cleanVerParam(docIds, versions, i, false);
                        try {
                            CmisObject obj = CMISUtil.getPersistableObject(request, connection, docIds[i], false);

                            if (obj instanceof Document){
                              // A "released" version on a versionable document swaps the fetched
                              // object for getObjectOfLatestVersion(true). Any other version
                              // value keeps the object as fetched.
                              if( version!=null && version.equalsIgnoreCase("released") &&
                                  ((DocumentType) obj.getType()).isVersionable() ) {
                                Document latestVersion;
                                latestVersion = ((Document) obj).getObjectOfLatestVersion(true);
                                hits.add(latestVersion);
                              }
                              else //latest version and other versions
                                hits.add(obj);
                            }
                            else
                                hits.add(obj);
                        }
                        catch(Throwable e) {
                           // A failure on a single id is rethrown to the outer catch, which turns
                           // it into the mediator error. With several ids, the failure is logged
                           // with the id and version, and the item is left out of hits.
                           if(singleItemRetrieve){
                        	   throw e;
                           } else {
                              // for multiple items, any item not found by id and it's version is tolerated
                        	   logFDC(request, response, null, method);
                        	   Logger.logError(this, method, request, "Unable to retrieve item by Id: \"" + docIds[i] + 
                        			   	"\", version: \"" + (version != null ? version : "") + "\"", e);
                                
                           }
                        }
                    }
                    Logger.logDebug(this, method, request, 
                    " number of items found -->  [Vector = "
                            + hits.size());
                    // pageSize is the inherited field; the mediator pages the results with it.
                    searchResultsMediator.setPageSize(pageSize);
                    searchResultsMediator.setSearchResults(hits);
                    
                    // The description is set only when template_name named a type.
                    if (cmisTypeDefinition != null)
                		searchResultsMediator.setFolderDescription(cmisTypeDefinition.getDisplayName());
                }
            }
        }
        catch (Throwable e) {
           	logFDC(request, response, null, method);
            Logger.logError(this, method, request, e);
            // The action parameter, compared ignoring case, picks the key: "favorite" gives
            // favoriteNotFound, "browseFolder" gives the browse-folder not-found key, and anything
            // else gives the general key with the exception message. The key is chosen whatever
            // the exception type.
            String action = request.getParameter("action");
            if (action != null && action.equalsIgnoreCase("favorite"))
                 searchResultsMediator.addError( "error.exception.favoriteNotFound");
            else if (action != null && action.equalsIgnoreCase("browseFolder"))
                 searchResultsMediator.addError( "exception.browse.folder.notfound");
            else
              searchResultsMediator.addError("error.exception.general", e.getMessage());
            // Flags the request so the error state is visible beyond the mediator.
            setRequestHasErrors(request,true);

        }
        finally{
            // In finally, so the JSON is written on success, on a missing docid and after a caught
            // failure.
            writeJSONMediator(request, response); // print out JSON data
        }
        Logger.logExit(this, method, request);

    }

    protected BaseMediator createMediator(HttpServletRequest request) {       
       CMISSearchResultsMediator searchResultsMediator 
        = new CMISSearchResultsMediator(request, getResources(request), request.getLocale());
    return searchResultsMediator;
    }


    /**
     * Both repositoryId and the first docid value must pass validateParam. Nothing is recorded on
     * the mediator; the method simply returns false.
     */
    protected boolean validateRequest(HttpServletRequest request,HttpServletResponse response) {             	
               
        String serverName = request.getParameter("repositoryId");
        String pid = request.getParameter("docid");

        boolean valid = validateParam(serverName) && validateParam(pid);
    
        return valid;
    }
    
    protected boolean validateParam(String value){
        // Whitespace-only values and the literal text "null" are rejected along with null, so "  "
        // and "null" fail while "abc" passes.
        if (value == null || value.trim().length() <= 0 || value.equals("null"))
            return false;
        return true;
    }     
    
    private String cleanVerParam(String[] docIds, String[] vParams, int i, boolean decode) throws UnsupportedEncodingException{
        // A version is used only when the versions array is at least as long as docIds. With 3 ids
        // and 2 versions every call returns null, even for i = 0. Null and empty entries also give
        // null.
        String param = (vParams!=null && vParams.length >= docIds.length && vParams[i]!=null && vParams[i].length()>0) ? vParams[i] : null;
        return (decode && param!=null) ? URLDecoder.decode(param, "UTF-8") : param;
    }
}
