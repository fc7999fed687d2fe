package com.ibm.casemgmt.intgimpl.deploy.handlers.ce.choicelist;

import com.filenet.api.admin.Choice;
import com.filenet.api.admin.ChoiceList;
import com.filenet.api.admin.LocalizedString;
import com.filenet.api.collection.LocalizedStringList;
import com.filenet.api.constants.ChoiceType;
import com.filenet.api.constants.TypeID;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.deploy.DepLog;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ContinuableStepException;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentContinuationLevel;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentHandlerContext;
import com.ibm.xmlns.prod.ecm.acm.sdf.ChoiceListIntegerDefinitionType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisChoiceInteger;

/**
 * Handler for integer choice lists. The list is stored with data type LONG, and each choice has
 * ChoiceType.INTEGER.
 */
final class IntegerChoiceListHandler extends ChoiceListHandler {
	private final static Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
	/**
	 * This is filled only by visitSpecificSDFChoiceListDefinition, and setChoiceListSpecificProps
	 * iterates it.
	 */
	private List<CmisChoiceInteger> choiceList = null;

	IntegerChoiceListHandler(DeploymentHandlerContext handlerCtx,
			ChoiceListIntegerDefinitionType choiceListIntDefType) {
		super(handlerCtx, choiceListIntDefType);
	}
	
	@Override
	protected String getTypeName() {
		return "Integer";
	}
	
	@Override
	protected String getDisplayName() {
		CmisChoiceInteger choiceInteger = ((ChoiceListIntegerDefinitionType)choiceListDefType).getChoice();
		if(choiceInteger!=null)
			return choiceInteger.getDisplayName();
		return null;
	}
	
	@Override
	protected void visitSpecificSDFChoiceListDefinition() {
		// getChoice() is non-null here, because a null choice gives a null display name, which
		// pre-processing already rejected.
		CmisChoiceInteger choiceInteger = ((ChoiceListIntegerDefinitionType)choiceListDefType).getChoice();
		choiceList = choiceInteger.getChoice();
		if (choiceList == null || choiceList.size() == 0) {
			// Throw exception to prevent checking for specific items to
			// create or update in this choiceList
			throw ContinuableStepException.createContinuableStepException(
					DeploymentContinuationLevel.NEXT_CHOICELIST,
					"A0298E.EMPTY_CHOICE_LIST", this.getDisplayName());
		}	
	}
	
	@Override
	protected ChoiceList createChoiceListInstance() {
		ObjectStore targetOS = handlerCtx.getTargetObjectStore()
				.getFetchlessCEObject();
		// When called from deployToObjectStore this id is non-null, so the else branch covers only
		// an empty id.
		String providedGUID = getChoiceListId();
		ChoiceList ceChoiceList;
		DepLog.detail(logger, handlerCtx, "A0196I.DEPLOY_CHOICELIST", displayName);
		if (providedGUID != null && providedGUID.length() > 0) {
			ceChoiceList = Factory.ChoiceList.createInstance(targetOS,
					new Id(providedGUID));
		} else {
			ceChoiceList = Factory.ChoiceList.createInstance(targetOS);
		}
		ceChoiceList.set_DisplayName(displayName);
		ceChoiceList.set_DataType(TypeID.LONG);
		// The list starts empty so that setChoiceListSpecificProps can fill it the same way as on
		// a redeploy.
		ceChoiceList.set_ChoiceValues(Factory.Choice.createList());

		return ceChoiceList;
	}
	
