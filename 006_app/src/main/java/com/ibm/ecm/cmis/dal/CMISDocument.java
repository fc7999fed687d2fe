package com.ibm.ecm.cmis.dal;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.constants.AccessRight;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.ReservationType;
import com.filenet.api.constants.VersionStatus;
import com.filenet.api.core.ContentElement;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.core.VersionSeries;
import com.ibm.ecm.cmis.dal.util.CMISPropertyFilter;
import com.ibm.ecm.cmis.exceptions.ConstraintViolationException;
import com.ibm.ecm.cmis.util.InputStreamDataSource;
import com.ibm.ecm.integration.common.nls.MessageId.MessageIdEnum;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.activation.DataHandler;
import javax.xml.ws.Holder;

import org.oasis_open.docs.ns.cmis.core._200908.CmisAccessControlListType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisAllowableActionsType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertiesType;
import org.oasis_open.docs.ns.cmis.core._200908.EnumBaseObjectTypeIds;
import org.oasis_open.docs.ns.cmis.core._200908.EnumPropertiesDocument;
import org.oasis_open.docs.ns.cmis.core._200908.EnumPropertyType;
import org.oasis_open.docs.ns.cmis.messaging._200908.CmisContentStreamType;
import org.oasis_open.docs.ns.cmis.restatom._200908.EnumReturnVersion;

/**
 * A CMIS document: one version of a content engine document. The versions of a document form its
 * version series; a checked-out series has a reservation, which is the private working copy. The
 * content of a version can only be changed while it is the private working copy.
 */
public class CMISDocument extends CMISDataObject
{
	private final Document doc;

	CMISDocument(CMISRepository repository, Document doc)
	{
		super(repository, doc);
		this.doc = doc;
	}

	public Document getP8Document()
	{
		return doc;
	}

	@Override
	public EnumBaseObjectTypeIds getBaseType()
	{
		return EnumBaseObjectTypeIds.CMIS_DOCUMENT;
	}

	/** True when this version is the reservation (private working copy) of its series. */
	public boolean isPrivateWorkingCopy()
	{
		return doc.get_VersionStatus() == VersionStatus.RESERVATION;
	}

	/** True when the version series is checked out. */
	public boolean isCheckedOut()
	{
		return doc.get_Reservation() != null;
	}

	public boolean isLatestVersion()
	{
		return Boolean.TRUE.equals(doc.get_IsCurrentVersion());
	}

	public boolean isMajorVersion()
	{
		Integer minor = doc.get_MinorVersionNumber();
		return !isPrivateWorkingCopy() && (minor == null || minor.intValue() == 0);
	}

	public String getVersionLabel()
	{
		return doc.get_MajorVersionNumber() + "." + doc.get_MinorVersionNumber();
	}

	public CmisId getVersionSeriesId()
	{
		VersionSeries vs = doc.get_VersionSeries();
		return vs == null ? null : new CmisId(vs.get_Id().toString());
	}

	/** The content elements of the version (possibly empty). */
	@SuppressWarnings("unchecked")
	private List<ContentElement> getContentElements()
	{
		List<ContentElement> result = new ArrayList<ContentElement>();
		ContentElementList list = doc.get_ContentElements();
		if (list != null)
			result.addAll(list);
		return result;
	}

	/** True when the version has content. */
	public boolean hasContent()
	{
		return !getContentElements().isEmpty();
	}

	/** The media type of the first content element, or of the document. */
	public String getContentMimeType()
	{
		List<ContentElement> elements = getContentElements();
		if (!elements.isEmpty() && elements.get(0).get_ContentType() != null)
			return elements.get(0).get_ContentType();
		return doc.get_MimeType();
	}

	/** The size of the first content element, or -1 when there is none. */
	public long getContentLength()
	{
		List<ContentElement> elements = getContentElements();
		if (elements.isEmpty() || !(elements.get(0) instanceof ContentTransfer))
			return -1;
		Double size = ((ContentTransfer) elements.get(0)).get_ContentSize();
		return size == null ? -1 : size.longValue();
	}

	/** The file name of the first content element, or null. */
	public String getContentFileName()
	{
		List<ContentElement> elements = getContentElements();
		if (elements.isEmpty() || !(elements.get(0) instanceof ContentTransfer))
			return null;
		return ((ContentTransfer) elements.get(0)).get_RetrievalName();
	}

