package com.ibm.ecm.configuration;

import com.ibm.ecm.extension.PluginMenuType;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.PluginUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.Configuration;

/**
 * The MenuTypeConfig class contains the the configuration properties for a menu type object.
 */
public class MenuTypeConfig extends ConfigurationObject implements Serializable
{

	/*
	 * Serial version identifier
	 */
	private static final long serialVersionUID = -5386219539751070342L;

	/**
	 * ID is the name of the property in the property file that contains the menu id.
	 */
	private static final String ID = "id";

	/**
	 * LABEL is the name of the property in the property file that contains the menu label.
	 */
	private static final String LABEL = "label";

	/**
	 * TOOLTIP is the name of the property in the property file that contains the menu tooltip.
	 */
	private static final String TOOLTIP = "tooltip";

	/**
	 * CATEGORY is the name of the property in the property file that contains the menu category.
	 */
	private static final String CATEGORY = "category";

	/**
	 * IS_TOOLBAR is the name of the property in the property file that indicates 
	 * if this menuType is a toolbar type or not.
	 */
	private static final String IS_TOOLBAR = "isToolbar";
	
	/**
	 * All menu type objects share this object type name.
	 */
	@Override
	public String getObjectType()
	{
			return "menuType";
	}

	/**
	 * Constructor for the MenuTypeConfig object.
	 * 
	 * @param configuration the configuration instance
	 * @param idPrefix a prefix for the object
	 * @param id the id for the menu
	 */
	public MenuTypeConfig(Configuration configuration, String idPrefix, String id)
	{
		super(configuration, idPrefix, id);
	}

	@Override
	protected Class getDataType(String key)
	{
		// Every property, including isToolbar, is typed as a string.
		return String.class;
	}

	/**
	 * Gets the label.
	 * 
	 * @return the label
	 */
	public String getLabel()
	{
		return properties.getProperty(LABEL);
	}

	/**
	 * Sets the label.
	 * 
	 * @param data the label in string format
	 */
	public void setLabel(String data)
	{
		properties.setProperty(LABEL, data);
	}

	/**
	 * Gets the id.
	 * 
	 * @return the id string
	 */
	public String getId()
	{
		return properties.getProperty(ID);
	}

	/**
	 * Sets the id.
	 * 
	 * @param id in string format
	 */
	public void setId(String id)
	{
		properties.setProperty(ID, id);
	}

	/**
	 * Gets the category.
	 * 
	 * @return the category
	 */
	public String getCategory()
	{
		return properties.getProperty(CATEGORY);
	}

	/**
	 * Sets the category.
	 * 
	 * @param data the category in string format
	 */
	public void setCategory(String data)
	{
		properties.setProperty(CATEGORY, data);
	}

	/**
	 * Gets the tooltip.
	 * 
	 * @return the tooltip
	 */
	public String getTooltip()
	{
		return properties.getProperty(TOOLTIP);
	}

	/**
	 * Sets the tooltip.
	 * 
	 * @param data the tooltip in string format
	 */
	public void setTooltip(String data)
	{
		properties.setProperty(TOOLTIP, data);
	}

	/**
	 * Gets if this menu is to be used in the toolbar? 
	 * 
	 * @return the true if this menu will be used in a toolbar? false if not.
	 */
	public String getIsToolbar()
	{
		return properties.getProperty(IS_TOOLBAR);
	}

	/**
	 * Sets if this menu is to be used in the toolbar 
	 * 
	 * @param data setting this parameter in string format
	 */
	public void setIsToolbar(String data)
	{
		properties.setProperty(IS_TOOLBAR, data);
	}

	
	
