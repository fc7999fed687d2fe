/*
 * Sets the default, minimum and maximum of a decimal property definition that is stored as a
 * Float64 property. preProcessSpecificSDFPropertyDefinition captures the three values from the
 * CMIS definition, so it must run before setSpecificPropertyDefinitionProps. Each BigDecimal is
 * converted to double before it is set. A missing default is taken from the Float64 template for
 * single-valued definitions. Missing minimum or maximum values are copied from the template only
 * when redeploying.
 */
package com.ibm.casemgmt.intgimpl.deploy.handlers.ce.properties;

import com.filenet.api.admin.PropertyDefinition;
import com.filenet.api.admin.PropertyDefinitionFloat64;
import com.filenet.api.admin.PropertyTemplate;
import com.filenet.api.admin.PropertyTemplateFloat64;
import com.filenet.api.constants.Cardinality;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentHandlerContext;

import java.math.BigDecimal;
import java.util.List;

import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDecimal;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDecimalDefinitionType;

/**
 * Decimal property definition management class.
 *
 */
public final class DecimalPropertyDefinitionHandler extends PropertyDefinitionHandler
{
    // Decimal-specific type-specifics.

    private CmisPropertyDecimal defValue;

    // minimum, maximum

    private BigDecimal minValue;
    /**
     * Both bounds are null when the solution omits them. In that case they are copied from the
     * template only when bRedeploying is true.
     */
    private BigDecimal maxValue;

    public DecimalPropertyDefinitionHandler(DeploymentHandlerContext handlerCtx, PropertyTemplateHandler propTemplHandler,
            CmisPropertyDecimalDefinitionType cmisDecPdefType)
    {
        super(handlerCtx, propTemplHandler, cmisDecPdefType);
    }

    @Override
    protected void preProcessSpecificSDFPropertyDefinition()
    {
        CmisPropertyDecimalDefinitionType cmisDecProfDef = (CmisPropertyDecimalDefinitionType) this.cmisPdefType;

        defValue = cmisDecProfDef.getDefaultValue();
        maxValue = cmisDecProfDef.getMaxValue();
        // The bounds are read here but applied only in setSpecificPropertyDefinitionProps.
        minValue = cmisDecProfDef.getMinValue();
    }

    @Override
    protected void setSpecificPropertyDefinitionProps(PropertyDefinition propDef, PropertyTemplate pt, boolean bRedeploying)
    {
        PropertyDefinitionFloat64 ceFloatPropDef = (PropertyDefinitionFloat64) propDef;
        // The cast assumes the template handler produced a Float64 template. It supplies the
        // fallback values for the default and for both bounds.
        PropertyTemplateFloat64 ceFloatPropTemplate = (PropertyTemplateFloat64) pt;
        List<BigDecimal> decVals = null;

        // decVals stays null when the solution gives no default, which selects the template
        // fallback below.
        if (defValue != null)
            decVals = defValue.getValue();

        // Set num default value for single-cardinality decimals.

        Cardinality card = getCardinality(propDef);

        // Only single-valued definitions get a default. The bounds below apply to every
        // cardinality.
        if (card == Cardinality.SINGLE)
            if (decVals != null && decVals.size() > 0)
            {
                // doubleValue rounds to the nearest double, so a decimal with more digits than a
                // double holds is stored approximately. For example, 0.1 becomes the closest
                // binary value.
                double dVal = decVals.get(0).doubleValue();
                ceFloatPropDef.set_PropertyDefaultFloat64(dVal);
            }
            else
                ceFloatPropDef.set_PropertyDefaultFloat64(ceFloatPropTemplate.get_PropertyDefaultFloat64());

        // Set min value.

        if (minValue != null)
            ceFloatPropDef.set_PropertyMinimumFloat64(minValue.doubleValue());
        else
        if (bRedeploying)
            ceFloatPropDef.set_PropertyMinimumFloat64(ceFloatPropTemplate.get_PropertyMinimumFloat64());

        // Set max value.

        if (maxValue != null)
            ceFloatPropDef.set_PropertyMaximumFloat64(maxValue.doubleValue());
        else
        if (bRedeploying)
            ceFloatPropDef.set_PropertyMaximumFloat64(ceFloatPropTemplate.get_PropertyMaximumFloat64());
    }
}
