package com.ibm.mm.viewer;

/**
 It represents the redo task; it is invoked on the task manager as soon as it is created.
*/
class PRedoTask extends PAbstractTask implements PRedo {

	private static final String copyright = "Licensed Materials - Property of Example Corp\n\ufffd Copyright Example Corp.  1998, 2006.  All Rights Reserved.\n" +
											"US Government Users Restricted Rights -\n" + 
											"Use, duplication or disclosure restricted by GSA ADP Schedule\n" + 
											"Contract with Example Corporation\n";
	


	/**
	 * Use to instantiate the PRedoTask object
	 *
	 * @param taskManager  the PTaskManager used to handle this task
	 *
	 */
	
	public PRedoTask(PTaskManager taskManager){
		super(taskManager);
		// Submitted at once with doItNow true, so constructing the object is itself the redo
		// request.
		getManager().invokeTask(this,true);
		}
	
	
	/**
	 * Not supported by this task; always throws NoSuchMethodError.
	 */
	
	public boolean doIt(){
		// NoSuchMethodError is an Error, so catch (Exception) blocks do not intercept it.
		throw new NoSuchMethodError();
		}
	
	
	/**
	 * Not supported by this task; always throws NoSuchMethodError.
	 */
	
	public boolean undoIt(){
		throw new NoSuchMethodError();
		}

	
	
	/**
	 * Get the description of this task.
	 *
	 * @return String  The localized description associated with this task
	 */
	
	public String getDescription(){
		return PViewerUtilities.getMessage("redoTask.description");
		}
	
	
	}