	/**
	 * A content element of the version with its stream.
	 * 
	 * @throws IndexOutOfBoundsException
	 *             when the version has no element at that index
	 * @throws ConstraintViolationException
	 *             when the element holds no content (a reference to content elsewhere)
	 */
	public CmisContentStreamType getContent(int index)
	{
		List<ContentElement> elements = getContentElements();
		if (index < 0 || index >= elements.size())
			throw new IndexOutOfBoundsException("content element " + index + " of " + elements.size());
		ContentElement element = elements.get(index);
		if (!(element instanceof ContentTransfer))
			throw new ConstraintViolationException(MessageIdEnum.NO_CONTENT_STREAM_PRESENT_0);
		ContentTransfer ct = (ContentTransfer) element;
		InputStream in = doc.accessContentStream(index);
		CmisContentStreamType cs = new CmisContentStreamType();
		String mimeType = ct.get_ContentType() == null ? "application/octet-stream" : ct.get_ContentType();
		cs.setMimeType(mimeType);
		cs.setFilename(ct.get_RetrievalName());
		Double size = ct.get_ContentSize();
		cs.setLength(BigInteger.valueOf(size == null ? 0 : size.longValue()));
		cs.setStream(new DataHandler(new InputStreamDataSource(in, mimeType)));
		return cs;
	}

	/** The content transfer element for a posted content stream, or null when it has no stream. */
	static ContentTransfer toContentTransfer(CmisContentStreamType cs)
	{
		if (cs == null || cs.getStream() == null)
			return null;
		ContentTransfer ct = Factory.ContentTransfer.createInstance();
		InputStream in = null;
		try
		{
			in = cs.getStream().getInputStream();
			ct.setCaptureSource(in);
		}
		catch (IOException e)
		{
			throw new ConstraintViolationException(MessageIdEnum.STORAGE_ERROR_0);
		}
		String mimeType = cs.getMimeType() == null ? "application/octet-stream" : cs.getMimeType();
		ct.set_ContentType(mimeType);
		if (cs.getFilename() != null && cs.getFilename().length() > 0)
			ct.set_RetrievalName(cs.getFilename());
		return ct;
	}

	/** The private working copy whose content may be changed; ConstraintViolation when not checked out. */
	private CMISDocument getWritableVersion()
	{
		if (!isPrivateWorkingCopy())
			throw new ConstraintViolationException(MessageIdEnum.DOCUMENT_NOT_CHECKED_OUT_1, getId());
		return this;
	}

	/**
	 * Sets a content element of the private working copy: the element at the index is replaced
	 * (when overwrite allows it) or the content is added as a new element at the end. A content
	 * stream without a stream (only a file name) changes nothing.
	 * 
	 * @throws ConstraintViolationException
	 *             when the document is not the private working copy, or the element exists and
	 *             overwrite is false
	 */
	@SuppressWarnings("unchecked")
	public void setContent(CmisContentStreamType contentStream, int index, boolean overwrite)
	{
		ContentTransfer ct = toContentTransfer(contentStream);
		if (ct == null)
			return;
		CMISDocument pwc = getWritableVersion();
		List<ContentElement> elements = pwc.getContentElements();
		if (index >= 0 && index < elements.size())
		{
			if (!overwrite)
				throw new ConstraintViolationException(MessageIdEnum.CONTENT_ALREADY_EXISTS_0);
			elements.set(index, ct);
		}
		else
		{
			elements.add(ct);
		}
		ContentElementList list = Factory.ContentElement.createList();
		list.addAll(elements);
		pwc.doc.set_ContentElements(list);
		if (elements.get(0) == ct)
			pwc.doc.set_MimeType(ct.get_ContentType());
		pwc.doc.save(RefreshMode.REFRESH);
	}

