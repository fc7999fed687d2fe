/*
 * Records a tree item's name and its icon, tab and tree item class names as string properties of a
 * configuration object whose type is "treeItem", built from a Configuration, an id prefix and an
 * id.
 */
package com.ibm.ecm.configuration;

import java.io.Serializable;

import org.apache.commons.configuration.Configuration;

public class TreeItemConfig extends ConfigurationObject implements Serializable{

    private static final long serialVersionUID = 6651697286333921325L;
    private static final String NAME = "name";
    private static final String ICON_CLASS = "iconClass";
    private static final String TAB_CLASS = "tabClass";
    private static final String TREE_ITEM_CLASS = "treeItemClass";


    public TreeItemConfig(Configuration configuration, String idPrefix, String id) {
        super(configuration, idPrefix, id);
    }

    @Override
    public String getObjectType() {
        return "treeItem";
    }

    /**
     * Each setter writes its value straight into the inherited properties under its own key.
     */
    public void setIconClass(String iconClass){
        properties.setProperty(ICON_CLASS, iconClass);
    }
    
    public void setTabClass(String tabClass){
        properties.setProperty(TAB_CLASS, tabClass);
    }
    
    public void setTreeItemClass(String treeItemClass){
    	properties.setProperty(TREE_ITEM_CLASS, treeItemClass);
    }
    
    public void setName(String name){
        properties.setProperty(NAME, name);
    }
}
