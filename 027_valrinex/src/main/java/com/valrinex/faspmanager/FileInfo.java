package com.valrinex.faspmanager;

/**
 * What is known about one file of a transfer session, updated from the per-file management
 * messages (STATS, STOP, SKIP, FILEERROR).
 */
public class FileInfo {
	String name = "";

	long startByte;

	private long sizeBytes;

	private FileState state = FileState.TRANSFERRING;

	private int errCode;

	private String errDescription = "";

	FileInfo() {
	}

	void processFasp1MgmtMessage(FaspMessage message) {
		update(message);
	}

	void processFasp2MgmtMessage(FaspMessage message) {
		update(message);
	}

	private void update(FaspMessage message) {
		if (message.getFile().length() > 0) {
			name = message.getFile();
		}
		if (message.getSize().length() > 0) {
			sizeBytes = NumberUtils.getLong(message.getSize());
		}
		switch (message.getType()) {
		case STATS:
			state = FileState.TRANSFERRING;
			break;
		case STOP:
			state = FileState.FINISHED;
			break;
		case SKIP:
			state = FileState.SKIPPED;
			break;
		case FILEERROR:
			state = FileState.FAILED;
			errCode = NumberUtils.getInt(message.getCode());
			errDescription = message.getDescription();
			break;
		default:
			break;
		}
	}

	/**
	 * @return the file name as reported by ascp
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the size of the file in bytes
	 */
	public long getSizeBytes() {
		return sizeBytes;
	}

	public FileState getState() {
		return state;
	}

	public int getErrCode() {
		return errCode;
	}

	public String getErrDescription() {
		return errDescription;
	}
}
