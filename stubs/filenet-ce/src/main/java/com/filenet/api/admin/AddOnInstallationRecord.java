// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.admin;

import com.filenet.api.constants.InstallationStatus;
import com.filenet.api.core.EngineObject;

public interface AddOnInstallationRecord extends EngineObject {
	default AddOn get_AddOn() { return (AddOn) getProperties().getObjectValue("AddOn"); }
	default InstallationStatus get_InstallationStatus() { Integer v = getProperties().getInteger32Value("InstallationStatus"); return v == null ? null : InstallationStatus.getInstanceFromInt(v); }
}
