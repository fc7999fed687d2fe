/* Stand-in for the process-engine case handlers (filenet.pe.ce.casehandlers): the launch step of a case task's workflow.
 * Made by CaseWorkflowLauncher it wraps the launch step element; made from a work object number and workflow name it
 * only collects parameter values until the launch. */
package filenet.pe.ce.casehandlers;

import java.util.LinkedHashMap;
import java.util.Map;

import filenet.vw.api.VWAttributeInfo;
import filenet.vw.api.VWParameter;
import filenet.vw.api.VWStepElement;

public class StepElementDataEx {
	private final VWStepElement element;
	private final String wob, workflowName;
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();
	private String subject, comment, response;

	public StepElementDataEx(String workObjectNumber, String workflowName) {
		this.element = null; this.wob = workObjectNumber; this.workflowName = workflowName;
	}

	StepElementDataEx(VWStepElement element) {
		this.element = element; this.wob = element.getWorkObjectNumber(); this.workflowName = element.getWorkflowName();
	}

	Map<String, Object> values() { return values; }

	public VWStepElement getStepElement() { return element; }
	public String getWorkObjectNumber() { return wob; }
	public String getWorkflowName() { return workflowName; }
	public String getSubject() { return element != null ? element.getSubject() : subject; }
	public void setSubject(String v) { if (element != null) element.setParameterValue("F_Subject", v, false); else subject = v; }
	public String getComment() { return element != null ? element.getComment() : comment; }
	public void setComment(String v) { if (element != null) element.setComment(v); else comment = v; }
	public String getSelectedResponse() { return element != null ? element.getSelectedResponse() : response; }
	public void setSelectedResponse(String v) { if (element != null) element.setSelectedResponse(v); else response = v; }
	public String[] getStepResponses() { return element != null ? element.getStepResponses() : null; }

	/** The names of the launch step's own (not system) parameters. */
	public String[] getParameterNames() {
		if (element == null) return values.keySet().toArray(new String[0]);
		VWParameter[] p = element.getParameters(0xFFFF, 1);
		String[] r = new String[p.length];
		for (int i = 0; i < r.length; i++) r[i] = p[i].getName();
		return r;
	}

	public StepElementParameter getParameter(String name) {
		return new StepElementParameter(name, element == null ? null : element.getParameter(name));
	}

	public void setParameterValue(String name, Object value) { getParameter(name).setValue(value); }

	/** One parameter of the launch step. */
	public class StepElementParameter {
		private final String name;
		private final VWParameter parameter;

		StepElementParameter(String name, VWParameter parameter) { this.name = name; this.parameter = parameter; }

		public String getName() { return parameter != null ? parameter.getName() : name; }
		public Object getValue() { return parameter != null ? parameter.getValue() : values.get(name); }
		public int getType() { return parameter != null ? parameter.getFieldType() : typeOf(values.get(name)); }
		public int getMode() { return parameter != null ? parameter.getMode() : 3; }
		public boolean isArray() { Object v = getValue(); return parameter != null ? parameter.isArray() : v != null && v.getClass().isArray(); }
		public VWAttributeInfo getAttributeInfo() { return parameter != null ? parameter.getAttributeInfo() : null; }

		public void setValue(Object v) {
			if (element != null) element.setParameterValue(getName(), v, false);
			else values.put(name, v);
		}
	}

	private static int typeOf(Object v) {
		VWAttributeInfo i = new VWAttributeInfo();
		i.setFieldValue("v", v);
		return i.getFieldType("v");
	}
}
