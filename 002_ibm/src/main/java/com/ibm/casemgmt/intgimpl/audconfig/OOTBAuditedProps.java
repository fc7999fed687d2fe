package com.ibm.casemgmt.intgimpl.audconfig;

import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.xmlns.prod.ecm.acm.audit.EnumObjectType;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class Helper for dealing with audited properties
 *
 */
public class OOTBAuditedProps {

	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
	private static String caseAuditPropsFile="com/ibm/casemgmt/intgimpl/audconfig/CaseTypeOOTBAuditedProperties.properties";
	private static String docAuditPropsFile="com/ibm/casemgmt/intgimpl/audconfig/DocTypeOOTBAuditedProperties.properties";
	private static String taskAuditPropsFile="com/ibm/casemgmt/intgimpl/audconfig/TaskTypeOOTBAuditedProperties.properties";

	/**
	 * Each list stays empty until readAuditProps is called for its type.
	 */
	ArrayList<String> docProps = new ArrayList<String>();
	ArrayList<String> caseProps = new ArrayList<String>();
	ArrayList<String> taskProps = new ArrayList<String>();

	/**
	 * Retrieves case type OOTB audit properties
	 * @return returns a list of properties
	 */
	public ArrayList<String> getCaseTypeOOTBAuditPros() {
		return caseProps;
	}

	/**
	 * Retrieves document type OOTB audit properties
	 * @return returns a list of properties
	 */
	public ArrayList<String> getDocTypeOOTBAuditPros() {
		return docProps;
	}

	/**
	 * Retrieves task type OOTB audit properties.
	 * @return returns a list of properties.
	 */
	public ArrayList<String> getTaskTypeOOTBAuditPros() {
		return taskProps;
	}

	/**
	 * Reads audit properties
	 * @param type		The enum type for retrieving the apporpriate audit property
	 */
	public void readAuditProps(EnumObjectType type) {
		CaseMgmtLogger.trace(logger, "Start reading auditProps");
		BufferedReader br = null;
		String file = "";
		try{
			//check type 
			if(type.equals(EnumObjectType.CASETYPE)){
				file=caseAuditPropsFile;
			} else if(type.equals(EnumObjectType.DOCTYPE)){
				file=docAuditPropsFile;
			}else if(type.equals(EnumObjectType.TASKTYPE)){
				file=taskAuditPropsFile;
			}else {
				throw new IllegalArgumentException(type.value());
			}
			//read file
			InputStream propsStream = getClass().getClassLoader().getResourceAsStream(file);
			br = new BufferedReader(new InputStreamReader(propsStream, "UTF-8"));
			CaseMgmtLogger.trace(logger, "Reading OOTB Audit properties from " + file);
			ArrayList<String> props = new ArrayList<String>();
			String strLine;
			// The resource is read as plain lines, not as a properties file. Every line is trimmed
			// and kept, blank ones included.
			while( (strLine = br.readLine()) != null){
				CaseMgmtLogger.trace(logger, "read property:" + strLine);
				props.add(strLine.trim());
			}
			propsStream.close();
			//fill appropriate object
			if(type.equals(EnumObjectType.CASETYPE)){
				// Replaces the list rather than appending, so reading the same type twice leaves
				// one copy.
				caseProps = props;
			} else if(type.equals(EnumObjectType.DOCTYPE)){
				docProps = props;
			}else if(type.equals(EnumObjectType.TASKTYPE)){
				taskProps=props;
			}
		}catch(Exception e){
			CaseMgmtLogger.error(logger, "Exception in reading " + file + "\n"
					+ e.getLocalizedMessage());
			//build a message when the exception has none
			String errorMessage = e.getLocalizedMessage();
			// Example of the built message: "java.lang.NullPointerException : Foo.java : 42".
			if (errorMessage == null) {
				errorMessage = e.getClass().getName() + " : "
						+ e.getStackTrace()[0].getFileName() + " : "
						+ e.getStackTrace()[0].getLineNumber();
			}
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
					"A0696E.AUDIT_MANIFEST_EXECUTION_ERROR_READING_OOTB_FILE\n" +
						errorMessage, e, new Object[] { e.getLocalizedMessage() });

		} finally {
			try {br.close();} catch (Exception e) {e.printStackTrace();}
		}
		CaseMgmtLogger.trace(logger, "<<readAuditProps");
	}
}
