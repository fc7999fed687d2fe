/*
 * Streams a page image to the servlet response, either from a stream handed to the constructor or
 * from a WTM connection. For connection reads, the wtmAPI name picks the path: JPEG requests are
 * sent scaled (thumbnails) or as-is, "GetFile" requests pass a TIFF through, and all others are
 * converted from TIFF to PNG. The JPEG and PNG paths also write the bytes to a local store under
 * the web app's root and imageId before sending them. Responses may be cached by the client for
 * two hours.
 */
package com.ibm.ecm.datacap.web.pluginservice;

import com.ibm.ecm.datacap.web.DatacapException;
import com.ibm.ecm.datacap.web.logger.DCLoggerManager;
import com.ibm.ecm.datacap.web.resources.DCMessage;
import com.ibm.ecm.datacap.web.resources.DCMessage.MessageType;
import com.ibm.ecm.datacap.web.util.BatchImageConverter;
import com.ibm.ecm.datacap.web.util.BatchImageLocalManager;
import com.ibm.ecm.extension.PluginLogger;
import com.ibm.ecm.extension.datacap.wtm.wrapper.WTMConnectionCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WTMImageCallback extends WTMConnectionCallback {

    PluginLogger logger = DCLoggerManager.getLogger();
    
	private HttpServletResponse response;

	private HttpServletRequest request;
	
	/**
	 * Set only by the first constructor; a non-null value makes execute skip the connection and
	 * stream it directly.
	 */
	private InputStream cachedImageInputStream;

	private String imageId;
	
	private boolean thumbnail;

	private String wtmAPI;

	/**
	 * For already-stored images: request, imageId and wtmAPI stay unset, and only the cache branch
	 * runs, which needs just the response.
	 */
	public WTMImageCallback(HttpServletResponse response, InputStream inputStream){
		this.response = response;
		this.cachedImageInputStream = inputStream;
	}

	public WTMImageCallback(HttpServletRequest request,
			HttpServletResponse response, String wtmAPI, boolean thumbnail, String imageId) {
		this.response = response;
		this.request = request;
		this.thumbnail = thumbnail;
		this.imageId = imageId;
		this.wtmAPI = wtmAPI;
	}

	@Override
	public void execute() throws DatacapException {
		String methodName = "execute";
		logger.logEntry(this, methodName);
		long startTime = System.currentTimeMillis();
		try {
			// Each connection branch replaces this content type; the cache branch keeps
			// "text/json".
			response.setContentType("text/json");
			// 7200 seconds is two hours.
			final int age = 7200;
			response.setHeader("Cache-Control", "max-age=" + age);
			if (this.cachedImageInputStream == null){			
					// Defaults are 0, 0 and 1.0. They stay in effect for non-thumbnail requests
					// and for missing or unparsable parameters, e.g. displayableWidth=abc leaves
					// width 0 because the exception is swallowed.
					int displayableWidth = 0;
					int displayableHeight = 0;
					float scale = 1.0f;
	
					if (thumbnail) {
						String displayableWidthString = request
								.getParameter("displayableWidth");
						String displayableHeightString = request
								.getParameter("displayableHeight");
						String scaleString = request.getParameter("scale");
	
						if (displayableWidthString != null) {
							try {
								displayableWidth = Integer
										.valueOf(displayableWidthString);
							} catch (Exception ex) {
							}
						}
						if (displayableHeightString != null) {
							try {
								displayableHeight = Integer
										.valueOf(displayableHeightString);
							} catch (Exception ex) {
	
							}
						}
						if (scaleString == null) {
							scaleString = "1.0";
						}
						try {
							scale = Float.parseFloat(scaleString);
						} catch (Exception ex) {
	
						}
					}
					// Matched by substring, so any API name containing "GetJPGImageFile" takes the
					// JPEG path.
					if (-1 != wtmAPI.indexOf("GetJPGImageFile")) {
						response.setContentType("image/jpeg");
						if (thumbnail) {
							saveImageCacheAndWriteForScale(connection.getInputStream(),
									"image/jpeg",
								connection.getContentLength(), scale, displayableWidth,
								displayableHeight);
						} else {
							saveImageCacheAndWrite(connection.getInputStream());
						}
					}else if (-1 != wtmAPI.indexOf("GetFile")) {
						// The TIFF bytes are copied unchanged and are not stored locally.
						response.setContentType("image/tif");
						writeDirect(connection.getInputStream());
					} else {
						// Any other API is treated as returning TIFF. It is converted to PNG with
						// the same scale and bounds, stored under imageId and sent.
						response.setContentType("image/png");
						writeConvertingTif(connection.getInputStream(),
								"image/tif",
								connection.getContentLength(), scale,
								displayableWidth, displayableHeight);
					}
				}else {
					processForImageInCache();
				}
			} catch (Exception ex) {
				// Every failure is reported as the single image-conversion message, whichever step
				// failed.
				this.logger.logError(this, "execute()", "convert tif to png occurred error, cause "+ ex.getCause());
				DCMessage msg = DCMessage.getDCMessage("DC_WTM_IMAGE_CONVERT_ERROR",
					MessageType.ERROR, null);

			throw new DatacapException(msg, ex);
		}
		logger.logPerf(this, methodName, new Date(System.currentTimeMillis() - startTime));
		logger.logExit(this, methodName);
	}
	
	private void processForImageInCache() throws Exception {
			writeDirect(this.cachedImageInputStream);	
	}

	/**
	 * The converter returns the scaled image fully in memory. That buffer is written to the local
	 * store and then sent, so the stored and sent bytes are the same.
	 */
	private void saveImageCacheAndWriteForScale(final InputStream inputStream
			, final String contentType, final int contentLength
			, float scale, int displayableWidth, int displayableHeight) throws Exception {
		final ServletOutputStream servletOutputStream = response
				.getOutputStream();

		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BatchImageConverter bic = new BatchImageConverter();
		baos = bic.getImageContent(inputStream, contentType,
				contentLength, scale, displayableWidth,
				displayableHeight);
		
		BatchImageLocalManager.writeImageContentToLocal(request.getSession()
				.getServletContext().getRealPath("/"), imageId, baos);
		servletOutputStream.write(baos.toByteArray());
		servletOutputStream.flush();
	}

	/**
	 * Same flow as the scaled JPEG path; "image/tif" names the input format given to the
	 * converter, not the PNG response type.
	 */
	private void writeConvertingTif(final InputStream inputStream
			, final String contentType, final int contentLength
			, final float scale, final int displayableWidth, final int displayableHeight) throws Exception {
		final ServletOutputStream servletOutputStream = response
				.getOutputStream();
		
		ByteArrayOutputStream outStream = null;
		BatchImageConverter bic = new BatchImageConverter();
		outStream = bic.getImageContent(inputStream, contentType,
				contentLength, scale, displayableWidth,
				displayableHeight);
		
		BatchImageLocalManager.writeImageContentToLocal(request.getSession()
				.getServletContext().getRealPath("/"), imageId, outStream);
		
		servletOutputStream.write(outStream.toByteArray());
		servletOutputStream.flush();
	}

	/**
	 * Copies the stream in 4096-byte chunks until read returns -1, then flushes. The input stream
	 * is not closed here.
	 */
	private void writeDirect( final InputStream inputStream) throws Exception {
		final ServletOutputStream servletOutputStream = response
				.getOutputStream();

		final byte[] buffer = new byte[4096];

		int readLen = 0;
		while ((readLen = inputStream.read(buffer)) != -1) {
			servletOutputStream.write(buffer, 0, readLen);
		}
		servletOutputStream.flush();
	}

	/**
	 * Buffers the whole unscaled image in memory so that one byte array feeds both the local store
	 * and the response.
	 */
	private void saveImageCacheAndWrite(final InputStream inputStream)  throws Exception{
		final ServletOutputStream servletOutputStream = response
				.getOutputStream();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		final byte[] buffer = new byte[4096];

		int readLen = 0;
		while ((readLen = inputStream.read(buffer)) != -1) {
			baos.write(buffer, 0, readLen);
		}
		baos.flush();
		BatchImageLocalManager.writeImageContentToLocal(request.getSession()
				.getServletContext().getRealPath("/"), imageId, baos);
		servletOutputStream.write(baos.toByteArray());
		
	}
}
