/*
 * Builds a theme's stylesheet from a ThemeConfig in two stages and stores it back on that config.
 * compileCSS first writes the config's values as LESS variable declarations ahead of the bundled
 * theme.less text, then compiles that with the LESS engine loaded from the class path. It then
 * appends extra rules whose background images are SVG icons, recoloured to the theme and inlined
 * as base64 data URIs. Every generated rule is scoped under a selector built from the theme's
 * object id. SVG failures are logged and keep the compiled LESS output, while a LESS failure
 * propagates and leaves the config's CSS as it was.
 */
package com.ibm.ecm.configuration.less;

import com.asual.lesscss.LessEngine;
import com.asual.lesscss.LessOptions;
import com.ibm.ecm.configuration.ThemeConfig;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.ColorUtil;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.xml.bind.DatatypeConverter;

/**
 * This will compile the less.js file and the theme.less file into CSS
 */
public class CompileLessCSS {

	/**
	 * Resolved through the class loader, so the path starts at the class-path root; it is handed
	 * to LessOptions as the LESS script the engine runs.
	 */
	private static final String LESS_RHINO_FILE = "com/ibm/ecm/configuration/less/less-rhino-1.7.0.js"; //$NON-NLS-1$
	/**
	 * Also loaded through the class loader; its text follows the generated variable block, and its
	 * path is passed to the compiler as the source location.
	 */
	private static final String LESS_THEME_FILE = "com/ibm/ecm/configuration/less/theme.less"; //$NON-NLS-1$
	
	/**
	 * These SVG names have no leading slash, so readSvgFile resolves them relative to this class's
	 * package, not the class-path root.
	 */
	private static final String NAV_ICON_SVG_FILE = "icnNav.svg"; //$NON-NLS-1$
	private static final String VIEWS_ICON_SVG_FILE = "icnViews.svg"; //$NON-NLS-1$
	private static final String FRAMEWORK_ICON_SVG_FILE = "icnFramework.svg"; //$NON-NLS-1$
	private static final String BANNER_ICON_SVG_FILE = "icnBanner.svg"; //$NON-NLS-1$
	private static final String BANNER_ARROW_SVG_FILE = "bannerArrows.svg"; //$NON-NLS-1$
	private static final String BUTTON_ARROW_SVG_FILE = "buttonArrows.svg"; //$NON-NLS-1$
	
	/**
	 * Fallback base fill for navigation icons when the icon colour is auto, the selected colour is
	 * explicit and the navigation background is default.
	 */
	public static final String DEFAULT_NAV_ICON_COLOR = "#878a8c"; //$NON-NLS-1$
	/**
	 * Selected-icon fill used when the base icon colour is explicit but the selected colour is
	 * default.
	 */
	public static final String DEFAULT_NAV_ICON_SELECTED_COLOR = "#008abf"; //$NON-NLS-1$

	/**
	 * Needs a non-null config. A missing theme.less resource leaves themeJS null, and
	 * getLessSource then throws NullPointerException to the caller. On success the config's CSS
	 * string is replaced wholesale, not merged.
	 */
	public void compileCSS(ThemeConfig themeConfig, Logger.LoggingContext context) throws Exception {
		// One loader finds both LESS resources, so both must sit on this class's class path.
		ClassLoader cl = getClass().getClassLoader();
		// use the less.js file within the class path
		URL lessJS = cl.getResource(LESS_RHINO_FILE);
		URL themeJS = cl.getResource(LESS_THEME_FILE);
		
		LessOptions lessOptions = new LessOptions();
		lessOptions.setCharset("UTF-8"); //$NON-NLS-1$
		lessOptions.setLess(lessJS);
		// The compress flag is read back on the compile call, which keeps the two settings in
		// step.
		lessOptions.setCompress(true);
		lessOptions.setOptimization(-1);
		
		// creates the string from the theme.less
		String themeLess = getLessSource(themeConfig, themeJS);
		// The engine is built only after the source is assembled, so a failure reading theme.less
		// stops before any engine exists.
		LessEngine engine = new LessEngine(lessOptions);

		// compiles the less
		StringBuffer compiledCSS = new StringBuffer();
		// The compiled LESS goes in first so the SVG rules appended after it come later in the
		// stylesheet and, at equal specificity, override matching background images from
		// theme.less.
		compiledCSS.append(engine.compile(themeLess, themeJS.getPath(), lessOptions.isCompress()));
		
		// SVG generation is optional: any exception, including a NullPointerException from a null
		// config value, is logged, and whatever rules were already appended are still stored.
		try {
			generateSvgCss(themeConfig, compiledCSS);
		} catch(Exception exp) {
			Logger.logError(this, "compileCSS", context, "Failed to generate SVG files", exp); //$NON-NLS-1$  //$NON-NLS-2$
		}
		
		// This is the only write to the config, so an exception thrown anywhere before it leaves
		// the previous CSS in place.
		themeConfig.setCssString(compiledCSS.toString());
	}
	
