/*
 * Holds one theme's settings as string properties keyed by the constants below, on top of a fixed
 * defaults map that load() installs just before the base class loads. After an existing theme is
 * loaded, load() marks built-in theme ids as system themes and derives each logo's type ("none",
 * "default" or "url") from the stored logo value. toJSONModel() turns the settings into the JSON
 * model. It replaces most color settings by their index in a palette list that starts with a fixed
 * white entry, and it marks every field read-only for built-in themes. save() stamps version 2
 * before handing off to the base class.
 */
package com.ibm.ecm.configuration;

import com.ibm.ecm.configuration.annotations.IdentityPattern;
import com.ibm.ecm.configuration.annotations.ValuePattern;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;

/**
 * This class represents an individual theme object in the application
 * configuration.
 */
@IdentityPattern
public class ThemeConfig extends ConfigurationObject implements Serializable {

    private static final long serialVersionUID = -4727046037340863609L;

    /**
     * Key of the version number; it has no entry in defaultsMap, so getVersion() checks whether it
     * is present before reading it.
     */
    private static final String VERSION = "version";
    
    /**
     * Key of the system flag; load() sets it for built-in theme ids, and its default is the text
     * "false".
     */
    private static final String SYSTEM = "system";

    /**
     * The pattern accepts only a non-empty name that contains none of the characters * \ / : ? " <
     * > |.
     */
    @ValuePattern("^[^*\\\\/:?\"<>|]+$")
    private static final String NAME = "name";

    private static final String THEME_STYLE = "themeStyle";

    private static final String DESKTOP_TYPE = "desktopType";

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
    
    /**
     * Key of the login logo type; for an existing theme, load() recomputes it from LOGIN_LOGO on
     * every load, and toJSONModel() uses it to decide whether the logo value is sent.
     */
    private static final String LOGIN_LOGO_TYPE = "loginLogoType";
    
    private static final String BANNER_COLOR = "bannerColor";
    
    private static final String BANNER_TYPE = "bannerType";
    
    private static final String BANNER_TEXT_ICONS_COLOR = "bannerTextIconColor";
    
    private static final String BANNER_TEXT_COLOR = "bannerTextColor";
    
    private static final String BANNER_ICON_COLOR = "bannerIconColor";
    
    private static final String BANNER_LOGO = "bannerLogo";
    
    private static final String BANNER_LOGO_DESC = "bannerLogoDesc";
    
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
    
    /**
     * Public, unlike the other keys, so code outside this class can name the key that holds the
     * theme's raw CSS text.
     */
    public static final String CSS_STRING = "cssString";

    /**
     * Default text for every key except VERSION. An anonymous HashMap subclass fills itself in its
     * instance initializer and is then wrapped read-only, so any write through the wrapper throws
     * UnsupportedOperationException.
     */
    private static final Map<String, String> defaultsMap = Collections
            .unmodifiableMap(new HashMap<String, String>() {

                // Needed because the anonymous subclass inherits Serializable from HashMap.
                private static final long serialVersionUID = 2863527251743965153L;

                {
                    // Booleans are kept as text, so the system default is the string "false",
                    // which isSystem() reads through getBooleanPropertyValue.
                    put(SYSTEM, Boolean.toString(false));
                    put(NAME, "");
                    put(THEME_STYLE, "classic");
                    put(DESKTOP_TYPE, "default");
                    put(COLOR_PALETTE, "");
                    put(FONT, "option0");
                    put(ACCENT_COLOR, "default");
                    put(SELECTED_COLOR, "default");
                    put(GLOBAL_TOOLBAR_COLOR, "default");
                    put(GLOBAL_TOOLBAR_TEXT_COLOR, "default");
                    put(LOGIN_PAGE_BACKGROUND, "default");
                    put(LOGIN_PANE_BACKGROUND, "default");
                    put(LOGIN_TEXT_COLOR, "default");
                    put(COPYRIGHT_TEXT, "default");
                    // Logo defaults are empty strings while their type defaults are "default". For
                    // an existing theme, load() sees an empty logo as neither "none" nor
                    // "default", so it sets that logo's type to "url".
                    put(LOGIN_LOGO, "");
                    put(LOGIN_LOGO_TYPE, "default");
                    put(BANNER_COLOR, "default");
                    put(BANNER_TYPE, "gradient");
                    put(BANNER_TEXT_ICONS_COLOR, "default");
                    put(BANNER_TEXT_COLOR, "default");
                    put(BANNER_ICON_COLOR, "default");
                    put(BANNER_LOGO, "");
                    put(BANNER_LOGO_DESC, ""); 
                    put(BANNER_LOGO_TYPE, "default");
                    put(NAVIGATION_BACKGROUND_COLOR, "default");
                    put(NAVIGATION_ICON_COLOR, "default");
                    put(NAVIGATION_SELECTED_ICON_COLOR, "default");
                    put(BUTTON_BACKGROUND_COLOR, "default");
                    put(BUTTON_STYLE, "default");
                    put(BUTTON_TEXT_ICON_COLOR, "default");
                    put(BUTTON_COLOR, "default");
                    put(FRAMEWORK_BACKGROUND_COLOR, "default");
                    put(APPLICATION_NAME_LOGO, "");
                    put(APPLICATION_NAME_LOGO_TYPE, "default");
                    put(LINK_COLOR, "default");
                    put(CSS_STRING, "");
                }
            });

