/*
 * Holds one theme's display settings as string properties, read and written through the inherited
 * properties store. The defaults in defaultsMap are installed by load before the inherited load
 * runs. For themes that already exist, load then derives the three logo-type fields and marks the
 * built-in sample themes as system themes. toJSONModel turns the settings into a JSON model for a
 * client, replacing most color settings with their index in the theme's color palette.
 * isDefaultTheme checks the object id against a fixed set of sample ids; its result drives both
 * the system flag in load and the read-only flag in toJSONModel.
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

/**
 * Represents a theme configuration object.
 */
public class ThemeConfig  extends ConfigurationObject implements Serializable
{
	private static final long serialVersionUID = -4727046037340863609L;
	/**
	 * Property keys shared by storage, the defaults map and the JSON model: toJSONModel uses these
	 * same constants as JSON keys, so renaming a value changes both the stored key and the key
	 * sent to the client.
	 */
	private static final String SYSTEM = "system";
	private static final String NAME = "name";
	private static final String THEME_STYLE = "themeStyle";
	private static final String COLOR_PALETTE = "colorPalette";
	private static final String FONT = "font";
	private static final String ACCENT_COLOR = "accentColor";
	private static final String SELECTED_COLOR = "selectedColor";
	private static final String GLOBAL_TOOLBAR_COLOR = "globalToolbarColor";
	private static final String GLOBAL_TOOLBAR_TEXT_COLOR = "globalToolbarTextColor";
	private static final String LOGIN_PAGE_BACKGROUND = "loginPageBackground";
	private static final String LOGIN_PANE_BACKGROUND = "loginPaneBackground";
	private static final String LOGIN_TEXT_COLOR = "loginTextColor";
	private static final String COPYRIGHT_TEXT = "copyrightText";
	private static final String LOGIN_LOGO = "loginLogo";
	private static final String LOGIN_LOGO_TYPE = "loginLogoType";
	private static final String BANNER_COLOR = "bannerColor";
	private static final String BANNER_TYPE = "bannerType";
	private static final String BANNER_TEXT_ICONS_COLOR = "bannerTextIconColor";
	private static final String BANNER_TEXT_COLOR = "bannerTextColor";
	private static final String BANNER_ICON_COLOR = "bannerIconColor";
	private static final String BANNER_LOGO = "bannerLogo";
	private static final String BANNER_LOGO_TYPE = "bannerLogoType";
	private static final String NAVIGATION_BACKGROUND_COLOR = "navigationBackgroundColor";
	private static final String NAVIGATION_ICON_COLOR = "navigationIconColor";
	private static final String NAVIGATION_SELECTED_ICON_COLOR = "navigationSelectedIconColor";
	private static final String BUTTON_BACKGROUND_COLOR = "buttonBackgroundColor";
	private static final String BUTTON_STYLE = "buttonStyle";
	private static final String BUTTON_TEXT_ICON_COLOR = "buttonTextIconColor";
	private static final String BUTTON_COLOR = "buttonColor";
	private static final String FRAMEWORK_BACKGROUND_COLOR = "frameworkBackgroundColor";
	private static final String APPLICATION_NAME_LOGO = "applicationNameLogo";
	private static final String APPLICATION_NAME_LOGO_TYPE = "applicationNameLogoType";
	private static final String LINK_COLOR = "linkColor";
	public static final String CSS_STRING = "cssString";
	/**
	 * Default value for every key, all held as strings, including the boolean system flag. The map
	 * is built once through an anonymous HashMap subclass with an instance initializer, then
	 * wrapped as unmodifiable so later puts throw UnsupportedOperationException. The subclass is
	 * serializable because HashMap is, which is why it declares its own serialVersionUID.
	 */
	private static final Map<String, String> defaultsMap = Collections.unmodifiableMap(new HashMap<String, String>()
	{
		private static final long serialVersionUID = 2863527251743965153L;
		{
			// Stored as the text "false", matching how setSystem writes the flag and how isSystem
			// reads it back through getBooleanPropertyValue.
			put(SYSTEM, Boolean.toString(false));
			put(NAME, "");//$NON-NLS-1$
			put(THEME_STYLE, "classic");
			put(COLOR_PALETTE, "");
			// Most appearance keys default to the marker "default" rather than a color. In
			// toJSONModel such a value is looked up in the palette index table; unless the palette
			// holds an entry equal to it, the lookup yields null.
			put(FONT,"option0");
			put(ACCENT_COLOR,"default");//$NON-NLS-1$
			put(SELECTED_COLOR,"default");//$NON-NLS-1$
			put(GLOBAL_TOOLBAR_COLOR,"default");//$NON-NLS-1$
			put(GLOBAL_TOOLBAR_TEXT_COLOR,"default");//$NON-NLS-1$
			put(LOGIN_PAGE_BACKGROUND,"default");//$NON-NLS-1$
			put(LOGIN_PANE_BACKGROUND,"default");//$NON-NLS-1$
			put(LOGIN_TEXT_COLOR,"default");//$NON-NLS-1$
			put(COPYRIGHT_TEXT,"default");//$NON-NLS-1$
			put(LOGIN_LOGO,"") ;//$NON-NLS-1$
			put(LOGIN_LOGO_TYPE,"default"); //$NON-NLS-1$
			put(BANNER_COLOR, "default");//$NON-NLS-1$
			put(BANNER_TYPE, "gradient");//$NON-NLS-1$
			put(BANNER_TEXT_ICONS_COLOR, "default");//$NON-NLS-1$
			put(BANNER_TEXT_COLOR, "default");//$NON-NLS-1$
			put(BANNER_ICON_COLOR, "default");//$NON-NLS-1$
			put(BANNER_LOGO, "");//$NON-NLS-1$
			put(BANNER_LOGO_TYPE, "default");//$NON-NLS-1$
			put(NAVIGATION_BACKGROUND_COLOR, "default");//$NON-NLS-1$
			put(NAVIGATION_ICON_COLOR, "default");//$NON-NLS-1$
			put(NAVIGATION_SELECTED_ICON_COLOR, "default");//$NON-NLS-1$
			put(BUTTON_BACKGROUND_COLOR, "default");//$NON-NLS-1$
			put(BUTTON_STYLE, "default");//$NON-NLS-1$
			put(BUTTON_TEXT_ICON_COLOR, "default");//$NON-NLS-1$
			put(BUTTON_COLOR,"default");
			put(FRAMEWORK_BACKGROUND_COLOR, "default"); //$NON-NLS-1$
			put(APPLICATION_NAME_LOGO, "");//$NON-NLS-1$
			put(APPLICATION_NAME_LOGO_TYPE, "default");//$NON-NLS-1$
			put(LINK_COLOR, "default");	//$NON-NLS-1$		
			put(CSS_STRING, "");//$NON-NLS-1$			
		}
	});

