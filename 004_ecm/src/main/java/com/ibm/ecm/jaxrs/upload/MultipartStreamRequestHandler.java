/*
 * Parses a multipart request as a stream: form fields that come before the first file part are
 * read into memory, and the first file part becomes a stream-backed FormFileStream while the rest
 * of the body stays unread. An optional request header lists the uploaded files (id, name, type)
 * as URL-encoded JSON. The file iterator uses that list to create placeholder entries for the
 * files after the first. Each placeholder pulls its part from the shared FileUpload iterator only
 * when its stream is first read. Because the multipart body is sequential, these placeholders must
 * be read in list order, and form fields that appear after the first file are skipped.
 */
package com.ibm.ecm.jaxrs.upload;

import com.ibm.ecm.jaxrs.SystemProperties;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItemHeaders;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class MultipartStreamRequestHandler implements MultipartRequestHandler {
	/**
	 * Header whose value is the URL-encoded JSON array of uploaded files that getUploadedFiles
	 * reads.
	 */
	static final String HEADER_UPLOAD_STREAMABLE_FILES = "Navigator-Upload-Streamable-Files";

	/**
	 * Keeps every value of a field in arrival order; allElements holds both text and file entries
	 * by field name, so a text field and a file with the same name replace each other there.
	 */
	private Hashtable<String, String[]> textElements = new Hashtable<String, String[]>();
	private Hashtable<String, FormFile> fileElements = new Hashtable<String, FormFile>();
	private Hashtable<String, Object> allElements = new Hashtable<String, Object>();
	/**
	 * Stays null when the request has no file part, so getFileIterator can return null.
	 */
	private FileItemStreamIterator fileIterator;

	@Override
	public void handleRequest(HttpServletRequest request) throws ServletException {
		handleRequest(request, new ServletFileUpload());
	}

	/**
	 * Package-visible overload that lets a caller supply the ServletFileUpload parser.
	 */
	void handleRequest(HttpServletRequest request, ServletFileUpload fileUpload) throws ServletException {
		final String methodName = "handleRequest";
		Logger.logEntry(this, methodName, request);

		SystemProperties props = SystemProperties.singleton();
		fileUpload.setFileCountMax(props.fileCountMax());
		fileUpload.setHeaderEncoding(StandardCharsets.UTF_8.name());

		List<UploadedFile> files = getUploadedFiles(request);

		try {
			FileItemIterator i = fileUpload.getItemIterator(request);

			while (i.hasNext()) {
				FileItemStream item = i.next();

				if (!item.isFormField()) {
					Logger.logDebug(this, methodName, "itemName: {0}, itemContentType: {1}", item.getName(),
							item.getContentType());

					// The loop breaks here so the remaining parts stay unread on i, which the
					// iterator takes over; advancing i here would consume the first file's
					// content.
					fileIterator = new FileItemStreamIterator(i, processUploadedFile(item), files);
					break;
				} else {
					processFormField(request, item);
				}
			}
		} catch (FileUploadBase.SizeLimitExceededException | FileUploadBase.FileSizeLimitExceededException e) {
			// This flag lets callers tell size-limit failures apart from other parse errors.
			request.setAttribute("com.ibm.ecm.jaxrs.upload.MaxLengthExceeded", Boolean.TRUE);
			Logger.logError(this, methodName, request, e);
			throw new ServletException(e);
		} catch (FileUploadException | IOException e) {
			Logger.logError(this, methodName, request, e);
			throw new ServletException(e);
		} finally {
			Logger.logExit(this, methodName, request);
		}
	}

	private List<UploadedFile> getUploadedFiles(HttpServletRequest request) {
		List<UploadedFile> files = new ArrayList<>();

		String header = request.getHeader(HEADER_UPLOAD_STREAMABLE_FILES);

		if (header == null || header.isEmpty()) {
			Logger.logDebug(this, "getUploadedFiles", "uploaded files header not found");
			return files;
		}

		try {
			// Anything other than a JSON array of objects fails a cast and lands in the catch
			// below.
			JSONArray json = (JSONArray) JSON.parse(URLDecoder.decode(header, StandardCharsets.UTF_8.name()));

			files = ((java.util.List<Object>) json).stream().map(i -> {
				JSONObject f = (JSONObject) i;
				// UploadedFile throws when the id or name is missing, so one bad entry aborts the
				// whole mapping and files keeps the empty list from above.
				return new UploadedFile((String) f.get("id"), (String) f.get("name"), (String) f.get("type"));
			}).collect(Collectors.toList());

			Logger.logDebug(this, "getUploadedFiles", "uploaded files: {0}", files);
		} catch (Exception e) {
			// On any failure only the first file part is streamed, because the iterator then has
			// no deferred entries.
			Logger.logWarning(this, "getUploadedFiles", "failed get uploaded files: {0}", e);
		}

		return files;
	}

	private void processFormField(HttpServletRequest request, FileItemStream item) {
		String fieldName = item.getFieldName();

		// The value stays an empty string when reading the part fails.
		String fieldValue = "";
		try {
			fieldValue = readString(item.openStream());
		} catch (Exception e) {
			Logger.logError(this, "processFormField", e, "failed to read string");
		}

		// Mirroring the field into the wrapper lets later getParameter calls on the request see
		// it.
		if (request instanceof DefaultHttpServletRequestWrapper) {
			((DefaultHttpServletRequestWrapper) request).setParameter(fieldName, fieldValue);
		}

		// A repeated name grows the array by one: a second value "b" for a field turns ["a"] into
		// ["a","b"].
		String[] textValues = textElements.get(fieldName);
		if (textValues != null) {
			// Add new text value to the array
			String[] newTextValues = new String[textValues.length + 1];
			System.arraycopy(textValues, 0, newTextValues, 0, textValues.length);
			newTextValues[textValues.length] = fieldValue;
			textValues = newTextValues;
		} else {
			textValues = new String[1];
			textValues[0] = fieldValue;
		}

		textElements.put(fieldName, textValues);
		allElements.put(fieldName, textValues);
	}

	private String readString(InputStream inputStream) throws IOException {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int l;

		while ((l = inputStream.read(buffer)) != -1) {
			result.write(buffer, 0, l);
		}

		// Bytes are decoded as UTF-8 whatever charset the part declares.
		return result.toString(StandardCharsets.UTF_8.name());
	}

	private FormFileStream processUploadedFile(FileItemStream fileItem) {
		FormFileStream file = new FormFileStream(fileItem);
		fileElements.put(fileItem.getFieldName(), file);
		allElements.put(fileItem.getFieldName(), file);
		return file;
	}

	@Override
	public Hashtable<String, String[]> getTextElements() {
		return textElements;
	}

	@Override
	public Hashtable<String, FormFile> getFileElements() {
		return fileElements;
	}

	@Override
	public Hashtable<String, Object> getAllElements() {
		return allElements;
	}

	@Override
	public Iterator<FormFile> getFileIterator() {
		return fileIterator;
	}

	@Override
	public boolean isFileStreamed() {
		return true;
	}

	@Override
	public void rollback() {
		// Destroys every registered file; finish calls this too, so files are never kept past the
		// request.
		fileElements.forEach((n, f) -> f.destroy());
	}

	@Override
	public void finish() {
		rollback();
	}

	/**
	 * One header entry; id and name are required, while type may be null.
	 */
	private class UploadedFile {
		private String id;
		private String name;
		private String type;

		private UploadedFile(String id, String name, String type) {
			this.id = id;
			this.name = name;
			this.type = type;

			if (id == null || id.isEmpty() || name == null || name.isEmpty())
				throw new IllegalArgumentException("Missing required file info: " + toString());
		}

		@Override
		public String toString() {
			return "{id:" + id + ",name:" + name + ",type:" + type + "}";
		}
	}

	/**
	 * Hands out files in header order: first the part already found, then the deferred ones.
	 */
	private class FileItemStreamIterator implements Iterator<FormFile> {
		private FileItemIterator iterator;
		private List<UploadedFile> files;
		/**
		 * Index of the only deferred file allowed to pull a part next; it starts at 1 because
		 * index 0 is the first file.
		 */
		private int nextDeferredItemIndex;
		private Iterator<FormFileStream> deferredIterator;

		private FileItemStreamIterator(FileItemIterator iterator, FormFileStream firstFile,
				List<UploadedFile> files) {
			this.iterator = iterator;
			this.files = files;
			this.nextDeferredItemIndex = 1;

			prepareDeferredIterator(firstFile);
		}

		private void prepareDeferredIterator(FormFileStream firstFile) {
			List<FormFileStream> deferredItems = new ArrayList<>();
			deferredItems.add(firstFile);

			// The loop starts at 1 because header entry 0 matches firstFile; an empty or one-entry
			// list yields just firstFile.
			for (int i = 1; i < files.size(); i++) {
				deferredItems.add(new FormFileStream(new DeferredFileItemStream(this, i, files.get(i))));
			}

			deferredIterator = deferredItems.iterator();
		}

		@Override
		public boolean hasNext() {
			return deferredIterator.hasNext();
		}

		@Override
		public FormFileStream next() {
			return deferredIterator.next();
		}

		/**
		 * The requested index must equal nextDeferredItemIndex: if file 1 has not been fetched
		 * yet, reading file 2 throws. This method advances the shared iterator past form fields to
		 * the next file part.
		 */
		private FileItemStream nextFileItem(int index) {
			if (nextDeferredItemIndex != index)
				throw new IllegalArgumentException("Iterator index out of bounds; next index: " + nextDeferredItemIndex
						+ ", requested index: " + index);

			try {
				FileItemStream item;
				do {
					if (!iterator.hasNext()) {
						throw new IllegalArgumentException("Next file item not found");
					}

					item = iterator.next();
				} while (item.isFormField());
				nextDeferredItemIndex++;

				return item;
			} catch (Exception e) {
				throw new RuntimeException("Failed to get the next file item", e);
			}
		}
	}

	/**
	 * Stands in for a part not yet reached; until it is fetched, its name, type and field name
	 * come from the header entry.
	 */
	private class DeferredFileItemStream implements FileItemStream {
		private FileItemStreamIterator iterator;
		private int index;
		private UploadedFile file;
		private FileItemStream item;
		private InputStream inputStream;

		private DeferredFileItemStream(FileItemStreamIterator iterator, int index, UploadedFile file) {
			this.iterator = iterator;
			this.index = index;
			this.file = file;

			inputStream = new DeferredInputStream(this);
		}

		/**
		 * The first call fetches the real part and registers a new FormFileStream for it, so
		 * rollback destroys it; item is set beforehand so the entry is keyed by the part's own
		 * field name.
		 */
		private FileItemStream get() {
			if (item == null) {
				item = iterator.nextFileItem(index);
				try {
					processUploadedFile(this).getInputStream();
				} catch (IOException e) {
					throw new RuntimeException("Failed to process next file item", e);
				}
			}

			return item;
		}

		@Override
		public FileItemHeaders getHeaders() {
			// Headers stay null until the part has been fetched.
			return item == null ? null : item.getHeaders();
		}

		@Override
		public void setHeaders(FileItemHeaders headers) {
			if (item != null)
				item.setHeaders(headers);
		}

		@Override
		public InputStream openStream() throws IOException {
			// Returns the lazy stream made in the constructor, so opening it does not advance
			// multipart parsing.
			return inputStream;
		}

		@Override
		public String getContentType() {
			return item == null ? file.type : item.getContentType();
		}

		@Override
		public String getName() {
			return item == null ? file.name : item.getName();
		}

		@Override
		public String getFieldName() {
			return item == null ? file.id : item.getFieldName();
		}

		@Override
		public boolean isFormField() {
			return item != null && item.isFormField();
		}
	}

	/**
	 * Only the single-byte read is overridden; InputStream's bulk reads call it repeatedly, so any
	 * read triggers the fetch.
	 */
	private class DeferredInputStream extends InputStream {
		private DeferredFileItemStream item;
		private InputStream inputStream;

		DeferredInputStream(DeferredFileItemStream item) {
			this.item = item;
		}

		@Override
		public int read() throws IOException {
			return openInputStream().read();
		}

		/**
		 * The first read calls item.get(), which pulls the part and opens its real stream.
		 */
		private InputStream openInputStream() throws IOException {
			if (inputStream == null) {
				inputStream = item.get().openStream();
			}

			return inputStream;
		}

		@Override
		public void close() throws IOException {
			// Closing before any read does nothing and does not fetch the part.
			if (inputStream != null)
				inputStream.close();
		}
	}
}