	/**
	 * Deletes a content element of the private working copy; index -1 deletes all content.
	 * 
	 * @throws ConstraintViolationException
	 *             when the document is not the private working copy or has no such element
	 */
	@SuppressWarnings("unchecked")
	public void deleteContent(int index)
	{
		CMISDocument pwc = getWritableVersion();
		List<ContentElement> elements = pwc.getContentElements();
		if (index == -1)
			elements.clear();
		else if (index >= 0 && index < elements.size())
			elements.remove(index);
		else
			throw new ConstraintViolationException(MessageIdEnum.INVALID_CONTENT_ELEMENT_1, Integer.valueOf(index));
		ContentElementList list = Factory.ContentElement.createList();
		list.addAll(elements);
		pwc.doc.set_ContentElements(list);
		pwc.doc.save(RefreshMode.REFRESH);
	}

	private CMISDocument wrapVersion(IndependentObject o)
	{
		return (o instanceof Document) ? new CMISDocument(repository, (Document) o) : null;
	}

	/**
	 * This version, the latest version of the series, or its latest major version (null when the
	 * series has none).
	 */
	public CMISDocument getVersion(EnumReturnVersion returnVersion)
	{
		if (returnVersion == null || returnVersion == EnumReturnVersion.THIS)
			return this;
		if (returnVersion == EnumReturnVersion.LATEST)
			return wrapVersion(doc.get_CurrentVersion());
		return wrapVersion(doc.get_ReleasedVersion());
	}

	/**
	 * All versions of the series, newest first: the private working copy (if any), then the
	 * versions by descending version number.
	 * 
	 * @param filter
	 *            the property filter of the request (the versions carry all properties)
	 */
	public List<CMISDocument> getAllVersions(String filter)
	{
		List<CMISDocument> versions = new ArrayList<CMISDocument>();
		if (doc.get_Versions() != null)
		{
			for (Iterator<?> it = doc.get_Versions().iterator(); it.hasNext();)
			{
				CMISDocument v = wrapVersion((IndependentObject) it.next());
				if (v != null)
					versions.add(v);
			}
		}
		Collections.sort(versions, new Comparator<CMISDocument>()
		{
			public int compare(CMISDocument a, CMISDocument b)
			{
				if (a.isPrivateWorkingCopy() != b.isPrivateWorkingCopy())
					return a.isPrivateWorkingCopy() ? -1 : 1;
				int c = b.doc.get_MajorVersionNumber().compareTo(a.doc.get_MajorVersionNumber());
				return c != 0 ? c : b.doc.get_MinorVersionNumber().compareTo(a.doc.get_MinorVersionNumber());
			}
		});
		return versions;
	}

	/** The folders the version series is filed in. */
	public List<CMISFolder> getParents()
	{
		List<CMISFolder> parents = new ArrayList<CMISFolder>();
		for (ReferentialContainmentRelationship rcr : getContainers())
		{
			IndependentObject tail = rcr.get_Tail();
			if (tail instanceof Folder)
				parents.add(new CMISFolder(repository, (Folder) tail));
		}
		return parents;
	}

	/** The containment relationships that file the version series (read on the current version). */
	private List<ReferentialContainmentRelationship> getContainers()
	{
		List<ReferentialContainmentRelationship> result = new ArrayList<ReferentialContainmentRelationship>();
		Document filed = doc;
		if (!isLatestVersion() && doc.get_CurrentVersion() instanceof Document)
			filed = (Document) doc.get_CurrentVersion();
		if (filed.get_Containers() != null)
		{
			for (Iterator<?> it = filed.get_Containers().iterator(); it.hasNext();)
				result.add((ReferentialContainmentRelationship) it.next());
		}
		return result;
	}

	/**
	 * The name of the document in a folder (its containment name there); with no folder, in the
	 * first folder it is filed in. Null when it is not filed there.
	 */
	public String getPathSegment(CmisId folderId)
	{
		for (ReferentialContainmentRelationship rcr : getContainers())
		{
			IndependentObject tail = rcr.get_Tail();
			Object tailId = tail == null ? null : tail.getProperties().getObjectValue("Id");
			if (folderId == null || (tailId != null && new CmisId(tailId.toString()).equals(folderId)))
				return rcr.get_ContainmentName();
		}
		return null;
	}

	/** The private working copy of the series, or null when it is not checked out. */
	public CMISDocument getPrivateWorkingCopy()
	{
		if (isPrivateWorkingCopy())
			return this;
		return wrapVersion(doc.get_Reservation());
	}

