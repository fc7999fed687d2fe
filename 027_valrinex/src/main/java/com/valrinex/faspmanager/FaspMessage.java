package com.valrinex.faspmanager;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * A management message exchanged with ascp over the management connection: a header line
 * "FASPMGR &lt;version&gt;", then "Name: value" lines, then an empty line. Field names are
 * matched without regard to case; a field that is not present reads as "".
 */
class FaspMessage {
	/**
	 * Message types.
	 */
	enum Type {
		INIT, QUERY, QUERYRSP, SESSION, NOTIFICATION, STATS, STOP, SKIP, FILEERROR, ARGSTOP, START, RATE, CANCEL, DONE, ERROR
	}

	private static final String HEADER = "FASPMGR";

	private Type type;

	private Version version = Version.FASP2;

	/**
	 * Lower-case field name to { field name as written, value }, in message order.
	 */
	private final Map<String, String[]> fields = new LinkedHashMap<String, String[]>();

	FaspMessage() {
	}

	/**
	 * Reads one message (the text up to, not including, its terminating empty line).
	 *
	 * @return the message, or null when the text is no management message or has an unknown type
	 */
	static FaspMessage parse(String text) {
		String[] lines = text.replace("\r", "").split("\n");
		int i = 0;
		while (i < lines.length && lines[i].trim().isEmpty()) {
			i++;
		}
		if (i == lines.length || !lines[i].startsWith(HEADER)) {
			return null;
		}
		FaspMessage message = new FaspMessage();
		message.version = lines[i].substring(HEADER.length()).trim().equals("1") ? Version.FASP1 : Version.FASP2;
		for (i++; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon <= 0) {
				continue;
			}
			String name = lines[i].substring(0, colon).trim();
			String value = lines[i].substring(colon + 1).trim();
			if (name.equalsIgnoreCase("Type")) {
				try {
					message.type = Type.valueOf(value.toUpperCase(Locale.ROOT));
				} catch (IllegalArgumentException e) {
					return null;
				}
			} else {
				// A repeated field (e.g. several sources) is kept as one tab-separated value.
				String previous = message.get(name);
				message.set(name, previous.length() > 0 ? previous + "\t" + value : value);
			}
		}
		return message.type == null ? null : message;
	}

	/**
	 * Writes this message in the form of the given protocol version, ended by an empty line.
	 */
	String generateManagementMessage(Version version) {
		StringBuilder sb = new StringBuilder();
		sb.append(HEADER).append(' ').append(version.getNumber()).append('\n');
		sb.append("Type: ").append(type).append('\n');
		for (String[] field : fields.values()) {
			sb.append(field[0]).append(": ").append(field[1]).append('\n');
		}
		sb.append('\n');
		return sb.toString();
	}

	private String get(String name) {
		String[] field = fields.get(name.toLowerCase(Locale.ROOT));
		return field == null ? "" : field[1];
	}

	private void set(String name, String value) {
		// A null value leaves the field out of the message.
		if (value != null) {
			fields.put(name.toLowerCase(Locale.ROOT), new String[] { name, value.replace('\n', ' ') });
		}
	}

	Type getType() {
		return type;
	}

	void setType(Type type) {
		this.type = type;
	}

	Version getVersion() {
		return version;
	}

	String getAdaptive() {
		return get("Adaptive");
	}

	void setAdaptive(Policy policy) {
		if (policy != null) {
			set("Adaptive", policy.getMgmtValue());
		}
	}

	String getBlockInfo() {
		return get("BlockInfo");
	}

	String getBwInfo() {
		return get("BWInfo");
	}

	String getBwMeasurement() {
		return get("BWMeasurement");
	}

	String getClientClusterId() {
		return get("ClientClusterId");
	}

	String getClientNodeId() {
		return get("ClientNodeId");
	}

	String getCode() {
		return get("Code");
	}

	String getCookie() {
		return get("Cookie");
	}

	String getDelay() {
		return get("Delay");
	}

	String getDescription() {
		return get("Description");
	}

	String getDestination() {
		return get("Destination");
	}

	void setDestination(String destination) {
		set("Destination", destination);
	}

	String getDirection() {
		return get("Direction");
	}

	String getElapsedUsec() {
		return get("Elapsedusec");
	}

	String getEncryption() {
		return get("Encryption");
	}

	String getFile() {
		return get("File");
	}

	String getFileBytes() {
		return get("FileBytes");
	}

	void setFileBytes(String fileBytes) {
		set("FileBytes", fileBytes);
	}

	String getFileChecksumType() {
		return get("FileChecksumType");
	}

	String getHost() {
		return get("Host");
	}

	String getLoss() {
		return get("Loss");
	}

	String getManifestFile() {
		return get("ManifestFile");
	}

	String getMinRate() {
		return get("MinRate");
	}

	void setMinRate(int minRateKbps) {
		set("MinRate", String.valueOf(minRateKbps));
	}

	void setOperation(String operation) {
		set("Operation", operation);
	}

	void setPassword(String password) {
		set("Password", password);
	}

	String getPathScansAttempted() {
		return get("PathScansAttempted");
	}

	String getPathScansExcluded() {
		return get("PathScansExcluded");
	}

	String getPathScansFailed() {
		return get("PathScansFailed");
	}

	String getPathScansIrregular() {
		return get("PathScansIrregular");
	}

	String getPmtu() {
		return get("PMTU");
	}

	String getPort() {
		return get("Port");
	}

	String getPreXferSourceBytes() {
		return get("PreTransferBytes");
	}

	String getPreXferSourceFileCount() {
		return get("PreTransferFiles");
	}

	String getPriority() {
		return get("Priority");
	}

	String getQuery() {
		return get("Query");
	}

	void setQuery(String query) {
		set("Query", query);
	}

	void setQueryResponse(String response) {
		set("QueryResponse", response);
	}

	String getRate() {
		return get("Rate");
	}

	void setRate(int rateKbps) {
		set("Rate", String.valueOf(rateKbps));
	}

	String getRemote() {
		return get("Remote");
	}

	String getRetryTimeout() {
		return get("RetryTimeout");
	}

	String getRexInfo() {
		return get("RexInfo");
	}

	String getServerClusterId() {
		return get("ServerClusterId");
	}

	String getServerNodeId() {
		return get("ServerNodeId");
	}

	String getServiceLevel() {
		return get("ServiceLevel");
	}

	String getSessionId() {
		return get("SessionId");
	}

	void setSessionId(String sessionId) {
		set("SessionId", sessionId);
	}

	String getSize() {
		return get("Size");
	}

	String getSource() {
		return get("Source");
	}

	void setSource(String source) {
		set("Source", source);
	}

	String getStartByte() {
		return get("StartByte");
	}

	String getToken() {
		return get("Token");
	}

	void setToken(String token) {
		set("Token", token);
	}

	String getTransferBytes() {
		return get("TransferBytes");
	}

	String getTransfersAttempted() {
		return get("TransfersAttempted");
	}

	String getTransfersFailed() {
		return get("TransfersFailed");
	}

	String getTransfersPassed() {
		return get("TransfersPassed");
	}

	String getTransfersSkipped() {
		return get("TransfersSkipped");
	}

	String getUser() {
		return get("User");
	}

	/**
	 * @return the user string given to ascp (-u), which names the session that launched it
	 */
	String getUserStr() {
		return get("UserStr");
	}

	String getWritten() {
		return get("Written");
	}

	/**
	 * The tags of the transfer: JSON, written as it is or Base64-encoded.
	 *
	 * @return the tags, or null when absent or unreadable
	 */
	JsonObject getTags() {
		String tags = get("Tags");
		if (tags.length() == 0) {
			tags = get("Tags64");
		}
		if (tags.length() == 0) {
			return null;
		}
		try {
			if (!tags.startsWith("{")) {
				tags = new String(Base64.decodeBase64(tags), StandardCharsets.UTF_8);
			}
			JsonElement element = JsonParser.parseString(tags);
			return element.isJsonObject() ? element.getAsJsonObject() : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * @return the XferId field, else the xfer_id of the "aspera" tags, else null
	 */
	UUID getXferId() {
		String id = get("XferId");
		if (id.length() == 0) {
			JsonElement tag = asperaTag("xfer_id");
			id = tag == null ? "" : tag.getAsString();
		}
		try {
			return id.length() == 0 ? null : UUID.fromString(id);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * @return the XferRetry field, else the xfer_retry of the "aspera" tags, else 0
	 */
	int getXferRetry() {
		String retry = get("XferRetry");
		if (retry.length() > 0) {
			return NumberUtils.getInt(retry);
		}
		JsonElement tag = asperaTag("xfer_retry");
		try {
			return tag == null ? 0 : tag.getAsInt();
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private JsonElement asperaTag(String name) {
		JsonObject tags = getTags();
		if (tags == null || !tags.has("aspera") || !tags.get("aspera").isJsonObject()) {
			return null;
		}
		return tags.getAsJsonObject("aspera").get(name);
	}
}
