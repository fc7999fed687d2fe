// Stand-in for the archive client API (in-memory): a note (annotation) on a stored document.
package com.ibm.edms.od;

public class ODNote {
	String userId;
	String dateTime;
	String groupName;
	String text;
	boolean okToCopy;
	boolean isPublic;
	int pageNum = 1;
	int color;
	int offsetX;
	int offsetY;

	public ODNote() {
	}

	public void setGroupName(String groupName) { this.groupName = groupName; }

	public void setText(String text) { this.text = text; }

	public void setOkToCopy(boolean okToCopy) { this.okToCopy = okToCopy; }

	public void setPublic(boolean isPublic) { this.isPublic = isPublic; }

	public String getGroupName() { return groupName; }

	public String getText() { return text; }

	public boolean isOkToCopy() { return okToCopy; }

	public boolean isPublic() { return isPublic; }

	public String getUserId() { return userId; }

	public String getDateTime() { return dateTime; }

	public int getPageNum() { return pageNum; }

	public int getColor() { return color; }

	public int getOffsetX() { return offsetX; }

	public int getOffsetY() { return offsetY; }

	ODNote copy() {
		ODNote n = new ODNote();
		n.userId = userId; n.dateTime = dateTime; n.groupName = groupName; n.text = text; n.okToCopy = okToCopy;
		n.isPublic = isPublic; n.pageNum = pageNum; n.color = color; n.offsetX = offsetX; n.offsetY = offsetY;
		return n;
	}
}
