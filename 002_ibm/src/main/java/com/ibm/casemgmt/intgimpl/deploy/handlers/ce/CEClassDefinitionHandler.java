/*
 * Deploys a Content Engine class definition, with its property definitions, from a solution's CMIS
 * property definitions in two phases. preProcessSDFPropertyDefinitions runs each definition as its
 * own step: it picks a type-specific PropertyDefinitionHandler, bound to the matching property
 * template handler from the context, and registers it under the property's local name.
 * deployToObjectStore then gets the class definition from the subclass's getClassDefinition and
 * merges the display name and description into its localized lists. It next deploys every
 * registered property handler onto that class definition and adds it to the caller's
 * UpdatingBatch. The handler registry and the batch item handle are per-instance state, so
 * preprocessing has to come before deployToObjectStore, and processBatchItem reports a save
 * failure recorded on the handle that deployToObjectStore kept.
 */
package com.ibm.casemgmt.intgimpl.deploy.handlers.ce;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.admin.DocumentClassDefinition;
import com.filenet.api.admin.LocalizedString;
import com.filenet.api.collection.LocalizedStringList;
import com.filenet.api.core.BatchItemHandle;
import com.filenet.api.core.Factory;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.exception.EngineRuntimeException;
import com.ibm.casemgmt.intgimpl.deploy.DepLog;
import com.ibm.casemgmt.intgimpl.deploy.DeploymentStep;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ContinuableStepException;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentContinuationLevel;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentHandlerContext;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentHandlerRegistry;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ce.properties.BooleanPropertyDefinitionHandler;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ce.properties.DateTimePropertyDefinitionHandler;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ce.properties.DecimalPropertyDefinitionHandler;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ce.properties.IDPropertyDefinitionHandler;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ce.properties.IntegerPropertyDefinitionHandler;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ce.properties.PropertyDefinitionHandler;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ce.properties.PropertyTemplateHandler;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ce.properties.StringPropertyDefinitionHandler;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyBooleanDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDateTimeDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDecimalDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyIdDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyIntegerDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyStringDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.EnumPropertyType;

/**
 * Implementation class providing the deployment handling for Content Engine
 * class definition objects.
 * 
 */
public abstract class CEClassDefinitionHandler extends CEDeploymentHandler {

    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

    /**
     * Property definition handlers keyed by CMIS local name; filled by
     * createAndRegisterPropertyDefinitionHandler, checked for duplicate names in
     * processPropDefSDFElement, and walked through its key list by deployPropertyDefinitions.
     */
    private final DeploymentHandlerRegistry propDefHandlersRegistry =
            new DeploymentHandlerRegistry();

    /**
     * When true, deployToObjectStore skips preSaveProcessing; changed only through setRedeploying.
     */
    private boolean redeploying = false;

    /**
     * Handle from the last batch add in deployToObjectStore; stays null until a class definition
     * has been added, and while null processBatchItem does nothing.
     */
    private BatchItemHandle batchItemHandle;

    protected CEClassDefinitionHandler(CEClassDefinitionHandlerContext handlerCtx) {
        super(handlerCtx);
    }

    /**
     * The constructor only accepts a CEClassDefinitionHandlerContext and passes it to the
     * superclass as handlerCtx, so this cast holds as long as handlerCtx is the object passed in.
     */
    protected final CEClassDefinitionHandlerContext getCEClassDefinitionHandlerContext() {
        return (CEClassDefinitionHandlerContext) handlerCtx;
    }

