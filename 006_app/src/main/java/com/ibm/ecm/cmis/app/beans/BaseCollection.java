/*
 * Serves as the shared base for CMIS AtomPub collection handlers, driving one HTTP request from
 * dispatch to rendered response. Each of get, post, put and delete stores the request info in rs
 * and builds a fresh CMISAPPURLBuilder. It then calls the matching protected do-hook a subclass
 * overrides, hands the builder this collection again, and renders through the renderer field. By
 * default only doGet does work, by asking the data source to fill this collection; the other hooks
 * throw OperationNotSupportedException. The rs and urlBuilder fields are per-request state, so the
 * argument-string helpers and getSelfUrl must only run after a verb method has assigned them.
 */
package com.ibm.ecm.cmis.app.beans;

import com.ibm.ecm.cmis.app.CMISCollection;
import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.EnumResourceURI;
import com.ibm.ecm.cmis.app.beans.factory.ContainsProperties;
import com.ibm.ecm.cmis.app.datasource.CMISPathBasedSource;
import com.ibm.ecm.cmis.app.render.Renderer;
import com.ibm.ecm.cmis.app.servlet.HttpHeaderFieldParser;
import com.ibm.ecm.cmis.constants.EnumCmisNoun;
import com.ibm.ecm.cmis.constants.EnumListMode;
import com.ibm.ecm.cmis.exceptions.InvalidArgumentException;
import com.ibm.ecm.cmis.exceptions.OperationNotSupportedException;
import com.ibm.ecm.cmis.nls.MessageIds;
import com.ibm.ecm.cmis.nls.NLSStrings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisQueryType;
import org.oasis_open.docs.ns.cmis.restatom._200908.EnumArguments;

/**
 * BaseCollection is the base class for all collection classes. A collection handles
 * all the HTTP endpoints for a particular CMIS service such as CMIS Object, 
 * Change or Type. It also manages the solicitation of data from the data source, assembly
 * of the data into the appropriate bean objects and rendering of the response. The input
 * and output streams are only handed to the derived classes in the doGet, doPost, doPut,
 * and doDelete methods. The input stream is only passed to the derived class if it is an
 * HTTP POST or HTTP PUT method.
 *
 */
public abstract class BaseCollection implements CMISCollection, ContainsProperties {
    
    /**
     * Shared by every instance; each trace, debug and error call is guarded by its level check, so
     * message strings are only built when that level is on.
     */
    private static Log logger = LogFactory.getLog(BaseCollection.class);
    
    public static final String COPYRIGHT = 
        "Licensed Materials - Property of Example Corp. (c) Copyright Example Corp. "
        + "Restricted Rights. Use, duplication or disclosure restricted by "
        + "contract with Example Corp.";

    /**
     * Answers supportsMethod; all four start false, so a subclass must set to true each verb it
     * handles or the dispatcher sees it as unsupported.
     */
    protected boolean methodGet = false;
    protected boolean methodPut = false;
    protected boolean methodPost = false;
    protected boolean methodDelete = false;

    // Data structures
    
    protected Renderer renderer = null;
    
    /**
     * The default doGet calls getData(this) on this source, so a subclass that keeps that doGet
     * must assign it before get is called.
     */
    protected CMISPathBasedSource dataSource = null;
    
    /**
     * Replaced at the start of every verb method with that request's info; stays null until the
     * first such call.
     */
    protected CMISRequestInfo rs = null;
    /**
     * Rebuilt from rs on every verb call, so a builder obtained through getCollectionURLBuilder
     * belongs to the request that was current when it was fetched.
     */
    protected CMISAPPURLBuilder urlBuilder = null;
     
    /**
     * Defaults describe a single service resource; subclasses overwrite them to say which noun,
     * list mode and resource URI they serve.
     */
    protected EnumCmisNoun cmisNoun = EnumCmisNoun.SERVICE;
    protected EnumListMode listMode = EnumListMode.SINGLE;
    protected EnumResourceURI resourceURI = EnumResourceURI.UNDEFINED;
    
    public BaseCollection() { 

    }

    /**
     * Returns null until one of get, post, put or delete has stored a request.
     */
    public CMISRequestInfo getRequestInfo() {
    	return rs;
    }
    
    /**
     * Get all the URL arguments passed to this service as a string     
     */
    protected String getAllArgumentsAsString(){
    	// Starts the string with '?' because no arguments are assumed to be on the link yet.
    	return getAllArgumentsAsString(false);
    }
    
