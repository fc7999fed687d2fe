package com.ibm.ecm.util.cmis;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.FileUploadActionForm;
import com.ibm.ecm.util.BaseUtil;
import com.ibm.ecm.util.Util;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.DocumentType;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ObjectId;
import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.Cardinality;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.impl.jaxb.EnumPropertiesBase;
import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

/**
 * Helper methods for creating CMIS documents and folders, checking in documents and building property maps.
 */
public class CMISCreateObject {

	/**
	 * form must be a FileUploadActionForm. If it holds no upload file, the first non-null file
	 * element in the map's iteration order is used. The result is null when there are none.
	 */
	public static FormFile getFormFile( ActionForm form ){
		FormFile ff = ((FileUploadActionForm) form).getUploadFile();
			
		if ( ff == null ){
			// fall back to the first non-null file element of the multipart request
			Map<?, ?> elementsMap = form.getMultipartRequestHandler().getFileElements();
			for ( Iterator<?> iterator = elementsMap.values().iterator(); iterator.hasNext(); ) {
				ff = (FormFile) iterator.next();
				if ( ff != null )
					break;
			}
		}
		
		return ff;
	}
	
	public static Document createDocument(HttpServletRequest request, BaseUtil util, Folder parentFolder, Session cmisSession, JSONArray criterias, ActionForm form, ObjectType typeDef, boolean asMinorVersion) throws IOException {
		// Content is attached only when parm_content_source_type equals "Document". Any other
		// value, or no value, creates the document without content.
		String parmPartFileName = request.getParameter("parm_content_source_type");

		ContentStream contentStream = "Document".equals(parmPartFileName) ? createContentStream(request, util, cmisSession, form) : null;

		DocumentType docType = (DocumentType) typeDef;
		VersioningState versioningState = getVersioningStateForCreateDocument(asMinorVersion, docType, cmisSession);

		//create properties map from json array
		Map<String, Object> props = createPropertiesMapFromJSON(request, criterias, typeDef, true, false);
		
		Document doc = null;
		
	    doc = parentFolder.createDocument(props, contentStream, versioningState);

        return doc;
	}

	/**
	 * Versionable types become MINOR or MAJOR according to asMinorVersion. Non-versionable types
	 * on CM become MAJOR, and all others become NONE.
	 */
	private static VersioningState getVersioningStateForCreateDocument(
			boolean asMinorVersion, DocumentType docType, Session cmisSession) {
		VersioningState versioningState;
		if (docType.isVersionable()) {
			versioningState = asMinorVersion ? VersioningState.MINOR : VersioningState.MAJOR;
		} else if (CMISProviderSpecific.isCM(cmisSession)) {
			// non-versionable types on CM are created as major versions
			versioningState = VersioningState.MAJOR;
		} else {
			versioningState = VersioningState.NONE;
		}
		return versioningState;
	}

	public static ObjectId checkIn(HttpServletRequest request, BaseUtil util, Document doc, Session cmisSession, JSONArray criterias, ActionForm form, boolean asMinorVersion) throws IOException {

		String parmPartFileName = request.getParameter("parm_content_source_type");

		ContentStream contentStream = "Document".equals(parmPartFileName) ? createContentStream(request, util, cmisSession, form) : null;

		Map<String, Object> props = createPropertiesMapFromJSON(request, criterias, doc.getType(), false, true);
		// The first checkIn argument is the "major" flag, hence the negation. The check-in comment
		// is always empty.
		final ObjectId checkedInDoc = doc.checkIn(!asMinorVersion, props, contentStream, "");
	
        return checkedInDoc;
	}
	
	/**
	 * Create a content stream from the uploaded file or the request body
	 *
	 * @param request
	 *            HttpServletRequest
	 * @param util
	 *            BaseUtil used to resolve the MIME type
	 * @param cmisSession
	 *            Session
	 * @param form
	 *            ActionForm holding the upload
	 * @return ContentStream the content stream
	 * @throws IOException
	 *            if the content cannot be opened; it is logged and passed on to the caller
	 */
	public static ContentStream createContentStream(HttpServletRequest request, BaseUtil util, Session cmisSession, ActionForm form) throws IOException {
		final String methodName = "createContentStream";

		// The MIME type is chosen in this order: the "mimetype" request attribute, then a type
		// derived from the file name, then application/octet-stream. A failed lookup leaves "",
		// which falls through to the default.
		String mimeType = (String) request.getAttribute("mimetype"); //$NON-NLS-1$
		
		String parmPartFileName = request.getParameter("parm_part_filename");

		String partFileName = Util.getFileNameFromPath(request, parmPartFileName);
		
		// if no MIME type was given, try to derive it from the file name
		if ((mimeType == null || mimeType.length() == 0) && (partFileName != null && partFileName.length() > 0)) {
			try {
				mimeType = util.getMimeTypeFromFileName(request, partFileName);			
			} catch (Exception e) {
				mimeType = "";
			}
		}
		if (mimeType != null && mimeType.length() > 0) {
			Logger.logDebug(CMISCreateObject.class,methodName,request,"MIME type of the new document is = " + mimeType);
		} else {
			mimeType = "application/octet-stream";
			Logger.logDebug(CMISCreateObject.class,methodName,request,"Since MIME type cannot be determined, it will default to " + mimeType);
		}

		FormFile ff = getFormFile(form);
		ContentStream contentStream = null;
		try {
			// The uploaded file takes precedence over the raw request body. The length given is
			// the uploaded file size or the request content length (-1 when unknown).
			InputStream is = ff != null ? ff.getInputStream() : request.getInputStream();
			long length = ff != null ? ff.getFileSize() : request.getContentLength();
            contentStream = cmisSession.getObjectFactory().createContentStream(partFileName, length, mimeType, is);
        } catch (FileNotFoundException fne) {
          	Logger.logError(CMISCreateObject.class,methodName,request,fne);
          	throw fne;
		} catch (IOException e) {
			Logger.logError(CMISCreateObject.class,methodName,request,e);
			throw e;
		}
		
		return contentStream;
	}

