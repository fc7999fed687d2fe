/*
 * Gives a static front door to the social collaboration data kept for documents: comments,
 * recommendations, download records, tags, social summary data, document sharing and Box
 * collaboration records. Each public operation first checks two things. One is a client capability
 * probe whose result is cached in a static flag. The other is a per-object-store support flag on
 * P8Connection, with the store normally taken from the document's own reference. When either check
 * fails the call does nothing and returns null, false or an empty collection; otherwise it hands
 * off to P8SocialCollaborationUtil and maps the returned engine objects into Comment, Tag,
 * SocialDatum or BoxCollaborationRecord values. Tag input is normalised, de-duplicated and
 * compared with the stored tags before anything is created. The three creating methods that first
 * check for an existing object are synchronized on the class.
 */
package com.ibm.ecm.util.p8;

import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.constants.AccessRight;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.BatchItemHandle;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.ObjectReference;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.VersionSeries;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.property.Properties;
import com.filenet.api.property.Property;
import com.filenet.api.property.PropertyEngineObject;
import com.filenet.api.security.User;
import com.filenet.api.util.Id;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.SocialDataMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.BoxCollaborationRecord;
import com.ibm.ecm.util.Comment;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.SocialDatum;
import com.ibm.ecm.util.Tag;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * 
 * Util class to operate on social collaboration and Box APIs
 * 
 */
public final class P8SocialCollaborationProxy {
	/*
	 * Number of Social Data to retrieve per page.
	 */
	public static final int PAGE_SIZE_SOCIAL_DATA = 25;

	/**
	 * Class symbolic names of the social data objects; the comment, recommendation and tag names
	 * are passed to the utility's add, edit and delete calls so it knows which class to create or
	 * fetch.
	 */
	public static final String CLASS_DOCUMENT_COMMENT = "ClbDocumentComment";
	public static final String CLASS_DOWNLOAD_RECORD = "ClbDownloadRecord";
	public static final String CLASS_RECOMMENDATION = "ClbRecommendation";
	public static final String CLASS_TAG = "ClbTag";
	public static final String CLASS_SUMMARY_DATA = "ClbSummaryData";
	public static final String CLASS_DOCUMENT_SHARE = "ClbDocumentShare";
	public static final String CLASS_SHARE_EMAIL_TEMPLATE = "IcnShareEmailTemplate";
	
	/**
	 * Class name returned by getBoxCollaborationClassName for the share collaboration type, and so
	 * used for every Box share record created, edited or deleted here.
	 */
	public static final String CLASS_BOX_SHARE_RECORD = "IcnBoxShareRecord";
	
	public static final String CLASS_ABSTRACT_PERSISTABLE = "CmAbstractPersistable";
	
	/**
	 * Null until isCeClientUpToDate first runs; afterwards holds the probe result for as long as
	 * this class stays loaded.
	 */
	private static Boolean jaceUpToDate = null;

	/**
	 * Cached separately from jaceUpToDate, so share support and social support can come out
	 * differently on the same client.
	 */
	private static Boolean jaceUpToDateForShare = null;

	/**
	 * Summary property names accepted by isSocialSummaryProperty and so by
	 * getSocialSummaryPropertyLabel; only the three count names are also accepted by
	 * isSocialSummaryCountProperty.
	 */
	public static final Set<String> socialSummaryPropertySet = new HashSet<String>(
			Arrays.asList(new String[] { "ClbCommentCount", //$NON-NLS-1$
					"ClbDownloadCount", //$NON-NLS-1$
					"ClbRecommendationCount", //$NON-NLS-1$
					"ClbTags", //$NON-NLS-1$
					"ClbRecommendations" })); //$NON-NLS-1$
	// private P8SocialCollaborationProxy() constructor to hide the
	// implicit public one.
	private P8SocialCollaborationProxy() {
	}

	/**
	 * Check if the current CE client JAR is up to date to support social
	 * collaboration APIs.
	 * 
	 * @return boolean true if the CE client JAR is up to date for social
	 *         collaboration APIs; otherwise, false.
	 */
	public static boolean isCeClientUpToDate() {
		// After the first call the probe is not repeated; the cached flag is returned directly.
		if (jaceUpToDate != null) {
			return jaceUpToDate.booleanValue();
		}

		// to detect if CE client JAR will support social collaboration APIs
		try {
			// A class that is absent from the client library raises ClassNotFoundException, which
			// the catch records as false.
			Class.forName("com.filenet.api.core.CmAbstractPersistable"); //$NON-NLS-1$
			jaceUpToDate = true;
		}
		catch (Exception e) {
			jaceUpToDate = false;
		}
		return jaceUpToDate.booleanValue();
	}

	/**
	 * Check if the current CE client JAR is up to date to support document
	 * Share APIs.
	 * 
	 * @return boolean true if the CE client JAR is up to date for document
	 *         Share APIs; otherwise, false.
	 */
	public static boolean isCeClientUpToDateForShare() {
		if (jaceUpToDateForShare != null) {
			return jaceUpToDateForShare.booleanValue();
		}

		try {
			// Probes for a constant on AccessRight; if it is missing, NoSuchFieldException is
			// caught and the result is cached as false.
			AccessRight.class
					.getDeclaredField("DELEGATE_ACCESS"); //$NON-NLS-1$
			jaceUpToDateForShare = true;
		}
		catch (Exception e) {
			jaceUpToDateForShare = false;
		}
		return jaceUpToDateForShare.booleanValue();
	}

	/**
	 * Creates one comment on the document and returns it as a Comment, or null when comments are
	 * not supported for the document's object store.
	 */
	public static Comment addComment(P8Connection connection, Document document,
			String commentText, HttpServletRequest request) {
		// The support check comes before the entry log, so calls on unsupported stores leave no
		// entry or exit trace.
		if (!isDocumentCommentSupported(connection, document)) {
			return null;
		}
		final String mn = "addComment"; //$NON-NLS-1$
		Logger.logEntry(P8SocialCollaborationProxy.class, mn, request);

		Map<String, Object> props = new HashMap<String, Object>();
		// The comment is tied to its document through this object-valued property, and the text is
		// stored alongside it.
		props.put("ClbCommentedDocument", document); //$NON-NLS-1$
		props.put("ClbCommentText", commentText); //$NON-NLS-1$

		IndependentlyPersistableObject comment = P8SocialCollaborationUtil
				.addSocialDatum(document.getObjectStore(),
						P8SocialCollaborationProxy.CLASS_DOCUMENT_COMMENT,
						props);
		// The cast relies on createSocialDatum building a Comment when asked for the comment type.
		Comment datum = (Comment) P8SocialCollaborationUtil.createSocialDatum(
				connection, comment, SocialDatum.Type.comment, request);

		Logger.logExit(P8SocialCollaborationProxy.class, mn, request,
				"datum: " + datum.toString()); //$NON-NLS-1$
		return datum;
	}

