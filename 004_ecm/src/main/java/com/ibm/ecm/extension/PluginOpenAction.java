package com.ibm.ecm.extension;

import java.util.Locale;

/**
 * Defines an <i>open with</i> action to be displayed in the IBM FileNet Content Navigator user interface
 */
public abstract class PluginOpenAction {

	/**
	 * Returns the unique identifier for this action. The identifier must be unique across all actions
	 * in all plug-ins.
	 * For example: <i>myFirstPluginOpenAction</i>.
	 * 
	 * @return The ID
	 */
	public abstract String getId();

    /**
     * Returns the name of this action, translated for the specified locale.
     * 
     * @param locale The Locale
     * @return The translated name
     */
	public abstract String getName(Locale locale);

    /**
     * Returns the name of the global function to be invoked in order to execute
     * this action. This function name must resolve to a global function within
     * the IBM FileNet Content Navigator application. For example, a global function can be placed in
     * a JavaScript file that is defined in the plug-in's configuration page.
     * <pre>
     * function myFirstPluginOpenAction(selectedItems, onComplete, navigation) {
     *   for (var i = 0; i &lt; selectedItems.length; i++)
     *     alert(i+") "+selectedItems[i].docid);
     * }
     * </pre>
     * 
     * @return The action function name
     */
	public abstract String getOpenActionFunction();

    /**
     * Returns the array of supported server types.
     * 
     * @return The list of server types
     */
	public abstract String[] getServerTypes();

    /**
     * Returns the array of content types supported by this action. If the action
     * supports all content types, an empty array can be provided.
     * 
     * @return The list of content types
     */
	public abstract String[] getContentTypes();

}
