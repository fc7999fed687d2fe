package com.ibm.mm.viewer;

import java.util.LinkedList;

/**
 * This class handles document-level tasks.
 * <p>
 * It maintains history and redo lists. The history list is limited to maxHistoryLength tasks
 * (MAX_HISTORY_LENGTH (25) by default).
 * Tasks are added to the history list when new tasks are performed. When an undo is performed, the
 * current task is moved to the redo list. All tasks performed are thus cycled between the history
 * and redo lists (when an undo is performed). The redo list is cleared when a new task is put
 * on the history list.
 * The redo list is also cleared when the task history is cleared.
 */
class PTaskManager {

	private static final String copyright = "Licensed Materials - Property of Example Corp.\n\ufffd Copyright Example Corp.  1998, 2006.  All Rights Reserved.\nUS Government Users Restricted Rights -\nUse, duplication or disclosure restricted by GSA ADP Schedule\nContract with Example Corporation\n";

	private static final int MAX_HISTORY_LENGTH = 25;	// default max number of entries in undo list

	/**
	 * The head is the most recent task. undo and redo both take from and push to the head.
	 */
	private LinkedList history = new LinkedList();		// history list of tasks for undo
	private LinkedList redoList = new LinkedList();		// redo list
	/**
	 * The history is trimmed back to this length after each recorded task by dropping the oldest
	 * entry. Only one entry is dropped per addition, so lowering the limit shortens the list
	 * gradually. A limit of 0 or less drops each new task right after it is added.
	 */
	private int maxHistoryLength = MAX_HISTORY_LENGTH;

	/**
	 * Raised while a task's doIt or undoIt runs. Any invokeTask call made from inside that run
	 * sees a value above zero and is not recorded, so only the outermost task lands in the
	 * history. The finally blocks keep it balanced when a task throws.
	 */
	private int nesting;		// use to get around nested tasks
	

	/**
	 * Constructor
	 */
	public PTaskManager() {}


	/**
	 * Checks if an Undo can be performed.
	 * 
	 * @return boolean		true if the task history list is not empty.
	 */
	boolean canUndo() {
		
		if (history.isEmpty())
			return false;
		
		return true;
	}


	/**
	 * Gets the description of the task on the head of the history list.
	 */
	String getUndoDescription() {
		
		if (history.isEmpty()) {
			// Returns an empty description, not null, when there is nothing to undo.
			return "";
		}
		else {
			// get first task in the history
			CMBViewerTask task = (CMBViewerTask)history.getFirst();
			return task.getDescription();
		}
	}


	/**
	 * Checks if a Redo can be performed.
	 * 
	 * @return boolean	true if the redo list is not empty.
	 */
	boolean canRedo() {
		
		if (redoList.isEmpty())
			return false;
		
		return true;
	}


	/**
	 * Gets the description of the task on the head of the redo list.
	 */
	String getRedoDescription() {
		
		if (redoList.isEmpty()) {
			return "";
		}
		else {
			// get first task in the redo list
			CMBViewerTask task = (CMBViewerTask)redoList.getFirst();
			return task.getDescription();
		}
	}


	/**
	 * Invokes a viewer task.
	 * 
	 * @param task		the viewer task to be invoked.
	 * @param doIt		true to execute the task's doIt method, or false
	 * 					if the task has already been executed.
	 */
	public void invokeTask(CMBViewerTask task, boolean doIt) {
		
        // special code for adding Undo and Redo tasks
        if (task instanceof PUndo) {
    		// PUndo and PRedo return early, so they are never recorded themselves.
    		undo();                    // execute an undo
    		return;
        }
        else if (task instanceof PRedo) {
    		redo();                   // execute an redo
    		return;
        }
        else if (task instanceof PSave) {
        	// don't allow undo/redo after a save
        	clearTaskHistory();
        }
        else {
        	// normal task, process it

        	boolean success = true;
        	// With doIt false the task is recorded without running, and success stays true.
        	if (doIt) {
                try {
                	// bump nesting level
                	nesting++;                   // keep track of nesting level
                	success = task.doIt();
                }
                finally {
                	// reduce nesting level
                	nesting--;
                }
        	}
            
            // if this was not a nested task and ran without exception
            if (nesting == 0 && success) {
            	// Reached only when doIt returned normally. An exception from doIt propagates
            	// after the finally, so nothing is recorded and the redo list is left intact.
            	addToTaskHistory(task);
            }
        }
	}


	/**
	 * Perform an Undo.
	 * The top task on the history list is removed and undone. If
	 * there is no exception, the task is added to the redo list.
	 */
	private void undo() {
    
		// check if history list is empty
        if (history.size() > 0) {
    		// get first task in the history
            CMBViewerTask task = (CMBViewerTask)history.removeFirst();
			// The task is already off the history here. If undoIt throws it is not put on the redo
			// list, so it leaves both lists.
			try {
				// perform undo
				nesting++;
                task.undoIt();
            }
			finally {
				nesting--;
            }

			// put task onto redo list
	        redoList.addFirst(task);
        }
	}


	/**
	 * Perform a Redo.
	 * The top task on the redo list is removed and redone. If
	 * there is no exception, the task is added to the history list.
	 */
	private void redo() {
    
		// check if redo list is empty
        if (redoList.size() > 0) {
    		// get first task in the redo list
            CMBViewerTask task = (CMBViewerTask)redoList.removeFirst();
			// The boolean from doIt is ignored here, unlike in invokeTask. Unless doIt throws, the
			// task always goes back on the history.
			try {
				// perform redo
                nesting++;
                task.doIt();
            }
			finally {
				nesting--;
            }

			// put task onto undo list
	        history.addFirst(task);
        }
	}


	/**
	 * Adds a task to the undo history list.
	 * 
	 * @param task		the new task.
	 */
	private void addToTaskHistory(CMBViewerTask task) {
	
		// add task to beginning of history list
		history.addFirst(task);

		// make sure the list does not contain more than the maximum number of entries
		if (history.size() > maxHistoryLength)
			history.removeLast();

		// a new task has been added, clear the redo list
		if (redoList.size() > 0)
			redoList.clear();
	}


	/**
	 * Clears the task history.
	 */
	private void clearTaskHistory() {
	
		history.clear();
		
		// clear the redo list as well
		if (redoList.size() > 0)
			redoList.clear();
	}


	/**
	 * This will dispose of this task manager by clearing the history
	 * and redo lists.
	 */
	void dispose() {
		
		// empty the lists
		history.clear();
		// After dispose, every method that touches the lists throws NullPointerException.
		history = null;

    	redoList.clear();
    	redoList = null;
	}


	/**
	 * Sets the maximum number of tasks that can be kept in the undo
	 * list. 
	 * <p>
	 * The default max number of undoable tasks is MAX_HISTORY_LENGTH.
	 * 
	 * @param len	new max length.
	 */
	void setMaxHistoryLength(int len) {
	
		// No range check is made here.
		maxHistoryLength = len;
	}


	/**
	 * Returns the maximum number of tasks that can be kept in the undo
	 * list. 
	 */
	int getMaxHistoryLength() {
	
		return maxHistoryLength;
	}
}