	/**
	 * Only the comment text is replaced; commentId selects the stored object, and the class name
	 * lets the utility fetch it as a comment.
	 */
	public static Comment editComment(P8Connection connection, Document document,
			String commentId, String commentText, HttpServletRequest request) {
		if (!isDocumentCommentSupported(connection, document)) {
			return null;
		}
		final String mn = "editComment"; //$NON-NLS-1$
		Logger.logEntry(P8SocialCollaborationProxy.class, mn, request,
				"commentId: " + commentId); //$NON-NLS-1$

		Map<String, Object> props = new HashMap<String, Object>();
		props.put("ClbCommentText", commentText); //$NON-NLS-1$

		IndependentlyPersistableObject comment = P8SocialCollaborationUtil
				.editSocialDatum(document.getObjectStore(), commentId,
						P8SocialCollaborationProxy.CLASS_DOCUMENT_COMMENT,
						props);
		Comment datum = (Comment) P8SocialCollaborationUtil.createSocialDatum(
				connection, comment, SocialDatum.Type.comment, request);

		Logger.logExit(P8SocialCollaborationProxy.class, mn, request,
				"datum: " + datum.toString()); //$NON-NLS-1$
		return datum;
	}

	/**
	 * When comments are unsupported this returns quietly, so the caller cannot tell a skipped
	 * delete from a completed one.
	 */
	public static void deleteComment(P8Connection connection, Document document,
			String commentId) {
		if (!isDocumentCommentSupported(connection, document)) {
			return;
		}
		P8SocialCollaborationUtil.deleteSocialDatum(document.getObjectStore(),
				commentId, P8SocialCollaborationProxy.CLASS_DOCUMENT_COMMENT);
	}

	/**
	 * Checks the cheap cached client probe first, then asks the connection about the object store
	 * named in the document's reference rather than the connection's default store.
	 */
	private static boolean isDocumentCommentSupported(P8Connection connection,
			Document document) {
		if (!isCeClientUpToDate()) {
			return false;
		}
		ObjectStore os = P8Util.getObjectStore(connection, document
				.getObjectReference().getObjectStoreIdentity());
		if (!connection.isDocumentCommentSupported(os)) {
			return false;
		}
		return true;
	}

	/**
	 * Used by the resume paths, which have only continuation data and no document, so the
	 * connection's default object store is checked instead.
	 */
	private static boolean isDocumentCommentSupported(P8Connection connection) {
		if (!isCeClientUpToDate()) {
			return false;
		}
		ObjectStore os = connection.getObjectStore();
		if (!connection.isDocumentCommentSupported(os)) {
			return false;
		}
		return true;
	}

	/**
	 * Starts at the first page (null continuation) with PAGE_SIZE_SOCIAL_DATA entries per page;
	 * results go to the mediator and nothing is returned.
	 */
	public static void retrieveComments(P8Connection connection, Document document,
			SocialDataMediator<SocialDatum> mediator) {
		if (!isDocumentCommentSupported(connection, document)) {
			return;
		}
		P8SocialCollaborationUtil.retrieveSocialData(connection, document,
				SocialDatum.Type.comment, null, PAGE_SIZE_SOCIAL_DATA,
				mediator);
	}

	/**
	 * The document is passed as null because the continuation data carries the position; support
	 * is judged against the connection's default store.
	 */
	public static void resumeRetrievingComments(P8Connection connection,
			String continuationData, SocialDataMediator<SocialDatum> mediator) {
		if (!isDocumentCommentSupported(connection)) {
			return;
		}
		P8SocialCollaborationUtil.retrieveSocialData(connection, null,
				SocialDatum.Type.comment, continuationData,
				PAGE_SIZE_SOCIAL_DATA, mediator);
	}

	/**
	 * Same paging pattern as retrieveComments, gated on the download count flag instead of the
	 * comment flag.
	 */
	public static void retrieveDownloadRecords(P8Connection connection,
			Document document, SocialDataMediator<SocialDatum> mediator) {
		if (!isDownloadCountSupported(connection, document)) {
			return;
		}
		P8SocialCollaborationUtil.retrieveSocialData(connection, document,
				SocialDatum.Type.downloadrecord, null, PAGE_SIZE_SOCIAL_DATA,
				mediator);
	}

	/**
	 * Resumes a download record listing from continuation data, checked against the connection's
	 * default store.
	 */
	public static void resumeRetrievingDownloadRecords(P8Connection connection,
			String continuationData, SocialDataMediator<SocialDatum> mediator) {
		if (!isDownloadCountSupported(connection)) {
			return;
		}
		P8SocialCollaborationUtil.retrieveSocialData(connection, null,
				SocialDatum.Type.downloadrecord, continuationData,
				PAGE_SIZE_SOCIAL_DATA, mediator);
	}

	/**
	 * Same two-step check as the comment variant, using the recommendation support flag of the
	 * document's object store.
	 */
	private static boolean isDocumentRecommendationSupported(
			P8Connection connection, Document document) {
		if (!isCeClientUpToDate()) {
			return false;
		}
		ObjectStore os = P8Util.getObjectStore(connection, document
				.getObjectReference().getObjectStoreIdentity());
		if (!connection.isRecommendationSupported(os)) {
			return false;
		}
		return true;
	}

	/**
	 * Store-less variant for resuming recommendation pages; checks the connection's default object
	 * store.
	 */
	private static boolean isDocumentRecommendationSupported(
			P8Connection connection) {
		if (!isCeClientUpToDate()) {
			return false;
		}
		ObjectStore os = connection.getObjectStore();
		if (!connection.isRecommendationSupported(os)) {
			return false;
		}
		return true;
	}

	/**
	 * Gate for download record listings, resolved from the document's object store.
	 */
	private static boolean isDownloadCountSupported(P8Connection connection,
			Document document) {
		if (!isCeClientUpToDate()) {
			return false;
		}
		ObjectStore os = P8Util.getObjectStore(connection, document
				.getObjectReference().getObjectStoreIdentity());
		if (!connection.isDownloadCountSupported(os)) {
			return false;
		}
		return true;
	}

	/**
	 * Gate for resuming download record listings, resolved from the connection's default store.
	 */
	private static boolean isDownloadCountSupported(P8Connection connection) {
		if (!isCeClientUpToDate()) {
			return false;
		}
		ObjectStore os = connection.getObjectStore();
		if (!connection.isDownloadCountSupported(os)) {
			return false;
		}
		return true;
	}

	/**
	 * Recommendations have their own utility retrieval call but use the same first-page and
	 * page-size arguments as the other listings.
	 */
	public static void retrieveRecommendations(P8Connection connection,
			Document document, SocialDataMediator<SocialDatum> mediator) {
		if (!isDocumentRecommendationSupported(connection, document)) {
			return;
		}
		P8SocialCollaborationUtil.retrieveRecommendations(connection, document,
				null, PAGE_SIZE_SOCIAL_DATA, mediator);
	}

	/**
	 * Returns null both when recommendations are unsupported and when the current user has not
	 * recommended the document.
	 */
	public static SocialDatum retrieveMyRecommendation(P8Connection connection,
			Document document, HttpServletRequest request) {
		if (!isDocumentRecommendationSupported(connection, document)) {
			return null;
		}

		IndependentlyPersistableObject mine = P8SocialCollaborationUtil
				.retrieveMyRecommendation(connection, document, request);

		return (mine == null) ? null : P8SocialCollaborationUtil
				.createSocialDatum(connection, mine,
						SocialDatum.Type.recommendation, request);
	}

