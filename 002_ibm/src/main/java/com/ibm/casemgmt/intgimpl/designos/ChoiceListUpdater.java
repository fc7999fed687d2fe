package com.ibm.casemgmt.intgimpl.designos;

import com.filenet.api.util.Id;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.xmlns.prod.ecm.acm.sdf.ChoiceListDefinitionType;
import com.ibm.xmlns.prod.ecm.acm.sdf.ChoiceListDefinitionsType;
import com.ibm.xmlns.prod.ecm.acm.sdf.ChoiceListIntegerDefinitionType;
import com.ibm.xmlns.prod.ecm.acm.sdf.ChoiceListStringDefinitionType;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisChoiceInteger;
import org.oasis_open.docs.ns.cmis.core._200908.CmisChoiceString;

/*------------------------------------------------------------------
 *	Class: ChoiceListUpdater
 *	Description:
 *			Updates the choice lists in solution package
 *	---------------------------------------------------------------*/
public final class ChoiceListUpdater
{
    private final static Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
    
    /**
     * When true, choice lists are emptied and their IDs cleared instead of being renamed and given
     * new GUIDs.
     */
    private final boolean reuseProperties;
    private final String currentPrefix;
    private final String newPrefix;
 
    /*------------------------------------------------------------------
     *	Method: ChoiceListUpdater
     *	Description:
     *			Constructor for ChoiceListUpdater class
     *	---------------------------------------------------------------*/
    public ChoiceListUpdater(boolean reuseProperties, String currentPrefix, String newPrefix)
    {
        this.reuseProperties = reuseProperties;
        this.currentPrefix = currentPrefix;
        this.newPrefix = newPrefix;
    }
    
    /*------------------------------------------------------------------
     *	Method: initializeAndUpdateSolutionChoiceLists
     *	Description:
     *			Updates choice list definitions in the solution package
     *  Process:
     *			1.  for each choice list definition
     *				a.  reset the choice list id if re-using properties
     *              b.  if not re-using properties
     *					i.   update the ChoiceListDefinition displayname prefix to the new value
     *					ii.  update the ChoiceListDefinition guid
     *                  Do NOT update the ChoiceListDefinition "value"
     *	---------------------------------------------------------------*/
    public void initializeAndUpdateSolutionChoiceLists(ChoiceListDefinitionsType solutionChoiceLists, boolean preserveIds)
    {
        // Preserving IDs leaves every choice list untouched, including its ID, display name and
        // items.
        if (preserveIds)
        {
            return;
        }

        if (solutionChoiceLists != null)
        {
            // Update the choice list ids/displaynames for each choice list
            List<ChoiceListDefinitionType> solChoiceLists = solutionChoiceLists.getChoiceListDefinition();
            for (ChoiceListDefinitionType c : solChoiceLists)
            {
                if (!reuseProperties)
                {
                    // A list with a null or empty ID is skipped: it is neither renamed nor given a
                    // GUID.
                    if (c.getId() != null && c.getId().length() != 0)
                    {
                        // Update the ChoiceListDefinition display name only
                        // if replacing the prefix changed it
                        String displayName = getDisplayName(c);
                        String updatedDisplayName = SolutionBuilder.replacePrefix(displayName, currentPrefix, newPrefix);
                        // Here a null from replacePrefix is fatal and throws A0299E with the
                        // current prefix and the display name. The case type updates instead treat
                        // null as "leave unchanged".
                        if (updatedDisplayName != null && !updatedDisplayName.equalsIgnoreCase(displayName))
                        {
                            setDisplayName(c, updatedDisplayName);
                        }
                        else if (updatedDisplayName == null)
                        {
                            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
                                    "A0299E.CHOICE_LIST_PREFIX_REPLACE_ERROR",
                                    this.currentPrefix, displayName);
                        }
                        // Update the ChoiceListDefinition guid
                        String newGUID = Id.createId().toString();
                        // The GUID is replaced even when the display name stayed the same, e.g.
                        // when it lacks the prefix or differs only in case.
                        c.setId(newGUID);
                    }
                }
                else
                {
                    // This is applied to every list, with or without an existing ID. Its choices
                    // and values are dropped as well.
                    c.setId("");
                    // also remove the choice items and values
                    removeChoiceListItem(c);
                }
            }
        }
    }

    /*------------------------------------------------------------------
     *	Method: getDisplayName
     *	Description:
     *			Gets the DisplayName property of a given ChoiceListDefinitionType 
     *	---------------------------------------------------------------*/
    private String getDisplayName(ChoiceListDefinitionType c)
    {
        // Only integer and string lists carry a display name here, and their getChoice() must be
        // non-null. Any other subclass yields null.
        if (c instanceof ChoiceListIntegerDefinitionType)
        {
            CmisChoiceInteger ci = ((ChoiceListIntegerDefinitionType) c).getChoice();
            return ci.getDisplayName();
        }
        else if (c instanceof ChoiceListStringDefinitionType)
        {
            CmisChoiceString ci = ((ChoiceListStringDefinitionType) c).getChoice();
            return ci.getDisplayName();
        }
        else
            return null;
    }

    /*------------------------------------------------------------------
     *	Method: setDisplayName
     *	Description:
     *			Sets the DisplayName property of a given ChoiceListDefinitionType
     *	---------------------------------------------------------------*/
    private void setDisplayName(ChoiceListDefinitionType c, String newDisplayName)
    {
        // Other subclasses are ignored and nothing is set.
        if (c instanceof ChoiceListIntegerDefinitionType)
        {
            CmisChoiceInteger ci = ((ChoiceListIntegerDefinitionType) c).getChoice();
            ci.setDisplayName(newDisplayName);
        }
        else if (c instanceof ChoiceListStringDefinitionType)
        {
            CmisChoiceString ci = ((ChoiceListStringDefinitionType) c).getChoice();
            ci.setDisplayName(newDisplayName);
        }
    }

    /*------------------------------------------------------------------
     *	Method: removeChoiceListItem
     *	Description:
     *			Removes the choice items and values from a given choice list definition 
     *	---------------------------------------------------------------*/
    private void removeChoiceListItem(ChoiceListDefinitionType c)
    {
        // Empties both the choice entries and the values of integer and string lists. Other
        // subclasses are left as they are.
        if (c instanceof ChoiceListIntegerDefinitionType)
        {
            CmisChoiceInteger ci = ((ChoiceListIntegerDefinitionType) c).getChoice();
            clearList(ci.getChoice());
            clearList(ci.getValue());
        }
        else if (c instanceof ChoiceListStringDefinitionType)
        {
            CmisChoiceString ci = ((ChoiceListStringDefinitionType) c).getChoice();
            clearList(ci.getChoice());
            clearList(ci.getValue());
        }
    }

    /**
     * A raw List accepts the differently typed choice and value lists of both list kinds. Null
     * lists are ignored.
     */
    private void clearList(@SuppressWarnings("rawtypes") List list)
    {
        if (list != null)
            list.clear();
    }
}
