/*
 * Reads the process configuration document referenced by a solution definition, rebuilds it with
 * the old prefix and solution name swapped for new ones, and stores the result as a new document
 * whose id is written back into the solution definition. The calls must run in order:
 * loadPEConfigFile opens the original content stream, updatePeConfig imports it into a
 * VWSystemConfiguration, copies each section into a fresh configuration and exports the changes to
 * a byte buffer, checkInPeConfig stores that buffer, and replacePeConfigIdInSdf records the new
 * version series id in sol. The boolean preserveIds and the field reuseProperties decide which
 * names get the new prefix. Names of property-like items (fields, index fields, columns, filters,
 * query text, sort default) keep the old prefix when either flag is set. Container names (queues,
 * operations, work baskets, logs) keep it only when preserveIds is set.
 */
package com.ibm.casemgmt.intgimpl.designos;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.CEObject;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.xmlns.prod.ecm.acm.sdf.ContentType;
import com.ibm.xmlns.prod.ecm.acm.sdf.SolutionType;

import filenet.vw.api.VWApplicationSpaceDefinition;
import filenet.vw.api.VWAttributeInfo;
import filenet.vw.api.VWExposedFieldDefinition;
import filenet.vw.api.VWIndexDefinition;
import filenet.vw.api.VWLogDefinition;
import filenet.vw.api.VWOperationDefinition;
import filenet.vw.api.VWParameterDefinition;
import filenet.vw.api.VWParticipant;
import filenet.vw.api.VWQueueDefinition;
import filenet.vw.api.VWRoleDefinition;
import filenet.vw.api.VWRosterDefinition;
import filenet.vw.api.VWStepProcessorInfoDefinition;
import filenet.vw.api.VWSystemConfiguration;
import filenet.vw.api.VWWorkBasketColumnDefinition;
import filenet.vw.api.VWWorkBasketDefinition;
import filenet.vw.api.VWWorkBasketFilterDefinition;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDefinitionType;

/**
 * This class provides support for modifying a PE config in composite solution.
 * It will also ensure that same property names or prefixes will be used in case they were
 * used in the source solution, in the target one.
 *
 */
public final class PEConfigBuilder {

	/**
	 * Shared logger for every CaseMgmtLogger.info call in the class.
	 */
	private final static Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

	//Config constants 
	private static final String CB_INBASKET_NAME = "CB_Inbasket";
	/**
	 * These attribute names are matched with equalsIgnoreCase in updateModelAttributes, and each
	 * one selects its own rewrite rule.
	 */
	private static final String ECM_SORTDEFAUT = "ECM_SortDefault";
	private static final String ECM_REMOVEPREFIX = "ECM_RemovePrefix";
	private static final String ONEBPM_SOLUTION = "OneBPMSolution";
	private static final String ONEBPM_PREFIX = "OneBPMPrefix";
	private static final String CB_PRIMARY_QUEUE = "CB_PrimaryQueue";
	private static final String ECM_STATICPAGES = "ECM_StaticPages";
	
	/**
	 * Used both to fetch the original configuration document and to create its replacement.
	 */
	private final ObjectStoreReference designObjectStore;
	/**
	 * The old and new prefixes are passed to SolutionBuilder.replacePrefix, and they are joined
	 * with "_" and a solution name when rewriting work basket query filters.
	 */
	private final String oldPrefix;
	private final String newPrefix;
	/**
	 * Compared case-insensitively with application space names, and with roster names after blanks
	 * are stripped from both.
	 */
	private final String oldSolutionName;
	/**
	 * When true, field, index-field, column, filter and sort-default names keep the old prefix,
	 * while queue, operation, work basket and log names are still renamed unless preserveIds is
	 * set.
	 */
	private final boolean reuseProperties;
	/**
	 * Source of the new solution name, the configuration content id and the property definitions;
	 * replacePeConfigIdInSdf mutates it.
	 */
	private SolutionType sol;
	/**
	 * Captured from the loaded document in loadPEConfigFile; the class name and MIME type are
	 * passed to createDocument at check-in, and the title is only logged.
	 */
	private String docClassName;
	private String docMimeType;
	private String peConfigTitle;
	/**
	 * Null until checkInPeConfig creates the new document; replacePeConfigIdInSdf copies it into
	 * sol.
	 */
	private String newPeConfigGuid;
	/**
	 * The reservation state of the loaded document, which validate checks.
	 */
	private boolean bCheckedOut;

	/**
	 * The original stream is opened by loadPEConfigFile and closed by updatePeConfig, so it can be
	 * consumed once. The updated stream holds the exported bytes and stays null until
	 * updatePeConfig runs.
	 */
	private Document peConfigCEDoc;
	private ByteArrayInputStream peConfigUpdatedIS = null;
	private InputStream OriginalPeConfigIS = null;

	
	// List of property names used in the solution. For now it is the list of properties as defined in the solution definition, but
	// it is possible that some properties are defined in the composite solution but not in the underlying object. So to be more
	// accurate, this list should be passed to the createCompositeSolutionDefinition method parameter list. Note that if the
	// same solution is used as the source solution and the base solution for the create operation, then we do not need 
	// this extra list, since every used property is listed in the solution definition. 
	private String[] solPropList = null;
	

	
	/**
	 * Stores the rename parameters and fills solPropList from sol at once, so sol and its property
	 * definitions must be non-null here.
	 */
	public PEConfigBuilder(ObjectStoreReference designObjStore, String oldPrefixStr, String newPrefixStr, 
			String oldSolutionName, boolean reuseProps, SolutionType sol) {
		super();
		designObjectStore = designObjStore;
		oldPrefix = oldPrefixStr;
		newPrefix = newPrefixStr;
		this.oldSolutionName = oldSolutionName;
		this.reuseProperties = reuseProps;
		this.sol = sol;
		loadSolPropList();
	}