	/** Deletes the whole version series. */
	public void deleteAllVersions()
	{
		VersionSeries vs = doc.get_VersionSeries();
		vs.delete();
		vs.save(RefreshMode.NO_REFRESH);
	}

	/**
	 * Checks out the latest version: the series gets a private working copy, a copy of that
	 * version with its content.
	 * 
	 * @param contentCopied
	 *            set to true (the working copy always has the content)
	 * @param checkedOutId
	 *            set to the id of the private working copy
	 * @throws ConstraintViolationException
	 *             when the series is checked out already
	 */
	public void checkOut(Holder<Boolean> contentCopied, Holder<CmisId> checkedOutId)
	{
		if (isCheckedOut())
			throw new ConstraintViolationException(MessageIdEnum.DOCUMENT_ALREADY_CHECKED_OUT_1, getId());
		Document current = (doc.get_CurrentVersion() instanceof Document) ? (Document) doc.get_CurrentVersion() : doc;
		current.checkout(ReservationType.EXCLUSIVE, null, null, null);
		current.save(RefreshMode.REFRESH);
		CMISDocument pwc = wrapVersion(current.get_Reservation());
		if (checkedOutId != null)
			checkedOutId.value = pwc == null ? null : pwc.getIdObject();
		if (contentCopied != null)
			contentCopied.value = Boolean.TRUE;
	}

