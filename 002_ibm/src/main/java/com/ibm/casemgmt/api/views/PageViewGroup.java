package com.ibm.casemgmt.api.views;

import com.ibm.casemgmt.api.constants.CaseViewType;
import com.ibm.casemgmt.intgimpl.targetos.CaseConfiguration;

import java.util.List;
import java.util.Locale;

/**
 * The PageViewGroup class provides methods to get information about group implementations of
 * a particular page view type implementation.
 *
 */
public final class PageViewGroup {

    /**
     * The solution and case type names are kept only for resolving the localized name.
     */
    private final String solutionName;
    private final String caseTypeName;
    private final CaseConfiguration.UnmodifiablePageViewTypeGroup pageViewTypeGroup;

    // Only classes in this package are allowed to create instances of this class.
    PageViewGroup(String solutionName, String caseTypeName, CaseConfiguration.UnmodifiablePageViewTypeGroup cfgGroup) {
        this.solutionName = solutionName;
        this.caseTypeName = caseTypeName;
        this.pageViewTypeGroup = cfgGroup;
    }

    /**
     * Gets the list of properties that are categorized under this group.
     * @return the list of properties
     */
    public List<String> getProperties() {
        return pageViewTypeGroup.getProperties();
    }

    /**
     * Gets the setting for the initial open/close state of the group. Returns
     * {@code true} to indicate the group is initially expanded or {@code false}
     * to indicate collapsed.
     * @return the initial open state
     */
    public boolean getInitialOpenState() {
        // The group's open state comes from the configuration's boolean form of its setting.
        return pageViewTypeGroup.getInitialOpenStateBoolean();
    }

    /**
     * Gets the name of the group implementation. Note that this is not a display name.
     * @return the group implementation name
     */
    public String getName() {
        return pageViewTypeGroup.getName();
    }

    /**
     * Gets the localized display name for the group.
     * @param locale the locale identifier
     * @return the localized display name
     */
    public String getLocalizedName(Locale locale) {
        // Argument order here is case type then solution, the reverse of the constructor, so the
        // two strings must not be swapped.
        return pageViewTypeGroup.getLocalizedName(caseTypeName, solutionName, locale);
    }

    /**
     * Gets the declared view page group type.
     * @return the view page group type
     */
    public CaseViewType getType() {
        return pageViewTypeGroup.getType();
    }
}
