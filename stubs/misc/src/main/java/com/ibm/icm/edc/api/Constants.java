// Stand-in for the client API of the Task Manager service (com.ibm.icm.edc.api): plain stand-in. The Task
// Manager service is a separate server that is not part of this installation, so every call reports that.
package com.ibm.icm.edc.api;

/** Constants of the client API; the project's classes implement it and use none of its members. */
public interface Constants {
}