    public ThemeConfig(Configuration configuration, String idPrefix, String id) {
        super(configuration, idPrefix, id);
    }

    /**
     * Loads the theme, then normalizes the system flag and the three logo types, but only for an
     * existing theme; a new theme keeps its defaults unchanged.
     */
    @Override
    public void load() {
        // Assigned before super.load() runs, so whatever the base load does with the default map
        // works with the theme defaults.
        DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
        super.load();

        if (!isNew()) {
            
            // A built-in theme id is forced to system even if its stored flag says false; a system
            // flag already set on any other id is left alone.
            if (!isSystem() && (isDefaultTheme())) {
                setSystem(true);
            }
            // Example: a login logo of "none" gives type "none" and "default" gives "default",
            // while any other value, such as "images/logo.png" or an empty string, gives "url".
            // The banner and application name logos below follow the same rule.
            if(getLoginLogo().equals("none") || getLoginLogo().equals("default")){
                setLoginLogoType(getLoginLogo());
            }else{
                setLoginLogoType("url");
            }
            if(getBannerLogo().equals("none") || getBannerLogo().equals("default")){
                setBannerLogoType(getBannerLogo());
            }else{
                setBannerLogoType("url");
            }
            if(getApplicationNameLogo().equals("none") || getApplicationNameLogo().equals("default")){
                setApplicationNameLogoType(getApplicationNameLogo());
            }else{
                setApplicationNameLogoType("url");
            }
        }
    }

    @Override
    public String getObjectType() {
        return "theme";
    }

    /**
     * Reads 0 when the key was never stored and otherwise parses it with getIntPropertyValue;
     * after save() it reads 2.
     */
    public int getVersion() {
        return properties.getProperty(VERSION) != null ? getIntPropertyValue(VERSION) : 0;
    }

    /**
     * Called by save() with 2; the number is kept as its decimal string.
     */
    public void setVersion(int version) {
        properties.setProperty(VERSION, String.valueOf(version));
    }

    public boolean isSystem() {
        return getBooleanPropertyValue(SYSTEM);
    }

    public void setSystem(boolean system) {
        properties.setProperty(SYSTEM, Boolean.toString(system));
    }

    @Override
    public String getName() {
        return properties.getProperty(NAME);
    }

    public void setName(String name) {
        properties.setProperty(NAME, name);
    }

    public String getThemeStyle() {
        return properties.getProperty(THEME_STYLE);
    }

    public void setThemeStyle(String themeStyle) {
        properties.setProperty(THEME_STYLE, themeStyle);
    }

    public String getDesktopType() {
        return properties.getProperty(DESKTOP_TYPE);
    }

    public void setDesktopType(String desktopType) {
        properties.setProperty(DESKTOP_TYPE, desktopType);
    }

