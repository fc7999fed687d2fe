/*
 * Builds the JSON answer for one named child component of an item type. It starts from a base
 * mediator's JSON object, walks the inherited child component collection, and handles only the
 * first component whose name equals the selected child name. For that component it records its
 * name, description and cardinality bounds, its attributes, and its reference attribute groups as
 * criteria. Callers must set the selected child name before calling toJSONObject. Errors are
 * logged and reported through addError, and the JSON built so far is still returned.
 */
package com.ibm.ecm.mediator.cm;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKComponentTypeAttrGroupDefICM;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkIterator;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts.util.MessageResources;

/**
 * Creates a JSONObject with the selected child component of the item type.
 * 
 * If something goes wrong it will use addError(String, String) then return the
 * JSONObject built so far.
 * 
 */
public class CMChildComponentsMediator extends CMCriteriasMediator {
	private static final long serialVersionUID = 3496039375197416613L;
	
	/**
	 * Compared with String.equals, so matching is case-sensitive; while null no component matches
	 * and the result has no parm_childcomponents entry.
	 */
	private String selectedChildName = null; 

	public CMChildComponentsMediator(HttpServletRequest request,
			MessageResources resources, Locale locale) {
		super(request, resources, locale);
	}

	/**
	 * Reuses the state of an existing criteria mediator through the superclass constructor instead
	 * of building it from resources and locale.
	 */
	protected CMChildComponentsMediator(HttpServletRequest request, CMCriteriasMediator criteriasMediator) {
		super(request, criteriasMediator);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject() {
		final String methodName = "toJSONObject"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		// A plain BaseMediator supplies the starting JSON, so the response keeps whatever base
		// fields it emits even when no child matches.
		BaseMediator tempMediator = new BaseMediator(request,
				getMessageResources(), getLocale());
		JSONObject jsonObject = tempMediator.toJSONObject();

		try {

			Logger.logDebug(this, methodName, request, "\n" + "Sub Entities of '" + getItemTypeName() + "':"); //$NON-NLS-1$
			// If getChildComponents returns null the loop never runs and only the base JSON is
			// returned.
			dkIterator iter = (getChildComponents() != null) ? getChildComponents().createIterator() : null;
			DKComponentTypeDefICM compType;
			while (iter != null && iter.more()) {
				compType = (DKComponentTypeDefICM) iter.next();
				Logger.logDebug(this, methodName, request, "     - " + compType.getName() + ":  " + compType.getDescription());
				if (compType.getName().equals(getSelectedChildName())) {
					JSONObject childComp = new JSONObject();
					childComp.put("template_name", compType.getName());
					childComp.put("template_label", compType.getDescription());
					// Label and description both come from the component description, so the two
					// keys always hold the same text.
					childComp.put("template_desc", compType.getDescription());
					
					JSONUtils.put(childComp, "parm_minCardinality", compType.getCardinalityMin());
					JSONUtils.put(childComp, "parm_maxCardinality", compType.getCardinalityMax());
					
					// Add attributes
					DKSequentialCollection childCompAttrColl =
						(DKSequentialCollection) compType.listAllAttributes();
					convertAttrCollectionToJSON(childComp, childCompAttrColl, compType.getName());
	
					// Add reference attributes.
					dkCollection referenceAttributes = compType
							.listAttrGroups(99);
					// The null check lets a missing iterator skip reference groups while the rest
					// of the component is still added.
					dkIterator refIter = referenceAttributes.createIterator();
					if (refIter != null) {
						while (refIter.more()) {
							DKComponentTypeAttrGroupDefICM attrGroup = (DKComponentTypeAttrGroupDefICM) refIter
									.next();
	
							JSONObject jsonCriteria = new JSONObject();
							jsonCriteria.put("name", attrGroup.getName());
							Logger.logDebug(this, methodName, request, "referenceAttrName: "+ attrGroup.getName());
	
							jsonCriteria.put("dataType", "xs:reference");
	
							JSONUtils.put(jsonCriteria, "required", false); // Indicates whether the criteria value is required.
							JSONUtils.put(jsonCriteria, "fixedValue", false); // Informs that the criteria is to have a fixed value (user can not change).
							JSONUtils.put(jsonCriteria, "ascending", false);
	
							// The label is HTML-escaped for display, while label2 keeps the raw
							// group name.
							String encodedName = StringEscapeUtils.escapeHtml(attrGroup.getName());
							Logger.logDebug(this, methodName, request, "label: " + encodedName);
							jsonCriteria.put("label", encodedName);
	
							jsonCriteria.put("label2", attrGroup.getName());
							Logger.logDebug(this, methodName, request, "label2: " + attrGroup.getName());
	
							// Values are looked up under component name, "@$", then group name,
							// e.g. "Comp@$Ref"; a miss becomes an empty array so validValues is
							// always present.
							String[] childCompRefAttrValues = (String[]) attrNameValuePairs
									.get(compType.getName() + "@$" + attrGroup.getName());
							if (childCompRefAttrValues == null)
								childCompRefAttrValues = new String[] {};
	
							putValueArrayInJSONObject(jsonCriteria, "validValues", childCompRefAttrValues);
	
							// Accumulating gathers every reference group under the single
							// criterias key.
							JSONUtils.accumulate(childComp, "criterias", jsonCriteria);
						}
					}
					
					// The child is attached only here, so an exception thrown earlier drops the
					// partly built child but keeps the base JSON.
					JSONUtils.accumulate(jsonObject, "parm_childcomponents", childComp);
					// Only the first matching child component is used
					break;
				} 
				
			}
		} catch (DKException e) {
			Logger.logError(this, methodName, request, e);
			// DK errors are turned into a user-friendly message, while other throwables use their
			// localized message.
			addError("error.exception.general", CMUtil
					.getUserFriendlyDkErrorMessage(e, getMessageResources()));
		} catch (Throwable t) {
			Logger.logError(this, methodName, request, t);
			addError("error.exception.general", t.getLocalizedMessage());
		}

		Logger.logExit(this, methodName, request);
		return jsonObject;
	}

	public String getSelectedChildName() {
		return selectedChildName;
	}

	/**
	 * Must be called before toJSONObject, because that method reads this value to pick the
	 * component.
	 */
	public void setSelectedChildName(String selectedChildName) {
		this.selectedChildName = selectedChildName;
	}

}
