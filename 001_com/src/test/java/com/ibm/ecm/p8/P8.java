package com.ibm.ecm.p8;

import com.ibm.ecm.WebApp;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import org.apache.commons.lang3.StringEscapeUtils;

/** The calls the P8 tests share: p8admin's session on p8repo, and folders and documents added through p8/addItem. */
final class P8 {
	static final String REPO = "p8repo";

	private P8() {
	}

	/** A client logged on to p8repo. */
	static WebApp.Client logOn(String user, String password) throws Exception {
		WebApp.Client client = WebApp.client();
		client.post("p8/logon", "desktop", "default", "repositoryId", REPO, "userid", user, "password", password);
		return client;
	}

	/** The answer as JSON; an answer to an upload comes HTML-escaped in a text area. */
	static JSONObject json(WebApp.Reply reply) throws Exception {
		if (!reply.body.contains("<textarea>"))
			return reply.json();
		String escaped = reply.body.substring(reply.body.indexOf("<textarea>") + 10, reply.body.indexOf("</textarea>"));
		return JSONObject.parse(StringEscapeUtils.unescapeHtml4(escaped));
	}

	/** The first row of a result list. */
	static JSONObject row(WebApp.Reply reply) throws Exception {
		JSONArray rows = (JSONArray) json(reply).get("rows");
		if (rows == null || rows.isEmpty())
			throw new AssertionError(text(reply, "errors") + " " + reply.body.substring(0, Math.min(300, reply.body.length())));
		return (JSONObject) rows.get(0);
	}

	/** The text of the first message of the category (errors, messages), or null. */
	static String text(WebApp.Reply reply, String category) throws Exception {
		JSONArray list = (JSONArray) json(reply).get(category);
		return list == null || list.isEmpty() ? null : (String) ((JSONObject) list.get(0)).get("text");
	}

	/** The names of the rows of a result list, joined by commas. */
	static String names(WebApp.Reply reply) throws Exception {
		StringBuilder names = new StringBuilder();
		JSONArray rows = (JSONArray) json(reply).get("rows");
		for (Object row : rows == null ? new JSONArray() : rows)
			names.append(names.length() == 0 ? "" : ",").append(((JSONObject) row).get("name"));
		return names.toString();
	}

	/** Adds a folder (in the root folder when parent is null) and answers its row. */
	static JSONObject folder(WebApp.Client client, String name, String parent) throws Exception {
		return row(client.post("p8/addItem", "repositoryId", REPO, "parm_content_source_type", "Folder", "template_name", "Folder", "docid",
				parent == null ? "" : parent, "json_post", "[{\"criterias\":[" + criterion("FolderName", name) + "]}]"));
	}

	/** Adds a document of the class with the content given as file (no content when fileName is null), filed in the folder when given. */
	static JSONObject document(WebApp.Client client, String className, String title, String folder, String fileName, String content) throws Exception {
		String[] params = { "repositoryId", REPO, "parm_content_source_type", fileName == null ? "Item" : "Document", "template_name", className, "docid",
				folder == null ? "" : folder, "parm_part_filename", fileName == null ? "" : fileName, "criterias", "[" + criterion("DocumentTitle", title) + "]" };
		return row(fileName == null ? client.post("p8/addItem", params) : client.upload("p8/addItem", fileName, content.getBytes("UTF-8"), params));
	}

	/** The parameters followed by more. */
	static String[] with(String[] params, String... more) {
		String[] all = java.util.Arrays.copyOf(params, params.length + more.length);
		System.arraycopy(more, 0, all, params.length, more.length);
		return all;
	}

	/** A string property criterion as the add and edit actions read it. */
	static String criterion(String name, String value) {
		return "{\"name\":\"" + name + "\",\"value\":\"" + value + "\",\"dataType\":\"xs:string\"}";
	}
}
