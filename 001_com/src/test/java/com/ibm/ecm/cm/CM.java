package com.ibm.ecm.cm;

import com.ibm.ecm.WebApp;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Calls of the CM tests: cm/... actions of repository cmrepo on the default desktop, and what they answer. */
final class CM {
	static final String EXPIRED = "Your session has expired. Log in again.";
	private static int serial;

	/** A new client logged on to cmrepo as the user (password "password"). */
	static WebApp.Client logOn(String user) throws Exception {
		WebApp.Client client = WebApp.client();
		client.post("cm/logon", "desktop", "default", "repositoryId", "cmrepo", "userid", user, "password", "password");
		return client;
	}

	/** A client of p8admin (administrator of the web app) and ICMADMIN with the data models of the saved searches, entry
	 * templates and teamspaces installed (folder associations of entry templates on the hierarchical RootFolder folders), logged on again to see them. */
	static WebApp.Client logOnWithAddOns() throws Exception {
		WebApp.Client client = WebApp.client();
		client.post("logon", "desktop", "default", "userid", "p8admin", "password", "p8admin");
		client.post("cm/logon", "desktop", "default", "repositoryId", "cmrepo", "userid", "ICMADMIN", "password", "password");
		client.post("admin/cm/addAddOn", "desktop", "default", "repositoryId", "cmrepo", "application", "navigator",
				"values", "all,CIWEBEnableEntryTemplateFolderAssociations:RootFolder");
		client.post("cm/logon", "desktop", "default", "repositoryId", "cmrepo", "userid", "ICMADMIN", "password", "password");
		return client;
	}

	/** POST cm/path of cmrepo with the parameters (name, value, ...). */
	static WebApp.Reply call(WebApp.Client client, String path, String... params) throws Exception {
		List<String> all = new ArrayList<String>(Arrays.asList("desktop", "default", "repositoryId", "cmrepo"));
		all.addAll(Arrays.asList(params));
		return client.post("cm/" + path, all.toArray(new String[all.size()]));
	}

	/** A name no other test uses. */
	static synchronized String unique(String prefix) {
		return prefix + System.nanoTime() % 100000000 + "_" + ++serial;
	}

	/** Adds an Invoice document (text/plain, no content) named name with the title, into the folder if given; its id. */
	static String addInvoice(WebApp.Client client, String name, String title, String folder) throws Exception {
		return firstRow(call(client, "addItem", "template_name", "Invoice", "parm_content_source_type", "Document", "mimetype", "text/plain",
				"parm_part_filename", name + ".txt", "docid", folder == null ? "" : folder, "childComponentValues", "[]",
				"criterias", "[{\"name\":\"ICM$NAME\",\"value\":\"" + name + "\"},{\"name\":\"Title\",\"value\":\"" + title + "\"}]")).get("id").toString();
	}

	/** Adds a CaseFolder folder named name; its id. */
	static String addFolder(WebApp.Client client, String name) throws Exception {
		return firstRow(call(client, "addItem", "template_name", "CaseFolder", "parm_content_source_type", "Folder",
				"json_post", "[{\"criterias\":[{\"name\":\"ICM$NAME\",\"value\":\"" + name + "\"}],\"childComponentValues\":[]}]")).get("id").toString();
	}

	static JSONArray rows(WebApp.Reply reply) throws Exception {
		JSONArray rows = (JSONArray) reply.json().get("rows");
		if (rows == null)
			throw new AssertionError(reply.body);
		return rows;
	}

	static JSONObject firstRow(WebApp.Reply reply) throws Exception {
		JSONArray rows = rows(reply);
		if (rows.isEmpty())
			throw new AssertionError(reply.body);
		return (JSONObject) rows.get(0);
	}

	/** The names of the rows of the answer. */
	static List<Object> names(WebApp.Reply reply) throws Exception {
		List<Object> names = new ArrayList<Object>();
		for (Object row : rows(reply))
			names.add(((JSONObject) row).get("name"));
		return names;
	}

	/** The first value of the attribute of the row. */
	static Object attribute(JSONObject row, String name) {
		return ((JSONArray) ((JSONObject) row.get("attributes")).get(name)).get(0);
	}

	/** The text of the first message of the category (errors, messages) of the answer, or null. */
	static String text(WebApp.Reply reply, String category) throws Exception {
		JSONArray list = (JSONArray) reply.json().get(category);
		return list == null || list.isEmpty() ? null : (String) ((JSONObject) list.get(0)).get("text");
	}
}
