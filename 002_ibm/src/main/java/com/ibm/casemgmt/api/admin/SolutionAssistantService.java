package com.ibm.casemgmt.api.admin;

import com.filenet.api.core.Folder;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.Properties;
import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.api.constants.IntegrationType;
import com.ibm.casemgmt.api.objectref.FolderReference;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.designos.SolutionBuilder;
import com.ibm.casemgmt.intgimpl.designos.SolutionBuilder.OperationType;

/**
 * The Solution Assistant Service is a service class to support copying and converting solutions and solution templates.
 *
 */
public class SolutionAssistantService {
    /**
     * All three flags default to false. Every SolutionBuilder this service creates is given the
     * service itself, so the flags travel with each operation.
     */
    private boolean copyExternalContent = false;
    private boolean reuseProperty = false;
    private boolean reuseDocType = false;

    public SolutionAssistantService() {
    }

    public SolutionAssistantService(boolean copyExternalContent, boolean reuseProperty, boolean reuseDocType) {
        this.copyExternalContent = copyExternalContent;
        this.reuseProperty = reuseProperty;
        this.reuseDocType = reuseDocType;
    }

    /**
     * @return whether or not external content is copied.
     */
    public boolean getCopyExternalContent() {
        return this.copyExternalContent;
    }

    /**
     * @return whether or not property templates are reused.
     */
    public boolean getReuseProperty() {
        return this.reuseProperty;
    }

    /**
     * @return whether or not document classes are reused.
     */
    public boolean getReuseDocType() {
        return this.reuseDocType;
    }

    /**
     * Copies the given Solution.
     *
     * @param objectStore
     *            The ObjectStoreReference
     * @param originalSolutionName
     *            The original Solution Name
     * @param newSolutionName
     *            The new Solution Name
     * @param newPrefix
     *            The new Solution prefix
     * @param newDescription
     *            The new Solution description
     * @param ignorePreValidation
     *            whether or not to ignore pre validation
     * @param ignorePostValidation
     *            whether or not to ignore post validation
     */
    public void copySolution(ObjectStoreReference objectStore, String originalSolutionName, String newSolutionName, String newPrefix, String newDescription,
            boolean ignorePreValidation, boolean ignorePostValidation) {

        // No preserveIds argument here: the value is read from the source folder's
        // CmAcmPreserveIdentifier property.
        executeCopyOperation(objectStore, originalSolutionName, newSolutionName, newPrefix, newDescription, OperationType.COPY_SOLUTION, null,
                ignorePreValidation, ignorePostValidation);
    }

    /**
     * Creates a Solution from the given Template.
     *
     * @param objectStore
     *            The ObjectStoreReference
     * @param originalSolutionName
     *            The original Solution Name
     * @param newSolutionName
     *            The new Solution Name
     * @param newPrefix
     *            The new Solution prefix
     * @param newDescription
     *            The new Solution description
     * @param projectAreaName
     *            The name of the target project
     * @param ignorePreValidation
     *            whether or not to ignore pre validation
     * @param ignorePostValidation
     *            whether or not to ignore post validation
     */
    public void copySolutionFromTemplate(ObjectStoreReference objectStore, String originalSolutionName, String newSolutionName, String newPrefix,
            String newDescription, String projectAreaName, boolean ignorePreValidation, boolean ignorePostValidation) {

        executeCopyOperation(objectStore, originalSolutionName, newSolutionName, newPrefix, newDescription, OperationType.CREATE_FROM_TEMPLATE,
                projectAreaName, ignorePreValidation, ignorePostValidation);
    }

    /**
     * Creates a Solution from the given Template with optionally maintaining the template identifiers in the new Solution.
     *
     * @param objectStore
     *            The ObjectStoreReference
     * @param originalSolutionName
     *            The original Solution Name
     * @param newSolutionName
     *            The new Solution Name
     * @param newPrefix
     *            The new Solution prefix
     * @param newDescription
     *            The new Solution description
     * @param projectAreaName
     *            The name of the target project
     * @param ignorePreValidation
     *            whether or not to ignore pre validation
     * @param ignorePostValidation
     *            whether or not to ignore post validation
     * @param preserveIds
     *            whether or not to preserve the template identifiers in the new Solution
     */
    public void copySolutionFromTemplate(ObjectStoreReference objectStore, String originalSolutionName, String newSolutionName, String newPrefix,
            String newDescription, String projectAreaName, boolean ignorePreValidation, boolean ignorePostValidation, boolean preserveIds) {

        // An explicit preserveIds here takes the place of the folder's CmAcmPreserveIdentifier
        // value.
        executeCopyOperation(objectStore, originalSolutionName, newSolutionName, newPrefix, newDescription, OperationType.CREATE_FROM_TEMPLATE,
                projectAreaName, ignorePreValidation, ignorePostValidation, preserveIds);
    }