	/**
	 * Only passes the arguments to the superclass; the defaults and the derived logo types are
	 * applied in load, not here.
	 */
	public ThemeConfig(Configuration config, String prefix, String objectId)
	{
		super(config, prefix, objectId);
	}


	public void load()
	{
			// The defaults are assigned to the inherited field on every call and before
			// super.load(), so they are already in place when the inherited load runs.
			DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
			super.load();
			// The derivation below runs only for themes that already exist; a new theme keeps
			// whatever logo types the defaults and the inherited load give it, which is "default"
			// in defaultsMap.
			if (!isNew()){
				/*
				 * The default sample themes are always marked as system themes
				 */
				if (!isSystem() && isDefaultTheme())
				{
					setSystem(true);
				}
				/*
				 * Set the logoType values
				 */
				if (!getLoginLogo().equals("none") && !getLoginLogo().equals("default")){
					this.setLoginLogoType("url");
				}else{
					this.setLoginLogoType(this.getLoginLogo());
				}
				// Same rule for the banner logo: "none" and "default" are copied as the type,
				// anything else becomes "url".
				if (!getBannerLogo().equals("none") && !getBannerLogo().equals("default")){
					this.setBannerLogoType("url");
				}else{
					this.setBannerLogoType(this.getBannerLogo());
				}
				// Same rule for the application name logo; toJSONModel depends on these types to
				// decide whether the logo value is sent.
				if (!getApplicationNameLogo().equals("none") && !getApplicationNameLogo().equals("default")){
					this.setApplicationNameLogoType("url");
				}else{
					this.setApplicationNameLogoType(this.getApplicationNameLogo());
				}
			}
	}

	/**
	 * Type label for this configuration object, returned as the fixed string "theme".
	 */
	@Override
	public String getObjectType()
	{
		return "theme";
	}

	
	/**
	 * The flag is stored as text; the inherited helper turns it into a boolean.
	 */
	public boolean isSystem()
	{
		return getBooleanPropertyValue(SYSTEM);
	}
	