	// gets all the properties that need to be compiled in and builds the less 
	private String getLessSource(ThemeConfig themeConfig, URL themeJS) throws IOException {
		
		// Despite its name, this buffer holds LESS source: one variable declaration per theme
		// property, each ending in a semicolon and newline, placed ahead of theme.less so that
		// file can refer to them. Values are inserted exactly as returned, so a null getter result
		// becomes the text null.
		StringBuffer compiledCSS = new StringBuffer();
		compiledCSS.append("@themeName: ").append(themeConfig.getObjectId()).append(";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		compiledCSS.append("@fontSelection: ").append(themeConfig.getFont()).append(";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		compiledCSS.append("@frameworkBackground: ").append(themeConfig.getFrameworkBackgroundColor()).append(";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		compiledCSS.append("@selected: ").append(themeConfig.getSelectedColor()).append(";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		compiledCSS.append("@globalToolbar: ").append(themeConfig.getGlobalToolbarColor()).append(";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		compiledCSS.append("@linkColor: ").append(themeConfig.getLinkColor()).append(";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		compiledCSS.append("@loginLogo: \"").append(themeConfig.getLoginLogo()).append("\";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		compiledCSS.append("@loginBackground: ").append(themeConfig.getLoginPageBackground()).append(";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		compiledCSS.append("@loginPane: ").append(themeConfig.getLoginPaneBackground()).append(";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		compiledCSS.append("@loginText: ").append(themeConfig.getLoginTextColor()).append(";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		compiledCSS.append("@copyright: \"").append(themeConfig.getCopyrightText()).append("\";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		compiledCSS.append("@bannerColor: ").append(themeConfig.getBannerColor()).append(";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		compiledCSS.append("@bannerLogo: \"").append(themeConfig.getBannerLogo()).append("\";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		compiledCSS.append("@productName: \"").append(themeConfig.getApplicationNameLogo()).append("\";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		compiledCSS.append("@bannerType: \"").append(themeConfig.getBannerType()).append("\";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		compiledCSS.append("@bannerTextIconColor: ").append(themeConfig.getBannerTextIconColor()).append(";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		// The navigation style is fixed to "default" here instead of being read from the config.
		compiledCSS.append("@navigation: \"").append("default").append("\";\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		compiledCSS.append("@navigationBackgroundColor: ").append(themeConfig.getNavigationBackgroundColor()).append(";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		compiledCSS.append("@navigationIcon: ").append(themeConfig.getNavigationIconColor()).append(";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		compiledCSS.append("@navigationSelected: ").append(themeConfig.getNavigationSelectedIconColor()).append(";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		compiledCSS.append("@buttonBackground: ").append(themeConfig.getButtonBackgroundColor()).append(";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		compiledCSS.append("@buttonStyle: \"").append(themeConfig.getButtonStyle()).append("\";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		compiledCSS.append("@buttonTextIconColor: ").append(themeConfig.getButtonTextIconColor()).append(";\n"); //$NON-NLS-1$ //$NON-NLS-2$

		// get the less theme file
		InputStreamReader isr = new InputStreamReader(themeJS.openConnection().getInputStream());
		// Reads the bundled theme.less through its URL connection; the reader is closed in the
		// finally block even when a read fails.
		BufferedReader bf = new BufferedReader(isr);
		
		String line = null;
		try {
			// readLine strips line terminators, so each line is appended directly after the
			// previous one.
			while ((line = bf.readLine()) != null) {
				compiledCSS.append(line);
			}
		} finally {
			bf.close();
		}
		
		// Example: an object id of blue yields a first line @themeName: blue; followed by the
		// other variables and then the theme.less text.
		return compiledCSS.toString();
	}
	
	/**
	 * Appends zero or more CSS rules, each scoped under the theme selector, for four icon groups
	 * decided independently: navigation, views and framework, banner, and button arrows. Each rule
	 * reads an SVG and rewrites its iconBaseColor fill rule (and for navigation,
	 * iconSelectedColor). It then inlines the SVG base64-encoded as a data URI. The strings auto
	 * and default decide whether a group uses a config colour, a colour derived from a background,
	 * or emits no rule.
	 */
	private void generateSvgCss(ThemeConfig themeConfig, StringBuffer compiledCSS) throws IOException {
		// A null config adds nothing to the buffer.
		if (themeConfig != null) {
			
			// Each colour is read once up front; a null one throws at its first equals call, which
			// compileCSS catches and logs.
			String iconNavColor = themeConfig.getNavigationIconColor();
			String iconNavSelectColor = themeConfig.getNavigationSelectedIconColor();
			// View and framework icons take the framework background colour as their fill.
			String viewsIconColor = themeConfig.getFrameworkBackgroundColor();
			String bannerIconColor = themeConfig.getBannerTextIconColor();
			String navigationBackgroundColor = themeConfig.getNavigationBackgroundColor();
			String bannerBackgroundColor = themeConfig.getBannerColor();
			
			// Example: object id blue gives the prefix .oneui.ecm.blue, placed before each icon
			// class in every rule below.
			String selector = ".oneui.ecm." + themeConfig.getObjectId(); //$NON-NLS-1$
			
			// navigation icons
			if (!iconNavColor.equals(("auto"))) { //$NON-NLS-1$

				// First case: an explicit base colour (anything but auto) is used verbatim as the
				// fill, and a default selected colour falls back to
				// DEFAULT_NAV_ICON_SELECTED_COLOR.
				iconNavColor = ".iconBaseColor{fill:" + iconNavColor + ";}"; //$NON-NLS-1$ //$NON-NLS-2$
				
				// is default selected
				if (iconNavSelectColor.equals("default")) { //$NON-NLS-1$
					iconNavSelectColor = DEFAULT_NAV_ICON_SELECTED_COLOR;
				}
				
				iconNavSelectColor = ".iconSelectedColor{fill:" + iconNavSelectColor + ";}"; //$NON-NLS-1$ //$NON-NLS-2$
				
				// Each branch reads its own copy of the SVG, so replacements made for one rule
				// never carry into another.
				String svgContent = readSvgFile(NAV_ICON_SVG_FILE);
				
				// The greedy .* runs to the last ;} on that SVG line, so the class's whole fill
				// declaration is swapped for the new rule; an SVG without such a rule comes out
				// unchanged.
				svgContent = svgContent.replaceAll(".iconBaseColor\\{fill:.*;\\}", iconNavColor); //$NON-NLS-1$
				svgContent = svgContent.replaceAll(".iconSelectedColor\\{fill:.*;\\}", iconNavSelectColor); //$NON-NLS-1$
				
				// Nine launch-icon selectors share one background image, each prefixed by the
				// theme selector and joined by commas into a single rule.
				compiledCSS.append(selector).append(" .workLaunchIcon,").append(selector).append(" .recentActivityLaunchIcon,")	 //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				.append(selector).append(" .favoritesLaunchIcon,").append(selector).append(" .browseLaunchIcon,") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.append(selector).append(" .adminLaunchIcon,").append(selector).append(" .teamspacesLaunchIcon,") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.append(selector).append(" .entryTemplatesLaunchIcon,").append(selector).append(" .searchLaunchIcon,") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.append(selector).append(" .taskLaunchIcon {").append("\tbackground-image: url(\"data:image/svg+xml;base64,") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.append(DatatypeConverter.printBase64Binary(svgContent.getBytes("UTF-8"))).append("\");}"); //$NON-NLS-1$

			} else if (iconNavColor.equals(("auto")) && !iconNavSelectColor.equals("default")) { //$NON-NLS-1$ //$NON-NLS-2$

				// Second case: base colour auto with an explicit selected colour. The base fill is
				// derived from the navigation background when one is set, otherwise it is
				// DEFAULT_NAV_ICON_COLOR.
				iconNavSelectColor = ".iconSelectedColor{fill:" + iconNavSelectColor + ";}"; //$NON-NLS-1$ //$NON-NLS-2$
				// if its auto base it on generated color from the menu bg
				if (!navigationBackgroundColor.equals("default")) { //$NON-NLS-1$
					// Color.decode accepts a 0x prefix, so #336699 becomes 0x336699 and decodes to
					// red 0x33, green 0x66, blue 0x99. A value that is not a hex number throws
					// NumberFormatException, which compileCSS logs.
					Color bannerColorDecoded = Color.decode(navigationBackgroundColor.replace("#", "0x")); //$NON-NLS-1$ //$NON-NLS-2$
					// The generated hex gets a # prefix here; base icons pass the factor 0.15.
					iconNavColor = ".iconBaseColor{fill:#" + ColorUtil.generateAutoHexColor(bannerColorDecoded, 0.15) + ";}"; //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					// use default nav icon color
					iconNavColor = ".iconBaseColor{fill:" + DEFAULT_NAV_ICON_COLOR + ";}"; //$NON-NLS-1$ //$NON-NLS-2$
				}
				
				String svgContent = readSvgFile(NAV_ICON_SVG_FILE);
				
				svgContent = svgContent.replaceAll(".iconBaseColor\\{fill:.*;\\}", iconNavColor); //$NON-NLS-1$
				svgContent = svgContent.replaceAll(".iconSelectedColor\\{fill:.*;\\}", iconNavSelectColor); //$NON-NLS-1$
				
				compiledCSS.append(selector).append(" .workLaunchIcon,").append(selector).append(" .recentActivityLaunchIcon,")	 //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				.append(selector).append(" .favoritesLaunchIcon,").append(selector).append(" .browseLaunchIcon,") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.append(selector).append(" .adminLaunchIcon,").append(selector).append(" .teamspacesLaunchIcon,") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.append(selector).append(" .entryTemplatesLaunchIcon,").append(selector).append(" .searchLaunchIcon,") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.append(selector).append(" .taskLaunchIcon {").append("\tbackground-image: url(\"data:image/svg+xml;base64,") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.append(DatatypeConverter.printBase64Binary(svgContent.getBytes("UTF-8"))).append("\");}"); //$NON-NLS-1$
				
			} else if (!navigationBackgroundColor.equals("default")) { //$NON-NLS-1$
				
				// Third case: base colour auto, selected colour default and a navigation
				// background that is set, so both fills are derived from that background. If the
				// background is also default, no navigation rule is written at all.
				String svgContent = readSvgFile(NAV_ICON_SVG_FILE);
				// generate nav icon and selected icon colors based off bg
				Color bannerColorDecoded = Color.decode(navigationBackgroundColor.replace("#", "0x")); //$NON-NLS-1$ //$NON-NLS-2$
				iconNavColor = ".iconBaseColor{fill:#" + ColorUtil.generateAutoHexColor(bannerColorDecoded, 0.15) + ";}"; //$NON-NLS-1$ //$NON-NLS-2$
				svgContent = svgContent.replaceAll(".iconBaseColor\\{fill:.*;\\}", iconNavColor); //$NON-NLS-1$

				if (iconNavSelectColor.equals("default")) { //$NON-NLS-1$
					// Selected icons use the same decoded background with factor 0.5 instead of
					// the 0.15 used for the base fill.
					iconNavSelectColor = ".iconSelectedColor{fill:#" + ColorUtil.generateAutoHexColor(bannerColorDecoded, 0.5) + ";}"; //$NON-NLS-1$ //$NON-NLS-2$
					svgContent = svgContent.replaceAll(".iconSelectedColor\\{fill:.*;\\}", iconNavSelectColor); //$NON-NLS-1$
				} else {
					iconNavSelectColor = ".iconSelectedColor{fill:" + iconNavSelectColor + ";}"; //$NON-NLS-1$ //$NON-NLS-2$
					svgContent = svgContent.replaceAll(".iconSelectedColor\\{fill:.*;\\}", iconNavSelectColor); //$NON-NLS-1$
				}
				
				compiledCSS.append(selector).append(" .workLaunchIcon,").append(selector).append(" .recentActivityLaunchIcon,")	 //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				.append(selector).append(" .favoritesLaunchIcon,").append(selector).append(" .browseLaunchIcon,") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.append(selector).append(" .adminLaunchIcon,").append(selector).append(" .teamspacesLaunchIcon,") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.append(selector).append(" .entryTemplatesLaunchIcon,").append(selector).append(" .searchLaunchIcon,") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.append(selector).append(" .taskLaunchIcon {").append("\tbackground-image: url(\"data:image/svg+xml;base64,") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.append(DatatypeConverter.printBase64Binary(svgContent.getBytes("UTF-8"))).append("\");}"); //$NON-NLS-1$
				
			}
			
			// view icons
			if (!viewsIconColor.equals("default")) { //$NON-NLS-1$
				// Only the base fill is rewritten for views; the framework SVG below reuses this
				// same rule string.
				viewsIconColor = ".iconBaseColor{fill:" + viewsIconColor + ";}"; //$NON-NLS-1$ //$NON-NLS-2$
				
				String viewSvgContent = readSvgFile(VIEWS_ICON_SVG_FILE);
				viewSvgContent = viewSvgContent.replaceAll(".iconBaseColor\\{fill:.*;\\}", viewsIconColor); //$NON-NLS-1$
				
				// Filmstrip, details and magazine view buttons share the recoloured views SVG.
				compiledCSS.append(selector).append(" .viewFilmstrip,") //$NON-NLS-1$
				.append(selector).append(" .viewDetails,").append(selector).append(" .viewMagazine {") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.append("\tbackground-image: url(\"data:image/svg+xml;base64,") //$NON-NLS-1$
				.append(DatatypeConverter.printBase64Binary(viewSvgContent.getBytes("UTF-8"))).append("\");}"); //$NON-NLS-1$
				
				// Splitter thumbs, title-pane arrows, tree expandos, tab icons and the search
				// selector's button area all take the recoloured framework SVG.
				String frameworkSvgContent = readSvgFile(FRAMEWORK_ICON_SVG_FILE);
				frameworkSvgContent = frameworkSvgContent.replaceAll(".iconBaseColor\\{fill:.*;\\}", viewsIconColor); //$NON-NLS-1$
				
				// This rule ends with !important, so its image wins over background-image
				// declarations for these selectors that lack !important, including ones compiled
				// from theme.less.
				compiledCSS.append(selector).append(" .idxSplitterLeftNormal .idxSplitterThumbCollapse").append(",")  //$NON-NLS-1$ //$NON-NLS-2$
				.append(selector).append(" .idxSplitterLeftNormal .idxSplitterThumbCollapseHover").append(",")  //$NON-NLS-1$ //$NON-NLS-2$
				.append(selector).append(" .idxSplitterLeftNormal .idxSplitterThumbExpandHover").append(",")  //$NON-NLS-1$ //$NON-NLS-2$
				.append(selector).append(" .idxSplitterLeftNormal .idxSplitterThumbExpand").append(",") //$NON-NLS-1$ //$NON-NLS-2$
				.append(selector).append(" .idxSplitterLeftExpanded .idxSplitterThumbExpand").append(",") //$NON-NLS-1$ //$NON-NLS-2$
				.append(selector).append(" .idxSplitterLeftExpanded .idxSplitterThumbExpandHover").append(",") //$NON-NLS-1$ //$NON-NLS-2$
				.append(selector).append(" .idxSplitterLeftCollapsed .idxSplitterThumbCollapse").append(",") //$NON-NLS-1$ //$NON-NLS-2$
				.append(selector).append(" .idxSplitterLeftCollapsed .idxSplitterThumbCollapseHover").append(",") //$NON-NLS-1$ //$NON-NLS-2$
				.append(selector).append(" .idxSplitterRightNormal .idxSplitterThumbCollapse").append(",") //$NON-NLS-1$ //$NON-NLS-2$
				.append(selector).append(" .idxSplitterRightNormal .idxSplitterThumbExpand").append(",") //$NON-NLS-1$ //$NON-NLS-2$
				.append(selector).append(" .idxSplitterRightNormal .idxSplitterThumbExpandHover").append(",") //$NON-NLS-1$ //$NON-NLS-2$
				.append(selector).append(" .idxSplitterRightNormal .idxSplitterThumbCollapseHover").append(",") //$NON-NLS-1$ //$NON-NLS-2$
				.append(selector).append(" .idxSplitterRightCollapsed .idxSplitterThumbCollapse").append(",") //$NON-NLS-1$ //$NON-NLS-2$
				.append(selector).append(" .idxSplitterRightCollapsed .idxSplitterThumbCollapseHover").append(",") //$NON-NLS-1$ //$NON-NLS-2$
				.append(selector).append(" .idxSplitterRightExpanded .idxSplitterThumbExpand").append(",") //$NON-NLS-1$ //$NON-NLS-2$
				.append(selector).append(" .idxSplitterRightExpanded .idxSplitterThumbExpandHover").append(",") //$NON-NLS-1$ //$NON-NLS-2$
				.append(selector).append(" .dijitTitlePane .dijitOpen .dijitArrowNode").append(",") //$NON-NLS-1$ //$NON-NLS-2$
				.append(selector).append(" .dijitTitlePane .dijitClosed .dijitArrowNode").append(",") //$NON-NLS-1$ //$NON-NLS-2$
				.append(selector).append(" .dijitTreeExpando").append(",") //$NON-NLS-1$ //$NON-NLS-2$
				.append(selector).append(" .dijitTreeExpandoClosed").append(",") //$NON-NLS-1$ //$NON-NLS-2$
				.append(selector).append(" .ecmHomePane .dijitTabContainerTop-tabs .favoritesTab").append(",") //$NON-NLS-1$ //$NON-NLS-2$
				.append(selector).append(" .ecmHomePane .dijitTabContainerTop-tabs .checkoutsTab").append(",") //$NON-NLS-1$ //$NON-NLS-2$
				.append(selector).append(" .manageEntryTemplates .dijitTabContainerTop-tabs .dijitTab .dijitIcon").append(",") //$NON-NLS-1$ //$NON-NLS-2$
				.append(selector).append(" .ecmManageTeamspace .dijitTabContainerTop-tabs .dijitTab .dijitIcon").append(",") //$NON-NLS-1$ //$NON-NLS-2$
				.append(selector).append(" .ecmHomePane .dijitTabContainerTop-tabs .favoritesTab").append(",") //$NON-NLS-1$ //$NON-NLS-2$
				.append(selector).append(" .ecmHomePane .dijitTabContainerTop-tabs .checkoutsTab").append(",") //$NON-NLS-1$ //$NON-NLS-2$
				.append(selector).append(" .ecmSearchSelector .toolbar .buttonArea:before {").append("\tbackground-image: url(\"data:image/svg+xml;base64,") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.append(DatatypeConverter.printBase64Binary(frameworkSvgContent.getBytes("UTF-8"))).append("\") !important;}"); //$NON-NLS-1$
			}
			
			// banner icons
			if (!bannerIconColor.equals("auto")) { //$NON-NLS-1$
				// An explicit banner colour (anything but auto) is used verbatim, and the same
				// fill rule is applied to both the banner icon SVG and the banner arrow SVG.
				bannerIconColor = ".iconBaseColor{fill:" + bannerIconColor + ";}"; //$NON-NLS-1$ //$NON-NLS-2$
				
				String svgContent = readSvgFile(BANNER_ICON_SVG_FILE);
				
				svgContent = svgContent.replaceAll(".iconBaseColor\\{fill:.*;\\}", bannerIconColor); //$NON-NLS-1$
				
				// The banner icon image also covers the viewer toolbar buttons, so those icons
				// follow the banner text colour.
				compiledCSS.append(selector).append(" .ecmBanner * .help,").append(selector).append(" .ecmBanner * .actions,") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				.append(selector).append(" .ecmBanner * .person,").append(selector).append(" .icnViewer .viewerTabs,") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.append(selector).append(" .icnViewer .viewerSplitV,").append(selector).append(" .icnViewer .viewerSplitH,") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.append(selector).append(" .icnViewer .viewerSplitPreview,").append(selector).append(" .icnViewer .viewerComments,") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.append(selector).append(" .icnViewer .pageLeft,").append(selector).append(" .icnViewer .pageRight {") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.append("\tbackground-image: url(\"data:image/svg+xml;base64,") //$NON-NLS-1$
				.append(DatatypeConverter.printBase64Binary(svgContent.getBytes("UTF-8"))).append("\");}"); //$NON-NLS-1$
				
				// get the arrows for the banner
				svgContent = readSvgFile(BANNER_ARROW_SVG_FILE);
				
				// The arrow SVG is read fresh and reuses the fill rule built above.
				svgContent = svgContent.replaceAll(".iconBaseColor\\{fill:.*;\\}", bannerIconColor); //$NON-NLS-1$
				
				compiledCSS.append(selector).append(" .ecmBanner * .dijitArrowButtonInner {") //$NON-NLS-1$
				.append("\tbackground-image: url(\"data:image/svg+xml;base64,") //$NON-NLS-1$
				.append(DatatypeConverter.printBase64Binary(svgContent.getBytes("UTF-8"))).append("\");}"); //$NON-NLS-1$
				
			} else if (!bannerBackgroundColor.equals("default")) { //$NON-NLS-1$
				// With auto banner icons, the fill is derived from the banner background with
				// factor 0.15, using the same decode as the navigation case; a default banner
				// colour adds no banner rule.
				Color bannerColorDecoded = Color.decode(bannerBackgroundColor.replace("#", "0x")); //$NON-NLS-1$ //$NON-NLS-2$
				bannerIconColor = ".iconBaseColor{fill:#" + ColorUtil.generateAutoHexColor(bannerColorDecoded, 0.15) + ";}";  //$NON-NLS-1$ //$NON-NLS-2$
				
				String svgContent = readSvgFile(BANNER_ICON_SVG_FILE);
				
				svgContent = svgContent.replaceAll(".iconBaseColor\\{fill:.*;\\}", bannerIconColor); //$NON-NLS-1$
				
				compiledCSS.append(selector).append(" .ecmBanner * .help,").append(selector).append(" .ecmBanner * .actions,") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				.append(selector).append(" .ecmBanner * .person,").append(selector).append(" .icnViewer .viewerTabs,") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.append(selector).append(" .icnViewer .viewerSplitV,").append(selector).append(" .icnViewer .viewerSplitH,") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.append(selector).append(" .icnViewer .viewerSplitPreview,").append(selector).append(" .icnViewer .viewerComments,") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.append(selector).append(" .icnViewer .pageLeft,").append(selector).append(" .icnViewer .pageRight {") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.append("\tbackground-image: url(\"data:image/svg+xml;base64,") //$NON-NLS-1$
				.append(DatatypeConverter.printBase64Binary(svgContent.getBytes("UTF-8"))).append("\");}"); //$NON-NLS-1$
				
				// get the arrows for the banner
				svgContent = readSvgFile(BANNER_ARROW_SVG_FILE);
				
				svgContent = svgContent.replaceAll(".iconBaseColor\\{fill:.*;\\}", bannerIconColor); //$NON-NLS-1$
				
				compiledCSS.append(selector).append(" .ecmBanner * .dijitArrowButtonInner {") //$NON-NLS-1$
				.append("\tbackground-image: url(\"data:image/svg+xml;base64,") //$NON-NLS-1$
				.append(DatatypeConverter.printBase64Binary(svgContent.getBytes("UTF-8"))).append("\");}"); //$NON-NLS-1$
				
			}

			// Button arrows: a text button style takes the link colour; otherwise the button text
			// colour is used when it is set.
			String buttonStyle = themeConfig.getButtonStyle();
			String buttonTextColor = themeConfig.getButtonTextIconColor();
			String linkColor = themeConfig.getLinkColor();
			
			// Both conditions must hold; a text style with a default link colour falls through to
			// the next branch.
			if (buttonStyle.equals("text") && !linkColor.equals("default")) { //$NON-NLS-1$ //$NON-NLS-2$
				linkColor = ".iconBaseColor{fill:" + linkColor + ";}"; //$NON-NLS-1$ //$NON-NLS-2$
				
				// Both button branches load the same arrow SVG and differ only in fill and
				// selectors.
				String svgContent = readSvgFile(BUTTON_ARROW_SVG_FILE);
				
				svgContent = svgContent.replaceAll(".iconBaseColor\\{fill:.*;\\}", linkColor); //$NON-NLS-1$
				
				// Text-style arrows target only the generic and combo button arrows.
				compiledCSS.append(selector).append(" .dijitArrowButtonInner,").append(selector).append(" .dijitComboButton .dijitArrowButtonInner {") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.append("\tbackground-image: url(\"data:image/svg+xml;base64,") //$NON-NLS-1$
				.append(DatatypeConverter.printBase64Binary(svgContent.getBytes("UTF-8"))).append("\");}"); //$NON-NLS-1$

			} else if (!buttonTextColor.equals("default")) { //$NON-NLS-1$
				buttonTextColor = ".iconBaseColor{fill:" + buttonTextColor + ";}"; //$NON-NLS-1$ //$NON-NLS-2$
				
				String svgContent = readSvgFile(BUTTON_ARROW_SVG_FILE);
				
				svgContent = svgContent.replaceAll(".iconBaseColor\\{fill:.*;\\}", buttonTextColor); //$NON-NLS-1$
				
				// The non-text case also covers select, spinner and drop-down arrows inside the
				// launch bar container.
				compiledCSS.append(selector).append(" .dijitArrowButtonInner,").append(selector).append(" .launchBarContainer .dijitSelect .dijitArrowButton .dijitArrowButtonInner,")  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.append(selector).append(" .launchBarContainer .dijitSpinner .dijitDownArrowButton .dijitArrowButtonInner,") //$NON-NLS-1$
				.append(selector).append(" .launchBarContainer .dijitDropDownButton .dijitArrowButtonInner,") //$NON-NLS-1$
				.append(selector).append(" .dijitComboButton .dijitArrowButtonInner {") //$NON-NLS-1$
				.append("\tbackground-image: url(\"data:image/svg+xml;base64,") //$NON-NLS-1$
				.append(DatatypeConverter.printBase64Binary(svgContent.getBytes("UTF-8"))).append("\");}"); //$NON-NLS-1$
				
			}
	
		}
	}
	
	/**
	 * Reads a package-relative SVG resource fully as UTF-8 text. A missing resource returns an
	 * empty string, so callers still write a rule whose data URI encodes nothing.
	 */
	private String readSvgFile(String svgFile) throws IOException {

		String svgContent = ""; //$NON-NLS-1$
		
		// read svg file
		InputStream in = CompileLessCSS.class.getResourceAsStream(svgFile);
		// Closing a ByteArrayOutputStream has no effect, so only the input stream holds a resource
		// that needs closing.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[1024];
			int len = 0;
			// read returns -1 at end of stream, which ends the loop; a zero-length read writes
			// nothing and the loop simply continues.
			while (len != -1) {
				len = in.read(buffer);
				if (len > 0) {
					outputStream.write(buffer, 0, len);
				}
			}

			// get the content of the svg file
			svgContent = outputStream.toString("UTF-8"); //$NON-NLS-1$
	
			in.close();
			outputStream.close();
		}
		
		return svgContent;
		
	}

}