	/**
	 * Checks in the private working copy with the given properties and content, making it the
	 * new (major or minor) version.
	 * 
	 * @param checkinComment
	 *            not kept: the content engine has no check-in comment
	 * @param addACEs
	 *            entries whose permissions are added (may be null)
	 * @param removeACEs
	 *            entries whose grantees lose their direct permissions (may be null)
	 * @return the id of the new version
	 * @throws ConstraintViolationException
	 *             when the series is not checked out
	 */
	public CmisId checkIn(boolean major, CmisPropertiesType properties, CmisContentStreamType contentStream, String checkinComment,
			CmisAccessControlListType addACEs, CmisAccessControlListType removeACEs)
	{
		CMISDocument pwc = getPrivateWorkingCopy();
		if (pwc == null)
			throw new ConstraintViolationException(MessageIdEnum.DOCUMENT_NOT_CHECKED_OUT_1, getId());
		pwc.applyProperties(properties, false);
		ContentTransfer ct = toContentTransfer(contentStream);
		if (ct != null)
		{
			ContentElementList list = Factory.ContentElement.createList();
			list.add(ct);
			pwc.doc.set_ContentElements(list);
			pwc.doc.set_MimeType(ct.get_ContentType());
		}
		pwc.changeACEs(addACEs, removeACEs);
		pwc.doc.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, major ? CheckinType.MAJOR_VERSION : CheckinType.MINOR_VERSION);
		pwc.doc.save(RefreshMode.REFRESH);
		return pwc.getIdObject();
	}

	/** Files the document in the target folder; a source folder given is left (a move). */
	@Override
	public void move(CMISFolder target, CMISFolder source)
	{
		target.addObject(this);
		if (source != null)
			source.removeObject(this);
	}

	@Override
	protected void addBaseTypeProperties(CmisPropertiesType props, CMISPropertyFilter filter)
	{
		CMISDocument pwc = isCheckedOut() ? getPrivateWorkingCopy() : null;
		CMISDocument released = getVersion(EnumReturnVersion.LATESTMAJOR);
		addProperty(props, filter, EnumPropertiesDocument.CMIS_IS_IMMUTABLE.value(), EnumPropertyType.BOOLEAN, Boolean.FALSE);
		addProperty(props, filter, EnumPropertiesDocument.CMIS_IS_LATEST_VERSION.value(), EnumPropertyType.BOOLEAN,
				Boolean.valueOf(isLatestVersion()));
		addProperty(props, filter, EnumPropertiesDocument.CMIS_IS_MAJOR_VERSION.value(), EnumPropertyType.BOOLEAN,
				Boolean.valueOf(isMajorVersion()));
		addProperty(props, filter, EnumPropertiesDocument.CMIS_IS_LATEST_MAJOR_VERSION.value(), EnumPropertyType.BOOLEAN,
				Boolean.valueOf(released != null && released.getIdObject().equals(getIdObject())));
		addProperty(props, filter, EnumPropertiesDocument.CMIS_VERSION_LABEL.value(), EnumPropertyType.STRING, getVersionLabel());
		addProperty(props, filter, EnumPropertiesDocument.CMIS_VERSION_SERIES_ID.value(), EnumPropertyType.ID, getVersionSeriesId());
		addProperty(props, filter, EnumPropertiesDocument.CMIS_IS_VERSION_SERIES_CHECKED_OUT.value(), EnumPropertyType.BOOLEAN,
				Boolean.valueOf(isCheckedOut()));
		addProperty(props, filter, EnumPropertiesDocument.CMIS_VERSION_SERIES_CHECKED_OUT_BY.value(), EnumPropertyType.STRING,
				pwc == null ? null : pwc.getCreator());
		addProperty(props, filter, EnumPropertiesDocument.CMIS_VERSION_SERIES_CHECKED_OUT_ID.value(), EnumPropertyType.ID,
				pwc == null ? null : pwc.getId());
		addProperty(props, filter, EnumPropertiesDocument.CMIS_CHECKIN_COMMENT.value(), EnumPropertyType.STRING, null);
		long length = getContentLength();
		addProperty(props, filter, EnumPropertiesDocument.CMIS_CONTENT_STREAM_LENGTH.value(), EnumPropertyType.INTEGER,
				length < 0 ? null : Long.valueOf(length));
		addProperty(props, filter, EnumPropertiesDocument.CMIS_CONTENT_STREAM_MIME_TYPE.value(), EnumPropertyType.STRING,
				hasContent() ? getContentMimeType() : null);
		addProperty(props, filter, EnumPropertiesDocument.CMIS_CONTENT_STREAM_FILE_NAME.value(), EnumPropertyType.STRING,
				getContentFileName());
		addProperty(props, filter, EnumPropertiesDocument.CMIS_CONTENT_STREAM_ID.value(), EnumPropertyType.ID, null);
	}

	@Override
	protected void addAllowableActions(CmisAllowableActionsType actions, int mask)
	{
		boolean read = allowed(mask, AccessRight.READ);
		boolean pwc = isPrivateWorkingCopy();
		boolean versioning = allowed(mask, AccessRight.MAJOR_VERSION) || allowed(mask, AccessRight.MINOR_VERSION);
		actions.setCanGetObjectParents(Boolean.valueOf(read));
		actions.setCanMoveObject(Boolean.valueOf(allowed(mask, AccessRight.WRITE)));
		actions.setCanAddObjectToFolder(Boolean.valueOf(read));
		actions.setCanRemoveObjectFromFolder(Boolean.valueOf(read));
		actions.setCanGetContentStream(Boolean.valueOf(hasContent() && allowed(mask, AccessRight.VIEW_CONTENT)));
		actions.setCanSetContentStream(Boolean.valueOf(pwc && allowed(mask, AccessRight.WRITE)));
		actions.setCanDeleteContentStream(Boolean.valueOf(pwc && hasContent() && allowed(mask, AccessRight.WRITE)));
		actions.setCanCheckOut(Boolean.valueOf(!isCheckedOut() && isLatestVersion() && versioning));
		// the checked-out version cancels too (through its working-copy link) when the working copy may be deleted
		CMISDocument workingCopy = getPrivateWorkingCopy();
		Integer pwcMask = workingCopy == null ? null : workingCopy.doc.getAccessAllowed();
		actions.setCanCancelCheckOut(Boolean.valueOf(pwcMask != null && allowed(pwcMask.intValue(), AccessRight.DELETE)));
		actions.setCanCheckIn(Boolean.valueOf(pwc && versioning));
		actions.setCanGetAllVersions(Boolean.valueOf(read));
		actions.setCanGetChildren(Boolean.FALSE);
		actions.setCanGetDescendants(Boolean.FALSE);
		actions.setCanGetFolderParent(Boolean.FALSE);
		actions.setCanGetFolderTree(Boolean.FALSE);
		actions.setCanCreateDocument(Boolean.FALSE);
		actions.setCanCreateFolder(Boolean.FALSE);
		actions.setCanDeleteTree(Boolean.FALSE);
	}
}