    /**
     * Rebuilds a query string for links from the current request: paging pairs by list mode first,
     * then every recognised argument present in rs, copied in this fixed order with its value as
     * returned. haveArgs says whether the target URL already has a query string, so the first pair
     * starts with '&' instead of '?'; each appended pair sets it true so later pairs use '&'.
     * Example: FLAT mode, page size 10, skip count 0, a filter argument '*' and haveArgs false
     * give '?' + MAX_ITEMS + '=10&' + FILTER + '=*'.
     */
    protected String getAllArgumentsAsString(boolean haveArgs){
    	StringBuffer buf = new StringBuffer();
    	
		// Tree listings carry only a depth; SINGLE mode adds no paging pair at all.
		if (listMode == EnumListMode.TREE) {     
		 	/*
			 * For tree traversal, we need to at least put the depth on the
			 * link
			 */
		if (rs.get_Depth()!= 0) {	  
			// A depth of 0 adds nothing, but any other value, negative included, is written.
			if (haveArgs) {		  
				buf.append("&");
			} else {			  
				buf.append("?");
			}   		 
			buf.append(EnumArguments.DEPTH.value());
			buf.append("=");
			buf.append(rs.get_Depth());
			// From here on every appended pair is joined with '&'.
			haveArgs=true;
		}
		} else if (listMode == EnumListMode.FLAT) {
            
        	// A page size of 0 is still written; only a negative size leaves the pair off.
        	if (rs.get_PageSize() >= 0) {
        		if (haveArgs) {
        			buf.append("&");
        		} else {
        			buf.append("?");
        		}
        		buf.append(EnumArguments.MAX_ITEMS.value());
        		buf.append("=");
        		buf.append(rs.get_PageSize());
        		haveArgs=true;
        	}
        	// Skip count is written here only when positive, whereas getPagingArgumentsAsString
        	// also writes a skip count of 0.
        	if (rs.get_SkipCount() > 0) {
        		if (haveArgs) {
        			buf.append("&");
        		} else {
        			buf.append("?");
        		}
        		buf.append(EnumArguments.SKIP_COUNT.value());
        		buf.append("=");
        		buf.append(rs.get_SkipCount());
        		haveArgs=true;
        	}
        }
                           		  
             // This argument and a few later ones are named by a literal string instead of an
             // EnumArguments constant; the same name is used for both the lookup and the key
             // written to the link.
             if (rs.getCMISArgumentAsString("childTypes", false)!= null){
					  if (haveArgs) {		  
						buf.append("&");
					} else {			  
						buf.append("?");
					}
	                buf.append("childTypes");
					buf.append("=");
					buf.append(rs.getCMISArgumentAsString("childTypes", false));
			 		haveArgs=true;
	                }
          
             // Every block from here has the same shape: look the argument up, join with '?' or
             // '&', append name=value and mark that arguments exist.
             if (rs.getCMISArgumentAsString(EnumArguments.CONTINUE_ON_FAILURE, false)!= null){
                 if (haveArgs) {		  
                     buf.append("&");
                 } else {			  
                     buf.append("?");
                 }
                 buf.append(EnumArguments.CONTINUE_ON_FAILURE.value());
          			buf.append("=");
          			buf.append(rs.getCMISArgumentAsString(EnumArguments.CONTINUE_ON_FAILURE, false));
         		 		haveArgs=true;
                 }
         
             
             if (rs.getCMISArgumentAsString(EnumArguments.CHECKIN, false)!= null){
                 if (haveArgs) {		  
                     buf.append("&");
                 } else {			  
                     buf.append("?");
                 }
                 buf.append(EnumArguments.CHECKIN.value());
          			buf.append("=");
          			buf.append(rs.getCMISArgumentAsString(EnumArguments.CHECKIN, false));
         		 		haveArgs=true;
                 }
            
             
             if (rs.getCMISArgumentAsString(EnumArguments.DIRECTION, false)!= null){
                 if (haveArgs) {		  
                     buf.append("&");
                 } else {			  
                     buf.append("?");
                 }
                 buf.append(EnumArguments.DIRECTION.value());
          			buf.append("=");
          			buf.append(rs.getCMISArgumentAsString(EnumArguments.DIRECTION, false));
         		 		haveArgs=true;
                 }
            
             if (rs.getCMISArgumentAsString(EnumArguments.FILTER, false)!= null){
                 if (haveArgs) {		  
                     buf.append("&");
                 } else {			  
                     buf.append("?");
                 }
                 buf.append(EnumArguments.FILTER.value());
          			buf.append("=");
          			buf.append(rs.getCMISArgumentAsString(EnumArguments.FILTER, false));
         		 		haveArgs=true;
                 }
         
             if (rs.getCMISArgumentAsString(EnumArguments.FOLDER_ID, false)!= null){
                 if (haveArgs) {		  
                     buf.append("&");
                 } else {			  
                     buf.append("?");
                 }
                 buf.append(EnumArguments.FOLDER_ID.value());
          			buf.append("=");
          			buf.append(rs.getCMISArgumentAsString(EnumArguments.FOLDER_ID, false));
         		 		haveArgs=true;
                 }
         
             if (rs.getCMISArgumentAsString(EnumArguments.INCLUDE_ALLOWABLE_ACTIONS, false)!= null){
                 if (haveArgs) {		  
                     buf.append("&");
                 } else {			  
                     buf.append("?");
                 }
                 buf.append(EnumArguments.INCLUDE_ALLOWABLE_ACTIONS.value());
          			buf.append("=");
          			buf.append(rs.getCMISArgumentAsString(EnumArguments.INCLUDE_ALLOWABLE_ACTIONS, false));
         		 		haveArgs=true;
                 }
         
             if (rs.getCMISArgumentAsString(EnumArguments.INCLUDE_PROPERTY_DEFINITIONS, false)!= null){
                 if (haveArgs) {		  
                     buf.append("&");
                 } else {			  
                     buf.append("?");
                 }
                 buf.append(EnumArguments.INCLUDE_PROPERTY_DEFINITIONS.value());
          			buf.append("=");
          			buf.append(rs.getCMISArgumentAsString(EnumArguments.INCLUDE_PROPERTY_DEFINITIONS, false));
         		 		haveArgs=true;
                 }
         
             if (rs.getCMISArgumentAsString(EnumArguments.INCLUDE_RELATIONSHIPS, false)!= null){
                 if (haveArgs) {		  
                     buf.append("&");
                 } else {			  
                     buf.append("?");
                 }
                 buf.append(EnumArguments.INCLUDE_RELATIONSHIPS.value());
          			buf.append("=");
          			buf.append(rs.getCMISArgumentAsString(EnumArguments.INCLUDE_RELATIONSHIPS, false));
         		 		haveArgs=true;
                 }
         
             if (rs.getCMISArgumentAsString(EnumArguments.INCLUDE_SUB_RELATIONSHIP_TYPES, false)!= null){
                 if (haveArgs) {		  
                     buf.append("&");
                 } else {			  
                     buf.append("?");
                 }
                 buf.append(EnumArguments.INCLUDE_SUB_RELATIONSHIP_TYPES.value());
          			buf.append("=");
          			buf.append(rs.getCMISArgumentAsString(EnumArguments.INCLUDE_SUB_RELATIONSHIP_TYPES, false));
         		 		haveArgs=true;
                 }
            
             // Literal name again; only present when the request carried it.
             if (rs.getCMISArgumentAsString("length", false)!= null){
                 if (haveArgs) {		  
                     buf.append("&");
                 } else {			  
                     buf.append("?");
                 }
                 buf.append("length");
          			buf.append("=");
          			buf.append(rs.getCMISArgumentAsString("length", false));
         		 		haveArgs=true;
                 }
            
             if (rs.getCMISArgumentAsString(EnumArguments.REMOVE_FROM, false)!= null){
                 if (haveArgs) {		  
                     buf.append("&");
                 } else {			  
                     buf.append("?");
                 }
                 buf.append(EnumArguments.REMOVE_FROM.value());
          			buf.append("=");
          			buf.append(rs.getCMISArgumentAsString(EnumArguments.REMOVE_FROM, false));
         		 		haveArgs=true;
                 }
         
             
             if (rs.getCMISArgumentAsString(EnumArguments.RELATIONSHIP_TYPE, false)!= null){
                 if (haveArgs) {		  
                     buf.append("&");
                 } else {			  
                     buf.append("?");
                 }
                 buf.append(EnumArguments.RELATIONSHIP_TYPE.value());
          			buf.append("=");
          			buf.append(rs.getCMISArgumentAsString(EnumArguments.RELATIONSHIP_TYPE, false));
         		 		haveArgs=true;
                 }

             if (rs.getCMISArgumentAsString(EnumArguments.REPOSITORY_ID, false)!= null){
                 if (haveArgs) {		  
                     buf.append("&");
                 } else {			  
                     buf.append("?");
                 }
                 buf.append(EnumArguments.REPOSITORY_ID.value());
          			buf.append("=");
          			buf.append(rs.getCMISArgumentAsString(EnumArguments.REPOSITORY_ID, false));
         		 		haveArgs=true;
                 }
         
             if (rs.getCMISArgumentAsString(EnumArguments.RETURN_VERSION, false)!= null){
                 if (haveArgs) {		  
                     buf.append("&");
                 } else {			  
                     buf.append("?");
                 }
                 buf.append(EnumArguments.RETURN_VERSION.value());
          			buf.append("=");
          			buf.append(rs.getCMISArgumentAsString(EnumArguments.RETURN_VERSION, false));
         		 		haveArgs=true;
                 }
         
                 // Looked up and written by literal name, as are 'types' below and 'debug' at the
                 // end.
                 if (rs.getCMISArgumentAsString("thisVersion", false)!= null){
                     if (haveArgs) {		  
                         buf.append("&");
                     } else {			  
                         buf.append("?");
                     }
                     buf.append("thisVersion");
              			buf.append("=");
              			buf.append(rs.getCMISArgumentAsString("thisVersion", false));
             		 		haveArgs=true;
                     }
          
             if (rs.getCMISArgumentAsString(EnumArguments.TYPE_ID, false)!= null){
                 if (haveArgs) {		  
                     buf.append("&");
                 } else {			  
                     buf.append("?");
                 }
                 buf.append(EnumArguments.TYPE_ID.value());
          			buf.append("=");
          			buf.append(rs.getCMISArgumentAsString(EnumArguments.TYPE_ID, false));
         		 		haveArgs=true;
                 }
         
                 if (rs.getCMISArgumentAsString("types", false)!= null){
                     if (haveArgs) {		  
                         buf.append("&");
                     } else {			  
                         buf.append("?");
                     }
                     buf.append("types");
              			buf.append("=");
              			buf.append(rs.getCMISArgumentAsString("types", false));
             		 		haveArgs=true;
                     }
          
             if (rs.getCMISArgumentAsString(EnumArguments.UNFILE_OBJECTS, false)!= null){
                 if (haveArgs) {		  
                     buf.append("&");
                 } else {			  
                     buf.append("?");
                 }
                 buf.append(EnumArguments.UNFILE_OBJECTS.value());
          			buf.append("=");
          			buf.append(rs.getCMISArgumentAsString(EnumArguments.UNFILE_OBJECTS, false));
         		 		haveArgs=true;
                 }
         
             if (rs.getCMISArgumentAsString(EnumArguments.VERSIONING_STATE, false)!= null){
                 if (haveArgs) {		  
                     buf.append("&");
                 } else {			  
                     buf.append("?");
                 }
                 buf.append(EnumArguments.VERSIONING_STATE.value());
          			buf.append("=");
          			buf.append(rs.getCMISArgumentAsString(EnumArguments.VERSIONING_STATE, false));
         		 		haveArgs=true;
                 }
         
        /*
         * Put debug argument on for the vendor extension.
         */
         if (rs.getCMISArgumentAsString("debug",false)!= null){//$NON-NLS-1$
            if (haveArgs) {
             	buf.append("&");//$NON-NLS-1$
            } else {
              	buf.append("?");//$NON-NLS-1$
           } 
         	// Name and '=' go in as one literal, then the value, matching the shape of the other
         	// pairs.
         	buf.append("debug=").append(rs.getCMISArgumentAsString("debug", false));//$NON-NLS-1$  //$NON-NLS-2$
            haveArgs=true;
         }
         
		// Empty string when no mode pair and no argument applies, so callers can append it to any
		// URL.
		return buf.toString();
	}
   
