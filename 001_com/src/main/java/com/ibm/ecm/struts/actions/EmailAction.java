/*
 * Sends an email described by the JSON post stored in the request's "json_post" attribute. It
 * reads recipients, subject and message, and fills them into a cached HTML template. Items that
 * carry a link are listed as HTML links; all other items are fetched from their repositories and
 * attached. Before any content is fetched, one connection per repository is resolved into an
 * instance map, and the names of closed repositories are returned if any is found. Per-repository
 * request wrappers, configs and retrieved contents are kept in instance fields for the run.
 * executeBaseAction turns its failures into mediator errors, and its finally block closes every
 * retrieved content and writes the JSON response.
 */
package com.ibm.ecm.struts.actions;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.Constants;
import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.beans.viewer.DocServicesSessionBean;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.extension.PluginDocumentContent;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMBaseAction;
import com.ibm.ecm.struts.actions.cm.CMGetDocumentAction;
import com.ibm.ecm.struts.actions.cmis.CMISGetDocumentAction;
import com.ibm.ecm.struts.actions.p8.P8RetrieveDocumentAction;
import com.ibm.ecm.util.BaseCancelListener;
import com.ibm.ecm.util.BaseException;
import com.ibm.ecm.util.Connection;
import com.ibm.ecm.util.Email;
import com.ibm.ecm.util.EncodingUtil;
import com.ibm.ecm.util.ShareEmail;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.cm.CMContentUtil;
import com.ibm.ecm.util.cmis.CMISContentUtil;
import com.ibm.ecm.util.cmis.ConnectionUtils;
import com.ibm.ecm.util.od.ODConnection;
import com.ibm.ecm.util.od.ODContentUtil;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8ContentUtil;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.mail.Address;
import javax.mail.SendFailedException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class EmailAction extends BaseAction {

	/**
	 * Repository configs by repository id, filled by getRepositoryConfig. A null lookup result is
	 * cached too, so a missing repository is looked up only once.
	 */
	private Map<String, RepositoryConfig> repositoryConfigs = new HashMap<String, RepositoryConfig>();
	/**
	 * Connections by repository id, filled by isConnected. A value may be null when no connection
	 * was found. The attachment getters cast values from this map, so isConnected must run before
	 * them.
	 */
	private Map<String, Connection> connections = new HashMap<String, Connection>();
	/**
	 * One request wrapper per repository id, built by getScopedRequest, so the same wrapper is
	 * reused for every item of that repository.
	 */
	private Map<String, HttpServletRequest> scopedRequests = new HashMap<String, HttpServletRequest>();
	/**
	 * Every content added as an attachment is recorded here so the finally block of
	 * executeBaseAction can close it, even when a later attachment or the send fails.
	 */
	private List<PluginDocumentContent> documentContents = new LinkedList<PluginDocumentContent>();	
	
	/**
	 * Execute logic
	 */
	@Override
	public void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		final String METHOD_NAME = "executeBaseAction";
		Logger.logEntry(this, METHOD_NAME, request);
		BaseMediator mediator = getMediator(request);
		// The cancel listener is checked before each attachment, before sending, and again after a
		// failed send. A cancelled request ends without a success or failure message.
		BaseCancelListener cancelListener = BaseCancelListener.get(request);
		
		try 
		{
			// readJSONRequest stores the parsed body here. If there was no body, nothing is sent,
			// but the finally block still writes the mediator response.
			JSONObject jsonEmail = (JSONObject) request.getAttribute("json_post");
			if (jsonEmail != null)
			{
				DesktopConfig desktopConfig = Config.getDesktopConfig(request);
				Email email = new Email(request, desktopConfig.getUseFromEmailAsSender());
				email.setFrom((String) jsonEmail.get("from"));
				// A missing or empty recipient list is passed on as null, not as an empty array.
				email.setTo(getEmailAddresses(jsonEmail, "to"));
				email.setCC(getEmailAddresses(jsonEmail, "cc"));
				email.setBCC(getEmailAddresses(jsonEmail, "bcc"));
				email.setSubject((String) jsonEmail.get("subject"));
				
				// get email template
				String message = getTemplate(request);
				List<Item> items = getItems(jsonEmail);

				// String.replace substitutes every occurrence of each placeholder. The user's
				// message is HTML-encoded before insertion, and a missing message becomes an empty
				// string.
				message = message.replace("${HTML_LANG}", request.getLocale().getLanguage());
				// A locale language listed in Constants.RTL_LANGUAGES gives "rtl"; any other
				// language gives "ltr".
				message = message.replace("${HTML_DIR}", Constants.RTL_LANGUAGES.contains(request.getLocale().getLanguage()) ? "rtl" : "ltr"); // BIDI 
				message = message.replace("${MESSAGE}", jsonEmail.get("message") != null ? EncodingUtil.htmlEncode((String) jsonEmail.get("message")) : "");
				message = message.replace("${LINKS}", getLinks(items));
				email.setMessage(message);
				
				List<Item> attachmentItems = new LinkedList<Item>();
				
				// Only items without a non-empty link are attached. Linked items appear only in
				// the ${LINKS} list built above.
				for (Item item : items)
				{
					// items with a link are sent as links, not as attachments
					if (item.link != null && !item.link.isEmpty())
						continue;
					
					attachmentItems.add(item);
				}
				
				// if there is nothing to attach, just send the message
				if (!attachmentItems.isEmpty())
				{
					// check if any connections to attachment repositories have been closed
					if (!isConnected(request, attachmentItems))
					{
						JSONObject jsonResponse = new JSONObject();
						JSONArray jsonRepositories = new JSONArray();
						
						// This loop scans every cached connection, not only those of attachment
						// items. isConnected stops at the first closed repository, so the list
						// holds that repository plus any earlier entry that is null or closed.
						for (Map.Entry<String, Connection> entry : connections.entrySet())
						{
							if (entry.getValue() == null || !entry.getValue().isConnected())
							{
								jsonRepositories.add(entry.getKey());
							}
						}
						
						jsonResponse.put("disconnectedRepositories", jsonRepositories);
						mediator.setCompletedJSONResponse(jsonResponse);
						// The JSON response is set before throwing. The BaseException is caught
						// below and only adds the error key to the mediator.
						throw new BaseException("email.error.disconnected");
					}
					
					for (Item attachmentItem : attachmentItems)
					{
						// Breaking here leaves the remaining items unattached; the cancel check
						// after the loop then skips sending.
						if (cancelListener.isCancelled())
						{
							break;
						}
						
						try 
						{
							HttpServletRequest scopedRequest = getScopedRequest(request, attachmentItem.repositoryId);
							PluginDocumentContent documentContent = null;
							
							// A PDF target type takes precedence over the repository type, so PDF
							// conversion is used for every repository type.
							if (attachmentItem.targetContentType != null && attachmentItem.targetContentType.equals("application/pdf"))
							{
								documentContent = getDocumentContentAsPDF(scopedRequest, attachmentItem);
							}
							else if (attachmentItem.repositoryType.equalsIgnoreCase("p8"))
							{
								documentContent = getP8DocumentContent(scopedRequest, attachmentItem);
							}
							else if (attachmentItem.repositoryType.equalsIgnoreCase("cm"))
							{
								documentContent = getCMDocumentContent(scopedRequest, attachmentItem);
							}
							else if (attachmentItem.repositoryType.equalsIgnoreCase("od"))
							{
								documentContent = getODDocumentContent(scopedRequest, attachmentItem);
							}
							else if (attachmentItem.repositoryType.equalsIgnoreCase("cmis"))
							{
								documentContent = getCMISDocumentContent(scopedRequest, attachmentItem);
							}
							else
							{
								Logger.logDebug(this, METHOD_NAME, request, "Unsupported repository type; skipping attachment " + attachmentItem);
								// An unknown repository type drops just this attachment; the email
								// is still sent.
								continue;
							}
							
							// The content is recorded before addAttachment so that it is closed
							// even if adding it fails.
							documentContents.add(documentContent);
							email.addAttachment(documentContent);
							Logger.logDebug(this, METHOD_NAME, request, "Attached item " + attachmentItem);
						}
						catch(Exception e)
						{
							Logger.logError(this, METHOD_NAME, request, e);
							// Any failure for a single attachment aborts the whole email, with the
							// item's name as the message parameter. Contents fetched earlier are
							// still closed in the finally block.
							throw new BaseException("email.error.attachment", new String[] {attachmentItem.name});
						}
					}
				}
				
				if (!cancelListener.isCancelled())
				{
					// A false result is reported as a failure only if the request was not
					// cancelled while sending.
					if (email.send())
					{
						mediator.addMessage("email.successful");
					}
					else if (!cancelListener.isCancelled())
					{
						mediator.addError("email.error.failed");
					}
				}
				else
				{
					Logger.logDebug(this, METHOD_NAME, request, "Request cancelled");
				}
			}
		} 
		catch(BaseException be)
		{
			mediator.addError(be.getMessageKey(), be.getMessageParameters());
		}
		catch(SendFailedException sfe)
		{
			Logger.logError(this, METHOD_NAME, request, sfe);
			// Invalid addresses are joined with ", ", so two rejected addresses yield one
			// parameter such as "a, b". Without any invalid addresses, the generic failure message
			// is used instead.
			Address[] invalidAddresses = sfe.getInvalidAddresses();			
			if (invalidAddresses != null && invalidAddresses.length > 0)			
			{
				mediator.addError("email.error.invalidAddress", StringUtils.join(sfe.getInvalidAddresses(), ", "));
			} 
			else 
			{
				mediator.addError("email.error.failed");
			} 
		}
		catch(Exception e)
		{
			Logger.logError(this, METHOD_NAME, request, e);
			mediator.addError("email.error.failed");
		}
		finally
		{
			// Closing a FileContent deletes its temporary zip file. Other contents are closed
			// through their own close methods.
			for (PluginDocumentContent documentContent : documentContents)
			{
				documentContent.close();
			}
			
			if (Logger.isDebugLogged())
			{
				Logger.logDebug(this, METHOD_NAME, request, "JSON response: " + mediator.toJSONString());
			}
			
			// The mediator is written on every path, whether the result is success, error or
			// cancellation.
			writeJSONMediator(request, response);
			Logger.logExit(this, METHOD_NAME, request);
		}		
	}

	/**
	 * Collects the non-empty strings from the named JSON array; for example ["", "x"] yields
	 * {"x"}. A non-string element throws ClassCastException, which executeBaseAction reports as
	 * "email.error.failed". Returns null, not an empty array, when nothing remains.
	 */
	private String[] getEmailAddresses(JSONObject jsonEmail, String recipientType)
	{
		JSONArray jsonAddresses = (JSONArray) jsonEmail.get(recipientType);
		List<String> addressList = new LinkedList<String>();
		Iterator<?> i;
		
		if (jsonAddresses != null && !jsonAddresses.isEmpty())
		{
			i = jsonAddresses.iterator();
			while (i.hasNext())
			{
				String address = (String) i.next();
				if (address != null && !address.isEmpty())
				{
					addressList.add(address);
				}
			}
		}
		
		return !addressList.isEmpty() ? addressList.toArray(new String[addressList.size()]) : null;
	}
	
	/**
	 * Loaded on first use and shared by all instances of this action. It stays null after a failed
	 * load, so the next call tries again.
	 */
	private static String template = null;

	private String getTemplate(HttpServletRequest request) throws Exception
	{
		final String METHOD_NAME = "getTemplate";
		if (template == null)
		{
			// The resource path is resolved relative to the package of ShareEmail, not of this
			// class.
			InputStream is = ShareEmail.class.getResourceAsStream("templates/emailTemplate.html");
			try
			{
				template = IOUtils.toString(is, "UTF-8");
			}
			catch (Exception e)
			{
				Logger.logError(this, "getTemplate", request, "Unable to retrieve template", e);
				throw e;
			}
			finally
			{
				if (is != null) {
					try {
						is.close();
					}
					catch(IOException e) {
						// ignore exception					
					}
				}
			}
		}
		return template;
	}	
	
	/**
	 * Wraps each element of the "items" array in an Item. A missing or empty array yields an empty
	 * list, so the email gets neither links nor attachments.
	 */
	private List<Item> getItems(JSONObject jsonEmail)
	{
		JSONArray jsonItems = (JSONArray) jsonEmail.get("items");
		List<Item> items = new LinkedList<Item>();
		Iterator<?> i;
		
		if (jsonItems != null && !jsonItems.isEmpty())
		{
			i = jsonItems.iterator();
			while (i.hasNext())
			{
				items.add(new Item((JSONObject) i.next()));
			}
		}
		
		return items;
	}
	
	/**
	 * Builds an HTML list of the linked items, HTML-encoding both the href and the text. The item
	 * name is used as the text, or the link itself when the name is null or empty. One linked item
	 * gives "<ul><li><a href=...>name</a></li></ul>"; no linked items give "", so ${LINKS}
	 * disappears from the template.
	 */
	private String getLinks(List<Item> items)
	{
		StringBuffer links = new StringBuffer();
		
		if (!items.isEmpty())
		{
			for (Item item : items)
			{
				if (item.link != null && !item.link.isEmpty())
				{
					links.append("<li><a href=\"").append(EncodingUtil.htmlEncode(item.link)).append("\">")
						.append(EncodingUtil.htmlEncode((item.name != null && !item.name.isEmpty()) ? item.name : item.link))
						.append("</a></li>");
				}
			}
			
			if (links.length() > 0)
			{
				links.insert(0, "<ul>").append("</ul>");
			}
		}
		
		return links.toString();
	}
	
	/**
	 * Returns false as soon as one repository has a null or closed connection, and true otherwise.
	 * A repository already in the connections map is not checked again, whatever its value.
	 * Repositories with no config or an unsupported type are skipped without changing the result
	 * and get no map entry.
	 */
	private boolean isConnected(HttpServletRequest request, List<Item> items)
	{
		final String METHOD_NAME = "isConnected";
		boolean connected = true;
		
		for (Item item : items)
		{
			if (connections.containsKey(item.repositoryId))
			{
				continue;
			}
			
			HttpServletRequest scopedRequest = getScopedRequest(request, item.repositoryId);
			RepositoryConfig config = getRepositoryConfig(scopedRequest, item.repositoryId);
			
			if (config == null)
			{
				Logger.logDebug(this, METHOD_NAME, request, "Failed to get configuration for repository: " + item.repositoryId);
				continue;
			}
			
			// The connection kind is chosen from the repository config's type, not from the item's
			// repositoryType.
			String type = config.getType();
			Connection connection = null;
			
			if (type.equalsIgnoreCase("p8"))
			{
				connection = P8Util.getConnection(scopedRequest, item.repositoryId);
			}
			else if (type.equalsIgnoreCase("cm"))
			{
				connection = CMBaseAction.getConnection(scopedRequest, item.repositoryId); 
			}
			else if (type.equalsIgnoreCase("od"))
			{
				// getSession(false) never creates a session here. Without a session or an
				// "od_servers" table, the connection stays null and the repository counts as
				// disconnected.
				HttpSession session = scopedRequest.getSession(false);
				if (session != null)
				{
					@SuppressWarnings("unchecked")
					Hashtable <String, ODConnection> connectionList = (Hashtable<String, ODConnection>)session.getAttribute("od_servers");
					if (connectionList != null)
					{						
						connection = connectionList.get(item.repositoryId);
					}
				}				
			}
			else if (type.equalsIgnoreCase("cmis"))
			{
				connection = ConnectionUtils.getConnection(scopedRequest, item.repositoryId); 
			}
			else 
			{
				Logger.logDebug(this, METHOD_NAME, request, "Unsupported repository type: " + type);
				continue;
			}			
			
			// The entry is stored even when null, so executeBaseAction can list this repository as
			// disconnected.
			connections.put(item.repositoryId, connection);
			if (connection == null || !connection.isConnected())
			{
				connected = false;
				break;
			}
		}
		
		return connected;
	}
	
	/**
	 * The wrapper overrides only getParameter("repositoryId"), returning the item's repository.
	 * Every other parameter and attribute comes from the original request, so downstream utilities
	 * that read repositoryId act on the item's repository.
	 */
	private HttpServletRequest getScopedRequest(HttpServletRequest request, String repositoryId)
	{
		HttpServletRequest scopedRequest = scopedRequests.get(repositoryId);
		if (scopedRequest == null)
		{
			scopedRequest = new HttpServletRequestWrapper(request)
			{
				@Override
				public String getParameter(String name)
				{
					return name.equals("repositoryId") ? repositoryId : super.getParameter(name);
				}
			};
			
			scopedRequests.put(repositoryId, scopedRequest);
		}
		
		return scopedRequest;		
	}
	
	/**
	 * Uses containsKey rather than a null check, so a null config from the lookup is cached and
	 * returned on later calls without another lookup.
	 */
	private RepositoryConfig getRepositoryConfig(HttpServletRequest request, String repositoryId)
	{
		RepositoryConfig config;
		if (!repositoryConfigs.containsKey(repositoryId))
		{
			config = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfigUsingIdOrServerName(request, repositoryId);
			repositoryConfigs.put(repositoryId, config);
		}
		else
		{
			config = repositoryConfigs.get(repositoryId);
		}
		
		return config;
	}

	/**
	 * Transformation is on for every non-OD item. For an OD item, it is on only when the mime type
	 * is "application/afp" and the repository has a non-empty AFP-to-PDF config file; an OD item
	 * with any other mime type gets transform false. A negative part number requests "all" parts;
	 * otherwise the number is passed as text.
	 */
	private PluginDocumentContent getDocumentContentAsPDF(HttpServletRequest request, Item item) throws Exception
	{
		boolean isOD = item.repositoryType.equalsIgnoreCase("od");
		boolean transform = false;
		
		if (!isOD || item.mimeType.equals("application/afp"))
		{		
			if (isOD)
			{
				RepositoryConfig config = getRepositoryConfig(request, item.repositoryId);
				transform = config.getAfp2PdfConfigFile() != null && !config.getAfp2PdfConfigFile().isEmpty();
			}
			else
			{
				transform = true;
			}
		}
				
		return DocServicesSessionBean.convertDocumentToPDF(
				item.repositoryId, 
				item.repositoryType, 
				item.id, 
				item.className, 
				item.vsId, 
				item.version,
				null,
				item.mimeType,
				item.partNumber < 0 ? "all" : String.valueOf(item.partNumber),
				request,
				transform,
				allowCompression(request));
	}
	
	/**
	 * The connection's subject is pushed onto the thread's UserContext for the retrieval and
	 * popped in the finally block, so the context is restored even when retrieval fails.
	 */
	private PluginDocumentContent getP8DocumentContent(HttpServletRequest request, Item item) throws Exception
	{
		PluginDocumentContent fileContent = null;
		P8Connection connection = (P8Connection) connections.get(item.repositoryId);
		UserContext uc = UserContext.get();
		uc.pushSubject(connection.getSubject());
		
		try
		{
			Document document = P8ContentUtil.retrieveDocument(request, item.repositoryId, item.id, item.vsId, item.version);
			ContentElementList ces = document.get_ContentElements();			
			
			// A negative part number on a document with several content elements gives a zip of
			// all elements. Any other case returns one element, with -1 clamped to element 0.
			if (item.partNumber < 0 && ces.size() > 1)
			{				
				P8RetrieveDocumentAction action = new P8RetrieveDocumentAction();
				File f = action.createMultiContentZipFile(request, connection, item.repositoryId, item.vsId, item.version, document, ces);
				// The temp file path is the fallback name, used when the first element is not a
				// ContentTransfer.
				String fileName = f.getPath();
				if ( ces.size() > 0 )
				{
					Object o = ces.get(0);

					if (o instanceof ContentTransfer)
					{
						ContentTransfer ct = (ContentTransfer)o;
						fileName = Util.getValidFileNameWithExtension(ct.get_RetrievalName(), ct.get_ContentType(), document.get_Name());
					} 
				}
				
				//remove extension after the final "." as we need to add .zip below
				int i = fileName.lastIndexOf('.');
				// Everything after the last dot is stripped before ".zip" is appended, so
				// "report.pdf" becomes "report.zip".
				if (i >= 0) fileName = fileName.substring(0, i);
				
				fileContent = new FileContent(f, fileName + ".zip", "application/octet-stream");
			}
			else
			{
				RepositoryConfig config = getRepositoryConfig(request, item.repositoryId);
				fileContent = P8ContentUtil.retrieveContent(connection, document, Math.max(0,item.partNumber), config.isUsePartFileName());
			}			
		}
		finally
		{
			uc.popSubject();
		}
		
		return fileContent;
	}
	
	private PluginDocumentContent getCMDocumentContent(HttpServletRequest request, Item item) throws Exception
	{
		PluginDocumentContent documentContent;
		CMConnection connection = (CMConnection) connections.get(item.repositoryId);
		// Base attributes, the parts list and part attributes are all requested, because the part
		// count, part content and file name below read them.
		DKRetrieveOptionsICM retrieveOptions = DKRetrieveOptionsICM.createInstance(connection.getDatastore());
		retrieveOptions.baseAttributes(true);
		retrieveOptions.partsList(true);
		retrieveOptions.partsAttributes(true);
		CMItem cmItem = connection.retrieveItem(item.id, request, retrieveOptions);
		int partCount = cmItem.getContentCount();
		// A negative part number selects part 0 for naming and for single-part retrieval; only the
		// zip branch uses the original negative value.
		int partNum = Math.max(0, item.partNumber);
		CMObject baseContent = cmItem.getContent(partNum);
		CMGetDocumentAction action = new CMGetDocumentAction();
		action.usePartFileName = getRepositoryConfig(request, item.repositoryId).isUsePartFileName();
		
		if (item.partNumber < 0 && partCount > 1)
		{
			File file = action.createMultipartZipFile(request, cmItem, 0);
			String fileName;
			// The item's own name, made valid and trimmed, names the zip. When the name is null,
			// the action derives a name from part 0.
			if(null != cmItem.getName()){
			   fileName = Util.getValidFileName(cmItem.getName()).trim();
			}else{
			   fileName = action.getFileName(request, cmItem, baseContent, partCount, partNum, 0);
			}
			
			documentContent = new FileContent(file, fileName + ".zip", "application/octet-stream");
		}
		else
		{
			documentContent = CMContentUtil.retrieveContent(connection, cmItem, Logger.getLoggingContext(request), partNum, action.usePartFileName);
			// Wrapping replaces the content's file name with the one the action derives; the
			// wrapper falls back to the original name if that is null or empty.
			documentContent = new DocumentContentWrapper(documentContent, action.getFileName(request, cmItem, baseContent, partCount, partNum, 0));
		}
		
		return documentContent;
	}
	
	private PluginDocumentContent getODDocumentContent(HttpServletRequest request, Item item) throws Exception
	{
		// Uses neither the cached connection nor the item's part number; every OD attachment is
		// fetched through this single call.
		return ODContentUtil.retrieveContent(request, item.repositoryId, item.id, item.className, -1, false);
	}
	
	private PluginDocumentContent getCMISDocumentContent(HttpServletRequest request, Item item) throws Exception
	{
		PluginDocumentContent content = CMISContentUtil.retrieveContent(request, item.repositoryId, item.id);			
		// The file name is adjusted to match the content's mime type, then applied through the
		// wrapper.
		String fileName = CMISGetDocumentAction.getFileNameWithExtensionBasedOnMimeType(content.getFileName(),
                content.getContentType());
		return new DocumentContentWrapper(content, fileName);
	}	
	
	/**
	 * One requested item, parsed from an element of the JSON "items" array. String fields are null
	 * when their key is absent. A negative partNumber is read by the P8, CM and PDF paths as "all
	 * parts".
	 */
	private class Item
	{
		String repositoryId;
		String repositoryType;
		String id;
		String vsId;
		String version;
		String className;
		String name;
		String mimeType;
		int partNumber;
		String targetContentType;
		String link;
		
		public Item(JSONObject jsonItem)
		{
			repositoryId = (String) jsonItem.get("repositoryId");
			repositoryType = (String) jsonItem.get("repositoryType");
			id = (String) jsonItem.get("id");
			vsId = (String) jsonItem.get("vsId");
			version = (String) jsonItem.get("version");
			className = (String) jsonItem.get("className");
			name = (String) jsonItem.get("name");
			mimeType = (String) jsonItem.get("mimeType");
			// partNumber defaults to 0 when absent. A present value must be a Long, or the cast
			// throws ClassCastException.
			partNumber = jsonItem.get("partNumber") != null ? ((Long) jsonItem.get("partNumber")).intValue() : 0;
			targetContentType = (String) jsonItem.get("targetContentType");
			link = (String) jsonItem.get("link");
		}
		
		/**
		 * Used in the debug and error log lines of executeBaseAction to identify the item.
		 */
		@Override
		public String toString()
		{
			StringBuilder str = new StringBuilder();
			
			str.append("(");
			str.append("repositoryId = ").append(repositoryId).append(", ");
			str.append("repositoryType = ").append(repositoryType).append(", ");
			str.append("id = ").append(id).append(", ");
			str.append("vsId = ").append(vsId).append(", ");
			str.append("version = ").append(version).append(", ");
			str.append("className = ").append(className).append(", ");
			str.append("name = ").append(name).append(", ");
			str.append("mimeType = ").append(mimeType).append(", ");
			str.append("partNumber = ").append(partNumber).append(", ");
			str.append("targetContentType = ").append(targetContentType).append(", ");
			str.append("link = ").append(link);
			str.append(")");
			
			return str.toString();
		}
	}

	/**
	 * No request checks are made by this action; every request passes.
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		return true;
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		return new BaseMediator(request, getResources(request), request.getLocale()); 
	}

	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
	{	
	}	
	
	/**
	 * Parses the body only when no "json_post" attribute is set yet. A missing body stores null,
	 * which the servlet API treats as removing the attribute, so executeBaseAction then sends
	 * nothing.
	 */
	@Override
	public void readJSONRequest(HttpServletRequest request) throws IOException
	{
		JSONArtifact jsonArtifact = (JSONArtifact) request.getAttribute("json_post");
		if (jsonArtifact == null)
		{
			String json = readJSON(request);
			if (json != null)
			{
				jsonArtifact = (JSONArtifact) JSON.parse(json);
			}
			request.setAttribute("json_post", jsonArtifact);
		}
	}
	
	/**
	 * Serves a temporary zip file as document content. Each getInputStream call opens a new stream
	 * on the file. The constructor is private, so only this action creates instances. name and
	 * type are fields inherited from PluginDocumentContent.
	 */
	public class FileContent extends PluginDocumentContent
	{
		private File file;
		
		private FileContent(File file, String name, String type)
		{			
			this.file = file;
			this.name = name;
			this.type = type;
		}
		
		@Override
		public InputStream getInputStream() throws Exception
		{
			return new FileInputStream(file);
		}
		
		@Override
		public void close()
		{
			// If immediate deletion fails, for example because a stream is still open, deletion is
			// left until the JVM exits.
			if (!file.delete())
			{
				file.deleteOnExit();
			}
		}
	}
	
	/**
	 * Delegates every call to the wrapped content except getFileName, which can return a
	 * replacement name. close is delegated too, so the underlying resource is released when the
	 * action closes the wrapper.
	 */
	public class DocumentContentWrapper extends PluginDocumentContent
	{
		private PluginDocumentContent documentContent;
		private String alternateFileName;
		
		private DocumentContentWrapper(PluginDocumentContent documentContent, String alternateFileName)
		{			
			this.documentContent = documentContent;
			this.alternateFileName = alternateFileName;			
		}
		
        @Override
        public String getFileName() {
            return alternateFileName != null && !alternateFileName.isEmpty() ? alternateFileName : documentContent.getFileName();
        }
        
        @Override
        public String getContentType() {
            return documentContent.getContentType();
        }
        
        @Override
        public String getPartContentType(int partNum) {
            return documentContent.getPartContentType(partNum);
        }

        @Override
        public Long getContentSize() {
            return documentContent.getContentSize();
        }
        
        @Override
        public InputStream getInputStream() throws Exception {
            return documentContent.getInputStream();
        }

        @Override
        public boolean isViaUrl() {
            return documentContent.isViaUrl();
        }

        @Override
        public String getContentUrl() {
            return documentContent.getContentUrl();
        }

        @Override
        public int getContentPartCount() {
            return documentContent.getContentPartCount();
        }
        
        @Override
        public String getTextEncoding() {
            return documentContent.getTextEncoding();
        }

        @Override
        public int getNumSegments() {
            return documentContent.getNumSegments();
        }
        
        @Override
        public int getNumPagesInSegment() {
            return documentContent.getNumPagesInSegment();
        }
        
        @Override
        public int getNumPagesInLastSegment() {
            return documentContent.getNumPagesInLastSegment();
        }
        
        @Override
        public String getETag() {
            return documentContent.getETag();
        }

        @Override
        public void close() {
            documentContent.close();
        }
    }
}
