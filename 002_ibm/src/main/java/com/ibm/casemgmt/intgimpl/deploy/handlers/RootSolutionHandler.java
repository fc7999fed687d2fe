/*
 * Deploys a solution definition to the target object store and the process engine, driven by the
 * deployer through labelVersions, preProcessSDFSolutionType, validate and deploy. The earlier
 * phases build the handler lists and registries kept in this object's fields, and deploy then
 * walks them group by group. Every sub-handler gets the single shared subHandlerCtx, whose inner
 * class reads these same fields, so property template lookups see what preprocessing registered.
 * Each unit of work runs inside a DeploymentStep whose continuation level decides how far a
 * failure skips. Content Engine groups follow a fixed pattern: add every item to one batch, run
 * the batch, then let each handler check its own outcome.
 */
package com.ibm.casemgmt.intgimpl.deploy.handlers;

import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Domain;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.intgimpl.deploy.DepLog;
import com.ibm.casemgmt.intgimpl.deploy.DeploymentStep;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ce.CEClassDefinitionHandler;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ce.DocumentClassDefinitionHandler;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ce.choicelist.ChoiceListHandler;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ce.choicelist.ChoiceListHandlerFactory;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ce.properties.PropertyTemplateHandler;
import com.ibm.casemgmt.intgimpl.deploy.handlers.ce.properties.PropertyTemplateHandlerFactory;
import com.ibm.casemgmt.intgimpl.deploy.handlers.pe.GlobalXPDLHandler;
import com.ibm.casemgmt.intgimpl.deploy.handlers.pe.PEConfigHandler;
import com.ibm.casemgmt.intgimpl.deploy.handlers.pe.WorkflowCollector;
import com.ibm.casemgmt.intgimpl.targetos.SolutionConfiguration;
import com.ibm.xmlns.prod.ecm.acm.sdf.CaseTypeType;
import com.ibm.xmlns.prod.ecm.acm.sdf.ChoiceListDefinitionType;
import com.ibm.xmlns.prod.ecm.acm.sdf.SolutionType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisTypeDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisTypeDocumentDefinitionType;

/**
 * Deploys a whole solution to the target object store and its isolated region, through these
 * phases, each called once in this order: labelVersions (possibly repeated),
 * preProcessSDFSolutionType, validate, deploy.
 * <p>
 * deploy runs: the choice lists, property templates and document classes of the solution (document
 * classes level by level, parents first), each group in its own batch; the case types up to the
 * process engine part; the process configuration; the workflows of the solution and its case
 * types; the rest of the case types; and finally the solution configuration. Each item is its own
 * step, so a failed choice list, property, document type or case type lets the others go on.
 */
public final class RootSolutionHandler extends SolutionDeploymentHandler {

    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

    /**
     * Id of the root node of the document type tree built in preProcessSDFSolutionType;
     * collectDocClassLevels records only children, so this name never appears in any level.
     */
    private static final String ROOT_DOCUMENT_PARENT = "_Document";

    private final SolutionType solutionType;
    private final String rulesPersistanceLocale;
    /**
     * One instance serves every sub-handler; because it is an inner class, its lookups always read
     * the current registries of this handler.
     */
    private final RootSubHandlerContextImpl subHandlerCtx = new RootSubHandlerContextImpl();

    /**
     * Null until labelVersions runs; preProcessSDFSolutionType, validate and deploy call through
     * it, so labelVersions must come first.
     */
    private PEConfigHandler peConfigHandler;
    private GlobalXPDLHandler globalXPDLHandler;
    /**
     * Filled together with caseTypeNames in SDF order; a case type stays in both lists even when
     * its labelVersions step fails, and deploy then still visits it.
     */
    private final List<CaseTypeHandler> caseTypeHandlers = new ArrayList<CaseTypeHandler>();
    private final List<String> caseTypeNames = new ArrayList<String>();
    private final List<ChoiceListHandler> choiceListHandlers = new ArrayList<ChoiceListHandler>();
    /**
     * Keyed by property local name; propertyTemplateKeys keeps the SDF order, and deploy iterates
     * that list instead of the registry.
     */
    private final DeploymentHandlerRegistry propertyTemplateHandlers = new DeploymentHandlerRegistry();
    private final List<String> propertyTemplateKeys = new ArrayList<String>();
    /**
     * Keyed by document type local name; a type whose handler constructor failed is absent, and
     * every lookup of it returns null, which deploy and saveSolutionConfiguration skip.
     */
    private final DeploymentHandlerRegistry docClassHandlers = new DeploymentHandlerRegistry();
    /**
     * Document type local names by depth below "_Document", parents first.
     */
    private final List<List<String>> docClassLevels = new ArrayList<List<String>>();

