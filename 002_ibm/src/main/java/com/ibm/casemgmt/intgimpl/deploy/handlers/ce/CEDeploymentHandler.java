/*
 * Shared Content Engine helpers for deployment handlers, working against the target object store
 * from the handler context. They find class definitions among the store's root classes and their
 * immediate subclasses, fetch an optional class definition, build LocalizedString entries for the
 * deployment locale, and find property definitions in a list by symbolic name. The symbolic-name
 * comparisons in the search loops ignore case. The required lookups throw a CaseMgmtException when
 * nothing matches, and the optional ones return null.
 */
package com.ibm.casemgmt.intgimpl.deploy.handlers.ce;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.admin.LocalizedString;
import com.filenet.api.admin.PropertyDefinition;
import com.filenet.api.collection.ClassDefinitionSet;
import com.filenet.api.collection.PropertyDefinitionList;
import com.filenet.api.constants.PropertyNames;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.UserContext;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentHandlerContext;
import com.ibm.casemgmt.intgimpl.deploy.handlers.SolutionDeploymentHandler;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation class providing common Content Engine related deployment
 * handler functionality.
 * 
 */
public abstract class CEDeploymentHandler extends SolutionDeploymentHandler {

    private final static Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

    protected CEDeploymentHandler(DeploymentHandlerContext handlerCtx) {
        super(handlerCtx);
    }

    /**
     * Walks the root class definitions, refreshing each one's symbolic name before comparing, and
     * returns the first case-insensitive match, so "Document" matches "document". If nothing
     * matches it throws A0050E with the requested name.
     */
    protected final ClassDefinition findManditoryRootClassDefinition(String symName) {
        ObjectStore objStore = this.handlerCtx.getTargetObjectStore().getFetchlessCEObject();
        ClassDefinition foundCD = null;
        // The store object is obtained without a fetch, so the root class list is fetched before
        // it is read.
        objStore.fetchProperty(
                PropertyNames.ROOT_CLASS_DEFINITIONS, null);
        ClassDefinitionSet cds = objStore.get_RootClassDefinitions();

        Iterator cdsIt = cds.iterator();
        while (cdsIt.hasNext()) {
            ClassDefinition cd = (ClassDefinition) cdsIt.next();
            cd.refresh(new String[] {PropertyNames.SYMBOLIC_NAME});
            String curSymName = cd.get_SymbolicName();
            if (symName.equalsIgnoreCase(curSymName)) {
                foundCD = cd;
                break;
            }
        }
        if (foundCD == null) {
            CaseMgmtException acme =
                    ApiBridge.getCaseMgmtExceptionClassBridge().createException(
                            "A0050E.ROOT_CLASS_DEF_NOT_FOUND",
                            symName);
            throw acme;
        }
        return foundCD;
    }

    /**
     * Throws A0050E if the root class is missing, but returns null if only the subclass is
     * missing.
     */
    protected final ClassDefinition findSubClassDefinition(String rootClassSymName,
            String subClassSymName) {
        ClassDefinition rootCD = findManditoryRootClassDefinition(rootClassSymName);
        ClassDefinition subCD = findSubClassDefinition(rootCD, subClassSymName);
        return subCD;
    }

    /**
     * Searches only the parent's immediate subclasses, not deeper descendants, and returns the
     * first case-insensitive match or null.
     */
    protected final ClassDefinition findSubClassDefinition(ClassDefinition parent,
            String symName) {
        parent.refresh(new String[] {PropertyNames.IMMEDIATE_SUBCLASS_DEFINITIONS});
        Iterator it = parent.get_ImmediateSubclassDefinitions().iterator();
        ClassDefinition foundCd = null;
        while (it.hasNext()) {
            ClassDefinition cd = (ClassDefinition) it.next();
            cd.refresh(new String[] {PropertyNames.SYMBOLIC_NAME});
            String curSymName = cd.get_SymbolicName();
            if (curSymName.equalsIgnoreCase(symName)) {
                foundCd = cd;
                break;
            }
        }
        return foundCd;
    }