    /**
     * Get the current paging arguments passed as a string to add to a link
     * 
     * @param rs				- CMISRequestInfo
     */
    protected String getPagingArgumentsAsString(CMISRequestInfo rs) {
    	// Paging pairs for a link whose URL has no query string yet, so the result starts with '?'
    	// when non-empty.
    	return getPagingArgumentsAsString(rs,false);
    }
	/**
	 * Emits only the paging pairs for the current list mode, using the rs passed in rather than
	 * the field. TREE writes depth when non-zero, FLAT writes maxItems when the page size is not
	 * negative and skipCount when it is not negative, and SINGLE returns an empty string. Example:
	 * FLAT, page size 25, skip count 0, haveArgs true gives '&' + MAX_ITEMS + '=25&' + SKIP_COUNT
	 * + '=0'; a Changes instance gets only the MAX_ITEMS pair.
	 */
	protected String getPagingArgumentsAsString(CMISRequestInfo rs, boolean haveArgs) {
    
		StringBuffer buf = new StringBuffer();
		
        if (listMode == EnumListMode.TREE) {
           
        	/*
            * For tree traversal, we need to at least put the depth on the
            * link
            */
        	
        	if (rs.get_Depth() != 0) {
        		
        		// Same separator rule as getAllArgumentsAsString: '&' when the URL already has
        		// arguments, otherwise '?'.
        		if (haveArgs) {
			  
        			buf.append("&");
			} else {
			  
       				buf.append("?");
       			}   
		   
    			buf.append(EnumArguments.DEPTH.value());
    			buf.append("=");
    			buf.append(rs.get_Depth());
    			haveArgs=true;
        	}
        } else if (listMode == EnumListMode.FLAT) {
            
        	if (rs.get_PageSize() >= 0) {
        		if (haveArgs) {
        			buf.append("&");
        		} else {
        			buf.append("?");
        		}
        		buf.append(EnumArguments.MAX_ITEMS.value());
        		buf.append("=");
        		buf.append(rs.get_PageSize());
        		haveArgs=true;
        	}
        	/* Changes call does not support the skipping of changes */
            if (!(this instanceof Changes)) {
            	// Unlike getAllArgumentsAsString, a skip count of 0 is written too.
            	if (rs.get_SkipCount() >= 0) {
            		if (haveArgs) {
            			buf.append("&");
            		} else {
            			buf.append("?");
            		}
            		buf.append(EnumArguments.SKIP_COUNT.value());
            		buf.append("=");
            		buf.append(rs.get_SkipCount());
            		haveArgs=true;
            	}
            }
        }
        return buf.toString();
		
	}
    //////////////////////////////////////////////////////////////////////////////