	/**
	 * Null until loadPEConfigFile finds a configuration; after updatePeConfig the returned stream
	 * has already been closed.
	 */
	public InputStream getOriginalPeConfig()
	{
		return OriginalPeConfigIS;
	}
	
	/**
	 * Null until updatePeConfig has run; an in-memory stream that checkInPeConfig rewinds before
	 * use.
	 */
	public InputStream getCopyPeConfig()
	{
		return this.peConfigUpdatedIS;
	}
	
	/**
	 * Fetches the document named by the solution's process configuration id and opens its first
	 * content element. It records the class, MIME type, title and reservation state for later
	 * steps.
	 */
	public void loadPEConfigFile()
	{
		CaseMgmtLogger.info(logger, "loadPEConfigFile");
		
		String guid = findPeConfigGuid();
		// With no id every field stays null, so the caller has to skip updatePeConfig, which reads
		// OriginalPeConfigIS without a null check.
		if (guid == null || guid.equals("")) return;  // no PE config exists

		CaseMgmtLogger.info(logger, "PE config guid :"+guid );

		// fetch the PeConfig file as CE Document
		CaseMgmtLogger.info(logger, "Getting guid :"+guid );
		Document doc = CEObject.getDocument(designObjectStore, guid);

		// An id that resolves to no document is an error, unlike a missing id.
		if ( null == doc ) {
			// Failed to fetch the PE config document
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0269E.PECONFIG_MISSING", guid);
		}

		CaseMgmtLogger.info(logger, "Writing guid :"+guid );
		peConfigCEDoc = doc;
		docClassName = doc.getClassName();
		docMimeType = doc.get_MimeType();
		// Kept for validate, so the checked-out check reflects the state when the document was
		// loaded.
		bCheckedOut = doc.get_IsReserved();
		peConfigTitle = doc.getProperties().getStringValue("DocumentTitle");
		
		ContentElementList elements = peConfigCEDoc.get_ContentElements();
		// Only the first content element is read, and it is cast to ContentTransfer to reach its
		// stream.
		ContentTransfer element = (ContentTransfer)elements.get(0);

	
		// The stream stays open until updatePeConfig imports and closes it.
		OriginalPeConfigIS = element.accessContentStream();
		
	}
	
	/**
	 * Verify that the PE config document is not checked out.
	 * @return true if valid; throws an exception if the document is checked out
	 */
	public boolean validate() {
		// The method either returns true or throws, so the result is never false.
		boolean valid = true;
		if ( bCheckedOut )
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0274E.PECONFIG_CHECKED_OUT");
		return valid;
	}

	/**
	 * Update the PE Configuration with the new prefix in the solution
	 * The PE Configuration is modified to change:<br>
	 * <li>In the APPLICATION_SPACE entity:<br>
	 * <ul>APPLICATION_SPACE->ECM_SortDefault
	 * <ul>APPLICATION_SPACE->ECM_RemovePrefix
	 * <ul>APPLICATION_SPACE->OneBPMSolution
	 * <ul>APPLICATION_SPACE->OneBPMPrefix
	 * <ul>APPLICATION_SPACE->CB_PrimaryQueue
	 * <ul>APPLICATION_SPACE->CB_InBasket
	 * <li>In the ROLE entity<br>
	 * <ul>ROLE->ECM_SortDefault
	 * <ul>ROLE->ECM_RemovePrefix
	 * <ul>ROLE->OneBPMSolution
	 * <ul>ROLE->OneBPMPrefix
	 * <ul>ROLE->CB_PrimaryQueue
	 * <ul>ROLE->CB_InBasket
	 *
	 * @param preserveIds flag to indicate if need to keep the existing ids.
	 */
	public void updatePeConfig(boolean preserveIds)
	{
		CaseMgmtLogger.info(logger, "updatePeConfig");
		
		VWSystemConfiguration originalConfig = new VWSystemConfiguration();
		try {
			// Importing consumes the stream, and the finally block closes it even when the import
			// throws. A second call to updatePeConfig would therefore read a closed stream.
			originalConfig.importConfig(OriginalPeConfigIS);
		} finally {
			try {
				OriginalPeConfigIS.close();
			} catch (IOException e) {
				// A close failure is only logged, so a successful import is not lost.
				CaseMgmtLogger.info(logger, "Unable to close PE config stream: " + e.getMessage());
			}
		}

		// Builds a separate configuration rather than editing the imported one, so originalConfig
		// stays a read-only source of values.
		VWSystemConfiguration newConfig = updateSystemConfiguration(originalConfig, preserveIds);

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		// exportConfigChanges writes the definitions added to newConfig into the in-memory buffer.
		newConfig.exportConfigChanges(outStream);

		// A ByteArrayInputStream supports reset, which checkInPeConfig relies on to reread from
		// the start.
		this.peConfigUpdatedIS = new ByteArrayInputStream(outStream.toByteArray());
	}
	
