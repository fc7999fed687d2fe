package com.ibm.casemgmt.intgimpl.deploy.handlers.ce.properties;

import com.filenet.api.admin.Choice;
import com.filenet.api.admin.ChoiceList;
import com.filenet.api.admin.PropertyTemplateString;
import com.filenet.api.constants.Cardinality;
import com.filenet.api.constants.ChoiceType;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.TypeID;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.deploy.DepLog;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ContinuableStepException;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentContinuationLevel;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentHandlerContext;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisChoiceString;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyString;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyStringDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.EnumCardinality;

/**
 * String property template definition handler class.
 *
 * @see PropertyTemplateHandler
 */
final class StringPropertyTemplateHandler extends PropertyTemplateHandler
{
  // Logger for Case Manager runtime messages.
  private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

  // Store the choice list
  private List<CmisChoiceString> choiceList;

  // Store the cmis choice list name if any, as we can't
  // construct the CE ChoiceList object until we have
  // the choice list values which are set in visitSpecificSDFPropertyDefinition
  private String choiceListName;

  /**
   * String specific data
   */
  private CmisPropertyString strDefVal;
  /**
   * This is null when the SDF gives no maximum length, and on redeploy that clears the template's
   * length.
   */
  private BigInteger defMaxLen;

  /**
   * Create a handler for the given CMIS string property definition.
   */
  StringPropertyTemplateHandler(DeploymentHandlerContext handlerCtx, CmisPropertyStringDefinitionType cmisStrPdefType) {
    super(handlerCtx, cmisStrPdefType);
  }

  /**
   * Look for the actual string template type specific things we care about.
   */
  @Override
  protected void visitSpecificSDFPropertyDefinition() {
    CmisPropertyStringDefinitionType cmisStrPdefType = (CmisPropertyStringDefinitionType) cmisPdefType;
    CaseMgmtLogger.trace(logger, "String type specifics:");
    strDefVal = cmisStrPdefType.getDefaultValue();
    defMaxLen = cmisStrPdefType.getMaxLength();

    // Process the choiceList in this String template
    List<CmisChoiceString> choiceListWrapper = cmisStrPdefType.getChoice();
    // Only the first outer choice entry is used: its display name names the CE choice list and its
    // nested choices are the values. Any further entries are ignored.
    Iterator<CmisChoiceString> iter = choiceListWrapper.iterator();
    // For now just get one choice list, we should only have one
    if (iter.hasNext())
    {
      CmisChoiceString achoiceItem = iter.next();
      this.choiceListName = achoiceItem.getDisplayName();
      // The CE choice list is looked up and created by display name, so a nameless list fails the
      // whole property.
      if (this.choiceListName == null)
      {
        throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_PROPERTY, "A0130E.NULL_CHOICEILIST_NAME", "String");
      }

      // get the choice list so we can process it later
      this.choiceList = achoiceItem.getChoice();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void createPropertyTemplateInstance() {
    CaseMgmtLogger.trace(logger, "Creating new PropertyTemplateString instance");
    ObjectStore targetOS = handlerCtx.getTargetObjectStore().getFetchlessCEObject();

    // Look to see if we have a specific GUID provided in the SDF
    String providedGUID = getPropertyId();
    // This is set only on this creation path; setTemplateSpecificProps uses it to tell a new
    // template from a redeployed one.
    firstTimeDeploy=true;   // default for new PropertyTemplateString

    // With an SDF GUID the template is created with that id; otherwise Factory creates it without
    // one.
    if (providedGUID != null) {
      pt = Factory.PropertyTemplateString.createInstance(targetOS, new Id(providedGUID));
    }
    else {
      pt = Factory.PropertyTemplateString.createInstance(targetOS);
    }

  }

  /**
   * {@inheritDoc}<br>
   * Set String specific properties in the property template.
   */
  @Override
  protected void setTemplateSpecificProps() {
    PropertyTemplateString propTmpStr = (PropertyTemplateString) pt;

    if (this.choiceListName != null) {
      ObjectStore targetOS = handlerCtx.getTargetObjectStore().getFetchlessCEObject();

      // The lookup is by display name and returns null when no such list exists in the object
      // store.
      ChoiceList ceChoiceList = this.findChoiceList(this.choiceListName, targetOS);

      // Did we get a choice list definition along w/ the choice list name?
      if (choiceList != null && false == choiceList.isEmpty()) {
        // A first-time deploy of a choice list that already exists is a conflict
        if (firstTimeDeploy && ceChoiceList != null) {
          throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_PROPERTY, "A0143E.CHOICELIST_DEPLOY_CONFLICT", this.choiceListName);
        }
        else if (!firstTimeDeploy && ceChoiceList != null) {
          // On redeploy, empty the existing choice list before refilling it
          DepLog.detail(logger, handlerCtx, "A0197I.REDEPLOY_CHOICELIST", this.choiceListName);
          com.filenet.api.collection.ChoiceList choices = ceChoiceList.get_ChoiceValues();
          // The old values are cleared and saved first, then replaced by a fresh empty list. The
          // refilled list then holds only the SDF choices.
          choices.clear();
          ceChoiceList.save(RefreshMode.REFRESH);
          ceChoiceList.clearPendingActions();
          ceChoiceList.set_ChoiceValues(Factory.Choice.createList());
        }
        if (ceChoiceList == null) {
          DepLog.detail(logger, handlerCtx, "A0196I.DEPLOY_CHOICELIST", this.choiceListName);
          // Create the new choice list in object store
          ceChoiceList = Factory.ChoiceList.createInstance(targetOS);
          ceChoiceList.set_DisplayName(this.choiceListName);
          // Setup the datatype for the values
          ceChoiceList.set_DataType(TypeID.STRING);  // STRING type
  
          // initialize the choice list values
          ceChoiceList.set_ChoiceValues(Factory.Choice.createList());
        }
        // Process the choice list
        Iterator<CmisChoiceString> iter = choiceList.iterator();
        // Items with no name or no first value are logged and skipped while the rest are still
        // saved. The saved list can thus have fewer entries than the SDF, even none.
        while (iter.hasNext()){
          CmisChoiceString achoiceItem = iter.next();
          List<String> strchoiceVals = achoiceItem.getValue();
          // Validate the choice item name and val and create the new choice list
          String choiceName = achoiceItem.getDisplayName();
          if (choiceName == null)
          {
            // log error and continue with next choice item
            CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0131E.NULL_CHOICEITEM_NAME", "String");
            handlerCtx.getDeploymentLogger().error(logger, acme.getLocalizedMessage(), acme);
            continue;
          }

          // String type of choice item (we check the val list is not null below)
          if (strchoiceVals == null || strchoiceVals.isEmpty() || strchoiceVals.get(0) == null)
          {
            // log error and continue with next choice item
            CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0132E.NULL_CHOICEITEM_VALUE", choiceName);
            handlerCtx.getDeploymentLogger().error(logger, acme.getLocalizedMessage(), acme);
            continue;
          }

          Choice objChoiceStr = Factory.Choice.createInstance(); 
          objChoiceStr.set_ChoiceType(ChoiceType.STRING);
          objChoiceStr.set_DisplayName(choiceName);
          objChoiceStr.set_ChoiceStringValue(strchoiceVals.get(0));  // only the first value is used
          // now add the choice to the choice values list
          ceChoiceList.get_ChoiceValues().add(objChoiceStr);
        }
        // Now save the new choice list
        try {
          // If the save fails, only this property is abandoned, and the template never gets the
          // choice list.
          ceChoiceList.save(RefreshMode.REFRESH);
        }
        catch (EngineRuntimeException e) {
          throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_PROPERTY, "A0243E.SAVE_CHOICELIST_EXCEPTION", e, new Object[]{this.choiceListName,e.getLocalizedMessage()});
        }
      }
      else {
        // We may have a re-use of a previously defined choicelist
        if (ceChoiceList == null) {
          // A name with no choices means reuse of an existing list. If none exists, A0293E is
          // raised with level NEXT_CHOICELIST.
          throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_CHOICELIST, "A0293E.REUSE_CHOICE_LIST_NOT_FOUND", choiceListName);
        }
      }

