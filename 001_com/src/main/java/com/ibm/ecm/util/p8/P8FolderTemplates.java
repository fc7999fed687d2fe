package com.ibm.ecm.util.p8;

import com.filenet.api.collection.AnnotationSet;
import com.filenet.api.collection.ContentElementList;
import com.filenet.api.constants.PropertyNames;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Annotation;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.filenet.api.util.Id;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class to persist folder template associations as an annotation for a folder object.
 *
 */
public class P8FolderTemplates extends P8WcmPrefsObject
{
	/**
	 * Only the ICN MIME type is queried and written by associateTemplatesWithFolder; this one is
	 * not used by the code here.
	 */
	public static final String MIME_TYPE_TEMPLATE_ASSOCIATIONS = "application/x-filenet-folderprefs-templates";
	public static final String MIME_TYPE_ICN_TEMPLATE_ASSOCIATIONS = "application/x-icn-folderprefs-templates";
	/**
	 * Class id given to Factory.Annotation.createInstance when a folder has no template annotation
	 * yet.
	 */
	private static final String CLASS_ID_FOLDER_PREFERENCES = "{4775D110-30E7-4142-87A3-BFFECCC5E996}";
	private static final String CURRENT_XML_SCHEMA_VERSION = "1.0";
	private static final String FOLDER_TEMPLATES = "folderTemplates";

	/**
	 * Null until initialize or setFolderTemplates assigns it; clone keeps null as null.
	 */
	private List<P8FolderTemplate> folderTemplates;

	/**
	 * Associates JSON template data with a folder, creating or updating an
	 * annotation as needed.
	 *
	 * @param connection  the P8Connection
	 * @param objectStore the object store containing the folder
	 * @param JSONString       the JSON conatining the folder template data.
	 * @param folderId    the folder id.
	 * @throws Exception
	 */
	public static void associateTemplatesWithFolder(P8Connection connection, ObjectStore objectStore, String JSONString, String folderId) throws Exception
	{

		// Try to fetch the template folder annotation.
		SearchSQL search = new SearchSQL();
		// Only one property is selected because the annotation is fetched to be overwritten, not
		// read.
		search.setSelectList("DateLastModified");
		search.setFromClauseInitialValue("Annotation", null, true);

		StringBuilder where = new StringBuilder();

		// The same normalized identity feeds both the query and the new Id below, so lookup and
		// creation refer to one folder.
		String folderObjectId = P8Util.getObjectIdentity(folderId);

		where.append("(").append(PropertyNames.ANNOTATED_OBJECT).append(" = Object('").append(folderObjectId).append("'))");
		where.append(" AND ").append(PropertyNames.MIME_TYPE).append(" = '").append(MIME_TYPE_ICN_TEMPLATE_ASSOCIATIONS).append("'");

		search.setWhereClause(where.toString());

		SearchScope scope = new SearchScope(objectStore);
		// A null page size and continuable FALSE return every match in one set.
		AnnotationSet annots = (AnnotationSet)scope.fetchObjects(search, null, null, Boolean.FALSE);

		Annotation annot = null;
		if (annots != null && !annots.isEmpty()) // if annot found for folder, update it
		{
			// If several annotations match, only the first is updated and the rest keep their old
			// content.
			annot = (Annotation)annots.iterator().next(); // get first one
		}

		if (annot == null) // if annot not found for folder, create it
		{
			// getInstance builds a reference without a server round trip; it only serves as the
			// annotated object.
			Folder folder = Factory.Folder.getInstance(objectStore, "Folder", new Id(folderObjectId));

			annot = Factory.Annotation.createInstance(objectStore, CLASS_ID_FOLDER_PREFERENCES);
			annot.set_AnnotatedObject(folder);
			annot.set_MimeType(MIME_TYPE_ICN_TEMPLATE_ASSOCIATIONS);
		}

		// add template associations as annotation content element
		ContentElementList contents = Factory.ContentElement.createList();
		ContentTransfer content = Factory.ContentTransfer.createInstance();
		// getBytes() uses the JVM default charset, and the content type names none, so readers
		// must decode with that same charset.
		ByteArrayInputStream is = new ByteArrayInputStream(JSONString.getBytes());
		content.setCaptureSource(is);
		content.set_ContentType("text/json");
		contents.add(content);
		annot.set_ContentElements(contents);

		// NO_REFRESH: the saved annotation is not read back, and nothing is returned to the
		// caller.
		annot.save(RefreshMode.NO_REFRESH);
	}

	/**
	 * Returns the content of the annotation.
	 *
	 * @return the content of the annotation.
	 */
	public List<P8FolderTemplate> getFolderTemplates()
	{
		return folderTemplates;
	}

	/**
	 * Sets the folder templates.
	 *
	 * @param templates
	 *            a list of folder templates.
	 */
	public void setFolderTemplates(List<P8FolderTemplate> templates)
	{
		folderTemplates = templates;
	}

