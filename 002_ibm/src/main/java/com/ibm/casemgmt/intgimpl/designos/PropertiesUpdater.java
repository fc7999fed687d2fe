package com.ibm.casemgmt.intgimpl.designos;

import com.filenet.api.util.Id;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.xmlns.prod.ecm.acm.sdf.PropertyDefinitionsType;
import com.ibm.xmlns.prod.ecm.cmis.caseextensions.FromTemplate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisChoiceInteger;
import org.oasis_open.docs.ns.cmis.core._200908.CmisChoiceString;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyIntegerDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyStringDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.EnumPropertyType;

/**
 * Updates property definitions on behalf of {@link SolutionBuilder}.
 * Supports modification of {@link CmisPropertyDefinitionType} only.
 */
public final class PropertiesUpdater {
    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api"); //$NON-NLS-1$
    /**
     * Pairs of {old local name, new local name}, kept in the order they were recorded. A pair is
     * added only when a property is actually renamed. The list stays empty when properties are
     * reused or names are preserved.
     */
    private final List<String[]> propertyNameMap = new ArrayList<String[]>();
    private final boolean reuseProperties;
    private final String currentPrefix;
    private final String newPrefix;
    /**
     * Set by initializeAndUpdateSolutionProperties. updatePropDefs reads it, so initialization has
     * to run first.
     */
    private PropertyDefinitionsType solutionProps;
    
    public PropertiesUpdater(boolean reuseProperties, String currentPrefix, String newPrefix)
    {
        this.reuseProperties = reuseProperties;
        this.currentPrefix = currentPrefix;
        this.newPrefix = newPrefix;
    }

    /**
     * Remembers the solution-level property definitions and updates them. When properties
     * are not reused, property names are re-prefixed and the name mapping is recorded;
     * otherwise the IDs and choice lists are cleared.
     * 
     * @param solutionProps
     * @param opType
     * @param preserveIds
     */
    public void initializeAndUpdateSolutionProperties(PropertyDefinitionsType solutionProps, SolutionBuilder.OperationType opType, boolean preserveIds)
    {
        this.solutionProps = solutionProps;
        CaseMgmtLogger.info(logger, "initializeAndUpdateSolutionProperties"); //$NON-NLS-1$
        String propLocalName;

        List<CmisPropertyDefinitionType> solPropList = solutionProps.getPropertyDefinition();
        for (CmisPropertyDefinitionType p : solPropList)
        {
            // For template-based creation every property is marked FromTemplate=true. An existing
            // marker is set to true; otherwise a new one is appended. Properties with no extension
            // list are left unmarked.
            if (opType == SolutionBuilder.OperationType.CREATE_FROM_TEMPLATE) {
                List<Object> anyList = p.getAny();
                if(anyList != null){
                    Iterator anyIter=anyList.iterator();
                    boolean foundFromTemplateElement=false;
                    while(anyIter.hasNext()){
                        Object extObj = anyIter.next();
                        if(extObj instanceof FromTemplate){
                            FromTemplate fromTemplateTag = (FromTemplate)extObj;
                            fromTemplateTag.setValue(true);
                            foundFromTemplateElement = true;
                            break;
                        }
                    }
                    if(false == foundFromTemplateElement) {
                        // no FromTemplate element present, so add it to the anyList
                        FromTemplate fromTemplateTag = new FromTemplate(true);
                        anyList.add(fromTemplateTag);
                    }
                }
            }
            
            // If properties are not reused then update them, otherwise
            // clear their ids and choice lists
            if (!reuseProperties)
            {
                // Only properties already tagged with an ID are remapped
                if (p.getId() != null && p.getId().length() > 0)
                {
                	// Retag properties with new solution prefix
                    propLocalName = p.getLocalName();
                    
                    // Only properties with a non-empty ID reach this point; the others are neither
                    // renamed nor recorded.
                    String[] mapElement = new String[2];
                    mapElement[0] = propLocalName;
                    String updatedPropLocalName;
                    // With preserveIds the name stays as it is, so the check below never records a
                    // mapping or assigns a new ID.
                    if(preserveIds){
                    	updatedPropLocalName = propLocalName;
                    }
                    else{
                    	updatedPropLocalName = SolutionBuilder.replacePrefix(propLocalName, currentPrefix, newPrefix);
                    }
                                        
                    // Make sure property name actually needed updating
                    if (updatedPropLocalName != null && !updatedPropLocalName.equalsIgnoreCase(propLocalName))
                    {
                        // Remember the old-to-new name mapping and rename the property
                        mapElement[1] = updatedPropLocalName;
                        // A change in case only counts as unchanged: 'abc_Amount' to 'ABC_Amount'
                        // records nothing, and the property keeps its name and ID.
                        propertyNameMap.add(mapElement);
                        p.setLocalName(updatedPropLocalName);
                    }

                    if (!preserveIds)
                    {
                        if(updatedPropLocalName!=null && !updatedPropLocalName.equalsIgnoreCase(propLocalName)){
                        	// Unique guid per renamed property
                        	String newGUID = Id.createId().toString();
                        	// Each renamed property gets its own newly generated ID.
                        	p.setId(newGUID);
                        }
                    }

                    // Choice lists are re-prefixed for every ID-tagged property when IDs are not
                    // preserved, even if the property's own name did not change.
                    if (!preserveIds)
                        updateChoiceList(p);
                }
            }
            else
            {
                // For reused properties, clear out the guid and
                // prune any choice lists
                p.setId(""); //$NON-NLS-1$
                // Reused properties keep their names but lose their ID and any integer or string
                // choice list.
                removeChoiceList(p);
            }
        }
    }