	/**
	 * Writes the flag as "true" or "false", the same text form the defaults map uses.
	 */
	public void setSystem(boolean system)
	{
		properties.setProperty(SYSTEM, Boolean.toString(system));
	}
	
	@Override
	public String getName()
	{	
		return properties.getProperty(NAME);
	}
	
	public void setName(String name)
	{
		properties.setProperty(NAME, name);
	}
	
	public String getThemeStyle()
	{
		return properties.getProperty(THEME_STYLE);
	}

	public void setThemeStyle(String themeStyle)
	{
		properties.setProperty(THEME_STYLE, themeStyle);
	}	

	/**
	 * The palette is stored as one string and split into an array by the inherited helper;
	 * toJSONModel allows for a null result.
	 */
	public String[] getColorPalette()
	{
		return stringToArray(properties.getProperty(COLOR_PALETTE));
	}

	/**
	 * Joins the array back into the single stored string with the inherited helper, the reverse of
	 * getColorPalette.
	 */
	public void setColorPalette(String[] colorList)
	{
		properties.setProperty(COLOR_PALETTE, arrayToString(colorList));
	}	

	public String getFont()
	{
		return properties.getProperty(FONT);
	}

	public void setFont(String font)
	{
		properties.setProperty(FONT, font);
	}

	public String getAccentColor()
	{
		return properties.getProperty(ACCENT_COLOR);
	}

	public void setAccentColor(String accentColor)
	{
		properties.setProperty(ACCENT_COLOR, accentColor);
	}

	public String getSelectedColor()
	{
		return properties.getProperty(SELECTED_COLOR);
	}

	public void setSelectedColor(String selectedColor)
	{
		properties.setProperty(SELECTED_COLOR, selectedColor);
	}

	public String getGlobalToolbarColor()
	{
		return properties.getProperty(GLOBAL_TOOLBAR_COLOR);
	}

	public void setGlobalToolbarColor(String globalToolbarColor)
	{
		properties.setProperty(GLOBAL_TOOLBAR_COLOR, globalToolbarColor);
	}

	public String getGlobalToolbarTextColor()
	{
		return properties.getProperty(GLOBAL_TOOLBAR_TEXT_COLOR);
	}

	public void setGlobalToolbarTextColor(String globalToolbarTextColor)
	{
		properties.setProperty(GLOBAL_TOOLBAR_TEXT_COLOR, globalToolbarTextColor);
	}

	public String getLoginPageBackground()
	{
		return properties.getProperty(LOGIN_PAGE_BACKGROUND);
	}

	public void setLoginPageBackground(String loginPageBackground)
	{
		properties.setProperty(LOGIN_PAGE_BACKGROUND, loginPageBackground);
	}
	
	public String getLoginPaneBackground()
	{
		return properties.getProperty(LOGIN_PANE_BACKGROUND);
	}

	public void setLoginPaneBackground(String loginPaneBackground)
	{
		properties.setProperty(LOGIN_PANE_BACKGROUND, loginPaneBackground);
	}
	
	public String getLoginTextColor()
	{
		return properties.getProperty(LOGIN_TEXT_COLOR);
	}

	public void setLoginTextColor(String loginTextColor)
	{
		properties.setProperty(LOGIN_TEXT_COLOR, loginTextColor);
	}

	public String getCopyrightText()
	{
		return properties.getProperty(COPYRIGHT_TEXT);
	}

	public void setCopyrightText(String copyrightText)
	{
		properties.setProperty(COPYRIGHT_TEXT, copyrightText);
	}	
	
	public String getLoginLogo()
	{
		return properties.getProperty(LOGIN_LOGO);
	}

	public void setLoginLogo(String loginLogo)
	{
		properties.setProperty(LOGIN_LOGO, loginLogo);
	}	
	
	public String getLoginLogoType()
	{
		return properties.getProperty(LOGIN_LOGO_TYPE);
	}

	public void setLoginLogoType(String loginLogoType)
	{
		properties.setProperty(LOGIN_LOGO_TYPE, loginLogoType);
	}

	public String getBannerColor()
	{
		return properties.getProperty(BANNER_COLOR);
	}

