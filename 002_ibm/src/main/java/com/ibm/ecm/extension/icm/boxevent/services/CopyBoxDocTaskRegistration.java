/*
 * Describes one asynchronous task type to the plug-in framework: the handler class that runs it, a
 * display name localized from a message bundle, an icon class, and a canCreate flag that is false.
 */
package com.ibm.ecm.extension.icm.boxevent.services;

import com.ibm.casemgmt.intgimpl.messages.Message;
import com.ibm.ecm.extension.PluginAsyncTaskType;

import java.util.Locale;

public class CopyBoxDocTaskRegistration extends PluginAsyncTaskType {

	/**
	 * The returned class name equals ListenerConstants.BOX_COPY_TASK_CLASS_ID, so the two strings
	 * must be kept identical.
	 */
	@Override
	public String getClassHandlerName() {
		// return full class name of the task handler
		return "com.ibm.ecm.icm.tasks.CopyBoxFileToCaseTask";
	}

	@Override
	public String getName(Locale locale) {

		Message msgBundle = new Message("A0805I.ICM_COPY_BOX_DOC_TASK_NAME");

		String name = msgBundle.getFormattedText(locale);
		return name;
	}

	@Override
	public boolean canCreate() {
		return false;
	}
	
    @Override
    public String getIconClass() {
        // specify custom icon class
        return "ftWordProcessing";
    }

}
