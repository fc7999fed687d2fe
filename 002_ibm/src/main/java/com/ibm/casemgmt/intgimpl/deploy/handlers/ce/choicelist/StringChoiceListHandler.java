/*
 * Deploys a string-typed choice list from a solution definition into the target object store. The
 * parent ChoiceListHandler drives the steps. This subclass reads the CMIS string choices in
 * visitSpecificSDFChoiceListDefinition. It creates an empty string ChoiceList, with an optional
 * fixed Id, in createChoiceListInstance, and rebuilds its choice values in
 * setChoiceListSpecificProps. The choiceList field carries the parsed choices from the visit step
 * to the property step, so the visit step must run first. On a redeploy, display-name translations
 * already stored under other locales are carried over to each rebuilt choice.
 */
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
import com.ibm.xmlns.prod.ecm.acm.sdf.ChoiceListStringDefinitionType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisChoiceString;

/**
 * Choice list handler class for strings.
 *
 */
public class StringChoiceListHandler extends ChoiceListHandler
{
    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

    /**
     * Holds the source choices captured by visitSpecificSDFChoiceListDefinition. It stays null
     * until that step runs, and setChoiceListSpecificProps iterates it without checking for null.
     */
    private List<CmisChoiceString> choiceList = null;

    // only instantiated factory only
    StringChoiceListHandler(DeploymentHandlerContext handlerCtx, ChoiceListStringDefinitionType choiceListStrDefType)
    {
        super(handlerCtx, choiceListStrDefType);
    }

    @Override
    protected String getTypeName()
    {
        return "String";
    }

    @Override
    protected String getDisplayName()
    {
        // Returns null when the definition holds no top-level choice element. The empty-list error
        // in visitSpecificSDFChoiceListDefinition uses this value as its message argument.
        CmisChoiceString choiceString = ((ChoiceListStringDefinitionType) choiceListDefType).getChoice();
        if (choiceString != null)
        {
            return choiceString.getDisplayName();
        }

        return null;
    }