    /**
     * Converts the given Solution to a Template
     *
     * @param objectStore
     *            The ObjectStoreReference
     * @param solutionName
     *            The original Solution Name
     * @param preserveIds
     *            whether to preserve the solution identifiers in the new Template
     */
    public void convertSolutionToTemplate(ObjectStoreReference objectStore, String solutionName, boolean preserveIds) {
        // Validation errors are not ignored by default.
        convertSolutionToTemplate(objectStore, solutionName, preserveIds, false);
    }

    /**
     * Converts the given Solution to a Template
     *
     * @param objectStore
     *            The ObjectStoreReference
     * @param solutionName
     *            The original Solution Name
     * @param preserveIds
     *            whether to preserve the solution identifiers in the new Template
     * @param ignoreValidation
     *            whether or not to ignore the validation errors
     */
    public void convertSolutionToTemplate(ObjectStoreReference objectStore, String solutionName, boolean preserveIds, boolean ignoreValidation) {
        SolutionBuilder solPromoter = new SolutionBuilder(objectStore, solutionName, this);
        // Initiation, which takes the validation flag, runs before the folder is moved.
        solPromoter.initiateConvertSolution(ignoreValidation);
        solPromoter.moveSolutionFolderToTemplate(preserveIds);
    }

    /**
     * Converts the given Template to a Solution.
     *
     * @param objectStore
     *            The ObjectStoreReference
     * @param templateName
     *            The original Template Name
     * @param projectAreaName
     *            The name of the target project
     */
    public void convertTemplateToSolution(ObjectStoreReference objectStore, String templateName, String projectAreaName) {
        SolutionBuilder solutionBuilder = new SolutionBuilder(objectStore, templateName, this);
        // Initiation runs before the template folder is moved into the project area.
        solutionBuilder.initiateConvertTemplate();
        solutionBuilder.moveTemplateFolderToSolution(projectAreaName);
    }

    /**
     * Executes the Solution copy operation.
     *
     */
    private void executeCopyOperation(ObjectStoreReference objectStore, String originalSolutionName, String newSolutionName, String newPrefix, String newDescription,
            OperationType opType, String projectAreaName, boolean ignorePreValidation, boolean ignorePostValidation) {
        
        // If the CmAcmPreserveIdentifier property of the Solution / Template is true, then preserve the ID's.
        Folder solutionFolder = fetchSolutionFolder(originalSolutionName, objectStore, opType);
        // The folder is fetched here only to read the flag; the overload below fetches it again
        // from the same path.
        boolean preserveIds = getPreserveIds(solutionFolder);
        executeCopyOperation(objectStore, originalSolutionName, newSolutionName, newPrefix, newDescription, opType, projectAreaName, ignorePreValidation,
                ignorePostValidation, preserveIds);
    }

    private void executeCopyOperation(ObjectStoreReference objectStore, String originalSolutionName, String newSolutionName, String newPrefix, String newDescription,
            OperationType opType, String projectAreaName, boolean ignorePreValidation, boolean ignorePostValidation, boolean preserveIds) {
        // Get the Solution / Template's Integration type
        Folder solutionFolder = fetchSolutionFolder(originalSolutionName, objectStore, opType);
        // Read before the builder starts, because both initiateCopy and commitCopy take it.
        IntegrationType integrationType = getIntegrationtype(solutionFolder);

        // Executes the Solution Copy Operation.
        SolutionBuilder solCopier = new SolutionBuilder(objectStore, originalSolutionName, this);
        // The steps must run in this order: initiate with pre-validation, copy, optional
        // post-validation, then commit.
        solCopier.initiateCopy(newSolutionName, newPrefix, newDescription, opType, integrationType, projectAreaName, ignorePreValidation);
        solCopier.copy(opType, preserveIds, projectAreaName);
        if (!ignorePostValidation) {
            solCopier.postValidate(projectAreaName);
        }
        // Commit runs last, with the same preserveIds that was passed to copy.
        solCopier.commitCopy(projectAreaName, preserveIds, integrationType);
    }

