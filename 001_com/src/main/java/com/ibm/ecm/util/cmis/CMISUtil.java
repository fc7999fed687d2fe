package com.ibm.ecm.util.cmis;

import com.ibm.ecm.mediator.cmis.CMISDocumentMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Property;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.data.CmisExtensionElement;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.Cardinality;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;
import org.apache.chemistry.opencmis.commons.impl.jaxb.EnumBaseObjectTypeIds;

public class CMISUtil extends Util {

	public static final String DOCID_SEPARATOR = ",";
	
	public CMISUtil() {
	}

	/**
	 * A value starting with "/" is opened as a path. Any other value is an object id, or a
	 * comma-joined form from which only the text after the second comma is kept. For example,
	 * "a,b,c" opens "c", while "a,b" and "a" are used whole.
	 */
	public static CmisObject getPersistableObject(HttpServletRequest request, CMISConnection connection, String docId, boolean editable) {
		String methodName = "getPersistableObject";
		//	if starts with '/' -> use openByPath, else the docID has been returned from full text index or id field of document
		if (docId.startsWith("/")) {
			return connection.getCMISSession().getObjectByPath(docId);
		}
		else {
			String objectIdentity = null;
			int firstSeparator = docId.indexOf(CMISUtil.DOCID_SEPARATOR);
			int secondSeparator = docId.indexOf(CMISUtil.DOCID_SEPARATOR, firstSeparator+1);
			Logger.logDebug(CMISUtil.class, methodName, request, "firstSeparator " + firstSeparator + "   secondSeparator= " + secondSeparator);
			Logger.logDebug(CMISUtil.class, methodName, request, "docId.length= " + docId.length());
			// When the first comma is missing, the second search also returns -1, so in practice
			// this tests only for a missing second comma.
			if(firstSeparator == -1 || (firstSeparator != -1 && secondSeparator == -1)) {
				//not VersionSeriesId,ObjId format, so assume the whole thing is object ID
				objectIdentity = docId;
			}
			else {
				// Everything after the second comma is kept, including any further commas:
				// "a,b,c,d" opens "c,d".
				objectIdentity = docId.substring(secondSeparator+1);			
			}
			
			Session session = connection.getCMISSession();
			OperationContext oc = OperationContextFactory.getOperationContextCacheDisabled(session, true);
			
			if (editable) {	
				// If we are using editable we need to exclude the change token
		    	if(CMISProviderSpecific.isSharePoint2013(session)) {
					// On SharePoint 2013 the object is fetched once with the unfiltered context
					// only to read its type's property names. The second fetch below then uses a
					// filter that lists every property except cmis:changeToken, matched ignoring
					// case.
					CmisObject item = session.getObject(objectIdentity, oc);
					Map<String,PropertyDefinition<?>> propertyDescriptionList = item.getType().getPropertyDefinitions();
					Set<String> propertyNames = new HashSet<String>();
					for (String propertyName : propertyDescriptionList.keySet()) {
						if(!propertyName.equalsIgnoreCase("cmis:changeToken")) {
							propertyNames.add(propertyName);
						}
					}
					if(propertyNames != null)
						oc.setFilter(propertyNames);
		    	}
		    }
			
			// The filter is set only in the editable SharePoint 2013 case; otherwise this fetch
			// uses the context unchanged.
			CmisObject independentlyPersistableObject = session.getObject(objectIdentity,oc);
			Logger.logDebug(CMISUtil.class, methodName, request, "retrieved cmis object = " + independentlyPersistableObject.getId());
			return independentlyPersistableObject;
		}		
	}

	/**
	 * Determine if the passed-in propertyDefinition has a DECIMAL or INTEGER data type.
	 * @param propertyDefinition
	 * @return
	 */
	public static boolean isNumericDataType (PropertyDefinition propertyDefinition) {
		// Only DECIMAL and INTEGER count as numeric; every other CMIS type, including DATETIME,
		// returns false.
		PropertyType dataType = propertyDefinition.getPropertyType();
		if(!dataType.equals(PropertyType.DECIMAL) && !dataType.equals(PropertyType.INTEGER))
			return false;
		else
			return true;
	}

