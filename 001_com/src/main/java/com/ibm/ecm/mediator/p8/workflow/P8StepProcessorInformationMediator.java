package com.ibm.ecm.mediator.p8.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;

import java.net.URLEncoder;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * P8 step processor information mediator
 * This class produces JSON for the the step object
 * from the step information objects
 * 
 */
public class P8StepProcessorInformationMediator extends BaseMediator {

	private String queueName = null; 
	private String wobNum = null;
	private String stepName = null;
	private String stepId = null;
	
	private String vwVersion = null;
	private String workClassName = null;
	
	private String stepTemplate = null;
	private String stepLocation = null;
	private String stepBaseUrl = null;
	private Integer stepHeight = 0;
	private Integer stepWidth = 0;
	private boolean locked = false;
	private String lockedUser = "";
	/**
	 * Creates a new P8StepProcessorInformationMediator object.
	 * 
	 * @param request object
	 * @param messageResources resources
	 * @param locale locale
	 */
	public P8StepProcessorInformationMediator(HttpServletRequest request,
			MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
	}
	
	/**
	 * @param queueName the name of the queue that contains a work item
	 */
	public void setQueueName(String queueName){
		this.queueName = queueName;
	}
	
	/**
	 * @param wobNum The work object number
	 */
	public void setWobNum(String wobNum){
		this.wobNum = wobNum;
	}
	
	/**
	 * @param stepName The step name
	 */
	public void setStepName(String stepName){
		this.stepName = stepName;
	}
	
	/**
	 *  @param stepId The step tag / id
	 */
	public void setStepId(String stepId){
		this.stepId = stepId;
	}
	
	/**
	 * @param vwVersion string
	 */
	public void setVWVersion(String vwVersion){
		this.vwVersion = vwVersion;	
	}
	
	/**
	 * @param workClassName string
	 */
	public void setWorkClassName(String workClassName){
		this.workClassName = workClassName;
	}
	
			
	/**
	 * @param stepTemplate string
	 */
	public void setStepTemplate(String stepTemplate){
		this.stepTemplate = stepTemplate;
	}
	
	/**
	 * @param stepLocation string
	 */
	public void setStepLocation(String stepLocation){
		this.stepLocation = stepLocation;
	}
	
	/**
	 * @param stepBaseUrl string
	 */
	public void setStepBaseUrl(String stepBaseUrl){
		this.stepBaseUrl = stepBaseUrl;
	}
	
	/**
	 * @param stepHeight integer
	 */
	public void setStepHeight(Integer stepHeight){
		this.stepHeight = stepHeight;
	}
	
	/**
	 * @param stepWidth integer
	 */
	public void setStepWidth(Integer stepWidth){
		this.stepWidth = stepWidth;
	}
	
	/**
	 * @param locked boolean
	 */
	public void setLocked(boolean locked){
		this.locked = locked;
	}
	
	/**
	 * @param lockedUser string
	 */
	public void setLockedUser(String lockedUser){
		this.lockedUser = lockedUser;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
	 */
	public JSONObject toJSONObject() {
		String methodName = "toJSONObject";
		JSONObject step = super.toJSONObject();		
		try{
			// Only one identity group is emitted. Queue name plus wob number wins, then vwVersion,
			// then workClassName.
			if (queueName != null && wobNum != null){
				step.put("queue_name", queueName);
				step.put("wob_num", wobNum);
				// The step name and id are sent only together with a queue and wob number.
				step.put("step_name", stepName);
				step.put("step_id", stepId);
			} else if (vwVersion != null){
				step.put("vwversion", vwVersion);
			} else if (workClassName != null){
				step.put("workClassName", workClassName);
			}
			
			step.put("locked", locked);
			// The field itself is reset, so a null lockedUser stays "" on later calls.
			if (lockedUser == null)
				lockedUser = "";
			
			step.put("lockedUser", lockedUser);
			
			if (stepTemplate != null){
				// This is form URL encoding, so a space becomes "+" and "/" becomes "%2F".
				// Location and base URL go out unencoded.
				step.put("step_template", URLEncoder.encode(stepTemplate, "UTF-8"));
			}
			
			step.put("step_location", stepLocation);
			step.put("step_baseurl", stepBaseUrl);
			// The height and width default to 0 and are put even when set to null.
			step.put("step_height", stepHeight);
			step.put("step_width", stepWidth);
	
		} catch (Exception e){
			// Only the encoding call can throw here. The exception is logged and the partial step
			// is still returned.
			Logger.logError(P8StepProcessorInformationMediator.class, methodName, request, e);
		}
		
		Logger.logDebug(this, methodName, request, "Returning JSON: " + step.toString());
		return step;
	}

}
