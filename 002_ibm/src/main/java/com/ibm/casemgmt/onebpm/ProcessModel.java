package com.ibm.casemgmt.onebpm;

import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.callcache.TargetObjectStoreCallCache;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The process model provides all the artifacts of the process, as per the below Sample
 * 
 * <p>
 * <pre><code>
 * {
 * 	"monitorURI": "//snapshots/a9862ca3-f5d9-4ef5-882a-b131df0f3504",
 * 	"monitorItemType": "MAIN",
 * 	"id": "5eac60af-1403-4d70-87d1-b30f9fc5a72b",
 *  	"name": "TrafficFine",
 * 	"tags": [],
 * 	"representations": {
 * 							"contentURI": "/processmodels/5eac60af-1403-4d70-87d1-b30f9fc5a72b?parts=contents&snapshotId=a9862ca3-f5d9-4ef5-882a-b131df0f3504"
 * },
 * "dataModel": {
 * 	"summary": {
 * 	},
 * 	"inputs": {
 * 		"CityCar1": {
 * 			"type": "String",
 * 	 		"description": "CityCar1",
 * 	 		"isList": false
 *  	  },
 * 	 	"IsPaymentPrinted": {
 * 	 		"type": "Boolean",
 * 	 		"description": "IsPaymentPrinted",
 * 	 		"isList": false
 * 	  },
 * 	 	"ObjectComment": {
 * 	 		"type": "String",
 * 	 		"description": "ObjectComment",
 * 	 		"isList": false
 * 	  },
 * 	 	"OwnerLetterAddress": {
 * 	 		"type": "Address",
 * 	 		"description": "OwnerLetterAddress",
 * 			"className": "Address",
 * 	 		"isList": false
 * 	  },
 * 	  "VK_TWOss": {
 * 	 		"type": "Boolean",
 * 	 		"description": "VK_TWOss",
 * 	 		"isList": false
 * 	  }
 * }, 
 * "outputs": {
 * 	  "declaredFines": {
 * 		 		"type": "Decimal",
 * 		 		"description": "Statement: Total of declared fines. (From invoice or enforcement summary. For payments)",
 * 		 		"isList": false
 * 	  },
 * 	  "licenseAndPictureTransferStartDate": {
 * 		 		"type": "Date",
 * 		 		"description": "License and Picture Transfer Status: Start date.",
 * 		 		"isList": false
 * 	  },
 * 	  "prevPaymentsFrom": {
 * 		 		"type": "Date",
 * 		 		"description": "Statement: Oldest outstanding payment date.(From invoice or enforcement summary. For payments)",
 * 		 		"isList": false
 * 	  }
 * 	 }
 *    }
 *  }
 * </code></pre>
 * 
 * The key (and only) property of interest here is what are the "inputs" and "outputs" section of the process.
 */
public final class ProcessModel extends ResourceObject
{

	/**
	 * Types of Fields.
	 */
	public static enum FieldType
	{
		/**
		 * Integer.
		 */
		INTEGER,

		/**
		 * Decimal.
		 */
		DECIMAL,

		/**
		 * Boolean.
		 */
		BOOLEAN,

		/**
		 * String.
		 */
		STRING,

		/**
		 * Date.
		 */
		DATE,

		/**
		 * Any other object type.
		 */
		OBJECT,
	}

	/**
	 * Represents a data field.
	 */
	public static final class DataField
	{

		/**
		 * The name.
		 */
		private final String name;

		/**
		 * The description.
		 */
		private final String description;

		/**
		 * The type.
		 */
		private final FieldType type;

		/**
		 * The type name.
		 */
		private final String typeName;

		/**
		 * List or not.
		 */
		private final boolean isAList;

		/**
		 * Private constructor.
		 * 
		 * @param name
		 * @param description
		 * @param type
		 * @param typeName
		 * @param isAList
		 */
		private DataField(final String name, final String description, final FieldType type, final String typeName, final boolean isAList)
		{
			// The constructor is private, so only ProcessModel creates DataField instances.
			this.name = name;
			this.description = description;
			this.type = type;
			this.typeName = typeName;
			this.isAList = isAList;
		}