    public RootSolutionHandler(Context handlerCtx, SolutionType solutionType, String rulesPersistanceLocale) {
        super(handlerCtx);
        this.solutionType = solutionType;
        this.rulesPersistanceLocale = rulesPersistanceLocale;
    }

    /**
     * Creates the process configuration, global workflow and case type handlers and lets them label
     * the versions of their artifacts.
     */
    public void labelVersions() {
        // Created outside any step, so a failing constructor ends labelVersions instead of being
        // continued past.
        this.peConfigHandler = new PEConfigHandler(subHandlerCtx, solutionType);
        new DeploymentStep(subHandlerCtx) {
            protected void doStepWork() {
                peConfigHandler.labelVersions();
            }
        }.carryOutStep();

        this.globalXPDLHandler = new GlobalXPDLHandler(subHandlerCtx, solutionType);
        new DeploymentStep(subHandlerCtx) {
            protected void doStepWork() {
                globalXPDLHandler.labelVersions();
            }
        }.carryOutStep();

        // Cleared so that repeated labelVersions calls rebuild the lists instead of appending
        // duplicate handlers.
        caseTypeHandlers.clear();
        caseTypeNames.clear();
        if (solutionType.getCaseTypes() != null) {
            for (CaseTypeType ctt : solutionType.getCaseTypes().getCaseType()) {
                final CaseTypeHandler ctHandler = new CaseTypeHandler(subHandlerCtx, ctt);
                caseTypeHandlers.add(ctHandler);
                caseTypeNames.add(ctt.getName());
                // A failure here skips to the next case type; the handler was already added, so
                // later phases still run it.
                new DeploymentStep(subHandlerCtx, DeploymentContinuationLevel.NEXT_CASE_TYPE) {
                    protected void doStepWork() {
                        ctHandler.labelVersions();
                    }
                }.carryOutStep();
            }
        }
    }