    /**
     * Each definition is handled in a separate DeploymentStep that lists NEXT_PROPERTY as its
     * continuation level, matching the level of every ContinuableStepException thrown by
     * processPropDefSDFElement and createAndRegisterPropertyDefinitionHandler. An empty list logs
     * a count of 0 and registers nothing.
     */
    protected final void preProcessSDFPropertyDefinitions(List<CmisPropertyDefinitionType> cmisPdefTypeList) {
        DepLog.detail(logger, handlerCtx, "A0123I.DEPLOY_CHK_CE_PROP_DEF");
        CaseMgmtLogger.trace(logger, "Number of property definition types: " +
                cmisPdefTypeList.size());

        Iterator<CmisPropertyDefinitionType> cmisPdefTypeIt = cmisPdefTypeList.iterator();
        while (cmisPdefTypeIt.hasNext()) {
            // Declared final so the anonymous step below can capture it.
            final CmisPropertyDefinitionType cmisPdefType = cmisPdefTypeIt.next();

            DeploymentStep step = new DeploymentStep(handlerCtx,
                    new DeploymentContinuationLevel[] {DeploymentContinuationLevel.NEXT_PROPERTY}) {
                protected void doStepWork() {
                    processPropDefSDFElement(cmisPdefType);
                }
            };
            step.carryOutStep();
        }
    }

    /**
     * The local name is the registry key, so a name seen earlier in the same list is rejected. For
     * example, if two entries are both named "Amount", the first registers a handler and the
     * second finds it and throws A0023E carrying the second entry's display name.
     */
    private void processPropDefSDFElement(CmisPropertyDefinitionType cmisPdefType) {
        String propKey = cmisPdefType.getLocalName();
        DepLog.detail(logger, handlerCtx, "A0124I.DEPLOY_CHK_SINGLE_CE_PROP_DEF", propKey);

        PropertyDefinitionHandler propDefHdlr =
                (PropertyDefinitionHandler) propDefHandlersRegistry.lookupHandler(propKey);
        if (propDefHdlr != null) {
            ContinuableStepException cse =
                    ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_PROPERTY,
                            "A0023E.DUPLICATE_PROPERTY_FOR_CASETYPE",
                            propKey, cmisPdefType.getDisplayName());
            throw cse;
        }

