package com.ibm.ecm.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * The web application's table of MIME types: for each type its file extensions (the first is the
 * one used for new file names), the message key of its icon and the message key of its
 * description. Lookups ignore case; extensions may be given with or without the leading dot.
 */
public class MimeTypeUtil {

	/** Type for content of unknown type. */
	static final String DEFAULT_MIME_TYPE = "application/octet-stream"; //$NON-NLS-1$
	/** Extension for content of unknown type. */
	static final String DEFAULT_EXTENSION = "bin"; //$NON-NLS-1$
	static final String DEFAULT_ICON = "icon.mime.default"; //$NON-NLS-1$
	static final String DEFAULT_DESCRIPTION = "file.type.unknown"; //$NON-NLS-1$

	private static class Entry {
		final String type;
		final String icon;
		final String description;
		final String[] extensions;

		Entry(String type, String icon, String description, String... extensions) {
			this.type = type;
			this.icon = icon;
			this.description = description;
			this.extensions = extensions;
		}
	}

	private static final List<Entry> ENTRIES = new ArrayList<Entry>();
	private static final Map<String, Entry> BY_TYPE = new LinkedHashMap<String, Entry>();
	private static final Map<String, List<Entry>> BY_EXTENSION = new LinkedHashMap<String, List<Entry>>();