    /**
     * Returns null when the engine reports a bad class id or an object that was not found; every
     * other EngineRuntimeException is rethrown.
     */
    protected final ClassDefinition fetchOptionalClassDefinition(String symName, PropertyFilter pf) {
        CaseMgmtLogger.trace(logger, "Fetch optional ClassDefinition(" + symName + ") ");
        ClassDefinition cd = null;
        try {
            cd = Factory.ClassDefinition.fetchInstance(this.handlerCtx.getTargetObjectStore()
                    .getFetchlessCEObject(), symName, pf);
            CaseMgmtLogger.trace(logger, "Found class def");
        } catch (EngineRuntimeException ex) {
            if ((ex.getExceptionCode() != ExceptionCode.E_BAD_CLASSID)
                    && (ex.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND)) {
                throw ex;
            }
        }
        return cd;
    }

    /**
     * Takes the locale from the user context unless a deployment locale is configured. "de_DE"
     * gives "de-DE"; "de" gives language "de" with an empty country, so "de". Any value that does
     * not split into exactly two parts on "_" is used whole as the language. With no deployment
     * locale, a user locale of en/US gives "en-US".
     */
    protected final LocalizedString buildLocalizedStringEntry(String text) {
        // the deployment locale, when configured, overrides the user context locale
        UserContext uc = UserContext.get();
        String language = uc.getLocale().getLanguage();
        String country = uc.getLocale().getCountry();
        String deploymentLocale = this.handlerCtx.getSolutionConfiguration().getDeploymentLocale();
        if (deploymentLocale != null && !deploymentLocale.equalsIgnoreCase("")) {
            if (deploymentLocale.split("_").length == 2) {
                language = deploymentLocale.split("_")[0];
                country = deploymentLocale.split("_")[1];
            } else {
                language = deploymentLocale;
                country = "";
            }
        }
        return buildLocalizedStringEntry(text, language, country);
    }

    /**
     * Joins language and country with "-". For example, "fr" and "CA" give "fr-CA", "fr" with an
     * empty country gives "fr", and a null or empty language with an empty country gives "en-US".
     */
    protected final LocalizedString buildLocalizedStringEntry(String text, String lang,
            String country) {
        String localeName = "en-US";
        if ((lang != null) && (lang.length() > 0)) {
            localeName = lang;
        }
        if ((country != null) && (country.length() > 0)) {
            localeName = localeName + "-" + country;
        }
        LocalizedString ls = Factory.LocalizedString.createInstance();
        ls.set_LocalizedText(text);
        ls.set_LocaleName(localeName);
        return ls;
    }

    /**
     * Uses the given locale name as is, falling back to "en-US" only when it is null or empty.
     */
    protected final LocalizedString buildLocalizedStringEntry(String text, String localeName) {
        if ((localeName == null) || (localeName.length() == 0)) {
            localeName = "en-US";
        }
        LocalizedString ls = Factory.LocalizedString.createInstance();
        ls.set_LocalizedText(text);
        ls.set_LocaleName(localeName);
        return ls;
    }

    /**
     * Fails with the generic A0087E message and logs the missing symbolic name while throwing.
     */
    protected final PropertyDefinition findRequiredPropertyDefinition(PropertyDefinitionList pdlist,
            String symbolicName) {
        PropertyDefinition foundPd =
                findOptionalPropertyDefinition(pdlist, symbolicName);
        if (foundPd == null) {
            CaseMgmtException acme =
                    ApiBridge.getCaseMgmtExceptionClassBridge().createException(
                            "A0087E.UNEXPECTED_ERROR");
            CaseMgmtLogger.throwing(
                    logger,
                    "An expected property definition was not found in the class definition: "
                            +
                            symbolicName, acme);
            throw acme;
        }
        return foundPd;
    }

    /**
     * Linear scan returning the first definition whose symbolic name matches ignoring case; an
     * empty list or no match gives null.
     */
    protected final PropertyDefinition findOptionalPropertyDefinition(PropertyDefinitionList pdlist,
            String symbolicName) {
        PropertyDefinition foundPd = null;
        Iterator pdIt = pdlist.iterator();
        while (pdIt.hasNext()) {
            PropertyDefinition pd =
                    (PropertyDefinition) pdIt.next();
            if (pd.get_SymbolicName().equalsIgnoreCase(symbolicName)) {
                foundPd = pd;
                break;
            }
        }
        return foundPd;
    }

}