    @Override
    protected void visitSpecificSDFChoiceListDefinition()
    {
        // The top-level CmisChoiceString acts as a container, and its nested getChoice list holds
        // the entries that are actually deployed.
        CmisChoiceString choiceString = ((ChoiceListStringDefinitionType) choiceListDefType).getChoice();

        choiceList = choiceString.getChoice();

        // An absent or empty list aborts only this choice list. The NEXT_CHOICELIST level lets
        // deployment go on with the next choice list instead of failing the whole run.
        if (choiceList == null || choiceList.size() == 0)
        {
            throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_CHOICELIST, "A0298E.EMPTY_CHOICE_LIST", getDisplayName());
        }
    }

    @Override
    protected ChoiceList createChoiceListInstance()
    {
        ObjectStore targetOS = handlerCtx.getTargetObjectStore().getFetchlessCEObject();

        ChoiceList ceChoiceList;

        String providedGUID = getChoiceListId();

        DepLog.detail(logger, handlerCtx, "A0196I.DEPLOY_CHOICELIST", displayName);

        // A non-null, non-zero-length id from the definition becomes the new object's Id.
        // Otherwise the factory assigns one.
        if (providedGUID != null && providedGUID.length() > 0)
        {
            ceChoiceList = Factory.ChoiceList.createInstance(targetOS, new Id(providedGUID));
        }
        else
        {
            ceChoiceList = Factory.ChoiceList.createInstance(targetOS);
        }

        ceChoiceList.set_DisplayName(displayName);
        ceChoiceList.set_DataType(TypeID.STRING);

        // Starts with an empty value list, so on a first deploy setChoiceListSpecificProps can
        // still read get_ChoiceValues, clear it and add to it.
        ceChoiceList.set_ChoiceValues(Factory.Choice.createList());

        return ceChoiceList;
    }

    @Override
    protected void setChoiceListSpecificProps(ChoiceList ceChoiceList)
    {
        // Parent properties are applied first, then the choice values are rebuilt below.
        super.setChoiceListSpecificProps(ceChoiceList);

        // New Choice objects are collected here in solution order and swapped into the CE list
        // only at the end. As a result, the lookup for existing entries inside the loop still sees
        // the old values.
        ArrayList<Choice> orderedChoices = new ArrayList<Choice>();

        Iterator<CmisChoiceString> iter = choiceList.iterator();
        while (iter.hasNext())
        {
            CmisChoiceString achoiceItem = iter.next();
            List<String> strchoiceVals = achoiceItem.getValue();
            String choiceName = achoiceItem.getDisplayName();

            // An item with no display name, or whose first value is missing, is logged and skipped
            // rather than failing the deployment. For example, three choices where the second has
            // an empty value list yield a list of two.
            if (choiceName == null)
            {
                CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0131E.NULL_CHOICEITEM_NAME", "Integer");
                handlerCtx.getDeploymentLogger().error(logger, acme.getLocalizedMessage(), acme);
                continue;
            }
            if (strchoiceVals == null || strchoiceVals.isEmpty() || strchoiceVals.get(0) == null)
            {
                CaseMgmtException acme = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0132E.NULL_CHOICEITEM_VALUE", choiceName);
                handlerCtx.getDeploymentLogger().error(logger, acme.getLocalizedMessage(), acme);
                continue;
            }

            LocalizedStringList existingLocalizedStringList = null;
            Choice ci = null;
            // On a redeploy, this finds the old CE choice whose DisplayName equals this choice's
            // name exactly (compareTo is case-sensitive), so its per-locale names can be merged.
            // The first match wins.
            if (!firstTimeDeploy)
            {
                // Find current entry for the choice item, if it exists.
                com.filenet.api.collection.ChoiceList ceChoiceItems = ceChoiceList.get_ChoiceValues();
                Iterator<Choice> iter2 = ceChoiceItems.iterator();
                while (iter2.hasNext())
                {
                    ci = iter2.next();

                    // Old choices without a DisplayName property present are passed over in the
                    // search.
                    if (ci.getProperties().isPropertyPresent("DisplayName"))
                    {
                        String ceChoiceName = ci.get_DisplayName();

                        if (ceChoiceName.compareTo(choiceName) == 0)
                        {
                            // Found it.
                            try
                            {
                                // If reading DisplayNames throws, existingLocalizedStringList
                                // stays null and the choice is built as if it were new.
                                existingLocalizedStringList = ci.get_DisplayNames();
                            }
                            catch (RuntimeException e)
                            {
                                // not found
                            }

                            break;
                        }
                    }
                }
            }

            //
            // Create choice item.
            //

            Choice newChoice = Factory.Choice.createInstance();

            newChoice.set_ChoiceType(ChoiceType.STRING);

            LocalizedStringList newLocalizedStringList = Factory.LocalizedString.createList();
            // With no earlier translations, the new choice gets a single entry built from the
            // solution's name.
            if (existingLocalizedStringList == null)
            {
                LocalizedString ls = buildLocalizedStringEntry(choiceName);
                newLocalizedStringList.add(ls);
            }
            else
            {
                LocalizedString lsFromSolution = buildLocalizedStringEntry(choiceName);

                boolean foundExistingLocalizedString = false;

                // Just iterate over existing LocalizedStrings
                Iterator<LocalizedString> it = existingLocalizedStringList.iterator();
                while (it.hasNext())
                {
                    LocalizedString ls = it.next();

                    // Set new LocalizedText for locale from solution.
                    String ln = ls.get_LocaleName();
                    String lnFromSolution = lsFromSolution.get_LocaleName();
                    // Locale names are compared ignoring case. Example: old entries for locales A
                    // and B, with solution locale A, give A with the solution's name plus B copied
                    // unchanged, in the old order.
                    if (lnFromSolution.equalsIgnoreCase(ln))
                    {
                        // When the existing LS entry and the new LS entry built from the solution
                        // have the same locale, do not clone existing LS entry, but use newly built one
                        // with the choice name from the solution.
                        foundExistingLocalizedString = true;
                        newLocalizedStringList.add(buildLocalizedStringEntry(choiceName));
                    }
                    else
                    {
                        // Clone existing entry: The case when the new LS entry and the old LS entry have different
                        // locales. This is "user added translation", which we want to keep here.
                        newLocalizedStringList.add(buildLocalizedStringEntry(ls.get_LocalizedText(), ls.get_LocaleName()));
                    }
                }

                // If no old entry shared the solution's locale, the solution's entry is appended
                // after the kept translations.
                if (!foundExistingLocalizedString)
                {
                    newLocalizedStringList.add(buildLocalizedStringEntry(choiceName));
                }
            }

            newChoice.set_DisplayNames(newLocalizedStringList);
            // Only the first value is stored. Any further values in the item's list are ignored.
            newChoice.set_ChoiceStringValue(strchoiceVals.get(0));

            orderedChoices.add(newChoice);
        }

        // The old values are cleared and replaced by orderedChoices. Choices dropped from the
        // solution disappear, and the CE order follows the solution order.
        com.filenet.api.collection.ChoiceList existingChoiceValues = ceChoiceList.get_ChoiceValues();
        existingChoiceValues.clear();
        for (Choice c : orderedChoices)
        {
            existingChoiceValues.add(c);
        }
    }
}
