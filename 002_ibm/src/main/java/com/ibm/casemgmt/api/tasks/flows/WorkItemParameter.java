package com.ibm.casemgmt.api.tasks.flows;

import filenet.vw.api.VWException;
import filenet.vw.api.VWFieldDefinition;
import filenet.vw.api.VWParameterDefinition;
import filenet.vw.api.VWStepDefinition;
import filenet.vw.api.VWWorkflowDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * This class is used to setup case objects as task parameters.
 * 
 */
public class WorkItemParameter {
    private VWWorkflowDefinition workflowDef = null;

    /**
     * Constructor for WorkItemParameter
     * 
     * @param wDef
     */
    public WorkItemParameter(VWWorkflowDefinition wDef) {
        workflowDef = wDef;
    }

    /**
     * Process the JSON parameter array to update the parameter to step definition
     * 
     * @param step
     *            step definition
     * @param parameters
     *            JSON parameter array
     * @param caseTypePropertyList
     *            list of property to be check as parameter
     * @throws VWException
     * @throws JSONException
     */
    public void updateParameter(VWStepDefinition step, JSONArray parameters, Set<String> caseTypePropertyList)
            throws VWException, JSONException {
        // Existing attachment (32) and workflow group (64) parameters, and any parameter named
        // after a case type property, are removed first so the JSON below can re-create them
        // without duplicates. A failed delete is ignored.
        VWParameterDefinition[] parametersDef = step.getParameterDefinitions();
        // re-initialize the parameter list
        if (parametersDef != null) {
            // Iterates the array fetched before any delete, so removals do not shift the loop.
            for (int i = 0; i < parametersDef.length; i++) {
                // 32 = attachment, 64 = workflow group
                if (parametersDef[i].getDataType() == 32
                        || parametersDef[i].getDataType() == 64
                        || caseTypePropertyList.contains(parametersDef[i].getName())) {
                    // filter the system define properties from the task parameters
                    try {
                        step.deleteParameter(parametersDef[i].getName());
                    } catch (Exception ex) {}
                }
            }
        }
        // Entries whose type is "dataField" are skipped. Every entry needs a non-null "type", or
        // equals throws NullPointerException.
        for (int i = 0; i < parameters.size(); i++) {
            JSONObject paramJson = (JSONObject) parameters.get(i);
            String type = (String) paramJson.get("type");
            if (!type.equals("dataField")) {
                String name = (String) paramJson.get(Constants.ACM_FE_NAME);
                String desc = (String) paramJson.get(Constants.ACM_FE_PROMPT);
                String accessRight = (String) paramJson.get(Constants.ACM_FE_ACCESS);
                // Going through toString accepts both a JSON boolean and the string "true". A
                // missing key throws NullPointerException.
                boolean isArray = Boolean.parseBoolean(paramJson.get(Constants.ACM_FE_ISARRY).toString());
                VWFieldDefinition fieldDef = null;
                int mode = getAccessMode(accessRight);
                int typeDef = getParameterType(type);
                String prefix = getParameterPrefix(typeDef);
                VWParameterDefinition paramCreated = null;
                // Attachment and workflow group parameters bind to an existing workflow field, and
                // that field's array flag overrides the one from the JSON.
                if (typeDef == 32 || typeDef == 64) {
                    fieldDef = workflowDef.getField(name);
                    isArray = fieldDef.isArray();
                } else {
                    // Create data field for property
                    createDataFields(name, WorkflowUtils.getDefaultValue(typeDef, isArray), typeDef, isArray);
                }
                // The expression is prefix plus name. For example, a string parameter "Amount"
                // maps to "F_CaseFolder.Amount", and an attachment "Doc" maps to "Doc".
                paramCreated = step.createParameter(name, mode, prefix + name, typeDef, isArray);
                paramCreated.setDescription(desc);
            }

        }
        // setup the post assignment for the parameters that maps with case type properties for task
        createPostAssignements(step, caseTypePropertyList);
    }

    /**
     * A failed lookup counts as "no field". An existing field is left untouched, so value only
     * applies on creation.
     */
    private void createDataFields(String name, String value, int type, boolean isArray) throws VWException {
        VWFieldDefinition fieldDef = null;
        try {
            fieldDef = workflowDef.getField(name);
        } catch (VWException ex) {// ignore
        }
        if (fieldDef == null) {
            fieldDef = workflowDef.createFieldUsingString(name, value, type, isArray);
        }
    }

