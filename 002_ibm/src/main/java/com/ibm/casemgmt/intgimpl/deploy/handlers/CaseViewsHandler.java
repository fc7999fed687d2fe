/*
 * Adapts ViewsHandler to a case type by using the case type name as the view type name. The view
 * ids and the default view reference name are written into the shared CaseConfiguration taken from
 * the context. preProcessSDF must run before setDefaultViewName, or the default name stays unset.
 */
package com.ibm.casemgmt.intgimpl.deploy.handlers;

import com.filenet.api.util.Id;
import com.ibm.casemgmt.intgimpl.targetos.CaseConfiguration;
import com.ibm.xmlns.prod.ecm.acm.sdf.CaseTypeType;

/**
 * CaseType handler for views. Extends ViewsHandler to provide specifics
 * for case views.
 */
public final class CaseViewsHandler extends ViewsHandler
{

    private final String casetypeName;
    private final CaseTypeType sdfCaseType;
    
    /**
     * constructor
     * @param handlerCtx
     * @param sdfCaseType
     */
    public CaseViewsHandler(final CaseDeploymentHandlerContext handlerCtx, CaseTypeType sdfCaseType)
    {
        super(handlerCtx);
        this.casetypeName = sdfCaseType.getName();
        this.sdfCaseType = sdfCaseType;
    }

    
    public void preProcessSDF() {
        // Stores the definition's default data view in the inherited defaultViewName field;
        // setDefaultViewName later copies it into the configuration.
        this.defaultViewName = this.sdfCaseType.getDefaultDataView();
    }
    
    @Override
    protected String getViewTypeName()
    {
        return this.casetypeName;
    }

    @Override
    protected void setConfiguration(String referenceName, Id viewId)
    {
        // Reads the scratchpad through the context, which is null until the case type deployment
        // has been initialized.
        CaseConfiguration caseConfig = ((CaseDeploymentHandlerContext)this.handlerCtx).getCaseConfiguration();
        caseConfig.setViewId(referenceName, viewId);
    }

    @Override
    protected void setDefaultViewName() {
        CaseConfiguration caseConfig = ((CaseDeploymentHandlerContext)this.handlerCtx).getCaseConfiguration();
        caseConfig.setDefaultViewReferenceName(this.defaultViewName);
    }    
    
}
