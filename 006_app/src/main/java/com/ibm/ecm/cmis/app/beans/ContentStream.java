package com.ibm.ecm.cmis.app.beans;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.EnumResourceURI;
import com.ibm.ecm.cmis.app.datasource.ContentSource;
import com.ibm.ecm.cmis.app.servlet.HttpHeaderFieldParser;
import com.ibm.ecm.cmis.app.servlet.RangeValue;
import com.ibm.ecm.cmis.app.util.AtomUtil;
import com.ibm.ecm.cmis.constants.EnumCmisNoun;
import com.ibm.ecm.cmis.constants.EnumListMode;
import com.ibm.ecm.cmis.dal.CMISDocument;
import com.ibm.ecm.cmis.dal.CMISDomain;
import com.ibm.ecm.cmis.dal.CMISRepository;
import com.ibm.ecm.cmis.dal.CmisId;
import com.ibm.ecm.cmis.dal.util.ParsedObjectStream;
import com.ibm.ecm.cmis.exceptions.CMISRuntimeException;
import com.ibm.ecm.cmis.exceptions.ConstraintViolationException;
import com.ibm.ecm.cmis.exceptions.InvalidArgumentException;
import com.ibm.ecm.cmis.exceptions.ObjectNotFoundException;
import com.ibm.ecm.cmis.exceptions.OperationNotSupportedException;
import com.ibm.ecm.cmis.nls.MessageIds;
import com.ibm.ecm.cmis.util.CMISBootstrap;
import com.ibm.ecm.integration.common.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.messaging._200908.CmisContentStreamType;
import org.oasis_open.docs.ns.cmis.restatom._200908.EnumArguments;

/**
 * Renders the content from a source location in a HttpServletResponse.
 * 
 * @package com.ibm.ecm.cmis.app.beans
 */
public class ContentStream extends BaseCollection
{
	// Private class variables
	private static Log logger = LogFactory.getLog(ContentStream.class);

	/**
	 * Buffer size in bytes for every copy loop below; each read moves at most this many bytes.
	 */
	private static final int IS_BUF_SIZE = 2000;

	/**
	 * Static helper for parsing a path that is passed in
	 * 
	 * @param objectPath
	 *            needs to start with a "/" then the docid then an optional "/"
	 *            and then the content id
	 * @param rs
	 *            parsed request information
	 * @return parsedObjetPath or null if param objectPath is null
	 */
	public static ParsedObjectStream ParseStreamPath(String objectPath, CMISRequestInfo rs)
	{
		// Accepts "/docId/index" paths. "/abc/2" and "/abc/2/x" give docId "abc" and index 2.
		// "/abc" gives docId "abc" with the index from the "streamId" argument, or 0 when rs is
		// null or the argument is absent. A null path returns null.
		ParsedObjectStream returnVal = null;
		String docId = null;
		int streamId = 0;
		// get the defaut stream_ID, if exists
		int requestedStreamId = 0;
		if (rs != null)
		{
			// A non-numeric streamId argument throws NumberFormatException from Integer.valueOf.
			String streamIdStr = rs.getCMISArgumentAsString("streamId", false);
			if ((streamIdStr != null) && !streamIdStr.isEmpty())
				requestedStreamId = Integer.valueOf(streamIdStr);
		}

		// if there is a requested ObjectPath for the Stream
		// then process it and get the required Stream ID
		// else use the default from the RS
		if (objectPath != null)
		{
			returnVal = new ParsedObjectStream();
			// don't support parsing of forms that don't start with "/" for
			// now!
			if (objectPath.startsWith("/"))
			{
				String t = objectPath.substring(1);
				int nextSlash = t.indexOf("/");
				// nextSlash must be above 0, so "//x" skips this branch and docId becomes "/x"
				// with the slash kept.
				if (nextSlash > 0)
				{
					docId = t.substring(0, nextSlash);
					String tmp = t.substring(nextSlash + 1);
					nextSlash = tmp.indexOf("/");
					if (nextSlash > 0)
					{
						String streamString = tmp.substring(0, nextSlash);
						streamId = Integer.valueOf(streamString);
					}
					else
					{
						// An index of -1 is accepted here and later read as the first content
						// element. "/abc/" leaves an empty index string and throws
						// NumberFormatException.
						streamId = Integer.valueOf(tmp);
					}

				}
				else
				{
					docId = objectPath.substring(1);
					// use the default stream ID
					streamId = requestedStreamId;
				}
			}

			// docId is still null here when the path did not start with "/"; the index is then 0.
			CMISDomain domain = CMISBootstrap.getSingletonObject().getDomain();
			returnVal._id = domain.getCmisIdFromString(docId);
			returnVal._index = streamId;
		}

		return returnVal;
	}