    /**
     * Checks the SDF: choice lists, solution properties, document types, process configuration,
     * global workflows and each case type.
     */
    public void preProcessSDFSolutionType() {
        DepLog.detail(logger, handlerCtx, "A0106I.DEPLOY_CHK_SOLUTION", solutionType.getName());

        choiceListHandlers.clear();
        if (solutionType.getChoiceLists() != null) {
            // Keys are lower-cased, so "Colors" and "colors" collide; values keep the original
            // spelling.
            final Map<String, String> seenChoiceLists = new HashMap<String, String>();
            for (final ChoiceListDefinitionType cld : solutionType.getChoiceLists().getChoiceListDefinition()) {
                new DeploymentStep(subHandlerCtx, DeploymentContinuationLevel.NEXT_CHOICELIST) {
                    protected void doStepWork() {
                        ChoiceListHandler clh = ChoiceListHandlerFactory.gethandler(subHandlerCtx, cld);
                        String name = clh.preProcessSDFChoiceListDefinition();
                        // put returns the earlier value, so a non-null result means a duplicate;
                        // that handler is not added, while the first definition of the name stays.
                        if (seenChoiceLists.put(name.toLowerCase(), name) != null) {
                            throw ContinuableStepException.createContinuableStepException(
                                    DeploymentContinuationLevel.NEXT_CHOICELIST, "A0836E.DUPLICATE_CHOICELIST", name);
                        }
                        choiceListHandlers.add(clh);
                    }
                }.carryOutStep();
            }
        }

        // Reset so that a repeated preprocessing run does not report every property as a duplicate
        // of itself.
        propertyTemplateHandlers.resetHandlerKeys();
        propertyTemplateKeys.clear();
        if (solutionType.getProperties() != null) {
            for (final CmisPropertyDefinitionType pdef : solutionType.getProperties().getPropertyDefinition()) {
                new DeploymentStep(subHandlerCtx, DeploymentContinuationLevel.NEXT_PROPERTY) {
                    protected void doStepWork() {
                        String key = pdef.getLocalName();
                        // The first definition of a local name wins; a later one fails its own
                        // step and gets no handler.
                        if (propertyTemplateHandlers.lookupHandler(key) != null) {
                            throw ContinuableStepException.createContinuableStepException(
                                    DeploymentContinuationLevel.NEXT_PROPERTY, "A0022E.DUPLICATE_PROPERTY", key);
                        }
                        PropertyTemplateHandler pth = PropertyTemplateHandlerFactory.createHandler(subHandlerCtx, pdef);
                        // Registered before preProcessSDFPropertyDefinition, so a property that
                        // fails the check stays registered, is still deployed, and can be found by
                        // findPropertyTemplateHandler.
                        propertyTemplateHandlers.registerHandler(key, pth);
                        propertyTemplateKeys.add(key);
                        pth.preProcessSDFPropertyDefinition();
                    }
                }.carryOutStep();
            }
        }

        docClassHandlers.resetHandlerKeys();
        docClassLevels.clear();
        if (solutionType.getDocumentTypes() != null) {
            // Builds docClassLevels from the tree of the SDF document types, separately from
            // handler creation below; levels hold names, and handlers are matched to them by name
            // in deploy.
            collectDocClassLevels(new DocClasses(ROOT_DOCUMENT_PARENT, null, solutionType.getDocumentTypes(), 0));
            for (final CmisTypeDefinitionType tdef : solutionType.getDocumentTypes().getTypeDefinition()) {
                // Non-document type definitions get no handler; their names may still sit in
                // docClassLevels, where the null lookup makes deploy skip them.
                if (!(tdef instanceof CmisTypeDocumentDefinitionType)) {
                    continue;
                }
                new DeploymentStep(subHandlerCtx, DeploymentContinuationLevel.NEXT_DOC_TYPE) {
                    protected void doStepWork() {
                        DocumentClassDefinitionHandler dch = new DocumentClassDefinitionHandler(subHandlerCtx,
                                (CmisTypeDocumentDefinitionType) tdef);
                        // As with property templates, registration comes before the check, so a
                        // type failing preProcessSDFDocumentType is still registered.
                        docClassHandlers.registerHandler(tdef.getLocalName(), dch);
                        dch.preProcessSDFDocumentType();
                    }
                }.carryOutStep();
            }
        }

        // Both steps use peConfigHandler and globalXPDLHandler, so they depend on labelVersions
        // having created them.
        new DeploymentStep(subHandlerCtx) {
            protected void doStepWork() {
                peConfigHandler.preProcessSDF();
            }
        }.carryOutStep();
        new DeploymentStep(subHandlerCtx) {
            protected void doStepWork() {
                globalXPDLHandler.preProcessSDF();
            }
        }.carryOutStep();

        for (final CaseTypeHandler ctHandler : caseTypeHandlers) {
            new DeploymentStep(subHandlerCtx, DeploymentContinuationLevel.NEXT_CASE_TYPE) {
                protected void doStepWork() {
                    ctHandler.preProcessSDFCaseType();
                }
            }.carryOutStep();
        }
    }

    /**
     * Checks that the isolated region can take the process configuration.
     */
    public void validate() {
        // Only the process configuration is validated; this also needs peConfigHandler from
        // labelVersions.
        new DeploymentStep(subHandlerCtx) {
            protected void doStepWork() {
                peConfigHandler.validate();
            }
        }.carryOutStep();
    }

