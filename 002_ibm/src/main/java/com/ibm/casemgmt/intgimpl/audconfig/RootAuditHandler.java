/*
 * Applies an audit manifest to the target object store's class definitions and to the event logs
 * in the VW system configuration. preprocess must run first: it indexes the manifest into
 * auditConfigs and auditDefsMap by object name, builds the deduplicated propToAddToEvents list,
 * and reads the out-of-box audited properties into ootbProps. configure then adds the audited
 * properties to four event classes and rewrites each type's audit-as settings, queuing every
 * changed class definition on one lazily created UpdatingBatch. Next it rebuilds the data fields
 * of the matching event logs from propMap, which the first step fills. Last, it executes the batch
 * and commits the system configuration if it changed.
 */
package com.ibm.casemgmt.intgimpl.audconfig;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.admin.EventClassDefinition;
import com.filenet.api.admin.PropertyDefinition;
import com.filenet.api.admin.PropertyDefinitionString;
import com.filenet.api.admin.PropertyTemplate;
import com.filenet.api.admin.PropertyTemplateString;
import com.filenet.api.collection.PropertyDefinitionList;
import com.filenet.api.collection.PropertyTemplateSet;
import com.filenet.api.constants.GuidConstants;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.TypeID;
import com.filenet.api.core.BatchItemHandle;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.xmlns.prod.ecm.acm.audit.AuditConfigurationType;
import com.ibm.xmlns.prod.ecm.acm.audit.AuditEntryType;
import com.ibm.xmlns.prod.ecm.acm.audit.AuditManifestType;
import com.ibm.xmlns.prod.ecm.acm.audit.EnumObjectType;

