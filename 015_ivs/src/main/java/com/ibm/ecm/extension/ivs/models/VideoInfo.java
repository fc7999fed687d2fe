/*
 * Carries one video's document, channel and video identifiers, which are set once in the
 * constructor and only read afterwards. The class also names the repository object class and the
 * properties that hold this video information.
 */
package com.ibm.ecm.extension.ivs.models;

/*
 * A class that provides global variables for IBMVideoInfo Property info.
 */
public class VideoInfo {

	private String documentId = null;
	private String channelId = null;
	private String videoId = null;
	
	public static final String IBM_VIDEO_INFO_OBJECT_NAME = "IBMVideoInfo";
	
	public static final String CHANNEL_ID_PROPERTY_NAME = "IVSChannelID";
	
	public static final String VIDEO_ID_PROPERTY_NAME = "IVSVideoID";
	
	public static final String VIDEO_STATUS_PROPERTY_NAME = "IVSVideoStatus";
	
	public static final String SOURCE_DOCUMENT_OBJECT_NAME = "IVSSourceDocument";
	
	/**
	 * No argument is checked, so any of the three identifiers may be null and the getters then
	 * return null.
	 */
	public VideoInfo(String documentId, String channelId, String videoId) {
		this.documentId = documentId;
		this.channelId = channelId;
		this.videoId = videoId;
	}

	public String getDocumentId() {
		return documentId;
	}	
	
	public String getChannelId() {
		return channelId;
	}

	public String getVideoId() {
		return videoId;
	}	
	
}
