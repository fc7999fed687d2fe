/*
 * Builds a process's workflow history as JSON. For each map definition it fetches that map's
 * history from the process and walks nested iterators (step, occurrence, work object,
 * participant), turning each participant record into a HistoryItem. The items are sorted by
 * completion date and appended to one shared array. The result sits under datastore, as
 * workflowMaps (every map name) and historyItems. Sorting happens per map, so items are grouped by
 * map in map order and are chronological only within each map. Both setMaps and setVWProcess must
 * be called before toJSONObject.
 */
package com.ibm.ecm.mediator.p8.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.DateUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import filenet.vw.api.VWException;
import filenet.vw.api.VWMapDefinition;
import filenet.vw.api.VWParticipant;
import filenet.vw.api.VWParticipantHistory;
import filenet.vw.api.VWProcess;
import filenet.vw.api.VWStepHistory;
import filenet.vw.api.VWStepOccurrenceHistory;
import filenet.vw.api.VWStepWorkObjectHistory;
import filenet.vw.api.VWWorkflowHistory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class P8TrackerHistoryMediator extends BaseMediator {

	private VWProcess vwProcess = null;
	private VWMapDefinition[] maps = null;

	// inner class for history item
	private static class HistoryItem implements Comparable<HistoryItem> {
		HistoryParticipant historyParticipant;
		String stepName;
		Date completionDate;
		int status;
		String response;
		String comments;
		int cycle;
		String mapName;

		@SuppressWarnings("unchecked")
		public JSONObject toJSONObject () {
			JSONObject jsonObject = new JSONObject();

			// With a known participant, both the summary strings and a nested historyParticipant
			// object are written; otherwise the summaries are empty strings and the nested key is
			// absent.
			if (historyParticipant != null) {
				// summary info
				jsonObject.put("participant", historyParticipant.shortName);
				jsonObject.put("participantDisplayName", historyParticipant.displayName);

				// as object
				JSONObject jsonHistory = new JSONObject();
				jsonHistory.put("id", historyParticipant.id);
				jsonHistory.put("name", historyParticipant.name);
				jsonHistory.put("shortName", historyParticipant.shortName);
				jsonHistory.put("displayName", historyParticipant.displayName);
				jsonHistory.put("domainName", historyParticipant.domainName);

				jsonObject.put("historyParticipant", jsonHistory);
			}
			else {
				// summary info
				jsonObject.put("participant", "");
				jsonObject.put("participantDisplayName", "");
			}

			jsonObject.put("stepName", stepName);

			// Only one of these two keys is written: completed as an ISO date string, or the
			// numeric step status when there is no completion date.
			if (completionDate != null) {
				jsonObject.put("completed", DateUtil.getISODateString(completionDate, true));
			}
			else {
				jsonObject.put("status", status);
			}

			jsonObject.put("response", (response != null) ? response : "");
			jsonObject.put("comments", (comments != null) ? comments : "");
			jsonObject.put("cycle", cycle);
			jsonObject.put("map", mapName);

			return jsonObject;
		}

		// sort on completed date
		public int compareTo (HistoryItem other) {
			if ((completionDate == null) && (other.completionDate == null)) {
				return 0;
			}
			else if (completionDate == null) {
				return 1;
			}
			else if (other.completionDate == null) {
				return -1;
			}
			else {
				return completionDate.compareTo(other.completionDate);
			}
		}
	}

	// inner class for history participant
	private class HistoryParticipant {
		long id;
		String name;
		String shortName;
		String displayName;
		String domainName;

		public HistoryParticipant (VWParticipant vwParticipant) {
			id = vwParticipant.getUserId();
			name = vwParticipant.getDistinguishedName();
			shortName = vwParticipant.getParticipantName();
			displayName = vwParticipant.getDisplayName();
			domainName = vwParticipant.getDomainName();
		}
	}

	public P8TrackerHistoryMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
	}

	public void setMaps(VWMapDefinition[] maps) {
		this.maps = maps;
	}

	public void setVWProcess (VWProcess vwProcess) {
		this.vwProcess = vwProcess;
	}

	/*
	 * @return JSONAware object
	 * 
	 * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
	 */
	@SuppressWarnings("unchecked")
	public JSONObject toJSONObject () {
		String methodName = "toJSONObject";

		// start with the super object
		JSONObject jsonObject = super.toJSONObject();

		// Map history is fetched inside this block, and datastore is attached only after the loop,
		// so an exception for any map leaves the response with no datastore at all.
		try {
			// data store
			JSONObject jsonDataStore = new JSONObject();
			JSONArray jsonItems = new JSONArray();
			JSONArray jsonMaps = new JSONArray();

			// maps must be non-null; a null array throws here, is caught below, and no datastore
			// is produced.
			for (int i = 0; i < maps.length; i++) {
				VWMapDefinition vmMap = maps[i];
				String mapName = maps[i].getName();

				// Every map name is listed, even when that map's history turns out to be null.
				jsonMaps.add(mapName);

				VWWorkflowHistory vwWorkflowHistory = vwProcess.fetchWorkflowHistory(vmMap.getMapId());

				if (vwWorkflowHistory != null) {
					// Appends this map's sorted items to the shared jsonItems, after the items of
					// earlier maps.
					getParticipantHistoryInfo(vwWorkflowHistory, jsonItems, mapName);
				}
			}

			// add to json object
			jsonDataStore.put("workflowMaps", jsonMaps);
			jsonDataStore.put("historyItems", jsonItems);
			jsonObject.put("datastore", jsonDataStore);
		}
		catch (Exception e) {
			Logger.logError(this, methodName, request, e);
		}

		Logger.logDebug(this, methodName, request, "Returning JSON: " + jsonObject.toString());

		return jsonObject;
	}

	private void getParticipantHistoryInfo (VWWorkflowHistory vwWorkflowHistory, JSONArray jsonItems, String mapName) {
		String methodName = "getParticipantHistory";

		try {
			List<HistoryItem> historyItems = new ArrayList<HistoryItem>();

			while (vwWorkflowHistory.hasNext()) {
				VWStepHistory vwStepHistory = (VWStepHistory) vwWorkflowHistory.next();

				// ignore compound steps
				if ((vwStepHistory == null) || vwStepHistory.isCompoundStep()) {
					continue;
				}

				// Counts only non-null occurrences of this step and becomes each item's cycle. For
				// example, the third non-null occurrence yields cycle 3.
				int occurrence = 0;

				// process the list of occurrences for this step history object
				vwStepHistory.resetFetch();
				while (vwStepHistory.hasNext()) {
					String stepName = vwStepHistory.getStepName();
					Logger.logDebug(this, methodName, request, "Getting participant history for step: " + stepName);

					VWStepOccurrenceHistory vwStepOccuranceHistory = (VWStepOccurrenceHistory) vwStepHistory.next();

					if (vwStepOccuranceHistory == null) {
						continue;
					}
					occurrence++;

					// process the list of step work object histories for this
					// step occurrence history object
					vwStepOccuranceHistory.resetFetch();
					while (vwStepOccuranceHistory.hasNext()) {
						VWStepWorkObjectHistory vwStepWorkObjectHistory = (VWStepWorkObjectHistory) vwStepOccuranceHistory
								.next();

						if (vwStepWorkObjectHistory == null) {
							continue;
						}

						// process the list of participant histories for this
						// step work object
						vwStepWorkObjectHistory.resetFetch();
						while (vwStepWorkObjectHistory.hasNext()) {
							VWParticipantHistory vwParticipantHistory = (VWParticipantHistory) vwStepWorkObjectHistory
									.next();
							if (vwParticipantHistory != null) {
								HistoryItem historyItem = new HistoryItem();

								try {
									VWParticipant vwParticipant = vwParticipantHistory.getCompletionUserPx();

									// Without a completion user, an unfinished work object falls
									// back to its assigned participant. A finished one with no
									// completion user gets no participant.
									if (vwParticipant == null) {
										// maybe its still in process
										if (!vwStepWorkObjectHistory
												.getIsCompleted()) {
											vwParticipant = vwParticipantHistory
													.getParticipantNamePx();
										}
									}

									// A null participant here leaves historyParticipant null,
									// which toJSONObject writes as empty participant strings.
									if (vwParticipant != null) {
										historyItem.historyParticipant = new HistoryParticipant(
												vwParticipant);
									}
								} catch (VWException e) {
									// participant details are left out
								}

								// The item is added even when the participant lookup above failed.
								historyItem.stepName = stepName;

								Date completionDate = vwParticipantHistory
										.getCompletionDate();
								if (completionDate != null) {
									historyItem.completionDate = completionDate;
								} else {
									historyItem.status = vwParticipantHistory
											.getStepStatus();
								}

								// response may be null
								historyItem.response = vwParticipantHistory
										.getResponse();
								historyItem.comments = vwParticipantHistory
										.getComments();
								historyItem.cycle = occurrence; // display the
																// cycle
								historyItem.mapName = mapName; // display the map

								// Items are gathered in a local list first, so a VWException later
								// in this map discards everything collected for it.
								historyItems.add(historyItem);
							}
						}
					}
				}
			}

			// sort history by completion date so they are displayed in
			// chronological order
			Collections.sort(historyItems);

			// create json objects for each history
			for (HistoryItem historyItem : historyItems) {
				jsonItems.add(historyItem.toJSONObject());
			}
		}
		catch (VWException e) {
			// history for this map is skipped
			Logger.logError(this, methodName, request, e);
		}
	}
}
