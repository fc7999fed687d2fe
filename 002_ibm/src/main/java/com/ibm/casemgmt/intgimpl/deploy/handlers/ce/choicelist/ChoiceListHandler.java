package com.ibm.casemgmt.intgimpl.deploy.handlers.ce.choicelist;

import com.filenet.api.admin.ChoiceList;
import com.filenet.api.collection.MarkingSetSet;
import com.filenet.api.collection.RepositoryRowSet;
import com.filenet.api.constants.TypeID;
import com.filenet.api.core.BatchItemHandle;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.property.Properties;
import com.filenet.api.query.RepositoryRow;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.filenet.api.security.MarkingSet;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.intgimpl.callcache.TargetObjectStoreCallCache;
import com.ibm.casemgmt.intgimpl.deploy.DepLog;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ContinuableStepException;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentContinuationLevel;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentHandlerContext;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ce.CEDeploymentHandler;
import com.ibm.casemgmt.intgimpl.logging.ICMPerformanceLogger;
import com.ibm.casemgmt.intgimpl.logging.PCH;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.xmlns.prod.ecm.acm.sdf.ChoiceListDefinitionType;
import com.ibm.xmlns.prod.ecm.acm.sdf.ChoiceListIntegerDefinitionType;
import com.ibm.xmlns.prod.ecm.acm.sdf.ChoiceListStringDefinitionType;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base handler for deploying one choice list definition. preProcessSDFChoiceListDefinition must
 * run first because it sets displayName; deployToObjectStore then queues the object in a batch,
 * and processBatchItem reports the outcome after that batch has run.
 */
public abstract class ChoiceListHandler extends CEDeploymentHandler {
	private final static Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
	protected final ChoiceListDefinitionType choiceListDefType;
	protected String displayName;  
	protected boolean firstTimeDeploy;
	private BatchItemHandle batchItemHandle;

	protected ChoiceListHandler(DeploymentHandlerContext handlerCtx, ChoiceListDefinitionType choiceListDefType) {
		super(handlerCtx);
		this.choiceListDefType = choiceListDefType;
		this.firstTimeDeploy = false;
	}

	/**
	 * Get ChoiceList name for validation and messages: Integer:
	 * ((ChoiceListIntegerDefinitionType
	 * )choiceListDefType).getChoice().getDisplayName(); String:
	 * ((ChoiceListStringDefinitionType
	 * )choiceListDefType).getChoice().getDisplayName();
	 * 
	 * @return the display name, or null if none is defined
	 */
	protected abstract String getDisplayName();

	/**
	 * Create the specific choice list type object.
	 * 
	 * @return ChoiceList
	 */
	protected abstract ChoiceList createChoiceListInstance();
	
	/**
	 * Get the specific choicelisttype definition name
	 * @return the type name used in messages, e.g. Integer
	 */
	protected abstract String getTypeName();

	/**
	 * Visitor pattern: executes necessary pre-processing steps to deploy a
	 * given choiceList It also does any validations of choicelistDefinitions
	 * that may be required and populates the necessary supplemental data to
	 * drive the choiceList deploy.
	 * 
	 */
	public String preProcessSDFChoiceListDefinition() {

		// The field is set here and read by deployToObjectStore and the subclasses, so skipping
		// pre-processing leaves them working with a null name.
		displayName = getDisplayName();
		
		DepLog.detail(logger, handlerCtx, "A0291I.DEPLOY_CHK_CHOICELIST", displayName);

		if (displayName == null) {
			//handle null choicelist name for ChoiceListDefinitionType
			throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_CHOICELIST, "A0130E.NULL_CHOICELIST_NAME", getTypeName());
		}
		
