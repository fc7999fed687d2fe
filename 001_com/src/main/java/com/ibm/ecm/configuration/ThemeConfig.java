/*
 * Holds one theme's settings as string properties in the inherited property store, each with a
 * default from defaultsMap, and serializes them for a client. load() puts the theme defaults in
 * place before the superclass loads the stored values. For themes that were already saved, it then
 * recomputes the three logo-type properties from their logo values. toJSONModel() builds a palette
 * list with white fixed at id 0 and the custom colors at ids 1 to n. It turns each color-valued
 * property into its palette id, sends each logo only when its type is url, and marks every field
 * read-only for the five built-in theme ids.
 */
package com.ibm.ecm.configuration;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.configuration.Configuration;

public class ThemeConfig extends ConfigurationObject implements Serializable {

	/**
	 * Java serialization compares this id, so changing it makes previously serialized ThemeConfig
	 * instances fail to deserialize.
	 */
	private static final long serialVersionUID = -4727046037340863609L;

	// Property names
	private static final String NAME								= "name";
	/**
	 * Each constant is used both as the key in the property store and as the field name in the
	 * JSON model, so renaming a value changes both the stored data and the client contract.
	 */
	private static final String COLOR_PALETTE						= "colorPalette";
	private static final String FONT								= "font";
	private static final String SELECTED_COLOR						= "selectedColor";
	private static final String GLOBAL_TOOLBAR_COLOR				= "globalToolbarColor";
	private static final String LOGIN_PAGE_BACKGROUND				= "loginPageBackground";
	private static final String LOGIN_PANE_BACKGROUND				= "loginPaneBackground";
	private static final String LOGIN_TEXT_COLOR					= "loginTextColor";
	private static final String COPYRIGHT_TEXT						= "copyrightText";
	private static final String LOGIN_LOGO 							= "loginLogo";
	private static final String LOGIN_LOGO_TYPE 					= "loginLogoType";
	private static final String BANNER_COLOR						= "bannerColor";
	private static final String BANNER_TYPE							= "bannerType";
	/**
	 * The stored key is singular "bannerTextIconColor" even though the constant name says ICONS;
	 * callers and stored data use the string value.
	 */
	private static final String BANNER_TEXT_ICONS_COLOR				= "bannerTextIconColor";
	private static final String BANNER_LOGO							= "bannerLogo";
	private static final String BANNER_LOGO_TYPE 					= "bannerLogoType";
	private static final String NAVIGATION_BACKGROUND_COLOR			= "navigationBackgroundColor";
	private static final String NAVIGATION_ICON_COLOR				= "navigationIconColor";
	private static final String NAVIGATION_SELECTED_ICON_COLOR		= "navigationSelectedIconColor";
	private static final String BUTTON_BACKGROUND_COLOR				= "buttonBackgroundColor";
	private static final String BUTTON_STYLE						= "buttonStyle";
	private static final String BUTTON_TEXT_ICON_COLOR				= "buttonTextIconColor";
	private static final String FRAMEWORK_BACKGROUND_COLOR			= "frameworkBackgroundColor";
	private static final String APPLICATION_NAME_LOGO 				= "applicationNameLogo";
	private static final String APPLICATION_NAME_LOGO_TYPE			= "applicationNameLogoType";
	private static final String LINK_COLOR							= "linkColor";

	/**
	 * This is the only public key, and it has a default. toJSONModel() does not include it, so the
	 * CSS string is reachable only through its getter and setter.
	 */
	public static final String CSS_STRING = "cssString";