	// private CmisId instance variables
	private CmisId _docId = null;
	private int contentElementIndex = 0;
	private CMISDocument _doc = null;
	private CmisContentStreamType contentStream;

	/**
	 * Constructor of ContentStream class. The constructor set the dataSource of
	 * the servlet to ContentSource and indicate that the servlet support the
	 * single media type.
	 * 
	 */
	public ContentStream()
	{
		// The flags below mark GET, PUT and DELETE as handled by this resource; POST is refused by
		// post().
		this.dataSource = new ContentSource();
		this.listMode = EnumListMode.SINGLE;
		this.cmisNoun = EnumCmisNoun.CONTENTSTREAM;
		this.resourceURI = EnumResourceURI.CONTENT_STREAM;

		this.methodGet = true;
		this.methodPut = true;
		this.methodPost = false;
		this.methodDelete = true;
	}

	/**
	 * Deletes the content element identified by the object path of the
	 * request.
	 */
	@Override
	public void delete(CMISRequestInfo rs, OutputStream output, HttpServletResponse response)
	{
		if (logger.isTraceEnabled())
			logger.trace("entry");

		this.rs = rs;
		urlBuilder = new CMISAPPURLBuilder(rs, this);

		String objectPath = rs.getObjectPath();
		// rs is passed as null, so the streamId argument is ignored and a bare "/docId" always
		// targets index 0.
		ParsedObjectStream parsed = ParseStreamPath(objectPath, null);

		if (parsed == null || parsed._id == null)
		{
			// bad Path exception handler
			throw new InvalidArgumentException(MessageIds.MessageIdEnum.INVALID_ARGUMENT_0, new Object[] {});
		}

		CMISRepository rep = dataSource.getRepository(rs.get_RepositoryId());

		CMISDocument doc = rep.getDocument(parsed._id, false, false);

		if (doc == null)
		{
			// an exception object should be returned.
			throw new ObjectNotFoundException(MessageIds.MessageIdEnum.OBJECT_NOT_FOUND_1,
					new Object[] { parsed._id });
		}

		// As in get and put, the "filter" index -1 stands for the first content element.
		doc.deleteContent((parsed._index == -1) ? 0 : parsed._index);

		// Set HTTP return code
		response.setStatus(HttpServletResponse.SC_NO_CONTENT);

		if (logger.isTraceEnabled())
			logger.trace("exit");
	}