    /**
     * Updates the property names used on conditional expressions (if any) of tasks and data elements.
     * 
     * @param condExpr
     * @return
     */
    public String updatePropsInCondExpr(String condExpr)
    {
        // Mappings are applied in recorded order, each to the result of the ones before it.
        String updCondExpr = condExpr;
        for (String[] element : propertyNameMap)
        {
            if (updCondExpr.indexOf(element[0]) >= 0)
                updCondExpr = updCondExpr.replaceAll("(?<![\\w$])" + Pattern.quote(element[0]) + "(?![\\w$])", Matcher.quoteReplacement(element[1]));
        }
        return updCondExpr;
    }
    
    /**
     * Removes the choicelist property if prop type is integer or string.
     * @param prop
     */
    private void removeChoiceList(CmisPropertyDefinitionType prop)
    {
        EnumPropertyType propType = prop.getPropertyType();
        if (propType == EnumPropertyType.INTEGER)
        {
            // The cast relies on the property type matching the definition subclass.
            CmisPropertyIntegerDefinitionType intProp = (CmisPropertyIntegerDefinitionType) prop;
            List <CmisChoiceInteger> choiceListWrapper = intProp.getChoice();
            Iterator <CmisChoiceInteger> iter = choiceListWrapper.iterator();
            //we don't care what the choice list values are, just remove them
            if (iter.hasNext()){
                choiceListWrapper.clear();
            }
        }
        else if(propType == EnumPropertyType.STRING)
        {
            CmisPropertyStringDefinitionType strProp = (CmisPropertyStringDefinitionType) prop;
            List <CmisChoiceString> choiceListWrapper = strProp.getChoice();
            Iterator <CmisChoiceString> iter = choiceListWrapper.iterator();
            //we don't care what the choice list values are, just remove them
            if (iter.hasNext()){
                choiceListWrapper.clear();
            }
        }
    }

    /**
     * Updates the choicelist name prefix.
     * @param prop
     */
    private void updateChoiceList(CmisPropertyDefinitionType prop)
    {
        EnumPropertyType propType = prop.getPropertyType();
        if (propType == EnumPropertyType.INTEGER)
        {
            CmisPropertyIntegerDefinitionType intProp = (CmisPropertyIntegerDefinitionType) prop;
            List <CmisChoiceInteger> choiceListWrapper = intProp.getChoice();
            Iterator <CmisChoiceInteger> iter = choiceListWrapper.iterator();
            if (iter.hasNext()){
                // Only the first choice is examined. Its display name is taken as the choice-list
                // name and re-prefixed.
                CmisChoiceInteger achoiceItem = iter.next();
                String choiceListName = achoiceItem.getDisplayName();
                String updatedCLName  = SolutionBuilder.replacePrefix(choiceListName, currentPrefix, newPrefix);
                if (updatedCLName != null && !updatedCLName.equalsIgnoreCase(choiceListName)){
                    achoiceItem.setDisplayName(updatedCLName);
                }
            }
        }
        else if(propType == EnumPropertyType.STRING)
        {
            CmisPropertyStringDefinitionType strProp = (CmisPropertyStringDefinitionType) prop;
            List <CmisChoiceString> choiceListWrapper = strProp.getChoice();
            Iterator <CmisChoiceString> iter = choiceListWrapper.iterator();
            if (iter.hasNext()){
                CmisChoiceString achoiceItem = iter.next();
                String choiceListName = achoiceItem.getDisplayName();
                String updatedCLName  = SolutionBuilder.replacePrefix(choiceListName, currentPrefix, newPrefix);
                if (updatedCLName != null && !updatedCLName.equalsIgnoreCase(choiceListName)){
                    achoiceItem.setDisplayName(updatedCLName);
                }
            }
        }
    }
    