	// Default property values
	private static final Map<String, String> defaultsMap = Collections.unmodifiableMap(new HashMap<String, String>() {
		// The double-brace initializer creates an anonymous HashMap subclass, which inherits
		// Serializable and so declares its own id; the map is then wrapped read-only.
		private static final long serialVersionUID = 2863527251743965153L;
		{
			// All properties have default values.
			put(NAME, "");
			// The palette default is an empty string, which getColorPalette() passes through
			// stringToArray(); toJSONModel() always adds white at id 0 whatever that returns.
			put(COLOR_PALETTE, "");
			put(FONT, "option0");
			put(SELECTED_COLOR, "default");
			put(GLOBAL_TOOLBAR_COLOR, "default");
			put(LOGIN_PAGE_BACKGROUND, "default");
			put(LOGIN_PANE_BACKGROUND, "default");
			put(LOGIN_TEXT_COLOR, "default");
			put(COPYRIGHT_TEXT, "default");
			// Logo defaults are empty while their type defaults are "default". For a saved theme
			// whose logo is still empty, load() changes the type to url, because only "none" and
			// "default" are kept as types.
			put(LOGIN_LOGO, "");
			put(LOGIN_LOGO_TYPE, "default");
			put(BANNER_COLOR, "default");
			put(BANNER_TYPE, "gradient");
			put(BANNER_TEXT_ICONS_COLOR, "default");
			put(BANNER_LOGO, "");
			put(BANNER_LOGO_TYPE, "default");
			put(NAVIGATION_BACKGROUND_COLOR, "default");
			put(NAVIGATION_ICON_COLOR, "default");
			put(NAVIGATION_SELECTED_ICON_COLOR, "default");
			put(BUTTON_BACKGROUND_COLOR, "default");
			put(BUTTON_STYLE, "default");
			put(BUTTON_TEXT_ICON_COLOR, "default");
			put(FRAMEWORK_BACKGROUND_COLOR, "default");
			put(APPLICATION_NAME_LOGO, "");
			put(APPLICATION_NAME_LOGO_TYPE, "default");
			put(LINK_COLOR, "default");
			put(CSS_STRING, "");
		}
	});

	/**
	 * Keeps no state of its own and passes the configuration, id prefix and id to
	 * ConfigurationObject.
	 */
	public ThemeConfig(Configuration configuration, String idPrefix, String id) {
		super(configuration, idPrefix, id);
	}

	@Override
	public void load() {
		// The field is assigned before super.load() so that it already holds the theme defaults
		// when the superclass loads.
		DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
		super.load();
	
		// Only themes that were already saved have their logo types rewritten; new themes keep
		// whatever type values they were given.
		if (!isNew()) {
			// Example: a loginLogo of "none" sets loginLogoType to "none", and a value such as
			// /images/logo.png sets it to url.
			if  (getLoginLogo().equals("none") || getLoginLogo().equals("default")) {
				setLoginLogoType(getLoginLogo()); 
			} else {
				setLoginLogoType( "url"); // Any other value is treated as a URL
			}

			// The same mapping is applied to the banner logo.
			if (getBannerLogo().equals("none") || getBannerLogo().equals("default")) {
				setBannerLogoType(getBannerLogo()); 
			} else {
				setBannerLogoType( "url"); // Any other value is treated as a URL
			}

			// The same mapping is applied to the application name logo.
			if (getApplicationNameLogo().equals("none") || getApplicationNameLogo().equals("default")) {
				setApplicationNameLogoType(getApplicationNameLogo()); 
			} else {
				setApplicationNameLogoType("url"); // Any other value is treated as a URL
			}
		}
	}

	@Override
	public String getObjectType() {
		// This fixed string is the type name the ConfigurationObject base class gets for theme
		// objects.
		return "theme";
	}

	// Property getters and setters
	@Override
	public String getName() {
		// toString() returns this value, so a theme prints as its name.
		return properties.getProperty(NAME);
	}

	public void setName(String name) {
		properties.setProperty(NAME, name);
	}

	public String[] getColorPalette() {
		// The palette is stored as one string and split by the inherited stringToArray();
		// setColorPalette() joins it back with arrayToString(), so both must use the same format.
		return stringToArray(properties.getProperty(COLOR_PALETTE));
	}

	public void setColorPalette(String[] colorList) {
		properties.setProperty(COLOR_PALETTE, arrayToString(colorList));
	}

	public String getFont() {
		return properties.getProperty(FONT);
	}

	public void setFont(String font) {
		properties.setProperty(FONT, font);
	}

	public String getSelectedColor() {
		return properties.getProperty(SELECTED_COLOR);
	}

	public void setSelectedColor(String selectedColor) {
		properties.setProperty(SELECTED_COLOR, selectedColor);
	}

	public String getGlobalToolbarColor() {
		return properties.getProperty(GLOBAL_TOOLBAR_COLOR);
	}

	public void setGlobalToolbarColor(String globalToolbarColor) {
		properties.setProperty(GLOBAL_TOOLBAR_COLOR, globalToolbarColor);
	}

	public String getLoginPageBackground() {
		return properties.getProperty(LOGIN_PAGE_BACKGROUND);
	}

	public void setLoginPageBackground(String loginPageBackground) {
		properties.setProperty(LOGIN_PAGE_BACKGROUND, loginPageBackground);
	}

	public String getLoginPaneBackground() {
		return properties.getProperty(LOGIN_PANE_BACKGROUND);
	}

	public void setLoginPaneBackground(String loginPaneBackground) {
		properties.setProperty(LOGIN_PANE_BACKGROUND, loginPaneBackground);
	}