	/**
	 * Extend base get to handle cmis:contentstream media types with actual
	 * content
	 * so they are streamed to the end user.
	 */
	@Override
	public void get(CMISRequestInfo rs, OutputStream output, HttpServletResponse response)
	{
		// Order matters: parseObjectPath fills _docId and contentElementIndex, which
		// getContentElement reads, and getContentElement also loads _doc, used for the header
		// dates.
		if (logger.isTraceEnabled())
			logger.trace("entry");

		// Workout the index of the content element
		parseObjectPath(rs);

		// Actual content element
		contentStream = getContentElement(rs);

		urlBuilder = new CMISAPPURLBuilder(rs, this);

		if (contentStream == null)
		{
			throw new ConstraintViolationException(
					MessageIds.MessageIdEnum.INVALID_CONTENT_ELEMENT_1, new Object[] {
							this.contentElementIndex });
		}

		String mimeType = null;
		if (contentStream != null)
		{
			mimeType = contentStream.getMimeType();
		}

		// Workout appropriate content type too
		setContentTypeFromAccept(rs.getHeaders(), response, mimeType);

		// Content length of stream
		long contentLength = 0;
		if (contentStream != null)
		{
			contentLength = contentStream.getLength().longValue();
		}

		// Process media range headers for partial content requests
		String rangeHeader = rs.getHeader("Range", false);
		RangeValue range = null;
		if (rangeHeader != null)
		{
			List<RangeValue> rangeValues = HttpHeaderFieldParser.parseRange(rangeHeader);
			if (rangeValues != null && (rangeValues.size() > 0))
			{
				// Get the first range value in the header
				range = rangeValues.get(0);
			}
		}

		// Date last modified/created
		Date modifiedDate = null;
		// _doc was loaded by getContentElement, which throws when it is null, so the creation date
		// below can be read directly.
		if (_doc != null)
		{
			modifiedDate = _doc.getDateModified();
		}

		// Render the attachment filename header value
		response.setHeader("Content-Disposition", buildContentDispositionHeader("attachment",
				contentStream.getFilename(), null, // language
				_doc.getDateCreated(), // creation-date
				modifiedDate, // modified-date
				contentLength, // size
				(!isInternetExplorer(rs.getHeaders())) // Only IE fails to support
																					// RFC5987
				));

		// Send back actual content
		if (contentStream != null && (contentStream instanceof CmisContentStreamType))
		{
			InputStream input = null;
			try
			{
				// Content-Disposition is already set before any byte is written, since headers
				// cannot change once output is committed.
				input = contentStream.getStream().getInputStream();

				pipeStream(input, output, range, contentLength, response);
			}
			catch (IOException e)
			{
				if (logger.isErrorEnabled())
				{
					logger.error(null, e);
				}
				throw new CMISRuntimeException(e);
			}
			finally
			{
				if (input != null)
				{
					try
					{
						input.close();
					}
					catch (IOException e)
					{
						if (logger.isErrorEnabled())
						{
							logger.error(null, e);
						}
					}
				}
			}

			if (logger.isTraceEnabled())
				logger.trace("exit");
		}
		else
		{
			throw new ObjectNotFoundException(MessageIds.MessageIdEnum.OBJECT_NOT_FOUND_1,
					new Object[] { _docId });
		}
	}

	/**
	 * Get the document identified by the _docId member variable of this class
	 * and store a local copy in _doc.
	 * 
	 * @param rs
	 *            Request state information of REST request
	 */
	private void getDocument(CMISRequestInfo rs)
	{
		// Only the id is checked here; a missing document leaves _doc null and callers throw
		// ObjectNotFoundException themselves.
		if (_docId == null)
		{
			throw new ObjectNotFoundException(MessageIds.MessageIdEnum.OBJECT_NOT_FOUND_1,
					new Object[] { _docId });
		}

		CMISRepository rep = dataSource.getRepository(rs.get_RepositoryId());

		if (rep == null)
		{
			// an exception object should be returned.
			throw new ObjectNotFoundException(MessageIds.MessageIdEnum.OBJECT_NOT_FOUND_1,
					new Object[] { rs.get_RepositoryId() });
		}

		_doc = rep.getDocument(_docId, false, false);
	}

