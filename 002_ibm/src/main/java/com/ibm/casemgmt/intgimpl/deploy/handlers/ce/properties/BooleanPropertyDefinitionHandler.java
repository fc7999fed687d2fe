/*
 * Sets the default value of a boolean property definition during deployment.
 * preProcessSpecificSDFPropertyDefinition reads the default from the CMIS definition, and
 * setSpecificPropertyDefinitionProps applies it, so preprocessing must run first. When the
 * solution supplies no default, the value is copied from the matching boolean property template.
 */
package com.ibm.casemgmt.intgimpl.deploy.handlers.ce.properties;

import com.filenet.api.admin.PropertyDefinition;
import com.filenet.api.admin.PropertyDefinitionBoolean;
import com.filenet.api.admin.PropertyTemplate;
import com.filenet.api.admin.PropertyTemplateBoolean;
import com.filenet.api.constants.Cardinality;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentHandlerContext;

import java.util.List;

import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyBoolean;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyBooleanDefinitionType;

/**
 * Boolean property definition management class.
 *
 */
public final class BooleanPropertyDefinitionHandler extends PropertyDefinitionHandler
{
    // Boolean-specific type-specifics.

    private CmisPropertyBoolean defValue;

    public BooleanPropertyDefinitionHandler(DeploymentHandlerContext handlerCtx, PropertyTemplateHandler propTemplHandler,
            CmisPropertyBooleanDefinitionType cmisBoolPdefType)
    {
        super(handlerCtx, propTemplHandler, cmisBoolPdefType);
    }

    @Override
    protected void preProcessSpecificSDFPropertyDefinition()
    {
        CmisPropertyBooleanDefinitionType cmisBoolPropDef = (CmisPropertyBooleanDefinitionType) this.cmisPdefType;

        // This is null when the solution gives no default, which leaves boolVals null in the next
        // step.
        defValue = cmisBoolPropDef.getDefaultValue();
    }

    @Override
    protected void setSpecificPropertyDefinitionProps(PropertyDefinition propDef, PropertyTemplate pt, boolean bRedeploying)
    {
        PropertyDefinitionBoolean ceBoolPropdef = (PropertyDefinitionBoolean) propDef;
        List<Boolean> boolVals = null;

        if (defValue != null)
            boolVals = defValue.getValue();

        // Only single-valued definitions get a default. For any other cardinality, nothing is set
        // here.
        Cardinality card = getCardinality(propDef);

        // Set default value for single-cardinality booleans.

        if (card == Cardinality.SINGLE)
            if (boolVals != null && boolVals.size() > 0)
                ceBoolPropdef.set_PropertyDefaultBoolean(boolVals.get(0));
            else
            {
                // The cast assumes pt is a boolean template. Its default, which may itself be
                // null, fills in when the solution's value list is absent or empty.
                PropertyTemplateBoolean ceBoolPropTemplate = (PropertyTemplateBoolean) pt;
                ceBoolPropdef.set_PropertyDefaultBoolean(ceBoolPropTemplate.get_PropertyDefaultBoolean());
            }
    }
}