import filenet.vw.api.VWException;
import filenet.vw.api.VWExposedFieldDefinition;
import filenet.vw.api.VWLogDefinition;
import filenet.vw.api.VWSystemConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RootAuditHandler {
	private final static Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
	private final AuditHandlerContext handlerCtx;
	private final AuditManifestType auditManifestType;
	/**
	 * Keyed by object name, so a later manifest configuration with the same name replaces an
	 * earlier one.
	 */
	HashMap<String, AuditConfigurationType> auditConfigs = new HashMap<String, AuditConfigurationType>();
	/**
	 * One AuditDefinition per object name, built by loadAuditDefinition; configureCE and
	 * configurePE both iterate over it.
	 */
	HashMap<String, AuditDefinition> auditDefsMap = new HashMap<String, AuditDefinition>();
	/**
	 * Every audited property name across all configurations, listed once each in first-seen order;
	 * each of these names is added to every event class.
	 */
	ArrayList<String> propToAddToEvents = new ArrayList<String>();
	/**
	 * Stays null until addToUpdatingBatch first runs; updateBatchAndCommit skips batch execution
	 * while it is null.
	 */
	private UpdatingBatch ub;
	/**
	 * One handle per object added to the batch, inspected for per-item exceptions after the batch
	 * executes.
	 */
	private List<BatchItemHandle> handles = new ArrayList<BatchItemHandle>();
	/**
	 * Maps an audit-as name to its property template id. setAuditAs fills it and addToPEEventLog
	 * reads it, so a name missing here gets no event log field.
	 */
	private HashMap<String, Id> propMap = new HashMap<String, Id>();
	private OOTBAuditedProps ootbProps = new OOTBAuditedProps();

	public RootAuditHandler(AuditHandlerContext handlerCtx, AuditManifestType auditManifestType) {
		this.handlerCtx = handlerCtx;
		this.auditManifestType = auditManifestType;
	}

	/**
	 * Must precede configure, or auditDefsMap and propToAddToEvents are still empty and nothing is
	 * audited.
	 */
	public void preprocess() {
		loadAuditDefinition();

		// Read OOTB properties for case, doc and task
		AuditConfigLog.detail(logger, handlerCtx, "A0700I.LOADING_AUDITCONFIG_PROPS");
		ootbProps.readAuditProps(EnumObjectType.CASETYPE);
		AuditConfigLog.detail(logger, handlerCtx, "A0701I.OOTB_PROPERTIES_READ", "casetype");

		ootbProps.readAuditProps(EnumObjectType.DOCTYPE);
		AuditConfigLog.detail(logger, handlerCtx, "A0701I.OOTB_PROPERTIES_READ", "doctype");

		ootbProps.readAuditProps(EnumObjectType.TASKTYPE);
		AuditConfigLog.detail(logger, handlerCtx, "A0701I.OOTB_PROPERTIES_READ", "tasktype");
	}

	/**
	 * The same property list goes to all four event classes; each call fetches the class
	 * definition and queues it on the batch without saving it.
	 */
	public void addPropsToEventTables(ObjectStore os) {
		// add all properties to the relevant event classes
		addPropertyToEventSubclass(os, propToAddToEvents, GuidConstants.Class_DeletionEvent);
		AuditConfigLog.detail(logger, handlerCtx, "A0699I.UPDATING_EVENT_TABLE", "Delete");

		addPropertyToEventSubclass(os, propToAddToEvents, GuidConstants.Class_UpdateEvent);
		AuditConfigLog.detail(logger, handlerCtx, "A0699I.UPDATING_EVENT_TABLE", "Update");

		addPropertyToEventSubclass(os, propToAddToEvents, GuidConstants.Class_CreationEvent);
		AuditConfigLog.detail(logger, handlerCtx, "A0699I.UPDATING_EVENT_TABLE", "Create");

		addPropertyToEventSubclass(os, propToAddToEvents, GuidConstants.Class_ChangeStateEvent);
		AuditConfigLog.detail(logger, handlerCtx, "A0699I.UPDATING_EVENT_TABLE", "ChangeState");
	}

	/**
	 * configureCE must run before configurePE because only setAuditAs fills propMap. The commit
	 * comes last so that batch errors are thrown before the system configuration is committed.
	 */
	public void configure() {
		configureCE();
		configurePE();
		updateBatchAndCommit();
	}

	private void configurePE() {
		VWSystemConfiguration sysConfig = handlerCtx.getVWSystemConfiguration();
		Set<String> auditDefnitionsKeySet = auditDefsMap.keySet();
		Iterator<String> auditDefnitionsKeySetIter;
		String ctName;
		AuditDefinition audit;

		if (!auditDefnitionsKeySet.isEmpty()) {
			auditDefnitionsKeySetIter = auditDefnitionsKeySet.iterator();
			while (auditDefnitionsKeySetIter.hasNext()) {
				ctName = auditDefnitionsKeySetIter.next();
				audit = auditDefsMap.get(ctName);

				// Document types have no event log fields, so only case and task types continue
				// past this check.
				if (audit.getAuditType().equals(EnumObjectType.DOCTYPE)) {
					continue; // data field does not apply for docs
				}

				// A type with no event log definition of the same name is skipped without a
				// message.
				VWLogDefinition logDef = sysConfig.getLogDefinition(ctName);
				if (logDef == null) {
					continue;
				}
				HashMap<String, AuditEntryType> audEntryMap = audit.getAuditEntriesMap();
				CaseMgmtLogger.info(logger, "Before calling Event log update: Number of Fields in event log " + ctName + " is " + logDef.getFields().length);
				addToPEEventLog(logDef, audEntryMap, audit.getAuditType());

				CaseMgmtLogger.info(logger, "After calling Event log update: Number of Fields in event log " + ctName + " is " + logDef.getFields().length);
				AuditConfigLog.detail(logger, handlerCtx, "A0703I.FIELDS_ADDED_TO_PE_EVENTLOG", ctName);
			}
		}
	}

	/**
	 * Removes every non-system field. The names are gathered first and deleted afterwards, so the
	 * fields array is read in full before the log definition changes.
	 */
	private void removeAllDataFields(VWLogDefinition logDef) {
        VWExposedFieldDefinition[] vexpFldArr = logDef.getFields();
        CaseMgmtLogger.trace(logger, "Data Fields of logdef " +logDef.getName() + " to be removed from the log definition");
        ArrayList<String> fieldsToClearOff = new ArrayList<String>();
        for (int i = 0; i < vexpFldArr.length; i++) {
        	if(!vexpFldArr[i].isSystemField()){
        		CaseMgmtLogger.trace(logger, vexpFldArr[i].getName());
        		fieldsToClearOff.add(vexpFldArr[i].getName());
        	}
        }
        for(int i=0; i<fieldsToClearOff.size(); i++){
        	logDef.deleteFieldDefinition(fieldsToClearOff.get(i));
        }
	}

	/**
	 * Rebuilds the log's data fields from the audit entries. All non-system fields are removed
	 * first, so the log ends up holding exactly the current entries' audit-as names that have a
	 * property template, plus the system fields.
	 */
	private void addToPEEventLog(VWLogDefinition logDef, HashMap<String, AuditEntryType> audEntryMap, EnumObjectType auditType) {
		String propName = "";
		int length = 0;
		Set<Map.Entry<String, AuditEntryType>> audEntryKeys = audEntryMap.entrySet();
		Iterator<Map.Entry<String, AuditEntryType>> audEntryIter = audEntryKeys.iterator();
		removeAllDataFields(logDef);
		while (audEntryIter.hasNext()) {
			java.util.Map.Entry<String, AuditEntryType> entry = audEntryIter.next();
			propName = entry.getKey();
			String auditAs = entry.getValue().getAuditAs();
			if (auditAs == null) {
				auditAs = propName;
			}

			// Holds only the names that setAuditAs resolved during configureCE, so an entry whose
			// template lookup failed is skipped here.
			Id id = propMap.get(auditAs);
			if (id == null) {
				continue; // no property template for this audit-as name
			}

			// The template is fetched from the target object store so that its data type and
			// length can set the new field.
			PropertyTemplate propTemplate = Factory.PropertyTemplate.fetchInstance(this.handlerCtx.getTargetObjectStore().fetchCEObject(), id , null);
			if (propTemplate instanceof PropertyTemplateString) {
				try {
					// A NullPointerException while reading the maximum length is treated as no
					// maximum, and 64 is used instead.
					length = ((PropertyTemplateString) propTemplate).get_MaximumLengthString();
				} catch (NullPointerException e) {
					length = 64; // default if max length is not set
				}

			} else {
				// Non-string templates pass a length of 0 to the field definition.
				length = 0;
			}
			// All data fields were removed earlier, so a field found here is either a system field
			// or one created by an earlier entry with the same audit-as name.
			if (logDef.getField(auditAs) == null) {
				VWExposedFieldDefinition vexp = logDef.createFieldDefinition(auditAs, getVWFieldType(propTemplate.get_DataType().getValue()), length);
				// The value provider depends on the type; document types never reach this point
				// because configurePE skips them.
				if(auditType.equals(EnumObjectType.CASETYPE)){
					vexp.setValueProvider("F_CaseFolder");
				}else if(auditType.equals(EnumObjectType.TASKTYPE)){
					vexp.setValueProvider("F_CaseTask");
				}
				CaseMgmtLogger.trace(logger, "Adding " + auditAs + " to the event log " + logDef.getName());
				AuditConfigLog.detail(logger, handlerCtx, "A0725I.ADD_FIELD_TO_EVENTLOG", auditAs, logDef.getName());
			}else{
				CaseMgmtLogger.info(logger, "Property " + auditAs +" already exist in PE Event log definiton "+logDef.getName());
			}
		}
		// Stores the changed definition in the system configuration once all entries are done. The
		// change is committed later by updateBatchAndCommit when hasChanged reports it.
		this.handlerCtx.getVWSystemConfiguration().updateLogDefinition(logDef);
	}

	// maps a CE type id to the PE field type
	private static int getVWFieldType(int tid) {
		int nType;
		if (tid == TypeID.BOOLEAN.getValue()) {
			nType = 4;
		} else if (tid == TypeID.DATE.getValue()) {
			nType = 16;
		} else if (tid == TypeID.DOUBLE.getValue()) {
			nType = 8;
		} else if (tid == TypeID.LONG.getValue()) {
			nType = 1;
		} else if (tid == TypeID.STRING.getValue()) {
			nType = 2;
		} else {
			nType = 512;
		}
		return nType;
	}

	/**
	 * Sets the audit as property entries to null in AuditableProps
	 *
	 * @param pdl
	 */
	public void resetAuditProps(List<PropertyDefinition> pdl, EnumObjectType type) {
		// For a type other than the three listed, the list stays empty, so every definition passed
		// in is reset.
		ArrayList<String> props = new ArrayList<String>();

		if (type.equals(EnumObjectType.CASETYPE)) {
			props = ootbProps.getCaseTypeOOTBAuditPros();
		} else if (type.equals(EnumObjectType.DOCTYPE)) {
			props = ootbProps.getDocTypeOOTBAuditPros();
		} else if (type.equals(EnumObjectType.TASKTYPE)) {
			props = ootbProps.getTaskTypeOOTBAuditPros();
		}

		Iterator<PropertyDefinition> pdlIter = pdl.iterator();
		PropertyDefinition pd;
		while (pdlIter.hasNext()) {
			pd = pdlIter.next();
			// OOTB audited properties are left as they are
			if (props.contains(pd.get_SymbolicName())) {
				continue;
			}
			// The change is only in memory until the owning class definition is saved through the
			// batch.
			pd.set_AuditAs(null);
		}
	}

	private void configureCE() {
		ObjectStore os = this.handlerCtx.getTargetObjectStore().fetchCEObject();

		try {
			// add relevant properties to the event tables
			addPropsToEventTables(os);
			Set<String> auditDefnitionsKeySet = auditDefsMap.keySet();
			Iterator<String> auditDefnitionsKeySetIter;
			String ctName;
			AuditDefinition audit;

			if (!auditDefnitionsKeySet.isEmpty()) {
				auditDefnitionsKeySetIter = auditDefnitionsKeySet.iterator();
				while (auditDefnitionsKeySetIter.hasNext()) {
					ctName = auditDefnitionsKeySetIter.next();
					audit = auditDefsMap.get(ctName);
					HashMap<String, AuditEntryType> audEntryMap = audit.getAuditEntriesMap();
					setAuditAs(os, ctName, audEntryMap, audit.getAuditType());
					AuditConfigLog.detail(logger, handlerCtx, "A0705I.COMPLETE_SET_AUDIT_FOR_TYPE", ctName);
				}
			}
			AuditConfigLog.detail(logger, handlerCtx, "A0702I.SET_AUDITING_FOR_AUDIT_ENTRY_PROPS");
		} catch (EngineRuntimeException e) {
			CaseMgmtLogger.error(logger, "Error occured during Audit Configuration Execution against Target OS " + e.getLocalizedMessage());
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0710E.ERROR_CONFIGURING_AUDIT_IN_TOS", e, e.getLocalizedMessage());
		}
	}

	private void updateBatchAndCommit() {

		// batch
		if (ub != null && ub.hasPendingExecute()) {
			try {
				ub.updateBatch();
			}

			catch (EngineRuntimeException e) {
				// An empty-batch error is ignored. A transaction failure becomes A0545E, and any
				// other engine error becomes A0711E.
				if (e.getExceptionCode() != ExceptionCode.API_EMPTY_BATCH) {
					if (e.getExceptionCode() == ExceptionCode.E_TRANSACTION_FAILURE){
						throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0545E.BATCH_UPDATE_TRANSACTION_FAILURE", e,
								e.getLocalizedMessage());
					}
					else {
						throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0711E.PERMISSIONS_UPDATE_BATCH_UPDATE_ERROR", e,
								e.getLocalizedMessage());
					}
				}
			}

			// Per-item failures are joined into one message; two items failing with "a" and "b"
			// give " ;;a ;;b".
			StringBuffer allErrors = new StringBuffer();
			for (BatchItemHandle handle : handles) {
				if (handle.hasException()) {
					String error = handle.getException().getLocalizedMessage();
					allErrors.append(" ;;" + error);
				}
			}
			if (allErrors != null && allErrors.length() > 0) {
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0711E.PERMISSIONS_UPDATE_BATCH_UPDATE_ERROR", allErrors.toString());
			}
		}
		AuditConfigLog.detail(logger, handlerCtx, "A0706I.EXECUTE_AUDIT_BATCH_COMPLETE");
		CaseMgmtLogger.info(logger, "Audit Configuration XML is executed successfully against Target Object Store");
		// The commit is skipped when no log definition was updated, for example when every type is
		// a document type.
		if (handlerCtx.getVWSystemConfiguration().hasChanged()) {
			try {
				handlerCtx.getVWSystemConfiguration().commit();
			} catch (VWException vwe) {
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0712E.ERROR_CONFIGURING_AUDIT_IN_PE", vwe,
						vwe.getLocalizedMessage());
			}

		}
		AuditConfigLog.detail(logger, handlerCtx, "A0723I.EXECUTE_AUDIT_PE");
		CaseMgmtLogger.info(logger, "Audit Configuration XML is executed successfully against Target Object Store as well as against PE Event tables");

	}

	/**
	 * load relevant arrays
	 */
	private void loadAuditDefinition() {
		List<AuditConfigurationType> auditConfigsList = auditManifestType.getAuditConfiguration();
		int i;

		for (i = 0; i < auditConfigsList.size(); i++) {
			// A duplicate object name overwrites the earlier configuration in the map.
			auditConfigs.put(auditConfigsList.get(i).getObjectName(), auditConfigsList.get(i));
		}
		if (!auditConfigs.isEmpty()) {
			Set<String> auditConfigKeys = auditConfigs.keySet();
			Iterator<String> auditConfigKeyIter = auditConfigKeys.iterator();
			while (auditConfigKeyIter.hasNext()) {
				HashMap<String, AuditEntryType> audiEntriesInThisConfig = new HashMap<String, AuditEntryType>();
				String ctName = auditConfigKeyIter.next();
				EnumObjectType type = auditConfigs.get(ctName).getObjectType();
				List<AuditEntryType> auditEntries = auditConfigs.get(ctName).getAuditEntry();
				for (i = 0; i < auditEntries.size(); i++) {
					// A property listed twice in one configuration keeps only its later entry.
					audiEntriesInThisConfig.put(auditEntries.get(i).getProperty(), auditEntries.get(i));
					// The contains check keeps propToAddToEvents free of duplicates across all
					// configurations.
					if (!propToAddToEvents.contains(auditEntries.get(i).getProperty())) {
						propToAddToEvents.add(auditEntries.get(i).getProperty());
					}
				}
				AuditDefinition aud = new AuditDefinition(ctName, type, audiEntriesInThisConfig);
				auditDefsMap.put(ctName, aud);
			}
		}
	}

	/**
	 * Creates the batch on first use against the target object store's parent domain, using
	 * RefreshMode.REFRESH.
	 */
	public void addToUpdatingBatch(IndependentlyPersistableObject object) {

		if (ub == null) {
			Domain d = this.handlerCtx.getTargetObjectStore().getParentObjectReference().fetchCEObject();
			ub = UpdatingBatch.createUpdatingBatchInstance(d, RefreshMode.REFRESH);
		}
		// object could be already in the batch

		List batchHandles = ub.getBatchItemHandles(object);
		// Each object is queued only once. For example, an event class definition passed in once
		// per property still yields a single handle.
		if (batchHandles == null || batchHandles.isEmpty()) {
			// not found in batch map, so add it
			BatchItemHandle handle = ub.add(object, null);
			handles.add(handle);
		}
	}

	/**
	 * Returns the id of the last template whose symbolic name matches ignoring case, because the
	 * loop does not stop at the first match. Returns null when none matches.
	 */
	private static String getPropTemplateIDString(ObjectStore sourceOs, String prop) {

		PropertyTemplateSet props = sourceOs.get_PropertyTemplates();
		String id = null;

		Iterator<PropertyTemplate> iter = props.iterator();
		while (iter.hasNext()) {
			PropertyTemplate pt = iter.next();
			if (pt.get_SymbolicName().equalsIgnoreCase(prop)) {
				id = pt.get_Id().toString();
			}
		}
		return id;
	}

	/**
	 * Compares names ignoring case. A definition whose name cannot be read throws FNRCA0024E when
	 * it has been added but not yet saved; the loop then treats it as a non-match and goes on.
	 */
	private boolean isPropertyAddedtoEvent(Id eventType,  String propSymbName, PropertyDefinitionList pdList){
		boolean isAdded = false;
		String propSymbolicNameRetrievedFromPD = null;
		Iterator<PropertyDefinition> pdIterator = pdList.iterator();

		while (pdIterator.hasNext()) {
			try{
				propSymbolicNameRetrievedFromPD = pdIterator.next().get_SymbolicName();
			}/** Note: a PropertyDefinition just added to the list is not yet saved to the repository,
			      *  hence on calling the above method, FNRCA0024E exception is thrown **/
			catch(EngineRuntimeException e){
				if (e.getExceptionCode().getErrorId().equals("FNRCA0024E")){
					CaseMgmtLogger.info(logger, "The property Definition was just added to the PD List which is not yet written to the Repository ");
				}
				propSymbolicNameRetrievedFromPD = null;
			}
			if (propSymbolicNameRetrievedFromPD != null) {
				if(propSymbolicNameRetrievedFromPD.equalsIgnoreCase(propSymbName)) {
					isAdded = true;
					break;
				}
			}
		}
		return isAdded;
	}


	/**
	 * Appends a string class property, built from each named template, to the event class's
	 * definition list. It covers every name that has no readable match there, or that this call
	 * has already appended.
	 */
	private void addPropertyToEventSubclass(ObjectStore sourceOS, ArrayList<String> propSymbNames, Id eventType) {
		ArrayList<String> propsAddedToThisPDListButNOTPersistedYet = new ArrayList<String>();

		EventClassDefinition ecd = Factory.EventClassDefinition.fetchInstance(sourceOS, eventType, null);

		PropertyDefinitionList pdList = ecd.get_PropertyDefinitions();

		String propSymbName =null;
		String id = null;
		int i = 0;

		for(i = 0; i< propSymbNames.size(); i++) {
			propSymbName = propSymbNames.get(i);
			id = getPropTemplateIDString(sourceOS, propSymbName);
			PropertyTemplateString ptString = null;

			// propsAddedToThisPDListButNOTPersistedYet records the names this call appended,
			// because their new definitions cannot be read back by isPropertyAddedtoEvent.
			if (propsAddedToThisPDListButNOTPersistedYet.contains(propSymbName) ||
					!isPropertyAddedtoEvent(eventType, propSymbName, pdList)) {
				// this property needs to be added to this pdList
				ptString = Factory.PropertyTemplateString.getInstance(sourceOS, new Id(id));
				PropertyDefinitionString pdString = (PropertyDefinitionString)ptString.createClassProperty();

				// The new definition is made optional before it is appended to the event class's
				// list.
				pdString.set_IsValueRequired(false);

				pdList.add(pdString);
				propsAddedToThisPDListButNOTPersistedYet.add(propSymbName);
			}

			// Called on every loop pass, but addToUpdatingBatch keeps just one handle for this
			// event class.
			addToUpdatingBatch(ecd);
		}
	}

	/**
	 * Clears the audit-as settings on the type's own non-out-of-box properties, then sets one for
	 * each manifest entry. Each audit-as name's template id is recorded in propMap for the event
	 * log step, and the class definition is queued.
	 */
	public void setAuditAs(ObjectStore sourceOS, String typeName, HashMap<String, AuditEntryType> audEntryMap, EnumObjectType type) {
		ClassDefinition cd = null;
		Id id = null;
		PropertyTemplateString propTemplate = null;
		Object o;

		// Case and task types are fetched as ClassDefinition, and document types as
		// DocumentClassDefinition. Any other type throws IllegalArgumentException carrying the
		// type's value.
		if (type.equals(EnumObjectType.CASETYPE) || type.equals(EnumObjectType.TASKTYPE)) {
			o = Factory.ClassDefinition.fetchInstance(sourceOS, typeName, null);
		} else if (type.equals(EnumObjectType.DOCTYPE)) {
			o = Factory.DocumentClassDefinition.fetchInstance(sourceOS, typeName, null);
		} else {
			throw new IllegalArgumentException(type.value());
		}

		PropertyDefinitionList pdl = ((ClassDefinition)o).get_PropertyDefinitions();

		// exclude inherited properties
		PropertyDefinitionList parentPdl = null;
		// Only the immediate superclass's definitions are compared, by name, to decide what counts
		// as inherited.
		if (((ClassDefinition)o).get_SuperclassDefinition() != null) {
			parentPdl = ((ClassDefinition)o).get_SuperclassDefinition().get_PropertyDefinitions();
		}
		List<PropertyDefinition> cleanPropDefslist = excludeInheritedPropDefs(pdl, parentPdl);

		// Resetting first means a property dropped from the manifest stops being audited. A
		// property that is still listed gets its template set again below.
		resetAuditProps(cleanPropDefslist, type); // reset "audit as" of the non-OOTB property definitions

		AuditConfigLog.detail(logger, handlerCtx, "A0704I.EXISTING_AUDITED_PROPS_REMOVED_FROM_BEING_AUDITED", typeName);

		Set<String> propNames = audEntryMap.keySet();
		Iterator<String> propNamesIter = propNames.iterator();
		String propName;
		ArrayList<String> auditAsProps = new ArrayList<String>();

		while (propNamesIter.hasNext()) {
			propName = propNamesIter.next();
			auditAsProps.add(propName);
		}

		int i;
		for (i = 0; i < auditAsProps.size(); i++) {
			propName = auditAsProps.get(i);
			String auditAs = audEntryMap.get(propName).getAuditAs();

			if (auditAs == null) {
				auditAs = propName;
			}

			// If resolving throws EngineRuntimeException, propTemplate becomes null. The matching
			// definition's audit-as is then cleared instead of set.
			try{
				id = new Id(getPropTemplateIDString(sourceOS, auditAs));
				propMap.put(auditAs, id);
				propTemplate = Factory.PropertyTemplateString.getInstance(sourceOS, id);
			}catch(EngineRuntimeException e){
				CaseMgmtLogger.warn(logger, "In class type "+ typeName+ ", For the AuditEntry "+ propName + ", the AuditAs value is invalid as there is no Property Template. "
						+ "Hence for this AuditEntry AuditAs is set to null");
				id = null;
				propTemplate = null;
			}

			Iterator<PropertyDefinition> it = cleanPropDefslist.iterator();
			PropertyDefinition pd;
			while (it.hasNext()) {
				pd = it.next();

				// The match ignores case and stops at the first hit. An entry naming an inherited
				// or absent property changes nothing.
				if (pd.get_SymbolicName().equalsIgnoreCase(propName)) {
					pd.set_AuditAs(propTemplate);
					break;
				}
			}
			AuditConfigLog.detail(logger, handlerCtx, "A0724I.SET_AUDITAS", typeName, propName,  auditAs);
		}

		// The whole class definition is queued once, carrying all the audit-as changes made above.
		addToUpdatingBatch((IndependentlyPersistableObject) o);
	}
	/**
	 * Get property definitions that are not inherited from its parent.
	 * @param pdl all propert definitions
	 * @param parentPdl property definitions inherited from its parent
	 * @return cleaned list (not inherited) property definitions
	 */
	private List<PropertyDefinition> excludeInheritedPropDefs(PropertyDefinitionList pdl, PropertyDefinitionList parentPdl) {
		// When parentPdl is null, containsProp always returns false, so every definition is kept.
		List<PropertyDefinition> list = new ArrayList<PropertyDefinition>();
		String symbolicName;
		PropertyDefinition pd;
		Iterator<PropertyDefinition> pdlIter = pdl.iterator();

		while (pdlIter.hasNext()) {
			pd = pdlIter.next();
			symbolicName = pd.get_SymbolicName();

			if (containsProp(parentPdl, symbolicName)) {
				continue;
			}
			list.add(pd);
		}
		return list;
	}

	/**
	 * A null list returns false; otherwise the names are matched ignoring case.
	 */
	private boolean containsProp(PropertyDefinitionList pdl, String name) {
		PropertyDefinition pd;
		String symbolicName;
		if (pdl != null) {
			Iterator<PropertyDefinition> pdlIter = pdl.iterator();
			while (pdlIter.hasNext()) {
				pd = pdlIter.next();
				symbolicName = pd.get_SymbolicName();
				if (symbolicName.equalsIgnoreCase(name)) {
					return true;
				}
			}
		}
		return false;
	}
}
