/*
 * Deletes a batch of Box shares over one connection. Each Box file id is paired with the source
 * document name at the same index. The constructor only stores its arguments. Delete then checks
 * that the two lists line up, opens a recovery connection for the share repository and deletes
 * each file in turn. Failures are reported to the mediator by document name, so one failed delete
 * does not stop the rest.
 */
package com.ibm.ecm.util.box;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIException;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;

import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

public class BoxDeleteShares {

	HttpServletRequest request;
	BaseMediator mediator;
	String shareRepositoryId;
	RepositoryConfig shareRepositoryConfig;
	ArrayList<String> boxFileIds;
	ArrayList<String> sourceDocumentNames;

	public BoxDeleteShares(HttpServletRequest request, String shareRepositoryId, RepositoryConfig shareRepositoryConfig, BaseMediator mediator, ArrayList<String> boxFileIds, ArrayList sourceDocumentNames) {
		this.request = request;
		this.mediator = mediator;
		this.shareRepositoryId = shareRepositoryId;
		this.shareRepositoryConfig = shareRepositoryConfig;
		this.boxFileIds = boxFileIds;
		this.sourceDocumentNames = sourceDocumentNames;
	}
	
	public void Delete() {
		final String methodName = "Delete";
		Logger.logEntry(this, methodName, request);
	
		// Names are looked up by the same index as ids, so both lists must be non-null and equal
		// in size; otherwise nothing is deleted and only an error is logged.
		if ((boxFileIds == null) || (sourceDocumentNames == null) || (boxFileIds.size() != sourceDocumentNames.size())) {
			Logger.logError(this, methodName, request, "Error: boxFileIds and sourceDocumentNames mismatch");
		}
		else {
			Date startTimeServerToken = new Date();
			BoxConnection boxConnection = BoxContentUtil.getRecoverBoxConnection(request, shareRepositoryId);
			Logger.logPerf(this, methodName, request, startTimeServerToken, "Time to get server token connection");
			BoxAPIConnection boxApiConnection = boxConnection.getConnection();

			// Delete all the listed box shares
			for (int i = 0; i < boxFileIds.size(); i++) {
				try {
					Logger.logDebug(this, methodName, request, "Deleting box document for " + sourceDocumentNames.get(i) + "Box file id is " + boxFileIds.get(i));
					BoxUtil.deleteShare(request, boxApiConnection, shareRepositoryConfig, boxFileIds.get(i));
				} catch (BoxAPIException be) {
					Logger.logError(this, methodName, request, be);
					// HTTP 404 and 405 responses from Box are logged but not reported to the
					// mediator; any other status is added as an error naming the document.
					if ((be.getResponseCode() != 404) && (be.getResponseCode() != 405)) {
						mediator.addError("error.share.not.deleted", sourceDocumentNames.get(i), be.getMessage());
					}		
				} catch (Exception e) {
					mediator.addError("error.share.not.deleted", sourceDocumentNames.get(i), e.getMessage());
				}
			}
		}

		Logger.logExit(this, methodName, request);
	}
}