	public static void resumeRetrievingRecommendations(P8Connection connection,
			String continuationData, SocialDataMediator<SocialDatum> mediator) {
		if (!isDocumentRecommendationSupported(connection)) {
			return;
		}
		P8SocialCollaborationUtil.retrieveRecommendations(connection, null,
				continuationData, PAGE_SIZE_SOCIAL_DATA, mediator);
	}

	/**
	 * Returns the current user's recommendation, creating it only if none exists; the lock on the
	 * class keeps two calls in this JVM from both seeing none and both creating one.
	 */
	public static synchronized SocialDatum addRecommendation(P8Connection connection,
			Document document, HttpServletRequest request) {
		if (!isDocumentRecommendationSupported(connection, document)) {
			return null;
		}
		final String mn = "addRecommendation"; //$NON-NLS-1$
		Logger.logEntry(P8SocialCollaborationProxy.class, mn, request);

		// Looks up first, so repeating the call returns the same stored recommendation instead of
		// adding a second one.
		IndependentlyPersistableObject d = P8SocialCollaborationUtil
				.retrieveMyRecommendation(connection, document, request);
		if (d == null) {
			Map<String, Object> props = new HashMap<String, Object>();
			props.put("ClbRecommendedDocument", document); //$NON-NLS-1$
			d = P8SocialCollaborationUtil.addSocialDatum(document.getObjectStore(),
					CLASS_RECOMMENDATION, props);
		}

		SocialDatum datum = P8SocialCollaborationUtil.createSocialDatum(
				connection, d, SocialDatum.Type.recommendation, request);

		Logger.logExit(P8SocialCollaborationProxy.class, mn, request,
				"datum: " + datum.toString()); //$NON-NLS-1$
		return datum;
	}

	/**
	 * Deletes the recommendation with the given id; a no-op when recommendations are unsupported
	 * for the document's store.
	 */
	public static void deleteRecommendation(P8Connection connection,
			Document document, String id) {
		if (!isDocumentRecommendationSupported(connection, document)) {
			return;
		}
		P8SocialCollaborationUtil.deleteSocialDatum(document.getObjectStore(),
				id, CLASS_RECOMMENDATION);
	}

	/**
	 * Unlike the other listings, this passes 0 as the page size rather than PAGE_SIZE_SOCIAL_DATA.
	 */
	public static void retrieveTags(P8Connection connection, Document document,
			SocialDataMediator<SocialDatum> mediator) {
		if (!isDocumentTagSupported(connection, document)) {
			return;
		}
		P8SocialCollaborationUtil.retrieveTags(connection, document, null,
				0, mediator);
	}

	/**
	 * Returns the document's current tags as a list, or null when tags are unsupported; addTags
	 * hands this result back as its own.
	 */
	public static List<Tag> retrieveTags(P8Connection connection, Document document,
			HttpServletRequest request) {
		if (!isDocumentTagSupported(connection, document)) {
			return null;
		}

		return P8SocialCollaborationUtil.retrieveTags(connection, document,
				request);
	}

	/**
	 * Returns the values not already stored on the document. For example, existing tags a and b
	 * with input b and c give c, and input a alone gives an empty array. Matching is exact and
	 * case-sensitive through String.equals.
	 */
	private static String[] getMissingTags(List<Tag> existingTags,
			String[] tagValues, HttpServletRequest request) {
		// Null input stays null, and addTags treats that as nothing to add.
		if (tagValues == null) {
			return null;
		}

		// With no stored tags the input array itself is returned, not a copy.
		if (existingTags.isEmpty()) {
			return tagValues;
		}

		// remove duplicate tags
		ArrayList<String> addTags = new ArrayList<String>();
		addTags.addAll(Arrays.asList(tagValues));

		Iterator<Tag> i = existingTags.iterator();
		while (i.hasNext()) {
			Tag t = i.next();
			// List.remove drops only the first equal entry; this is enough because
			// getProperTagValues has already removed duplicates from the input.
			addTags.remove(t.getTagValue());
		}
		if (addTags.size() < 1) {
			return new String[0];
		}

		return addTags.toArray(new String[addTags.size()]);
	}

	private static List<Tag> addTagsOneByOne(P8Connection connection,
			Document document, String[] tagValues, HttpServletRequest request) {
		// Fallback used after a batch uniqueness failure. It adds each value through addTag, which
		// returns null for an existing tag, so those are skipped. Any other engine error stops the
		// loop, and tags already created stay in place.
		ArrayList<Tag> tags = new ArrayList<Tag>(tagValues.length);
		// add tags one by one in case anyone of them already exist.
		for (int i = 0; i < tagValues.length; i++) {
			try {
				Tag tag = addTag(connection, document, tagValues[i], request);
				if (tag != null) {
					tags.add(tag);
				}
			}
			catch (EngineRuntimeException e) {
				// Only a uniqueness violation is tolerated here; any other failure is rethrown to
				// the caller.
				if (e.getExceptionCode() != ExceptionCode.DB_NOT_UNIQUE) {
					throw e;
				}

				// Ignore the error of DB_NOT_UNIQUE and continue to add the next
				// tag
				Logger.logDebug(P8SocialCollaborationProxy.class, "addTags", request, //$NON-NLS-1$
						"Skip if adding an existing tag: " + tagValues[i]); //$NON-NLS-1$
			}
		}
		return tags;
	}

	/**
	 * Adds several tags and returns the document's full tag list, both the stored ones and the new
	 * ones. Returns null when tags are unsupported. Input is normalised and reduced to missing
	 * values before one batch create is attempted. For example, stored tags red with input "red
	 * blue" gives one new tag, blue, and the result red, blue.
	 */
	public static synchronized List<Tag> addTags(P8Connection connection,
			Document document, String[] tagValues, HttpServletRequest request) {
		if (!isDocumentTagSupported(connection, document)) {
			return null;
		}
		// get existing tags
		List<Tag> tags = retrieveTags(connection, document, request);

		// A null or empty input array means nothing to add, and the existing list is returned
		// unchanged.
		if (tagValues == null || tagValues.length < 1) {
			// no tags to add
			return tags;
		}

		final String mn = "addTags"; //$NON-NLS-1$
		Logger.logEntry(P8SocialCollaborationProxy.class, mn, request, "tagValues: " //$NON-NLS-1$
				+ tagValues);

		// Normalising before the comparison splits whitespace-separated values, caps their length
		// and removes repeats, so the values compared against stored tags have the stored form.
		tagValues = getProperTagValues(tagValues);
		Logger.logDebug(P8SocialCollaborationProxy.class, mn, request,
				"tagValues: " + tagValues); //$NON-NLS-1$

		tagValues = getMissingTags(tags, tagValues, request);
		Logger.logDebug(P8SocialCollaborationProxy.class, mn, request,
				"tagValues: " + tagValues); //$NON-NLS-1$

		// Reached when every normalised value is already a tag, or when normalising leaves
		// nothing, for example input containing only blanks.
		if (tagValues == null || tagValues.length < 1) {
			// all tags already exist
			return tags;
		}

		// One property map per missing value, each binding the same document, so the batch creates
		// one tag object per value.
		List<Map<String, Object>> properties = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < tagValues.length; i++) {
			HashMap<String, Object> props = new HashMap<String, Object>();
			props.put("ClbTaggedDocument", document); //$NON-NLS-1$
			props.put("ClbTagValue", tagValues[i]); //$NON-NLS-1$
			properties.add(props);
		}

