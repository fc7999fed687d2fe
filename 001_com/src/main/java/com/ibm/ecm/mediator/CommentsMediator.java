/*
 * Builds the JSON response and the grid column layouts for comment data. toJSONObject first puts a
 * localized version-status label on each listed comment, then calls the parent's serialization. It
 * then labels any saved comment and adds it under its own key. getColumns and getMagazineColumns
 * add the version columns only while showVersion is true, which is the default.
 */
package com.ibm.ecm.mediator;

import com.ibm.ecm.util.Comment;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.SocialDatum;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class CommentsMediator extends SocialDataMediator<Comment> {

	private static final long serialVersionUID = -8333807508654604855L;

	private Comment savedComment;
	private boolean showVersion = true;
	
	public CommentsMediator(HttpServletRequest request, MessageResources bundle, Locale locale) {
		super(request, bundle, locale, SocialDatum.Type.comment);
	}

	public Comment getSavedComment() {
		return savedComment;
	}

	public void setSavedComment(Comment comment) {
		savedComment = comment;
	}

	public void setShowVersion(boolean showVersion) {
		this.showVersion = showVersion;
	}

	@Override
	public JSONObject toJSONObject() {
		// The loop runs before super.toJSONObject, so the labels are already on the comments when
		// that call runs; a null list is skipped.
		List<Comment> comments = this.getSocialData();
		if ( comments != null ) {
			for (Comment comment : comments ) {
				addVersionStatusLabel(comment);
			}
		}
		JSONObject json = super.toJSONObject();
		// The saved comment gets its own label here; the time-zone offsets from the request are
		// applied to its attribute values before it is stored under savedComment.
		if ( savedComment != null ) {
			addVersionStatusLabel(savedComment);
			JSONObject datumJson = savedComment.toJSONObject();
			JSONObject attributes = (JSONObject)datumJson.get("attributes");
			DateUtil.populateTimeZoneOffsetsToHitAttributesJson(attributes.values(), request);
			json.put("savedComment", datumJson);
		}
		return json;
	}

	private void addVersionStatusLabel(Comment comment) {
		int status = comment.getItemVersionStatus();
		// The key ends in the numeric status, so status 2 looks up comment.versionStatus.2; the
		// label is whatever the resources return for that key.
		String statusLabel = this.messageResources.getMessage(this.locale, "comment.versionStatus." + status);
		comment.setItemVersionStatusLabel(statusLabel);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected JSONArray getColumns() {
		// Column order is commentText, then the parent's columns, then itemVersionStatus and
		// itemCurrentVersion when showVersion is true.
		JSONArray columns = new JSONArray();
		columns.add(getColumn("commentText", "string"));
		columns.addAll(super.getColumns());
		if ( showVersion ) {
			columns.add(getColumn("itemVersionStatus", "string"));
			columns.add(getColumn("itemCurrentVersion", "boolean"));
		}
		return columns;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected JSONArray getMagazineColumns() {
		// The first column is a content cell drawn by the named client-side decorator and editor;
		// each later column passes true as the third argument to getColumn.
		JSONArray columns = new JSONArray();
		JSONObject column = new JSONObject();
		column.put("field", "content");
		column.put("id", "Commentcontent");
		column.put("decorator", "CommentViewDecorator.contentCellDecorator");
		column.put("widgetsInCell", true);
		column.put("filterable", false);
		column.put("setCellValue", "CommentViewDecorator.contentCellValue");
		column.put("editor","ecm.widget.listView.editors.CommentEditor");
		columns.add(column);

		columns.add(getColumn("commentText", "string", true));
		columns.add(getColumn("originator", "string", true));
		columns.add(getColumn("dateAdded", "date", true));
		if ( showVersion ) {
			columns.add(getColumn("itemVersion", "string", true));
			columns.add(getColumn("itemVersionStatus", "string", true));
			columns.add(getColumn("itemCurrentVersion", "boolean", true));
		}
		return columns;
	}

}