	/**
	 * Copies each step processor's size, locations and types into newConfig under a new name.
	 */
	private void updateArrayOfStepProcessorInfoDefinition(VWSystemConfiguration newConfig, VWSystemConfiguration originalConfig)
	{

		CaseMgmtLogger.info(logger, "updateArrayOfStepProcessorInfoDefinition");
		
		VWStepProcessorInfoDefinition[] stepProcessors = originalConfig.getStepProcessorInfoDefinitions();
		if (stepProcessors != null)
		{
			for (VWStepProcessorInfoDefinition stepProcessor: stepProcessors)
			{
				
				String name = stepProcessor.getName();
				// Unlike the other sections, the name is renamed whatever preserveIds is, because
				// this method does not receive that flag.
				name = SolutionBuilder.replacePrefix(name, oldPrefix, newPrefix);
				
				VWStepProcessorInfoDefinition newStepProcessor = newConfig.createStepProcessorInfoDefinition();
				newStepProcessor.setName(name);
				newStepProcessor.setApplicationName(stepProcessor.getApplicationName());
				newStepProcessor.setAppType(stepProcessor.getAppType());
				newStepProcessor.setHeight(stepProcessor.getHeight());
				newStepProcessor.setLocations(stepProcessor.getLocations());
				newStepProcessor.setProcessorType(stepProcessor.getProcessorType());
				newStepProcessor.setWidth(stepProcessor.getWidth());
				
			}
		}
	}	

	/**
	 * Recreates each application space with its roles. Only a space named like the old solution
	 * (ignoring case) is renamed, to sol's name, whatever preserveIds is.
	 */
	private void updateArrayOfApplicationSpaceDefinition(VWSystemConfiguration newConfig, VWSystemConfiguration originalConfig, boolean preserveIds)
	{

		CaseMgmtLogger.info(logger, "updateArrayOfApplicationSpaceDefinition");
		
		VWApplicationSpaceDefinition[] applicationSpaces = originalConfig.getApplicationSpaceDefinitions();
		if (applicationSpaces != null)
		{
			for (VWApplicationSpaceDefinition applicationSpace: applicationSpaces)
			{
				
				String name = applicationSpace.getName();

				if (name.equalsIgnoreCase(oldSolutionName)) 
				{
					name = sol.getName();
				}
				
				VWApplicationSpaceDefinition newApplicationSpace = newConfig.createApplicationSpaceDefinition(name);
				// Each attribute set passes through updateModelAttributes, which edits the
				// original's attribute object in place and returns it.
				newApplicationSpace.setAttributeInfo(updateModelAttributes(applicationSpace.getAttributeInfo(), preserveIds));
				newApplicationSpace.setDescription(applicationSpace.getDescription());
				newApplicationSpace.setWriteSecurityPx(applicationSpace.getWriteSecurityPx());

				VWRoleDefinition[] roles = applicationSpace.getRoleDefinitions();
				if (roles != null)
				{
					for (VWRoleDefinition role: roles)
					{
						String roleName = role.getName();
						
						// Role names are copied unchanged.
						VWRoleDefinition newRole = newApplicationSpace.createRoleDefinition(roleName);
						newRole.setAttributeInfo(updateModelAttributes(role.getAttributeInfo(), preserveIds));
						newRole.setDescription(role.getDescription());
						newRole.setHomePageURL(role.getHomePageURL());

						String[] participantNames = role.getRoleParticipantNames();
						// Rebuilds the members as one VWParticipant per stored name, in the same
						// order.
						VWParticipant[] members = new VWParticipant[participantNames.length];
						int i = 0;
						for (String participantName: participantNames) {
							VWParticipant m = new VWParticipant(participantName);
							members[i++] = m;
						}
						newRole.setRoleParticipants(members);
						
						VWWorkBasketDefinition[] workBaskets = role.getWorkBasketDefinitions();
						if (workBaskets != null)
						{
							// Role work baskets are not copied. Each is looked up by (possibly
							// renamed) name among the queues already built in newConfig, which is
							// why queues are processed first. A name that no queue has leaves a
							// null slot.
							VWWorkBasketDefinition[] updatedWorkBaskets = new VWWorkBasketDefinition[workBaskets.length];
							int j = 0;
							for (VWWorkBasketDefinition workBasket: workBaskets)
							{
								String workBasketName = workBasket.getName();
								
								if (!preserveIds) {
									workBasketName = SolutionBuilder.replacePrefix(workBasketName, oldPrefix, newPrefix);
								}
								
								updatedWorkBaskets[j] = findWorkBasket(newConfig, workBasketName);
								j++;
							}
							newRole.setWorkBasketDefinitions(updatedWorkBaskets);
						}
					}
				}
				
				newConfig.updateApplicationSpaceDefinition(newApplicationSpace);

			}
		}
	}	
	
	/**
	 * Returns the first queue work basket in newConfig with the given name, or null when there are
	 * no queues or no match.
	 */
	private VWWorkBasketDefinition findWorkBasket(VWSystemConfiguration newConfig, String workBasketName)
	{
		
		VWQueueDefinition[] queueDefinitions = newConfig.getQueueDefinitions();
		if (queueDefinitions != null)
		{
			for (VWQueueDefinition queueDefinition: queueDefinitions)
			{
				VWWorkBasketDefinition workBasket = queueDefinition.getWorkBasketDefinition(workBasketName);
				if (workBasket != null)
					return workBasket;
			}
		}
		
		return null;
	}
	