	@Override
	protected void setChoiceListSpecificProps(ChoiceList ceChoiceList){
		super.setChoiceListSpecificProps(ceChoiceList);
		
		ArrayList<Choice> orderedChoices = new ArrayList<Choice>();
		
		Iterator<CmisChoiceInteger> iter = choiceList.iterator();
		while (iter.hasNext()) {

			CmisChoiceInteger achoiceItem = iter.next();
			List<BigInteger> intchoiceVals = achoiceItem.getValue();
			String choiceName = achoiceItem.getDisplayName();

			// An item with no name or no value is logged and skipped. The remaining items are
			// still deployed.
			if (choiceName == null) {
				CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge().createException(
				"A0131E.NULL_CHOICEITEM_NAME", "Integer");
				handlerCtx.getDeploymentLogger().error(logger,
						acme.getLocalizedMessage(), acme);
				continue;
			} else {
				// Only the first value of an item is used, and any further values are ignored.
				if (intchoiceVals == null || intchoiceVals.isEmpty() ||intchoiceVals.get(0) == null) {
					
					CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge().createException(
							"A0132E.NULL_CHOICEITEM_VALUE", choiceName);

					handlerCtx.getDeploymentLogger().error(
							logger, acme.getLocalizedMessage(), acme);
					continue;
				}
			}
			LocalizedStringList existingLocalizedStringList = null;
			Choice ci = null;
			// On a redeploy, the stored choice is matched by exact, case-sensitive name. Stored
			// choices whose DisplayName is not loaded are passed over.
			if (!firstTimeDeploy) { // looking for choice name in case of
									// redeploy

				com.filenet.api.collection.ChoiceList ceChoiceItems = ceChoiceList
						.get_ChoiceValues();
				Iterator<Choice> iter2 = ceChoiceItems.iterator();
				while (iter2.hasNext()) {
					ci = iter2.next();
					if (ci.getProperties()
							.isPropertyPresent("DisplayName")) {
						String ceChoiceName = ci.get_DisplayName();
						if (ceChoiceName.compareTo(choiceName)==0) { // found choice in CE
							// If the localized names cannot be read, the item is handled as new
							// and keeps only the solution name.
							try {
								existingLocalizedStringList = ci
										.get_DisplayNames();
								// Get the localized names
							} catch (RuntimeException e) {
								break;
							}
							break;
						}
					}
				}
			}
			// checking all the strings to add
			Choice newChoice = Factory.Choice.createInstance();
			newChoice.set_ChoiceType(ChoiceType.INTEGER);

			LocalizedStringList newLocalizedStringList = Factory.LocalizedString
					.createList();

			if (existingLocalizedStringList == null) { // new choice item
				LocalizedString ls = buildLocalizedStringEntry(choiceName);
				newLocalizedStringList.add(ls);
			} else { // existing choice item
				// Merge step: stored locales are kept, the entry for the solution's locale gets
				// the solution name, and the solution name is appended if that locale is absent.
				// Example: stored en_US "Low" and fr_FR "Bas", solution en_US "Minor", result
				// en_US "Minor" and fr_FR "Bas".
				LocalizedString lsFromSolution = buildLocalizedStringEntry(choiceName);
				boolean foundExistingLocalizedString = false;
				Iterator<LocalizedString> it = (Iterator<LocalizedString>) existingLocalizedStringList
						.iterator(); // copy from CE to new list
				while (it.hasNext()) {
					LocalizedString ls = it.next();
					String ln = ls.get_LocaleName();
					String lnFromSolution = lsFromSolution.get_LocaleName();
					// If there is a matching localename in the solution
					// then replace the solution name for the current
					// locale
					if (lnFromSolution.equalsIgnoreCase(ln)) {
						foundExistingLocalizedString = true;
						// Add the solution name for the current local
						// attached to the current choice

						newLocalizedStringList
								.add(buildLocalizedStringEntry(choiceName));
					} else {
						// Add the existing name for the current local
						newLocalizedStringList.add(buildLocalizedStringEntry(ls
								.get_LocalizedText(), ls.get_LocaleName()));
					}
				}
				if (!foundExistingLocalizedString) {
					// The solution choice item name does not match any of
					// the existing CE choice item names
					// Add the solution name
					newLocalizedStringList
							.add(buildLocalizedStringEntry(choiceName));
				}
			}
			// Set all the Display Names for the current choice
			newChoice.set_DisplayNames(newLocalizedStringList);
			
			// Set the value for the current choice
			newChoice.set_ChoiceIntegerValue(intchoiceVals.get(0).intValue());

			orderedChoices.add(newChoice);

		

		} // choice item loop
		
		// Copy the new items to existing choice item list

		com.filenet.api.collection.ChoiceList existingChoiceValues = ceChoiceList.get_ChoiceValues();
		// Stored choices are replaced wholesale in definition order. Stored choices that are
		// missing from the solution are dropped.
		existingChoiceValues.clear();
		for (Choice c : orderedChoices) {
			existingChoiceValues.add(c);
		}
	}
}