    @Override
    public void post(
        CMISRequestInfo rs,
        InputStream     postData,
        OutputStream    output,
        HttpServletResponse response) {

        // Trace entry and exit bracket the request; exit is not logged when the hook or renderer
        // throws.
        if (logger.isTraceEnabled()) {
            logger.trace("entry");
        }

        // The request and builder are stored before the hook so doPost and the renderer see this
        // request's arguments and URLs.
        this.rs = rs;
        urlBuilder = new CMISAPPURLBuilder(rs,this);

        try {

            // The measured span covers the hook as well as rendering, though it is logged as
            // render time.
            long start = System.currentTimeMillis();

            doPost(rs, postData, output, response);        
            // Runs after doPost and before rendering, so the builder is given this collection once
            // the hook has done its work.
            urlBuilder.setCollection(this);
            
            renderPOSTResponse(output, response);
            
            if (logger.isDebugEnabled()) {
                long stop = System.currentTimeMillis();
                logger.debug("Render time: ********* " + (stop-start) + "ms");
            }

        }
        catch (IOException e) {
            if (logger.isErrorEnabled()) {
                logger.error(null, e);
            }   
		   
			// Only IOException is caught and rewrapped unchecked; runtime exceptions from the
			// hook, such as OperationNotSupportedException, propagate unchanged.
			throw new RuntimeException(e);
		}

		if (logger.isTraceEnabled()) {
			logger.trace("exit");
		}
	}

