package com.ibm.ecm.util.p8;

/**
 * These properties define the generic capabilities of the underlying repository.
 * This particular implementation is for the P8 content repository that currently has fairly fixed capabilities. 
 */
public class P8RepositoryProfile
{

    /* ////////////  Search properties */
    public boolean getCanQuery()
    {
        // Every getter returns a constant, so the profile holds no state and any instance answers
        // the same way.
        return true;
    }

    /* ///  Property values */
    public boolean getCanQueryProperties()
    {
        return true;
    }

    /**
     * Full-text search is off, so every full-text capability below also returns false. Keep them
     * consistent if this changes.
     */
    public boolean getCanQueryFullText()
    {
        return false;
    }

    /**
     * This must stay false while getCanQueryFullText is false, because a combined query needs both
     * kinds.
     */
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
    /* Full text values */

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
    /* Other values */

    public boolean getCanQueryContentClass()
    {
        return true;
    }

    public boolean getCanQueryContainingFolder()
    {
        return false;
    }

    /**
     * A caller may set a maximum record count on a query, but the profile imposes none of its own
     * (see getQueryMaxRecords).
     */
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

    public boolean getCanQueryPropertiesSingleWildcard()
    {
        return true;
    }

    public boolean getCanQueryPropertiesMultiWildcard()
    {
        return true;
    }

    public boolean getCanUpdatePasswords()
    {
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

    public boolean getUsesContentClasses()
    {
        return true;    // P8 has content classes
    }

    public boolean getCanListContentClasses()
    {
        return true;    // P8 has content classes
    }

    /**
     * Folders are not used, so every folder flag below (filing, security, subfolders, paths) is
     * false too.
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

    /**
     * This profile allows no create, update, delete or filing of content. Only querying and
     * reading are enabled.
     */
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
     * Content is secured, but no way to change or choose its security is offered: update, advanced
     * and simple are all false.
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
     * @return the maximum number of records that can be returned in a search, or -1 if
     * there is no limit.
     */
    public int getQueryMaxRecords()
    {
        // Callers must test for -1 before using this as a count, or they may treat it as a
        // negative limit.
        return -1; // unlimited
    }

    /**
     * @return supports annotations
     */
    public boolean getSupportsAnnotations()
    {
        return false;
    }

    /**
    * @return true if this repository requires a mimetype when creating an asset
    */
    public boolean getUsesMimeTypes()
    {
        return true;
    }

    /**
     * @return an array of supported annotation types, or null if none are supported
     */
    public int[] getSupportedAnnotationTypes()
    {
        // This returns null, not an empty array, so callers must null-check before iterating.
        return null;
    }

    /**
     * @return true if this repository has relevancy score for results
     */
    public boolean getUsesRelevancyScores()
    {
        return false;
    }
	
	/**
	 * @return true if this repository supports deleting only empty folders.
	 */
	public boolean getCanDeleteOnlyEmptyFolders() {
		return false;
	}
	
	/**
     * @return true when the content class of the content can be modified 
     * after the content has been created.
     */
	public boolean getCanModifyContentClassOnContent()
	{
		return false;
	}

    /**
     * @return flag whether a content query requires a item class to be specified
     *  (default is true)
     */
    public boolean getDoesContentQueryRequireItemClass()
    {
        // This pairs with getUsesContentClasses: a content query must name a class.
        return true;
    }
    
 }