	public String getLoginTextColor() {
		return properties.getProperty(LOGIN_TEXT_COLOR);
	}

	public void setLoginTextColor(String loginTextColor) {
		properties.setProperty(LOGIN_TEXT_COLOR, loginTextColor);
	}

	public String getCopyrightText() {
		return properties.getProperty(COPYRIGHT_TEXT);
	}

	public void setCopyrightText(String copyrightText) {
		properties.setProperty(COPYRIGHT_TEXT, copyrightText);
	}

	public String getLoginLogo() {
		return properties.getProperty(LOGIN_LOGO);
	}

	public void setLoginLogo(String loginLogo) {
		// For a saved theme, the next load() overwrites loginLogoType based on this value.
		properties.setProperty(LOGIN_LOGO, loginLogo);
	}
	
	public String getLoginLogoType() {
		return properties.getProperty(LOGIN_LOGO_TYPE);
	}
	
	public void setLoginLogoType(String loginLogoType) {
		// A type set here is recomputed from the login logo on the next load() of a saved theme.
		properties.setProperty(LOGIN_LOGO_TYPE, loginLogoType);
	}
	
	public String getBannerColor() {
		return properties.getProperty(BANNER_COLOR);
	}

	public void setBannerColor(String bannerColor) {
		properties.setProperty(BANNER_COLOR, bannerColor);
	}

	public String getBannerType() {
		return properties.getProperty(BANNER_TYPE);
	}

	public void setBannerType(String bannerType) {
		properties.setProperty(BANNER_TYPE, bannerType);
	}

	public String getBannerTextIconColor() {
		return properties.getProperty(BANNER_TEXT_ICONS_COLOR);
	}

	public void setBannerTextIconColor(String bannerTextIconColor) {
		properties.setProperty(BANNER_TEXT_ICONS_COLOR, bannerTextIconColor);
	}

	public String getBannerLogo() {
		return properties.getProperty(BANNER_LOGO);
	}

	public void setBannerLogo(String bannerLogo) {
		// For a saved theme, the next load() derives bannerLogoType from this value.
		properties.setProperty(BANNER_LOGO, bannerLogo);
	}
	
	public String getBannerLogoType() {
		return properties.getProperty(BANNER_LOGO_TYPE);
	}
	
	public void setBannerLogoType(String bannerLogoType) {
		properties.setProperty(BANNER_LOGO_TYPE, bannerLogoType);
	}

	public String getNavigationBackgroundColor() {
		return properties.getProperty(NAVIGATION_BACKGROUND_COLOR);
	}

	public void setNavigationBackgroundColor(String navigationBackgroundColor) {
		properties.setProperty(NAVIGATION_BACKGROUND_COLOR, navigationBackgroundColor);
	}

	public String getNavigationIconColor() {
		return properties.getProperty(NAVIGATION_ICON_COLOR);
	}

	public void setNavigationIconColor(String navigationIconColor) {
		properties.setProperty(NAVIGATION_ICON_COLOR, navigationIconColor);
	}

	public String getNavigationSelectedIconColor() {
		return properties.getProperty(NAVIGATION_SELECTED_ICON_COLOR);
	}

	public void setNavigationSelectedIconColor(String navigationSelectedIconColor) {
		properties.setProperty(NAVIGATION_SELECTED_ICON_COLOR, navigationSelectedIconColor);
	}

	public String getButtonBackgroundColor() {
		return properties.getProperty(BUTTON_BACKGROUND_COLOR);
	}

	public void setButtonBackgroundColor(String buttonBackgroundColor) {
		properties.setProperty(BUTTON_BACKGROUND_COLOR, buttonBackgroundColor);
	}

	public String getButtonStyle() {
		return properties.getProperty(BUTTON_STYLE);
	}

	public void setButtonStyle(String buttonStyle) {
		properties.setProperty(BUTTON_STYLE, buttonStyle);
	}

	public String getButtonTextIconColor() {
		return properties.getProperty(BUTTON_TEXT_ICON_COLOR);
	}

	public void setButtonTextIconColor(String buttonTextIconColor) {
		properties.setProperty(BUTTON_TEXT_ICON_COLOR, buttonTextIconColor);
	}

	public String getFrameworkBackgroundColor() {
		return properties.getProperty(FRAMEWORK_BACKGROUND_COLOR);
	}

	public void setFrameworkBackgroundColor(String frameworkBackgroundColor) {
		properties.setProperty(FRAMEWORK_BACKGROUND_COLOR, frameworkBackgroundColor);
	}

	public String getApplicationNameLogo() {
		return properties.getProperty(APPLICATION_NAME_LOGO);
	}

