/*
 * Each instance is a stateful worker for one source solution or template, named at construction.
 * initiateCopy stores the new name, prefix and description and loads the source reader and folder.
 * copy reads that state and fills in the new folder, the XPDL builder and the rewritten solution.
 * postValidate and commitCopy then read those fields, so the four calls must run in that order on
 * the same instance. A conversion is a separate pair: initiateConvertSolution then
 * moveSolutionFolderToTemplate, or initiateConvertTemplate then moveTemplateFolderToSolution. The
 * static helpers createDocument, createSubFolder and replacePrefix need no instance state.
 */
package com.ibm.casemgmt.intgimpl.designos;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.collection.DocumentSet;
import com.filenet.api.collection.FolderSet;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.AutoUniqueName;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.DefineSecurityParentage;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.CustomObject;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.admin.SolutionAssistantService;
import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.api.constants.IntegrationType;
import com.ibm.casemgmt.api.context.CaseMgmtContext;
import com.ibm.casemgmt.api.objectref.FolderReference;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.CEObject;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.jaxb.JAXBSingleton;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.xmlns.prod.ecm.acm.sdf.ObjectFactory;
import com.ibm.xmlns.prod.ecm.acm.sdf.SolutionType;

import filenet.vw.api.VWSession;
import filenet.vw.api.VWSystemConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisTypeDefinitionType;

/**
 * Copies a solution or solution template of the design object store into a new solution, and
 * converts solutions into templates and back.
 * <p>
 * A copy runs in four steps: initiateCopy (checks the new name and prefix, reads and validates
 * the source), copy (rewrites the SDF and the XPDL and PE configuration documents with the new
 * prefix and copies the solution folder), postValidate (validates the workflows of the copy) and
 * commitCopy (writes the SDF and the folder properties). Names carry the solution prefix as
 * "PREFIX_Name"; replacePrefix swaps it.
 */
public final class SolutionBuilder
{
	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

	public enum OperationType { COPY_SOLUTION, CREATE_FROM_TEMPLATE }

	/**
	 * Solutions and templates live in these two sibling folders, and the conversions move a
	 * solution folder between them by changing its parent.
	 */
	private static final String SOLUTIONS_PATH = "/IBM Case Manager/Solutions";
	private static final String TEMPLATES_PATH = "/IBM Case Manager/Solution Templates";
	private static final String SDF_NAME = "Solution Definition";
	private static final String SOLUTION_LOCKS_NAME = "Solution Locks";
	private static final String SDF_RETRIEVAL_NAME = "solution.xml";
	private static final String SDF_MIME_TYPE = "text/xml";
	private static final int MAX_PREFIX_LENGTH = 8;
	/**
	 * A letter followed by letters and digits, so an underscore is not allowed in the prefix
	 * itself; the underscore only joins the prefix to a name.
	 */
	private static final Pattern PREFIX_PATTERN = Pattern.compile("[A-Za-z][A-Za-z0-9]*");
	/**
	 * Matches any one of the characters backslash, slash, colon, star, question mark, double
	 * quote, angle brackets and pipe; a single occurrence anywhere rejects the name because the
	 * code uses find.
	 */
	private static final Pattern SOLUTION_NAME_INVALID = Pattern.compile("[\\\\/:*?\"<>|]");

	/**
	 * These three are fixed at construction; solutionName always names the source, never the copy.
	 */
	private final ObjectStoreReference designOS;
	private final String solutionName;
	private final SolutionAssistantService service;

	/**
	 * Null until an initiate method runs; each later step reads the fields that the earlier steps
	 * set.
	 */
	private SolutionDefinitionReader reader;
	private String newSolutionName;
	private String newPrefix;
	private String newDescription;
	private Folder sourceFolder;
	private Folder newFolder;
	private SolutionType newSolution;
	private XPDLBuilder xpdlBuilder;
	private PEConfigBuilder peConfigBuilder;

	public SolutionBuilder(ObjectStoreReference designOS, String solutionName, SolutionAssistantService service)
	{
		this.designOS = designOS;
		this.solutionName = solutionName;
		this.service = service;
	}

	// --------------------------------------------------------------------- names

