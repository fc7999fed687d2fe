/*
 * Supplies Box actions with helpers that turn Box comments and tags into the application's social
 * data objects, and leaves executeAction to each subclass. Comments are read from a file and
 * passed one by one to a CommentsMediator. Each comment carries its author's details and edit and
 * delete flags that depend on the current user. Tags take their edit and delete flags from the
 * item's rename permission and, for files, also from the file's lock. User checks compare Box user
 * IDs with the connection's user ID.
 */
package com.ibm.ecm.actions.box;

import com.box.sdk.BoxComment;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxItem;
import com.ibm.ecm.mediator.CommentsMediator;
import com.ibm.ecm.util.Comment;
import com.ibm.ecm.util.SocialDatum;
import com.ibm.ecm.util.Tag;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxPropertyConstants;

import java.util.EnumSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class BoxBaseSocialDataAction extends BoxBaseAction {

	private static final String COPYRIGHT = "Licensed Materials - Property of Example Example DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) Example DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) Example DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright Example Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corporation";
	
	@Override
	protected abstract void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception;
	
	/**
	 * Fetches the file's full comment list from Box and adds one Comment per entry, in the order
	 * Box returns them; an empty list adds nothing.
	 */
	protected void addCommentsToMediator(BoxConnection connection, BoxFile file, CommentsMediator mediator) {
		// get comments from Box
		List<BoxComment.Info> comments = file.getComments();
		for (BoxComment.Info comment : comments) {
			mediator.addSocialDatum(createCommentObj(connection, comment, file));
		}
	}

	/**
	 * Copies the comment's ID, author, timestamp, text and reply flag into a new Comment; the
	 * author's login fills both the originator and the email address fields.
	 */
	protected Comment createCommentObj(BoxConnection connection, BoxComment.Info comment, BoxFile file) {
		Comment socialComment = new Comment();
		socialComment.setId(comment.getID());
		socialComment.setType(SocialDatum.Type.comment);
		socialComment.setOriginator(comment.getCreatedBy().getLogin());
		socialComment.setOriginatorId(comment.getCreatedBy().getID());
		socialComment.setOriginatorDisplayName(comment.getCreatedBy().getName());
		socialComment.setOriginatorEmailAddress(comment.getCreatedBy().getLogin());
		socialComment.setDateAdded(comment.getCreatedAt());
		socialComment.setCommentText(comment.getMessage());
		socialComment.setReplyComment(comment.getIsReplyComment());
		// The item ID is set only when Box includes the commented item in the comment info.
		if (comment.getItem() != null) {
			socialComment.setItemId(comment.getItem().getID());
		}
		// the comment's creator may edit and delete it; the owner of the parent folder may delete it
		boolean creator = comment.getCreatedBy().getID().equals(connection.getUserId());
		// The short-circuit means the parent-owner lookup, which makes further Box calls, runs
		// only for comments the current user did not write.
		socialComment.setDeletable(creator || isOwnerOfFileParent(connection, file));
		socialComment.setEditable(creator);
		return socialComment;
	}
	
	/**
	 * Asks Box for only the file's parent field, then for the parent folder's owned_by field, and
	 * compares the owner ID with the connection's user ID; returns false when the file info or its
	 * parent is absent.
	 */
	private boolean isOwnerOfFileParent(BoxConnection connection, BoxFile file) {
		boolean owner = false;
		BoxItem.Info fileInfo = file.getInfo("parent");
		if (fileInfo != null) {
			BoxFolder.Info parentInfo = fileInfo.getParent();
			if (parentInfo != null) {
				parentInfo = parentInfo.getResource().getInfo(BoxPropertyConstants.BoxProperty.owned_by.toString());
				owner = parentInfo.getOwnedBy().getID().equals(connection.getUserId());
			}
		}
		
		return owner;
	}
	
	/**
	 * Uses the tag text as both ID and value; the tag starts read-only and can only become
	 * editable and deletable when the item grants CAN_RENAME.
	 */
	protected Tag createTagObj(BoxConnection connection, BoxItem.Info itemInfo, String tagValue) {
		Tag tag = new Tag();
		tag.setId(tagValue);
		tag.setTagValue(tagValue);
		tag.setEditable(false);
		tag.setDeletable(false);
		if (itemInfo instanceof BoxFile.Info) {
			EnumSet<BoxFile.Permission> permissions = ((BoxFile.Info) itemInfo).getPermissions();
			com.box.sdk.BoxLock lockInfo = ((BoxFile.Info) itemInfo).getLock();
			boolean locked = false;
			String lockedById = null;
			// A lock counts only when its type is "lock"; its creator is recorded so a user can
			// still change tags on a file they locked themselves.
			if (lockInfo != null && lockInfo.getType().equals("lock")) {
				locked = true;
				lockedById = lockInfo.getCreatedBy().getID();
			}
			for (BoxFile.Permission permission : permissions) {
				if (permission == BoxFile.Permission.CAN_RENAME) { // editable & deletable only if not locked by another user
					if (!locked || lockedById.equalsIgnoreCase(connection.getUserId())) {
						tag.setDeletable(true);
						tag.setEditable(true);
					}
				}
			}
		} else if (itemInfo instanceof BoxFolder.Info) {
			EnumSet<BoxFolder.Permission> permissions = ((BoxFolder.Info) itemInfo).getPermissions();
			for (BoxFolder.Permission permission : permissions) {
				if (permission == BoxFolder.Permission.CAN_RENAME) {
					tag.setEditable(true);
					tag.setDeletable(true);
				}
			}
		}
		
		return tag;
	}

}
