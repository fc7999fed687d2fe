/*
 * Creates and configures a date/time property template for deployment.
 * visitSpecificSDFPropertyDefinition records the CMIS default. createPropertyTemplateInstance
 * makes a new template, with a fixed Id when one is provided. setTemplateSpecificProps then writes
 * the first default value, or clears an inherited one on redeploy. hasDefaultValue reports from
 * the CMIS definition alone whether a single-valued default exists. The firstTimeDeploy flag links
 * instance creation to the clearing decision.
 */
package com.ibm.casemgmt.intgimpl.deploy.handlers.ce.properties;

import com.filenet.api.admin.PropertyTemplateDateTime;
import com.filenet.api.constants.Cardinality;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentHandlerContext;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDateTime;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDateTimeDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.EnumCardinality;

/**
 * Date/Time property template handler class.
 *
 */
final class DateTimePropertyTemplateHandler extends PropertyTemplateHandler
{
    // Date/time-specific type-specifics.

    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

    /**
     * This is set by visitSpecificSDFPropertyDefinition and stays null when the definition has no
     * default. That makes both setTemplateSpecificProps and hasDefaultValue treat the template as
     * having none.
     */
    private CmisPropertyDateTime defValue;

    DateTimePropertyTemplateHandler(DeploymentHandlerContext handlerCtx, CmisPropertyDateTimeDefinitionType cmisDTPdefType)
    {
        super(handlerCtx, cmisDTPdefType);
    }

    @Override
    protected void visitSpecificSDFPropertyDefinition()
    {
        CmisPropertyDateTimeDefinitionType cmisDTPdefType = (CmisPropertyDateTimeDefinitionType) cmisPdefType;

        CaseMgmtLogger.trace(logger, "Date/time type specifics");

        defValue = cmisDTPdefType.getDefaultValue();
    }

    @Override
    protected void createPropertyTemplateInstance()
    {
        CaseMgmtLogger.trace(logger, "Creating new PropertyTemplateDateTime instance");

        ObjectStore targetOS = handlerCtx.getTargetObjectStore().getFetchlessCEObject();

        String providedGUID = getPropertyId();

        // A freshly created template has no earlier default, so this flag stops
        // setTemplateSpecificProps from writing a needless null.
        firstTimeDeploy = true;

        // Any non-null id string is used as the new template's Id. Otherwise the factory generates
        // one.
        if (providedGUID != null)
            pt = Factory.PropertyTemplateDateTime.createInstance(targetOS, new Id(providedGUID));
        else
            pt = Factory.PropertyTemplateDateTime.createInstance(targetOS);
    }

    @Override
    protected void setTemplateSpecificProps()
    {
        PropertyTemplateDateTime ceDTPropTemplate = (PropertyTemplateDateTime) pt;

        // The cardinality test uses the CE template's own cardinality.
        Cardinality card = ceDTPropTemplate.get_Cardinality();
        List<XMLGregorianCalendar> dtVals = null;

        if (defValue != null)
            dtVals = defValue.getValue();

        // Example: a single-valued template whose CMIS default list holds one timestamp gets that
        // instant. A multi-valued one skips it and, on redeploy, is cleared.
        if (dtVals != null && dtVals.size() > 0 && card == Cardinality.SINGLE)
        // Set initial default value.
        {
            XMLGregorianCalendar dtval = dtVals.get(0);
            // Only the first list entry is used, converted to a Date through GregorianCalendar.
            ceDTPropTemplate.set_PropertyDefaultDateTime(dtval.toGregorianCalendar().getTime());
        }
        else
        // If this is a real redeployment, need to reset template to have no default value in case the old one
        // came from an earlier incarnation of the solution.
        if (!firstTimeDeploy)
            ceDTPropTemplate.set_PropertyDefaultDateTime(null);
    }

    /**
     * property template has default value.
     *
     * @return true if has default, false otherwise
     */
    @Override
    public boolean hasDefaultValue()
    {
        // This reads cardinality from the CMIS definition, so the answer needs no CE template.
        EnumCardinality card = cmisPdefType.getCardinality();

        List<XMLGregorianCalendar> dtVals = null;

        if (defValue != null)
        {
            dtVals = defValue.getValue();

            // This is true only for a non-empty value list with single cardinality, matching the
            // test in setTemplateSpecificProps.
            return (dtVals != null && dtVals.size() > 0 && card == EnumCardinality.SINGLE);
        }

        // No default value.
        return false;
    }
}
