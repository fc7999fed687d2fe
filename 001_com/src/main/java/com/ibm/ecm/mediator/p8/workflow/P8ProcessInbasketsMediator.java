/*
 * Turns a role and its work baskets into one JSON object: the caller sets the application space
 * name, baskets, role and fetch-count flag through the setters, then calls toJSONObject. That
 * method adds role-level keys to the base mediator's object. It then builds one item per basket,
 * holding the basket's names, queue details and converted attributes, plus an ECM_SortOrder entry
 * taken from the first basket column that defines it. The items go into a "datastore" object whose
 * label and identifier keys name the item fields. Any exception while building is logged, and the
 * object is returned as far as it got.
 */
package com.ibm.ecm.mediator.p8.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Workflow;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import filenet.vw.api.VWAttributeInfo;
import filenet.vw.api.VWRole;
import filenet.vw.api.VWWorkBasket;

import java.util.Arrays;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Builds JSON objects from the VWWorkBasket and VWRole sets. No messages to
 * localize.
 * 
 */
public class P8ProcessInbasketsMediator extends BaseMediator {
	/**
	 * Read only by toJSONObject, so every setter must be called before it; the application space
	 * name becomes the first part of each item id.
	 */
	private String applicationSpaceName = null;
	private VWWorkBasket[] inBaskets = null;
	private VWRole role = null;
	/**
	 * When true, each basket item also gets a "fetchCount" taken from the basket at build time.
	 */
	private boolean includeFetchCount = false;

	/**
	 * Constructor for P8ProcessInbasketsMediator.
	 * 
	 * @param request
	 * @param messageResources
	 * @param locale
	 */
	public P8ProcessInbasketsMediator(final HttpServletRequest request,
			final MessageResources messageResources, final Locale locale) {
		super(request, messageResources, locale);
	}

	public void setApplicationSpaceName(String appName) {
		applicationSpaceName = appName;
	}

	public void setInbaskets(VWWorkBasket[] baskets) {
		inBaskets = baskets;
	}

	public void setRole(VWRole role1) {
		role = role1;
	}

	public void setIncludeFetchCount(boolean onoff) {
		includeFetchCount = onoff;
	}

	/**
	 * 
	 * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject() {
		final String METHOD_NAME = "toJSONObject";

		// Keys below are added on top of whatever the base mediator put in.
		JSONObject jsonObject = super.toJSONObject();

		JSONObject jsonDataStore;
		jsonDataStore = new JSONObject();

		// An exception anywhere in this block, including a null basket array or role, is logged by
		// the catch below; because "datastore" is put last, any items already built are then
		// dropped.
		try {
			jsonObject.put("num_inbaskets", inBaskets.length);
			jsonObject.put("processrole_name", role.getName());
			jsonObject.put("processrole_auth_name", role.getAuthoredName());

			JSONArray jsonItems;
			jsonItems = new JSONArray();

			for (int x = 0; x < inBaskets.length; x++) {
				VWWorkBasket basket = inBaskets[x];
				JSONObject jsonItem = new JSONObject();
				jsonItem.put("description", basket.getDescription());
				jsonItem.put("name", basket.getName());
				jsonItem.put("auth_name", basket.getAuthoredName());
				// The id joins three names with commas, e.g. space "App", role "Reviewers" and
				// basket "Inbox" give "App,Reviewers,Inbox".
				jsonItem.put(
						"id",
						applicationSpaceName + "," + role.getAuthoredName()
								+ "," + basket.getAuthoredName());
				String queueType = "";
				// Queue types 1, 2 and 3 map to the names below; any other type leaves queueType
				// as the empty string.
				int type = basket.getQueue().getQueueType();
				
				switch (type) {
				case 1: {
					queueType = "processQueue";
					break;
				}
				case 2: {
					queueType = "userQueue";
					break;
				}
				case 3: {
					queueType = "systemQueue";
				}
				default: {
					// do nothing
					break;
				}
				}
				
				jsonItem.put("queueType", queueType);
				final String queueName = basket.getQueueName();
				jsonItem.put("queueName", queueName);
				if ( includeFetchCount ) {
					jsonItem.put("fetchCount", basket.fetchCount());
				}
				
				VWAttributeInfo attrInfo = basket.getAttributeInfo();
				String[] names = attrInfo.getAttributeNames();
				// The "attributes" key, and with it the sort-order lookup, appears only when the
				// basket reports at least one attribute name.
				if( names != null && names.length>0 ) {
					JSONObject jsonAttributes = new JSONObject();

					for (int y = 0; y < names.length; y++) {
						final int fieldType = attrInfo.getFieldType( names[y]);
						final String dataType = P8Workflow
								.getDataType(fieldType);
						final boolean isArray = attrInfo.isFieldArray(names[y]);
						
						Object objValue = attrInfo.getFieldValue(names[y]);

						Object strValue = P8Workflow.getValue(fieldType,
								isArray, objValue);
						// Each attribute becomes a two-element array: first the value (a nested
						// array for array fields), then the data type name.
						JSONArray jsonAttributeInfo = new JSONArray();
						if (isArray) {
							JSONArray jsonValues = new JSONArray();
							// The casts rely on getValue returning a String[] for array fields and
							// a String otherwise; a mismatch throws ClassCastException, which the
							// outer catch logs.
							String[] svalues = (String[]) strValue;
							jsonValues.addAll(Arrays.asList(svalues));
							jsonAttributeInfo.add(jsonValues);
						} else {
							String strValues = (String) strValue;
							jsonAttributeInfo.add(strValues);
						}
						jsonAttributeInfo.add(dataType);
						jsonAttributes.put(names[y], jsonAttributeInfo);
					}
					// look for a sort order among the custom columns
					VWWorkBasket.Column[] columns = basket.getColumns();
					// Only the first column carrying ECM_SortOrder is used; endLoop stops the
					// outer column loop once it is found, and the entry replaces any basket
					// attribute of the same name.
					if (columns != null) {
						boolean endLoop = false;
						for (int j = 0; j < columns.length; j++) {
							attrInfo = columns[j].getAttributeInfo();
							names = attrInfo.getAttributeNames();
							if (names != null && names.length > 0) {
								for (int y = 0; y < names.length; y++) {
									if (names[y].equals("ECM_SortOrder")) {
										Object objValue = attrInfo
												.getFieldValue(names[y]);

										// The value is converted with a fixed field type and as a
										// non-array, and is always labelled "xs:string".
										Object strValue = P8Workflow.getValue(
												2, false,
												objValue);

										JSONArray jsonAttributeInfo = new JSONArray();
										jsonAttributeInfo.add((String) strValue);
										jsonAttributeInfo.add("xs:string");
										jsonAttributes.put("ECM_SortOrder",
												jsonAttributeInfo);
										endLoop = true;
										break;
									}
								}
							}
							if (endLoop) {
								break;
							}
						}
					}
					jsonItem.put("attributes", jsonAttributes);
				}
				jsonItems.add(jsonItem);
			}

			// The label and identifier values name item fields for the consumer of the datastore.
			jsonDataStore.put("items", jsonItems);
			jsonDataStore.put("label", "inbasket_desc");
			jsonDataStore.put("identifier", "inbasket_name");
			jsonObject.put("datastore", jsonDataStore);
		} catch (Exception ex) {
			Logger.logError(P8ProcessInbasketsMediator.class, METHOD_NAME,
					request, ex);
		}

		Logger.logDebug(this, METHOD_NAME, request, "Returning JSON: "
				+ jsonObject.toString());

		return jsonObject;
	}

}
