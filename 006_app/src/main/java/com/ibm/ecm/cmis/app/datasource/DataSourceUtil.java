/*
 * Holds two static helpers shared by the data sources. persistChangesToCMISObject applies a PUT or
 * POSTed Atom entry to a repository object. It first copies the entry's title into the name
 * properties, then either checks a document in or updates properties and content, depending on
 * isCheckin. validateContentContainerParameters rejects any request that carries a folderId
 * argument, so callers can run it as a guard before serving a collection.
 */
package com.ibm.ecm.cmis.app.datasource;

import com.ibm.ecm.cmis.app.beans.BaseCollection;
import com.ibm.ecm.cmis.app.util.AtomUtil;
import com.ibm.ecm.cmis.app.util.EntryTypeHelper;
import com.ibm.ecm.cmis.dal.CMISDataObject;
import com.ibm.ecm.cmis.dal.CMISDocument;
import com.ibm.ecm.cmis.dal.util.JaxbPropertyHelper;
import com.ibm.ecm.cmis.exceptions.InvalidArgumentException;
import com.ibm.ecm.cmis.nls.MessageIds;

import java.util.Map;

import org.oasis_open.docs.ns.cmis.core._200908.CmisAccessControlListType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertiesType;
import org.oasis_open.docs.ns.cmis.core._200908.EnumPropertiesBase;
import org.oasis_open.docs.ns.cmis.messaging._200908.CmisContentStreamType;
import org.oasis_open.docs.ns.cmis.restatom._200908.EnumArguments;
import org.w3._2005.atom.EntryType;

public class DataSourceUtil {

	public static CMISDataObject persistChangesToCMISObject (EntryType entryChanges, 
			                                          CMISDataObject cdo,
			                                          boolean isCheckin,
			                                          boolean isMajor,
			                                          String checkInComment)
	{
		EntryTypeHelper etHelper = new EntryTypeHelper(entryChanges);
		// When either the entry or the object is null, nothing is written and the given object is
		// returned unchanged.
		if(entryChanges != null && cdo != null)
		{
			String aTitle = null;

			// An empty properties container is created so the setPropertyString calls below always
			// have somewhere to write.
			if (etHelper.getObject().getProperties() == null)
			{
				etHelper.getObject().setProperties(new CmisPropertiesType());
			}
			
			if (etHelper.getTitle() != null && etHelper.getTitle().getContent() != null && 
			    etHelper.getTitle().getContent().size() > 0)
			{
				// Only the first content item of the Atom title is used, through its toString
				// form.
				aTitle = etHelper.getTitle().getContent().get(0).toString();
			}
			
			if (aTitle != null)
			{
				//copy the title into the name properties
				JaxbPropertyHelper.getStringProperty(etHelper.getObject(), EnumPropertiesBase.CMIS_NAME.value());
				// One title is written under three property names: "name", the CMIS name property
				// and "FolderName". Whichever one the object's type uses picks up the new title.
				JaxbPropertyHelper.setPropertyString(etHelper.getObject().getProperties(), "name", aTitle);
				JaxbPropertyHelper.setPropertyString(etHelper.getObject().getProperties(), EnumPropertiesBase.CMIS_NAME.value(), aTitle);
				JaxbPropertyHelper.setPropertyString(etHelper.getObject().getProperties(), "FolderName", aTitle);
			}
			
			//if title was changed, then make sure we take it into account
			   	if (isCheckin)
			   	{
			   		// In the check-in branch, only documents are changed. Any other data object
			   		// comes back untouched. The check-in sends the entry's properties, a content
			   		// stream built from the entry and title, the comment, and null ACE lists.
			   		if (cdo instanceof CMISDocument)
			   		{
			   			CMISDocument doc = (CMISDocument)cdo;
			   			CmisContentStreamType csType = AtomUtil.createContentStreamType(etHelper, aTitle);
			   			CmisAccessControlListType addACEs =null;
			   			CmisAccessControlListType removeACEs =null;
			   			doc.checkIn(isMajor, etHelper.getObject().getProperties(), csType, checkInComment, addACEs, removeACEs);			   			
			   		}
			   	}else
			   	{		   			
		   			// Without check-in, properties are updated on any data object. Content is then
		   			// replaced only when the object is a document.
		   			cdo.updateProperties(etHelper.getObject().getProperties(), null);
			   		if (cdo instanceof CMISDocument)
			   		{
			   			CMISDocument doc = (CMISDocument)cdo;
			   			CmisContentStreamType csType = AtomUtil.createContentStreamType(etHelper, aTitle);
			   			doc.setContent(csType, 0, true);
			   		}
			   	}
		}
		return cdo;
	}
	
	public static void validateContentContainerParameters(BaseCollection bc)
	{
		Map<String ,Object> props = bc.getRequestInfo().getProperties();
		if ( props.containsKey(EnumArguments.FOLDER_ID.value()))
		{
			String[] path = (String[]) props.get("request.path");
			String[] query = (String[])props.get("request.querystring");
			// The error URL is rebuilt from the first request.path and request.querystring values.
			// For example, "/checkedout" and "folderId=a1" give "/checkedout?folderId=a1",
			// prefixed with the site base URL. Both arrays must be present and non-empty here.
			String queryString ="?"+ query[0];
			String urlString =path[0]+queryString;
			throw new InvalidArgumentException(MessageIds.MessageIdEnum.OPERATION_NOT_SUPPORTED_SERVICE_2,
					new Object [] {bc.getCollectionURLBuilder().getSiteBaseUrl()+ urlString,queryString});
		}
	}
}