	/**
	 * Recreates each queue with its security, fields, indexes, operations and work baskets. Fields
	 * come before work baskets because columns and filters are rebound to fields by name.
	 */
	private void updateArrayOfQueueDefinition(VWSystemConfiguration newConfig, VWSystemConfiguration originalConfig, boolean preserveIds)
	{

		CaseMgmtLogger.info(logger, "updateArrayOfQueueDefinition");
		
		VWQueueDefinition[] queueDefinitions = originalConfig.getQueueDefinitions();
		if (queueDefinitions != null)
		{
			for (VWQueueDefinition queueDefinition: queueDefinitions)
			{
				
				String name = queueDefinition.getName();
				
				if (!preserveIds) {
					name = SolutionBuilder.replacePrefix(name, oldPrefix, newPrefix);
				}
				
				// A queue already present in newConfig under that name is reused and updated
				// rather than created twice.
				VWQueueDefinition newQueueDefinition = newConfig.getQueueDefinition(name);
				if (newQueueDefinition == null)
				{
					newQueueDefinition = newConfig.createQueueDefinition(name, queueDefinition.getQueueType());
				}
				newQueueDefinition.setAttributeInfo(updateModelAttributes(queueDefinition.getAttributeInfo(), preserveIds));
				newQueueDefinition.setDescription(queueDefinition.getDescription());
				newQueueDefinition.setIsConnectorQueue(queueDefinition.getIsConnectorQueue());
				newQueueDefinition.setReadSecurity(queueDefinition.getReadSecurity());
				newQueueDefinition.setReadSecurityPx(queueDefinition.getReadSecurityPx());
				
				// we need to check if we should set the server Id. No server Id correspond to a invalid value of -1 
				if (queueDefinition.getServerId() != -1)
				{
					newQueueDefinition.setServerId(queueDefinition.getServerId());
				}
				newQueueDefinition.setWriteSecurity(queueDefinition.getWriteSecurity());
				newQueueDefinition.setWriteSecurityPx(queueDefinition.getWriteSecurityPx());
				
				VWExposedFieldDefinition[] fields = queueDefinition.getFields();
				if (fields != null)
				{
					for (VWExposedFieldDefinition field: fields)
					{
						String fieldName = field.getName();
						
						// A field is renamed only when neither preserveIds nor reuseProperties is
						// set. Indexes, columns, filters and query text use the same test so they
						// keep matching these field names.
						if (!preserveIds && !reuseProperties) {
							fieldName = SolutionBuilder.replacePrefix(fieldName, oldPrefix, newPrefix);
						}
						
						// An existing field of that name is updated; otherwise the field is
						// created with the original type and length.
						VWExposedFieldDefinition newField = newQueueDefinition.getField(fieldName);
						if (newField == null)
						{
							newField = newQueueDefinition.createFieldDefinition(fieldName, field.getFieldType(), field.getLength());
						}
						newField.setPrompt(field.getPrompt());
						newField.setCaseEventUpdateEnabled(field.isCaseEventUpdateEnabled());

						// The value provider is copied only when present.
						if (field.getValueProvider() != null)
						{
							newField.setValueProvider(field.getValueProvider());
						}
					}
				}
				
				VWIndexDefinition[] indexes = queueDefinition.getIndexes();
				if (indexes != null)
				{
					for (VWIndexDefinition index: indexes)
					{
						// System indexes on the original queue are skipped entirely, whereas
						// rosters and logs test the new index instead.
						if (!index.isSystemIndex()) 
						{
							String indexName = index.getName();
							String[] fieldNames = index.getFieldNames();
							
							// The field names are mapped one to one with the same rename rule as
							// the fields, keeping their order.
							String[] updatedFieldNames = new String[fieldNames.length];
							int i = 0;
							for (String fieldName: fieldNames)
							{
								if (!preserveIds && !reuseProperties) {
									fieldName = SolutionBuilder.replacePrefix(fieldName, oldPrefix, newPrefix);
								}
								
								updatedFieldNames[i] = fieldName;
								i++;
							}
							
							// Creates the index if missing, or replaces the field list of the
							// existing one.
							VWIndexDefinition newIndex = newQueueDefinition.getIndex(indexName);
							if (newIndex == null)
								newQueueDefinition.createIndexDefinition(indexName, updatedFieldNames);
							else
								newIndex.setFieldNames(updatedFieldNames);
						}
					}
				}
				
				VWOperationDefinition[] operations = queueDefinition.getOperations();
				if (operations != null)
				{
					for (VWOperationDefinition operation: operations)
					{
						String operationName = operation.getName();
						
						if (!preserveIds) {
							operationName = SolutionBuilder.replacePrefix(operationName, oldPrefix, newPrefix);
						}
						
						// Operations are always created, with their attribute set, description and
						// parameters copied.
						VWOperationDefinition newOperation = newQueueDefinition.createOperation(operationName);
						newOperation.setAttributeInfo(updateModelAttributes(operation.getAttributeInfo(), preserveIds));
						newOperation.setDescription(operation.getDescription());

						VWParameterDefinition[] parameters = operation.getParameterDefinitions();
						if (parameters != null) {
							for (VWParameterDefinition parameter: parameters) {
								// Any failure while copying a parameter is wrapped in the generic
								// unexpected-error exception, which aborts the whole update.
								try {
									VWParameterDefinition newParameter = newOperation.createParameter(parameter.getName(), parameter.getMode(), parameter.getDataType(), parameter.getIsArray());
									newParameter.setValue(parameter.getValue());
									newParameter.setDescription(parameter.getDescription());
								} catch (Exception e) {
									throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR", e, new Object[0]);
								}
							}
						}
					}
				}
				
				VWWorkBasketDefinition[] workBaskets = queueDefinition.getWorkBasketDefinitions();
				if (workBaskets != null)
				{
					for (VWWorkBasketDefinition workBasket: workBaskets)
					{
						String workBasketName = workBasket.getName();
						if (!preserveIds) {
							workBasketName = SolutionBuilder.replacePrefix(workBasketName, oldPrefix, newPrefix);
						}

						// Each work basket is created under the queue that owned it in the
						// original.
						VWWorkBasketDefinition newWorkBasket = newQueueDefinition.createWorkBasketDefinition(workBasketName);
						newWorkBasket.setAttributeInfo(updateModelAttributes(workBasket.getAttributeInfo(), preserveIds));
						newWorkBasket.setDescription(workBasket.getDescription());
						newWorkBasket.setIndexName(workBasket.getIndexName());
						newWorkBasket.setShowWorkForAllUsers(workBasket.isShowWorkForAllUsers());

						String queryFilterString = workBasket.getQueryFilterString();

						// Property names in the filter follow the same rule as the queue fields.
						String newQueryFilterString = queryFilterString;
						// Property names inside the filter expression are renamed through
						// solPropList, not by a prefix-only replace.
						if (!preserveIds && !reuseProperties) {
							newQueryFilterString = updatePropertiesInExpressionOrCondition(queryFilterString, oldPrefix, newPrefix);
						}
						
						if (newQueryFilterString != null) {
							// Runs even when preserveIds is set. For example, with old prefix
							// "ABC", old solution "Claims", new prefix "XYZ" and new name "Auto",
							// every "ABC_Claims" becomes "XYZ_Auto". replaceAll treats the search
							// text as a regular expression.
							int i = newQueryFilterString.indexOf(oldPrefix + "_" + oldSolutionName);
							if (i >= 0) {
								newQueryFilterString = newQueryFilterString.replaceAll(oldPrefix + "_" + oldSolutionName, newPrefix + "_" + sol.getName());
							}
						}
						newWorkBasket.setQueryFilterString(newQueryFilterString);

						VWWorkBasketColumnDefinition[] columns = workBasket.getWorkBasketColumnDefinitions();
						if (columns != null) 
						{
							for (VWWorkBasketColumnDefinition column: columns) 
							{
								// The original column objects are edited in place, each rebound to
								// the new queue's field of the mapped name, and the same array is
								// then set on the new basket. getField may return null when no
								// such field exists.
								VWExposedFieldDefinition exposedField = column.getColumn();
								String columnName = exposedField.getName();
								if (!preserveIds && !reuseProperties) {
									columnName = SolutionBuilder.replacePrefix(columnName, oldPrefix, newPrefix);
								}
								column.setColumn(newQueueDefinition.getField(columnName));
							}
						}
						newWorkBasket.setWorkBasketColumnDefinitions(columns);
						
						VWWorkBasketFilterDefinition[] filters = workBasket.getWorkBasketFilterDefinitions();
						if (filters != null)
						{
							for (VWWorkBasketFilterDefinition filter: filters)
							{
								VWExposedFieldDefinition searchField = filter.getSearchField();
								String searchFieldName = searchField.getName();
								if (!preserveIds && !reuseProperties) {
									searchFieldName = SolutionBuilder.replacePrefix(searchFieldName, oldPrefix, newPrefix);
								}
								
								// Each filter is rebound to the mapped field and keeps its
								// original operator.
								filter.setSearchField(newQueueDefinition.getField(searchFieldName), filter.getOperator());
								
							}
						}
						newWorkBasket.setWorkBasketFilterDefinitions(filters);
						
					}
				}

				// Writes the finished queue back into newConfig.
				newConfig.updateQueueDefinition(newQueueDefinition);
			}
		}
	}	
	