	public void setApplicationNameLogo(String applicationNameLogo) {
		// For a saved theme, the next load() derives applicationNameLogoType from this value.
		properties.setProperty(APPLICATION_NAME_LOGO, applicationNameLogo);
	}

	public String getApplicationNameLogoType() {
		return properties.getProperty(APPLICATION_NAME_LOGO_TYPE);
	}
	
	public void setApplicationNameLogoType(String applicationNameLogoType) {
		properties.setProperty(APPLICATION_NAME_LOGO_TYPE, applicationNameLogoType);
	}

	public String getLinkColor() {
		return properties.getProperty(LINK_COLOR);
	}
	
	public void setLinkColor(String linkColor) {
		properties.setProperty(LINK_COLOR, linkColor);
	}

	public String getCssString() {
		return properties.getProperty(CSS_STRING);
	}

	public void setCssString(String cssString) {
		properties.setProperty(CSS_STRING, cssString);
	}

	@Override
	public String toString() {
		// The result is the name property itself and can be null if that property was never set.
		return getName();
	}

	@Override
	protected Class getDataType(String key) {
		// Every key is reported as String, including colorPalette, because the palette is kept as
		// one joined string.
		return String.class;
	}

	
	@SuppressWarnings("unchecked")
	@Override
	public JSONObject toJSONModel() {
		// The JSON keys reuse the property-name constants, and each field's read-only flag comes
		// from isDefaultTheme().
		JSONObject jsonObj = new JSONObject();
		
		// One flag covers every field, so a built-in theme is read-only as a whole and not field
		// by field.
		boolean readOnly = isDefaultTheme();

		addIdNameToJSONModel(jsonObj, readOnly);
		
		// Maps each custom color string to its palette id so that color properties can be sent as
		// ids. A color not in the palette, including the "default" default, looks up null.
		Hashtable<String, Integer> colorHt = new Hashtable<String, Integer>();
			
		// colorPalette field
		JSONObject colorPaletteObj = createJSONModelField(COLOR_PALETTE, readOnly, false);
		jsonObj.put(COLOR_PALETTE, colorPaletteObj);

		JSONArray colorList = new JSONArray();
		JSONObject colorEntry;
		
		//Add white as static color 0
		colorEntry = new JSONObject();
		// White is always entry 0 and is added before the custom colors, so custom ids start at 1.
		// White is not put into colorHt, so a property set to "#fff" looks up null.
		colorEntry.put("id", 0);
		colorEntry.put("color", "#fff");
		colorList.add(colorEntry);

		//Add the customized colors starting at id 1
		colorPaletteObj.put("value", colorList);
		String [] colorPalette = this.getColorPalette();
		// With no palette, the list holds only the white entry.
		if (colorPalette != null) {
			for (int i = 0; i < colorPalette.length; i++) {
				String color = colorPalette[i];
				colorEntry = new JSONObject();
				// Example: the palette ["#123456","#abcdef"] gives ids 1 and 2, so a selectedColor
				// of "#abcdef" is sent as 2. If a color appears twice, the later index replaces
				// the earlier one in colorHt.
				colorEntry.put("id", i + 1);
				colorEntry.put("color", color);
				colorList.add(colorEntry);

				// Add so we can convert from the color strings to id values below
				colorHt.put((String)colorEntry.get("color"), i + 1);
			}
		}
		

		// font field
		jsonObj.put(FONT, createJSONModelField(this.getFont(), readOnly, false));

		// selectedColor field
		jsonObj.put(SELECTED_COLOR, createJSONModelField(colorHt.get(this.getSelectedColor()), readOnly, false));

		// globalToolbarColor field
		jsonObj.put(GLOBAL_TOOLBAR_COLOR, createJSONModelField(colorHt.get(this.getGlobalToolbarColor()), readOnly, false));

		// loginPageBackground field
		jsonObj.put(LOGIN_PAGE_BACKGROUND, createJSONModelField(this.getLoginPageBackground(), readOnly, false));

		// loginPaneBackground field
		jsonObj.put(LOGIN_PANE_BACKGROUND, createJSONModelField(colorHt.get(this.getLoginPaneBackground()), readOnly, false));

		// loginTextColor field
		jsonObj.put(LOGIN_TEXT_COLOR, createJSONModelField(colorHt.get(this.getLoginTextColor()), readOnly, false));

		// copyrightText field
		jsonObj.put(COPYRIGHT_TEXT, createJSONModelField(this.getCopyrightText(), readOnly, false));

		// bannerColor field
		jsonObj.put(BANNER_COLOR, createJSONModelField(colorHt.get(this.getBannerColor()), readOnly, false));

		// bannerType field
		jsonObj.put(BANNER_TYPE, createJSONModelField(this.getBannerType(), readOnly, false));

		// bannerTextIconColor field
		jsonObj.put(BANNER_TEXT_ICONS_COLOR, createJSONModelField(colorHt.get(this.getBannerTextIconColor()), readOnly, false));

		// navigationBackgroundColor field
		jsonObj.put(NAVIGATION_BACKGROUND_COLOR, createJSONModelField(colorHt.get(this.getNavigationBackgroundColor()), readOnly, false));

		// navigationIconColor field
		jsonObj.put(NAVIGATION_ICON_COLOR, createJSONModelField(colorHt.get(this.getNavigationIconColor()), readOnly, false));

		// navigationSelectedIconColor field
		jsonObj.put(NAVIGATION_SELECTED_ICON_COLOR, createJSONModelField(colorHt.get(this.getNavigationSelectedIconColor()), readOnly, false));
		

		// buttonBackgroundColor field
		jsonObj.put(BUTTON_BACKGROUND_COLOR, createJSONModelField(colorHt.get(this.getButtonBackgroundColor()), readOnly, false));

		// buttonStyle field
		jsonObj.put(BUTTON_STYLE, createJSONModelField(this.getButtonStyle(), readOnly, false));

		// buttonTextIconColor field
		jsonObj.put(BUTTON_TEXT_ICON_COLOR, createJSONModelField(colorHt.get(this.getButtonTextIconColor()), readOnly, false));

		// frameworkBackgroundColor field
		jsonObj.put(FRAMEWORK_BACKGROUND_COLOR, createJSONModelField(colorHt.get(this.getFrameworkBackgroundColor()), readOnly, false));

		// linkColor field
		jsonObj.put(LINK_COLOR, createJSONModelField(colorHt.get(this.getLinkColor()), readOnly, false));

		// loginLogoType field
		String loginLogoFileType = this.getLoginLogoType();
		// The type is sent as it is and decides whether the logo's stored value goes out.
		jsonObj.put(LOGIN_LOGO_TYPE, createJSONModelField(loginLogoFileType, readOnly, false));

		// loginLogo only gets the url passed if the type is url. 
		if (loginLogoFileType.equals("url")) {
			jsonObj.put(LOGIN_LOGO, createJSONModelField(this.getLoginLogo(), readOnly, false));
		} else {
			// For "none" or "default" types, the client receives an empty logo value instead of
			// the stored one.
			jsonObj.put(LOGIN_LOGO, createJSONModelField("", readOnly, false));
		}
		
		// bannerLogoType field
		String bannerLogoFileType = this.getBannerLogoType();
		// This follows the same type-then-value pattern as the login logo.
		jsonObj.put(BANNER_LOGO_TYPE, createJSONModelField(bannerLogoFileType, readOnly, false));

		// bannerLogo only gets the url passed if the type is url. 
		if (bannerLogoFileType.equals("url")) {
			jsonObj.put(BANNER_LOGO, createJSONModelField(this.getBannerLogo(), readOnly, false));
		} else {
			// A non-url banner type sends an empty banner logo.
			jsonObj.put(BANNER_LOGO, createJSONModelField("", readOnly, false));
		}
			
		// applicationNameLogoType field
		String applicationNameLogoFileType = this.getApplicationNameLogoType();
		// This follows the same pattern for the application name logo.
		jsonObj.put(APPLICATION_NAME_LOGO_TYPE, createJSONModelField(applicationNameLogoFileType, readOnly, false));
		
		// applicationNameLogo only gets the url passed if the type is url. 
		if (applicationNameLogoFileType.equals("url")) {
			jsonObj.put(APPLICATION_NAME_LOGO, createJSONModelField(this.getApplicationNameLogo(), readOnly, false));
		} else {
			// A non-url application name type sends an empty application name logo.
			jsonObj.put(APPLICATION_NAME_LOGO, createJSONModelField("", readOnly, false));
		}
			
		// Every call writes the whole JSON model to standard output.
		System.out.println(jsonObj.toString());
		return jsonObj;
	}
	
	private boolean isDefaultTheme() {
		String id = this.getObjectId();
		// The match is exact and case-sensitive against the object id, not the name, and a null id
		// counts as a custom theme.
		if (id != null && (id.equals("azurite") || id.equals("cordierite") || id.equals("malachite") || id.equals("obsidian") || id.equals("quartz"))) {
			return true;
		}

		return false;
	}
}