		String idStr = choiceListDefType.getId();
		// Subclass checks run only when the definition carries an id. A definition without an id
		// is a reuse reference and has no items of its own to check.
		if (idStr != null && idStr.length() > 0) {
			visitSpecificSDFChoiceListDefinition();
		}

			
		return displayName; 
	}

	/**
	 * Visitor pattern: executes necessary pre-processing specific to different choicelist types. 
	 * 
	 */
	protected void visitSpecificSDFChoiceListDefinition() {

	}
	
	/**
	 * Set specific choicelist type properties into choicelist
	 * 
	 */
	protected void setChoiceListSpecificProps(ChoiceList ceChoiceList){
		
	}

	/**
	 * Adds the choiceList to the updatingBatch to deploy it to the object
	 * store.
	 * 
	 * @param ub
	 *            The updateing batch the object is added to.
	 */
	public final void deployToObjectStore(UpdatingBatch ub) {
		ICMPerformanceLogger perfLogger = ICMPerformanceLogger.getInstance();
		DepLog.detail(logger, handlerCtx, "A0292I.DEPLOY_CHLICELIST", displayName);

		ObjectStore targetOS = handlerCtx.getTargetObjectStore()
				.fetchCEObject();
		ChoiceList cl = findChoiceList(displayName, targetOS);
		
		String sdfChoiceListid = getChoiceListId();

		// No id means reuse. A choice list with this name must already exist with a matching data
		// type, or a marking set must have this name. Both paths return before ub.add, so
		// batchItemHandle stays null.
		if (sdfChoiceListid== null) {
			//handle reuse case
			if (cl != null) {
				// we found an existing choice list - so let's validate it.
				validateExistingChoiceListCompatible(cl);
				return;
			}
			
			// Marking sets are looked up on the parent object of the target object store, not on
			// the store itself.
			if(findMarkingSet(displayName)){
				return;
			}
			
			throw ContinuableStepException.createContinuableStepException(
					DeploymentContinuationLevel.NEXT_CHOICELIST,
					"A0293E.REUSE_CHOICE_LIST_NOT_FOUND",
					this.getDisplayName());

		}

		// firstTimeDeploy is set only here. Subclasses read it to decide whether to merge with
		// choice names already stored in the object store.
		if (cl == null) {
			// everything is ok, creating a new choicelist
			firstTimeDeploy = true;
			
			cl = createChoiceListInstance();

		}else{
			//if choicelist with given name already exists, we need to ensure its Id is matched with redeploying Id
			String existingChoiceListId = cl.get_Id().toString();
			// A choice list with the same name but a different id is rejected rather than
			// overwritten. Case is ignored so the same GUID written in upper or lower case hex
			// still matches.
			if(!sdfChoiceListid.equalsIgnoreCase(existingChoiceListId)){
				throw ContinuableStepException.createContinuableStepException(
						DeploymentContinuationLevel.NEXT_CHOICELIST,
						"A0294E.REDEPLOY_CHOICE_LIST_UNMATCH_IDS",
						this.getDisplayName());
			}
			
		}
		
		setChoiceListSpecificProps(cl);

		// The handle is kept so processBatchItem can report this item's own failure once the batch
		// has been committed.
		batchItemHandle = ub.add(cl, null);
		
		//track choicelist count in different RPCMapKeys
		PCH.increaseRPCMeterValue(TargetObjectStoreCallCache.getInstance(
				handlerCtx.getTargetObjectStore()).getSymbolicName(),
				"Deployment", handlerCtx.getSolutionName(),
				"Deployed Choice Lists", 1L);
		
		//taking  perf log
		String usageType = "ChoiceListHandler.deployToObjectStore()"; 
		perfLogger.log( 50, usageType );
		perfLogger.logCPU( usageType );
	}

	/**
	 * Checks to see if the choiceList BatchItem was successfully added to the
	 * batch. If the batch item holds an exception, a continuable exception is
	 * thrown.
	 */
	public void processBatchItem() {
		// A null handle means nothing was queued, as on the reuse path, so there is nothing to
		// report.
		if (batchItemHandle != null && batchItemHandle.hasException()) {
			EngineRuntimeException e = batchItemHandle.getException();
			throw ContinuableStepException.createContinuableStepException(
					DeploymentContinuationLevel.NEXT_CHOICELIST,
					"A0295E.SAVE_CHOICE_LIST_EXCEPTION", e, new Object[] {
							getDisplayName(), e.getLocalizedMessage() });
		}
	}

	/**
	 * findChoiceList tries to find if a choicelist object is available prior to
	 * attempting to insert the choiceList definition into the object store.
	 * 
	 * @param choiceListName
	 * @param targetOS
	 * @return The existing ChoiceList if found, null otherwise.
	 */
	protected final ChoiceList findChoiceList(final String choiceListName,
			final ObjectStore targetOS) {
		ChoiceList existedChoiceList = null;

		// escape single quotes so the name stays a literal in the query
		String sQry = "SELECT [DisplayName], [Id] FROM [ChoiceList] Where [DisplayName] = '"
				+ String.valueOf(choiceListName).replace("'", "''") + "'";

		SearchSQL sqlObject = new SearchSQL();
		sqlObject.setQueryString(sQry);

		SearchScope search = new SearchScope(targetOS);
		RepositoryRowSet set = search.fetchRows(sqlObject, null, null, false);
		Iterator resultIter = set.iterator();

		// Only the first matching row is used. If several choice lists share the display name,
		// which one is returned depends on the row order of the query.
		if (resultIter.hasNext()) {
			RepositoryRow row = (RepositoryRow) resultIter.next();
			Properties subsProps = row.getProperties();
			Id clId = subsProps.getIdValue("Id");

			// The row holds only DisplayName and Id, so the full object is fetched to get DataType
			// and the choice values.
			existedChoiceList= Factory.ChoiceList.fetchInstance(targetOS, clId,
					null);

		}

		return existedChoiceList;
	}

	/**
	 * Validates the GUID provided with the choice list definition and
	 * returns it.
	 */
	protected String getChoiceListId(){
		String guid = validateGUID(choiceListDefType.getId());
		
		return guid;
	}

	/**
	 * If existing choice list (from object store) appears compatible to the
	 * choice list definition, then allow reuse otherwise throw exception to
	 * stop the deployment.
	 * 
	 * @param choiceList
	 */
	private void validateExistingChoiceListCompatible(ChoiceList choiceList) {
		// Only integer-to-LONG and string-to-STRING are checked. Any other definition type counts
		// as compatible.
		boolean bCompatible = true;
		
		if (((this.choiceListDefType instanceof ChoiceListIntegerDefinitionType))
				&& (!choiceList.get_DataType().equals(
						TypeID.LONG))) {

			bCompatible = false;
		}

		else 
			if (((this.choiceListDefType instanceof ChoiceListStringDefinitionType))
				&& (!choiceList.get_DataType().equals(
						TypeID.STRING))) {

			bCompatible = false;
		}

		if (bCompatible == false) {
			
			// On a mismatch, this failure continues at the next property, not at the next choice
			// list.
			throw ContinuableStepException.createContinuableStepException(
					DeploymentContinuationLevel.NEXT_PROPERTY,
					"A0296E.INCOMPATIBLE_CHOICE_LIST_TYPE", this.displayName);
		}

		CaseMgmtLogger.trace(logger, "Found existing choice list and it is compatible");
	}

	/**
	 * find existing marking set from target object store
	 * @param name
	 */
	private boolean findMarkingSet(String name) {
		boolean found = false;
		MarkingSetSet markingSetSet = handlerCtx.getTargetObjectStore().getParentObjectReference().fetchCEObject().get_MarkingSets();
		Iterator<MarkingSet> it = markingSetSet.iterator(); 
		while(it.hasNext()){
			MarkingSet markingSet = it.next();
			// The name match ignores case, and the first match ends the search.
			if(markingSet.get_DisplayName().equalsIgnoreCase(name)){
				found = true;
				break;
			}
		}
		return found;
	}

}
