package com.ibm.casemgmt.api.views;

import com.ibm.casemgmt.api.constants.CaseViewType;
import com.ibm.casemgmt.intgimpl.apibridge.BridgeExtractor;
import com.ibm.casemgmt.intgimpl.apibridge.BridgeRegistry;
import com.ibm.casemgmt.intgimpl.apibridge.ClassBridge;
import com.ibm.casemgmt.intgimpl.apibridge.InstanceBridge;
import com.ibm.casemgmt.intgimpl.apibridge.views.PageViewClassBridge;
import com.ibm.casemgmt.intgimpl.targetos.CaseConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * The PageView class provides methods to get information about page view type implementations.
 *
 */
public final class PageView {

    /**
     * Wraps an unmodifiable configuration object and never changes after construction, so no
     * instance bridge is needed.
     */
    private final String solutionName;
    private final String caseTypeName;
    private final CaseConfiguration.UnmodifiablePageViewType pageViewType;

    /**
     * These fields are declared above the static block. Static initializers run in textual order,
     * so the extractor is non-null when registered; moving them below would register null.
     */
    private static final BridgeExtractor extractorImpl = new BridgeExtractorImpl();
    private static final PageViewClassBridge classBridgeImpl = new ClassBridgeImpl();

    static {
        // This registers the static bridge implementation this class will use to extract a
        // bridge from the configuration class.
        BridgeRegistry.addExtractor(PageView.class.getName(), extractorImpl);
    }

    // Only the implementation is allowed to create instances of this class.
    PageView(String solutionName, String caseTypeName, CaseConfiguration.UnmodifiablePageViewType cfgPageViewType) {
        this.solutionName = solutionName;
        this.caseTypeName = caseTypeName;
        this.pageViewType = cfgPageViewType;
    }

    /**
     * Gets the page view type.
     * @return the case view type identifier
     */
    public CaseViewType getType() {
        return pageViewType.getType();
    }

    /**
     * Gets the list of properties that are given display priority.
     * @return the list of properties
     */
    public List<String> getProperties() {
        return pageViewType.getProperties();
    }

    /**
     * Gets the case view page group implementations.
     * @return the list of group implementations, or null if there are none
     */
    public List<PageViewGroup> getGroups() {
        // A new list is built on every call. The result is null when the configuration has no
        // group list, and an empty list when that list is empty. Each group gets the solution and
        // case type names for localized lookups.
        List<CaseConfiguration.UnmodifiablePageViewTypeGroup> implGroups = pageViewType.getGroups();
        if (implGroups != null) {
            List<PageViewGroup> groups = new ArrayList<PageViewGroup>();
            for (int i = 0; i < implGroups.size(); i++) {
                PageViewGroup group = new PageViewGroup(solutionName, caseTypeName, implGroups.get(i));
                groups.add(group);
            }
            return groups;
        } else {
            return null;
        }
    }

    private static class BridgeExtractorImpl implements BridgeExtractor {
        @Override
        public ClassBridge getClassBridge() {
            return classBridgeImpl;
        }
        @Override
        public InstanceBridge getInstanceBridge(Object instance) {
            // Not needed...this object is immutable.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Lets code outside this package create instances through the registered bridge, since the
     * constructor is package-private.
     */
    private static class ClassBridgeImpl implements PageViewClassBridge {
        @Override
        public PageView newInstance(String solutionName, String caseTypeName, CaseConfiguration.UnmodifiablePageViewType cfgPageViewType) {
            return new PageView(solutionName, caseTypeName, cfgPageViewType);
        }
    }
}
