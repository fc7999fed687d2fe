package com.ibm.ecm.mediator.cm;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * 
 * <p>This mediator returns a list of CM workspaces.</p>
 * 
 * <b>Responses:</b>
 * <ul>
 * <li>workspaces</li>
 * <p>A JSON array with one object per library, containing:</p>
 * <table cellspacing="0" summary="">
 * <thead><tr><td>Property</td><td>Type</td></tr></thead>
 * <tbody>
 * <tr><td>workspace_name</td><td>String</td></tr>
 * <tr><td>workspace_desc</td><td>String</td></tr>
 * <tr><td>workspace_path</td><td>String</td></tr>
 * </tbody>
 * </table>
 * </ul>
 * {@inheritDoc}
 */
public class CMWorkspaceListMediator extends BaseMediator {

  public Vector workspaces = null;

  private List _libraries;

  public List getLibraries() {
    return _libraries;
  }

  public void setLibraries(List libList) {
    _libraries = libList;
  }

  /**
   * Constructor for CMWorkspaceListMediator.
   * 
   * @param request
   * @param resources
   * @param locale
   */
  public CMWorkspaceListMediator(HttpServletRequest request,
      MessageResources resources, Locale locale) {
    super(request, resources, locale);
  }

  /** Converts the libraries to JSON workspace results. */
  @Override
  public JSONObject toJSONObject() {
    // Calls getLibraries() on every pass, so setLibraries must have been given a non-null list
    // before this runs. Each element must also be non-null, since its toString() is logged.
    String methodName = "toJSONObject";
    Logger.logEntry(this, methodName, request);
    // Workspace entries are added to the base object, so any properties it already carries are
    // kept next to "workspaces".
    JSONObject jsonObject = super.toJSONObject();
    JSONArray jsonWorkspaces = new JSONArray();
    for (int i = 0; i < getLibraries().size(); i++) {
      Object library = getLibraries().get(i);
      Logger.logDebug(this, methodName, request, "library= " + library.toString());
      String workspaceDisplayName = "workspaceDisplayName";
      String workspaceName = "workspaceName";

      Logger.logDebug(this, methodName, request, "workspaceName: "	+ workspaceName);
      Logger.logDebug(this, methodName, request, "workspaceDisplayName: "	+ workspaceDisplayName);
      JSONObject jsonWorkspace = new JSONObject();
      // placeholder PID
      jsonWorkspace.put("workspace_name", "pid");
      jsonWorkspace.put("workspace_desc", workspaceDisplayName);
      jsonWorkspace.put("workspace_path", "fullPath");
      jsonWorkspaces.add(jsonWorkspace);
    }
    // add JSON data to json output
    jsonObject.put("workspaces", jsonWorkspaces);
    Logger.logDebug(this, methodName, request, "Returning JSON:"	+ jsonObject.toString());
    Logger.logExit(this, methodName, request);
    return jsonObject;
  }

  /**
   * Returns an empty string.
   * 
   * @param jsonObject
   * @param category
   * @return An empty string.
   * @throws IOException
   */
  protected String toJSONFromVectorForEntities(String jsonObject,
      String category) throws IOException {
    String methodName = "toJSONFromVectorForEntities";
    Logger.logEntry(this, methodName, request);
    String myString = new String();
    return myString;
  }

  /**
   * Converts workspaces contained in a JSON string to a Map.
   * 
   * @param jsonStringArray
   *          A JSON array of objects whose keys and values are collected.
   * @throws IOException
   */
  protected static Map toMapFromJSONForEntities(String jsonStringArray)
      throws IOException {
    // A TreeMap keeps the keys in sorted order. All objects are merged into one map, so a key that
    // repeats in a later object replaces the earlier value: [{"a":"1"},{"a":"2"}] gives {a=2}.
    Map workspaceMap = new TreeMap();
    JSONArray jsonArray;
    // The input must be a JSON array of objects. Any other shape fails on these casts.
    jsonArray = (JSONArray) JSONArray.parse(jsonStringArray);
    int iArrayItemCounter = 0;
    JSONObject jsonObject = null;

    for (iArrayItemCounter = 0; iArrayItemCounter < jsonArray.size(); iArrayItemCounter++) {
      jsonObject = (JSONObject) jsonArray.get(iArrayItemCounter);
      @SuppressWarnings("rawtypes")
			Iterator iterJSONKeys = jsonObject.keySet().iterator();
      while (iterJSONKeys.hasNext()) {
        String keyName = (String) iterJSONKeys.next();
        // Every value must be non-null, because toString() is called on it.
        String value = jsonObject.get(keyName).toString();
        workspaceMap.put(keyName, value);
      }
    }
    return workspaceMap;
  }

}
