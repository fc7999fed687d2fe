/*
 * Reports a fixed set of repository capabilities: every getter returns a constant and the class
 * holds no state, so each instance answers the same way. Property queries with and, or, not, like,
 * grouping, nesting and wildcards are supported, and content classes can be listed and queried.
 * Full-text search, folders, versioning, content creation or change, check-in and multipart
 * content are all reported as unsupported.
 */
package com.ibm.ecm.util.od;

/**
 * Describes the capabilities of an OD repository
 */
public class ODRepositoryProfile 
{
	
	// Constructor
	public ODRepositoryProfile()
	{
	}
	
	// Capabilities
	public boolean getCanQuery()
	{
		// Properties may be queried, but no query may combine properties with full text.
		return true;
	}
	
	public boolean getCanQueryProperties()
	{
		return true;
	}
	
	public boolean getCanQueryFullText()
	{
		return false;
	}
	
	public boolean getCanQueryPropertiesAndFullText()
	{
		return false;
	}
	
	public boolean getCanQueryPropertiesAnd()
	{
		return true;
	}
	
	public boolean getCanQueryPropertiesOr()
	{
		return true;
	}
	
	public boolean getCanQueryPropertiesLike()
	{
		return true;
	}
	
	public boolean getCanQueryPropertiesNot()
	{
		return true;
	}
	
	public boolean getCanQueryPropertiesGrouping()
	{
		return true;
	}
	
	public boolean getCanQueryPropertiesNestedGrouping()
	{
		return true;
	}
	
	/**
	 * Every full-text capability, wildcards included, answers false, in line with
	 * getCanQueryFullText.
	 */
	public boolean getCanQueryFullTextWord()
	{
		return false;
	}
	
	public boolean getCanQueryFullTextPhrase()
	{
		return false;
	}
	
	public boolean getCanQueryFullTextAnd()
	{
		return false;
	}
	
	public boolean getCanQueryFullTextOr()
	{
		return false;
	}
	
	public boolean getCanQueryFullTextNot()
	{
		return false;
	}
	
	public boolean getCanQueryFullTextGrouping()
	{
		return false;
	}
	
	public boolean getCanQueryFullTextNestedGrouping()
	{
		return false;
	}
	
	public boolean getCanQueryContentClass()
	{
		return true;
	}
	
	public boolean getCanQueryContainingFolder()
	{
		return false;
	}
	
	public boolean getCanQueryMaxRecords()
	{
		return true;
	}
	
	public boolean getCanQueryFullTextSingleWildcard()
	{
		return false;
	}
	
	public boolean getCanQueryFullTextMultiWildcard()
	{
		return false;
	}
	
	/**
	 * Wildcards are reported only for property queries.
	 */
	public boolean getCanQueryPropertiesSingleWildcard()
	{
		return true;
	}
	
	public boolean getCanQueryPropertiesMultiWildcard()
	{
		return true;
	}
	
	// Directory Capabilities
	public boolean getCanUpdatePasswords()
	{
		// Passwords can be updated even though users and groups cannot be listed.
		return true;
	}
	
	public boolean getCanListUsers()
	{
		return false;
	}
	
	public boolean getCanListGroups()
	{
		return false;
	}
	
	// Misc Capabilities
	public boolean getUsesContentClasses()
	{
		return true;
	}
	
	public boolean getCanListContentClasses()
	{
		return true;
	}
	
	/**
	 * Every capability from here through getCanListPathsForFolders answers false, covering
	 * folders, versions, pages and any creation, update, deletion or filing of content.
	 */
	public boolean getUsesFolders()
	{
		return false;
	}
	
	public boolean getUsesFolderProperties()
	{
		return false;
	}
	
	public boolean getFoldersUseContentClasses()
	{
		return false;
	}
	
	public boolean getContentOnlyInFolder()
	{
		return false;
	}
	
	public boolean getSupportsSubFolders()
	{
		return false;
	}
	
	public boolean getCanMultiFileContent()
	{
		return false;
	}
	