	/* the id (objectId field) is equivalent to a combination of versionSeriesId,objId.
	 * So id = versionSeriesId,objId
	 */
	public static String getObjectIdentity(String id) {
		int firstSeparator = id.indexOf(CMISUtil.DOCID_SEPARATOR);
		if(firstSeparator == -1) {
			//couldn't find the separator, so just return the object ID 
			return id;
		}
		
		int secondSeparator = id.indexOf(CMISUtil.DOCID_SEPARATOR, firstSeparator+1);
		if(secondSeparator==-1) {
			//weird case, didn't find 2nd separator, but we found a 1st, just return input id.
			return id;
		}
		
		String objectIdentity = id.substring(secondSeparator+1);
		return objectIdentity;
	}


	/** Look at each propertyDescription to determine if it's a hidden property or not.
	 *  This information is in the extension chain for each property.
	 *  <CMIS:extension>
	 *    <CMIS:name>isHidden</CMIS:name>
	 *    <CMIS:value>true</CMIS:value>
	 *  </CMIS:extension>
	 * @param pd
	 * @return
	 */
	public static boolean isPropertyHidden(PropertyDefinition pd) {
		List<CmisExtensionElement> extensions = pd.getExtensions();
		boolean isHidden;
		if (extensions != null)	{
			isHidden = false;
			for (CmisExtensionElement e : extensions) {
				if (e.getName().equals("isHidden")) {
					isHidden = Boolean.valueOf(e.getValue());
					break;
				}
			}
		}
		else {
			isHidden = false;
		}
		return isHidden;
	}

	/** The collection generated for the 'order by' column selection is 
	 *  based on the orderability of the column.
	 *  If the type or the property cannot be found, false is returned.
	 * @param cmisSession
	 * @param typeName
	 * @param propertyName
	 * @return
	 */
	public static boolean isPropertyOrderable(Session cmisSession, String typeName, String propertyName) {
		// Returns false when the type or the property is not found, as well as when the property
		// is not orderable.
		boolean	orderable = false;
		ObjectType type = cmisSession.getTypeDefinition(typeName);
		if (type != null) {
			Map	 definitions = type.getPropertyDefinitions();
			PropertyDefinition pd= (PropertyDefinition) definitions.get(propertyName);
			if (pd != null) {
				orderable = pd.isOrderable();
			}
		}
		return orderable;
	}

	/**
	 * check whether a property is selectable. Currently all properties are
	 * selectable.
	 * @param pd
	 * @return
	 */
	public static boolean isSelectable(PropertyDefinition<?> pd) {
		// This returns true for every property; the definition passed in is not read.
		boolean selectable=true;
		return selectable;
	}

	/* Convert CMIS data types to P8 data types and send back to client
	 */
	public static String getDataType (PropertyDefinition<?> pd) {
		String dataType = null;  //default
		switch (pd.getPropertyType()) {
		case BOOLEAN:
			dataType = "xs:boolean";
			break;
		case DATETIME: 
			dataType = "xs:timestamp";
			break;
		case INTEGER:
			// attempt to propagate data type to the client, the description holds the Java class name
			String description = pd.getDescription();
			if(description==null) {
				dataType = "xs:long";
			} else if(description.compareToIgnoreCase("java.lang.Integer") == 0) {
				dataType = "xs:integer";
			} else if(description.compareToIgnoreCase("java.lang.Short") == 0) {
				dataType = "xs:short";
			} else {
				dataType = "xs:long";
			}
			break;
		case DECIMAL:
			dataType = "xs:double";
			break;
		case ID:
			dataType = "xs:string:cmisid";
			break;
		default:
			dataType = "xs:string";
		}
		return dataType;
	}

