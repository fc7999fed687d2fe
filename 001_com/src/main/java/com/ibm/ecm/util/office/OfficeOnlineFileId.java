package com.ibm.ecm.util.office;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletResponse;

/**
 * The WOPI file id of a repository document: the desktop, the repository, the repository type
 * (p8 or cm) and the document id, packed into one URL-safe string, as it appears in the WOPI URL
 * (.../files/{id}) and in the X-WOPI-CUSTOM-DocumentId header.
 */
public class OfficeOnlineFileId {

	private static final char SEPARATOR = '\n';

	private final String desktopId;
	private final String repositoryId;
	private final String documentId;
	private final String repositoryType;

	public OfficeOnlineFileId(String desktopId, String repositoryId, String documentId, String repositoryType) {
		this.desktopId = desktopId;
		this.repositoryId = repositoryId;
		this.documentId = documentId;
		this.repositoryType = repositoryType;
	}

	/**
	 * Reads a file id from its string form (see toString).
	 * 
	 * @throws OfficeOnlineException (404) if the string is not a file id
	 */
	public OfficeOnlineFileId(String fileId) throws OfficeOnlineException {
		String[] parts = null;
		if (fileId != null && fileId.length() > 0) {
			try {
				parts = new String(Base64.getUrlDecoder().decode(fileId), StandardCharsets.UTF_8).split(String.valueOf(SEPARATOR), -1);
			} catch (IllegalArgumentException e) {
				parts = null;
			}
		}
		if (parts == null || parts.length != 4)
			throw new OfficeOnlineException(HttpServletResponse.SC_NOT_FOUND, "Invalid file id");
		desktopId = parts[0];
		repositoryId = parts[1];
		repositoryType = parts[2];
		documentId = parts[3];
	}

	public String getDesktopId() {
		return desktopId;
	}

	public String getRepositoryId() {
		return repositoryId;
	}

	public String getDocumentId() {
		return documentId;
	}

	public String getRepositoryType() {
		return repositoryType;
	}

	/**
	 * The string form: the four parts, separated by new lines, in URL-safe Base64 without padding.
	 */
	@Override
	public String toString() {
		String value = nonNull(desktopId) + SEPARATOR + nonNull(repositoryId) + SEPARATOR + nonNull(repositoryType) + SEPARATOR
				+ nonNull(documentId);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	private static String nonNull(String value) {
		return value == null ? "" : value;
	}
}
