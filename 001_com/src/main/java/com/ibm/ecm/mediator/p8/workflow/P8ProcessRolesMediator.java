/*
 * Turns an array of process roles into JSON under an application space name: the caller sets the
 * space name, roles and member flag, then calls toJSONObject. That method adds space-level keys to
 * the base mediator's object. For each role it builds an item with its names, an id, its
 * attributes as [value, dataType] pairs and, on request, its participants. The items go into a
 * "datastore" object. Exceptions are logged, and the partly built object is still returned.
 */
package com.ibm.ecm.mediator.p8.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Workflow;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import filenet.vw.api.VWAttributeInfo;
import filenet.vw.api.VWParticipant;
import filenet.vw.api.VWRole;

import java.util.Arrays;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Builds JSON objects from the VWRole set. No messages to
 * localize.
 * 
 */
public class P8ProcessRolesMediator extends BaseMediator {
	private VWRole[] roles = null;
	private String applicationSpaceName = null;
	/**
	 * When true, toJSONObject asks each role for its participants, which adds a call per role.
	 */
	private boolean includeMembers = false;

	/**
	 * Constructor for P8ProcessRolesMediator.
	 * 
	 * @param request
	 * @param messageResources
	 * @param locale
	 */
	public P8ProcessRolesMediator(final HttpServletRequest request,
			final MessageResources messageResources, final Locale locale) {
		super(request, messageResources, locale);

	}

	public void setRoles(VWRole[] roles) {
		this.roles = roles;
	}

	public void setApplicationSpaceName(String appName) {
		applicationSpaceName = appName;
	}

	public void setIncludeMembers(boolean onoff) {
		includeMembers = onoff;
	}

	/**
	 * 
	 * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject() {
		final String METHOD_NAME = "toJSONObject";

		JSONObject jsonObject = super.toJSONObject();

		JSONObject jsonDataStore;
		jsonDataStore = new JSONObject();

		try {
			// Both keys receive the same application space name.
			jsonObject.put("appspace_name", applicationSpaceName);
			jsonObject.put("appspace_auth_name", applicationSpaceName);
     // With a null role array only the space keys are added: no count, no items and no datastore.
     if ( roles != null ) {
			jsonObject.put("num_processroles", roles.length);

			JSONArray jsonItems;
			jsonItems = new JSONArray();

			for (int x = 0; x < roles.length; x++) {
				VWRole role = roles[x];
				JSONObject jsonItem = new JSONObject();
				jsonItem.put("description", role.getDescription());
				jsonItem.put("name", role.getName());
				jsonItem.put("auth_name", role.getAuthoredName());
				// For example, space "App" and role "Approvers" give the id "App,Approvers".
				jsonItem.put("id",
						applicationSpaceName + "," + role.getAuthoredName());
				VWAttributeInfo attrInfo = role.getAttributeInfo();
				String[] names = attrInfo.getAttributeNames();
				// Attributes appear only when names are present; each is stored as a two-element
				// array of value (nested array for array fields) then data type, relying on
				// getValue returning String[] or String to match isArray.
				if ( names != null && names.length>0 ) {
					JSONObject jsonAttributes = new JSONObject();
					
					for (int y = 0; y < names.length; y++) {
						final int fieldType = attrInfo.getFieldType( names[y]);
						final String dataType = P8Workflow
								.getDataType(fieldType);
						final boolean isArray = attrInfo.isFieldArray(names[y]);
						
						Object objValue = attrInfo.getFieldValue(names[y]);

						Object strValue = P8Workflow.getValue(fieldType,
								isArray, objValue);
						JSONArray jsonAttributeInfo = new JSONArray();
						if (isArray) {
							JSONArray jsonValues = new JSONArray();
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
					jsonItem.put("attributes", jsonAttributes);

				}
				if (includeMembers) {
					JSONArray jsonPartcipants = new JSONArray();
					// The participant list is refreshed from the role on every build; if it comes
					// back null, the item gets no "participants" key.
					VWParticipant[] participants = role
							.refreshParticipants();
					if (participants != null) {
						for (int i = 0; i < participants.length; i++) {
							VWParticipant member = participants[i];
							JSONObject jsonParticipant = new JSONObject();

							jsonParticipant.put("displayName",
									member.getDisplayName());
							jsonParticipant.put("distinguishedName",
									member.getDistinguishedName());

							// "name" deliberately repeats the distinguished name, while
							// "shortName" carries the participant name.
							jsonParticipant.put("name",
									member.getDistinguishedName());

							jsonParticipant.put("domain", member.getDomainName());

							jsonParticipant.put("shortName",
									member.getParticipantName());
							jsonParticipant.put("id", member.getGUID());
							jsonParticipant.put("isGroup",
									new java.lang.Boolean(member.isGroup()));
							jsonPartcipants.add(jsonParticipant);
						}
						jsonItem.put("participants", jsonPartcipants);
					}
				}
				jsonItems.add(jsonItem);

			}

			jsonDataStore.put("items", jsonItems);
			jsonDataStore.put("label", "processrole_desc");
			jsonDataStore.put("identifier", "processrole_name");
			jsonObject.put("datastore", jsonDataStore);
       }
		} catch (Exception ex) {
			Logger.logError(P8ProcessRolesMediator.class, METHOD_NAME,
					request, ex);
		}

		Logger.logDebug(this, METHOD_NAME, request, "Returning JSON: "
				+ jsonObject.toString());
		return jsonObject;
	}

}
