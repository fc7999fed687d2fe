/*
 * Derives a mobile theme palette from the desktop's two branding colors and delivers it in two
 * forms: a JSON map of named UI colors and CSS compiled from a LESS template. Both paths decode
 * the main and secondary colors, derive shades by shifting RGB channels by fixed offsets through
 * helpers that clamp to 0–255, and format results as uppercase hex strings. For CSS, createColors
 * writes a subset of the derived colors as LESS variables, getLessSource puts them ahead of the
 * template's text, and the Less engine compiles the combined source. Failures inside the
 * generation and compile steps are logged and yield an empty string rather than propagating.
 * Instances hold no state, so calls need no particular order.
 */
package com.ibm.ecm.configuration.less;

import com.asual.lesscss.LessEngine;
import com.asual.lesscss.LessOptions;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Utility class to compile Mobile Less File
 *
 */
public class CompileMobileLessCSS {
	
	/**
	 * Classpath location of the Less compiler script, resolved through this class's loader and
	 * handed to LessOptions.setLess so the engine runs that script.
	 */
	private static final String LESS_RHINO_FILE = "com/ibm/ecm/configuration/less/less-rhino-1.7.0.js"; //$NON-NLS-1$
	/**
	 * Classpath location of the LESS theme template; its text is appended after the generated
	 * color variables before compiling.
	 */
	private static final String LESS_THEME_FILE = "com/ibm/ecm/configuration/less/mobile-theme.less"; //$NON-NLS-1$
		