	/**
	 * Retrieves actual stream of CMISProperties with the cmis element code
	 * specified for this media type.
	 * 
	 * @param rs
	 *            Request state information of REST request
	 * @return property typed to the correct cmis bean subclass.
	 */
	protected CmisContentStreamType getContentElement(CMISRequestInfo rs)
	{
		// Loads the document first, so _doc is current for the caller. Index -1 reads element 0;
		// an index out of range becomes ConstraintViolationException.
		getDocument(rs);

		if (_doc == null)
		{
			// an exception object should be returned.
			throw new ObjectNotFoundException(MessageIds.MessageIdEnum.OBJECT_NOT_FOUND_1,
					new Object[] { _docId });
		}

		// Call class model to get element
		contentStream = null;
		try
		{
			if (rs != null && rs.isDebug() && logger.isDebugEnabled())
				logger.debug("getContentElement index is " + this.contentElementIndex);

			if (this.contentElementIndex == -1)
			{
				contentStream = _doc.getContent(0);
			}
			else
			{
				contentStream = _doc.getContent(this.contentElementIndex);
			}

		}
		catch (IndexOutOfBoundsException ex)
		{
			// Return exception with HTTP 400 should be return rather than the
			// checked error.
			throw new ConstraintViolationException(MessageIds.MessageIdEnum.INVALID_CONTENT_ELEMENT_1,
					new Object[] { this.contentElementIndex });
		}
		return contentStream;
	}

	/**
	 * Returns the mime type corresponding to the request data. Used to set the
	 * response content type header.
	 * 
	 * @param rs
	 *            Request state information of REST request
	 * @return The mime type corresponding to the request data
	 */
	public String getMimeType(CMISRequestInfo rs)
	{

		// An already loaded content stream determines the mime type
		if (this.contentStream != null)
		{
			// Cached from an earlier get or put on this instance, so the request is not parsed
			// again.
			return this.contentStream.getMimeType();
		}

		// Only a request with properties loads the document to find its type; otherwise the
		// fallback is text/plain.
		if (rs.getProperties() != null)
		{
			if (rs.getProperties() == null)
			{
				throw new InvalidArgumentException(MessageIds.MessageIdEnum.INVALID_ARG_MISSING_ARG_1,
						new Object[] { "contentStream" });
			}

			this.parseObjectPath(rs);

			CmisContentStreamType element = getContentElement(rs);

			if (element == null)
			{
				throw new ConstraintViolationException(
						MessageIds.MessageIdEnum.INVALID_CONTENT_ELEMENT_1, new Object[] {
								this.contentElementIndex });
			}
			return element.getMimeType();
		}
		else
		{
			// return "text/plain" as a default
			return "text/plain";
		}
	}

	/**
	 * overrides getSelfUrl of base class for multi-content support points to
	 * "filter" content stream ../-1
	 * 
	 * @return collection url plus special filter of /-1
	 */
	@Override
	public String getSelfUrl()
	{
		// Index -1 is the filter for the first content element, so this link resolves to element
		// 0.
		return this.urlBuilder.getUrlCollection() +  "/-1";
	}

	private void parseObjectPath(CMISRequestInfo rs)
	{
		String objectPath = null;

		objectPath = rs.getObjectPath();

		ParsedObjectStream parsed = ContentStream.ParseStreamPath(objectPath, rs);

		// A null path leaves _docId and contentElementIndex at the values from the previous call.
		if (parsed != null)
		{
			this._docId = parsed._id;
			this.contentElementIndex = parsed._index;
		}
	}