	@Override
	public void put(
    		CMISRequestInfo rs,
    		InputStream     putData,
    		OutputStream    output,
    		HttpServletResponse response) {

		if (logger.isTraceEnabled()) {
			logger.trace("entry");
		}

		// Same sequence as post: store the request, build the URL builder, run the hook, rebind
		// the builder, render.
		this.rs = rs;
		urlBuilder = new CMISAPPURLBuilder(rs, this);

		try {

			long start = System.currentTimeMillis();

			doPut(rs, putData, output, response);
			urlBuilder.setCollection(this);

			// Goes through renderPUTResponse, which writes the body without setting a content
			// type.
			renderPUTResponse(output, response);
            if (logger.isDebugEnabled()) {
            long stop = System.currentTimeMillis();
            logger.debug("Render time: ********* " + (stop-start) + "ms");
            }
		} catch (IOException e) {
			if (logger.isErrorEnabled()) {
				logger.error(null, e);
			}

			throw new RuntimeException(e);
		}

		if (logger.isTraceEnabled()) {
			logger.trace("exit");
		}              
	}

	@Override
	public void delete(
			CMISRequestInfo rs,
			OutputStream  output, 
			HttpServletResponse response) {
        
		if (logger.isTraceEnabled()) {
			logger.trace("entry");
		}

		// Same sequence as post, but there is no input stream because DELETE carries no body.
		this.rs = rs;
		urlBuilder = new CMISAPPURLBuilder(rs, this);

		try {

			long start = System.currentTimeMillis();

			doDelete(rs, output, response);
			urlBuilder.setCollection(this);

			// The default DELETE rendering only sets status 204 and writes nothing to output.
			renderDELETEResponse(output, response);
            if (logger.isDebugEnabled()) {
            long stop = System.currentTimeMillis();
            logger.debug("Render time: ********* " + (stop-start) + "ms");
            }
		} catch (IOException e) {
			if (logger.isErrorEnabled()) {
				logger.error(null, e);
			}
			throw new RuntimeException(e);
		}

		if (logger.isTraceEnabled()) {
			logger.trace("exit");
		}
	}

