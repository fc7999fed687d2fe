package com.ibm.casemgmt.intgimpl;

/**
 * Helper that calculates path names for rooted objects.
 *
 */
public final class CEPathHelper
{
    /**
     * Get the pathname to a solution deployment folder.
     * @param solutionName
     * @return folder path
     */
    public static String solutionPathName(String solutionName)
    {
        // Root of every solution path. For "S" this gives "/IBM Case Manager/Solution
        // Deployments/S", so the solution name is path element 3.
        return ("/IBM Case Manager/Solution Deployments/" + solutionName);
    }

    /**
     * Get the pathname to a case type folder.
     * @param solutionName
     * @param caseTypeName
     * @return folder path
     */
    public static String caseTypePathName(String solutionName, String caseTypeName)
    {
        // For "S" and "CT" this gives "/IBM Case Manager/Solution Deployments/S/Case Types/CT".
        StringBuilder path = new StringBuilder(solutionPathName(solutionName))
                .append("/")
                .append("Case Types")
                .append("/")
                .append(caseTypeName);
        return path.toString();
    }
    
    /**
     * Gets pathname to cases folder underneath actual case pathname.
     * @param casePathName
     * @return folder path
     */
    public static final String casesPathName(String casePathName)
    {
        // Inputs are not trimmed, so a trailing "/" on casePathName produces "//".
        StringBuilder path = new StringBuilder(casePathName)
                .append("/")
                .append("Cases");
        return (path.toString());
    }

    /**
     * Gets pathname to case structure folder underneath actual case pathname.
     * @param casePathName
     * @return folder path
     */
    public static final String caseStructurePathName(String casePathName) {
        StringBuilder path = new StringBuilder(casePathName)
                .append("/")
                .append("CaseStructure");
        return (path.toString());
    }
    
    /**
     * Gets pathname to a specific case's SSF folder underneath the given parent path.
     * @param parentPath
     * @param name
     * @return folder path
     */
    public static final String caseSSFPathName(String parentPath, String name) {
        // name is appended as is; a name containing "/" adds extra path levels.
        StringBuilder path = new StringBuilder(parentPath)
                .append("/")
                .append(name);
        return (path.toString());
    }

    /**
     * Get the folder path name for a given CM connection definition.
     * @param connectionDefinitionName - Name of connection definition
     * @return - Path name of the connection definition.
     */
    public static String connectionDefinitionPathName(String connectionDefinitionName) {
        // Equals connectionDefinitionFolderPath() + "/" + name; the two must stay in sync.
        return ("/IBM Case Manager/Connection Definitions/" + connectionDefinitionName);
    }
    
    /**
     * Get the pathname to a connection definition folder.
     * @return folder path
     */
    public static String connectionDefinitionFolderPath()
    {
        return ("/IBM Case Manager/Connection Definitions");
    }

    /**
     * Gets the path to the document for the solution definition.
     * @param solutionDefinitionName
     * @return path
     */
    public static String solutionDefinitionPathName(String solutionDefinitionName)
    {
        // For "S" this gives "/IBM Case Manager/Solutions/S/Solution Definition".
        StringBuilder path = new StringBuilder("/IBM Case Manager/Solutions/")
                .append(solutionDefinitionName)
                .append("/")
                .append("Solution Definition");
        return (path.toString());
    }

    /**
     * Gets the folder path for the configuration data for the PE - owned component.
     * @param solutionDefinitionName
     * @return folder path
     */
    public static String PEConfigurationPathName(String solutionDefinitionName)
    {
        StringBuilder path = new StringBuilder("/IBM Case Manager/Solutions/")
                .append(solutionDefinitionName)
                .append("/")
                .append("PE Configuration");
        return (path.toString());
    }

    /**
     * Gets the folder path for the workflow definitions.
     * @param solutionDefinitionName
     * @return folder path
     */
    public static String workflowDefinitionPathName(String solutionDefinitionName)
    {
        StringBuilder path = new StringBuilder("/IBM Case Manager/Solutions/")
                .append(solutionDefinitionName)
                .append("/")
                .append("Solution Workflow Collection");
        return (path.toString());
    }

}