	/**
	 * Recreates each roster with its security, fields and indexes, following the same field and
	 * index rename rules as queues.
	 */
	private void updateArrayOfRosterDefinition(VWSystemConfiguration newConfig, VWSystemConfiguration originalConfig, boolean preserveIds)
	{

		CaseMgmtLogger.info(logger, "updateArrayOfRosterDefinition");
		
		VWRosterDefinition[] rosters = originalConfig.getRosterDefinitions();
		if (rosters != null)
		{
			for (VWRosterDefinition roster: rosters)
			{
				
				String name = roster.getName();		
				// blanks are removed from the solution name in the roster name --> cleanup the solution name before comparing
				if (name.equalsIgnoreCase(cleanupSolutionNameForRoster(oldSolutionName)) && !preserveIds) {
					name = cleanupSolutionNameForRoster(sol.getName());
				}

				VWRosterDefinition newRoster = newConfig.createRosterDefinition(name);
				newRoster.setCreateSecurity(roster.getCreateSecurity());
				newRoster.setCreateSecurityPx(roster.getCreateSecurityPx());
				newRoster.setDescription(roster.getDescription());
				newRoster.setReadSecurity(roster.getReadSecurity());
				newRoster.setReadSecurityPx(roster.getReadSecurityPx());
				
				// we need to check if we should set the server Id. No server Id correspond to a invalid value of -1 
				if (roster.getServerId() != -1)
				{
					newRoster.setServerId(roster.getServerId());
				}
				
				newRoster.setWriteSecurity(roster.getWriteSecurity());
				newRoster.setWriteSecurityPx(roster.getWriteSecurityPx());
				
				VWExposedFieldDefinition[] fields = roster.getFields();
				if (fields != null)
				{
					for (VWExposedFieldDefinition field: fields)
					{
						String fieldName = field.getName();
						
						if (!preserveIds && !reuseProperties) {
							fieldName = SolutionBuilder.replacePrefix(fieldName, oldPrefix, newPrefix);
						}
						
						// An existing field is reused; otherwise it is created with the original
						// type and length.
						VWExposedFieldDefinition newField = newRoster.getField(fieldName);
						if (newField == null)
						{
							newField = newRoster.createFieldDefinition(fieldName, field.getFieldType(), field.getLength());
						}
						newField.setPrompt(field.getPrompt());
					}
				}
				
				VWIndexDefinition[] indexes = roster.getIndexes();
				if (indexes != null)
				{
					for (VWIndexDefinition index: indexes)
					{
						String indexName = index.getName();
						String[] fieldNames = index.getFieldNames();
						
						String[] updatedFieldNames = new String[fieldNames.length];
						int i = 0;
						for (String fieldName: fieldNames)
						{
							if (!preserveIds && !reuseProperties) {
								fieldName = SolutionBuilder.replacePrefix(fieldName, oldPrefix, newPrefix);
							}
							
							updatedFieldNames[i] = fieldName;
							i++;
						}
						
						// A new index is created with the mapped fields. An existing one is
						// changed only if it is not a system index.
						VWIndexDefinition newIndex = newRoster.getIndex(indexName);
						if (newIndex == null) {
							newRoster.createIndexDefinition(indexName, updatedFieldNames);
						}
						else {
							if (!newIndex.isSystemIndex()) {
								newIndex.setFieldNames(updatedFieldNames);
							}
						}
					}
				}
				
				// Writes the finished roster back into newConfig.
				newConfig.updateRosterDefinition(newRoster);
			}
		}
	}	
	