	static {
		add("text/plain", DEFAULT_ICON, "file.type.text", "txt", "text", "log", "ini"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		add("text/html", "icon.mime.web", "file.type.html", "html", "htm"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		add("text/css", "icon.mime.web", "file.type.css", "css"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("text/javascript", "icon.mime.web", "file.type.javascript", "js"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("text/xml", "icon.mime.xml", "file.type.xml", "xml", "xsl", "xsd"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		add("application/xml", "icon.mime.xml", "file.type.xml", "xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("application/json", DEFAULT_ICON, "file.type.json", "json"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		add("text/csv", "icon.mime.msexcel", "file.type.csv", "csv"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("text/richtext", "icon.mime.msword", "file.type.rtf", "rtx"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("application/rtf", "icon.mime.msword", "file.type.rtf", "rtf"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("application/pdf", "icon.mime.pdf", "file.type.pdf.document", "pdf"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("application/msword", "icon.mime.msword", "file.type.word", "doc", "dot"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		add("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "icon.mime.msword", "file.type.word", "docx"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("application/vnd.openxmlformats-officedocument.wordprocessingml.template", "icon.mime.msword", "file.type.word", "dotx"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("application/vnd.ms-word.document.macroEnabled.12", "icon.mime.msword", "file.type.word", "docm"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("application/vnd.ms-excel", "icon.mime.msexcel", "file.type.excel", "xls", "xlt"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "icon.mime.msexcel", "file.type.excel", "xlsx"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("application/vnd.openxmlformats-officedocument.spreadsheetml.template", "icon.mime.msexcel", "file.type.excel", "xltx"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("application/vnd.ms-excel.sheet.macroEnabled.12", "icon.mime.msexcel", "file.type.excel", "xlsm"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("application/vnd.ms-powerpoint", "icon.mime.mspp", "file.type.powerpoint", "ppt", "pps", "pot"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		add("application/vnd.openxmlformats-officedocument.presentationml.presentation", "icon.mime.mspp", "file.type.powerpoint", "pptx"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("application/vnd.openxmlformats-officedocument.presentationml.slideshow", "icon.mime.mspp", "file.type.powerpoint", "ppsx"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("application/vnd.ms-powerpoint.presentation.macroEnabled.12", "icon.mime.mspp", "file.type.powerpoint", "pptm"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("application/vnd.ms-outlook", "icon.mime.msoutlook", "file.type.email.document", "msg"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("message/rfc822", "icon.mime.msoutlook", "file.type.email.document", "eml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("application/vnd.oasis.opendocument.text", "icon.mime.msword", "file.type.word", "odt"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("application/vnd.oasis.opendocument.spreadsheet", "icon.mime.msexcel", "file.type.excel", "ods"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("application/vnd.oasis.opendocument.presentation", "icon.mime.mspp", "file.type.powerpoint", "odp"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("application/vnd.lotus-wordpro", "icon.mime.msword", "file.type.word", "lwp"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("application/vnd.lotus-1-2-3", "icon.mime.msexcel", "file.type.excel", "123", "wk4"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		add("application/vnd.lotus-freelance", "icon.mime.mspp", "file.type.powerpoint", "prz"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("application/wordperfect5.1", "icon.mime.msword", "file.type.word", "wpd"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("image/jpeg", "icon.mime.image", "file.type.jfif.image", "jpg", "jpeg", "jpe", "jfif"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		add("image/pjpeg", "icon.mime.image", "file.type.jfif.image", "jpg"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("image/jpg", "icon.mime.image", "file.type.jfif.image", "jpg"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("image/gif", "icon.mime.image", "file.type.gif.image", "gif"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("image/png", "icon.mime.image", "file.type.png.image", "png"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("image/x-png", "icon.mime.image", "file.type.png.image", "png"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("image/bmp", "icon.mime.image", "file.type.bitmap.image", "bmp"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("image/tiff", "icon.mime.image", "file.type.tiff.image", "tif", "tiff"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		add("image/tif", "icon.mime.image", "file.type.tiff.image", "tif"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("image/pcx", "icon.mime.image", "file.type.pcx.image", "pcx"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("image/x-pcx", "icon.mime.image", "file.type.pcx.image", "pcx"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("image/dcx", "icon.mime.image", "file.type.pcx.image", "dcx"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("image/cals", "icon.mime.image", "file.type.g3fax", "cal"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("image/g3fax", "icon.mime.image", "file.type.g3fax", "g3"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("image/svg+xml", "icon.mime.image", "file.type.image", "svg"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("image/x-icon", "icon.mime.image", "file.type.image", "ico"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("application/dicom", "icon.mime.image", "file.type.image", "dcm"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("application/afp", "icon.mime.afp", "file.type.afp.document", "afp"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("application/vnd.ibm.modcap", "icon.mime.afp", "file.type.afp.document", "afp"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("application/line", "icon.mime.linedata", "file.type.line.data.document", "lin", "line"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		add("application/lin", "icon.mime.linedata", "file.type.line.data.document", "lin"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("audio/mpeg", "icon.mime.audio", "file.type.audio", "mp3"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("audio/x-wav", "icon.mime.audio", "file.type.audio", "wav"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("audio/mp4", "icon.mime.audio", "file.type.audio", "m4a"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("audio/x-m4a", "icon.mime.audio", "file.type.audio", "m4a"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("audio/x-m4b", "icon.mime.audio", "file.type.audio", "m4b"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("video/mp4", "icon.mime.streaming.video", "file.type.video", "mp4"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("video/x-m4v", "icon.mime.streaming.video", "file.type.video", "m4v"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("video/quicktime", "icon.mime.streaming.video", "file.type.video", "mov", "qt"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		add("video/mpeg", "icon.mime.streaming.video", "file.type.video", "mpg", "mpeg"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		add("video/x-msvideo", "icon.mime.streaming.video", "file.type.video", "avi"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("application/zip", "icon.mime.zip", "file.type.zip", "zip"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("application/x-zip-compressed", "icon.mime.zip", "file.type.zip", "zip"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("application/x-tar", "icon.mime.tar", "file.type.tar", "tar"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("application/gzip", "icon.mime.zip", "file.type.zip", "gz"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add("application/x-box-note", "icon.mime.boxnote", "file.type.boxnote", "boxnote"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		add(DEFAULT_MIME_TYPE, DEFAULT_ICON, DEFAULT_DESCRIPTION, DEFAULT_EXTENSION);
		add("application/binary", DEFAULT_ICON, DEFAULT_DESCRIPTION, DEFAULT_EXTENSION); //$NON-NLS-1$
	}

	private static void add(String type, String icon, String description, String... extensions) {
		Entry entry = new Entry(type, icon, description, extensions);
		ENTRIES.add(entry);
		String typeKey = type.toLowerCase(Locale.ENGLISH);
		if (!BY_TYPE.containsKey(typeKey))
			BY_TYPE.put(typeKey, entry);
		for (String extension : extensions) {
			List<Entry> list = BY_EXTENSION.get(extension);
			if (list == null) {
				list = new ArrayList<Entry>();
				BY_EXTENSION.put(extension, list);
			}
			list.add(entry);
		}
	}

	private static Entry byType(String mimeType) {
		if (mimeType == null)
			return null;
		String key = mimeType.trim().toLowerCase(Locale.ENGLISH);
		// parameters such as "; charset=UTF-8" do not change the type
		int semicolon = key.indexOf(';');
		if (semicolon >= 0)
			key = key.substring(0, semicolon).trim();
		return BY_TYPE.get(key);
	}

	private static List<Entry> byExtension(String extension) {
		if (extension == null)
			return null;
		String key = extension.trim().toLowerCase(Locale.ENGLISH);
		if (key.startsWith(".")) //$NON-NLS-1$
			key = key.substring(1);
		return BY_EXTENSION.get(key);
	}

	/**
	 * The MIME type for a file extension, or "application/octet-stream" when the extension is not
	 * known.
	 */
	public static String getMimeType(String extension) {
		String mimeType = getMimeTypeNoDefault(extension);
		return mimeType == null ? DEFAULT_MIME_TYPE : mimeType;
	}

	/**
	 * The MIME type for a file extension, or null when the extension is not known.
	 */
	public static String getMimeTypeNoDefault(String extension) {
		List<Entry> entries = byExtension(extension);
		return entries == null ? null : entries.get(0).type;
	}

	/**
	 * Every MIME type that lists the extension; an empty array when none does.
	 */
	public static String[] getMimeTypes(String extension) {
		List<Entry> entries = byExtension(extension);
		if (entries == null)
			return new String[0];
		String[] types = new String[entries.size()];
		for (int i = 0; i < types.length; i++)
			types[i] = entries.get(i).type;
		return types;
	}

	/**
	 * The extension (without dot) for new files of the MIME type; "bin" when the type is not known.
	 */
	public static String getExtFromMimeType(String mimeType) {
		Entry entry = byType(mimeType);
		return entry == null ? DEFAULT_EXTENSION : entry.extensions[0];
	}

	/**
	 * All extensions of the MIME type, or null when the type is not known.
	 */
	public static String[] getExtensionsFromMimeType(String mimeType) {
		Entry entry = byType(mimeType);
		return entry == null ? null : entry.extensions.clone();
	}

	/**
	 * The message key of the icon for the MIME type ("icon.mime.pdf", "icon.mime.image", ...).
	 */
	public static String getIconNameFromMimeType(String mimeType) {
		Entry entry = byType(mimeType);
		if (entry != null)
			return entry.icon;
		String type = mimeType == null ? "" : mimeType.trim().toLowerCase(Locale.ENGLISH); //$NON-NLS-1$
		if (type.startsWith("image/")) //$NON-NLS-1$
			return "icon.mime.image"; //$NON-NLS-1$
		if (type.startsWith("audio/")) //$NON-NLS-1$
			return "icon.mime.audio"; //$NON-NLS-1$
		if (type.startsWith("video/")) //$NON-NLS-1$
			return "icon.mime.streaming.video"; //$NON-NLS-1$
		return DEFAULT_ICON;
	}

	/**
	 * The message key of the description of the MIME type ("file.type.pdf.document",
	 * "file.type.audio", ...).
	 */
	public static String getDescriptionFromMimeType(String mimeType) {
		Entry entry = byType(mimeType);
		if (entry != null)
			return entry.description;
		String type = mimeType == null ? "" : mimeType.trim().toLowerCase(Locale.ENGLISH); //$NON-NLS-1$
		if (type.startsWith("audio/")) //$NON-NLS-1$
			return "file.type.audio"; //$NON-NLS-1$
		if (type.startsWith("video/")) //$NON-NLS-1$
			return "file.type.video"; //$NON-NLS-1$
		return DEFAULT_DESCRIPTION;
	}

	/**
	 * Content from the archive repository may carry its file extension ("afp", "pdf", ...) where
	 * a MIME type is expected; such a value is turned into the MIME type of that extension. A MIME
	 * type or any other value is returned unchanged.
	 */
	public static String mapODExtensions(String value) {
		if (value == null || value.indexOf('/') >= 0)
			return value;
		String mimeType = getMimeTypeNoDefault(value);
		return mimeType == null ? value : mimeType;
	}

	/**
	 * The table for the client: one object per MIME type with "type", "fileExtensions", "icon"
	 * and "description" (message keys).
	 */
	@SuppressWarnings("unchecked")
	public static JSONArray toJSONArray() {
		JSONArray array = new JSONArray();
		for (Entry entry : ENTRIES) {
			JSONObject json = new JSONObject();
			json.put("type", entry.type); //$NON-NLS-1$
			json.put("fileExtensions", JSONUtils.toJSONArray(entry.extensions)); //$NON-NLS-1$
			json.put("icon", entry.icon); //$NON-NLS-1$
			json.put("description", entry.description); //$NON-NLS-1$
			array.add(json);
		}
		return array;
	}
}
