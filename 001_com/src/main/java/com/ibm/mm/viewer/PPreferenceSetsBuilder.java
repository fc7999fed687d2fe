/*
 * Builds a Swing tree of preference pages from viewer configuration properties.
 * createPreferenceTree reads a comma-separated category list, keeps only annotation, general and
 * custom, and passes each to createCategory. createCategory uses the "preference.<category>" and
 * "preference.<category>.elements" keys to decide whether the category node holds a parent panel,
 * plain child pages, or both. getPreferenceSetFor turns each page name into a preference set:
 * elements inside a parent panel get createView(0L), while standalone child pages and the parent
 * panel itself get 3L. Custom sets are fetched ready-made from the viewer's customPreferenceSets
 * instead of being constructed here.
 */
package com.ibm.mm.viewer;

import com.ibm.mm.viewer.annotation.CMBArrowAnnotation;
import com.ibm.mm.viewer.annotation.CMBCircleAnnotation;
import com.ibm.mm.viewer.annotation.CMBHighlightAnnotation;
import com.ibm.mm.viewer.annotation.CMBLineAnnotation;
import com.ibm.mm.viewer.annotation.CMBNoteAnnotation;
import com.ibm.mm.viewer.annotation.CMBPenAnnotation;
import com.ibm.mm.viewer.annotation.CMBRectAnnotation;
import com.ibm.mm.viewer.annotation.CMBStampAnnotation;
import com.ibm.mm.viewer.annotation.CMBTextAnnotation;

import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.tree.DefaultMutableTreeNode;

class PPreferenceSetsBuilder {
	
	private static final String copyright = "Licensed Materials - Property of Sample Vendor\n" + 
											"\ufffd Copyright Sample Vendor Corp.  1998, 2006.  All Rights Reserved.\n" +
											"US Government Users Restricted Rights -\n" +
											"Use, duplication or disclosure restricted by GSA ADP Schedule\n" +
											"Contract with Sample Vendor Corporation\n";
	
	/**
	 * StringTokenizer treats this as a delimiter character, so empty entries such as ",," are
	 * skipped. Surrounding spaces are kept, so " general" will not match any name.
	 */
	private static final String VIEWER_CONFIG_DELIM = ",";
	
	/**
	 * Returns null only when properties is null. Otherwise it returns the "Root" node, which may
	 * have no children if the key is missing or holds no recognized names. For example,
	 * "general,foo,custom" yields two category nodes, because foo is silently skipped. A repeated
	 * name adds a second node for the same category.
	 */
	static DefaultMutableTreeNode createPreferenceTree(Properties properties, CMBGenericDocViewer viewer){
		DefaultMutableTreeNode top = new DefaultMutableTreeNode("Root");
		DefaultMutableTreeNode category = null;
		
		if(properties == null) {
            System.out.println(PViewerUtilities.getMessage("DocumentViewer.configPropertiesNotSet"));
            return null;
        }
		
		String categories = properties.getProperty("preference.elements");
		
		if (categories != null) {
			StringTokenizer tokCategory = new StringTokenizer(categories, VIEWER_CONFIG_DELIM);
			while(tokCategory.hasMoreTokens()) {
				String categoryName = tokCategory.nextToken();
				if(	categoryName.equalsIgnoreCase("annotation") ||
					categoryName.equalsIgnoreCase("general") ||
					categoryName.equalsIgnoreCase("custom")) {
						createCategory(top, categoryName, properties, viewer);
				}
			}
		}
		return top;
	}
	
	/**
	 * Four cases. With neither key, only a message is printed. With only the parent key, the node
	 * holds a parent panel. With only the elements key, the node is a title string with child
	 * pages. With both keys, the node holds the parent panel and also has child pages. For
	 * example, preference.general=ps.general.common and preference.general.elements=ps.printing
	 * gives a parent panel built from the common set, with a printing child page.
	 */
	static void createCategory(DefaultMutableTreeNode top, String categoryName, Properties properties, CMBGenericDocViewer viewer) {
		DefaultMutableTreeNode category = null;
		
		String parentElements = properties.getProperty("preference." + categoryName);
		String childElements = properties.getProperty("preference." + categoryName + ".elements");
		
		if (childElements == null) {
			// There are no Child Elements, so a parent element is required
			if(parentElements == null) {
				System.out.println(PViewerUtilities.getMessage("DocumentViewer.InvalidPropertyValue", new Object[] {"preference." + categoryName }));
			} else {
				// Create Parent Category with panel
				PParentPreferenceSet parentSet = new PParentPreferenceSet("preference.set." + categoryName + ".title", viewer);
				parentSet.viewer = viewer;
				category = new DefaultMutableTreeNode(parentSet);
				top.add(category);
				// The node is added to the tree before its elements are filled in. The panel's
				// view is only built at the end of addParentElements.
				addParentElements(categoryName, parentSet, parentElements, viewer);
			}
		} else { // Childelements != null
			if (parentElements == null) { // Parent panel won't exist. Create the category with its child pages only.
				// Without a parent panel, the node's user object is the localized title string
				// rather than a preference set.
				category = new DefaultMutableTreeNode(PViewerUtilities.getMessage("preference.set." + categoryName + ".title"));
				top.add(category);
				createCategoryWithChildren(categoryName, category, childElements, viewer);
			} else {
				// create Parent panel, then add the child pages
				PParentPreferenceSet parentSet = new PParentPreferenceSet("preference.set." + categoryName + ".title", viewer);
				parentSet.viewer = viewer;
				category = new DefaultMutableTreeNode(parentSet);
				top.add(category);
				addParentElements(categoryName, parentSet, parentElements, viewer);
				createCategoryWithChildren(categoryName, category, childElements, viewer);
			}
		}
		
	}
	