	public static Folder createFolder(HttpServletRequest request, Folder parentFolder, Session cmisSession, JSONArray criterias, ObjectType typeDef) {

		// Folder properties are built as for a create, so cmis:objectTypeId is included.
		final Map<String, Object> props = createPropertiesMapFromJSON(request, criterias, typeDef, true, false);			
		Folder folder = parentFolder.createFolder(props);
		
        return folder;
	}
	/**
	 * Create properties map for a new or checked-in item
	 *
	 * @param request
	 *            HttpServletRequest
	 * @param criterias
	 *            JSONArray
	 * @param typeDef
	 *            TypeDefinition of the item
	 * @param isCreate
	 *            true if the item is being created
	 * @param isCheckedOut
	 *            true if the item is checked out
	 * @return Map of property ids to values
	 */	
	public static Map<String,Object> createPropertiesMapFromJSON(HttpServletRequest request, JSONArray criterias, TypeDefinition typeDef, boolean isCreate, boolean isCheckedOut) {
		// Each JSON criterion with a name and value is mapped to a typed property value.
		// Read-write properties are always kept. On-create properties are kept only when creating,
		// and when-checked-out properties only on a non-create for a checked-out item. All others
		// are skipped without notice.
		final String methodName = "createPropertiesMapFromJSON"; //$NON-NLS-1$
			
		Logger.logEntry(CMISCreateObject.class,methodName,request);
		
		final HashMap<String, Object> properties = new HashMap<String, Object>();
		
		final Map<String, PropertyDefinition<?>> propertyDescriptionList = typeDef.getPropertyDefinitions();

        Logger.logDebug(CMISCreateObject.class, methodName, request, "criterias.size()" + criterias.size());
			
		Logger.logDebug(CMISCreateObject.class, methodName, request, "adding the attribute values for the newly created item");

		// The type id goes in first. A later criterion for cmis:objectTypeId that passes the
		// updatability filter replaces it.
		if ( isCreate ) {
			//create items require the object type explicitly included in the properties list.
			properties.put(EnumPropertiesBase.CMIS_OBJECT_TYPE_ID.value(), typeDef.getId());
		}
		for (Object objcriteria : criterias) {
			final JSONObject criteria = (JSONObject)objcriteria;
			String criteriaName = criteria.get("name").toString();
			Object criteriaValue = criteria.get("value");
			Logger.logDebug(CMISCreateObject.class, methodName, request, "update Item: attrName=" + criteriaName + " attrValue=" + criteriaValue);

			// Every criterion name must be a property id defined on typeDef, since the definition
			// is used without a null check.
			PropertyDefinition<?> propertyDef = propertyDescriptionList.get(criteriaName);
			CMISPropertyDefinition propertyDefW = new CMISPropertyDefinition(propertyDef);
			Logger.logInfo(CMISCreateObject.class, methodName, request, "criteriaName=" + criteriaName + "  criteriaValue=" + criteriaValue + " updatability=" + propertyDefW.getPropertyDefinition().getUpdatability().value());
			if ( !propertyDefW.isUpdatabilityReadWrite() && 
					!(isCreate && propertyDefW.isUpdatabilityOnCreate()) &&
					!(!isCreate && isCheckedOut && propertyDefW.isUpdatabilityWhenCheckedOut())) {
				continue;
			}
			
			final String propertyId = propertyDefW.getId();
	
			// For a single value, a missing or empty value stores null, which clears the property.
			// Other values are converted from their string form. For example, "" stores null,
			// while "5" on an integer property stores the value converted by CMISPropertiesUtils.
			if (propertyDef.getCardinality() == Cardinality.SINGLE) {
				
				String strVal = null;

				if ( criteriaValue != null ) {
					strVal = criteriaValue.toString();
				}
				Object objVal = null;
				
				if ( strVal != null ) {
					if ( strVal.length() < 1 ) {
						if ( !propertyDefW.isUpdatabilityWhenCheckedOut() && !propertyDefW.isUpdatabilityOnCreate() ) { 
							objVal = null;
						}
					} else {					
						objVal = CMISPropertiesUtils.convertStringToProperty(propertyDef, strVal, request);
					}
				}
				Logger.logInfo(CMISCreateObject.class, methodName, request, "set property:  " + propertyDef.getId() + "=" + objVal);
				//if the newly created item have the single value, the updated property
				//should be the single value too.
				properties.put(propertyId, objVal);
			} else {
				List<Object> list;	
				// A multi-valued criterion must hold a JSONArray. Empty entries, and entries that
				// convert to null, are dropped. For example, ["a", ""] yields a one-element list.
				// A null or string value stores an empty list.
				if ( criteriaValue != null && !(criteriaValue instanceof String) ) {
					final JSONArray valuesJsonArray=(JSONArray)criteriaValue;
					//get the list of values
					list = new ArrayList<Object>(valuesJsonArray.size());
					for (Object val : valuesJsonArray) { 
						if (val.toString().length() > 0) {
							Object objVal = CMISPropertiesUtils.convertStringToProperty(propertyDef, val.toString(), request);
							Logger.logInfo(CMISCreateObject.class, methodName, request, "set property:  " + propertyDef.getId() + "=" + objVal);
							if ( objVal != null )
								list.add(objVal);
						}
					}
				} else {
					list = new ArrayList<Object>();
				}
				properties.put(propertyId, list);
			}
		}
		Logger.logExit(CMISCreateObject.class, methodName, request);
		
		return properties;
	}
}