	/**
	 * Replaces the solution prefix at the start of every prefixed name in the text: "OLD_Claim"
	 * becomes "NEW_Claim", and in an expression every "OLD_" that starts an identifier is replaced.
	 * 
	 * @return null for a null text; the text itself when no prefix is to be replaced
	 */
	public static String replacePrefix(String text, String oldPrefix, String newPrefix)
	{
		if (text == null)
			return null;
		// Returns the same string instance when there is nothing to replace, including when both
		// prefixes are equal.
		if (oldPrefix == null || oldPrefix.length() == 0 || newPrefix == null || oldPrefix.equals(newPrefix))
			return text;
		// The lookbehind only matches where the previous character is not a letter, digit or
		// underscore. With old prefix AB and new prefix CD, "AB_Claim == AB_Id + XAB_Foo" becomes
		// "CD_Claim == CD_Id + XAB_Foo". Pattern.quote makes the prefix literal, and the match is
		// case-sensitive.
		Matcher m = Pattern.compile("(?<![A-Za-z0-9_])" + Pattern.quote(oldPrefix + "_")).matcher(text);
		// quoteReplacement stops a dollar sign or backslash in the new prefix from being read as a
		// group reference.
		return m.replaceAll(Matcher.quoteReplacement(newPrefix + "_"));
	}

	/**
	 * @return the solution name without its spaces, as used for the roster of the solution
	 */
	public static String cleanupSolutionNameForRoster(String solutionName)
	{
		if (solutionName == null)
			return null;
		// Only space characters are removed, so "Claims Demo" becomes "ClaimsDemo" while tabs are
		// kept.
		return solutionName.replace(" ", "");
	}