    /**
     * Groups run in a fixed order: choice lists, property templates, document classes by level,
     * case types before the process engine, process configuration, workflows, case types after it,
     * then the saved configuration. Within a group, one item failing in the add phase does not
     * stop the others from being added to the same batch.
     */
    public void deploy() {
        DepLog.detail(logger, handlerCtx, "A0831I.DEPLOY_SOLUTION", solutionType.getName());

        // Choice lists and property templates
        UpdatingBatch ub = newBatch();
        for (final ChoiceListHandler clh : choiceListHandlers) {
            // A final copy is needed because the anonymous class cannot capture ub, which is
            // reassigned for each later group.
            final UpdatingBatch batch = ub;
            step(DeploymentContinuationLevel.NEXT_CHOICELIST, new Runnable() {
                public void run() {
                    clh.deployToObjectStore(batch);
                }
            });
        }
        // The batch holds whatever the handlers added; processBatchItem then lets each handler
        // react to the outcome of its own item.
        runBatch(ub);
        for (final ChoiceListHandler clh : choiceListHandlers) {
            step(DeploymentContinuationLevel.NEXT_CHOICELIST, new Runnable() {
                public void run() {
                    clh.processBatchItem();
                }
            });
        }

        ub = newBatch();
        for (String key : propertyTemplateKeys) {
            // Every key in propertyTemplateKeys was registered in preprocessing, so this lookup
            // finds the handler of that key.
            final PropertyTemplateHandler pth = (PropertyTemplateHandler) propertyTemplateHandlers.lookupHandler(key);
            final UpdatingBatch batch = ub;
            step(DeploymentContinuationLevel.NEXT_PROPERTY, new Runnable() {
                public void run() {
                    pth.deployToObjectStore(batch);
                }
            });
        }
        runBatch(ub);
        for (String key : propertyTemplateKeys) {
            final PropertyTemplateHandler pth = (PropertyTemplateHandler) propertyTemplateHandlers.lookupHandler(key);
            step(DeploymentContinuationLevel.NEXT_PROPERTY, new Runnable() {
                public void run() {
                    pth.processBatchItem();
                }
            });
        }

        // Document classes, one batch per level so that each parent class exists before its
        // subclasses are created
        for (List<String> level : docClassLevels) {
            // A fresh batch per level: with A directly under "_Document" and B a subclass of A,
            // A's batch is saved before B's is built.
            ub = newBatch();
            List<DocumentClassDefinitionHandler> levelHandlers = new ArrayList<DocumentClassDefinitionHandler>();
            for (String localName : level) {
                final DocumentClassDefinitionHandler dch = (DocumentClassDefinitionHandler) docClassHandlers.lookupHandler(localName);
                // Null for a name with no registered handler, such as a non-document type
                // definition.
                if (dch == null) {
                    continue;
                }
                levelHandlers.add(dch);
                final UpdatingBatch batch = ub;
                step(DeploymentContinuationLevel.NEXT_DOC_TYPE, new Runnable() {
                    public void run() {
                        dch.deployToObjectStore(batch);
                    }
                });
            }
            runBatch(ub);
            for (final DocumentClassDefinitionHandler dch : levelHandlers) {
                step(DeploymentContinuationLevel.NEXT_DOC_TYPE, new Runnable() {
                    public void run() {
                        dch.processBatchItem();
                    }
                });
            }
        }

        // Case types, before the process engine part
        ub = newBatch();
        // The case type work is split around the process engine part; this first half shares one
        // batch for all case types.
        for (final CaseTypeHandler ctHandler : caseTypeHandlers) {
            final UpdatingBatch batch = ub;
            step(DeploymentContinuationLevel.NEXT_CASE_TYPE, new Runnable() {
                public void run() {
                    ctHandler.prePEDeploy(batch);
                }
            });
        }
        runBatch(ub);
        for (final CaseTypeHandler ctHandler : caseTypeHandlers) {
            step(DeploymentContinuationLevel.NEXT_CASE_TYPE, new Runnable() {
                public void run() {
                    ctHandler.processBatchItemPrePEDeploy();
                }
            });
        }

        // Process configuration and workflows
        step(DeploymentContinuationLevel.NEXT_ANY_STEP, new Runnable() {
            public void run() {
                peConfigHandler.deployToPE();
            }
        });
        // Called outside any step, so a failure here leaves deploy without running the remaining
        // phases.
        final WorkflowCollector collector = globalXPDLHandler.beginDeployingWorkflows();
        // Each case type adds its workflows to the shared collector; a failing one is skipped and
        // the rest still add theirs.
        for (final CaseTypeHandler ctHandler : caseTypeHandlers) {
            step(DeploymentContinuationLevel.NEXT_CASE_TYPE, new Runnable() {
                public void run() {
                    ctHandler.collectWorkflows(collector);
                }
            });
        }
        // All collected workflows, global and per case type, are deployed in this single step.
        step(DeploymentContinuationLevel.NEXT_ANY_STEP, new Runnable() {
            public void run() {
                globalXPDLHandler.deployWorkflows(collector);
            }
        });

        // Case types, after the process engine part
        ub = newBatch();
        // The second half of the case type work, after the process configuration and workflows.
        for (final CaseTypeHandler ctHandler : caseTypeHandlers) {
            final UpdatingBatch batch = ub;
            step(DeploymentContinuationLevel.NEXT_CASE_TYPE, new Runnable() {
                public void run() {
                    ctHandler.postPEDeploy(batch);
                }
            });
        }
        runBatch(ub);
        for (final CaseTypeHandler ctHandler : caseTypeHandlers) {
            step(DeploymentContinuationLevel.NEXT_CASE_TYPE, new Runnable() {
                public void run() {
                    ctHandler.processBatchItemPostPEDeploy();
                }
            });
        }

        // Runs outside any step, after every group, so the configuration records the outcome of
        // the whole deployment.
        saveSolutionConfiguration();
        handlerCtx.updateDeployedSolution();
    }

