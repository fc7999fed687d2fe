/* Stand-in for the process-engine case handlers (filenet.pe.ce.casehandlers): prepares and launches the workflow of a
 * case task. The case folder and task are content-engine objects; their ids are read through their get_Id() method
 * and written to the workflow fields F_CaseFolder and F_CaseTask. */
package filenet.pe.ce.casehandlers;

import java.util.Map;

import filenet.vw.api.EngineAccess;
import filenet.vw.api.VWException;
import filenet.vw.api.VWGuid;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepElement;

public class CaseWorkflowLauncher {
	/** The launch step of the workflow, with F_CaseFolder set to the case folder. The task parameters object is not read. */
	public StepElementDataEx getLaunchStepDataEx(Object caseFolder, Object taskWorkflowParameters, String workflowName, VWSession session) {
		VWStepElement e = session.createWorkflow(workflowName);
		EngineAccess.setField(e, "F_CaseFolder", id(caseFolder));
		return new StepElementDataEx(e);
	}

	/** Launches the workflow for the task: F_CaseTask is set to the task, collected values are applied, the step is dispatched. */
	public void manualLaunchEx(Object task, StepElementDataEx data, VWSession session) {
		VWStepElement e = data.getStepElement();
		if (e == null) throw new VWException("vw.api.VWSEObjectNotFound", "No launch step for work object " + data.getWorkObjectNumber());
		for (Map.Entry<String, Object> v : data.values().entrySet()) e.setParameterValue(v.getKey(), v.getValue(), false);
		EngineAccess.setField(e, "F_CaseTask", id(task));
		e.doDispatch();
	}

	private static VWGuid id(Object ceObject) {
		if (ceObject == null) return null;
		try {
			return new VWGuid(String.valueOf(ceObject.getClass().getMethod("get_Id").invoke(ceObject)));
		} catch (VWException e) {
			throw e;
		} catch (Exception e) {
			throw new VWException("vw.api.CaseObjectInvalid", "Cannot read the id of " + ceObject.getClass().getName() + ": " + e, e);
		}
	}
}