	/**
	 * Pipes a stream from one stream to another.
	 * 
	 * @param input
	 *            Source stream to read from
	 * @param output
	 *            Target stream to write too
	 * @param range
	 *            optional rage of data to read or write
	 * @param contentLength
	 *            length of content in bytes if known
	 * @param response
	 *            status code of service overrridden if partial content request.
	 */
	protected void pipeStream(InputStream input, OutputStream output, RangeValue range,
			long contentLength, HttpServletResponse response)
	{
		try
		{
			// Assume OK response!
			int returnCode = HttpServletResponse.SC_OK;
			// A range covering the whole content is handled like no range: full body and status
			// 200.
			if (range != null && !(range.isFullRange(contentLength)))
			{
				// Check if range satisfiable
				if (!(range.isRangeSatisfiable(contentLength)))
				{ // Response must be 416 Request Range Not Satisfiable
					// in Content-Range : bytes */* format
					String contentRange = "bytes */" + contentLength;
					// Add header
					response.setHeader("Content-Range", contentRange);
					returnCode = HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE;
				}
				else
				{
					// Found either all pos params or either a set of start,
					// end
					// or the whole value (e.g. -500)
					long firstPos = range.getStartPos();
					long lastPos = range.getEndPos();
					long len = 0;
					if (firstPos >= 0)
					{
						if (lastPos >= 0)
						{
							// Bounds are inclusive: bytes=0-499 gives len 500. len is taken before
							// the end is clamped, so on 300 bytes of content the header reads
							// 0-299 while len stays 500; copying stops at end of stream.
							len = (lastPos - firstPos) + 1;
							if (lastPos >= contentLength)
							{
								lastPos = contentLength - 1;
							}
						}
						else
						{
							// last pos is really length
							len = lastPos;
							// A negative end makes len negative, which the four-argument
							// pipeStream treats as copy to end of stream; the header then reports
							// up to contentLength - 1.
							lastPos = contentLength - 1;
						}
					}
					else
					{
						// first pos is really last n bytes count
						if (lastPos >= 0)
						{
							// Suffix range: 500 on 1000 bytes gives firstPos 500, len 500 and
							// header "bytes 500-999/1000". A suffix longer than the content starts
							// at 0 but len keeps the requested count.
							firstPos = contentLength - lastPos;
							// check within bounds of content
							firstPos = (firstPos < 0) ? 0 : firstPos;
							len = lastPos;
							lastPos = contentLength - 1;
						}
						else
						{
							// A range uri "-" no params so return 1st whole
							// content.
							pipeStream(input, output);
						}
					}
					// len is still 0 in the both-negative case, which was already copied in full;
					// no Content-Range is sent and the status stays 200.
					if (len != 0)
					{
						// Content range is from x to y of z bytes; it and the status are set
						// before any byte is written, since they cannot change once output is
						// committed.
						String contentRange = "bytes " + firstPos
								+ "-" + lastPos + "/" + contentLength;
						// Add header
						response.setHeader("Content-Range", contentRange);
						response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
						// false means the offset could not be fully skipped or len was 0; either
						// way nothing was written and the reply is 416.
						boolean res = pipeStream(input, output, firstPos, len);
						if (res)
						{
							returnCode = HttpServletResponse.SC_PARTIAL_CONTENT;
						}
						else
						{
							// Need to return 416, the offset was larger than the size of the
							// stream
							contentRange = "bytes */"
									+ contentLength;
							// Add header
							response.setHeader("Content-Range", contentRange);
							returnCode = HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE;
						}
					}
				}
			}
			else
			{
				// Range is null - do as - normal & just pipe response
				pipeStream(input, output);
			}
			response.setStatus(returnCode);
		}
		catch (IOException e)
		{
			// I/O failures surface here as CMISRuntimeException, unlike get, which only logs them.
			throw new CMISRuntimeException(e);
		}
	}

	/**
	 * Pipes a stream from one stream to another.
	 * 
	 * @param input
	 *            Source stream to read from
	 * @param output
	 *            Target stream to write too
	 * @throws IOException
	 */
	private void pipeStream(InputStream input, OutputStream output) throws IOException
	{
		// Read from input to output stream til no more data read
		int bytesRead = 0;
		// Copies until read returns -1 at end of stream; memory use stays at one buffer whatever
		// the content size.
		byte[] buffer = new byte[IS_BUF_SIZE];
		bytesRead = input.read(buffer);
		while (bytesRead > 0)
		{
			output.write(buffer, 0, bytesRead);
			bytesRead = input.read(buffer);
		}
	}