	/**
	 * Recreates each log definition with its fields and indexes. The log name is renamed unless
	 * preserveIds is set, and fields and indexes follow the queue rules.
	 */
	private void updateArrayOfLogDefinition(VWSystemConfiguration newConfig, VWSystemConfiguration originalConfig, boolean preserveIds)
	{

		CaseMgmtLogger.info(logger, "updateArrayOfLogDefinition");
		
		VWLogDefinition[] logDefinitions = originalConfig.getLogDefinitions();
		if (logDefinitions != null)
		{
			for (VWLogDefinition logDefinition: logDefinitions)
			{
				
				String name = logDefinition.getName();
				if (!preserveIds) {
					name = SolutionBuilder.replacePrefix(name, oldPrefix, newPrefix);
				}
				
				// Only the description is copied from the original definition before fields are
				// added.
				VWLogDefinition newLogDefinition = newConfig.createLogDefinition(name);
				newLogDefinition.setDescription(logDefinition.getDescription());

				VWExposedFieldDefinition[] fields = logDefinition.getFields();
				if (fields != null)
				{
					for (VWExposedFieldDefinition field: fields)
					{
						String fieldName = field.getName();
						if (!preserveIds && !reuseProperties) {
							fieldName = SolutionBuilder.replacePrefix(fieldName, oldPrefix, newPrefix);
						}
						
						VWExposedFieldDefinition newField = newLogDefinition.getField(fieldName);
						if (newField == null)
						{
							newField = newLogDefinition.createFieldDefinition(fieldName, field.getFieldType(), field.getLength());
						}
						newField.setPrompt(field.getPrompt());
					}
				}
				
				VWIndexDefinition[] indexes = logDefinition.getIndexes();
				if (indexes != null)
				{
					for (VWIndexDefinition index: indexes)
					{
						String indexName = index.getName();
						String[] fieldNames = index.getFieldNames();
						
						String[] updatedFieldNames = new String[fieldNames.length];
						int i = 0;
						for (String fieldName: fieldNames)
						{
							if (!preserveIds && !reuseProperties) {
								fieldName = SolutionBuilder.replacePrefix(fieldName, oldPrefix, newPrefix);
							}
							
							updatedFieldNames[i] = fieldName;
							i++;
						}
						
						// As with rosters, existing system indexes keep their field list.
						VWIndexDefinition newIndex = newLogDefinition.getIndex(indexName);
						if (newIndex == null) {
							newLogDefinition.createIndexDefinition(indexName, updatedFieldNames);
						}
						else { 
							if (!newIndex.isSystemIndex()) {
								newIndex.setFieldNames(updatedFieldNames);
							}
						}
					}
				}
				
				// Writes the finished log definition back into newConfig.
				newConfig.updateLogDefinition(newLogDefinition);
			}
		}
	}	

