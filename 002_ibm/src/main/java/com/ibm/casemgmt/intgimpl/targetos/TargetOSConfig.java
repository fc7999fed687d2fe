package com.ibm.casemgmt.intgimpl.targetos;

import com.filenet.api.core.CustomObject;
import com.filenet.api.core.Factory;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.PropertyFilter;
import com.ibm.casemgmt.api.constants.IntegrationType;
import com.ibm.casemgmt.api.constants.TargetEnvironmentType;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import filenet.vw.api.VWAttributeInfo;
import filenet.vw.api.VWException;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWSystemConfiguration;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Configuration of a target object store: its integration type and target environment type, as
 * recorded by the configuration of the store, and the user under which the case operations
 * component of its isolated region runs.
 * <p>
 * The store configuration is the custom object {@value #CONFIGURATION_PATH}, with the properties
 * CmAcmIntegrationType and CmAcmTargetEnvironmentType; its DateLastModified is the date the store
 * was last configured. A store without that object is a P8 development environment that was never
 * configured.
 */
public final class TargetOSConfig
{
	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

	/** Path of the configuration object in the target object store. */
	public static final String CONFIGURATION_PATH = "/IBM Case Manager/Target Object Store Configuration";

	/**
	 * Field of the isolated region attributes holding the case operations component definition:
	 * its user name, or {user name, password}.
	 */
	public static final String CASE_OPERATIONS_FIELD = "CaseOperations";

	private final ObjectStoreReference targetOS;
	private boolean loaded;
	private IntegrationType integrationType = IntegrationType.P8;
	private TargetEnvironmentType targetEnvironmentType = TargetEnvironmentType.DEVELOPMENT;
	private Date lastConfiguredDate;

	public TargetOSConfig(ObjectStoreReference targetOS)
	{
		this.targetOS = targetOS;
	}

	public IntegrationType getIntegrationType()
	{
		load();
		return integrationType;
	}

	public TargetEnvironmentType getTargetEnvironmentType()
	{
		load();
		return targetEnvironmentType;
	}

	/**
	 * @return the date the target object store was last configured, null if never
	 */
	public Date getLastConfiguredDate()
	{
		load();
		return lastConfiguredDate;
	}

	/**
	 * Reads the credentials of the case operations component from the isolated region that the
	 * session is connected to.
	 * 
	 * @return {user} or {user, password}; null when the region defines no case operations user
	 */
	public String[] getCredentialFromCaseOperationsDefinition(VWSession session) throws VWException
	{
		VWSystemConfiguration sysConfig = session.fetchSystemConfiguration();
		VWAttributeInfo attrs = sysConfig.getAttributeInfo();
		Object value = attrs == null ? null : attrs.getFieldValue(CASE_OPERATIONS_FIELD);
		String[] credentials = null;
		if (value instanceof String[])
		{
			credentials = (String[]) value;
		}
		else if (value instanceof String && ((String) value).length() > 0)
		{
			credentials = new String[] { (String) value };
		}
		if (credentials != null && (credentials.length == 0 || credentials[0] == null || credentials[0].length() == 0))
		{
			credentials = null;
		}
		CaseMgmtLogger.trace(logger, "Case operations user: " + (credentials == null ? "none" : credentials[0]));
		return credentials;
	}

	private void load()
	{
		if (loaded)
			return;
		PropertyFilter pf = new PropertyFilter();
		pf.addIncludeProperty(new FilterElement(0, null, Boolean.FALSE, "CmAcmIntegrationType", null));
		pf.addIncludeProperty(new FilterElement(0, null, Boolean.FALSE, "CmAcmTargetEnvironmentType", null));
		pf.addIncludeProperty(new FilterElement(0, null, Boolean.FALSE, "DateLastModified", null));
		CustomObject config = null;
		try
		{
			config = Factory.CustomObject.fetchInstance(targetOS.getFetchlessCEObject(), CONFIGURATION_PATH, pf);
		}
		catch (EngineRuntimeException e)
		{
			if (e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND)
				throw e;
			CaseMgmtLogger.trace(logger, "No configuration object in target object store " + targetOS.getObjectStoreIdentity());
		}
		if (config != null)
		{
			Integer intgType = config.getProperties().getInteger32Value("CmAcmIntegrationType");
			if (intgType != null)
				integrationType = IntegrationType.fromIntValue(intgType.intValue());
			Integer envType = config.getProperties().getInteger32Value("CmAcmTargetEnvironmentType");
			if (envType != null)
				targetEnvironmentType = TargetEnvironmentType.fromIntValue(envType.intValue());
			lastConfiguredDate = config.getProperties().getDateTimeValue("DateLastModified");
		}
		loaded = true;
	}
}