	/**
	 * Pipes a stream from one stream to another specifying offset and length to
	 * read and
	 * write.
	 * 
	 * @param input
	 *            Source stream to read from
	 * @param output
	 *            Target stream to write too
	 * @param offset
	 *            Offset in source stream to read from
	 * @param len
	 *            Number of bytes to write, negative to read till the end
	 * @throws IOException
	 */
	private boolean pipeStream(InputStream input, OutputStream output, long offset, long len)
			throws IOException
	{
		// Did we succeed?
		boolean ret = true;

		// First skip up to offset
		long bytesSkipped = input.skip(offset);

		// if the offset is greater than the number of bytes in the input stream return false
		// which will return 416 - a valid return code
		if (bytesSkipped != offset)
		{
			// InputStream.skip may skip fewer bytes than asked; any shortfall, at end of stream or
			// not, is reported as false.
			ret = false;
		}
		else
		{
			if (len > 0)
			{
				// Read data but at most len bytes
				int bytesRead = 0;
				byte[] buffer = new byte[IS_BUF_SIZE];

				// How many bytes do we still have to read...
				long bytesRemaining = len;

				bytesRead = input.read(buffer);
				while (bytesRead > 0)
				{
					// With len 4500 and 2000-byte reads this writes 2000, 2000, then 500 of the
					// third read; bytesRemaining then drops below zero and the loop stops.
					if (bytesRemaining >= bytesRead)
					{
						output.write(buffer, 0, bytesRead);
					}
					else
					{
						// Only write up till len bytes
						output.write(buffer, 0, (int) bytesRemaining);
					}
					bytesRemaining -= bytesRead;

					if (bytesRemaining <= 0)
					{
						break;
					}
					bytesRead = input.read(buffer);
				}
			}
			else
			{
				// len 0 is rejected; a negative len copies to end of stream.
				if (len < 0)
				{
					// No range end position then read till end regardless
					pipeStream(input, output);
				}
				else
				{
					// Bad argument in range
					ret = false;
				}
			}
		}
		return ret;
	};

	/**
	 * Extend base put to add new element to media type with new actual
	 * content.
	 */
	@Override
	public void put(CMISRequestInfo rs, InputStream putData, OutputStream output,
			HttpServletResponse response)
	{
		if (logger.isTraceEnabled())
			logger.trace("entry");

		this.rs = rs;
		urlBuilder = new CMISAPPURLBuilder(rs, this);

		String filename, contentType;
		boolean overwriteFlag;
		int length;

		Map headers = rs.getHeaders();

		// Determine filename of content element
		String disposition = (String) headers.get("Content-Disposition");
		filename = "";
		if ((disposition == null) || (disposition.length() == 0))
		{
		}
		else
		{
			// Each ';' segment containing "filename" replaces the value, so the last one wins.
			// The value after '=' is trimmed and surrounding quotes removed, so "attachment;
			// filename=a.txt" and "attachment;filename=\"a.txt\"" both yield "a.txt".
			String[] values = disposition.split(";");
			for (int i = 0; i < values.length; i++)
			{
				if (values[i].indexOf("filename") != -1)
				{
					String value = values[i].trim();
					filename = value.substring(value.indexOf('=') + 1).trim();
					if (filename.length() > 1 && filename.startsWith("\"") && filename.endsWith("\""))
						filename = filename.substring(1, filename.length() - 1);
				}
			}
		}

		// Determine mimetype of content element
		contentType = (String) headers.get("Content-Type");
		String Slug = (String) headers.get("Slug");
		String lengthHeader = (String) headers.get("Content-Length");
		length = 0;

		// An absent or empty disposition filename falls back to the Slug header, which may itself
		// be null.
		if (filename == null || filename.length() == 0)
		{
			filename = Slug;
		}
		// Handle overwrite flag
		String overwriteFlagStr = rs.getCMISArgumentAsString(
				EnumArguments.OVERWRITE_FLAG.value(), false);

		// Overwrite defaults to true when the argument is absent or empty; any value other than
		// "true", in any case, gives false.
		overwriteFlag = (overwriteFlagStr != null && overwriteFlagStr.length() != 0) ? Boolean
				.valueOf(overwriteFlagStr).booleanValue() : true;

		if (lengthHeader != null)
		{
			// An absent Content-Length leaves length 0; a non-numeric value or one beyond int
			// range throws NumberFormatException.
			length = Integer.valueOf(lengthHeader);
		}

		// Parse out _docId from path
		parseObjectPath(rs);

		// Retrieve document bean
		getDocument(rs);

		if (_doc == null)
		{
			// an exception object should be returned.
			throw new ObjectNotFoundException(MessageIds.MessageIdEnum.OBJECT_NOT_FOUND_1,
					new Object[] { _docId });
		}

		// Extract content stream from document
		this.contentStream = AtomUtil.createContentStreamType(putData, filename, contentType,
				length);

		// The "filter" index -1 stands for the first content element
		if (this.contentElementIndex == -1) 
				this.contentElementIndex = 0;
		// Index -1 has already been mapped to 0, so the stored element and the Location URL both
		// use the real index.
		_doc.setContent(this.contentStream, this.contentElementIndex, overwriteFlag);

		// Set status/location header
		String locationUrl = urlBuilder.getUrlCollection() + '/' + this.contentElementIndex;

		// Both headers point to the element just written, e.g. the collection URL plus "/0".
		response.addHeader("Location", locationUrl);
		response.addHeader("Content-Location", locationUrl);
		response.setStatus(HttpServletResponse.SC_CREATED);

		if (logger.isTraceEnabled())
			logger.trace("exit");
	}