    /**
     * Create the post assignment that maps the task property with parameter
     * 
     * @param step
     * @param caseTypePropertyList
     * @throws VWException
     */
    private void createPostAssignements(VWStepDefinition step, Set<String> caseTypePropertyList)
            throws VWException {
        // Rebuilds the post assignments as [target, source] pairs. Existing pairs are kept, and a
        // new pair is added only for out (2) or in/out (3) parameters named after a case type
        // property.
        VWParameterDefinition[] paramDefs = step.getParameterDefinitions();
        String[][] existingAssignments = step.getPostAssignments();
        ArrayList<String> paramsList = new ArrayList<String>();
        HashMap<String, String> assignmentsMap = new HashMap<String, String>();

        if (existingAssignments != null) {
            for (int i = 0; i < existingAssignments.length; i++) {
                assignmentsMap.put(existingAssignments[i][0], existingAssignments[i][1]);
            }
        }
        if (paramDefs != null && paramDefs.length > 0) {
            for (int i = 0; i < paramDefs.length; i++) {
            	// only map the task property with parameter for "in/out" (3) and "out" (2)
                if (caseTypePropertyList.contains(paramDefs[i].getName())
                        && (paramDefs[i].getMode() == 3 || paramDefs[i].getMode() == 2)) {
                    // An existing assignment for the same target wins over the parameter's value.
                    if (!assignmentsMap.containsKey(paramDefs[i].getName()))
                        assignmentsMap.put(paramDefs[i].getName(), paramDefs[i].getValue());
                    paramsList.add(paramDefs[i].getName());
                }
            }
        }
        // delete the assignment for obsolete task property
        Iterator<Map.Entry<String, String>> it = assignmentsMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String s = entry.getKey();
            // Drops a pair whose source is a case type property but whose target is no longer a
            // mapped parameter. The test is on the value, not the key.
            if (caseTypePropertyList.contains(assignmentsMap.get(s)) && !paramsList.contains(s))
                it.remove();
        }
        Set<String> set = assignmentsMap.keySet();
        String[][] newAssignments;

        // Pair order follows HashMap iteration, so it is not stable between calls.
        newAssignments = new String[assignmentsMap.size()][2];
        int i = 0;
        for (String s : set) {
            newAssignments[i][0] = s;
            newAssignments[i][1] = assignmentsMap.get(s);
            i++;
        }
        if (i == 0)
            step.setPostAssignments(new String[0][0]);
        else
            step.setPostAssignments(newAssignments);

    }

    /**
     * Parse parameter JSON object to find the FileNet P8 VWAPI access mode for parameter.
     * 
     * @param access
     *            access string
     * @return mapped VWAPI access mode (1 = in, 2 = out, 3 = in/out)
     */
    private int getAccessMode(String access) {
        // Any access string other than "r", "rw" or "w" falls back to in/out (3). A null access
        // throws NullPointerException.
        int mode = 3;
        if (access.equals("r"))
            mode = 1;
        else if (access.equals("rw"))
            mode = 3;
        else if (access.equals("w"))
            mode = 2;
        return mode;
    }

    /**
     * Get the prefix of property that used in FileNet P8 VWAPI. Prefix is needed for task property parameter mapping.
     * 
     * @param type
     *            type of property
     * @return prefix for desired property
     */
    private String getParameterPrefix(int type) {
        String prefix = "";
        // Types 1, 2, 4, 8 and 16 fall through to the case folder prefix. Types 32, 64 and unknown
        // types get no prefix.
        switch (type) {
        case 1:

        case 2:

        case 4:

        case 8:

        case 16:
            prefix = "F_CaseFolder.";
            break;
        case 32:

        case 64:
            prefix = "";
            break;
        default:
            break;
        }
        return prefix;
    }

    /**
     * Identify the FileNet P8 VWAPI parameter type based on parameter JSON object type
     * 
     * @param type
     *            parameter type in JSON
     * @return mapped VWAPI parameter type
     */
    private int getParameterType(String type) {
        // Unrecognised type strings map to string (2).
        int typeDef = 2;
        if (type.equals("attachment"))
            typeDef = 32;
        else if (type.equals("workflowGroup"))
            typeDef = 64;
        else if (type.equals("string"))
            typeDef = 2;
        else if (type.equals("integer"))
            typeDef = 1;
        else if (type.equals("float"))
            typeDef = 8;
        else if (type.equals("boolean"))
            typeDef = 4;
        else if (type.equals("datetime"))
            typeDef = 16;
        return typeDef;
    }
}
