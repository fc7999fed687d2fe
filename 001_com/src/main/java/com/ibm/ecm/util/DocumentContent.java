/*
 * An abstract subtype of PluginDocumentContent in this package, with no members of its own.
 */
package com.ibm.ecm.util;

import com.ibm.ecm.extension.PluginDocumentContent;

public abstract class DocumentContent extends PluginDocumentContent {

}
