package com.ibm.casemgmt.intgimpl;

import com.filenet.api.util.Id;

/**
 * Content engine names and ids shared by the deployment and the runtime code.
 */
public final class CEConstants
{
	/** Class id of CmAcmDeployedSolution. */
	public static final Id DEPLOYED_SOLUTION_CLASS_ID = new Id("{5C1E3A52-7F0B-4B8E-9A61-2D4C8E0F1A01}");

	/** Class id of CmAcmCaseTypeSubfolder. */
	public static final Id CASE_TYPE_SUBFOLDER_CLASS_ID = new Id("{5C1E3A52-7F0B-4B8E-9A61-2D4C8E0F1A02}");

	/** Class id of CmAcmDeployedCaseType. */
	public static final Id DEPLOYED_CASE_TYPE_CLASS_ID = new Id("{5C1E3A52-7F0B-4B8E-9A61-2D4C8E0F1A03}");

	private static final String DYNAMIC_TASK_CLASS_INFIX = "_DT";
	private static final String DYNAMIC_TASK_DISPLAY_SUFFIX = " Dynamic Task";

	private CEConstants()
	{
	}

	/**
	 * Symbolic name of the dynamic task class of a case type: the case type symbolic name, "_DT"
	 * and the first eight hex digits of the case type class id. The id may be given with or
	 * without braces and in either case; the same class name results.
	 */
	public static String dynamicTaskClassSymbolicName(String caseTypeSymbolicName, String caseTypeGuid)
	{
		String hex = caseTypeGuid == null ? "" : caseTypeGuid.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
		if (hex.length() > 8)
			hex = hex.substring(0, 8);
		return caseTypeSymbolicName + DYNAMIC_TASK_CLASS_INFIX + hex;
	}

	/**
	 * Display name of the dynamic task class of a case type.
	 */
	public static String dynamicTaskClassDisplayName(String caseTypeDisplayName)
	{
		return caseTypeDisplayName + DYNAMIC_TASK_DISPLAY_SUFFIX;
	}
}