	/**
	 * Rewrites the recognised attributes in the given object in place and returns that same
	 * object. Other attributes pass through unchanged.
	 */
	private VWAttributeInfo  updateModelAttributes(VWAttributeInfo attributeInfo, boolean preserveIds)
	{
		CaseMgmtLogger.info(logger, "updateModelAttributes");
		
		String[] attributeNames = attributeInfo.getAttributeNames();
		
		if (attributeNames != null)
		{
			for (String attributeName: attributeNames)
			{
				if (attributeName.equalsIgnoreCase(CB_INBASKET_NAME)) {
					// The inbasket attribute always becomes the new solution name.
					attributeInfo.setFieldValue(attributeName, sol.getName());
				}
				else if (attributeName.equalsIgnoreCase(ECM_SORTDEFAUT)) {
					// if ids are preserved or properties are reused, do not change this property.
					// Otherwise all the properties listed in the sort will also have to 
					// use the existing prefix
					if (!preserveIds && !reuseProperties) {
						// The sort default keeps the old prefix unless both flags are off, so it
						// stays aligned with the field names.
						String value = (String)attributeInfo.getFieldValue(attributeName);
						value = SolutionBuilder.replacePrefix(value, oldPrefix, newPrefix);
						attributeInfo.setFieldValue(attributeName, value);
					}
				}
				else if (attributeName.equalsIgnoreCase(ECM_REMOVEPREFIX)) {
					if (!preserveIds) {
						String value = (String)attributeInfo.getFieldValue(attributeName);
						value = SolutionBuilder.replacePrefix(value, oldPrefix, newPrefix);
						attributeInfo.setFieldValue(attributeName, value);
					}
				}
				else if (attributeName.equalsIgnoreCase(ONEBPM_SOLUTION)) {
					// Always set to the new solution name, whatever the flags.
					attributeInfo.setFieldValue(attributeName, sol.getName());
				}
				else if (attributeName.equalsIgnoreCase(ONEBPM_PREFIX)) {
					// Always the new prefix with a trailing underscore, so "XYZ" becomes "XYZ_".
					attributeInfo.setFieldValue(attributeName, newPrefix + "_");
				}
				else if (attributeName.equalsIgnoreCase(CB_PRIMARY_QUEUE)) {
					// The primary queue name follows the queue rename rule, so it changes only
					// when preserveIds is off.
					if (!preserveIds) {
						String value = (String)attributeInfo.getFieldValue(attributeName);
						value = SolutionBuilder.replacePrefix(value, oldPrefix, newPrefix);
						attributeInfo.setFieldValue(attributeName, value);
					}
				}
				else if (attributeName.equalsIgnoreCase(ECM_STATICPAGES)) {
					// Each static page entry is renamed whatever the flags; a null array is left
					// as is.
					String[] values = (String[])attributeInfo.getFieldValue(attributeName);
					if (values != null)
					{
						int i = 0;
						String[] updatedValues = new String[values.length];
						for (String value: values)
						{
							String updatedValue = SolutionBuilder.replacePrefix(value, oldPrefix, newPrefix);
							updatedValues[i] = updatedValue;
							i++;
						}
						attributeInfo.setFieldValue(attributeName, updatedValues);
					}
				}
				
			}
		}
		
		return attributeInfo;
	}

	
	/**
	 * Sections run in a fixed order: logs, queues, rosters, application spaces, step processors,
	 * then the global attributes. Queues must come before application spaces so that
	 * findWorkBasket can find the renamed work baskets.
	 */
	private VWSystemConfiguration updateSystemConfiguration(VWSystemConfiguration originalConfig, boolean preserveIds)
	{
		CaseMgmtLogger.info(logger, "updateSystemConfiguration");
		
		VWSystemConfiguration newConfig = new VWSystemConfiguration();
		
		updateArrayOfLogDefinition(newConfig, originalConfig, preserveIds);
		updateArrayOfQueueDefinition(newConfig, originalConfig, preserveIds);
		updateArrayOfRosterDefinition(newConfig, originalConfig, preserveIds);
		updateArrayOfApplicationSpaceDefinition(newConfig, originalConfig, preserveIds);
		updateArrayOfStepProcessorInfoDefinition(newConfig, originalConfig);
		newConfig.setAttributeInfo(updateModelAttributes(originalConfig.getAttributeInfo(), preserveIds));
		
		// Copies the logging state together with the value the original returns for that same
		// state.
		newConfig.setLoggingState(originalConfig.getLoggingState(), originalConfig.getLoggingState(originalConfig.getLoggingState()));
		
		// The database-operation and instruction limits and the attachment tracking flag are
		// copied unchanged.
		newConfig.setMaxDBOperations(originalConfig.getMaxDBOperations());
		newConfig.setMaxInstructions(originalConfig.getMaxInstructions());
		newConfig.setTrackAttachmentReferences(originalConfig.getTrackAttachmentReferences());
		
		return newConfig;
	}	