	/**
	 * Generate the mobile theme colors as JSON
	 * 
	 * @param desktopConfig desktopConfig
	 * @param loggingContext the logging context
	 * @return JSON
	 * @throws Exception error
	 */
	public String compileJSON( DesktopConfig desktopConfig, Logger.LoggingContext loggingContext) throws Exception {
		
		// The buffer starts empty and is only filled when jsonFormatter succeeds, so a branding
		// color that Color.decode cannot parse leaves the caller with an empty string instead of
		// an exception; the error is logged with the given context.
		StringBuffer style = new StringBuffer();
		try{
			style.append(jsonFormatter(desktopConfig));
		}catch (Exception e){
			Logger.logError(this, "compileJSON", loggingContext, "Failed to generate color JSON files",e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}		
		return style.toString();
	}
	
	/**
	 * Compile less template to CSS
	 * 
	 * @param desktopConfig desktopConfig
	 * @param loggingContext the logging context
	 * @return CSS
	 * @throws Exception error
	 */
	public String compileCSS( DesktopConfig desktopConfig, Logger.LoggingContext loggingContext) throws Exception{
		
		// retrieve compiling template
		ClassLoader classLoader = getClass().getClassLoader();
		// ClassLoader.getResource returns null when the resource is absent; for the template that
		// surfaces later as an exception inside the try block, where it is logged.
		URL lessURL = classLoader.getResource(LESS_RHINO_FILE);
		URL themeTemplateURL = classLoader.getResource(LESS_THEME_FILE);
		
		
		// Create LESS options and compress style
		LessOptions options = new LessOptions();
		// These options are fixed before the engine is built from them; the compress flag is also
		// read back and passed to compile below.
		options.setCharset("UTF-8"); //$NON-NLS-1$
		options.setLess(lessURL);
		options.setCompress(true);
		options.setOptimization(-1);
		// As in compileJSON, anything thrown while reading the template or compiling leaves this
		// buffer empty, so callers get an empty string and the failure only appears in the log.
		StringBuffer style = new StringBuffer();
		try{
			// Order matters: the color variables are written first, so every template line after
			// them can refer to them.
			String lessSource = getLessSource(desktopConfig, themeTemplateURL);
			LessEngine engine = new LessEngine(options);
			// The template URL's path is given as the source location for the combined text, even
			// though that text also contains the generated variables.
			style.append(engine.compile(lessSource, 
					themeTemplateURL.getPath(), options.isCompress()));
		}catch (Exception e){
			Logger.logError(this, "compileMobileCSS", loggingContext, "Failed to generate Less CSS files",e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
				
		return style.toString();
	}
	
	/**
	 * Get the template LESS file concat the dynamically generated colors
	 * 
	 * @param desktopConfig desktopConfig
	 * @param templateFile template URL
	 * @return LESS resource
	 * @throws IOException error
	 */
	private String getLessSource( DesktopConfig desktopConfig, URL templateFile) throws IOException {
		// Seeding the buffer with the generated LESS variables puts their declarations ahead of
		// all template content.
		StringBuffer sb = new StringBuffer(createColors(desktopConfig));
		InputStreamReader isr = new InputStreamReader(templateFile.openConnection().getInputStream());
		
		BufferedReader reader = new BufferedReader(isr);
		try {
			String line;
			// readLine drops line terminators and each line is appended with none added back, so
			// the template becomes one continuous line after the variable block, whose own lines
			// keep their newline characters.
			while((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} finally {
			// Closing the BufferedReader also closes the wrapped InputStreamReader and the
			// connection's stream; doing it in finally releases them even when a read fails.
			reader.close();
		}
		return sb.toString();
	}
	
	
	/**
	 * Build the JSON source with the theme colors
	 * 
	 *  
	 * @param desktopConfig desktopConfig
	 * @return JOSN source with theme properties
	 */
	String jsonFormatter(DesktopConfig desktopConfig) {
		JSONObject jsonObject = new JSONObject();
		
		// derive the theme colors from the branding colors
		Color mainColor = Color.decode(desktopConfig.getMobileBrandingMainColor());
		Color secondaryColor = Color.decode(desktopConfig.getMobileBrandingSecondaryColor());
		// Worked example with main color #3366CC (51,102,204): 50_t subtracts (32,22,10) giving
		// #1350C2, 40 subtracts (20,25,15) giving #1F4DBD, 45 adds (3,2,-2) giving #3668CA, and 80
		// subtracts (36,66,117) giving #0F2457.
		Color ibmMain50Color = mainColor;
		Color ibmMain40Color = createMainColor40(mainColor);
		Color ibmMain45Color = createMainColor45(mainColor);
		Color ibmMain50Color_t=createMainColor50_t(mainColor);
		Color ibmMain80Color=createMainColor80(mainColor);
		// For createSecondaryColor a positive delta darkens and a negative one lightens all three
		// channels equally; for secondary #F4F4F4 (244 each), delta 0 keeps #F4F4F4, -3 gives
		// #F7F7F7, -9 gives #FDFDFD, 16 gives #E4E4E4 and 190 gives #363636.
		Color ibmSecondary05Color = createSecondaryColor(secondaryColor,0);
		// Cool3 keeps red and raises green by 2 and blue by 4, so #F4F4F4 becomes #F4F6F8.
		Color ibmCool3Color = createCool3Color(secondaryColor);
		Color ibmNavColor = createSecondaryColor(secondaryColor,-3);
		Color ibmNeutral2Color = createSecondaryColor(secondaryColor,-9);
		Color ibmNeutral3Color = createSecondaryColor(secondaryColor,-4);
		Color ibmSecondary10Color= createSecondaryColor(secondaryColor,16);
		Color ibmSecondary20Color= createSecondaryColor(secondaryColor,40);
		Color ibmSecondary30Color= createSecondaryColor(secondaryColor,66);
		Color ibmSecondary35Color= createSecondaryColor(secondaryColor,82);
		Color ibmSecondary40Color= createSecondaryColor(secondaryColor,91);
		Color ibmSecondary50Color= createSecondaryColor(secondaryColor,121);
		// The deltas 16, 40, 66, 91, 121 and 190 are the same ones createColors uses for its
		// Secondary variables, so the JSON and the compiled CSS share those shades only as long as
		// both lists change together.
		Color ibmSecondary80Color= createSecondaryColor(secondaryColor,190);
		
		// Fixed AWT constants such as Color.black and Color.darkGray produce the same hex strings
		// whatever the branding, while the derived variables follow the configured colors.
		jsonObject.put("messageColor", colorToHex(Color.black)); //$NON-NLS-1$
		jsonObject.put("labelColor", colorToHex(Color.darkGray)); //$NON-NLS-1$
		jsonObject.put("labelBackgroundColor", colorToHex(ibmSecondary05Color)); //$NON-NLS-1$
		
		jsonObject.put("navigationBarTintColor", colorToHex(Color.white)); //$NON-NLS-1$
		jsonObject.put("navigationBarBarTintColor", colorToHex(ibmMain50Color_t)); //$NON-NLS-1$
		jsonObject.put("navigationBarTitleColor", colorToHex(Color.white)); //$NON-NLS-1$
		
		jsonObject.put("navigationBarBarTintColorLight", colorToHex(ibmNavColor));  //$NON-NLS-1$
		jsonObject.put("navigationBarTitlteColorLight", colorToHex(Color.black)); //$NON-NLS-1$
		jsonObject.put("navigationhBarBackgroundColor", colorToHex(ibmNeutral2Color)); //$NON-NLS-1$
		jsonObject.put("navigationBarBarItemLightBackground", colorToHex(Color.darkGray)); //$NON-NLS-1$
		jsonObject.put("navigationBarBarItemTextColor", colorToHex(Color.darkGray)); //$NON-NLS-1$
		// The single-int Color constructor reads its argument as packed 0xRRGGBB with full alpha,
		// so 199 yields red 0, green 0, blue 199, written as "#0000C7".
		jsonObject.put("navigationBarBarItemTextDisabledColor", colorToHex(new Color(199))); //$NON-NLS-1$
		
		jsonObject.put("tabBarBackgroundColor", colorToHex(ibmNeutral2Color)); //$NON-NLS-1$
		jsonObject.put("tabBarShadowColor", colorToHex(ibmSecondary50Color)); //$NON-NLS-1$
		jsonObject.put("tabBarNormalColor", colorToHex(ibmSecondary30Color)); //$NON-NLS-1$
		jsonObject.put("tabBarSelectedColor", colorToHex(ibmMain50Color)); //$NON-NLS-1$
		
		jsonObject.put("searchBarBarTintColor", colorToHex(Color.white)); //$NON-NLS-1$
		jsonObject.put("searchBarTextColor", colorToHex(Color.lightGray)); //$NON-NLS-1$
		jsonObject.put("searchBarTintColor", colorToHex(ibmMain50Color)); //$NON-NLS-1$
		jsonObject.put("searchBarViewBackgroundColor", colorToHex(ibmNeutral2Color)); //$NON-NLS-1$
		// Alpha 77 is not 255, so colorToHex appends it and this key maps to "#0F0F0F4D".
		jsonObject.put("searchBarViewDimmBackgroundColor", colorToHex(new Color(15,15,15,77))); //$NON-NLS-1$
		jsonObject.put("searchBarTextFieldBackgroundImageWithColorActive", colorToHex(ibmNeutral2Color)); //$NON-NLS-1$
		jsonObject.put("searchBarTextFieldBackgroundImageWithColorInActive", colorToHex(new Color(230,230,230))); //$NON-NLS-1$
		jsonObject.put("searchBarBarButtonItemLightScheme", colorToHex(Color.black)); //$NON-NLS-1$
		jsonObject.put("searchBarLineViewBackgroundColor", colorToHex(ibmSecondary30Color)); //$NON-NLS-1$
		
		jsonObject.put("buttonBackgroundColor", colorToHex(ibmCool3Color));  //$NON-NLS-1$
		jsonObject.put("buttonTintColor", colorToHex(ibmMain50Color_t)); //$NON-NLS-1$
		jsonObject.put("buttonTextColor", colorToHex(Color.white)); //$NON-NLS-1$
		jsonObject.put("buttonPostBackgroundColor", colorToHex(ibmMain50Color));  //$NON-NLS-1$
		
		jsonObject.put("barButtonItemTintColor", colorToHex(Color.white)); //$NON-NLS-1$
		jsonObject.put("barButtonItemTextColor", colorToHex(Color.white)); //$NON-NLS-1$
		jsonObject.put("barButtonItemTextColorLight", colorToHex(ibmMain50Color)); //$NON-NLS-1$
		
		jsonObject.put("progressBarBackgroundColor", colorToHex(Color.white)); //$NON-NLS-1$
		
		jsonObject.put("teamspaceSegmentControlBackgroundColor", colorToHex(ibmMain50Color_t)); //$NON-NLS-1$
		jsonObject.put("teamspaceSegmentControlTintColor", colorToHex(Color.white)); //$NON-NLS-1$
		
		jsonObject.put("tableViewBackgroundColor", colorToHex(Color.white)); //$NON-NLS-1$
		jsonObject.put("tableViewBackgroundColor2", colorToHex(ibmCool3Color)); //$NON-NLS-1$
		jsonObject.put("tableViewHeaderFooterBackgroundColor", colorToHex(ibmNeutral3Color)); //$NON-NLS-1$
		jsonObject.put("tableViewHeaderFooterTextColor", colorToHex(ibmSecondary40Color)); //$NON-NLS-1$
		jsonObject.put("tableViewCellBackgroundColor", colorToHex(Color.white)); //$NON-NLS-1$
		jsonObject.put("tableViewRowActionBackgroundColor", colorToHex(Color.green)); //$NON-NLS-1$
		jsonObject.put("tableViewHeaderBackgroundColor", colorToHex(ibmSecondary05Color)); //$NON-NLS-1$
		jsonObject.put("tableViewHeaderLineViewBackgroundColor", colorToHex(ibmSecondary10Color)); //$NON-NLS-1$
		jsonObject.put("tableViewHeaderTextColor", colorToHex(ibmSecondary35Color )); //$NON-NLS-1$
		jsonObject.put("tableViewLineViewBackgroundColor", colorToHex(ibmSecondary20Color)); //$NON-NLS-1$
		jsonObject.put("tableViewSeparatorColor", colorToHex(ibmSecondary10Color)); //$NON-NLS-1$
		jsonObject.put("tableViewCellDetailTextColor", colorToHex(ibmSecondary50Color)); //$NON-NLS-1$
		jsonObject.put("tableViewCellTextColor", colorToHex(ibmSecondary80Color)); //$NON-NLS-1$
		jsonObject.put("tableViewAlertColor", colorToHex(Color.red)); //$NON-NLS-1$
		jsonObject.put("tableViewPlaceHolderColor", colorToHex(Color.lightGray)); //$NON-NLS-1$
		jsonObject.put("tableViewSelectableCellTextColor", colorToHex(ibmMain40Color)); //$NON-NLS-1$
		
		jsonObject.put("imageTintColor", colorToHex(ibmMain50Color)); //$NON-NLS-1$
		jsonObject.put("imageNameInitialBackgroundColor", colorToHex(ibmMain50Color)); //$NON-NLS-1$
		jsonObject.put("imageNameInitialBorderColor", colorToHex(ibmMain50Color_t)); //$NON-NLS-1$
		jsonObject.put("imageNameInitialTextColor", colorToHex(Color.white)); //$NON-NLS-1$		
		
		jsonObject.put("browseViewMessageTextColor", colorToHex(Color.darkGray)); //$NON-NLS-1$
		jsonObject.put("browseViewCreateFolderOverlayColor", colorToHex(new Color(0,0,0,102))); //$NON-NLS-1$
		jsonObject.put("browseViewButtonTintColor", colorToHex(ibmMain50Color)); //$NON-NLS-1$
		jsonObject.put("browseViewSyncButtonTintColor", colorToHex(ibmMain80Color)); //$NON-NLS-1$
		jsonObject.put("browseViewConflictButtonTintColor", colorToHex(new Color(255,120,50))); //$NON-NLS-1$
		jsonObject.put("browseViewItemSelectorFooterBackgroundColor", colorToHex(ibmSecondary20Color)); //$NON-NLS-1$
		jsonObject.put("browseActionItemBackgroundColor", colorToHex(Color.lightGray)); //$NON-NLS-1$
		jsonObject.put("browseExternalUserBackgroundColor", colorToHex(new Color(255,255,255,102))); //$NON-NLS-1$
		jsonObject.put("browseExternalUserImageTintColor", colorToHex(ibmSecondary50Color)); //$NON-NLS-1$
		jsonObject.put("browseExternalUserCloseButtonTintColor", colorToHex(ibmSecondary30Color)); //$NON-NLS-1$
		jsonObject.put("browseDismissExternalUserBackgroundColor", colorToHex(ibmCool3Color)); //$NON-NLS-1$
	
		
		jsonObject.put("propertyViewLabelColor", colorToHex(ibmMain50Color_t)); //$NON-NLS-1$
		jsonObject.put("propertyViewTextColor", colorToHex(Color.darkGray)); //$NON-NLS-1$
		jsonObject.put("propertyViewInputTextColor", colorToHex(Color.black)); //$NON-NLS-1$
		jsonObject.put("propertyViewBadgeTextColor", colorToHex(Color.white)); //$NON-NLS-1$
		// Light gray's channels (192,192,192) with alpha 204 produce "#C0C0C0CC".
		jsonObject.put("propertyViewEditTextColor", colorToHex(new Color(Color.lightGray.getRed(),Color.lightGray.getGreen(),Color.lightGray.getBlue(),204))); //$NON-NLS-1$
		
		jsonObject.put("peopleViewTextColor", colorToHex(Color.darkGray)); //$NON-NLS-1$
		jsonObject.put("peopleViewDetailTextColor", colorToHex(Color.lightGray)); //$NON-NLS-1$
		jsonObject.put("peopleViewDetailRoleTitleColor", colorToHex(ibmMain40Color )); //$NON-NLS-1$
		jsonObject.put("peopleViewDetailLineTextColor", colorToHex(Color.darkGray)); //$NON-NLS-1$
		jsonObject.put("peopleViewDetailRemoveTextColor", colorToHex(Color.red)); //$NON-NLS-1$
		jsonObject.put("peopleViewRoleTextColor", colorToHex(Color.darkGray)); //$NON-NLS-1$
		jsonObject.put("peopleViewRoleDisabledTextColor", colorToHex(new Color(119,119,119))); //$NON-NLS-1$
		
		jsonObject.put("peopleSearchSectionHeaderBackgroundColor", colorToHex(ibmSecondary05Color)); //$NON-NLS-1$
		jsonObject.put("peopleSearchSectionHeaderTextColor", colorToHex(ibmSecondary35Color)); //$NON-NLS-1$
		jsonObject.put("peopleSearchTextColor", colorToHex(Color.darkGray)); //$NON-NLS-1$
		jsonObject.put("peopleSearchCountLabelColor", colorToHex(ibmMain40Color)); //$NON-NLS-1$
		jsonObject.put("peopleSearchNoMembersLabelColor", colorToHex(Color.lightGray)); //$NON-NLS-1$
		jsonObject.put("peopleSearchCellButtonBackgroundColor", colorToHex(new Color(228,34,56))); //$NON-NLS-1$
		jsonObject.put("peopleSearchRoleTextColor", colorToHex(ibmMain40Color )); //$NON-NLS-1$
		jsonObject.put("peopleSearchResultTextColor", colorToHex(Color.darkGray)); //$NON-NLS-1$
		jsonObject.put("peopleSearchResultTextHighLightColor", colorToHex(ibmMain45Color )); //$NON-NLS-1$
		
		jsonObject.put("commentDisabledColor", colorToHex(new Color(199,199,199))); //$NON-NLS-1$
		jsonObject.put("commentTextColor", colorToHex(Color.lightGray)); //$NON-NLS-1$
		jsonObject.put("commentFieldColor", colorToHex(Color.black)); //$NON-NLS-1$
		jsonObject.put("commentTextBackgroundColor", colorToHex(Color.white)); //$NON-NLS-1$
		jsonObject.put("commentHeaderMimeTypeTextColor", colorToHex(ibmSecondary40Color )); //$NON-NLS-1$
		jsonObject.put("commentHeaderBackgroundColor", colorToHex(ibmCool3Color)); //$NON-NLS-1$
		jsonObject.put("commentNavigationBarBackgroundColor", colorToHex(Color.lightGray)); //$NON-NLS-1$
		
		jsonObject.put("viewerLoadingBackgroundColor", colorToHex(Color.white)); //$NON-NLS-1$
		
		jsonObject.put("loginTitleColor", colorToHex(Color.black)); //$NON-NLS-1$
		jsonObject.put("loginTableViewBackgroundColor", colorToHex(ibmCool3Color));  //$NON-NLS-1$
		jsonObject.put("loginButtonTextColor", colorToHex(ibmMain50Color)); //$NON-NLS-1$
		// Black at alpha 127 produces "#0000007F".
		jsonObject.put("loginProgressOverlayBackgroundColor", colorToHex(new Color(Color.black.getRed(),Color.black.getGreen(),Color.black.getBlue(),127))); //$NON-NLS-1$
		jsonObject.put("loginProgressContainerBackgroundColor", colorToHex(Color.white));//$NON-NLS-1$
		jsonObject.put("loginProgressLabelColor", colorToHex(ibmSecondary80Color)); //$NON-NLS-1$
		jsonObject.put("loginHelpButtonTitleColor", colorToHex(ibmMain40Color)); //$NON-NLS-1$
		jsonObject.put("loginProgressIndicatorTintColor", colorToHex(ibmMain50Color)); //$NON-NLS-1$
		
		jsonObject.put("shareEnabledButtonColor", colorToHex(ibmMain50Color)); //$NON-NLS-1$
		jsonObject.put("shareEnabledButtonTintColor", colorToHex(ibmMain50Color_t)); //$NON-NLS-1$
		jsonObject.put("shareDisabledButtonColor", colorToHex(Color.lightGray)); //$NON-NLS-1$
		jsonObject.put("shareSearchBarBackgroundColor", colorToHex(Color.white)); //$NON-NLS-1$
		jsonObject.put("shareSwitchTintColor", colorToHex(ibmMain50Color)); //$NON-NLS-1$
		jsonObject.put("shareEndEditingTextColor", colorToHex(new Color(158,158,158))); //$NON-NLS-1$
		jsonObject.put("shareMessageAreaTextColor", colorToHex(Color.lightGray)); //$NON-NLS-1$		
				
		// All keys and their hex strings are serialized into one JSON object text, which
		// compileJSON returns.
		return jsonObject.toString();
	}
	
	
	/**
	 * Create JOSN object of font
	 * 
	 *  
	 * @param name font name
	 * @param size font size
	 * @return JOSN object of font
	 */
	private JSONObject createFont(String name, int size)
	{
		JSONObject font = new JSONObject();
		font.put("name", name); //$NON-NLS-1$
		font.put("size", size); //$NON-NLS-1$
		return font;
	}
	
	private String createColors(DesktopConfig desktopConfig) {
		
		StringBuffer sb = new StringBuffer();
		Color mainColor = Color.decode(desktopConfig.getMobileBrandingMainColor());
		Color secondaryColor = Color.decode(desktopConfig.getMobileBrandingSecondaryColor());
		sb.append("@ibmMain50Color: ").append(colorToHex(mainColor)).append(";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("@ibmMain50Color_t: ").append(colorToHex(createMainColor50_t(mainColor))).append(";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("@ibmMain80Color: ").append(colorToHex(createMainColor80(mainColor))).append(";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		// Secondary05 is written from the decoded color itself, which equals createSecondaryColor
		// with delta 0 as used for the matching JSON value.
		sb.append("@ibmSecondary05Color: ").append(colorToHex(secondaryColor)).append(";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("@ibmSecondary10Color: ").append(colorToHex(createSecondaryColor(secondaryColor,16))).append(";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("@ibmSecondary20Color: ").append(colorToHex(createSecondaryColor(secondaryColor,40))).append(";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("@ibmSecondary30Color: ").append(colorToHex(createSecondaryColor(secondaryColor,66))).append(";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("@ibmSecondary40Color: ").append(colorToHex(createSecondaryColor(secondaryColor,91))).append(";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("@ibmSecondary50Color: ").append(colorToHex(createSecondaryColor(secondaryColor,121))).append(";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("@ibmSecondary80Color: ").append(colorToHex(createSecondaryColor(secondaryColor,190))).append(";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// The extra newline leaves a blank line between the declarations and the template text
		// that getLessSource appends.
		sb.append('\n');

		return sb.toString();
	}

	/**
	 * Formats an AWT color as "#" plus two uppercase hex digits per channel; the alpha is appended
	 * only when the color is not fully opaque, so #3366CC at full alpha stays "#3366CC".
	 */
	private String colorToHex(Color color) {
		String rgbString = "#" + colorToHex(color.getRed()) + colorToHex(color.getGreen()) + colorToHex(color.getBlue()); //$NON-NLS-1$
		if (color.getAlpha() != 0xff) {
			// The alpha is converted with Integer.toHexString and upper-cased, so a value of 204
			// gives "CC".
			String alphaString = Integer.toHexString(color.getAlpha()).toUpperCase();
			if (alphaString.length() == 0) {
				alphaString = "FF"; //$NON-NLS-1$
			}
			rgbString += alphaString.toUpperCase();
		}
		return rgbString;
	}

	/**
	 * Channel values from Color are 0 to 255, so toHexString gives one or two digits; one-digit
	 * results get a leading zero, e.g. 7 becomes "07" while 200 becomes "C8".
	 */
	private String colorToHex(int color) {
		StringBuilder colorString = new StringBuilder();
		colorString.append(Integer.toHexString(color).toUpperCase());
		if (colorString.length() < 2) {
			colorString.insert(0, '0');
		}
		return colorString.toString();
	}
	
	/**
	 * Each create method shifts the channels by fixed offsets and runs every result through
	 * minMax, because the Color constructor rejects components outside 0 to 255; a main red of 20
	 * minus 32 would be -12 and is clamped to 0.
	 */
	private Color createMainColor50_t(Color mainColor){
		return new Color(minMax(mainColor.getRed() - 32), minMax(mainColor.getGreen() - 22), minMax(mainColor.getBlue() - 10));
	}
	
	private Color createMainColor40(Color mainColor){
		return new Color(minMax(mainColor.getRed() - 20), minMax(mainColor.getGreen() - 25), minMax(mainColor.getBlue() - 15));
	}
	
	private Color createMainColor45(Color mainColor){
		return new Color(minMax(mainColor.getRed() + 3), minMax(mainColor.getGreen() + 2), minMax(mainColor.getBlue() - 2));
	}
	
	private Color createMainColor80(Color mainColor){
		return new Color(minMax(mainColor.getRed() - 36), minMax(mainColor.getGreen() - 66), minMax(mainColor.getBlue() - 117));
	}
	
	private Color createCool3Color(Color secondaryColor){
		return new Color(minMax(secondaryColor.getRed()), minMax(secondaryColor.getGreen() + 2), minMax(secondaryColor.getBlue() + 4));
	}
	
	/**
	 * The same delta is subtracted from all three channels, so a gray input stays gray.
	 */
	private Color createSecondaryColor(Color seconaryColor,int delta){
		return new Color(minMax(seconaryColor.getRed() - delta), minMax(seconaryColor.getGreen() - delta), minMax(seconaryColor.getBlue() - delta));
	}
	
	/**
	 * Clamps into 0..255: -12 becomes 0, 300 becomes 255, and values already in range are
	 * unchanged.
	 */
	private int minMax(int value) {
		return Math.max(0x00, Math.min(0xff, value));
	}
	
}
