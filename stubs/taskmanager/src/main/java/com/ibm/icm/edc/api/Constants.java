// Stand-in for the client API of the Task Manager service (com.ibm.icm.edc.api): it hands each call on,
// in-process, to the Task Manager service stand-in (taskmanager.TaskManagerService) at the URL it is given.
package com.ibm.icm.edc.api;

/** Constants of the client API; the project's classes implement it and use none of its members. */
public interface Constants {
}