        // Determine the property template the property definition
        // corresponds to and create the appropriate handler.
        PropertyTemplateHandler propTmplHdlr =
                this.getCEClassDefinitionHandlerContext().findPropertyTemplateHandler(cmisPdefType);
        // The handler is registered before its own preprocessing runs, so a failure in
        // preProcessSDFPropertyDefinition still leaves the key registered: a later entry with that
        // name is rejected as a duplicate, and deployPropertyDefinitions still visits it.
        propDefHdlr = createAndRegisterPropertyDefinitionHandler(propTmplHdlr, cmisPdefType);
        propDefHdlr.preProcessSDFPropertyDefinition();
    }

    /**
     * Chooses the handler class from the declared property type, and the definition object must
     * also be of the matching CMIS subtype. For example, a type of STRING on a
     * CmisPropertyIntegerDefinitionType object throws A0048E. Any type other than the six handled
     * here throws A0049E with the type's name.
     */
    private PropertyDefinitionHandler createAndRegisterPropertyDefinitionHandler(PropertyTemplateHandler propTemplHandler,
            CmisPropertyDefinitionType cmisPdefType) {
        String key = cmisPdefType.getLocalName();
        EnumPropertyType propType = cmisPdefType.getPropertyType();

        CaseMgmtLogger.trace(logger, "Creating specific PropertyDefinitionHandler for type [" +
                propType + "] key [" + key + "]");
        PropertyDefinitionHandler hdlr;
        // Each branch checks the subtype before casting, so a mismatch is reported as a
        // continuable step failure instead of a ClassCastException.
        if (propType == EnumPropertyType.BOOLEAN) {
            if (!(cmisPdefType instanceof CmisPropertyBooleanDefinitionType)) {
                ContinuableStepException cse =
                        ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_PROPERTY,
                                "A0048E.INVALID_PROPERTY_TEMPLATE_TYPE", key);
                throw cse;
            }
            CmisPropertyBooleanDefinitionType cmisBoolPdefType =
                    (CmisPropertyBooleanDefinitionType) cmisPdefType;
            hdlr = new BooleanPropertyDefinitionHandler(this.handlerCtx,
                    propTemplHandler, cmisBoolPdefType);
        } else if (propType == EnumPropertyType.DATETIME) {
            if (!(cmisPdefType instanceof CmisPropertyDateTimeDefinitionType)) {
                ContinuableStepException cse =
                        ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_PROPERTY,
                                "A0048E.INVALID_PROPERTY_TEMPLATE_TYPE", key);
                throw cse;
            }
            CmisPropertyDateTimeDefinitionType cmisDTPdefType =
                    (CmisPropertyDateTimeDefinitionType) cmisPdefType;
            hdlr = new DateTimePropertyDefinitionHandler(this.handlerCtx,
                    propTemplHandler, cmisDTPdefType);
        } else if (propType == EnumPropertyType.ID) {
            if (!(cmisPdefType instanceof CmisPropertyIdDefinitionType)) {
                ContinuableStepException cse =
                        ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_PROPERTY,
                                "A0048E.INVALID_PROPERTY_TEMPLATE_TYPE", key);
                throw cse;
            }
            CmisPropertyIdDefinitionType cmisIdPdefType =
                    (CmisPropertyIdDefinitionType) cmisPdefType;
            hdlr = new IDPropertyDefinitionHandler(this.handlerCtx,
                    propTemplHandler, cmisIdPdefType);
        } else if (propType == EnumPropertyType.INTEGER) {
            if (!(cmisPdefType instanceof CmisPropertyIntegerDefinitionType)) {
                ContinuableStepException cse =
                        ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_PROPERTY,
                                "A0048E.INVALID_PROPERTY_TEMPLATE_TYPE", key);
                throw cse;
            }
            CmisPropertyIntegerDefinitionType cmisIntPdefType =
                    (CmisPropertyIntegerDefinitionType) cmisPdefType;
            hdlr = new IntegerPropertyDefinitionHandler(this.handlerCtx,
                    propTemplHandler, cmisIntPdefType);
        } else if (propType == EnumPropertyType.STRING) {
            if (!(cmisPdefType instanceof CmisPropertyStringDefinitionType)) {
                ContinuableStepException cse =
                        ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_PROPERTY,
                                "A0048E.INVALID_PROPERTY_TEMPLATE_TYPE", key);
                throw cse;
            }
            CmisPropertyStringDefinitionType cmisStrPdefType =
                    (CmisPropertyStringDefinitionType) cmisPdefType;
            hdlr = new StringPropertyDefinitionHandler(this.handlerCtx,
                    propTemplHandler, cmisStrPdefType);
        } else if (propType == EnumPropertyType.DECIMAL) {
            if (!(cmisPdefType instanceof CmisPropertyDecimalDefinitionType)) {
                ContinuableStepException cse =
                        ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_PROPERTY,
                                "A0048E.INVALID_PROPERTY_TEMPLATE_TYPE", key);
                throw cse;
            }
            CmisPropertyDecimalDefinitionType cmisStrPdefType =
                    (CmisPropertyDecimalDefinitionType) cmisPdefType;
            hdlr =
                    new DecimalPropertyDefinitionHandler(this.handlerCtx,
                            propTemplHandler, cmisStrPdefType);
        } else {
            ContinuableStepException cse =
                    ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_PROPERTY,
                            "A0049E.UNSUPPORTED_PROPERTY_TYPE", propType.toString());
            throw cse;
        }

        // Reached only after a handler was built; every failing branch throws before this line, so
        // no key is registered without a handler.
        this.propDefHandlersRegistry.registerHandler(key, hdlr);
        return hdlr;
    }

    /**
     * Deploys each registered handler onto the given class definition, each in its own step with
     * NEXT_PROPERTY as the continuation level. With no registered handlers the loop does nothing.
     */
    protected final void deployPropertyDefinitions(final ClassDefinition classDef) {
        List<String> propKeys = this.propDefHandlersRegistry.getHandlerKeys();
        for (int iProp = 0; iProp < propKeys.size(); iProp++) {
            final PropertyDefinitionHandler hdlr =
                    (PropertyDefinitionHandler) this.propDefHandlersRegistry.lookupHandler(propKeys.get(iProp));
            DeploymentStep step = new DeploymentStep(this.handlerCtx,
                    new DeploymentContinuationLevel[] {DeploymentContinuationLevel.NEXT_PROPERTY}) {
                protected void doStepWork() {
                    hdlr.deployToObjectStore(classDef);
                }
            };
            step.carryOutStep();
        }
    }

    /**
     * A null dispName falls back to symName. A null or empty description leaves the descriptive
     * texts alone, and an empty dispName leaves the display names alone.
     */
    public void deployToObjectStore(String guid, String symName, String dispName, String description,
            String superClassSymName, UpdatingBatch ub) {
        if (dispName == null) {
            dispName = symName;
        }
        CaseMgmtLogger.info(logger, "Content engine class definition name: " + symName);
        CaseMgmtLogger.info(logger, "ClassDefinition ID: " + guid);

        ClassDefinition cd = getClassDefinition(guid, symName, superClassSymName);

        // A RuntimeException from the getter is treated as no list, and the else branch below then
        // builds a new list with a single entry.
        LocalizedStringList lsl = null;
        try {
            lsl = cd.get_DisplayNames();
        } catch (RuntimeException e) {
            // display names not available - treated as not set
        }
        // Merge rule, keyed on the locale of the built entry. With deployment locale "fr_CA" the
        // entry is "fr-CA": an existing "FR-ca" entry with different text is removed and replaced;
        // one with the same text is left, and set_DisplayNames is not called; if no locale
        // matches, the entry is appended.
        if ((dispName != null) && (dispName.length() > 0)) {
            if (lsl != null) {
                // Built here only to supply the locale and text that the loop compares against.
                LocalizedString lStr = buildLocalizedStringEntry(dispName);
                boolean foundExistingLocalizedString = false;
                Iterator<LocalizedString> it = lsl.iterator();
                while (it.hasNext()) {
                    LocalizedString ls = it.next();
                    String ln = ls.get_LocaleName();
                    String lnFromSolution = lStr.get_LocaleName();
                    // check for the locale and if it's the same as what's in
                    // the solution config - override what's there with what's
                    // in the solution.
                    if (lnFromSolution.equalsIgnoreCase(ln)) {
                        // found it
                        foundExistingLocalizedString = true;
                        String lt = ls.get_LocalizedText();
                        String ltFromSolution = lStr.get_LocalizedText();
                        // if it's not the same - what's in the solution
                        // OVERRIDES what's in the system
                        if (!ltFromSolution.equals(lt)) {
                            // take the old out and add the new one
                            lsl.remove(ls);
                            lsl.add(buildLocalizedStringEntry(dispName));
                            cd.set_DisplayNames(lsl);
                        }
                        // Leaving right after the match means the iterator is not used again once
                        // the list has been changed, and only the first entry with a matching
                        // locale is considered.
                        break;
                    }
                }
                if (!foundExistingLocalizedString) {
                    lsl.add(buildLocalizedStringEntry(dispName));
                    cd.set_DisplayNames(lsl);
                }
            } else {
                // doesn't exist - always set from the sdfi
                lsl = Factory.LocalizedString.createList();
                LocalizedString lStr = buildLocalizedStringEntry(dispName);
                lsl.add(lStr);
                cd.set_DisplayNames(lsl);
            }
        }
        // Reset so that, if the descriptive-texts getter throws, the display-name list is not
        // mistaken for it.
        lsl = null;
        // do the same thing for descriptive text entries
        try {
            lsl = cd.get_DescriptiveTexts();
        } catch (RuntimeException e) {
            // descriptive texts not available - treated as not set
        }
        // Same merge rule as for display names, applied to the descriptive texts.
        if ((description != null) && (description.length() > 0)) {
            if (lsl != null) {
                LocalizedString lStr = buildLocalizedStringEntry(description);
                boolean foundExistingLocalizedString = false;
                Iterator<LocalizedString> it = lsl.iterator();
                while (it.hasNext()) {
                    LocalizedString ls = it.next();
                    String ln = ls.get_LocaleName();
                    String lnFromSolution = lStr.get_LocaleName();
                    // check for the locale and if it's the same as what's in
                    // the solution config - override what's there with what's
                    // in the solution.
                    if (lnFromSolution.equalsIgnoreCase(ln)) {
                        // found it
                        foundExistingLocalizedString = true;
                        String lt = ls.get_LocalizedText();
                        String ltFromSolution = lStr.get_LocalizedText();
                        // if it's not the same - what's in the solution
                        // OVERRIDES what's in the system
                        if (!ltFromSolution.equals(lt)) {
                            // take the old out and add the new one
                            lsl.remove(ls);
                            lsl.add(buildLocalizedStringEntry(description));
                            cd.set_DescriptiveTexts(lsl);
                        }
                        break;
                    }
                }
                if (!foundExistingLocalizedString) {
                    lsl.add(buildLocalizedStringEntry(description));
                    cd.set_DescriptiveTexts(lsl);
                }
            } else {
                // doesn't exist - always set from the sdfi
                lsl = Factory.LocalizedString.createList();
                LocalizedString lStr = buildLocalizedStringEntry(description);
                lsl.add(lStr);
                cd.set_DescriptiveTexts(lsl);
            }
        }

        // Property definitions are deployed onto cd before preSaveProcessing runs and before cd is
        // added to the batch.
        deployPropertyDefinitions(cd);

        // Skipped while redeploying.
        if (!redeploying) {
            preSaveProcessing(cd);
        }

        // document class definitions without a guid are not added to the batch
        if ((!(cd instanceof DocumentClassDefinition)) || (guid != null)) {
            batchItemHandle = ub.add(cd, null);
        }
        CaseMgmtLogger.trace(logger, "Successfully created class: " + symName);
    }

    /**
     * Does nothing when no handle was kept or the batch item holds no exception. Otherwise it
     * wraps the engine exception, with symName and its localized message, in a
     * ContinuableStepException at the subclass's continuation level.
     */
    public void processBatchItem(String symName) {
        if (batchItemHandle != null) {
            if (batchItemHandle.hasException()) {
                EngineRuntimeException e = batchItemHandle.getException();
                throw ContinuableStepException.createContinuableStepException(getDeploymentContinuationLevel(),
                        "A0241E.SAVE_CLASS_DEFINITION_EXCEPTION", e,
                        new Object[] {
                                    symName, e.getLocalizedMessage()});

            }
        }
    }

    /**
     * Continuation level used by processBatchItem when the class definition failed to save.
     */
    protected abstract DeploymentContinuationLevel getDeploymentContinuationLevel();

    /**
     * Returns the class definition that deployToObjectStore updates and adds to the batch, from
     * the given guid, symbolic name and superclass symbolic name; a null result is dereferenced
     * straight away by deployToObjectStore.
     */
    protected abstract ClassDefinition getClassDefinition(String guid, String symName,
            String superClassSymName);

    /**
     * Called only when not redeploying, after the property definitions have been deployed and
     * before the batch add.
     */
    protected abstract void preSaveProcessing(ClassDefinition classDef);

    /**
     * @param redeploying the redeploying to set
     */
    public void setRedeploying(boolean redeploying) {
        // Takes effect on the next deployToObjectStore call, which reads it to decide on
        // preSaveProcessing.
        this.redeploying = redeploying;
    }

    /**
     * @return the redeploying
     */
    public boolean isRedeploying() {
        return redeploying;
    }

    /**
     * Context a class definition handler needs; processPropDefSDFElement asks it for the property
     * template handler that matches each CMIS property definition.
     */
    public static interface CEClassDefinitionHandlerContext extends DeploymentHandlerContext {

        public abstract PropertyTemplateHandler findPropertyTemplateHandler(CmisPropertyDefinitionType cmisPdefType);

    }

}
