package com.ibm.ecm.extension.icm.boxevent.services;

import com.ibm.casemgmt.intgimpl.messages.Message;
import com.ibm.ecm.extension.PluginAsyncTaskType;

import java.util.Locale;

/**
 * Registers a custom asynchronous task with the IBM Enterprise Content
 * Management Task Manager.
 */
public class ListenerTaskRegistration extends PluginAsyncTaskType {
	/**
	 * Must equal BOX_LISTENER_TASK_CLASS_ID, the handler_name the validation service filters on.
	 */
	@Override
	public String getClassHandlerName() {
		// return full class name of the task handler
		return "com.ibm.ecm.icm.tasks.ListenerTask";
	}

	@Override
	public String getName(Locale locale) {

		Message msgBundle = new Message("A0804I.ICM_BOX_LISTENER_TASK_NAME");

		String name = msgBundle.getFormattedText(locale);
		return name;
		}
	    
	@Override
	public String getTaskCreationDialogDijitClass() {
		// Dijit paths resolve against the plugin's "boxeventlistener" Dojo module.
		return "boxeventlistener/BoxEventTaskSchedulerDialog";
	}

    @Override
    public String getTaskInformationDijitClass() {
        // use box event listener task info pane
    	return "boxeventlistener/taskconfiguration/TaskConfigurationInfoPane";
    	}

    @Override
    public String getIconClass() {
        // specify custom icon class
        return "boxEventsListenerTaskIcon";
    }

}
