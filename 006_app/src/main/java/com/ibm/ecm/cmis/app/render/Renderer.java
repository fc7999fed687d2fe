/*
 * Contract for writing a collection's content as text to a given writer.
 */
package com.ibm.ecm.cmis.app.render;

import com.ibm.ecm.cmis.app.beans.BaseCollection;

import java.io.IOException;
import java.io.Writer;

public interface Renderer {
	
	public void render(BaseCollection collection, Writer out) throws IOException;

}