		/**
		 * Gets the name.
		 * 
		 * @return the name.
		 */
		public String getName()
		{
			return name;
		}

		/**
		 * Gets the description.
		 * 
		 * @return the description.
		 */
		public String getDescription()
		{
			return description;
		}

		/**
		 * Gets the type.
		 * 
		 * @return the type.
		 */
		public FieldType getType()
		{
			return type;
		}

		/**
		 * Gets the type name.
		 * 
		 * @return the type name.
		 */
		public String getTypeName()
		{
			return typeName;
		}

		/**
		 * Is the data a list.
		 * 
		 * @return true if the data is a list.
		 */
		public boolean isList()
		{
			return isAList;
		}

	}

	/**
	 * Represents the result of fetching the data fields.
	 */
	public static final class FetchDataFieldsResult
	{
		/**
		 * The input fields.
		 */
		private final List<DataField> inputFields;

		/**
		 * The output fields.
		 */
		private final List<DataField> outputFields;

		/**
		 * Gets the input fields.
		 * 
		 * @return the input fields.
		 */
		public List<DataField> getInputFields()
		{
			return inputFields;
		}

		/**
		 * Gets the output fields
		 * 
		 * @return the output fields.
		 */
		public List<DataField> getOutputFields()
		{
			return outputFields;
		}

		/**
		 * Constructor.
		 * 
		 * @param inputFields
		 *            The input fields.
		 * @param outputFields
		 *            The output fields.
		 */
		private FetchDataFieldsResult(final List<DataField> inputFields, final List<DataField> outputFields)
		{
			// The lists are stored as given, without copying. Every caller in this class passes an
			// unmodifiable list.
			this.inputFields = inputFields;
			this.outputFields = outputFields;
		}

	}

	/**
	 * Apache commons logger; logger name is "com.ibm.casemgmt.api"
	 */
	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api"); // $NON-NLS-1$

	private static final String CLASS_NAME = ProcessModel.class.getSimpleName();

	private static final String DATAMODEL = "DataModel";

	private static final String INPUTS = "inputs";

	private static final String OUTPUTS = "outputs";

	private static final String ISLIST = "isList";

	private static final String TYPE = "type";

	private static final String DESCRIPTION = "description";

	/**
	 * Value for type name in BPM for Integer.
	 */
	private static final String TYPE_INTEGER = "Integer";

	/**
	 * Value for type name in BPM for Boolean.
	 */
	private static final String TYPE_BOOLEAN = "Boolean";

	/**
	 * Value for type name in BPM for Decimal.
	 */
	private static final String TYPE_DECIMAL = "Decimal";

	/**
	 * Value for type name in BPM for String.
	 */
	private static final String TYPE_STRING = "String";

	/**
	 * Value for type name in BPM for Date.
	 */
	private static final String TYPE_DATE = "Date";

	/**
	 * Immutable empty field list.
	 */
	private static final List<DataField> EMPTY_FIELDS_LIST;

	static
	{
		// This single list is shared by every 204 result. All lists handed out are unmodifiable,
		// so callers must not try to change them.
		EMPTY_FIELDS_LIST = Collections.unmodifiableList(new ArrayList<DataField>());
	}

	/**
	 * ID of the BPD coordination definition.
	 */
	private final String bpdId;

	/**
	 * The snapshot ID of the BPM process.
	 */
	private final String snapshotId;

	/**
	 * Main method used to retrieve an instance of this class.
	 * 
	 * @param targetOSRef
	 *            The target object store.
	 * @param bpdId
	 *            The BPD ID.
	 * @param snapshotId
	 *            The snapshot ID.
	 * @return a new instance for the given process.
	 */
	public static ProcessModel getFetchlessProcessModel(final ObjectStoreReference targetOSRef, final String bpdId, final String snapshotId)
	{
		final TargetObjectStoreCallCache targetOsCache;
		final OneBPMConnectionInfo connInfo;

		try
		{
			// Any CaseMgmtException from the cache is replaced by A0496W with PRECONDITION_FAILED,
			// and the original exception is not attached.
			targetOsCache = TargetObjectStoreCallCache.getInstance(targetOSRef);
			connInfo = targetOsCache.getOneBPMConnectionInfo();
		}
		catch (final CaseMgmtException e)
		{
			//BPM Connection information was not found, now it is safe to throw exception.
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
					"A0496W.IBM_BPM_INTEGRATION_DATA_NOT_FOUND", ErrorCategory.PRECONDITION_FAILED, new Object[] {});
		}

