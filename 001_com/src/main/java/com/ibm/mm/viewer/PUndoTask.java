/*
 * Task whose description is the localized undoTask.description message. Constructing one submits
 * it to its manager at once. Its own doIt and undoIt throw NoSuchMethodError if called.
 */
package com.ibm.mm.viewer;

class PUndoTask extends PAbstractTask implements PUndo {

    private static final String copyright =
        "Licensed Materials - Property of Sample Vendor\n"
            + "\ufffd Copyright Sample Vendor  1998, 2006.  All Rights Reserved.\n"
            + "US Government Users Restricted Rights -\n"
            + "Use, duplication or disclosure restricted by GSA ADP Schedule\n"
            + "Contract with Sample Vendor\n";

    PUndoTask(PTaskManager taskManager) {
        super(taskManager);
        getManager().invokeTask(this, true);
    }

    public boolean doIt() {
        throw new NoSuchMethodError();
    }

    public boolean undoIt() {
        throw new NoSuchMethodError();
    }

    public String getDescription() {
        return PViewerUtilities.getMessage("undoTask.description");
    }

}