	/* CMIS result from full text search has rows that look like this underneath to the dom doc/data/row
	 <id>
	 <objectId query="VersionSeriesId,ObjectId">D0FE628B-4B2F-4C4E-A8DE-CB751F8CC858,569B2157-A1BE-41A4-BDA9-C8BDD9CD4D36</objectId>  ---> field returned by full text search
	 </id>
	 Use the CMISObject.getID() method on the hit
	 */
	public static String getDocId (CmisObject hit) {
		// The id is returned as the repository gives it, with no splitting of a comma-joined form.
		return hit.getId();
	}

	/* Return the PropertyDefinition for the incoming property object
	 * @param property   Property object
	 * @return
	 */
	public static PropertyDefinition getPropertyDescription(Property property) {
		return property.getDefinition();
	}

	/* get document object given document ID, using whatever ID is passed in.
	 * (possible formats: objectID or path)
	 * @param request HttpServletRequest servlet request
	 * @param connection CMISConnection connection to content store
	 * @param docID String document ID
	 * @return Document object
	 */
	public static Document getDocument(HttpServletRequest request, CMISConnection connection, String docID) {
		// A null mediator means a non-document result is only logged.
		return getDocument(request, connection, docID, null);
	}

	/* get document object given document ID, using the logging context of the request.
	 * @param request HttpServletRequest servlet request
	 * @param connection CMISConnection connection to content store
	 * @param CMISDocID String document ID (objectID or path)
	 * @param documentMediator DM that will hold any messages
	 * @return Document object
	 */
	public static Document getDocument(HttpServletRequest request, CMISConnection connection, String CMISDocID, CMISDocumentMediator documentMediator) {
		return getDocument(Logger.getLoggingContext(request), connection, CMISDocID, documentMediator);
	}

	/**
	 * Gets the document for the given id
	 * @param loggingContext
	 * @param connection
	 * @param CMISDocID
	 * @param documentMediator DM that will hold any messages
	 * @return the document, or null if the object is not a document
	 */
	public static Document getDocument(Logger.LoggingContext loggingContext, CMISConnection connection, String CMISDocID, CMISDocumentMediator documentMediator) {
		Document document = null;
		CmisObject obj = null;
		
		//Determine if the ID is a path, or an ID (objectID or verSeriesID)
		if(CMISDocID.startsWith("/"))
			obj = connection.getCMISSession().getObjectByPath(CMISDocID);
		else
			obj = connection.getCMISSession().getObject(CMISDocID);
		
		// The repository may return an object that is not a document; log it and report an error to the mediator
		if(!(obj instanceof Document)){
			// The mediator is optional. The error is always logged, but it reaches the client only
			// when a mediator is given.
			String baseType = obj.getBaseTypeId().toString();
			Logger.logError(obj, "getDocument", loggingContext, "Expected a Document, but returned object is type: " + baseType);
			if(documentMediator != null)
				documentMediator.addError("viewingServices.verSeriesErrorOnRetrieve", CMISDocID, connection.getCMISSession().getRepositoryInfo().getId(), baseType);
		}
		else
			document = (Document)obj;
		
		return document;
	}

	public static void printProperties( String reason, CmisObject item )  {
	}
	
	/* map object types to CMIS object types for class value conversion
	 */
	public static String mapBaseType(String className) {
		String cmisClassName ;
		// Only the exact, case-sensitive names "Document" and "Folder" are mapped to the CMIS base
		// type ids; any other name passes through unchanged.
		if(className.equals("Document")) {
			cmisClassName = EnumBaseObjectTypeIds.CMIS_DOCUMENT.value();
		} else if(className.equals("Folder")) {
			cmisClassName = EnumBaseObjectTypeIds.CMIS_FOLDER.value();
		} else {
			cmisClassName = className;
		}
		return 	cmisClassName;
	}
	
