package com.ibm.ecm.extension;

import java.util.Locale;

/**
 * The PluginMenuType class adds a new type of menu that can be displayed in the IBM FileNet Content Navigator user interface.
 */
public abstract class PluginMenuType {

    /**
     * Package-private and null until setPluginId is called.
     */
    String pluginId;
    
    /**
     * Returns the unique identifier for this menu type. This identifier must be unique across all menu types
     * in all plug-ins, as well as across the base menu types provided in IBM FileNet Content Navigator. 
     * For example, "MyFirstPluginMenuType".
     * 
     * @return The ID
     */
    public abstract String getId();
    
    /**
     * Returns the name of this menu type, translated for the specified locale.
     * 
     * @param locale The locale
     * @return The translated name
     */
    public abstract String getName( Locale locale );
    
    /**
     * Returns the tooltip text of this menu type, translated for the specified locale.
     * 
     * @param locale The locale
     * @return The translated tooltip text
     */
    public abstract String getTooltip( Locale locale );
    
    /**
     * Returns true if this menu type is a toolbar menu type. 
     * 
     * @return  True if this menu type is a toolbar menu type.
     */
    public abstract boolean isToolbar();

    public final String getPluginId() {
        return pluginId;
    }

    /**
     * Final, so no menu type subclass can change how its owning plug-in ID is stored.
     */
    public final void setPluginId( final String pluginId ) {
        this.pluginId = pluginId;
    }    
    
}