	/**
	 * Find the PE Configuration guid in the solution definition.
	 * @return the guid of the PE configuration, if found. Null otherwise.
	 */
	private String findPeConfigGuid() {
		CaseMgmtLogger.info(logger, "findPeConfigGuid");
		// The guid is null when the solution has no process configuration entry.
		ContentType peConfigContent = sol.getProcessConfiguration();
		String guid = null;
		if (peConfigContent != null) {
			guid = peConfigContent.getContentId();
		}
		CaseMgmtLogger.info(logger, "got guid :"+guid);
		return guid;
	}

	/**
	 * Checkin PE Configuration to the CE under a newly created solution folder
	 * @param newSolutionFolderNameFullPath - the full path of the newly create solution folder
	 */
	public void checkInPeConfig(String newSolutionFolderNameFullPath) {
		// Stores the updated configuration as a new document in the given folder, and records its
		// version series id for replacePeConfigIdInSdf.
		CaseMgmtLogger.info(logger, "checkInPeConfig");

		// create the new document in the folders
		CaseMgmtLogger.info(logger, "New folder: "+newSolutionFolderNameFullPath);
		CaseMgmtLogger.info(logger, "New class: "+docClassName);
		CaseMgmtLogger.info(logger, "New title: "+peConfigTitle);
		CaseMgmtLogger.info(logger, "New mime-type: "+docMimeType);

		// Without an updated stream no document is created, and newPeConfigGuid stays null.
		if (peConfigUpdatedIS == null) return;
		
		// set the stream to position 0
		peConfigUpdatedIS.reset();
		// The stream was reset just before, so it is reread from the start even after a caller has
		// read it through getCopyPeConfig. The document uses a fixed title, name and file name,
		// with the original class and MIME type.
		Document newPeConfigDocument = SolutionBuilder.createDocument(designObjectStore, 
				newSolutionFolderNameFullPath,
				docClassName,
				"PE Configuration",
				"PE Configuration",
				"config.xml",
				docMimeType,
				null,
				peConfigUpdatedIS);
		// The version series id is stored, not the id of this document version.
		newPeConfigGuid = newPeConfigDocument.get_VersionSeries().get_Id().toString();

		CaseMgmtLogger.info(logger, "Created new document :"+newPeConfigDocument.get_Name());
		
		// Now we need to update the solution definition object with the pe config new guid
	}
	
	/**
	 * Replaces the solution's process configuration with a new ContentType carrying only the new
	 * id. It must run after checkInPeConfig, or the id will be null.
	 */
	public void replacePeConfigIdInSdf() {
		ContentType ct = new ContentType();
		ct.setContentId(newPeConfigGuid);
		sol.setProcessConfiguration(ct);
	}
	
	/**
	 * Remove blank from the solution name. This is used by internal program to create roster name and also to remove that roster name 
	 * @param solutionName - the solution name
	 * @return a string that is solution name without any blank
	 */
	private static String cleanupSolutionNameForRoster(String solutionName) {
		// Drops every space character and keeps all other characters, so "Auto Claims " becomes
		// "AutoClaims". Tabs and other whitespace are kept.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < solutionName.length(); i++) {
			if (solutionName.codePointAt(i) != ' ') {
				sb.append(solutionName.charAt(i));
			}
		}
		return sb.toString();
	}
	
	/**
	 * This method loads a list of property names used in the solution
	 */
	private void loadSolPropList() {
		
		// The null check means the list is built only once per instance.
		if (solPropList == null) {
			int i = 0;
			// The array has one slot per property definition, and each is filled with its local
			// name in order.
			solPropList = new String[sol.getProperties().getPropertyDefinition().size()];
			for (CmisPropertyDefinitionType p : sol.getProperties().getPropertyDefinition()) {
				solPropList[i] = p.getLocalName();
				i++;
			}
		}
		
	}	
	
	/**
	 * This method search for a property name using the solution's prefix and then replace it with 
	 * the property name using the underlying object prefix.  More than one property can be found in 
	 * the condition or expression. For example, 
	 * (BCH8_IsNestedProject = '0' OR BCH8_IsNestedProject IS NULL) AND (BCH8_NestedLevel <= 0 OR BCH8_NestedLevel IS NULL) AND BCH8_MilestoneCaseId IS NULL
	 * 
	 * @param stringToUpdate Condition or expression which might contain a property name
	 * @param oldPrefixStr Prefix used to build solution
	 * @param newPrefixStr Prefix used by underlying object type 
	 */
	private String updatePropertiesInExpressionOrCondition(String stringToUpdate, String oldPrefixStr, String newPrefixStr) {
		
		// A null expression is returned as null, so the caller's null check still applies.
		if (stringToUpdate == null) {
			return null;
		}
		
		// first loop over the all the property names to see if they are either in the stringToUpdate
		for (String propName : solPropList) {
			// Any property whose name appears as a substring is renamed everywhere in the text.
			// For example, "ABC_Status = 1" with property "ABC_Status", old prefix "ABC" and new
			// prefix "XYZ" becomes "XYZ_Status = 1".
			if (stringToUpdate.indexOf(propName) >= 0) {
				String newPropName = SolutionBuilder.replacePrefix(propName, oldPrefixStr, newPrefixStr);
				
				// Skips names that replacePrefix returns as null or unchanged, which avoids
				// pointless regex replacements.
				if (newPropName != null && !newPropName.equalsIgnoreCase(propName)) {
					stringToUpdate = stringToUpdate.replaceAll(propName, newPropName);
				}
			}
		}
		
		return stringToUpdate;
	}

}