    /**
     * @return the symbolic name under which the document type of the SDF is deployed; a name that
     *         is no document type of the SDF names an existing class and is returned unchanged
     */
    public String lookupEffectiveDocumentTypeSymbolicName(String sdfSymName) {
        // For example, a name that matches no registered handler comes back as given; otherwise
        // the handler supplies the name used on deployment.
        DocumentClassDefinitionHandler dch = (DocumentClassDefinitionHandler) docClassHandlers.lookupHandler(sdfSymName);
        return dch == null ? sdfSymName : dch.getEffectiveSymbolicName();
    }

    private void saveSolutionConfiguration() {
        SolutionConfiguration solConfig = handlerCtx.getSolutionConfiguration();
        Context ctx = (Context) handlerCtx;
        // The SDF version id may be null, in which case the configuration stores null.
        solConfig.setSolutionDefinitionVersionID(ctx.getSDFVersionId() == null ? null : ctx.getSDFVersionId().toString());
        solConfig.setSolutionDefinitionObjectStoreId(handlerCtx.getSourceObjectStore().getObjectStoreIdentity());
        solConfig.setSolutionDescription(solutionType.getDescription());
        solConfig.setSolutionPrefix(solutionType.getPrefix());
        solConfig.setConnectionPoint(handlerCtx.getUnmodifiableConnectionDefinition().getConnectionPoint());
        solConfig.setMashupServerURI(handlerCtx.getUnmodifiableConnectionDefinition().getMashupServerURI());
        // A copy, so that later changes to caseTypeNames do not reach the configuration.
        solConfig.setCaseTypeList(new ArrayList<String>(caseTypeNames));
        List<String> docTypeNames = new ArrayList<String>();
        // Names are listed level by level, parents first, as effective symbolic names; types
        // without a handler are left out.
        for (List<String> level : docClassLevels) {
            for (String localName : level) {
                DocumentClassDefinitionHandler dch = (DocumentClassDefinitionHandler) docClassHandlers.lookupHandler(localName);
                if (dch != null) {
                    docTypeNames.add(dch.getEffectiveSymbolicName());
                }
            }
        }
        solConfig.setDocumentTypeList(docTypeNames);
        // The BPM fields are set only when such a context exists; otherwise they are left
        // unchanged.
        if (handlerCtx.hasOneBPMContext()) {
            OneBPMContext bpm = handlerCtx.getRequiredOneBPMContext();
            solConfig.setOneBPMAppName(bpm.getApplicationName());
            solConfig.setOneBPMAppAcronym(bpm.getApplicationAcronym());
            solConfig.setOneBPMSnapshotName(bpm.getSnapshotName());
            solConfig.setOneBPMSnapshotId(bpm.getSnapshotId());
        }
    }