	@Override
	public void get(
        CMISRequestInfo rs,
        OutputStream output,
        HttpServletResponse response) {

		if (logger.isTraceEnabled()) {
			logger.trace("entry");
		}

		// Same sequence as post; with the default doGet the data source fills this collection
		// before rendering starts.
		this.rs = rs;
		urlBuilder = new CMISAPPURLBuilder(rs, this);

		try {

			long start = System.currentTimeMillis();

			doGet(rs, output, response);
			urlBuilder.setCollection(this);

			renderGETResponse(output, response);
            if (logger.isDebugEnabled()) {
            long stop = System.currentTimeMillis();
            logger.debug("Render time: ********* " + (stop-start) + "ms");
            }
		} catch (IOException e) {
			if (logger.isErrorEnabled()) {
				logger.error(null, e);
			}
			throw new RuntimeException(e);
		}

        if (logger.isTraceEnabled()) {
            logger.trace("exit");
        }        
    }

    /**
     * Any method other than the four listed falls to the default branch and reports unsupported.
     */
    @Override
    public boolean supportsMethod(CMISCollection.EnumHttpMethods method) {

        boolean result = false;
        
        switch (method) {
            
        case GET:
            result = methodGet;
            break;
        case POST:
            result = methodPost;
            break;
        case DELETE:
            result = methodDelete;
            break;
        case PUT:
            result = methodPut;
            break;
        default:
            break;
        }

        return result;
    }

    /**
     * A null mediaType leaves the response content type untouched and skips the Accept check.
     * Otherwise the Accept header, read under the exact key 'Accept', must admit mediaType or an
     * InvalidArgumentException carrying HTTP 406 is thrown. The response charset is appended
     * unless mediaType already names one; example: 'application/atom+xml;type=entry' with UTF-8
     * encoding becomes 'application/atom+xml;type=entry;charset=UTF-8'.
     */
    protected static void setContentTypeFromAccept(
    		Map headers,
    		HttpServletResponse response,
    		String mediaType) {
        
        // if mediaType is null, no content type is specified, don't setContentType
        if (mediaType != null)
        {
            // Check if it's acceptable
        	String acceptHeader = (String)headers.get("Accept");
            boolean acceptable = HttpHeaderFieldParser.isMediaTypeAcceptable(
                    acceptHeader,
                    mediaType);
        
            if (!acceptable)
            {
                InvalidArgumentException ex = new InvalidArgumentException(
                        MessageIds.MessageIdEnum.INVALID_HEADER_VALUE_2,
                        new Object[] {"Accept", acceptHeader});
                // The exception carries 406 so the error path can report an unacceptable Accept
                // header instead of a generic failure.
                ex.setHttpErrorCode(HttpServletResponse.SC_NOT_ACCEPTABLE);
                throw ex;
            }
        
            // only append the response charset if the media type doesn't carry one
            if (mediaType.indexOf("charset") == -1) {
                // The same encoding is used later for the OutputStreamWriter, so the declared
                // charset matches the written bytes.
                response.setContentType(mediaType + ";charset=" + response.getCharacterEncoding());
            } else {
                response.setContentType(mediaType);
            }
        }
        
    }