    /**
     * Removes all property definitions from the provided list. 
     */
    public void removePropDefs(List<CmisPropertyDefinitionType> propList)
    {
        // Clears the caller's list in place.
        propList.clear();
    }
    
    /**
     * Matches up similarly named properties that were defined in the solution document with the ones in
     * the provided list.
     * 
     * @param propList - List of property definitions contained in a document to be tagged (task, case, data element)
     * @param opType - Operation type.
     */
    public void updatePropDefs(List<CmisPropertyDefinitionType> propList, SolutionBuilder.OperationType opType,boolean preserveIds)
    {
        List<CmisPropertyDefinitionType> solPropList = solutionProps.getPropertyDefinition();
        
        for (CmisPropertyDefinitionType p : propList)
        {
            if (opType == SolutionBuilder.OperationType.CREATE_FROM_TEMPLATE) {
                List<Object> anyList = p.getAny();
                if(anyList != null){
                    Iterator anyIter=anyList.iterator();
                    boolean foundFromTemplateElement=false;
                    while(anyIter.hasNext()){
                        Object extObj = anyIter.next();
                        if(extObj instanceof FromTemplate){
                            FromTemplate fromTemplateTag = (FromTemplate)extObj;
                            fromTemplateTag.setValue(true);
                            foundFromTemplateElement = true;
                            break;
                        }
                    }
                    if(false == foundFromTemplateElement) {
                        // no FromTemplate element present, so add it to the anyList
                        FromTemplate fromTemplateTag = new FromTemplate(true);
                        anyList.add(fromTemplateTag);
                    }
                }
            }

            // If we are using existing properties in place, just clean out the ID
            if (reuseProperties)
            {
                p.setId(""); //$NON-NLS-1$
            }
            else
            {
                // Retrieve the corresponding property from the solution
                // definition and re-apply its values
                String docPropName = p.getLocalName();
                // Only renamed properties have a mapping. All other properties are left as they
                // are here, and so is every property when names were preserved during
                // initialization.
                String mappedName = getMappedPropertyName(docPropName);
                
                if (mappedName != null)
                {
                    for (CmisPropertyDefinitionType solProp : solPropList)
                    {
                        String solPropName = solProp.getLocalName();
                        // The match is on the new name and is case-sensitive; the first matching
                        // solution property wins.
                        if (mappedName.equals(solPropName))
                        {
                            // With preserveIds only the description is copied; the ID, name and
                            // display name stay as they are in the document.
                            if (!preserveIds)
                            {
	                            // Set id and names as they appear in the solution definition
	                            String solLevelId = solProp.getId();
	                            p.setId(solLevelId);
	                            p.setLocalName(solPropName);
	                            String solLevelDispName = solProp.getDisplayName();
	                            p.setDisplayName(solLevelDispName);
                            }
                            String solLevelDesc = solProp.getDescription();
                            p.setDescription(solLevelDesc);
                            
                            // Match found, nothing left to do
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Retrieves the new property name mapped to the given original property name.
     * Performs a simple linear search.
     * 
     * @param oldName - Original property name.  
     * @return - New property name, or null if no mapping exists.  
     */
    private String getMappedPropertyName(String oldName)
    {
        String newName = null;
        for (String[] element : propertyNameMap)
        {
            if (element[0].equals(oldName))
            {
                newName = element[1];
                break;
            }
        }
        return newName;
    }
    
    /**
     * Checks only the original names, before renaming, and compares them case-sensitively.
     */
    public boolean doesOriginalNameExist(String name)
    {
        boolean found = false;
        for (String[] namePair : propertyNameMap)
        {
            if (name.equals(namePair[0]))
            {
                found = true;
                break;
            }
        }
        return found;
    }
}