	protected void initialize()
	{
		// The cast is unchecked, so a list holding other element types fails only when an element
		// is read as P8FolderTemplate.
		folderTemplates = (List<P8FolderTemplate>)remove(FOLDER_TEMPLATES);
	}

	protected void persist()
	{
		// since Json object will be persisted, always persist using the current schema version.
		setVersion(CURRENT_XML_SCHEMA_VERSION);
	}

	/**
	 * Deep copy: each template is cloned so that edits to the copy's list or entries leave this
	 * object unchanged.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		P8FolderTemplates clone = (P8FolderTemplates)super.clone();

		if (folderTemplates != null)
		{
			List<P8FolderTemplate> templates = new ArrayList<P8FolderTemplate>(folderTemplates.size());
			for (Iterator<P8FolderTemplate> i = folderTemplates.iterator(); i.hasNext(); )
			{
				P8FolderTemplate template = i.next();
				templates.add((P8FolderTemplate)template.clone());
			}

			clone.folderTemplates = templates;
		}

		return clone;
	}

	/**
	 * Class to represent folder template association persisted as an
	 * annotation for a folder object.
	 *
	 */
	public static class P8FolderTemplate extends P8WcmPrefsObject implements Cloneable
	{
		private static final String TEMPLATE_OBJECT_STORE_NAME = "templateObjectStoreName";
		private static final String TEMPLATE_VERSION_SERIES_ID = "templateVersionSeriesId";
		private static final String FILE_TYPES = "fileTypes";
		private static final String BUILT_IN_FILE_TYPE_PREFIX = "otb_";

		private String templateObjectStoreName;
		private String templateVersionSeriesId;
		private String[] fileTypes;

		/**
		 * Returns the object store name.
		 *
		 * @return The object store name.
		 */
		public String getTemplateObjectStoreName()
		{
			return templateObjectStoreName;
		}

		/**
		 * Sets the object store name.
		 *
		 * @param templateObjectStoreName
		 *            The object store name.
		 */
		public void setTemplateObjectStoreName(String templateObjectStoreName)
		{
			this.templateObjectStoreName = templateObjectStoreName;
		}

		/**
		 * Returns the template version series id.
		 *
		 * @return The version series id.
		 */
		public String getTemplateVersionSeriesId()
		{
			return templateVersionSeriesId;
		}

		/**
		 * Sets the version series id.
		 *
		 * @param templateVersionSeriesId
		 *            The template version series id.
		 */
		public void setTemplateVersionSeriesId(String templateVersionSeriesId)
		{
			this.templateVersionSeriesId = templateVersionSeriesId;
		}

		/**
		 * Returns the array of file types.
		 *
		 * @return An array of file types.
		 */
		public String[] getFileTypes()
		{
			return fileTypes;
		}

		/**
		 * Returns the array of template file types to be used by navigator.
		 * If file type starts with "BUILT_IN_FILE_TYPE_PREFIX", trim it.
		 *
		 * @return An array of template file types.
		 */
		public String[] getNavigatorFileTypes()
		{
			// A null or empty array is returned as the same reference, not a copy.
			String[] navFileTypes = fileTypes;
			if (fileTypes != null && fileTypes.length > 0)
			{
				navFileTypes = new String[fileTypes.length];
				// trim prefix to each file type when it starts with "BUILT_IN_FILE_TYPE_PREFIX"
				for (int i = 0; i < fileTypes.length; i++)
				{
					String fileType = fileTypes[i];
					// Elements must be non-null. Example: "otb_pdf" becomes "pdf"; "pdf" stays
					// "pdf".
					if (fileType.startsWith(BUILT_IN_FILE_TYPE_PREFIX))
					{
						navFileTypes[i] = fileTypes[i].substring(BUILT_IN_FILE_TYPE_PREFIX.length());
					}
					else
					{
						navFileTypes[i] = fileTypes[i];
					}
				}
			}
			return navFileTypes;
		}

		/**
		 * Sets the array of file types.
		 *
		 * @param fileTypes
		 *            An array of file types.
		 */
		public void setFileTypes(String[] fileTypes)
		{
			this.fileTypes = fileTypes;
		}

		protected void initialize()
		{
			templateObjectStoreName = (String)remove(TEMPLATE_OBJECT_STORE_NAME);
			templateVersionSeriesId = (String)remove(TEMPLATE_VERSION_SERIES_ID);

			// The stored value must be a String[] or null; any other type throws
			// ClassCastException here.
			String[] strings = (String[])remove(FILE_TYPES);
			fileTypes = strings;
		}

		public Object clone() throws CloneNotSupportedException
		{
			P8FolderTemplate clone = (P8FolderTemplate)super.clone();
			// The array is copied so the clone can change its own file types; the strings
			// themselves are shared.
			clone.fileTypes = (fileTypes != null) ? fileTypes.clone() : null;
			return clone;
		}
	}
}