    /**
     * Requires a Content-Type header, read under the exact key 'Content-Type'; when it is absent a
     * localized InvalidArgumentException is thrown with no HTTP code set here. The value is
     * trimmed and lowercased, then checked by prefix, so parameters pass: '
     * Application/Atom+XML;type=entry ' is accepted. Any other type throws with HTTP 415, and the
     * message quotes the lowercased value.
     */
    public static void validateContentTypeOnPost(Map headers) {

        // Does it have Content-Type?
    	String contentType = (String) headers.get("Content-Type");
        
        if (contentType == null)
        {
            throw new InvalidArgumentException(
                    NLSStrings.getLocalizedString(
                            MessageIds.MessageIdEnum.MISSING_HEADER_1,
                            "Content-Type"));
        }
        else
        {
            // Is it valid mime type?
        	contentType = contentType.trim().toLowerCase();
            
        	// Check to see if it starts with application/atom+xml or application/cmisatom+xml
            if (!contentType.startsWith("application/atom+xml") && //$NON-NLS-1$
                        !contentType.startsWith("application/cmisatom+xml")) { //$NON-NLS-1$
                
                InvalidArgumentException ex = new InvalidArgumentException(
                        MessageIds.MessageIdEnum.INVALID_HEADER_VALUE_2,
                        new Object[] {"Content-Type", contentType});    
                ex.setHttpErrorCode(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
                throw ex;
            }      
        }   
    }

	/**
	 * Applies the same Content-Type checks as validateContentTypeOnPost, then sets the response
	 * type to an Atom entry. That last step runs the Accept check, so a PUT with a valid body type
	 * can still fail with 406.
	 */
	public static void validateAndSetContentTypeOnPut(
    		Map headers,
    		HttpServletResponse response) {

		// Does it have Content-Type?
		String contentType = (String) headers.get("Content-Type");

		if (contentType == null) {
			throw new InvalidArgumentException(NLSStrings.getLocalizedString(
					MessageIds.MessageIdEnum.MISSING_HEADER_1,
					"Content-Type"));
		} else {
			// Is it valid mime type?
			contentType = contentType.trim().toLowerCase();

			if (!contentType.startsWith("application/atom+xml") //$NON-NLS-1$
					&& !contentType.startsWith("application/cmisatom+xml")) { //$NON-NLS-1$

				InvalidArgumentException ex = new InvalidArgumentException(
						MessageIds.MessageIdEnum.INVALID_HEADER_VALUE_2, new Object[] {
								"Content-Type", contentType });
				ex.setHttpErrorCode(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
				throw ex;
			}

			// Sets the content type that renderPUTResponse itself never sets.
			BaseCollection.setContentTypeFromAccept(headers, response,
					"application/atom+xml;type=entry"); //$NON-NLS-1$

		}
	}
    /**
     * Default GET fetches data into this collection through the data source; output and response
     * are unused here because get renders afterwards.
     */
    protected void doGet(
    		CMISRequestInfo rs,
    		OutputStream output,
    		HttpServletResponse response) {

	    dataSource.getData(this);
    
	}

	/**
	 * Default POST rejects the request; subclasses that accept POST override this and also set
	 * methodPost.
	 */
	protected void doPost(
    		CMISRequestInfo rs,
    		InputStream postData,
    		OutputStream output, 
    		HttpServletResponse response) {

		throw new OperationNotSupportedException(
				MessageIds.MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, new Object[] {"POST"}); //$NON-NLS-1$
	}

	/**
	 * Default PUT rejects the request the same way.
	 */
	protected void doPut(
    		CMISRequestInfo rs,
    		InputStream putData,
    		OutputStream output,
    		HttpServletResponse response) {

        throw new OperationNotSupportedException(MessageIds.MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, new Object[] {"PUT"}); //$NON-NLS-1$
	}
    
	/**
	 * Default DELETE rejects the request the same way.
	 */
	protected void doDelete(
			CMISRequestInfo rs,
			OutputStream output, 
			HttpServletResponse response) {

        throw new OperationNotSupportedException(MessageIds.MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, new Object[] {"DELETE"}); //$NON-NLS-1$
	}


	/**
	 * Delegates to renderResponse, so a POST gets the Accept check and content type before the
	 * body is written.
	 */
	protected void renderPOSTResponse(OutputStream output,
			HttpServletResponse response) throws UnsupportedEncodingException,
			IOException {
		
			// the structure of a POST response is identical to a GET response
			renderResponse(output, response);

		}
    
	protected void renderDELETEResponse(OutputStream output,
			HttpServletResponse response) throws UnsupportedEncodingException,
			IOException {

		/* a DELETE only sets the status; the response body is empty,
		 * so set status to indicate no content to return
		 */
		response.setStatus(HttpServletResponse.SC_NO_CONTENT);

	}

	/**
	 * Writes the rendered collection with the response's character encoding; unlike renderResponse
	 * it performs no Accept check and sets no content type.
	 */
	protected void renderPUTResponse(OutputStream output,HttpServletResponse response)
	throws UnsupportedEncodingException, IOException {
	
		// The encoding is read from the response at this point, so it must be settled before
		// rendering starts.
		OutputStreamWriter og = new OutputStreamWriter(output, response.getCharacterEncoding());
		renderer.render(this,new PrintWriter(og));
	
	}
		
    
	/**
	 * GET shares renderResponse with POST.
	 */
	protected void renderGETResponse(OutputStream output, HttpServletResponse response)
	throws UnsupportedEncodingException, IOException {
	
		// the structure of a POST response is identical to a GET response
		renderResponse(output, response);
	
	}
		
	/**
	 * The content type comes from the request's mime type and is set before any body is written,
	 * so a 406 is raised while the response is still unwritten. If getMimeType returns null, no
	 * content type is set and rendering goes ahead.
	 */
	protected void renderResponse(OutputStream output,
			HttpServletResponse response) throws UnsupportedEncodingException,
			IOException {
	
		setContentTypeFromAccept(rs.getHeaders(), response,
				rs.getMimeType());
		OutputStreamWriter og = new OutputStreamWriter(output, response.getCharacterEncoding());
		renderer.render(this, new PrintWriter(og));
	}

	/**
	 * The list mode decides which paging pairs the argument-string helpers emit.
	 */
	public EnumListMode getListMode() {  
		return listMode;
	}

	/**
	 * Changing the mode changes the paging pairs of links built afterwards, for example switching
	 * to TREE replaces maxItems and skipCount with depth.
	 */
	public void setListMode(EnumListMode listMode) {
	this.listMode = listMode;
	}


	public EnumCmisNoun getCmisNoun() {
		return cmisNoun;
	}

	public EnumResourceURI getResourceURI() {
		return resourceURI;
	}

	public CMISPathBasedSource getDataSource() {
		return dataSource;
	}

/**
 * Ignores the map here; subclasses that take properties override it.
 */
@Override
public void setProperties(Map s) {

}

/**
 * Null until a verb method has run, and replaced on each later call.
 */
public CMISAPPURLBuilder getCollectionURLBuilder(){
    return urlBuilder;
}

/**
 * Reads from the current builder, so it is only usable during or after a verb call.
 */
public String getSelfUrl(){
    return urlBuilder.getUrlCollection();
}

 /**
 * Adds Location and Content-Location response headers to describe the query resource.
 * 
 * @param response
 * @param queryObj
 * @param urlBuilder
 */
 protected void addQueryResponseHeaders(HttpServletResponse response,
    		CmisQueryType queryObj,
    		CMISAPPURLBuilder urlBuilder) {
    	// Copies the query's parameters, with defaults filled in, into a scratch map via Query,
    	// turns that map into a query string and appends it to the passed builder's collection
    	// URL. The same URL goes into both Location and Content-Location, so both headers always
    	// match.
    	Map tempParmMap = new HashMap();
    	// put all the params in a temporary map with defaults.
    	Query.AddParamsFromQueryToMap(tempParmMap, queryObj);
    	// now we can make the "self" url
    	String queryString = Query.makeURLparmsFromMapOfParms(tempParmMap);	
    	
    	String locationUrl = urlBuilder.getUrlCollection() + queryString;
    	response.addHeader("Location", locationUrl);
    	response.addHeader("Content-Location", locationUrl);
    }
}