    public static ArrayList<PropertyDefinition> getPropertyDefinitions(TypeDefinition typeDef, boolean includeSubclasses, boolean searchableOnly) {
        return getPropertyDefinitions(typeDef, includeSubclasses, searchableOnly, false);
    }
    
	/**
	 * Returns a list of the property definitions of the given type
	 * @param typeDef Type of interest
	 * @param includeSubclasses Include subclasses of the selected class
	 * @param searchableOnly Exclude property definitions for non-queryable fields
	 * @param systemPropertiesOnly Exclude property definitions that are not system properties
	 * @return List of property definitions
	 */
    public static ArrayList<PropertyDefinition> getPropertyDefinitions(TypeDefinition typeDef, boolean includeSubclasses, boolean searchableOnly, boolean systemPropertiesOnly) {
        // The result is a new list holding only this type's own definitions after the queryable
        // and system-property filters. Either flag set to false turns off that filter.
        List<PropertyDefinition> propertyDescriptionList = new ArrayList<PropertyDefinition>();
        
		// first level properties ----------------------------------------
		Map<String,PropertyDefinition<?>> pdmap = typeDef.getPropertyDefinitions();
		propertyDescriptionList.addAll(pdmap.values());
		
        int numProperties = propertyDescriptionList.size();

		ArrayList<PropertyDefinition> pdl1 = new ArrayList<PropertyDefinition>();

        for (PropertyDefinition propertyDesc : propertyDescriptionList){
        	CMISPropertyDefinition cmisPropertyDefinition = new CMISPropertyDefinition(propertyDesc);
        	//if the property is not queryable, and we're only interested in searchable properties then bug-out early and skip the property
        	if(!propertyDesc.isQueryable() && searchableOnly)
        		continue;
        	//if we only want system properties and this is not one then skip it
        	if(systemPropertiesOnly && !cmisPropertyDefinition.isSystemProperty())
        		continue;
        	pdl1.add(propertyDesc);
        }
        
		return pdl1;
	}
	
	/**
	 * The switch below adds entries only for DATETIME, DECIMAL and INTEGER, and ignores every
	 * other type on purpose.
	 */
	@SuppressWarnings("incomplete-switch")
	public static List<String> getPropertyOperators(PropertyType propertyType, Cardinality cardinality) {
		// Builds the operator list in a fixed order. For example, a single-valued STRING gives
		// STARTSWITH, ENDSWITH, LIKE, NOTLIKE, EQUAL, NOTEQUAL, LESS, LESSOREQUAL, GREATER,
		// GREATEROREQUAL, INANY, NOTIN, NULL, NOTNULL. A multi-valued INTEGER gives only IN,
		// INANY, NOTIN, NULL, NOTNULL.
		List<String> operators = new LinkedList();
		if (propertyType == PropertyType.HTML
				|| propertyType == PropertyType.STRING
				|| propertyType == PropertyType.URI) {
			operators.add("STARTSWITH");
			operators.add("ENDSWITH");
			operators.add("LIKE");
			operators.add("NOTLIKE");
		}
		// A multi-valued property gets IN in place of every comparison operator, whatever its
		// type.
		if(cardinality == Cardinality.MULTI) {
			operators.add("IN");
		} else {
			if (propertyType == PropertyType.BOOLEAN || propertyType == PropertyType.ID) {
				operators.add("EQUAL");
				operators.add("NOTEQUAL");
			} else {
				operators.add("EQUAL");
				operators.add("NOTEQUAL");
				operators.add("LESS");
				operators.add("LESSOREQUAL");
				operators.add("GREATER");
				operators.add("GREATEROREQUAL");

				switch (propertyType) {
				case DATETIME:
				case DECIMAL:
				case INTEGER:
					operators.add("BETWEEN");
					operators.add("NOTBETWEEN");
				}
			}
		}
		// These four operators are added for every type and cardinality.
		operators.add("INANY");
		operators.add("NOTIN");
		operators.add("NULL");
		operators.add("NOTNULL");
		return operators;
	}
	
}