		// These checks run after the cache lookup, so a null bpdId still causes the connection
		// info to be fetched first. The exception carries no message.
		if (connInfo == null || bpdId == null || snapshotId == null)
		{
			throw new IllegalArgumentException();
		}

		return new ProcessModel(connInfo, bpdId, snapshotId);
	}

	/**
	 * Private constructor; use factory method to create.
	 * 
	 * @param connInfo
	 *            The BPM connection info.
	 * @param bpdId
	 *            The BPD ID.
	 * @param snapshotId
	 *            The snapshot ID.
	 */
	private ProcessModel(final OneBPMConnectionInfo connInfo, final String bpdId, final String snapshotId)
	{
		super(connInfo);

		this.bpdId = bpdId;
		this.snapshotId = snapshotId;
	}

	/**
	 * Gets the BPD ID.
	 * 
	 * @return the bpdId
	 */
	public String getBpdId()
	{
		return bpdId;
	}

	/**
	 * Gets the snapshot ID.
	 * 
	 * @return the snapshotId
	 */
	public String getSnapshotId()
	{
		return snapshotId;
	}

	/**
	 * Fetches the data fields.
	 * 
	 * @return The data fields.
	 */
	public FetchDataFieldsResult fetchDataFields()
	{
		final String method = "fetchDataFields()";
		// The finally block logs the exit even when the request or the parsing throws.
		CaseMgmtLogger.entering(logger, CLASS_NAME, method);

		try
		{
			final OneBPMRequestHandler requestHandler = new OneBPMRequestHandler();

			// Each call sends a new HTTP request, and nothing is cached between calls.
			final OneBPMResponse response = requestHandler.readProcessModel(connInfo, bpdId, snapshotId);

			final PreProcessResponseResult preProcessResult = preProcessResponse(response);

			final JSONObject bpmJObj = preProcessResult.getResponseJson();

			final int statusCode = preProcessResult.getStatusCode();

			// The result is created in the case statement
			final FetchDataFieldsResult fetchResult;

			// Only 200 and 204 are accepted. Any other status, including other 2xx codes, throws
			// A0006E with the HTTP response message.
			switch (statusCode)
			{

			case HttpURLConnection.HTTP_OK:

				fetchResult = generateDataFields(bpmJObj);

				break;

			case HttpURLConnection.HTTP_NO_CONTENT:

				// No content; return empty field lists
				fetchResult = new FetchDataFieldsResult(ProcessModel.EMPTY_FIELDS_LIST, ProcessModel.EMPTY_FIELDS_LIST);

				break;

			default:

				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0006E.EXTERNAL_ERROR_MESSAGE",
						response.getHttpResponseMsg());
			}

			return fetchResult;
		}
		finally
		{
			CaseMgmtLogger.exiting(logger, CLASS_NAME, method);
		}
	}

	/**
	 * Generate the list of data fields.
	 * 
	 * @param bpmJObj
	 *            The BPM JSON object.
	 *            <p>
	 * @return The list of data fields
	 */
	private FetchDataFieldsResult generateDataFields(final JSONObject bpmJObj)
	{
		try
		{
			final JSONObject joData = getDataPayloadObject(bpmJObj);

			// Data fields are contained in the inputs and outputs of the DataModel object 
			final JSONObject joDataModel = joData.getJSONObject(DATAMODEL);

			final JSONObject joInputs = joDataModel.getJSONObject(INPUTS);

			final JSONObject joOutputs = joDataModel.getJSONObject(OUTPUTS);

			CaseMgmtLogger.trace(logger, "Number of input data fields: " + joInputs.size());
			CaseMgmtLogger.trace(logger, "Number of output data fields: " + joOutputs.size());

			final List<DataField> inputFields = new ArrayList<DataField>();

			final List<DataField> outputFields = new ArrayList<DataField>();

			// Process the inputs
			if (!joInputs.isEmpty())
			{
				final Set<Map.Entry<String, JSONObject>> entries = joInputs.entrySet();

				for (Iterator<Map.Entry<String, JSONObject>> it = entries.iterator(); it.hasNext();)
				{
					final Map.Entry<String, JSONObject> entry = it.next();

					String fieldName = entry.getKey();

					JSONObject jObj = entry.getValue();

					final DataField dataField = generateDataField(fieldName, jObj);

					inputFields.add(dataField);
				}
			}

			// Process the outputs
			if (!joOutputs.isEmpty())
			{
				final Set<Map.Entry<String, JSONObject>> entries = joOutputs.entrySet();

				for (Iterator<Map.Entry<String, JSONObject>> it = entries.iterator(); it.hasNext();)
				{
					final Map.Entry<String, JSONObject> entry = it.next();

					String fieldName = entry.getKey();

					JSONObject jObj = entry.getValue();

					final DataField dataField = generateDataField(fieldName, jObj);

					outputFields.add(dataField);
				}
			}

			// Both lists are wrapped unmodifiable, matching the shared empty list returned for
			// 204.
			final FetchDataFieldsResult fetchResult = new FetchDataFieldsResult(Collections.unmodifiableList(inputFields),
					Collections.unmodifiableList(outputFields));

			return fetchResult;

		}
		catch (final JSONException e)
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0006E.EXTERNAL_ERROR_MESSAGE", e,
					new Object[] {CaseMgmtException.getEffectiveExceptionMessage(e)});
		}

	}

	/**
	 * Generate a data field item.
	 * 
	 * @param fieldName
	 *            The field name.
	 * @param jObj
	 *            The JSON object.
	 * @return the field item.
	 */
	private DataField generateDataField(final String fieldName, final JSONObject jObj)
	{
		try
		{
			String description = "";

			// description is optional and defaults to "". Unlike it, type and isList are read
			// without a presence check.
			if (jObj.containsKey(DESCRIPTION))
			{
				description = jObj.getString(DESCRIPTION);
			}

			// The raw type name is kept next to the mapped FieldType, so an OBJECT field keeps
			// names such as "Address" from the sample.
			final String typeName = jObj.getString(TYPE);

			final FieldType type = convertFieldType(typeName);

			final boolean isAList = jObj.getBoolean(ISLIST);
			final DataField item = new DataField(fieldName, description, type, typeName, isAList);

			return item;
		}
		catch (JSONException e)
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0006E.EXTERNAL_ERROR_MESSAGE", e,
					new Object[] {CaseMgmtException.getEffectiveExceptionMessage(e)});
		}
	}

	/**
	 * Convert BPM field type to one of the supported types.
	 * 
	 * @param typeName
	 *            The type name
	 * @return the field type.
	 */
	private FieldType convertFieldType(final String typeName)
	{
		FieldType fieldType;

		// Matching ignores case, so "string" gives STRING. Any unrecognised name, such as
		// "Address", becomes OBJECT. A null typeName throws NullPointerException.
		if (typeName.equalsIgnoreCase(TYPE_STRING))
		{
			fieldType = FieldType.STRING;
		}
		else if (typeName.equalsIgnoreCase(TYPE_BOOLEAN))
		{
			fieldType = FieldType.BOOLEAN;
		}
		else if (typeName.equalsIgnoreCase(TYPE_DATE))
		{
			fieldType = FieldType.DATE;
		}
		else if (typeName.equalsIgnoreCase(TYPE_DECIMAL))
		{
			fieldType = FieldType.DECIMAL;
		}
		else if (typeName.equalsIgnoreCase(TYPE_INTEGER))
		{
			fieldType = FieldType.INTEGER;
		}
		else
		{
			fieldType = FieldType.OBJECT;
		}

		return fieldType;
	}

}
