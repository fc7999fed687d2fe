/*
 * Creates and configures a boolean property template for deployment.
 * visitSpecificSDFPropertyDefinition stores the CMIS default value. createPropertyTemplateInstance
 * builds a new template with an optional fixed Id, and setTemplateSpecificProps writes or clears
 * the default. hasDefaultValue answers from the CMIS side whether a single-valued default exists.
 * The firstTimeDeploy flag, set only when a new instance is created, decides whether a missing
 * default clears an existing one.
 */
package com.ibm.casemgmt.intgimpl.deploy.handlers.ce.properties;

import com.filenet.api.admin.PropertyTemplateBoolean;
import com.filenet.api.constants.Cardinality;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentHandlerContext;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyBoolean;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyBooleanDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.EnumCardinality;

/**
 * boolean property definition handler class.
 *
 */
final class BooleanPropertyTemplateHandler extends PropertyTemplateHandler
{
    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

    // Boolean-specific type-specifics.

    private CmisPropertyBoolean defValue;

    BooleanPropertyTemplateHandler(DeploymentHandlerContext handlerCtx, CmisPropertyBooleanDefinitionType cmisBoolPdefType)
    {
        super(handlerCtx, cmisBoolPdefType);
    }

    @Override
    protected void visitSpecificSDFPropertyDefinition()
    {
        CmisPropertyBooleanDefinitionType cmisBoolPdefType = (CmisPropertyBooleanDefinitionType) this.cmisPdefType;

        CaseMgmtLogger.trace(logger, "Boolean type specifics:");

        // This is kept for setTemplateSpecificProps and hasDefaultValue. It is null when the
        // definition has no default.
        defValue = cmisBoolPdefType.getDefaultValue();
    }

    @Override
    protected void createPropertyTemplateInstance()
    {
        CaseMgmtLogger.trace(logger, "Creating new PropertyTemplateBoolean instance");

        ObjectStore targetOS = handlerCtx.getTargetObjectStore().getFetchlessCEObject();

        String providedGUID = getPropertyId();

        // Marks a brand-new template, so setTemplateSpecificProps never issues a clearing write on
        // it.
        firstTimeDeploy = true;

        // Any non-null id string becomes the template's Id. Only null lets the factory assign one.
        if (providedGUID != null)
            pt = Factory.PropertyTemplateBoolean.createInstance(targetOS, new Id(providedGUID));
        else
            pt = Factory.PropertyTemplateBoolean.createInstance(targetOS);
    }

    @Override
    protected void setTemplateSpecificProps()
    {
        PropertyTemplateBoolean ceBoolPropTemplate = (PropertyTemplateBoolean) pt;

        // Cardinality here is read from the CE template, not from the CMIS definition.
        Cardinality card = ceBoolPropTemplate.get_Cardinality();
        List<Boolean> boolVals = null;

        if (defValue != null)
            boolVals = defValue.getValue();

        // Example: a single-valued template with values [true] gets default true. A multi-valued
        // template, or an empty list, falls through to the clearing branch.
        if (boolVals != null && boolVals.size() > 0 && card == Cardinality.SINGLE)
            // Set initial default value.
            ceBoolPropTemplate.set_PropertyDefaultBoolean(boolVals.get(0));
        else
        // If this is a real redeployment, need to reset template to have no default value in case the old one
        // came from an earlier incarnation of the solution.
        if (!firstTimeDeploy)
            ceBoolPropTemplate.set_PropertyDefaultBoolean(null);
    }

    @Override
    public boolean hasDefaultValue()
    {
        // Cardinality comes from the CMIS definition rather than from the template, so this answer
        // does not depend on pt existing.
        EnumCardinality card = cmisPdefType.getCardinality();

        List<Boolean> boolVals = null;

        if (defValue != null)
        {
            boolVals = defValue.getValue();

            // Uses the same test as setTemplateSpecificProps: the value list is non-empty and the
            // cardinality is single.
            return (boolVals != null && boolVals.size() > 0 && card == EnumCardinality.SINGLE);
        }

        // No default value.
        return false;
    }
}