	// Private class variables
	private static final String RFC5987_PREFIX = "UTF-8'";

	/**
	 * Generates an Content-Disposition header value in a RFC5987/RFC2231 & RFC
	 * 822 compatible format.
	 * The generated header is of the following format:
	 * Content-disposition: [inline/attachment]; filename=[filename] or filename*=UTF-8'[lang]'[encoded filename];
	 * size=[size]; creation-date=[d MMM yyyy HH:mm:ss Z]; modification-date=[d MMM yyyy HH:mm:ss Z];
	 * 
	 * @param disposition
	 *            'attachment' or 'inline'
	 * @param fileName
	 *            Name of file it is optional
	 * @param language
	 *            language tag of |filename|
	 * @param created
	 *            Java Date Time Object, possibly null.
	 * @param modified
	 *            Java Date Time Object, possibly null.
	 * @param size
	 *            in bytes or negative to not include size parameter.
	 * @param isStrict
	 *            true to use the RFC5987 syntax for non-ascii file names,
	 *            false for clients such as Internet Explorer that don't
	 *            support it.
	 * @return Content-Disposition HTTP header.
	 */
	protected static String buildContentDispositionHeader(String disposition, String fileName,
			String language, Date created, Date modified, long size, boolean isStrict)
	{
		// A new SimpleDateFormat per call, since that class is not thread-safe and this method is
		// static.
		DateFormat RFC822_DATE_FORMAT = new SimpleDateFormat(
				"d MMM yyyy HH:mm:ss Z", Locale.ENGLISH); // Example "29 Nov 2007 09:13:15 -0500"

		// If the filename is non-ascii/latin1 characters then RFC5987 syntax
		// otherwise return the simpler RFC2231 syntax
		StringBuffer headerBuf = new StringBuffer(100);

		// A null disposition falls back to "attachment".
		if (disposition != null)
		{
			headerBuf.append(disposition);
			headerBuf.append(';');
		}
		else
		{
			headerBuf.append("attachment");
			headerBuf.append(';');
		}

		// add the simple filename only if not absent
		if (fileName != null)
		{
			// Split off the file extension so that it is kept unencoded at the end
			String fileExt = "";
			int dotPos = fileName.lastIndexOf('.');
			// dotPos > 0 keeps a leading-dot name such as ".profile" whole. "report.pdf" splits
			// into "report" and ".pdf", and only "report" is encoded.
			if (dotPos > 0)
			{
				fileExt = fileName.substring(dotPos);
				fileName = fileName.substring(0, dotPos);
			}

			//
			// Calculate if fileName on wire is different than fileName fed in.
			//
			StringBuffer encBuf = new StringBuffer();
			// The return value is taken as whether the base name is all ASCII; encBuf receives the
			// encoded form.
			boolean isASCII = StringUtil.encodeUTF8(fileName, encBuf);

			// Non-strict clients get the raw name only when there is no extension; a name with an
			// extension is always sent encoded.
			String encodedFileName = ((!isStrict) && (fileExt.length() <= 0)) ? fileName : encBuf
					.toString();

			StringBuffer fnameBuf = new StringBuffer(100);
			// Strict non-ASCII names get the "UTF-8'lang'" prefix, e.g. UTF-8''<encoded>.pdf when
			// no language is given.
			if ((!isASCII) && isStrict)
			{
				fnameBuf.append(RFC5987_PREFIX);
				if (language != null)
				{
					fnameBuf.append(language);
				}
				fnameBuf.append("'");
			}

			// add the encodedFileName to fnameBuf and than fileExt at the end.
			fnameBuf.append(encodedFileName);
			fnameBuf.append(fileExt);

			// Append word filename* with '*' if there is non-ascii characters
			// within encodedFilename
			if ((!isASCII) && isStrict)
			{
				headerBuf.append(" filename*=");
			}
			else
			{
				// opti to use just filename= if no UTF-8 chars were present
				headerBuf.append(" filename=");
			}

			headerBuf.append(fnameBuf.toString());
			headerBuf.append(';');
		}

		// For an ASCII name the result reads "attachment; filename=report.pdf; size=1024;
		// creation-date=...;" with every parameter ending in ';'. A negative size omits the
		// parameter.
		if (size >= 0)
		{
			headerBuf.append(' ');
			headerBuf.append("size=");
			headerBuf.append(size);
			headerBuf.append(';');
		}

		if (created != null)
		{
			headerBuf.append(' ');
			headerBuf.append("creation-date=");
			headerBuf.append(RFC822_DATE_FORMAT.format(created));
			headerBuf.append(';');
		}

		if (modified != null)
		{
			headerBuf.append(' ');
			headerBuf.append("modification-date=");
			headerBuf.append(RFC822_DATE_FORMAT.format(modified));
			headerBuf.append(';');
		}

		if (logger.isDebugEnabled())
		{
			logger.debug(disposition + ' ' + fileName + ' ' + isStrict + ' ' + headerBuf.toString());
		}
		return headerBuf.toString();
	}

	/**
	 * 
	 * @param headers HTTP request headers
	 * @return true if client is MSIE Internet Explorer Browser.
	 */
	protected static boolean isInternetExplorer(Map headers)
	{
		boolean result = false;
		String client = (String) headers.get("User-Agent");
		if (client != null)
		{
			final String MSIEMark = "msie"; // Mark found in Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;

			// Lower-casing with Locale.ENGLISH keeps 'I' mapping to 'i' under locales such as
			// Turkish, so the "msie" match does not depend on the server locale.
			client = client.toLowerCase(Locale.ENGLISH);
			if (client.indexOf(MSIEMark) != -1)
			{
				result = true;
			}
		}
		return result;
	}

	/**
	 * Not implemented as can't post a content stream no end point should exist.
	 */
	@Override
	public void post(CMISRequestInfo rs, InputStream postData, OutputStream output,
			HttpServletResponse response)
	{
		// Always refused; content is written only through PUT.
		throw new OperationNotSupportedException(
				MessageIds.MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, new Object[] { "POST" });
	}

}