	/**
	 * Each token becomes one child node. An unrecognized page name still adds a node, with a null
	 * user object.
	 */
	static void createCategoryWithChildren(String categoryName, DefaultMutableTreeNode category, String pages, CMBGenericDocViewer viewer) {
		
		StringTokenizer tokPages = new StringTokenizer(pages, VIEWER_CONFIG_DELIM);
		CMBPreferenceSet ps = null;
		DefaultMutableTreeNode page = null;
		
		while(tokPages.hasMoreTokens()) {
			String pageName= tokPages.nextToken();
			ps = getPreferenceSetFor(categoryName, pageName, 3L, viewer);
			page = new DefaultMutableTreeNode(ps);
			category.add(page);
		}
		
	}
	
	/**
	 * Elements are built with flags 0L and added in list order. createView(3L) on the parent runs
	 * only after every element has been added. An unrecognized name passes null to
	 * addChildPreferenceSet.
	 */
	static void addParentElements(String categoryName, PParentPreferenceSet parentSet, String elements,  CMBGenericDocViewer viewer) {
		StringTokenizer tokElements = new StringTokenizer(elements, VIEWER_CONFIG_DELIM);
		CMBPreferenceSet elementSet = null;
		while(tokElements.hasMoreTokens()) {
			String elementName= tokElements.nextToken();
			elementSet = getPreferenceSetFor(categoryName, elementName, 0L, viewer);
			parentSet.addChildPreferenceSet(elementSet);
		}
		
		parentSet.createView(3L);
		
	}
	
	/**
	 * Names are compared ignoring case. Returns null for an unknown category or an unknown page
	 * within a known one.
	 */
	static CMBPreferenceSet getPreferenceSetFor(String categoryName, String pageName, long buttonFlags, CMBGenericDocViewer viewer) {
		CMBPreferenceSet ps = null;
		
		if (categoryName.equalsIgnoreCase("general")) {
			// This is a separate if rather than part of the chain below. For "ps.general.common"
			// none of the later branches match, so ps keeps the common set.
			if(		pageName.equalsIgnoreCase("ps.general.common")) {
				ps = new PPreferenceSetGeneralCommon(pageName, "preference.set.general.title", viewer);
			}
			if (pageName.equalsIgnoreCase("ps.document")){
				ps = new PPreferenceSetGeneralDocument(pageName, "preference.set.document.title", viewer);
			} else if (pageName.equalsIgnoreCase("ps.toolbars")){
				ps = new PPreferenceSetGeneralToolbars(pageName, "preference.set.toolbars.title", viewer);
			} else if (pageName.equalsIgnoreCase("ps.thumbnails")) {
				ps = new PPreferenceSetGeneralThumbnails(pageName, "preference.set.thumbnails.title", viewer);
			} else if (pageName.equalsIgnoreCase("ps.printing")) {
				ps = new PPreferenceSetPrinting(pageName, "preference.set.printing.title", viewer);
			} else if (pageName.equalsIgnoreCase("ps.appearance.doc.indicator")) {
				ps = new PPreferenceSetAppearanceDocIndicator(pageName, "preference.set.appearance.doc.indicator.title", viewer);
			}
			
			// The view is created here with the caller's flags, so callers receive sets that are
			// already built.
			if (ps != null)
			{
				((PPreferenceSet)ps).createView(buttonFlags);
			}
		} else if (categoryName.equalsIgnoreCase("annotation")) {
			if (pageName.equalsIgnoreCase("ps.arrow")) {
				ps = new PPreferenceSetAnnotation(pageName, "preference.item.arrow", viewer, new CMBArrowAnnotation());
			} else if (pageName.equalsIgnoreCase("ps.circle")) {
				ps = new PPreferenceSetAnnotation(pageName, "preference.item.circle", viewer, new CMBCircleAnnotation());
			} else if (pageName.equalsIgnoreCase("ps.highlight")) {
				ps = new PPreferenceSetAnnotation(pageName, "preference.item.highlight", viewer, new CMBHighlightAnnotation());
			} else if (pageName.equalsIgnoreCase("ps.line")) {
				ps = new PPreferenceSetAnnotation(pageName, "preference.item.line", viewer, new CMBLineAnnotation());
			} else if (pageName.equalsIgnoreCase("ps.note")) {
				ps = new PPreferenceSetAnnotation(pageName, "preference.item.note", viewer, new CMBNoteAnnotation());
			} else if (pageName.equalsIgnoreCase("ps.pen")) {
				ps = new PPreferenceSetAnnotation(pageName, "preference.item.pen", viewer, new CMBPenAnnotation());
			} else if (pageName.equalsIgnoreCase("ps.rectangle")) {
				ps = new PPreferenceSetAnnotation(pageName, "preference.item.rectangle", viewer, new CMBRectAnnotation());
			} else if (pageName.equalsIgnoreCase("ps.text")) {
				ps = new PPreferenceSetAnnotation(pageName, "preference.item.text", viewer, new CMBTextAnnotation());
			} else if(pageName.equalsIgnoreCase("ps.stamp")){
				ps = new PPreferenceSetAnnotation(pageName, "preference.item.stamp", viewer, new CMBStampAnnotation());
			} else if (pageName.equalsIgnoreCase("ps.annotation.common")) {
				ps = new PPreferenceSetAnnotationCommon(pageName, "preference.set.annotation.title", viewer);
			}
			
			if (ps != null)
			{
				((PPreferenceSet)ps).createView(buttonFlags);
			}
		} else if(categoryName.equalsIgnoreCase("custom")) {
			// Custom sets are not given a view here, so buttonFlags has no effect for them. The
			// cast requires the stored object to be a CMBPreferenceSet.
			ps = (CMBPreferenceSet)viewer.customPreferenceSets.get(pageName);
		}
		
		return ps;
	}
	
}