		List<BatchItemHandle> handles = null;
		try {
			handles = P8SocialCollaborationUtil.addSocialData(connection.getDomain(),
					document.getObjectStore(), CLASS_TAG, properties);

			// A failed item is logged and skipped, so the returned list can lack some requested
			// values while the rest of the batch is kept.
			for (BatchItemHandle handle : handles) {
				if (handle.hasException()) {
					EngineRuntimeException e = handle.getException();
					// Do not throw the exception.
					// The tag may be a duplicate existing tag.
					Logger.logError(P8SocialCollaborationProxy.class, mn,
							request, e);
					continue;
				}

				// Successful handles carry the created object, which is turned into a Tag and
				// appended after the existing ones.
				IndependentlyPersistableObject datum = (IndependentlyPersistableObject) handle
						.getObject();
				tags.add(P8SocialCollaborationUtil.createTag(connection, datum,
						document, request));
			}
		}
		catch (EngineRuntimeException e) {
			Logger.logDebug(
					P8SocialCollaborationProxy.class,
					mn,
					request,
					"Failed to add tags in a batch process: " //$NON-NLS-1$
							+ e.getExceptionCode().getErrorId());
			// Only a uniqueness conflict on the whole batch is retried, value by value. The
			// tags created by the retry are added to the existing ones fetched above.
			if (e.getExceptionCode() != ExceptionCode.DB_NOT_UNIQUE) {
				throw e;
			}

			// Ignore the error of DB_NOT_UNIQUE and add tags one by one
			tags.addAll(addTagsOneByOne(connection, document, tagValues, request));
		}
		return tags;
	}

	/**
	 * Builds the properties for one new tag from a normalised value. A value containing whitespace
	 * is split and only its first part is kept; for example "red car" becomes red. Null or blank
	 * input normalises to nothing and returns null.
	 */
	static Map<String, Object> createTagProperties(Document document,
			String tagValue) {
		// pre-sanity check before adding a tag: remove spaces and cap the length
		// to be 100
		String[] properValue = getProperTagValues(new String[] { tagValue });
		if (properValue == null || properValue.length < 1) {
			return null;
		}
		else {
			tagValue = properValue[0];
		}
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("ClbTaggedDocument", document); //$NON-NLS-1$
		props.put("ClbTagValue", tagValue); //$NON-NLS-1$

		return props;
	}

	/**
	 * Creates a single tag and returns it. Returns null when tags are unsupported or when the
	 * value already exists as a tag, which shows up as a uniqueness violation. Other engine errors
	 * propagate.
	 */
	public static Tag addTag(P8Connection connection, Document document,
			String tagValue, HttpServletRequest request) {
		if (!isDocumentTagSupported(connection, document)) {
			return null;
		}
		final String mn = "addTag"; //$NON-NLS-1$
		Logger.logEntry(P8SocialCollaborationProxy.class, mn, request, "tagValue: " //$NON-NLS-1$
				+ tagValue);

		Map<String, Object> props = createTagProperties(document, tagValue);
		IndependentlyPersistableObject d = null;
		try {
			d = P8SocialCollaborationUtil.addSocialDatum(document
					.getObjectStore(), CLASS_TAG, props);
		}
		catch (EngineRuntimeException e) {
			if (e.getExceptionCode() != ExceptionCode.DB_NOT_UNIQUE) {
				throw e;
			}

			// Ignore the error if adding a tag that already exists
			Logger.logDebug(P8SocialCollaborationProxy.class, mn, request,
					"Tag already exists: " + tagValue); //$NON-NLS-1$
		}

		// d is still null here when the uniqueness violation was caught, so nothing is mapped and
		// null is returned.
		Tag datum = (d == null) ? null : P8SocialCollaborationUtil.createTag(
				connection, d, document, request);

		Logger.logExit(P8SocialCollaborationProxy.class, mn, request, "datum: " //$NON-NLS-1$
				+ datum);
		return datum;
	}

	/**
	 * Deletes the tag with the given id; a no-op when tags are unsupported for the document's
	 * store.
	 */
	public static void deleteTag(P8Connection connection, Document document,
			String id) {
		if (!isDocumentTagSupported(connection, document)) {
			return;
		}
		P8SocialCollaborationUtil.deleteSocialDatum(document.getObjectStore(),
				id, CLASS_TAG);
	}

	/**
	 * Gate shared by every tag operation: the cached client probe, then the tag flag of the
	 * document's object store.
	 */
	private static boolean isDocumentTagSupported(P8Connection connection,
			Document document) {
		if (!isCeClientUpToDate()) {
			return false;
		}
		ObjectStore os = P8Util.getObjectStore(connection, document
				.getObjectReference().getObjectStoreIdentity());
		if (!connection.isTagSupported(os)) {
			return false;
		}
		return true;
	}

	/**
	 * Gate for single-document summary data, using the document's object store.
	 */
	private static boolean isSocialSummarySupported(P8Connection connection,
			Document document) {
		if (!isCeClientUpToDate()) {
			return false;
		}
		ObjectStore os = P8Util.getObjectStore(connection, document
				.getObjectReference().getObjectStoreIdentity());
		if (!connection.isSocialSummarySupported(os)) {
			return false;
		}
		return true;
	}

	/**
	 * Store-less gate used by getSocialSummaryProperties(connection), checked against the
	 * connection's default object store.
	 */
	private static boolean isSocialSummarySupported(P8Connection connection) {
		if (!isCeClientUpToDate()) {
			return false;
		}
		ObjectStore os = connection.getObjectStore();
		if (!connection.isSocialSummarySupported(os)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the summary object for one document, or null when summary data is unsupported for
	 * its store.
	 */
	public static IndependentObject retrieveSocialSummaryData(P8Connection connection,
			Document document) {
		if (!isSocialSummarySupported(connection, document)) {
			return null;
		}

		return P8SocialCollaborationUtil.retrieveSummaryData(document);
	}

	/**
	 * Batch variant: only the client probe is checked here, not the per-store summary flag. Null
	 * or empty input gives a new empty map.
	 */
	public static Map<String, Properties> retrieveSocialSummaryData(P8Connection connection,
			List<Document> documents) {
		if (!isCeClientUpToDate() || documents == null
				|| documents.size() < 1) {
			return new HashMap<String, Properties>();
		}

		return P8SocialCollaborationUtil.retrieveSummaryData(connection,
				documents);
	}

	public static List<PropertyDescription> getSocialSummaryProperties(
			P8Connection connection) {
		// A new empty list rather than null is returned when unsupported, so callers can iterate
		// without a null check.
		ArrayList<PropertyDescription> props = new ArrayList<PropertyDescription>();
		if (!isSocialSummarySupported(connection)) {
			return props;
		}

		return P8SocialCollaborationUtil.getSocialSummaryProperties(connection);
	}

	/**
	 * Checks the given object store directly instead of deriving one from a document or the
	 * connection.
	 */
	public static List<PropertyDescription> getSocialSummaryProperties(
			P8Connection connection, ObjectStore objectStore) {
		ArrayList<PropertyDescription> props = new ArrayList<PropertyDescription>();
		if (!isCeClientUpToDate() || !connection
				.isSocialSummarySupported(objectStore)) {
			return props;
		}

		return P8SocialCollaborationUtil
				.getSocialSummaryProperties(objectStore);
	}

	/**
	 * True only for the three count names; ClbTags and ClbRecommendations are summary properties
	 * but not counts. Null and empty names give false.
	 */
	public static boolean isSocialSummaryCountProperty(String symbolicName) {
		if (symbolicName == null || symbolicName.isEmpty()) {
			return false;
		}
		return symbolicName
				.equals("ClbCommentCount") //$NON-NLS-1$
				|| symbolicName.equals("ClbDownloadCount") //$NON-NLS-1$
				|| symbolicName.equals("ClbRecommendationCount"); //$NON-NLS-1$
	}

	/**
	 * HashSet.contains accepts null and returns false, so a null name is simply not a summary
	 * property.
	 */
	public static boolean isSocialSummaryProperty(String symbolicName) {
		return socialSummaryPropertySet.contains(symbolicName);
	}

	/**
	 * Passes a null locale, so the label is looked up in the request's locale.
	 */
	public static String getSocialSummaryPropertyLabel(String symbolicName,
			HttpServletRequest request) {
		return getSocialSummaryPropertyLabel(symbolicName, request, null);
	}

	/**
	 * Looks up the message key "social.columnName." plus the property name; for example
	 * ClbCommentCount uses social.columnName.ClbCommentCount. Returns null for non-summary names
	 * and when the lookup gives null, an empty string or the key itself. When locale is null the
	 * request supplies it, so request must not be null then.
	 */
	public static String getSocialSummaryPropertyLabel(String symbolicName,
			HttpServletRequest request, Locale locale) {
		if (!isSocialSummaryProperty(symbolicName)) {
			return null;
		}
		String label = null;

		String messageKey = "social.columnName." + symbolicName; //$NON-NLS-1$
		if (locale == null) {
			locale = request.getLocale();
		}
		String colName = MessageUtil.getMessage(locale, messageKey);
		if (colName != null && !colName.isEmpty()
				&& !colName.equals(messageKey)) {
			label = colName;
		}

		return label;
	}

	/**
	 * Extracts the tag strings from a ClbTags property value. Any other property gives an empty
	 * list. Values are read from each tag object's ClbTagValue and sorted with a Collator for the
	 * JVM default locale, not the request's.
	 */
	public static List<String> getTagValues(Property property) {
		ArrayList<String> values = new ArrayList<String>();
		if (!property.getPropertyName().equals("ClbTags")) { //$NON-NLS-1$
			return values;
		}

		IndependentObjectSet tags = property
				.getIndependentObjectSetValue();
		Iterator i = tags.iterator();
		while (i.hasNext()) {
			IndependentObject o = (IndependentObject) i.next();
			Properties props = o.getProperties();
			values.add(props
					.getStringValue("ClbTagValue")); //$NON-NLS-1$
		}

		Collections.sort(values, Collator.getInstance());
		return values;
	}

	/**
	 * Normalises raw tag values: it trims each value and drops nulls and blanks. A value with
	 * inner whitespace is split into separate tags, and each piece is capped at 100 characters.
	 * Repeats are removed while first-seen order is kept. For example, input " a b ", "a", null
	 * and "" gives a and b. Recursion goes only one level, because the split pieces contain no
	 * whitespace.
	 */
	static String[] getProperTagValues(String[] tagValues) {
		if (tagValues == null) {
			return null;
		}

		LinkedHashSet<String> values = new LinkedHashSet<String>(tagValues.length);

		for (int i = 0; i < tagValues.length; i++) {
			if (tagValues[i] == null) {
				continue;
			}
			String tagValue = tagValues[i].trim();
			if (tagValue.isEmpty()) {
				continue;
			}
			// After trim, the only whitespace left is inside the value, so this test picks out
			// multi-word input.
			if (tagValue.matches(".*\\s+.*")) { //$NON-NLS-1$
				String[] noSpace = getProperTagValues(tagValue.split("\\s+")); //$NON-NLS-1$
				values.addAll(Arrays.asList(noSpace));
			}
			else {
				// trim to be 100 characters
				if (tagValue.length() > 100) {
					// The cap counts UTF-16 char units, and the shortened value is trimmed again.
					tagValue = tagValue.substring(0, 100).trim();
				}
				values.add(tagValue);
			}
		}

		return values.toArray(new String[values.size()]);
	}

	/**
	 * Splits a free-text tag field. A comma, if present anywhere, is the delimiter; otherwise a
	 * semicolon; otherwise whitespace. Because the comma wins, "a;b,c" yields a;b and c. "x y; z"
	 * splits on the semicolon and then normalises to x, y and z. Null input returns null.
	 */
	public static String[] getTagValues(String textValue) {
		if (textValue == null) {
			return null;
		}

		String delimiter = (textValue.indexOf(",") > -1) ? "," //$NON-NLS-1$ //$NON-NLS-2$
				: (textValue.indexOf(";") > -1) ? ";" : null; //$NON-NLS-1$ //$NON-NLS-2$
		String[] tagValues = textValue.split((delimiter == null) ? "\\s+" //$NON-NLS-1$
				: delimiter);

		return getProperTagValues(tagValues);
	}

	/**
	 * Returns false when sharing is unsupported for the document's store; otherwise the utility
	 * decides from the document itself.
	 */
	public static boolean isDocumentDelegateAllowed(P8Connection connection,
			Document document) {
		if (!isDocumentShareSupported(connection, document)) {
			return false;
		}
		return P8SocialCollaborationUtil.isDelegateAllowed(document);
	}

	/**
	 * Uses the share probe rather than the social probe, then the share flag of the document's
	 * object store.
	 */
	private static boolean isDocumentShareSupported(P8Connection connection,
			Document document) {
		if (!isCeClientUpToDateForShare()) {
			return false;
		}
		ObjectStore os = P8Util.getObjectStore(connection, document
				.getObjectReference().getObjectStoreIdentity());
		return connection.isDocumentShareSupported(os);
	}

	/**
	 * Connection-level check that asks the connection without naming any object store.
	 */
	public static boolean isDocumentShareSupported(P8Connection connection) {
		if (!isCeClientUpToDateForShare()) {
			return false;
		}

		return connection.isDocumentShareSupported();
	}

	/**
	 * Same as the document variant but with the object store supplied by the caller.
	 */
	public static boolean isDocumentShareSupported(P8Connection connection,
			ObjectStore objectStore) {
		if (!isCeClientUpToDateForShare()) {
			return false;
		}

		return connection.isDocumentShareSupported(objectStore);
	}

	/**
	 * Checks the current user, through a null userId.
	 */
	public static boolean isExternalUser(P8Connection connection,
			HttpServletRequest request) {
		return isExternalUser(connection, null, request);
	}

	/**
	 * Returns false when the share probe fails or the connection's default store does not support
	 * sharing. Any exception from the lookup is logged at debug level and also gives false, so a
	 * failed lookup cannot be told apart from an internal user.
	 */
	public static boolean isExternalUser(P8Connection connection,
			String userId, HttpServletRequest request) {
		if (!isCeClientUpToDateForShare()) {
			return false;
		}

		if (!connection.isDocumentShareSupported(connection.getObjectStore())) {
			return false;
		}

		boolean external = false;
		try {
			// userId can be null, which means checking the current user
			external = P8SocialCollaborationUtil
					.isExternalUser(connection, userId);
		}
		catch (Exception e) {
			// Ignore error
			Logger.logDebug(P8SocialCollaborationProxy.class, "isExternalUser", //$NON-NLS-1$
					request, "external user check failed for : " + userId); //$NON-NLS-1$
		}

		return external;
	}

	/**
	 * Builds the properties for a new Box record. It binds the document and its version series
	 * under the property names for the collaboration type. A client id is required, and null or
	 * empty gives null. The file id is optional and is left out entirely when null or empty.
	 */
	static Map<String, Object> createBoxCollaborationProperties(
			BoxCollaborationRecord.CollaborationType collaborationType, Document document,
			String clientId, String fileId) {
		if (clientId == null || clientId.isEmpty()) {
			return null;
		}

		Map<String, Object> props = new HashMap<String, Object>();
		props.put(
				getBoxCollaborationDocumentPropertyName(collaborationType),
				document);

		// Builds a VersionSeries reference from the document's series id so that the record also
		// points at the series, not just this one document.
		VersionSeries vs = Factory.VersionSeries.getInstance(
				document.getObjectStore(), new Id(
						P8SocialCollaborationUtil.getVersionSeriesId(document)));
		props.put(
				getBoxCollaborationVersionSeriesPropertyName(collaborationType),
				vs);

		props.put("IcnBoxClientId", clientId); //$NON-NLS-1$

		if (fileId != null && !fileId.isEmpty()) {
			props.put("IcnBoxFileId", fileId); //$NON-NLS-1$
		}

		return props;
	}

	/**
	 * Share-type shortcut for addBoxCollaborationRecord.
	 */
	public static BoxCollaborationRecord addBoxShareRecord(
			P8Connection connection, Document document, String clientId,
			String fileId, HttpServletRequest request) {
		return addBoxCollaborationRecord(connection,
				BoxCollaborationRecord.CollaborationType.share, document,
				clientId, fileId, request);
	}

	/**
	 * Returns the existing record for this document and client id if there is one, otherwise
	 * creates one. The class lock stops two calls in this JVM from both missing the lookup and
	 * both creating a record. With a null or empty clientId, the lookup matches any first record;
	 * if the document has none, the property builder returns null, so the result is null.
	 */
	public static synchronized BoxCollaborationRecord addBoxCollaborationRecord(
			P8Connection connection,
			BoxCollaborationRecord.CollaborationType collaborationType,
			Document document, String clientId, String fileId,
			HttpServletRequest request) {
		if (!isBoxCollaborationSupported(connection, document,
				collaborationType)) {
			return null;
		}

		// check if the record has been added before
		final String mn = "addBoxCollaborationRecord"; //$NON-NLS-1$
		Logger.logEntry(P8SocialCollaborationProxy.class, mn, request,
				"collaborationType: " + collaborationType //$NON-NLS-1$
						+ ", clientId: " + clientId //$NON-NLS-1$
						+ ", fileId: " + fileId); //$NON-NLS-1$
		// Matching is done against the document's own record list, so a record for the same client
		// on a different document does not count.
		BoxCollaborationRecord existingRecord = retrieveBoxCollaborationRecord(
				connection, collaborationType, document, clientId, request);
		if (existingRecord != null) {
			// the record has been created before
			return existingRecord;
		}

		Map<String, Object> props = createBoxCollaborationProperties(
				collaborationType, document, clientId, fileId);
		if (props == null) { return null; // no clientId is specified
		}

		IndependentlyPersistableObject record = P8SocialCollaborationUtil
				.addBoxCollaborationRecord(document,
						getBoxCollaborationClassName(collaborationType), props);
		// Mapping through the object overload also sets the editable and deletable flags from the
		// new record's access rights.
		BoxCollaborationRecord datum = createBoxCollaborationRecord(connection,
				record, collaborationType, request);

		Logger.logExit(P8SocialCollaborationProxy.class, mn, request, "datum: " //$NON-NLS-1$
				+ datum.toString());
		return datum;
	}

	public static BoxCollaborationRecord retrieveBoxShareRecord(
			P8Connection connection, Document document, String clientId,
			HttpServletRequest request) {
		return retrieveBoxCollaborationRecord(connection,
				BoxCollaborationRecord.CollaborationType.share, document,
				clientId, request);
	}

	/**
	 * Returns the first of the document's records whose Box client id equals clientId. A null or
	 * empty clientId matches the first record of any client. The result is null when the type is
	 * unsupported, when there are no records or when nothing matches.
	 */
	public static BoxCollaborationRecord retrieveBoxCollaborationRecord(
			P8Connection connection,
			BoxCollaborationRecord.CollaborationType collaborationType,
			Document document, String clientId, HttpServletRequest request) {
		BoxCollaborationRecord datum = null;
		final String mn = "retrieveBoxCollaborationRecord"; //$NON-NLS-1$
		Logger.logEntry(P8SocialCollaborationProxy.class, mn, request,
				"collaborationType: " + collaborationType //$NON-NLS-1$
						+ ", clientId: " + clientId); //$NON-NLS-1$

		// loop over the records of the document to find the one for the client id
		List<BoxCollaborationRecord> records = retrieveBoxCollaborationRecords(
				connection, collaborationType, document, request);
		if (records != null && !records.isEmpty()) {
			Iterator<BoxCollaborationRecord> i = records.iterator();
			while (i.hasNext()) {
				BoxCollaborationRecord r = i.next();
				if (clientId == null || clientId.isEmpty()
						|| clientId.equals(r.getBoxClientId())) {
					datum = r;
					break;
				}
			}
		}

		Logger.logExit(
				P8SocialCollaborationProxy.class,
				mn,
				request,
				"datum: " + ((datum == null) ? null : datum.toString())); //$NON-NLS-1$
		return datum;
	}

	public static BoxCollaborationRecord editBoxShareRecord(
			P8Connection connection, Document document, String recordId,
			String fileId, HttpServletRequest request) {
		return editBoxCollaborationRecord(connection,
				BoxCollaborationRecord.CollaborationType.share, document,
				recordId, fileId, request);
	}

	/**
	 * Updates a Box record's file id. If the stored record points at a different document than the
	 * one given, the record is moved instead: a record is added for the given document with the
	 * old client id and the new file id, and then the old record is deleted. Adding before
	 * deleting means a failed add leaves the old record in place. If a record already exists for
	 * that document and client, the add returns it instead of creating a new one.
	 */
	public static BoxCollaborationRecord editBoxCollaborationRecord(
			P8Connection connection,
			BoxCollaborationRecord.CollaborationType collaborationType,
			Document document, String recordId, String fileId,
			HttpServletRequest request) {
		if (!isBoxCollaborationSupported(connection, document,
				collaborationType)) {
			return null;
		}

		final String mn = "editBoxCollaborationRecord"; //$NON-NLS-1$
		Logger.logEntry(P8SocialCollaborationProxy.class, mn, request,
				"collaborationType: " + collaborationType //$NON-NLS-1$
						+ ", recordId: " + recordId //$NON-NLS-1$
						+ ", fileId: " + fileId); //$NON-NLS-1$

		BoxCollaborationRecord datum;
		// get the record to be updated
		ObjectStore os = document.getObjectStore();
		String className = getBoxCollaborationClassName(collaborationType);
		IndependentlyPersistableObject record = P8SocialCollaborationUtil
				.getSocialDatum(os, recordId, className, null);
		Properties properties = record.getProperties();
		// The document property holds an object value; comparing its identity with the given
		// document's decides between moving and updating.
		String existingDocId = ((PropertyEngineObject) properties.get(
				getBoxCollaborationDocumentPropertyName(collaborationType)))
				.getObjectReference().getObjectIdentity();

		if (!existingDocId.equals(document.getObjectReference()
				.getObjectIdentity())) {
			// create a new record for the new source document
			String clientId = properties
					.getStringValue("IcnBoxClientId"); //$NON-NLS-1$
			datum = addBoxCollaborationRecord(connection, collaborationType,
					document, clientId, fileId, request);

			// delete existing record with existingDocId
			Logger.logDebug(P8SocialCollaborationProxy.class, mn, request,
					"delete existing record with an old source document: " //$NON-NLS-1$
							+ existingDocId);
			// delete() only marks the object; the save commits the removal, and NO_REFRESH skips
			// reading the deleted object back.
			record.delete();
			record.save(RefreshMode.NO_REFRESH);
		}
		else {
			// When the document matches, only IcnBoxFileId is rewritten; the client id and
			// document binding are unchanged.
			Map<String, Object> props = new HashMap<String, Object>();
			props.put("IcnBoxFileId", fileId); //$NON-NLS-1$

			record = P8SocialCollaborationUtil.editSocialDatum(os, recordId,
					getBoxCollaborationClassName(collaborationType), props);
			datum = createBoxCollaborationRecord(connection, record,
					collaborationType, request);
		}

		Logger.logExit(P8SocialCollaborationProxy.class, mn, request, "datum: " //$NON-NLS-1$
				+ datum.toString());
		return datum;
	}

	/**
	 * Share-type shortcut for mapping a stored record object.
	 */
	public static BoxCollaborationRecord createBoxShareRecord(
			P8Connection connection, IndependentlyPersistableObject socialDatum,
			HttpServletRequest request) {
		return createBoxCollaborationRecord(connection, socialDatum,
				BoxCollaborationRecord.CollaborationType.share, request);
	}

	/**
	 * Maps the record's properties, then derives the flags from its access mask. For example, a
	 * mask of 0x10000 gives editable false and deletable true, while 0x10002 gives both true.
	 */
	public static BoxCollaborationRecord createBoxCollaborationRecord(
			P8Connection connection, IndependentlyPersistableObject socialDatum,
			BoxCollaborationRecord.CollaborationType collaborationType,
			HttpServletRequest request) {
		BoxCollaborationRecord datum = createBoxCollaborationRecord(connection,
				socialDatum.getProperties(), collaborationType, request);

		// access bits: 2 = write, 0x10000 = delete
		Integer access = socialDatum.getAccessAllowed();
		datum.setEditable((access.intValue() & 2) > 0);
		datum.setDeletable((access.intValue() & 0x10000) > 0);

		return datum;
	}

	/**
	 * Share-type shortcut for mapping from a property collection alone, which leaves the editable
	 * and deletable flags unset.
	 */
	public static BoxCollaborationRecord createBoxShareRecord(
			P8Connection connection, Properties properties,
			HttpServletRequest request) {
		return createBoxCollaborationRecord(connection, properties,
				BoxCollaborationRecord.CollaborationType.share, request);
	}

	/**
	 * Builds the record from the stored system and Box properties. The originator starts as the
	 * raw Creator value. A successful user lookup replaces it with the short name and fills the
	 * display name, email and user id. A failed lookup is logged at debug level and leaves only
	 * the raw value. The version reads major and minor, so 2 and 0 become "2.0".
	 */
	public static BoxCollaborationRecord createBoxCollaborationRecord(
			P8Connection connection, Properties properties,
			BoxCollaborationRecord.CollaborationType collaborationType,
			HttpServletRequest request) {
		BoxCollaborationRecord datum = new BoxCollaborationRecord();

		datum.setDateAdded(properties.getDateTimeValue("DateCreated")); //$NON-NLS-1$
		datum.setId(properties.getIdValue("Id").toString()); //$NON-NLS-1$
		datum.setCollaborationType(collaborationType);

		String userId = properties.getStringValue("Creator"); //$NON-NLS-1$
		datum.setOriginator(userId);
		try {
			User user = connection.retrieveUser(userId);
			datum.setOriginator(user.get_ShortName());
			datum.setOriginatorDisplayName(user.get_DisplayName());
			datum.setOriginatorEmailAddress(user.get_Email());
			datum.setOriginatorId(user.get_Id());
		}
		catch (Exception e) {
			// ignore and continue
			Logger.logDebug(
					P8SocialCollaborationUtil.class,
					"createBoxCollaborationRecord", request, //$NON-NLS-1$
					"Failed to retrieve user info; ignore and continue"); //$NON-NLS-1$
		}

		PropertyEngineObject doc = (PropertyEngineObject) properties
				.get(getBoxCollaborationDocumentPropertyName(collaborationType));
		// The item id is set only when the type-specific document property and its reference are
		// both present.
		if (doc != null) {
			ObjectReference ref = doc.getObjectReference();
			if (ref != null) {
				datum.setItemId(P8Util.getDocId(ref));
			}
		}

		datum.setItemVersion(properties.getInteger32Value("IcnBoxDocumentMajorVersion") //$NON-NLS-1$
				+ "." + properties.getInteger32Value("IcnBoxDocumentMinorVersion")); //$NON-NLS-1$ //$NON-NLS-2$
		datum.setBoxClientId(properties
				.getStringValue("IcnBoxClientId")); //$NON-NLS-1$
		datum.setBoxFileId(properties
				.getStringValue("IcnBoxFileId")); //$NON-NLS-1$

		return datum;
	}

	/**
	 * Only the share type has a class name; every other type gives null. A null type makes the
	 * switch throw NullPointerException, which is why deleteBoxCollaborationRecord checks for null
	 * before calling it.
	 */
	public static String getBoxCollaborationClassName(
			BoxCollaborationRecord.CollaborationType collaborationType) {
		String className = null;
		switch (collaborationType) {
			case share:
				className = CLASS_BOX_SHARE_RECORD;
				break;
			default:
				break;
		}
		return className;
	}

	/**
	 * Property that links a Box record to its document; null for any type other than share.
	 */
	public static String getBoxCollaborationDocumentPropertyName(
			BoxCollaborationRecord.CollaborationType collaborationType) {
		String propName = null;
		switch (collaborationType) {
			case share:
				propName = "IcnBoxSharedDocument"; //$NON-NLS-1$
				break;
			default:
				break;
		}
		return propName;
	}

	/**
	 * Property that links a Box record to the document's version series; null for any type other
	 * than share.
	 */
	public static String getBoxCollaborationVersionSeriesPropertyName(
			BoxCollaborationRecord.CollaborationType collaborationType) {
		String propName = null;
		switch (collaborationType) {
			case share:
				propName = "IcnBoxSharedVersionSeries"; //$NON-NLS-1$
				break;
			default:
				break;
		}
		return propName;
	}

	/**
	 * Share-type shortcut for deleteBoxCollaborationRecord.
	 */
	public static void deleteBoxShareRecord(P8Connection connection,
			Document document, String recordId, HttpServletRequest request) {
		deleteBoxCollaborationRecord(connection,
				BoxCollaborationRecord.CollaborationType.share, document,
				recordId, request);
	}

	/**
	 * Does nothing for a null type or when the type is unsupported for the document's store;
	 * otherwise deletes by id under the type's class name.
	 */
	public static void deleteBoxCollaborationRecord(P8Connection connection,
			BoxCollaborationRecord.CollaborationType collaborationType,
			Document document, String recordId, HttpServletRequest request) {
		if ((collaborationType == null)
				|| (!isBoxCollaborationSupported(connection, document,
						collaborationType))) {
			return;
		}

		P8SocialCollaborationUtil.deleteSocialDatum(document.getObjectStore(),
				recordId, getBoxCollaborationClassName(collaborationType));
	}

	public static List<BoxCollaborationRecord> retrieveBoxShareRecords(
			P8Connection connection, Document document,
			HttpServletRequest request) {
		return retrieveBoxCollaborationRecords(connection,
				BoxCollaborationRecord.CollaborationType.share, document,
				request);
	}

	/**
	 * Maps every Box record attached to the document, reading the record set from the document's
	 * property collection. Returns null when the type is unsupported or the property value is
	 * null, and an empty list when the set has no members. Each record is mapped with its
	 * access-based flags.
	 */
	public static List<BoxCollaborationRecord> retrieveBoxCollaborationRecords(
			P8Connection connection,
			BoxCollaborationRecord.CollaborationType collaborationType,
			Document document, HttpServletRequest request) {
		if (!isBoxCollaborationSupported(connection, document,
				collaborationType)) {
			return null;
		}

		Properties properties = document.getProperties();
		IndependentObjectSet objects = null;
		switch (collaborationType) {
			case share:
				objects = properties
						.getIndependentObjectSetValue("IcnBoxShareRecords"); //$NON-NLS-1$
				break;
			default:
				break;
		}
		if (objects == null) { return null; // no box collaboration property
		}

		Iterator<IndependentlyPersistableObject> i = objects.iterator();
		List<BoxCollaborationRecord> records = new ArrayList<BoxCollaborationRecord>();
		while (i.hasNext()) {
			IndependentlyPersistableObject object = i
					.next();
			records.add(createBoxCollaborationRecord(connection, object,
					collaborationType, request));
		}

		return records;
	}

	/**
	 * Keeps only the Document instances from a mixed list; other objects are silently dropped. An
	 * empty map is returned when the client probe fails, the input is null or empty, or no
	 * documents remain.
	 */
	public static Map<String, Properties> retrieveBoxSummaryDataOfDocuments(
			P8Connection connection,
			List<IndependentlyPersistableObject> objects) {
		if (!isCeClientUpToDate() || objects == null || objects.size() < 1) {
			return new HashMap<String, Properties>();
		}

		List<Document> documents = new ArrayList<Document>();
		for (IndependentlyPersistableObject object : objects) {
			if (object instanceof Document) {
				documents.add((Document) object);
			}
		}

		if (documents.size() < 1) {
			return new HashMap<String, Properties>();
		}

		return P8SocialCollaborationUtil.retrieveBoxSummaryData(connection,
				documents);
	}

	/**
	 * Only the client probe is checked here; per-store Box support is not consulted before the
	 * utility call.
	 */
	public static Map<String, Properties> retrieveBoxSummaryData(P8Connection connection,
			List<Document> documents) {
		if (!isCeClientUpToDate() || documents == null
				|| documents.size() < 1) {
			return new HashMap<String, Properties>();
		}

		return P8SocialCollaborationUtil
				.retrieveBoxSummaryData(connection, documents);
	}

	/**
	 * Share-type shortcut for the connection-level Box support check.
	 */
	public static boolean isBoxShareSupported(P8Connection connection) {
		return isBoxCollaborationSupported(connection,
				BoxCollaborationRecord.CollaborationType.share);
	}

	/**
	 * Connection-level check that names no object store.
	 */
	public static boolean isBoxCollaborationSupported(
			P8Connection connection,
			BoxCollaborationRecord.CollaborationType collaborationType) {
		if (!isCeClientUpToDate()) {
			return false;
		}

		if (!connection.isBoxCollaborationSupported(collaborationType)) { return false;
		}

		return true;
	}

	/**
	 * Share-type shortcut for the object-store-specific check.
	 */
	public static boolean isBoxShareSupported(P8Connection connection,
			ObjectStore objectStore) {
		return isBoxCollaborationSupported(connection, objectStore,
				BoxCollaborationRecord.CollaborationType.share);
	}

	public static boolean isBoxCollaborationSupported(
			P8Connection connection,
			ObjectStore objectStore,
			BoxCollaborationRecord.CollaborationType collaborationType) {
		if (!isCeClientUpToDate()) {
			return false;
		}

		if (!connection.isBoxCollaborationSupported(objectStore,
				collaborationType)) { return false;
		}

		return true;
	}

	/**
	 * Uses the connection's default object store.
	 */
	public static boolean isBoxShareEnabledAndSupported(HttpServletRequest request,
			P8Connection connection) {
		return isBoxShareEnabledAndSupported(request, connection,
				connection.getObjectStore());
	}

	/**
	 * Requires sharing to be enabled in the request's desktop configuration and Box sharing to be
	 * enabled in its repository configuration before the capability is checked. A missing
	 * configuration gives false.
	 */
	public static boolean isBoxShareEnabledAndSupported(HttpServletRequest request,
			P8Connection connection, ObjectStore objectStore) {
		ConfigInterface configInterface = GlobalConfigHelper
				.getConfigInterface(request);
		DesktopConfig desktopConfig = configInterface
				.getDesktopConfig(request);
		RepositoryConfig repoConfig = configInterface
				.getRepositoryConfig(request);
		if (desktopConfig == null || !desktopConfig.getShareEnabled()
				|| repoConfig == null || !repoConfig.isBoxShareEnabled()) {
			return false;
		}

		return isBoxCollaborationSupported(connection, objectStore,
				BoxCollaborationRecord.CollaborationType.share);
	}

	/**
	 * Gate used by the per-document Box operations: the cached client probe, then the flag for
	 * this collaboration type on the document's own object store.
	 */
	private static boolean isBoxCollaborationSupported(
			P8Connection connection, Document document,
			BoxCollaborationRecord.CollaborationType collaborationType) {
		if (!isCeClientUpToDate()) {
			return false;
		}
		ObjectStore os = P8Util.getObjectStore(connection, document
				.getObjectReference().getObjectStoreIdentity());
		if (!connection.isBoxCollaborationSupported(os, collaborationType)) {
			return false;
		}
		return true;
	}
}
