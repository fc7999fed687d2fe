/*
 * Sets the default value of a date/time property definition during deployment.
 * preProcessSpecificSDFPropertyDefinition captures the CMIS default, and
 * setSpecificPropertyDefinitionProps applies it to single-valued definitions, so preprocessing
 * must run first. When the solution gives no value, the definition takes the default held by its
 * date/time property template.
 */
package com.ibm.casemgmt.intgimpl.deploy.handlers.ce.properties;

import com.filenet.api.admin.PropertyDefinition;
import com.filenet.api.admin.PropertyDefinitionDateTime;
import com.filenet.api.admin.PropertyTemplate;
import com.filenet.api.admin.PropertyTemplateDateTime;
import com.filenet.api.constants.Cardinality;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentHandlerContext;

import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDateTime;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDateTimeDefinitionType;

/**
 * Date/time property definition management class.
 *
 */
public final class DateTimePropertyDefinitionHandler extends PropertyDefinitionHandler
{
    // Date/time-specific type-specifics.

    private CmisPropertyDateTime defValue;

    public DateTimePropertyDefinitionHandler(DeploymentHandlerContext handlerCtx, PropertyTemplateHandler propTemplHandler,
            CmisPropertyDateTimeDefinitionType cmisDTPdefType)
    {
        super(handlerCtx, propTemplHandler, cmisDTPdefType);
    }

    @Override
    protected void preProcessSpecificSDFPropertyDefinition()
    {
        CmisPropertyDateTimeDefinitionType cmisDTPropDef = (CmisPropertyDateTimeDefinitionType) this.cmisPdefType;

        // This is null when the solution defines no default.
        defValue = cmisDTPropDef.getDefaultValue();
    }

    @Override
    protected void setSpecificPropertyDefinitionProps(PropertyDefinition propDef, PropertyTemplate pt, boolean bRedeploying)
    {
        PropertyDefinitionDateTime ceDTPropdef = (PropertyDefinitionDateTime) propDef;
        List<XMLGregorianCalendar> dtVals = null;

        if (defValue != null)
            dtVals = defValue.getValue();

        // Only single-valued definitions receive a default. Other cardinalities are left unchanged
        // here.
        Cardinality card = getCardinality(propDef);

        if (card == Cardinality.SINGLE)
            if (dtVals != null && dtVals.size() > 0)
            {
                XMLGregorianCalendar dtval = dtVals.get(0);
                // Only the first value is used. It is converted from an XML calendar to a
                // java.util.Date through GregorianCalendar.
                ceDTPropdef.set_PropertyDefaultDateTime(dtval.toGregorianCalendar().getTime());
            }
            else
            {
                // The cast assumes pt is a date/time template. Its default, which may be null, is
                // copied when the solution's list is absent or empty.
                PropertyTemplateDateTime ceDTPropTemplate = (PropertyTemplateDateTime) pt;

                ceDTPropdef.set_PropertyDefaultDateTime(ceDTPropTemplate.get_PropertyDefaultDateTime());
            }
    }
}