    /**
     * Depth-first walk: each child goes into the list at index getLevel() minus one, for example
     * level 1 into list 0, and then its own children are visited.
     */
    private void collectDocClassLevels(DocClasses node) {
        for (DocClasses child : node.getChildren()) {
            int depth = child.getLevel() - 1;
            // Adds empty lists until the index exists; a child at level 3 when only list 0 exists
            // adds lists 1 and 2.
            while (docClassLevels.size() <= depth) {
                docClassLevels.add(new ArrayList<String>());
            }
            docClassLevels.get(depth).add(child.getId());
            collectDocClassLevels(child);
        }
    }

    private UpdatingBatch newBatch() {
        // The batch is created on the domain that owns the target object store; with REFRESH the
        // saved objects get their properties back from the server.
        Domain domain = handlerCtx.getTargetObjectStore().getParentObjectReference().getFetchlessCEObject();
        return UpdatingBatch.createUpdatingBatchInstance(domain, RefreshMode.REFRESH);
    }

    /**
     * Runs the batch; a failing batch is logged as a deployment error and leaves the outcome of
     * its items to processBatchItem, so the deployment goes on with the next phase.
     */
    private void runBatch(UpdatingBatch ub) {
        // Without any added item, for example a solution with no choice lists, nothing is sent.
        if (ub.hasPendingExecute()) {
            try {
                ub.updateBatch();
            } catch (EngineRuntimeException e) {
                // The error is logged and not rethrown, so the following processBatchItem calls
                // and later groups still run.
                handlerCtx.getDeploymentLogger().error(logger, e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Wraps one piece of work in a DeploymentStep at the given continuation level, so a failure
     * skips only as far as that level allows.
     */
    private void step(DeploymentContinuationLevel level, final Runnable work) {
        new DeploymentStep(subHandlerCtx, level) {
            protected void doStepWork() {
                work.run();
            }
        }.carryOutStep();
    }

    /**
     * The environment of the solution deployment.
     */
    public interface Context extends DeploymentHandlerContext {

        /**
         * @return the Id of the SDF document being deployed
         */
        Id getSDFVersionId();

        /**
         * The sub-handler context reads the prefix from here.
         */
        String getSolutionPrefix();
    }

    /**
     * The context handed to the sub-handlers: the deployer's context plus the solution, its prefix,
     * the rules locale and the property templates of the solution.
     */
    private class RootSubHandlerContextImpl extends SubHandlerContextImpl
            implements CaseTypeHandler.Context, CEClassDefinitionHandler.CEClassDefinitionHandlerContext, PEConfigHandler.Context {

        /**
         * Resolves the template only from the solution's own property registry; a property not
         * defined in the SDF fails the step at NEXT_PROPERTY level.
         */
        public PropertyTemplateHandler findPropertyTemplateHandler(CmisPropertyDefinitionType cmisPropDefType) {
            PropertyTemplateHandler pth = (PropertyTemplateHandler) propertyTemplateHandlers.lookupHandler(cmisPropDefType.getLocalName());
            if (pth == null) {
                throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_PROPERTY,
                        "A0830E.PROPERTY_TEMPLATE_NOT_IN_SOLUTION", cmisPropDefType.getLocalName());
            }
            return pth;
        }

        public String getSolutionPrefix() {
            // Delegates to the deployer's context instead of the prefix field of the solution
            // type.
            return ((Context) handlerCtx).getSolutionPrefix();
        }

        /**
         * The locale given to the constructor, passed through unchanged.
         */
        public String getRulesPersistanceLocale() {
            return rulesPersistanceLocale;
        }

        public SolutionType getSolutionType() {
            return solutionType;
        }
    }
}