	/**
	 * A prefix is a letter followed by letters and digits, at most eight characters.
	 */
	public static void validateNewPrefix(String newPrefix)
	{
		// "ABCDEFGHI" fails on its length of nine, "1ABC" fails the pattern on its leading digit,
		// and "AB_C" fails on its underscore.
		if (newPrefix == null || newPrefix.length() == 0 || newPrefix.length() > MAX_PREFIX_LENGTH
				|| !PREFIX_PATTERN.matcher(newPrefix).matches())
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0835E.INVALID_SOLUTION_PREFIX",
					ErrorCategory.ILLEGAL_ARGUMENT, new Object[] { newPrefix });
		}
	}

	/**
	 * The name must be a valid folder name and no solution of that name may exist.
	 */
	public void validateNewSolutionName(String name, boolean isFromTemplate)
	{
		// An all-blank name is rejected after trimming, but the name itself is stored untrimmed.
		if (name == null || name.trim().length() == 0 || SOLUTION_NAME_INVALID.matcher(name).find())
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0270E.INVALID_SOLUTION_NAME",
					ErrorCategory.ILLEGAL_ARGUMENT, new Object[] { name });
		}
		// The existing-name lookup is always made in the Solutions folder, because copy always
		// creates the new folder there.
		if (CEObject.findExistingFolder(designOS, SOLUTIONS_PATH + "/" + name) != null)
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0271E.SOLUTION_NAME_ALREADY_EXISTS",
					ErrorCategory.ILLEGAL_ARGUMENT, new Object[] { name });
		}
	}

	// --------------------------------------------------------------------- copy

	public void initiateCopy(String newSolutionName, String newPrefix, String newDescription, OperationType opType,
			IntegrationType integrationType, String projectAreaName, boolean ignorePreValidation)
	{
		// The prefix is checked before the name, so a bad prefix is reported before any object
		// store lookup.
		validateNewPrefix(newPrefix);
		boolean fromTemplate = opType == OperationType.CREATE_FROM_TEMPLATE;
		validateNewSolutionName(newSolutionName, fromTemplate);
		// Kept for copy, which applies them to the solution, and for commitCopy, which writes the
		// prefix to the folder.
		this.newSolutionName = newSolutionName;
		this.newPrefix = newPrefix;
		this.newDescription = newDescription;

		this.reader = fromTemplate
				? SolutionDefinitionReader.loadSolutionDefinitionFromTemplate(designOS, solutionName)
				: SolutionDefinitionReader.loadSolutionDefinitionFromSolution(designOS, solutionName);
		this.sourceFolder = CEObject.findExistingFolder(designOS, (fromTemplate ? TEMPLATES_PATH : SOLUTIONS_PATH) + "/" + solutionName);
		CaseMgmtLogger.info(logger, "initiateCopy " + solutionName + " -> " + newSolutionName + " (" + opType + ", "
				+ integrationType + ")");

		// A checked-out SDF blocks the copy even when ignorePreValidation is true.
		if (reader.isCheckOut())
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0273E.SDF_CHECKED_OUT", solutionName);
		}
		if (!ignorePreValidation)
		{
			CEArtifactCopier copier = new CEArtifactCopier(designOS);
			copier.validateSubFolders(sourceFolder, true);
			if (!copier.validateDocs(new FolderReference(sourceFolder), true))
			{
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0260E.NO_PROMOTE_CUSTOM_DOC");
			}
			XPDLBuilder checker = new XPDLBuilder(designOS, reader.getSolution());
			if (checker.areFilesCheckedOut())
			{
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0275E.XPDL_CHECKED_OUT", solutionName);
			}
			// A template has no connection definition, so the default one is used; when that has
			// no connection point the config is null and workflow validation is skipped.
			VWSystemConfiguration config = fetchSystemConfiguration(sourceConnectionDefinition(fromTemplate));
			if (config != null)
			{
				checker.validateOriginalSolution(config, marshal(reader.getSolution()));
			}
		}
	}

	/**
	 * Rewrites the solution with the new name, prefix and description and copies the content of
	 * the solution folder into the new solution folder.
	 */
	public void copy(OperationType opType, boolean preserveIds, String projectAreaName)
	{
		// The old prefix is read here, before sol.setPrefix further down overwrites it in the same
		// object.
		String oldPrefix = reader.getCurrentPrefix();
		boolean reuseProps = service.getReuseProperty();
		boolean reuseDocTypes = service.getReuseDocType();
		SolutionType sol = reader.getSolution();

		// The same updater handles the solution properties and is then passed to the case type
		// update, so both use one prefix mapping.
		PropertiesUpdater propsUpdater = new PropertiesUpdater(reuseProps, oldPrefix, newPrefix);
		if (sol.getProperties() != null)
			propsUpdater.initializeAndUpdateSolutionProperties(sol.getProperties(), opType, preserveIds);
		new ChoiceListUpdater(reuseProps, oldPrefix, newPrefix).initializeAndUpdateSolutionChoiceLists(sol.getChoiceLists(), preserveIds);
		if (sol.getCaseTypes() != null)
			CaseTypeBuilder.updateSdfCaseTypes(sol.getCaseTypes(), propsUpdater, oldPrefix, newPrefix,
					Boolean.valueOf(reuseDocTypes), Boolean.valueOf(reuseProps), opType, preserveIds);
		// Document types are renamed only when neither reuse nor preserved identifiers apply;
		// otherwise they keep their names and ids.
		if (!reuseDocTypes && !preserveIds && sol.getDocumentTypes() != null)
			updateDocumentTypes(sol, oldPrefix);

		// The name, prefix and description are set after the updaters, which take both prefixes as
		// explicit arguments.
		sol.setName(newSolutionName);
		sol.setPrefix(newPrefix);
		sol.setDescription(newDescription);

		FolderReference solutionsRef = new FolderReference(designOS, SOLUTIONS_PATH);
		// The new folder is kept in a field because commitCopy writes the SDF and the folder
		// properties into it.
		this.newFolder = createSubFolder(solutionsRef, newSolutionName);
		String newPath = newFolder.get_PathName();
		FolderReference newFolderRef = new FolderReference(newFolder);

		// The solution XPDL files are loaded, rewritten and checked into the new folder, and only
		// then do the SDF references get the ids of the new documents.
		this.xpdlBuilder = new XPDLBuilder(designOS, sol);
		xpdlBuilder.loadXpdlFiles();
		xpdlBuilder.updateXpdlFiles(reader.getCurrentSolutionName(), oldPrefix, newSolutionName, newPrefix, reuseProps, preserveIds);
		xpdlBuilder.checkInXpdlFiles(newPath);
		xpdlBuilder.replaceXpdlIdsInSdf();

		// The global XPDL files go through a second builder with the same steps, and the SDF
		// references are replaced by their own method.
		XPDLBuilder globalBuilder = new XPDLBuilder(designOS, sol);
		globalBuilder.loadGlobalXpdlFiles();
		globalBuilder.updateXpdlFiles(reader.getCurrentSolutionName(), oldPrefix, newSolutionName, newPrefix, reuseProps, preserveIds);
		globalBuilder.checkInXpdlFiles(newPath);
		globalBuilder.replaceGlobalXpdlIdsInSdf();

		this.peConfigBuilder = new PEConfigBuilder(designOS, oldPrefix, newPrefix, reader.getCurrentSolutionName(), reuseProps, sol);
		peConfigBuilder.loadPEConfigFile();
		peConfigBuilder.validate();
		// A PE configuration document is optional; only when the source has one is it rewritten,
		// checked in and referenced from the SDF.
		if (peConfigBuilder.getOriginalPeConfig() != null)
		{
			peConfigBuilder.updatePeConfig(preserveIds);
			peConfigBuilder.checkInPeConfig(newPath);
			peConfigBuilder.replacePeConfigIdInSdf();
		}

		// The plain documents and subfolders are copied first; copyArtifactFolders then creates
		// the Pages, Views and Rules folders and renames their content.
		CEArtifactCopier copier = new CEArtifactCopier(designOS);
		copier.copyDocuments(sourceFolder, newFolderRef, true);
		copier.copySubFolders(sourceFolder, newFolderRef);
		copyArtifactFolders(copier, newFolderRef, oldPrefix, preserveIds, reuseProps);

		// Set last; postValidate and commitCopy marshal this object.
		this.newSolution = sol;
	}

	/**
	 * Validates the workflows of the new solution against the process configuration of the target
	 * project area.
	 */
	public void postValidate(String projectAreaName)
	{
		// The project area name serves as the connection definition name, and a null or empty name
		// falls back to the default.
		VWSystemConfiguration config = fetchSystemConfiguration(projectAreaName);
		// Skipped when there is no connection point or when copy has not set the XPDL builder.
		if (config != null && xpdlBuilder != null)
		{
			String warnings = xpdlBuilder.validateNewSolution(config, marshal(newSolution));
			// Validation warnings are only logged and never stop the copy.
			if (warnings != null && warnings.length() > 0)
				CaseMgmtLogger.warn(logger, "Validation warnings of " + newSolutionName + ":" + warnings);
		}
	}

	/**
	 * Saves the SDF of the new solution, its lock object and its folder properties, and associates
	 * it with the project area.
	 */
	public void commitCopy(String projectAreaName, boolean preserveIds, IntegrationType integrationType)
	{
		// The SDF keeps the document class and MIME type of the source, defaulting to Document and
		// text/xml.
		String sdfClass = reader.getSdfClassName() != null ? reader.getSdfClassName() : "Document";
		String mimeType = reader.getSdfMimeType() != null ? reader.getSdfMimeType() : SDF_MIME_TYPE;
		// Passing a null id gives the SDF a new id; its title and containment name are both
		// "Solution Definition".
		createDocument(designOS, newFolder.get_PathName(), sdfClass, SDF_NAME, SDF_NAME, SDF_RETRIEVAL_NAME, mimeType, null,
				new ByteArrayInputStream(utf8(marshal(newSolution))));

		// Creates the lock object only when the folder does not already hold one.
		createSolutionLocks(newFolder);
		newFolder.getProperties().putValue("CmAcmSolutionPrefix", newPrefix);
		newFolder.getProperties().putValue("CmAcmIntegrationType", Integer.valueOf(integrationType.intValue()));
		newFolder.getProperties().putValue("CmAcmPreserveIdentifier", Boolean.valueOf(preserveIds));
		// A single save commits all three folder properties.
		newFolder.save(RefreshMode.REFRESH);
		if (projectAreaName != null && projectAreaName.length() > 0)
		{
			ConnectionDefinitionDocument.fetchDefinition(designOS, projectAreaName).setSolutionProjectArea(newFolder);
		}
		CaseMgmtLogger.info(logger, "Solution " + newSolutionName + " created from " + solutionName);
	}

	// --------------------------------------------------------------------- conversions

	public void initiateConvertSolution(boolean ignoreValidation)
	{
		this.reader = SolutionDefinitionReader.loadSolutionDefinitionFromSolution(designOS, solutionName);
		this.sourceFolder = CEObject.findExistingFolder(designOS, SOLUTIONS_PATH + "/" + solutionName);
		// The solution folder is about to be moved into the templates folder, so a template with
		// the same name blocks the conversion.
		if (CEObject.findExistingFolder(designOS, TEMPLATES_PATH + "/" + solutionName) != null)
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0272E.SOLUTION_TEMPLATE_ALREADY_EXISTS",
					ErrorCategory.ILLEGAL_ARGUMENT, new Object[] { solutionName });
		}
		if (!ignoreValidation)
		{
			CEArtifactCopier copier = new CEArtifactCopier(designOS);
			copier.validateSubFolders(sourceFolder, true);
			// Unlike initiateCopy, the checked-out checks here are skipped when validation is
			// ignored, and a checked-out XPDL file reports the SDF message.
			if (reader.isCheckOut() || new XPDLBuilder(designOS, reader.getSolution()).areFilesCheckedOut())
			{
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0273E.SDF_CHECKED_OUT", solutionName);
			}
		}
	}

	/**
	 * Moves the solution folder into the templates folder; the template no longer belongs to a
	 * project area.
	 */
	public void moveSolutionFolderToTemplate(boolean preserveIds)
	{
		Folder templates = fetchOrCreateFolder(TEMPLATES_PATH);
		// Setting the parent moves the existing folder rather than copying it, so the solution
		// keeps its ids and prefix.
		sourceFolder.set_Parent(templates);
		sourceFolder.getProperties().putValue("CmAcmPreserveIdentifier", Boolean.valueOf(preserveIds));
		// Clearing the project area detaches the template from any environment.
		sourceFolder.getProperties().putValue("CmAcmProjectArea", null);
		sourceFolder.save(RefreshMode.REFRESH);
	}

	public void initiateConvertTemplate()
	{
		this.reader = SolutionDefinitionReader.loadSolutionDefinitionFromTemplate(designOS, solutionName);
		this.sourceFolder = CEObject.findExistingFolder(designOS, TEMPLATES_PATH + "/" + solutionName);
		// The template keeps its name as a solution, so an existing solution of that name blocks
		// the conversion.
		if (reader.solutionNameAlreadyExists(solutionName))
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0271E.SOLUTION_NAME_ALREADY_EXISTS",
					ErrorCategory.ILLEGAL_ARGUMENT, new Object[] { solutionName });
		}
	}

	/**
	 * Moves the template folder into the solutions folder and associates it with the project area.
	 */
	public void moveTemplateFolderToSolution(String projectAreaName)
	{
		Folder solutions = fetchOrCreateFolder(SOLUTIONS_PATH);
		sourceFolder.set_Parent(solutions);
		// The move is saved before the project area association is made.
		sourceFolder.save(RefreshMode.REFRESH);
		if (projectAreaName != null && projectAreaName.length() > 0)
		{
			ConnectionDefinitionDocument.fetchDefinition(designOS, projectAreaName).setSolutionProjectArea(sourceFolder);
		}
	}

	// --------------------------------------------------------------------- CE helpers

	/**
	 * Creates a checked-in major version document with one content element and files it in the
	 * folder under its containment name.
	 * 
	 * @param docId the id of the new document; null for a new id
	 */
	public static Document createDocument(ObjectStoreReference os, String folderPath, String className, String title,
			String containmentName, String retrievalName, String contentType, Id docId, InputStream content)
	{
		// The content type also serves as the document's MIME type.
		return createDocument(os, folderPath, className, title, containmentName, retrievalName, contentType, contentType,
				docId, content);
	}

	public static Document createDocument(ObjectStoreReference os, String folderPath, String className, String title,
			String containmentName, String retrievalName, String contentType, String docMimeType, Id docId,
			InputStream content)
	{
		ObjectStore objStore = os.getFetchlessCEObject();
		Folder folder = Factory.Folder.fetchInstance(objStore, folderPath, null);
		// A null id lets the object store assign a new one; a given id lets the caller keep a
		// known identifier.
		Document doc = docId == null ? Factory.Document.createInstance(objStore, className)
				: Factory.Document.createInstance(objStore, className, docId);
		doc.getProperties().putValue("DocumentTitle", title);
		if (docMimeType != null)
			doc.set_MimeType(docMimeType);
		// With null content the document is checked in without content elements.
		if (content != null)
		{
			ContentTransfer ct = Factory.ContentTransfer.createInstance();
			ct.setCaptureSource(content);
			ct.set_RetrievalName(retrievalName);
			if (contentType != null)
				ct.set_ContentType(contentType);
			ContentElementList cel = Factory.ContentElement.createList();
			cel.add(ct);
			doc.set_ContentElements(cel);
		}
		// The document is checked in as a major version and saved before it is filed, so it exists
		// when the containment relationship refers to it.
		doc.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);
		doc.save(RefreshMode.REFRESH);
		// NOT_AUTO_UNIQUE means the name is not made unique if the folder already holds an object
		// of that name, and DEFINE_SECURITY_PARENTAGE makes the folder a security parent of the
		// document.
		ReferentialContainmentRelationship rcr = folder.file(doc, AutoUniqueName.NOT_AUTO_UNIQUE, containmentName,
				DefineSecurityParentage.DEFINE_SECURITY_PARENTAGE);
		rcr.save(RefreshMode.NO_REFRESH);
		return doc;
	}

	/**
	 * @return the new, saved subfolder of the folder
	 */
	public static Folder createSubFolder(FolderReference parent, String folderName)
	{
		// The subfolder is saved at once so its path can be used by the following steps.
		Folder sub = parent.fetchCEObject().createSubFolder(folderName);
		sub.save(RefreshMode.REFRESH);
		return sub;
	}

	// --------------------------------------------------------------------- internals

	private void updateDocumentTypes(SolutionType sol, String oldPrefix)
	{
		// For each type whose local name changes, a fresh random id is set so the copied class is
		// a new type. For example, "AB_Invoice" with new prefix CD becomes "CD_Invoice".
		for (CmisTypeDefinitionType tdef : sol.getDocumentTypes().getTypeDefinition())
		{
			String localName = tdef.getLocalName();
			String newName = replacePrefix(localName, oldPrefix, newPrefix);
			// The comparison ignores case, so a prefix change from "ab" to "AB" rewrites nothing
			// in the type definitions.
			if (newName != null && !newName.equalsIgnoreCase(localName))
			{
				tdef.setLocalName(newName);
				tdef.setId(Id.createId().toString());
			}
			String parent = tdef.getParentId();
			// The parent id is renamed by the same rule, so a subclass points to its renamed
			// parent.
			String newParent = replacePrefix(parent, oldPrefix, newPrefix);
			if (newParent != null && !newParent.equalsIgnoreCase(parent))
				tdef.setParentId(newParent);
		}
	}

	/**
	 * Copies the Pages, Views and Rules folders: pages and views are renamed with the new prefix,
	 * the view and rule subfolders (one per case type) too.
	 */
	private void copyArtifactFolders(CEArtifactCopier copier, FolderReference newFolderRef, String oldPrefix,
			boolean preserveIds, boolean reuseProps)
	{
		FolderSet subFolders = sourceFolder.get_SubFolders();
		for (Iterator<?> it = subFolders.iterator(); it.hasNext();)
		{
			Folder f = (Folder) it.next();
			String name = f.get_FolderName();
			// Folder names are matched in any case, and the new folder is created with the source
			// folder's own spelling.
			if (name.equalsIgnoreCase("Pages"))
			{
				FolderReference pagesRef = new FolderReference(createSubFolder(newFolderRef, name));
				for (Document d : documents(f))
					copier.copyPageDoc(d, pagesRef, oldPrefix, newPrefix);
			}
			else if (name.equalsIgnoreCase("Views") || name.equalsIgnoreCase("Rules"))
			{
				boolean views = name.equalsIgnoreCase("Views");
				FolderReference targetRef = new FolderReference(createSubFolder(newFolderRef, name));
				for (Iterator<?> subIt = f.get_SubFolders().iterator(); subIt.hasNext();)
				{
					Folder typeFolder = (Folder) subIt.next();
					// With preserved identifiers the per-case-type folders keep the old prefix,
					// matching case types whose names are kept.
					String typeName = preserveIds ? typeFolder.get_FolderName()
							: replacePrefix(typeFolder.get_FolderName(), oldPrefix, newPrefix);
					FolderReference typeRef = new FolderReference(createSubFolder(targetRef, typeName));
					for (Document d : documents(typeFolder))
					{
						if (views)
							copier.copyViewDoc(d, typeRef, oldPrefix, newPrefix, preserveIds, reuseProps);
						else
							copier.copyRuleDoc(d, typeRef);
					}
				}
			}
		}
	}

	private static List<Document> documents(Folder folder)
	{
		// The documents are copied into a list so callers can use a for-each loop over them.
		List<Document> docs = new ArrayList<Document>();
		DocumentSet set = folder.get_ContainedDocuments();
		for (Iterator<?> it = set.iterator(); it.hasNext();)
			docs.add((Document) it.next());
		return docs;
	}

	private void createSolutionLocks(Folder folder)
	{
		String path = folder.get_PathName() + "/" + SOLUTION_LOCKS_NAME;
		try
		{
			// An existing lock object is kept as it is and nothing more is done.
			Factory.CustomObject.fetchInstance(designOS.getFetchlessCEObject(), path, null);
			return;
		}
		catch (com.filenet.api.exception.EngineRuntimeException e)
		{
			// Only the not-found error leads on to creating the object; any other engine error
			// propagates.
			if (e.getExceptionCode() != com.filenet.api.exception.ExceptionCode.E_OBJECT_NOT_FOUND)
				throw e;
		}
		CustomObject locks = Factory.CustomObject.createInstance(designOS.getFetchlessCEObject(), "CmAcmSolutionLockControl");
		// The save sequence counter of a new solution starts at zero.
		locks.getProperties().putValue("CmAcmSaveSequenceNumber", Integer.valueOf(0));
		locks.save(RefreshMode.REFRESH);
		// Unlike the SDF, the lock object is filed without making the folder its security parent.
		ReferentialContainmentRelationship rcr = folder.file(locks, AutoUniqueName.NOT_AUTO_UNIQUE, SOLUTION_LOCKS_NAME,
				DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE);
		rcr.save(RefreshMode.NO_REFRESH);
	}

	private Folder fetchOrCreateFolder(String path)
	{
		Folder f = CEObject.findExistingFolder(designOS, path);
		if (f == null)
		{
			// Only the last segment is created, so the parent path must exist. For "/IBM Case
			// Manager/Solution Templates" the parent is "/IBM Case Manager" and the new folder is
			// "Solution Templates".
			int slash = path.lastIndexOf('/');
			f = createSubFolder(new FolderReference(designOS, path.substring(0, slash)), path.substring(slash + 1));
		}
		return f;
	}

	/**
	 * @return the connection definition of the source solution; a template has none, and the
	 *         default connection definition is used
	 */
	private String sourceConnectionDefinition(boolean fromTemplate)
	{
		// Null selects the default connection definition in fetchSystemConfiguration.
		if (fromTemplate)
			return null;
		return ConnectionDefinitionDocument.fetchDefinitionForSolution(designOS, solutionName).getUnmodifiable().getName();
	}

	/**
	 * @return the system configuration of the isolated region of the connection definition (the
	 *         default one when null); null when it has no connection point
	 */
	private VWSystemConfiguration fetchSystemConfiguration(String connectionDefinition)
	{
		ConnectionDefinitionDocument cdDoc = ConnectionDefinitionDocument.fetchDefinition(designOS,
				connectionDefinition != null && connectionDefinition.length() > 0 ? connectionDefinition : "dev_env_connection_definition");
		String connectionPoint = cdDoc.getUnmodifiable().getConnectionPoint();
		// No connection point gives null, which makes both validation steps skip their workflow
		// checks.
		if (connectionPoint == null || connectionPoint.length() == 0)
			return null;
		String ceUri = designOS.getFetchlessCEObject().getConnection().getURI();
		// The session comes from the context's cache, keyed by the content engine URI and the
		// connection point.
		VWSession session = CaseMgmtContext.get().getVWSessionCache().getVWSession(ceUri, connectionPoint);
		return session.fetchSystemConfiguration();
	}

	private static String marshal(SolutionType sol)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ObjectFactory wraps the solution in its root element so the marshalled XML is a complete
		// SDF.
		JAXBSingleton.getSingleton().writeOutput(out, new ObjectFactory().createSolution(sol));
		try
		{
			// Java requires every platform to support UTF-8, so this exception is not expected.
			return out.toString("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static byte[] utf8(String s)
	{
		try
		{
			return s.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