    /**
     * Rebuilds the array from one stored string with the inherited stringToArray; setColorPalette
     * writes it with the matching arrayToString, so the two must agree on the format.
     */
    public String[] getColorPalette() {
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

    public String getAccentColor() {
        return properties.getProperty(ACCENT_COLOR);
    }

    public void setAccentColor(String accentColor) {
        properties.setProperty(ACCENT_COLOR, accentColor);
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

    public String getGlobalToolbarTextColor() {
        return properties.getProperty(GLOBAL_TOOLBAR_TEXT_COLOR);
    }

    public void setGlobalToolbarTextColor(String globalToolbarTextColor) {
        properties.setProperty(GLOBAL_TOOLBAR_TEXT_COLOR, globalToolbarTextColor);
    }

    public String getLoginPageBackground(){
        return properties.getProperty(LOGIN_PAGE_BACKGROUND);
    }
    
    public void setLoginPageBackground(String loginPageBackground){
        properties.setProperty(LOGIN_PAGE_BACKGROUND, loginPageBackground);
    }

    public String getLoginPaneBackground(){
        return properties.getProperty(LOGIN_PANE_BACKGROUND);
    }
    
    public void setLoginPaneBackground(String loginPaneBackground){
        properties.setProperty(LOGIN_PANE_BACKGROUND, loginPaneBackground);
    }
    
    public String getLoginTextColor(){
        return properties.getProperty(LOGIN_TEXT_COLOR);
    }
    
    public void setLoginTextColor(String loginTextColor){
        properties.setProperty(LOGIN_TEXT_COLOR, loginTextColor);
    }
    
    public String getCopyrightText(){
        return properties.getProperty(COPYRIGHT_TEXT);
    }
    
    public void setCopyrightText(String copyrightText){
        properties.setProperty(COPYRIGHT_TEXT, copyrightText);
    }
    
    /**
     * load() reads this value to set the login logo type; any value other than "none" or "default"
     * is treated as a URL.
     */
    public String getLoginLogo(){
        return properties.getProperty(LOGIN_LOGO);
    }
    
    public void setLoginLogo(String loginLogo){
        properties.setProperty(LOGIN_LOGO, loginLogo);
    }
    
    public String getLoginLogoType(){
    	return properties.getProperty(LOGIN_LOGO_TYPE);
    }
    
    /**
     * For an existing theme, load() overwrites whatever is set here with the type it derives from
     * the login logo.
     */
    public void setLoginLogoType(String loginLogoType){
    	properties.setProperty(LOGIN_LOGO_TYPE, loginLogoType);
    }
    
    public String getBannerColor(){
    	return properties.getProperty(BANNER_COLOR);
    }
    
    public void setBannerColor(String bannerColor){
    	properties.setProperty(BANNER_COLOR, bannerColor);
    }
    
    /**
     * Defaults to "gradient"; toJSONModel() sends it as the stored string, not as a palette id.
     */
    public String getBannerType(){
    	return properties.getProperty(BANNER_TYPE);
    }
    
    public void setBannerType(String bannerType){
    	properties.setProperty(BANNER_TYPE, bannerType);
    }
    
    public String getBannerTextIconColor(){
    	return properties.getProperty(BANNER_TEXT_ICONS_COLOR);
    }
    
    public void setBannerTextIconColor(String bannerTextIconColor){
    	properties.setProperty(BANNER_TEXT_ICONS_COLOR, bannerTextIconColor);
    }
    
    public String getBannerTextColor(){
    	return properties.getProperty(BANNER_TEXT_COLOR);
    }
    
    public void setBannerTextColor(String bannerTextColor){
    	properties.setProperty(BANNER_TEXT_COLOR, bannerTextColor);
    }
    
    public String getBannerIconColor(){
    	return properties.getProperty(BANNER_ICON_COLOR);
    }
    
    public void setBannerIconColor(String bannerIconColor){
    	properties.setProperty(BANNER_ICON_COLOR, bannerIconColor);
    }
    
    public String getBannerLogo(){
        return properties.getProperty(BANNER_LOGO);
    }
    
    public void setBannerLogo(String bannerLogo){
        properties.setProperty(BANNER_LOGO, bannerLogo);
    }
    
    /**
     * Reaches the JSON model only when the banner logo type is "url"; otherwise an empty string is
     * sent in its place.
     */
    public String getBannerLogoDesc(){
        return properties.getProperty(BANNER_LOGO_DESC);
    }
    
    public void setBannerLogoDesc(String bannerLogoDesc){
        properties.setProperty(BANNER_LOGO_DESC, bannerLogoDesc);
    }
    public String getBannerLogoType(){
        return properties.getProperty(BANNER_LOGO_TYPE);
    }

    public void setBannerLogoType(String bannerLogoType){
        properties.setProperty(BANNER_LOGO_TYPE, bannerLogoType);
    }
    
    public String getNavigationBackgroundColor(){
    	return properties.getProperty(NAVIGATION_BACKGROUND_COLOR);
    }
    
    public void setNavigationBackgroundColor(String navigationBackgroundColor){
    	properties.setProperty(NAVIGATION_BACKGROUND_COLOR, navigationBackgroundColor);
    }
    
    public String getNavigationIconColor(){
    	return properties.getProperty(NAVIGATION_ICON_COLOR);
    }
    
    public void setNavigationIconColor(String navigationIconColor){
    	properties.setProperty(NAVIGATION_ICON_COLOR, navigationIconColor);
    }
    
    public String getNavigationSelectedIconColor(){
    	return properties.getProperty(NAVIGATION_SELECTED_ICON_COLOR);
    }
    
    public void setNavigationSelectedIconColor(String navigationSelectedIconColor){
    	properties.setProperty(NAVIGATION_SELECTED_ICON_COLOR, navigationSelectedIconColor);
    }
    
    public String getButtonBackgroundColor(){
    	return properties.getProperty(BUTTON_BACKGROUND_COLOR);
    }
    
    public void setButtonBackgroundColor(String buttonBackgroundColor){
    	properties.setProperty(BUTTON_BACKGROUND_COLOR, buttonBackgroundColor);
    }
    
    public String getButtonStyle(){
    	return properties.getProperty(BUTTON_STYLE);
    }
    
    public void setButtonStyle(String buttonStyle){
    	properties.setProperty(BUTTON_STYLE, buttonStyle);
    }
    
    public String getButtonTextIconColor(){
    	return properties.getProperty(BUTTON_TEXT_ICON_COLOR);
    }
    
    public void setButtonTextIconColor(String buttonTextIconColor){
    	properties.setProperty(BUTTON_TEXT_ICON_COLOR, buttonTextIconColor);
    }
    
    public String getButtonColor(){
    	return properties.getProperty(BUTTON_COLOR);
    }
    
    public void setButtonColor(String buttonColor){
    	properties.setProperty(BUTTON_COLOR, buttonColor);
    }
    
    public String getFrameworkBackgroundColor(){
    	return properties.getProperty(FRAMEWORK_BACKGROUND_COLOR);
    }
    
    public void setFrameworkBackgroundColor(String frameworkBackgroundColor){
    	properties.setProperty(FRAMEWORK_BACKGROUND_COLOR, frameworkBackgroundColor);
    }
    
    public String getApplicationNameLogo(){
        return properties.getProperty(APPLICATION_NAME_LOGO);
    }
    
    public void setApplicationNameLogo(String applicationNameLogo){
        properties.setProperty(APPLICATION_NAME_LOGO, applicationNameLogo);
    }
    
    public String getApplicationNameLogoType(){
        return properties.getProperty(APPLICATION_NAME_LOGO_TYPE);
    }
    
    public void setApplicationNameLogoType(String applicationNameLogoType){
        properties.setProperty(APPLICATION_NAME_LOGO_TYPE, applicationNameLogoType);
    }
    
    public String getLinkColor(){
        return properties.getProperty(LINK_COLOR);
    }
    
    public void setLinkColor(String linkColor){
        setProperty(LINK_COLOR, linkColor);
    }

    /**
     * Raw CSS text kept in a single property with an empty default; toJSONModel() does not include
     * it.
     */
    public String getCssString() {
        return properties.getProperty(CSS_STRING);
    }

    public void setCssString(String cssString) {
    	setProperty(CSS_STRING, cssString);
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Every save stamps version 2, so a theme read back after saving reports 2 whatever it held
     * before. The stamp is set first so that it is already among the properties when super.save()
     * runs.
     */
    @Override
    public void save() throws ConfigurationException {
        setVersion(2);
        super.save();
    }

    /**
     * Every theme key is typed as String, including the system flag, which is kept as the text
     * "true" or "false".
     */
    @Override
    protected Class getDataType(String key) {
        return String.class;
    }

    /**
     * Builds the model field by field: palette-backed colors become palette ids, the other
     * settings are sent as stored, and each logo value is blanked unless its type is "url".
     */
    @Override
    public JSONObject toJSONModel() {
        JSONObject jsonObj = new JSONObject();

        // Built-in theme ids make the model read-only; the same flag is passed to
        // addIdNameToJSONModel and to every field below.
        boolean readOnly = isDefaultTheme();
        addIdNameToJSONModel(jsonObj, readOnly);
        jsonObj.put(THEME_STYLE, getThemeStyle());
        jsonObj.put(DESKTOP_TYPE, getDesktopType());
        // Maps each stored palette color to its id in colorList, so the color settings below can
        // be sent as ids instead of color strings.
        Hashtable<String, Integer> colorHt = new Hashtable<String, Integer>();

        // The palette field holds colorList by reference, so entries added in the loop below still
        // end up in the model. Id 0 is always white (#fff) and is never added to colorHt, so a
        // setting of "#fff" resolves only if the stored palette also contains it.
        JSONObject colorPaletteObj = createJSONModelField(COLOR_PALETTE, readOnly, false);
        jsonObj.put(COLOR_PALETTE, colorPaletteObj);
        JSONArray colorList = new JSONArray();
        JSONObject colorEntry = new JSONObject();
        colorEntry.put("id", 0);
        colorEntry.put("color", "#fff");
        colorList.add(colorEntry);
        colorPaletteObj.put("value", colorList);
        
        String[] colorPalette = getColorPalette();
        // A null array from getColorPalette() leaves the list holding only the white entry, and
        // colorHt stays empty.
        if (colorPalette != null) {
            // Stored colors get ids 1 to n after the white entry. For example, the palette
            // ["#f00", "#0f0"] yields ids 1 and 2, and colorHt maps "#f00" to 1 and "#0f0" to 2. A
            // color listed twice maps to its later id.
            for (int i = 0; i < colorPalette.length; i++) {
                String color = colorPalette[i];
                colorEntry = new JSONObject();
                colorEntry.put("id", i + 1);
                colorEntry.put("color", color);
                colorList.add(colorEntry);
                colorHt.put((String) colorEntry.get("color"), i + 1);
            }
        }
        jsonObj.put(FONT, createJSONModelField(getFont(), readOnly, false));
        // Example: an accent color of "#0f0" with the palette above is sent as 2. A value absent
        // from colorHt, such as the default "default", is sent as null, because Hashtable.get
        // returns null for a missing key.
        jsonObj.put(ACCENT_COLOR, createJSONModelField(colorHt.get(getAccentColor()), readOnly, false));
        jsonObj.put(SELECTED_COLOR, createJSONModelField(colorHt.get(getSelectedColor()), readOnly, false));
        jsonObj.put(GLOBAL_TOOLBAR_COLOR, createJSONModelField(colorHt.get(getGlobalToolbarColor()), readOnly, false));
        jsonObj.put(GLOBAL_TOOLBAR_TEXT_COLOR, createJSONModelField(colorHt.get(getGlobalToolbarTextColor()), readOnly, false));
        jsonObj.put(LOGIN_PAGE_BACKGROUND, createJSONModelField(getLoginPageBackground(), readOnly, false));
        jsonObj.put(LOGIN_PANE_BACKGROUND, createJSONModelField(colorHt.get(getLoginPaneBackground()), readOnly, false));
        jsonObj.put(LOGIN_TEXT_COLOR, createJSONModelField(colorHt.get(getLoginTextColor()), readOnly, false));
        jsonObj.put(COPYRIGHT_TEXT, createJSONModelField(getCopyrightText(), readOnly, false));
        jsonObj.put(BANNER_COLOR, createJSONModelField(colorHt.get(getBannerColor()), readOnly, false));
        jsonObj.put(BANNER_TYPE, createJSONModelField(getBannerType(), readOnly, false));
        jsonObj.put(BANNER_TEXT_ICONS_COLOR, createJSONModelField(colorHt.get(getBannerTextIconColor()), readOnly, false));
        jsonObj.put(BANNER_TEXT_COLOR, createJSONModelField(colorHt.get(getBannerTextColor()), readOnly, false));
        jsonObj.put(BANNER_ICON_COLOR, createJSONModelField(colorHt.get(getBannerIconColor()), readOnly, false));
        jsonObj.put(NAVIGATION_BACKGROUND_COLOR, createJSONModelField(colorHt.get(getNavigationBackgroundColor()), readOnly, false));
        jsonObj.put(NAVIGATION_ICON_COLOR, createJSONModelField(colorHt.get(getNavigationIconColor()), readOnly, false));
        jsonObj.put(NAVIGATION_SELECTED_ICON_COLOR, createJSONModelField(colorHt.get(getNavigationSelectedIconColor()), readOnly, false));
        jsonObj.put(BUTTON_BACKGROUND_COLOR, createJSONModelField(colorHt.get(getButtonBackgroundColor()), readOnly, false));
        jsonObj.put(BUTTON_STYLE, createJSONModelField(getButtonStyle(), readOnly, false));
        jsonObj.put(BUTTON_TEXT_ICON_COLOR, createJSONModelField(colorHt.get(getButtonTextIconColor()), readOnly, false));
        jsonObj.put(BUTTON_COLOR, createJSONModelField(colorHt.get(getButtonColor()), readOnly, false));
        jsonObj.put(FRAMEWORK_BACKGROUND_COLOR, createJSONModelField(colorHt.get(getFrameworkBackgroundColor()), readOnly, false));
        jsonObj.put(LINK_COLOR, createJSONModelField(colorHt.get(getLinkColor()), readOnly, false));
        
        // For any type other than "url", the login logo value is replaced by an empty string, so
        // only URL logos reach the model; with type "url" the stored value is sent.
        String loginLogoType = getLoginLogoType();
        jsonObj.put(LOGIN_LOGO_TYPE, createJSONModelField(loginLogoType, readOnly, false));
        if(!loginLogoType.equals("url")){
            jsonObj.put(LOGIN_LOGO, createJSONModelField("", readOnly, false));
        }else{
            jsonObj.put(LOGIN_LOGO, createJSONModelField(getLoginLogo(), readOnly, false));
        }
        
        // The banner logo description follows the banner logo: both are blanked unless the banner
        // logo type is "url".
        String bannerLogoType = getBannerLogoType();
        jsonObj.put(BANNER_LOGO_TYPE, createJSONModelField(bannerLogoType, readOnly, false));
        if(!bannerLogoType.equals("url")){
            jsonObj.put(BANNER_LOGO, createJSONModelField("", readOnly, false));
            jsonObj.put(BANNER_LOGO_DESC, createJSONModelField("", readOnly, false));
        }else{
            jsonObj.put(BANNER_LOGO, createJSONModelField(getBannerLogo(), readOnly, false));
            jsonObj.put(BANNER_LOGO_DESC, createJSONModelField(getBannerLogoDesc(), readOnly, false));
        }
        
        // The application name logo follows the same rule: it is sent only when its type is "url".
        String appLogoType = getApplicationNameLogoType();
        jsonObj.put(APPLICATION_NAME_LOGO_TYPE, createJSONModelField(appLogoType, readOnly, false));
        if(!appLogoType.equals("url")){
            jsonObj.put(APPLICATION_NAME_LOGO, createJSONModelField("", readOnly, false));
        }else{
            jsonObj.put(APPLICATION_NAME_LOGO, createJSONModelField(getApplicationNameLogo(), readOnly, false));
        }
        System.out.println(jsonObj.toString()); 
        return jsonObj;

    }

    /**
     * True only for a non-null id listed in ApplicationConfig.DEFAULT_THEMES. It drives both the
     * read-only model in toJSONModel() and the forced system flag in load().
     */
    private boolean isDefaultTheme() {
        String id = getObjectId();
        if (id != null && ((ApplicationConfig.DEFAULT_THEMES).contains(id))) {
            return true;
        }
        return false;
    }

}