	/**
	 * Gets the sorted list of menu type configurations, including plugin menu types.
	 * 
	 * @param request <code>HttpServletRequest</code> for the resource bundle
	 * @param applicationName the name of the application
	 */
	public static List<MenuTypeConfig> getMenuTypeConfigs(HttpServletRequest request, String applicationName) throws Exception
	{
		List<MenuTypeConfig> list = new ArrayList<MenuTypeConfig>();

		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface();		
		ApplicationConfig appConfig = configInterface.getApplicationConfig(applicationName); 
		
		// Add the OOB Menus to the List
		String[] menuTypeIds = appConfig.getAllMenuTypeIds();
		// Each application menu type gets its label, tooltip and category from the request's
		// message bundle, keyed as "menuType.<id>.label", "menuType.<id>.tooltip" and
		// "menuType.<id>.category". These values replace the stored ones on the returned object.
		for( int i = 0 ; i < menuTypeIds.length ; i++)
		{
			String menuTypeId = menuTypeIds[i];
			
			MenuTypeConfig menuTypeConfig = configInterface.getMenuTypeConfig(applicationName, menuTypeId);
			
			String label = MessageUtil.getMessage(request, "menuType." + menuTypeId + ".label");
			menuTypeConfig.setLabel(label);
			
			String tooltip = MessageUtil.getMessage(request, "menuType." + menuTypeId + ".tooltip");
			menuTypeConfig.setTooltip(tooltip);

			String category = MessageUtil.getMessage(request, "menuType." + menuTypeId + ".category");
			menuTypeConfig.setCategory(category);
						
			list.add(menuTypeConfig);
		}
				
		// Add the Plugin Menus to the List
		String customToolbarCategory = MessageUtil.getMessage(request, "menuType.customToolbar.category");
		String customContextMenuCategory = MessageUtil.getMessage(request, "menuType.customContextMenu.category");
		boolean hasCustomToolbar = false;
		boolean hasCustomContextMenu = false;
		
		 // Plugin menu types are added after the application menu types. Their order in the list
		 // does not matter, because the whole list is sorted at the end.
		 Map<String, PluginMenuType> pluginMenuTypeMap = PluginUtil.getPluginMenuTypes(request);
		
		 Iterator<String> pluginMenuTypeKeys = pluginMenuTypeMap.keySet().iterator();
		 
		 while (pluginMenuTypeKeys.hasNext()) 
		 {
			 String key = pluginMenuTypeKeys.next();
			 PluginMenuType pluginMenuType = pluginMenuTypeMap.get(key);
			 
			 MenuTypeConfig menuTypeConfig = configInterface.getMenuTypeConfig(applicationName, pluginMenuType.getId());
			 // The label falls back to the plugin id when the localized name is null or empty, so
			 // every plugin entry has a non-empty label.
			 menuTypeConfig.setLabel((pluginMenuType.getName(request.getLocale())!= null && !pluginMenuType.getName(request.getLocale()).equals(""))?pluginMenuType.getName(request.getLocale()):pluginMenuType.getId());
			 // A null tooltip becomes an empty string.
			 menuTypeConfig.setTooltip((pluginMenuType.getTooltip(request.getLocale()) != null)?pluginMenuType.getTooltip(request.getLocale()):"");
			 // These flags record whether at least one plugin toolbar or context menu exists. The
			 // placeholder entries below depend on them.
			 if (pluginMenuType.isToolbar()) 
				 hasCustomToolbar = true;
			 else
				 hasCustomContextMenu = true;
			 // Plugin entries take one of the two custom categories, depending on isToolbar,
			 // instead of a per-id bundle category.
			 menuTypeConfig.setCategory((pluginMenuType.isToolbar())?customToolbarCategory:customContextMenuCategory);

			 list.add(menuTypeConfig);
		 }
		 
		 // When no plugin toolbar exists, a "noCustomToolbars" entry with an empty label is added,
		 // so the custom toolbar category always has at least one entry. Its tooltip is left as
		 // stored.
		 if (!hasCustomToolbar) {
				MenuTypeConfig menuTypeConfig = configInterface.getMenuTypeConfig(applicationName, "noCustomToolbars");
				// An empty label compares below any non-empty label, so this entry sorts first in
				// its category.
				menuTypeConfig.setLabel("");
				menuTypeConfig.setCategory(customToolbarCategory);
				list.add(menuTypeConfig);
			}
		 
			if (!hasCustomContextMenu) {

				// This is the same placeholder rule, applied to context menus.
				MenuTypeConfig menuTypeConfig = configInterface.getMenuTypeConfig(applicationName, "noCustomContextMenus");
				menuTypeConfig.setLabel("");
				menuTypeConfig.setCategory(customContextMenuCategory);
				list.add(menuTypeConfig);
			}
		 		 
			// Sort by category, then by label
			Collections.sort(list, new Comparator<MenuTypeConfig>()
					{
						public int compare(MenuTypeConfig item1, MenuTypeConfig item2)
						{
							// The comparison is case-insensitive. For example, "Toolbar" and
							// "toolbar" compare equal, and the stable sort then keeps their
							// insertion order.
							int cat = item1.getCategory().compareToIgnoreCase(item2.getCategory());
							if (cat == 0)
							{
								return item1.getLabel().compareToIgnoreCase(item2.getLabel());
							}
							return cat;
						}
					});
		return list;
	}
}