	public void setBannerColor(String bannerColor)
	{
		properties.setProperty(BANNER_COLOR, bannerColor);
	}	

	public String getBannerType()
	{
		return properties.getProperty(BANNER_TYPE);
	}

	public void setBannerType(String bannerType)
	{
		properties.setProperty(BANNER_TYPE, bannerType);
	}	

	public String getBannerTextIconColor()
	{
		return properties.getProperty(BANNER_TEXT_ICONS_COLOR);
	}

	public void setBannerTextIconColor(String bannerTextIconColor)
	{
		properties.setProperty(BANNER_TEXT_ICONS_COLOR, bannerTextIconColor);
	}

	public String getBannerTextColor()
	{
		return properties.getProperty(BANNER_TEXT_COLOR);
	}

	public void setBannerTextColor(String bannerTextColor)
	{
		properties.setProperty(BANNER_TEXT_COLOR, bannerTextColor);
	}

	public String getBannerIconColor()
	{
		return properties.getProperty(BANNER_ICON_COLOR);
	}

	public void setBannerIconColor(String bannerIconColor)
	{
		properties.setProperty(BANNER_ICON_COLOR, bannerIconColor);
	}

	public String getBannerLogo()
	{
		return properties.getProperty(BANNER_LOGO);
	}

	public void setBannerLogo(String bannerLogo)
	{
		properties.setProperty(BANNER_LOGO, bannerLogo);
	}

	public String getBannerLogoType()
	{
		return properties.getProperty(BANNER_LOGO_TYPE);
	}

	public void setBannerLogoType(String bannerLogoType)
	{
		properties.setProperty(BANNER_LOGO_TYPE, bannerLogoType);
	}	

	public String getNavigationBackgroundColor()
	{
		return properties.getProperty(NAVIGATION_BACKGROUND_COLOR);
	}

	public void setNavigationBackgroundColor(String navigationBackgroundColor)
	{
		properties.setProperty(NAVIGATION_BACKGROUND_COLOR, navigationBackgroundColor);
	}

	public String getNavigationIconColor()
	{
		return properties.getProperty(NAVIGATION_ICON_COLOR);
	}

	public void setNavigationIconColor(String navigationIconColor)
	{
		properties.setProperty(NAVIGATION_ICON_COLOR, navigationIconColor);
	}


	public String getNavigationSelectedIconColor()
	{
		return properties.getProperty(NAVIGATION_SELECTED_ICON_COLOR);
	}

	public void setNavigationSelectedIconColor(String navigationSelectedIconColor)
	{
		properties.setProperty(NAVIGATION_SELECTED_ICON_COLOR, navigationSelectedIconColor);
	}


	public String getButtonBackgroundColor()
	{
		return properties.getProperty(BUTTON_BACKGROUND_COLOR);
	}

	public void setButtonBackgroundColor(String buttonBackgroundColor)
	{
		properties.setProperty(BUTTON_BACKGROUND_COLOR, buttonBackgroundColor);
	}

	public String getButtonStyle()
	{
		return properties.getProperty(BUTTON_STYLE);
	}

	public void setButtonStyle(String buttonStyle)
	{
		properties.setProperty(BUTTON_STYLE, buttonStyle);
	}	

	public String getButtonTextIconColor()
	{
		return properties.getProperty(BUTTON_TEXT_ICON_COLOR);
	}

	public void setButtonTextIconColor(String buttonTextIconColor)
	{
		properties.setProperty(BUTTON_TEXT_ICON_COLOR, buttonTextIconColor);
	}	
	
	public String getButtonColor()
	{		
		return properties.getProperty(BUTTON_COLOR);	
	}

	public void setButtonColor(String buttonColor)
	{
		properties.setProperty(BUTTON_COLOR, buttonColor);		
	}
	
	
	
	
	public String getFrameworkBackgroundColor()
	{
		return properties.getProperty(FRAMEWORK_BACKGROUND_COLOR);
	}

	public void setFrameworkBackgroundColor(String frameworkBackgroundColor)
	{
		properties.setProperty(FRAMEWORK_BACKGROUND_COLOR, frameworkBackgroundColor);
	}

	public String getApplicationNameLogo()
	{
		return properties.getProperty(APPLICATION_NAME_LOGO);
	}

	public void setApplicationNameLogo(String applicationNameLogo)
	{
		properties.setProperty(APPLICATION_NAME_LOGO, applicationNameLogo);
	}
	
