// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.core;

import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.ReservationType;
import com.filenet.api.constants.VersionStatus;
import com.filenet.api.property.Properties;
import com.filenet.api.util.Id;

public interface Versionable extends IndependentlyPersistableObject, RepositoryObject {
	void checkout(ReservationType type, Id reservationId, String reservationClass, Properties reservationProperties);
	void checkin(AutoClassify autoClassify, CheckinType checkinType);
	Versionable cancelCheckout();
	void promoteVersion();
	void demoteVersion();
	default Versionable get_CurrentVersion() { return (Versionable) getProperties().getObjectValue("CurrentVersion"); }
	default Versionable get_ReleasedVersion() { return (Versionable) getProperties().getObjectValue("ReleasedVersion"); }
	default IndependentObject get_Reservation() { return (IndependentObject) getProperties().getObjectValue("Reservation"); }
	default VersionSeries get_VersionSeries() { return (VersionSeries) getProperties().getObjectValue("VersionSeries"); }
	default Boolean get_IsReserved() { return (Boolean) getProperties().getObjectValue("IsReserved"); }
	default Boolean get_IsCurrentVersion() { return (Boolean) getProperties().getObjectValue("IsCurrentVersion"); }
	default Integer get_MajorVersionNumber() { return (Integer) getProperties().getObjectValue("MajorVersionNumber"); }
	default Integer get_MinorVersionNumber() { return (Integer) getProperties().getObjectValue("MinorVersionNumber"); }
	default VersionStatus get_VersionStatus() { Integer v = getProperties().getInteger32Value("VersionStatus"); return v == null ? null : VersionStatus.getInstanceFromInt(v); }
	default ReservationType get_ReservationType() { Integer v = getProperties().getInteger32Value("ReservationType"); return v == null ? null : ReservationType.getInstanceFromInt(v); }
	default IndependentObjectSet get_Versions() { return (IndependentObjectSet) getProperties().getObjectValue("Versions"); }
}
