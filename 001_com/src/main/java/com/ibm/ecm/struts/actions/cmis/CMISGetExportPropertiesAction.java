/*
 * Returns, as JSON, the labels of properties that can be exported for the comma-separated CMIS
 * classes in the classes parameter. Two fixed entries, {CLASS} and {NAME}, are added first with
 * localized labels, and the class label can be replaced by a custom app_class_label value. Each
 * class's property definitions are then added by id with their display names. Ids already present,
 * the CMIS name property, hidden properties and non-selectable properties are skipped. The map
 * goes to the export-properties mediator, which is written out even when an error was recorded.
 */
package com.ibm.ecm.struts.actions.cmis;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ExportPropertiesMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.BaseUtil;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.cmis.CMISPropertyDefinition;
import com.ibm.ecm.util.cmis.CMISUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.impl.jaxb.EnumPropertiesBase;

public class CMISGetExportPropertiesAction extends CMISBaseAction {

    @Override
    public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);
        
        getConfigInfo(request); // force get config
        String classes = request.getParameter("classes");
        Logger.logInfo(this, methodName, request, "classes: " +classes);
        
        ExportPropertiesMediator mediator = (ExportPropertiesMediator) getMediator( request );

        try {
            // Names are split on ',' without trimming, so 'A, B' asks for a type named ' B'.
            String[] classNames = classes.split(",");
            Map<String,String> props = new HashMap<String,String>();
            
            String customLabelValue = BaseUtil.getCustomLabelValue(request, "app_class_label");

            // add property for class of object
            props.put("{CLASS}", customLabelValue != null ? customLabelValue : MessageUtil
                                       .getMessage(request.getLocale(), "class.label") );
            
            // add property for name of object
            props.put("{NAME}", MessageUtil.getMessage(request.getLocale(), "name") );
                        
            for (String className : classNames) {
                TypeDefinition typeDefinition = (TypeDefinition)cmisSession.getTypeDefinition(className);
                // The three boolean flags are passed through unchanged to
                // CMISUtil.getPropertyDefinitions.
                List<PropertyDefinition> propertyDefinitions = CMISUtil.getPropertyDefinitions(typeDefinition, false, true, false);
                for (PropertyDefinition<?> prop : propertyDefinitions) {
                	// filter out duplicates and hidden properties and non-selectable
                    CMISPropertyDefinition propDef = new CMISPropertyDefinition(prop);
                	String propId = propDef.getId();
                	// The containsKey check keeps the first label seen, so a property shared by
                	// several classes takes its display name from the earliest class listed; the
                	// CMIS name property is left out because {NAME} already stands for it.
                	if (!props.containsKey(propId)
                	 && !propId.equals(EnumPropertiesBase.CMIS_NAME.value()) 
                	 && !propDef.isHidden() 
                	 && propDef.isSelectable()) {
                		props.put(propId, propDef.getDisplayName() );
                	}
                }
            }

            mediator.setProperties(props);
            
        } catch (Exception e) {
            // Errors are recorded on the mediator rather than rethrown, so the JSON below is still
            // written.
            logFDC( request, response, null, "executeAction" );
            Logger.logError(this, "executeAction", request, e);
            mediator.addError("error.exception.general", e.getMessage());
        }
        
        // The JSON string is built here only for the debug log.
        if (Logger.isDebugLogged()) {
            String jsonResponse = mediator.toJSONString();
            Logger.logDebug(this, "executeAction", request, "JSON response: " + jsonResponse);
        }

        // Write out the information in the mediator
        writeJSONMediator(request, response);
        Logger.logExit(this, "executeAction", request);
    }
    
    @Override
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
    {
        // Logs the parameters before checking them; repositoryId and classes must both be present,
        // though empty values pass.
        logFDC( request, response, null, "validateRequest" );
        return request.getParameter("repositoryId") != null &&
               request.getParameter("classes") != null;
    }

    @Override
    protected BaseMediator createMediator(HttpServletRequest request) {
        ExportPropertiesMediator mediator = new ExportPropertiesMediator( request, getResources(request), request.getLocale() );
        return mediator;
    }

	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object subject, String actionName) {
        Logger.logInfo(this, actionName, request, "Request Parameter: repositoryId = " + request.getParameter("repositoryId"));
        Logger.logInfo(this, actionName, request, "Request Parameter: classes = " + request.getParameter("classes"));
	}

}