	public String getApplicationNameLogoType()
	{
		return properties.getProperty(APPLICATION_NAME_LOGO_TYPE);
	}
 
	public void setApplicationNameLogoType(String applicationNameLogoType)
	{
		properties.setProperty(APPLICATION_NAME_LOGO_TYPE, applicationNameLogoType);
	}

	public String getLinkColor()
	{
		return properties.getProperty(LINK_COLOR);
	}
 
	public void setLinkColor(String linkColor)
	{
		properties.setProperty(LINK_COLOR, linkColor);
	}	
	
	public String getCssString()
	{
		return properties.getProperty(CSS_STRING);
	}
 
	public void setCssString(String cssString)
	{
		properties.setProperty(CSS_STRING, cssString);
	}		
	
	/**
	 * The display text of a theme is its name, so it follows whatever is stored under the name
	 * key.
	 */
	@Override
	public String toString()
	{
		return getName();
	}


	/**
	 * Every key reports String as its data type, matching the defaults map, where even the boolean
	 * flag is stored as text.
	 */
	@Override
	protected Class getDataType(String key)
	{
		return String.class;
	}

	@Override
	public JSONObject toJSONModel()
	{
		JSONObject jsonObj = new JSONObject();
		// Sample themes are sent with every field marked read-only; the same flag is passed to
		// each field below.
		boolean readOnly = isDefaultTheme();
		addIdNameToJSONModel(jsonObj, readOnly);

		jsonObj.put("themeStyle", getThemeStyle()); //$NON-NLS-1$
		
		// Maps each palette color string to its 1-based id, so a color setting can be sent as a
		// palette index instead of a color string. With duplicate colors in the palette, the later
		// index overwrites the earlier one.
		Hashtable<String, Integer> colorHt = new Hashtable<String, Integer>();
		
		// Color Palette
		JSONObject colorPaletteObj = createJSONModelField(COLOR_PALETTE, readOnly, false);
		jsonObj.put(COLOR_PALETTE, colorPaletteObj);

		JSONArray colorList = new JSONArray();
		JSONObject colorEntry = new JSONObject();

		// Add in the no Color Palette
		colorEntry.put("id", 0);
		colorEntry.put("color", "#fff");
		colorList.add(colorEntry);
		
		// Add in the Color Palette Colors
		colorPaletteObj.put("value",colorList);
		String[] colorPalette = getColorPalette();
		if (colorPalette != null)
		{
			// Palette position i becomes id i+1. For a palette ["#a00", "#0b0"] the list is
			// 0:#fff, 1:#a00, 2:#0b0, and the lookup table becomes {#a00=1, #0b0=2}. A null
			// palette entry would make Hashtable.put throw NullPointerException.
			for (int i=0; i<colorPalette.length; i++)
			{
				String color = colorPalette[i];
				colorEntry = new JSONObject();
				colorEntry.put("id", i+1);
				colorEntry.put("color", color);
				colorList.add(colorEntry);
				colorHt.put((String) colorEntry.get("color"), i+1);
			}
		}
		
		jsonObj.put(FONT , createJSONModelField(getFont(), readOnly, false));
		jsonObj.put(ACCENT_COLOR , createJSONModelField(colorHt.get(getAccentColor()), readOnly, false));
		jsonObj.put(SELECTED_COLOR , createJSONModelField(colorHt.get(getSelectedColor()), readOnly, false));
		jsonObj.put(GLOBAL_TOOLBAR_COLOR , createJSONModelField(colorHt.get(getGlobalToolbarColor()), readOnly, false));
		jsonObj.put(GLOBAL_TOOLBAR_TEXT_COLOR , createJSONModelField(colorHt.get(getGlobalToolbarTextColor()), readOnly, false));
		jsonObj.put(LOGIN_PAGE_BACKGROUND , createJSONModelField(getLoginPageBackground(), readOnly, false));
		jsonObj.put(LOGIN_PANE_BACKGROUND , createJSONModelField(colorHt.get(getLoginPaneBackground()), readOnly, false));
		jsonObj.put(LOGIN_TEXT_COLOR , createJSONModelField(colorHt.get(getLoginTextColor()), readOnly, false));
		jsonObj.put(COPYRIGHT_TEXT , createJSONModelField(getCopyrightText(), readOnly, false));
		jsonObj.put(BANNER_COLOR , createJSONModelField(colorHt.get(getBannerColor()), readOnly, false));
		jsonObj.put(BANNER_TYPE , createJSONModelField(getBannerType(), readOnly, false));
		jsonObj.put(BANNER_TEXT_ICONS_COLOR , createJSONModelField(colorHt.get(getBannerTextIconColor()), readOnly, false));
		jsonObj.put(BANNER_TEXT_COLOR , createJSONModelField(colorHt.get(getBannerTextColor()), readOnly, false));
		jsonObj.put(BANNER_ICON_COLOR , createJSONModelField(colorHt.get(getBannerIconColor()), readOnly, false));
		jsonObj.put(NAVIGATION_BACKGROUND_COLOR , createJSONModelField(colorHt.get(getNavigationBackgroundColor()), readOnly, false));
		jsonObj.put(NAVIGATION_ICON_COLOR , createJSONModelField(colorHt.get(getNavigationIconColor()), readOnly, false));
		jsonObj.put(NAVIGATION_SELECTED_ICON_COLOR , createJSONModelField(colorHt.get(getNavigationSelectedIconColor()), readOnly, false));
		jsonObj.put(BUTTON_BACKGROUND_COLOR , createJSONModelField(colorHt.get(getButtonBackgroundColor()), readOnly, false));
		jsonObj.put(BUTTON_STYLE , createJSONModelField(getButtonStyle(), readOnly, false));
		jsonObj.put(BUTTON_TEXT_ICON_COLOR , createJSONModelField(colorHt.get(getButtonTextIconColor()), readOnly, false));
		jsonObj.put(BUTTON_COLOR , createJSONModelField(colorHt.get(getButtonColor()), readOnly, false));
		jsonObj.put(FRAMEWORK_BACKGROUND_COLOR , createJSONModelField(colorHt.get(getFrameworkBackgroundColor()), readOnly, false));
		jsonObj.put(LINK_COLOR , createJSONModelField(colorHt.get(getLinkColor()), readOnly, false));
		// The type is sent as it is, while the logo value is sent only when the type is "url"; for
		// "none" or "default" the logo field is an empty string. This relies on the types that
		// load derived from the logo values.
		String loginLogoType = this.getLoginLogoType();
		jsonObj.put(LOGIN_LOGO_TYPE , createJSONModelField(loginLogoType, readOnly, false));
		if (!loginLogoType.equals("url")){ //If the logo type is not a URL, set the logo line to empty 
			jsonObj.put(LOGIN_LOGO , createJSONModelField("", readOnly, false));
		}else{
			jsonObj.put(LOGIN_LOGO , createJSONModelField(getLoginLogo(), readOnly, false));	
		}
		// Same rule for the banner logo: its value is sent only when its type is "url".
		String bannerLogoType = this.getBannerLogoType();
		jsonObj.put(BANNER_LOGO_TYPE , createJSONModelField(bannerLogoType, readOnly, false));
		if (!bannerLogoType.equals("url")){
			jsonObj.put(BANNER_LOGO , createJSONModelField("", readOnly, false));
		}else{
		jsonObj.put(BANNER_LOGO , createJSONModelField(getBannerLogo(), readOnly, false));
		}
		// Same rule for the application name logo: its value is sent only when its type is "url".
		String appLogoType = this.getApplicationNameLogoType();
		jsonObj.put(APPLICATION_NAME_LOGO_TYPE , createJSONModelField(appLogoType, readOnly, false));
		if (!appLogoType.equals("url")){
			jsonObj.put(APPLICATION_NAME_LOGO , createJSONModelField("", readOnly, false));
		}else{
		jsonObj.put(APPLICATION_NAME_LOGO , createJSONModelField(getApplicationNameLogo(), readOnly, false));
		}
		System.out.println(jsonObj.toString());
		return jsonObj;
	}
	
	/**
	 * Determine whether this instance is one of the default samples
	 * @return true or false
	 */
	private boolean isDefaultTheme()
	{
		// Matches the id against six fixed sample theme ids with case-sensitive equals; a null id
		// or any other id gives false.
		String id = getObjectId();	
		if (id != null && (
			id.equals("illustrationThemeSample") ||
			id.equals("azurite") ||
			id.equals("cordierite") ||
			id.equals("malachite") ||
			id.equals("obsidian") ||
			id.equals("quartz")))
		{
			return true;
		}
		return false;
	}

}
