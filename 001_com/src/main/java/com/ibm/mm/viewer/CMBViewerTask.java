/*
 * Contract for a reversible task: doIt runs it, and undoIt reverses it.
 */
package com.ibm.mm.viewer;

public interface CMBViewerTask {
    public boolean doIt();
    public boolean undoIt();
    public String getDescription();
}