    /**
     * Get the value for CmAcmPreserveIdentifier for this Solution or Template.
     *
     * @param solutionFolder
     * @return True if the Solution / Template has its CmAcmPreserveIdentifier property set to True.
     */
    private boolean getPreserveIds(Folder solutionFolder) {
        // Boxed so that a present property with a null value can be caught. An absent or null
        // property both yield false.
        Boolean preserveIds = false;
        Properties properties = solutionFolder.getProperties();
        if (properties.isPropertyPresent("CmAcmPreserveIdentifier")) {
            preserveIds = properties.getBooleanValue("CmAcmPreserveIdentifier");
            if (preserveIds == null) {
                preserveIds = false;
            }
        } else {
            preserveIds = false;
        }
        return preserveIds;
    }

    /**
     * Get the value for CmAcmIntegrationType for this Solution or Template.
     *
     * @param solutionFolder
     * @return the integration type, or IntegrationType.P8 if not set.
     */
    private IntegrationType getIntegrationtype(Folder solutionFolder) {
        IntegrationType integrationType = IntegrationType.P8;
        Properties properties = solutionFolder.getProperties();
        try {
            // Unboxing a null Integer into int throws NullPointerException, which the catch below
            // turns into the P8 default.
            int integrationTypeInt = properties.getInteger32Value("CmAcmIntegrationType");
            integrationType = IntegrationType.fromIntValue(integrationTypeInt);
        } catch (NullPointerException e) {
            // CmAcmIntegrationType is null or not present.
        }
        return integrationType;
    }

    private Folder fetchSolutionFolder(String solutionName, ObjectStoreReference objectStore, OperationType opType) {
        String initialPath;
        // Only CREATE_FROM_TEMPLATE reads from the templates folder; every other operation type
        // reads from Solutions. For solution "Claims" with COPY_SOLUTION the path is "/IBM Case
        // Manager/Solutions/Claims".
        if (opType.equals(OperationType.CREATE_FROM_TEMPLATE)) {
            initialPath = "/IBM Case Manager/Solution Templates";
        } else {
            initialPath = "/IBM Case Manager/Solutions";
        }

        String folderPath = initialPath + "/" + solutionName;
        FolderReference solutionFolderRef = new FolderReference(objectStore, folderPath);
        Folder solutionFolder = null;
        try {
            solutionFolder = solutionFolderRef.fetchOptionalCEObject();
        } catch (EngineRuntimeException ere) {
            // This code is reported as an invalid object store. A null folder is handled
            // separately below as SOLUTION_FOLDER_NOT_FOUND.
            if (ere.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND) {
                throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0233E.INVALID_OBJECT_STORE", ere, ErrorCategory.OBJECT_STORE_NOT_FOUND,
                        new Object[] {objectStore.getObjectStoreIdentity()});
            } else {
                // Other engine errors propagate unchanged.
                throw ere;
            }
        }

        if (solutionFolder == null) {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0282E.SOLUTION_FOLDER_NOT_FOUND", ErrorCategory.SOLUTION_FOLDER_NOT_FOUND,
                    new Object[] {folderPath});
        }
        return solutionFolder;
    }

    /**
     * Static, so a prefix can be checked without an object store or an existing solution.
     */
    public static void validateNewPrefix(String newPrefix) {
        SolutionBuilder.validateNewPrefix(newPrefix);
    }

    /**
     * Validates the new solution name.
     * 
     * @param objectStore
     *            the object store
     * @param originalSolutionName
     *            the existing solution name
     * @param newSolutionName
     *            the new solution name
     * @param isFromTemplate
     *            whether or not it is from the template
     */
    public void validateNewSolutionName(ObjectStoreReference objectStore, String originalSolutionName, String newSolutionName, boolean isFromTemplate) {
        // A builder is created here only to run the name check.
        SolutionBuilder sb = new SolutionBuilder(objectStore, originalSolutionName, this);
        sb.validateNewSolutionName(newSolutionName, isFromTemplate);
    }
}