      // Set the choice list on the property template
      propTmpStr.set_ChoiceList(ceChoiceList);
    } else {
      // No choice list name given, clear it so none used
      propTmpStr.set_ChoiceList(null);
    }

    // Set default value
    List<String> strVals = null;
    if (strDefVal != null) {
      strVals = strDefVal.getValue();
    }

    Cardinality card = propTmpStr.get_Cardinality();
    // Only single-valued templates get a default, and only the first SDF value is used.
    if (strVals != null && strVals.size() > 0 && card == Cardinality.SINGLE) {
      propTmpStr.set_PropertyDefaultString(strVals.get(0));
    } else {
      if (!firstTimeDeploy) // redeploy, so we need to null out the defvalue if one is not set
      {
        propTmpStr.set_PropertyDefaultString(null);
      }
    }
    // Set maximum length
    if (defMaxLen != null) {
      // BigInteger.intValue wraps values above Integer.MAX_VALUE, as in the definition handler.
      propTmpStr.set_MaximumLengthString(defMaxLen.intValue());
    } else {
        if (!firstTimeDeploy) // redeploy, so we need to null out the maxlength if one is not set
        {
          propTmpStr.set_MaximumLengthString(null);
        }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasDefaultValue() {
    // This follows the rule used when setting the template default but reads the SDF cardinality
    // instead of the template's.
    EnumCardinality card = cmisPdefType.getCardinality();
    List<String> strVals = null;
    if (strDefVal != null) {
      strVals = strDefVal.getValue();
      // check to see if there is a default value
      return (strVals != null && strVals.size() > 0 && card == EnumCardinality.SINGLE);
    }
    // This is also false until visitSpecificSDFPropertyDefinition has filled strDefVal.
    return false;
  }
}