	public boolean getCanMultiFileFolders()
	{
		return false;
	}
	
	public boolean getUsesVersions()
	{
		return false;
	}
	
	public boolean getUsesPages()
	{
		return false;
	}
	
	public boolean getCanCreateContent()
	{
		return false;
	}
	
	public boolean getCanCreateMultiFileContent()
	{
		return false;
	}
	
	public boolean getFolderRequiredToCreateContent()
	{
		return false;
	}
	
	public boolean getCanUpdateContent()
	{
		return false;
	}
	
	public boolean getCanDeleteContent()
	{
		return false;
	}
	
	public boolean getCanUpdateNativeContent()
	{
		return false;
	}
	
	public boolean getCanFileContent()
	{
		return false;
	}
	
	public boolean getCanUnfileContent()
	{
		return false;
	}
	
	public boolean getCanCreateFolders()
	{
		return false;
	}
	
	public boolean getCanUpdateFolders()
	{
		return false;
	}
	
	public boolean getCanDeleteFolders()
	{
		return false;
	}
	
	public boolean getCanFileFolders()
	{
		return false;
	}
	
	public boolean getCanUnfileFolders()
	{
		return false;
	}
	
	public boolean getCanListFoldersFiledInForContent()
	{
		return false;
	}
	
	public boolean getCanListFoldersFiledInForFolders()
	{
		return false;
	}
	
	public boolean getCanListPathsForFolders()
	{
		return false;
	}
	
	/**
	 * Content is reported as secured, yet neither the simple nor the advanced security model is
	 * reported and content security cannot be updated; folders report no security at all.
	 */
	public boolean getUsesSecurityForContent()
	{
		return true;
	}
	
	public boolean getCanUpdateContentSecurity()
	{
		return false;
	}
	
	public boolean getUsesAdvancedSecurityForContent()
	{
		return false;
	}
	
	public boolean getUsesSimpleSecurityForContent()
	{
		return false;
	}
	
	public boolean getUsesSecurityForFolders()
	{
		return false;
	}
	
	public boolean getCanUpdateFolderSecurity()
	{
		return false;
	}
	
	public boolean getUsesAdvancedSecurityForFolders()
	{
		return false;
	}
	
	public boolean getUsesSimpleSecurityForFolders()
	{
		return false;
	}
	
	public boolean getCanCheckinAndCheckout()
	{
		return false;
	}
	
	public boolean getCheckinRequiredToUpdate()
	{
		return false;
	}
	
	public boolean getCheckinRequiredToUpdateNativeContent()
	{
		return false;
	}
	
	public boolean getCanCancelCheckout()
	{
		return false;
	}
	
	public boolean getUsesMultipartContent()
	{
		return false;
	}
	
	public boolean getCanSetMultiPart()
	{
		return false;
	}
	
	public boolean getCanAddMultiPart()
	{
		return false;
	}
	
	public boolean getCanRemoveMultiPart()
	{
		return false;
	}
	
	/**
	 * Always -1, not a positive count, even though getCanQueryMaxRecords reports true.
	 */
	public int getQueryMaxRecords()
	{
		return -1;
	}
	
	public boolean getSupportsAnnotations()
	{
		return false;
	}
	
	public boolean getUsesMimeTypes()
	{
		return true;
	}
	
	/**
	 * Returns null rather than an empty array, so a caller that loops over these types must check
	 * for null first.
	 */
	public int[] getSupportedAnnotationTypes()
	{
		return null;
	}
	
	public boolean getUsesRelevancyScores()
	{
		return false;
	}
	
	public boolean getCanDeleteOnlyEmptyFolders()
	{
		return false;
	}
	
	  public boolean getCanModifyContentClassOnContent()
	  {
	    return false;
	  }
	  
	  /**
	   * Content queries are reported as needing an item class, which matches the content-class
	   * capabilities above.
	   */
	  public boolean getDoesContentQueryRequireItemClass()
	  {
	    return true;
	  }
	
}
