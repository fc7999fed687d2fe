package com.fenrirel;

/**
 * The result of an export (conversion) run by Export.
 */
public enum ExportStatusCode {
	/** The document was converted. */
	SCCERR_OK("The document was converted"),
	/** The exporter did not finish within the timeout and was stopped. */
	SCCERR_PROCTIMEOUT("The conversion did not finish in time"),
	/** The exporter program could not be started. */
	SCCERR_PROCLAUNCHFAILED("The conversion program could not be started"),
	/** The exports of the session were terminated. */
	SCCERR_PROCTERMINATED("The conversion was terminated"),
	/** The exporter ended with an error. */
	SCCERR_EXPORTFAILED("The conversion failed");

	private final String text;

	private ExportStatusCode(String text) {
		this.text = text;
	}

	/**
	 * The status as text, for messages: its name and what it means.
	 */
	public String getCodeText() {
		return name() + ": " + text;
	}
}
