package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.ecm.util.FileUtil;
import com.ibm.mm.viewer.annotation.CMBAnnotationEngineException;
import com.ibm.mm.viewer.annotation.CMBAnnotationServices;
import com.ibm.mm.viewer.annotation.CMBAnnotationServicesCallbacks;
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;
import com.ibm.mm.viewer.annotation.CMBPageAnnotation;
import com.fenrirel.Export;
import com.fenrirel.ExportMonitor;
import com.fenrirel.ExportStatusCode;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/**
 * A document engine that uses the Outside In Export engine to convert a document to another format.
 *
 */
public final class CMBOutsideInExportEngine
	extends CMBDocumentEngine
{

	// Default DPI to use for the resolution supported by this document engine.
	private static final int DEFAULT_DPI = 96;

	// Default width and height to use when we can't determine the page dimensions.
	// We give these the US letter size default values to match text document expectations.
	private static final double DEFAULT_PAGE_WIDTH = 8.5;
	private static final double DEFAULT_PAGE_HEIGHT = 11.0;

	private static final String TEMP_PREFIX = "CMBOutsideInExportEngine";

	// Property keys read from the engine properties.
	private static String EXE_PATH_PROPERTY = "exePath";
	private static String TIMEOUT_PROPERTY = "OIEXPORT_TIMEOUT";
	private static String PROCLIMIT_PROPERTY = "OIEXPORT_PROCLIMIT";
	private static String TEMPDIR_PROPERTY = "TEMPDIR";
	private static String TIFF_COMPRESSION_PROPERTY = "OIEXPORT_TIFF_COMPRESSION";
	private static String GRAPHICOUTPUT_DPI_PROPERTY = "OIEXPORT_GRAPHICOUTPUT_DPI";

	private static String USEDOCPAGESETTINGS_PROPERTY = "usedocpagesettings";
	private static String CHARSET_PROPERTY = "charset";

	static String REORDERMETHOD_PROPERTY = "OIEXPORT_REORDERMETHOD";

	private CMBDocumentEngineCallbacks callbacks;

	// Input properties from the Java agent.
	private Properties properties;

	// Tracks the exporter processes started by this engine.
	ExportMonitor sessionMonitor = new ExportMonitor();

	CMBAnnotationServices annotationServices;
	private boolean initialized;

	// Exporter settings taken from the engine properties.
	private long timeout = 0;
	/**
	 * When this is null, part directories are created in the default temp directory.
	 */
	private File tempDir = null;
	private static Integer proclimit = null;
	private static String oiDir = null;

	/**
	 * A page handle. documentPageNumber is 1-based over the whole document and partPageNumber is
	 * 1-based within its part. width and height are in inches and stay 0 until measured.
	 */
	private class OutsideInPage
	{
		OutsideInPart part;
		int documentPageNumber;
		int partPageNumber;
		double width;
		double height;
	}

	/**
	 * One part of a document, copied to tempFile inside its own tempDirectory. partDirectory is a
	 * subdirectory that collects page images for stitching. A pageCount of 0 means the part has
	 * not been counted.
	 */
	private class OutsideInPart
	{
		OutsideInDocument document;
		private File tempDirectory;
		private File partDirectory;
		File tempFile;
		int contentLength;
		int firstPageNumber;
		private int pageCount;
		boolean isDropped;
		/**
		 * Does the part contain this page?
		 * @param pageIndex
		 * @return boolean result of whether the part contains the page or not
		 * @throws IOException
		 */
		public boolean containsPage(int pageIndex)
			throws IOException
		{
			// The index is 0-based and relative to this part. For a part with 3 pages, indexes 0
			// to 2 are contained.
			return ((pageIndex < getPageCount()));
		}
		public int getPageCount()
			throws IOException
		{
			// A count of 0 means the part has not been counted yet. The check is repeated under
			// the part's lock so that only one thread runs the counting export. A part that really
			// counts 0 pages is counted again on every call.
			if (pageCount == 0)
			{
				synchronized (this)
				{
					if (pageCount == 0)
					{
						// This multi-page TIFF is exported only so its image directories can be
						// counted; the pixel data is never examined.
						File tempOutFile = java.io.File.createTempFile("PageCount", ".tif", FileUtil.validateTempFile(tempDirectory));

						Properties exporterProps = new Properties();
						String exePath = getExePath(properties);
						// An empty path leaves the bare executable name, without any directory in
						// front of it.
						if ((exePath != null) && (!exePath.isEmpty()))
						{
							exporterProps.setProperty("exepath", exePath + '/' + "exporter");
						}
						else
						{
							exporterProps.setProperty("exepath", "exporter");
						}
						exporterProps.setProperty("tiffmultipage", "yes");
						exporterProps.setProperty("whattoexport", "all");

						// On Windows the counting export uses 1 dpi and no compression, and on
						// Unix it uses 96 dpi with Packbits. In both cases only the directory
						// chain is read.
						if (isUnix)
						{
							exporterProps.setProperty("graphicoutputdpi", "96");
							exporterProps.setProperty("tiffcompression", "Packbits");
						}
						else
						{
							exporterProps.setProperty("graphicoutputdpi", "1");
							exporterProps.setProperty("tiffcompression", "None");
						}

						if (properties.getProperty(USEDOCPAGESETTINGS_PROPERTY) != null)
						{
							String docSettingsProperty = properties.getProperty(USEDOCPAGESETTINGS_PROPERTY);
							trace(null, "use doc page settings property: " + docSettingsProperty);
							exporterProps.setProperty(USEDOCPAGESETTINGS_PROPERTY, docSettingsProperty);
						}

						if (properties.getProperty(CHARSET_PROPERTY) != null)
						{
							String charsetProperty = properties.getProperty(CHARSET_PROPERTY);
							trace(null, "use charset property: " + charsetProperty);
							exporterProps.setProperty(CHARSET_PROPERTY, charsetProperty);
						}
						else
						{
							trace(null, "use charset property: utf8");
							exporterProps.setProperty(CHARSET_PROPERTY, "utf8");
						}

						exporterProps.setProperty("preferoitrendering", "true");
						if (isAIX)
						{
							String fontDirectory = findFontDirectory(true);
							if (fontDirectory != null)
							{
								exporterProps.setProperty("fontdirectory", fontDirectory);
							}
						}

						addEnvProps(exporterProps);

						Export export = getExport(exporterProps);
						if (export != null)
						{
							// Determine the export format.
							String exportFormat = "fi_tiff";

							String inputFileName = tempFile.getCanonicalPath();
							String outputFileName = tempOutFile.getCanonicalPath();
							ExportStatusCode status = export.convert(inputFileName, outputFileName, exportFormat);
							if (!status.equals(ExportStatusCode.SCCERR_OK))
								throw new CMBDocumentEngineException(
									PViewerUtilities.getMessage("StellentExportEngine.outsideInConversionError", new String[] { status.getCodeText() }), status);
							InputStream tempOutFileInStream = new FileInputStream(tempOutFile);
							// The buffer is sized to the file length so it does not need to grow
							// while the whole TIFF is read into memory.
							ByteArrayOutputStream tempTiffDataStream = new ByteArrayOutputStream((int) tempOutFile.length());
							byte[] buf = new byte[1024];
							int length = 0;
							// The loop ends when read returns -1 or when the request is cancelled.
							while ((length >= 0) && (!callbacks.isCancelled()))
							{
								length = tempOutFileInStream.read(buf);
								if (length > 0)
									tempTiffDataStream.write(buf, 0, length);
							}
							tempOutFileInStream.close();
							if (callbacks.isCancelled())
								return pageCount;
							byte[] tempTiffData = tempTiffDataStream.toByteArray();
							int npages = 0;
							// The first header byte is 'M' (0x4D) in a big-endian file and 'I' in
							// a little-endian one, so checking one byte is enough.
							boolean bigEndian = (tempTiffData[0] == 0x4D); // from the TIFF format: 'II' -> littleEndian 'MM' -> bigEndian
							// Count the pages by walking the chain of image file directories.
							int numberOfDirectoryEntries;
							// Each TIFF image file directory starts with a two-byte entry count,
							// followed by 12-byte entries and then the four-byte offset of the
							// next directory. An offset of 0 ends the chain, and the first offset
							// is stored at byte 4 of the header. Example: a directory at offset 8
							// with 10 entries has its next offset at 8 + 2 + 120 = 130. A cancel
							// stops the walk, and the pages counted so far are stored.
							for (int ifdOffset = getInteger(tempTiffData, 4, bigEndian); (ifdOffset != 0) && (!callbacks.isCancelled()); ifdOffset = getInteger(tempTiffData, ifdOffset + 2 + (12 * numberOfDirectoryEntries),
								bigEndian))
							{
								npages++;
								numberOfDirectoryEntries = getShort(tempTiffData, ifdOffset, bigEndian);
							}
							pageCount = npages;
						}
					}
				}
			}
			return pageCount;
		}
	}

	/**
	 * A document handle. parts has one slot per part, filled as the parts are loaded. A pageCount
	 * of 0 means it has not been computed, and loadedPages caches page handles by document page
	 * number.
	 */
	private class OutsideInDocument
	{
		String mimeType;
		CMBAnnotationSet annotationSet;
		int pageCount;
		OutsideInPart[] parts;
		HashMap<Integer, OutsideInPage> loadedPages = new HashMap<Integer, OutsideInPage>();
	}

	/**
	 * Annotation callbacks for this engine: parts are never stored or fetched, every privilege is
	 * granted, and tracing is off.
	 */
	private class AnnotationServicesCallbacks
		extends CMBAnnotationServicesCallbacks
	{

		@Override
		public int addAnnotationPart(CMBAnnotationSet annotationSet, byte[] annotationData)
			throws CMBAnnotationEngineException
		{
			// Not currently used by CMBOutsideInExportEngine.
			return 0;
		}

		@Override
		public InputStream getAnnotationPart(CMBAnnotationSet annotationSet, int annotationNumber)
			throws CMBAnnotationEngineException
		{
			// Not currently used by CMBOutsideInExportEngine.
			return null;
		}

		@Override
		public boolean getPrivilege(CMBAnnotationSet annotationSet, int privilegeID)
			throws CMBAnnotationEngineException
		{
			return true;
		}

		@Override
		public void removeAnnotationPart(CMBAnnotationSet annotationSet, int annotationNumber)
			throws CMBAnnotationEngineException
		{
		}

		@Override
		public void trace(String message)
		{
		}

		@Override
		public boolean traceEnabled()
		{
			return false;
		}

		@Override
		public void updateAnnotationPart(CMBAnnotationSet annotationSet, byte[] annotationData, int annotationNumber)
			throws CMBAnnotationEngineException
		{
		}
	}

	/**
	 * Terminate the engine and any running exporter processes.
	 */
	@Override
	public void terminate()
	{
		// This is cleared first so that getExport returns null for any export requested after this
		// point.
		initialized = false;
		annotationServices.terminate();
		cleanupProcs();
		trace(null, "Terminated.");
	}

	/**
	 * Clean up any running exporter processes.
	 */
	private void cleanupProcs()
	{
		String methodName = "cleanupProcs";
		ViewerLogger.logEntry(this, methodName);
		if (sessionMonitor != null)
		{
			sessionMonitor.setTerminated(true);
			if (sessionMonitor.size() > 0)
			{
				// Terminate any running Outside In export processes.
				ViewerLogger.logDebug(this, methodName, "Terminating running OI Export Processes.");
				Iterator<Process> i = sessionMonitor.iterator();
				while (i.hasNext())
				{
					Process proc = i.next();
					// Each process still registered with the monitor is ended before the list is
					// cleared.
					Export.finished(proc, true);
				}
				sessionMonitor.clear();
			}
		}
		ViewerLogger.logExit(this, methodName);
	}

	/**
	 * Initialize the engine with callbacks to provide engine services.
	 */
	@Override
	public void initialize(CMBDocumentEngineCallbacks callbacks, Properties properties)
	{
		this.callbacks = callbacks;
		this.properties = properties;

		annotationServices = new CMBAnnotationServices(new AnnotationServicesCallbacks(), properties);

		if (properties != null)
		{
			// Get values from the property data.
			String timeoutProperty = properties.getProperty(TIMEOUT_PROPERTY);
			if (timeoutProperty != null)
			{
				// The value is passed to each timed convert call, and 0 is used when the property
				// is absent. A non-numeric value throws NumberFormatException.
				timeout = new Long(timeoutProperty);
				trace(null, "timeout property: " + timeout);
			}
			// Need to synchronize the proclimit property because it is static in the Export Object.
			synchronized (CMBOutsideInExportEngine.class)
			{
				// proclimit is static, so the first engine that supplies OIEXPORT_PROCLIMIT sets
				// the process limit for every later engine of this class.
				if (proclimit == null)
				{
					String proclimitProperty = properties.getProperty(PROCLIMIT_PROPERTY);
					if (proclimitProperty != null)
					{
						proclimit = new Integer(proclimitProperty);
						trace(null, "proclimit property: " + proclimit);

						Export.setProcessLimit(proclimit);
					}
				}
			}

			// Use the temp directory from the properties, if defined.
			String tempDirProperty = properties.getProperty(TEMPDIR_PROPERTY);
			if (tempDirProperty != null)
				tempDir = new File(tempDirProperty);
		}
		initialized = true;

		trace(null, "Initialized.");
	}

	@Override
	public boolean hasTimeoutSupport()
	{
		return true;
	}

	private Export getExport(Properties exporterProps)
	{
		Export export = null;
		if (initialized)
		{
			// Every Export registers its processes with sessionMonitor, which lets terminate stop
			// them.
			export = new Export(exporterProps, sessionMonitor);
		}
		else
		{
			ViewerLogger.logDebug(this, "getExport", "Engine is not initialized, returning null.");
		}
		return export;
	}

	@Override
	public boolean isInitialized()
	{
		return initialized;
	}

	@Override
	public boolean canLoadDocument(String mimeType)
	{
		// Only types starting with audio or video are refused. A null type throws
		// NullPointerException.
		if (mimeType.startsWith("audio") || mimeType.startsWith("video"))
			return false;
		else
			return true;
	}

	@Override
	public Object loadDocument(InputStream contentStream, int nParts, String partMimeType, String docMimeType, InputStream annotationStream, InputStream resourceStream)
		throws IOException
	{
		// -1 is stored as the part's content length when no length is given.
		return loadDocument(contentStream, -1, nParts, partMimeType, docMimeType, annotationStream, resourceStream);
	}

	@Override
	public Object loadDocument(InputStream contentStream, int contentLength, int nParts, String partMimeType, String docMimeType, InputStream annotationStream, InputStream resourceStream)
		throws IOException
	{
		OutsideInDocument document = new OutsideInDocument();

		// Only part 0 is read here. Other parts are fetched through the callbacks when one of
		// their pages or the page count is requested.
		document.parts = new OutsideInPart[nParts];
		document.mimeType = docMimeType;

		trace(document, "loadDocument invoked");

		// loadPart closes contentStream after copying it to a temp file.
		loadPart(document, 0, contentStream, contentLength);

		// Parse the annotation data (if any) into an annotation set using the CMBAnnotationServices.
		if (annotationStream != null)
		{
			try
			{
				// Use CMBAnnotationServices to load the annotation set.
				document.annotationSet =
					annotationServices.loadAnnotationSet(annotationStream, "application/vnd.ibm.modcap", getAnnotationPosition(document), 1, 1);

			}
			catch (Exception e)
			{
				throw new CMBDocumentEngineException(PViewerUtilities.getMessage("SnowboundEngine.problemParsingAnnotations"), e);
			}
		}

		trace(document, "loadDocument completed.");
		return document;
	}

	private void loadPart(OutsideInDocument document, int partNumber, InputStream contentStream, int contentLength)
		throws IOException
	{
		// Synchronize on the parts array while checking for and creating the part.
		synchronized (document.parts)
		{
			// A part is created at most once. A second call for the same part number returns
			// without reading contentStream.
			if (document.parts[partNumber] != null)
				return;

			// Create the part.
			OutsideInPart part = new OutsideInPart();
			part.document = document;
			part.contentLength = contentLength;

			if (part.tempDirectory == null)
			{
				if ((tempDir != null))
				{
					part.tempDirectory = FileUtil.createTempDirectory(TEMP_PREFIX, null, FileUtil.validateTempFile(tempDir));
				}
				else
				{
					part.tempDirectory = FileUtil.createTempDirectory(TEMP_PREFIX, null);
				}

				// Make sure the temporary directory was created.
				boolean created = ((part.tempDirectory.exists()) && (part.tempDirectory.isDirectory()));
				if (!created)
					throw new IOException(PViewerUtilities.getMessage("StellentExportEngine.directoryCreateError"));

				// createTempFile reserves a unique name; the file is then deleted and recreated as
				// a directory under that name.
				part.partDirectory = java.io.File.createTempFile("parts", null, part.tempDirectory);
				part.partDirectory.delete();
				created = part.partDirectory.mkdir();
				if (!created)
					throw new IOException(PViewerUtilities.getMessage("StellentExportEngine.directoryCreateError"));

				trace(document, "loadPart:part directory: " + part.partDirectory.getCanonicalPath());
			}

			// Copy the part to a temporary file.
			try
			{
				part.tempFile = java.io.File.createTempFile("part", ".dat", part.tempDirectory);

				PViewerUtilities.writeStreamToFile(contentStream, part.tempFile);

				// Done with the content stream, close it.
				contentStream.close();

				trace(document, "loadPart: part copied to temp file " + part.tempFile.getCanonicalPath());

			}
			catch (IOException e)
			{
				throw new CMBDocumentEngineException(PViewerUtilities.getMessage("StellentExportEngine.ioException"), e);

			}

			// Determine the first page number of this part.
			if (partNumber == 0)
				part.firstPageNumber = 1;
			else
				part.firstPageNumber = document.parts[partNumber - 1].firstPageNumber + (document.parts[partNumber - 1].getPageCount());

			document.parts[partNumber] = part;
		}
	}

	@Override
	public void dropDocument(Object hDocument)
	{
		OutsideInDocument document = (OutsideInDocument) hDocument;
		trace(document, "dropDocument called");

		for (int i = 0; i < document.parts.length; i++)
		{
			OutsideInPart part = document.parts[i];
			if (part == null)
				continue;

			// Remove the temp file for the part.
			if (part.tempFile != null)
			{
				part.tempFile.delete();
			}

			// Remove the temp directory for the part.
			if (part.tempDirectory != null)
			{
				if (part.partDirectory != null)
				{
					File[] partFiles = part.partDirectory.listFiles();
					if (partFiles != null)
						for (int j = 0; j < partFiles.length; j++)
							partFiles[j].delete();
				}
				File[] files = part.tempDirectory.listFiles();
				for (int j = 0; j < files.length; j++)
					files[j].delete();
				part.tempDirectory.delete();
			}

			part.isDropped = true;
		}

		// Drop the annotation set, if any.
		if (document.annotationSet != null)
			annotationServices.dropAnnotationSet(document.annotationSet);

		trace(document, "dropDocument completed");
	}

	@Override
	public boolean canWriteDocument(String sourceMimeType, String destMimeType)
	{
		if (destMimeType.equals("text/html"))
			return true;
		if (destMimeType.equals("image/tiff"))
			return true;
		else if ((destMimeType.equals("image/gif")) || (destMimeType.equals("image/jpeg")) || (destMimeType.equals("image/bmp")) || (destMimeType.equals("image/png")))
		{
			// Among the raster targets, only GIF requires a GIF or BMP source, while JPEG, BMP and
			// PNG are always accepted. Example: image/tiff to image/gif returns false, and
			// image/tiff to image/png returns true.
			if ((sourceMimeType.equals("image/gif") || sourceMimeType.equals("image/bmp")) || destMimeType.equals("image/jpeg") || destMimeType.equals("image/bmp")
				|| destMimeType.equals("image/png"))
				return true;
		}
		else if (destMimeType.equals("text/plain"))
			return true;
		else if (destMimeType.equals("application/pdf"))
			return true;

		return false;
	}

	@Override
	public String getDocumentResourceMimeType(Object hDocument, String resourceId)
		throws IOException
	{
		return "image/jpeg";
	}

	@Override
	public void writeDocument(Object hDocument, String destMimeType, OutputStream output)
		throws IOException
	{
		writeDocument(hDocument, destMimeType, output, (String) null);
	}

	@Override
	public void writeDocument(Object hDocument, String destMimeType, OutputStream output, String resourcePrefix)
		throws IOException
	{
		OutsideInDocument document = (OutsideInDocument) hDocument;
		OutsideInPart part = document.parts[0];
		trace(document, "writeDocument called");

		// HTML documents requested as HTML are copied unchanged.
		if (destMimeType.equals("text/html") && destMimeType.equals(document.mimeType))
		{
			if (callbacks.isCancelled() == false)
				PViewerUtilities.writeFileToStream(part.tempFile, output);
		}
		else
		{
			// Create a temp output file for the exported document.
			String tempfileprefix = Long.toString(System.currentTimeMillis());
			File tempOutFile = java.io.File.createTempFile(tempfileprefix, null, FileUtil.validateTempFile(part.tempDirectory));
			Properties exporterProps = createExporterProperties(document.mimeType, destMimeType);

			// The prefix is passed to the exporter as hrefprefix only when one is given.
			if (resourcePrefix != null)
				exporterProps.setProperty("hrefprefix", resourcePrefix);

			// Determine export format.
			String exportFormat;
			if (destMimeType.equals("text/html"))
				exportFormat = "fi_html";
			else if (destMimeType.equals("image/tiff"))
				exportFormat = "fi_tiff";
			else if (destMimeType.equals("image/gif"))
				exportFormat = "fi_gif";
			else if (destMimeType.equals("image/jpeg"))
				exportFormat = "fi_jpeg";
			else if (destMimeType.equals("text/plain"))
				exportFormat = "fi_text";
			else if (destMimeType.equals("image/bmp"))
				exportFormat = "fi_bmp";
			else if (destMimeType.equals("image/png"))
				exportFormat = "fi_png";
			else if (destMimeType.equals("application/pdf"))
				exportFormat = "fi_pdf";
			else
				exportFormat = "fi_html";

			// Set the font directory on AIX, and on other Unix systems for PDF output.
			if (isAIX || (isUnix && exportFormat.equals("fi_pdf")))
			{
				String fontDirectory = findFontDirectory(true);
				if (fontDirectory != null)
				{
					exporterProps.setProperty("fontdirectory", fontDirectory);
				}
			}

			// Embed all fonts in PDF output.
			if (exportFormat.equals("fi_pdf"))
			{
				exporterProps.setProperty("embedfonts", "true");
				exporterProps.setProperty("fontembedpolicy", "embedall");
			}
			// Get the Outside-In Export for the given document.

			Export export = getExport(exporterProps);
			if (export != null)
			{
				// Perform the Outside In export.
				if (callbacks.isCancelled() == false)
				{
					String inputFileName = part.tempFile.getCanonicalPath();
					String outputFileName = tempOutFile.getCanonicalPath();
					ExportStatusCode status = export.convert(inputFileName, outputFileName, exportFormat, timeout);
					if (!status.equals(ExportStatusCode.SCCERR_OK))
						throw new CMBDocumentEngineException(
							PViewerUtilities.getMessage("StellentExportEngine.outsideInConversionError", new String[] { status.getCodeText() }), status);
				}
				// Write the temp file to the output stream.
				if (callbacks.isCancelled() == false)
				{
					PViewerUtilities.writeFileToStream(tempOutFile, output);
				}
			}

			tempOutFile.delete();
		}
		trace(document, "writeDocument completed");
	}

	Properties createExporterProperties(String sourceMimeType, String destMimeType)
	{
		Properties exporterProps = new Properties();

		String exePath = getExePath(properties);
		if ((exePath != null) && (!exePath.isEmpty()))
		{
			exporterProps.setProperty("exepath", exePath + '/' + "exporter");
		}
		else
		{
			exporterProps.setProperty("exepath", "exporter");
		}

		// For multi-page TIFF, make sure all pages are converted to the output.
		if (destMimeType.equals("image/tiff"))
		{
			exporterProps.setProperty("tiffmultipage", "yes");
			exporterProps.setProperty("whattoexport", "all");

			// Default to 200 dpi and packbits compression.
			exporterProps.setProperty("graphicoutputdpi", "200");
			exporterProps.setProperty("tiffcompression", "Packbits");
		}

		exporterProps.setProperty("preferoitrendering", "true");

		// For TIFF output, the configured dpi and compression override the defaults.
		if (destMimeType.equals("image/tiff") && (this.properties != null))
		{
			if (this.properties.getProperty(GRAPHICOUTPUT_DPI_PROPERTY) != null)
			{
				String dpiProperty = this.properties.getProperty(GRAPHICOUTPUT_DPI_PROPERTY);
				trace(null, "graphic output dpi property: " + dpiProperty);
				exporterProps.setProperty("graphicoutputdpi", dpiProperty);
			}

			if (this.properties.getProperty(TIFF_COMPRESSION_PROPERTY) != null)
			{
				String tiffCompressionProperty = this.properties.getProperty(TIFF_COMPRESSION_PROPERTY);
				trace(null, "tiff compression property: " + tiffCompressionProperty);
				exporterProps.setProperty("tiffcompression", tiffCompressionProperty);
			}
		}

		if (properties.getProperty(USEDOCPAGESETTINGS_PROPERTY) != null)
		{
			String docSettingsProperty = properties.getProperty(USEDOCPAGESETTINGS_PROPERTY);
			trace(null, "use doc page settings property: " + docSettingsProperty);
			exporterProps.setProperty(USEDOCPAGESETTINGS_PROPERTY, docSettingsProperty);
		}

		if (properties.getProperty(CHARSET_PROPERTY) != null)
		{
			String charsetProperty = properties.getProperty(CHARSET_PROPERTY);
			trace(null, "use charset property: " + charsetProperty);
			exporterProps.setProperty(CHARSET_PROPERTY, charsetProperty);
		}
		else
		{
			trace(null, "use charset property: utf8");
			exporterProps.setProperty(CHARSET_PROPERTY, "utf8");
		}

		// Specifies if ALL data in Excel spreadsheets should be displayed
		if (destMimeType.equals("text/html") && isExcelDocument(sourceMimeType))
		{
			if (properties.getProperty("showhiddenssdata") != null)
			{
				String showHiddenSSData = properties.getProperty("showhiddenssdata");
				trace(null, "use showhiddenssdata: " + showHiddenSSData);
				// Any value other than "true", in any case, turns the option off. Without the
				// property it is on.
				exporterProps.setProperty("showhiddenssdata", (showHiddenSSData.equalsIgnoreCase("true")) ? "true" : "false");
			}
			else
			{
				trace(null, "use showhiddenssdata: true");
				exporterProps.setProperty("showhiddenssdata", "true");
			}
		}

		addEnvProps(exporterProps);
		// Reorder method, configured per source MIME type or in general.
		String reorderMethod = (String) properties.get(REORDERMETHOD_PROPERTY + "." + sourceMimeType);
		if (reorderMethod == null)
		{
			// try general without mimetype.
			reorderMethod = (String) properties.get(REORDERMETHOD_PROPERTY);
		}
		if ((reorderMethod != null) && (!reorderMethod.isEmpty()))
		{
			exporterProps.setProperty("reordermethod", reorderMethod);
		}

		return exporterProps;
	}

	@Override
	public void writeDocument(Object hDocument, boolean withAnnotations, boolean originalColor, String destMimeType, OutputStream output)
		throws IOException
	{
		if (!withAnnotations)
		{
			writeDocument(hDocument, destMimeType, output);
		}
		else
		{
			OutsideInDocument document = (OutsideInDocument) hDocument;
			OutsideInPart part = document.parts[0];
			trace(document, "writeDocument called");

			// Each page is rendered separately and then stitched together via ixmulti.

			// Create a temp output file for the exported document.
			String tempfileprefix = Long.toString(System.currentTimeMillis());

			Properties exporterProps = new Properties();
			String exePath = getExePath(properties);
			if ((exePath != null) && (!exePath.isEmpty()))
			{
				// The stitching run uses the ixmulti executable in place of exporter, taken from
				// the same directory.
				exporterProps.setProperty("exepath", exePath + '/' + "ixmulti");
			}
			else
			{
				exporterProps.setProperty("exepath", "ixmulti");
			}

			if (destMimeType.equals("image/tiff"))
			{
				exporterProps.setProperty("tiffmultipage", "yes");
				exporterProps.setProperty("whattoexport", "all");

				// Default to 200 dpi and packbits compression.
				exporterProps.setProperty("graphicoutputdpi", "200");
				exporterProps.setProperty("tiffcompression", "Packbits");
				// The configured dpi and compression override the defaults.
				if (this.properties != null)
				{
					if (this.properties.getProperty(GRAPHICOUTPUT_DPI_PROPERTY) != null)
					{
						String dpiProperty = this.properties.getProperty(GRAPHICOUTPUT_DPI_PROPERTY);
						trace(null, "graphic output dpi property: " + dpiProperty);
						exporterProps.setProperty("graphicoutputdpi", dpiProperty);
					}

					if (this.properties.getProperty(TIFF_COMPRESSION_PROPERTY) != null)
					{
						String tiffCompressionProperty = this.properties.getProperty(TIFF_COMPRESSION_PROPERTY);
						trace(null, "tiff compression property: " + tiffCompressionProperty);
						exporterProps.setProperty("tiffcompression", tiffCompressionProperty);
					}
				}

			}

			if (properties.getProperty(USEDOCPAGESETTINGS_PROPERTY) != null)
			{
				String docSettingsProperty = properties.getProperty(USEDOCPAGESETTINGS_PROPERTY);
				trace(null, "use doc page settings property: " + docSettingsProperty);
				exporterProps.setProperty(USEDOCPAGESETTINGS_PROPERTY, docSettingsProperty);
			}

			if (properties.getProperty(CHARSET_PROPERTY) != null)
			{
				String charsetProperty = properties.getProperty(CHARSET_PROPERTY);
				trace(null, "use charset property: " + charsetProperty);
				exporterProps.setProperty(CHARSET_PROPERTY, charsetProperty);
			}
			else
			{
				trace(null, "use charset property: utf8");
				exporterProps.setProperty(CHARSET_PROPERTY, "utf8");
			}

			// Specifies if ALL data in Excel spreadsheets should be displayed
			if (destMimeType.equals("text/html") && isExcelDocument(document.mimeType))
			{
				if (properties.getProperty("showhiddenssdata") != null)
				{
					String showHiddenSSData = properties.getProperty("showhiddenssdata");
					trace(null, "use showhiddenssdata: " + showHiddenSSData);
					exporterProps.setProperty("showhiddenssdata", (showHiddenSSData.equalsIgnoreCase("true")) ? "true" : "false");
				}
				else
				{
					trace(null, "use showhiddenssdata: true");
					exporterProps.setProperty("showhiddenssdata", "true");
				}
			}

			exporterProps.setProperty("preferoitrendering", "true");
			if (isAIX)
			{
				String fontDirectory = findFontDirectory(true);
				if (fontDirectory != null)
				{
					exporterProps.setProperty("fontdirectory", fontDirectory);
				}
			}
			if (destMimeType.equalsIgnoreCase("application/pdf"))
			{
				// Embed all fonts in PDF output.
				exporterProps.setProperty("embedfonts", "true");
				exporterProps.setProperty("fontembedpolicy", "embedall");
			}

			addEnvProps(exporterProps);

			Export export = getExport(exporterProps);
			if (export != null)
			{
				File tempOutFile = null;

				// Determine the export format.
				String exportFormat;
				if (destMimeType.equals("text/html"))
					exportFormat = "fi_html";
				else if (destMimeType.equals("image/tiff"))
					exportFormat = "fi_tiff";
				else if (destMimeType.equals("image/gif"))
					exportFormat = "fi_gif";
				else if (destMimeType.equals("image/jpeg"))
					exportFormat = "fi_jpeg";
				else if (destMimeType.equals("text/plain"))
					exportFormat = "fi_text";
				else if (destMimeType.equals("image/bmp"))
					exportFormat = "fi_bmp";
				else if (destMimeType.equals("image/png"))
					exportFormat = "fi_png";
				else
					exportFormat = "fi_html";

				// Render all of the pages in the document in PNG format.
				File[] oldPageFiles = part.partDirectory.listFiles();
				if (oldPageFiles != null)
					for (int j = 0; j < oldPageFiles.length; j++)
						oldPageFiles[j].delete();
				int pagecount = document.pageCount;
				// The loop bound is document.pageCount, which only getNumberOfPages sets. That
				// method has to have run first for any page to be rendered.
				for (int i = 1; (i <= document.pageCount) && (callbacks.isCancelled() == false); i++)
				{
					Integer key = new Integer(i);
					OutsideInPage page = (OutsideInPage) document.loadedPages.get(key);

					if (document.loadedPages.containsKey(key))
					{
						page = (OutsideInPage) document.loadedPages.get(key);
					}
					else
					{
						page = (OutsideInPage) loadPage(document, i);
					}

					// Page images go into partDirectory, and that directory path is passed whole
					// to convertMulti below for the stitch.
					tempOutFile = java.io.File.createTempFile(tempfileprefix + i, ".png", FileUtil.validateTempFile(part.partDirectory));
					FileOutputStream outStream = new FileOutputStream(tempOutFile);
					// Each page is rendered unrotated at scale 1.0 with annotations and neutral
					// brightness and contrast.
					try
					{
						writePage(page, 0, 1.0, true, false, true, 100, 100, outStream, "image/png");
					}
					finally
					{
						outStream.close();
					}

				}

				// Stitch together the PNG files into a single document.
				tempOutFile = java.io.File.createTempFile(tempfileprefix, ".tif", FileUtil.validateTempFile(part.tempDirectory));
				if (callbacks.isCancelled() == false)
				{
					String outputFileName = tempOutFile.getCanonicalPath();
					ExportStatusCode status = export.convertMulti(part.partDirectory.getCanonicalPath(), outputFileName, timeout);
					if (!status.equals(ExportStatusCode.SCCERR_OK))
						throw new CMBDocumentEngineException(
							PViewerUtilities.getMessage("StellentExportEngine.outsideInConversionError", new String[] { status.getCodeText() }), status);
				}
				// Write the temp file to the output stream.
				if (callbacks.isCancelled() == false)
					PViewerUtilities.writeFileToStream(tempOutFile, output);

				tempOutFile.delete();
			}
		}
	}

	@Override
	public void writeDocumentResource(Object hDocument, String resourceId, OutputStream docStream)
		throws IOException
	{
		OutsideInDocument document = (OutsideInDocument) hDocument;
		OutsideInPart part = document.parts[0];
		trace(document, "writeDocumentResource called");

		if (callbacks.isCancelled() == false)
		{
			File resourceFile = getResourceFile(part.tempDirectory, resourceId);
			PViewerUtilities.writeFileToStream(resourceFile, docStream);
		}
		trace(document, "writeDocument completed");
	}

	File getResourceFile(File tempDirectory, String resourceId)
		throws IOException
	{
		// resourceId is appended to the canonical temp directory path, and the result is then
		// checked against that directory with validateTempFile.
		File resourceFile = new File(tempDirectory.getCanonicalPath() + File.separatorChar + resourceId);
		FileUtil.validateTempFile(tempDirectory.getCanonicalPath(), resourceFile);
		return resourceFile;
	}

	@Override
	public boolean canPaginate(String mimeType)
	{
		return true;
	}

	/**
	 * Returns the part containing the page number, loading parts as needed.
	 * @return The part corresponding to the pageNumber param specified, or null if none
	 * @throws IOException
	 */
	private OutsideInPart getPartForPage(OutsideInDocument document, int pageNumber)
		throws IOException
	{
		// With a single part no range check is made, and any page number maps to part 0.
		if (document.parts.length == 1)
		{
			return document.parts[0];
		}
		else
		{
			int totalPages = 0;
			for (int i = 0; (i < document.parts.length) && (callbacks.isCancelled() == false); i++)
			{
				OutsideInPart part = document.parts[i];
				if (part == null)
				{
					// Parts are loaded in ascending order, so loadPart always finds the previous
					// part when it computes this part's first page number.
					loadPart(document, i, callbacks.getPart(document, i, new StringBuffer()), callbacks.getPartSize(document, i));
					part = document.parts[i];
				}
				// pageNumber is 1-based. Subtracting the pages of earlier parts and 1 gives the
				// 0-based index within this part. Example: with parts of 3 and 5 pages, page 6 is
				// index 5 in part 0, which is not contained; it is then index 2 in part 1, which
				// is.
				if (part.containsPage(pageNumber - totalPages - 1))
				{
					return part;
				}
				totalPages += part.getPageCount();
			}
		}
		return null;
	}

	/**
	 * These are set once in the static initializer from os.name. Any name that does not start with
	 * "Windows" counts as Unix.
	 */
	private static boolean isUnix = true;
	private static boolean isAIX = false;
	private static String fontDirectory = null;
	private static final String FONTS_PATH = File.separator + "fonts";
	private static final String JRE_LIB_FONTS_PATH = File.separator + "jre" + File.separator + "lib" + File.separator + "fonts";
	private static final boolean TEST_MODE = false;
	static
	{
		String osName = System.getProperty("os.name");
		isUnix = !(osName.startsWith("Windows"));
		isAIX = osName.contains("AIX");
		// oiDir is resolved here, once, when the class loads.
		initializeOiDir();
	}

	private Object numberOfPagesLock = new Object();

	/**
	 * Gets the number of pages in the document, loading any parts not loaded yet.
	 * @return The number of pages in the document.
	 * @exception IOException An I/O exception occurred.
	 */
	@Override
	public int getNumberOfPages(Object hDocument)
		throws IOException
	{
		OutsideInDocument document = (OutsideInDocument) hDocument;
		// 0 means the total has not been computed yet. Once it is set, it is returned without
		// locking.
		if (document.pageCount != 0)
			return (document.pageCount);
		synchronized (numberOfPagesLock)
		{
			int totalPages = 0;
			for (int i = 0; (i < document.parts.length) && (callbacks.isCancelled() == false); i++)
			{
				OutsideInPart part = document.parts[i];
				if (part == null)
				{
					loadPart(document, i, callbacks.getPart(document, i, new StringBuffer()), callbacks.getPartSize(document, i));
					part = document.parts[i];
				}
				totalPages += part.getPageCount();

			}
			document.pageCount = totalPages;
		}
		return document.pageCount;
	}

	// Convenience methods to extract fields from the binary TIFF header.
	private int getInteger(byte[] data, int offset, boolean bigEndian)
	{
		// Reads four bytes in the file's byte order. Example: 00 00 00 08 is 8 when big-endian,
		// and 08 00 00 00 is 8 when little-endian.
		int returnInt;
		if (bigEndian)
		{
			returnInt = data[offset] & 0xff;
			returnInt = (returnInt << 8) + (data[offset + 1] & 0xff);
			returnInt = (returnInt << 8) + (data[offset + 2] & 0xff);
			returnInt = (returnInt << 8) + (data[offset + 3] & 0xff);
		}
		else
		{
			returnInt = data[offset + 3] & 0xff;
			returnInt = (returnInt << 8) + (data[offset + 2] & 0xff);
			returnInt = (returnInt << 8) + (data[offset + 1] & 0xff);
			returnInt = (returnInt << 8) + (data[offset] & 0xff);
		}
		return returnInt;
	}

	private int getShort(byte[] data, int offset, boolean bigEndian)
	{
		// Reads the two-byte directory entry count in the file's byte order. Example: 00 0A is 10
		// when big-endian, and 0A 00 is 10 when little-endian.
		int returnShort;
		if (bigEndian)
		{
			returnShort = data[offset] & 0xff;
			returnShort = (short) ((returnShort << 8)) + (data[offset + 1] & 0xff);
		}
		else
		{
			returnShort = data[offset + 1] & 0xff;
			returnShort = (returnShort << 8) + (data[offset] & 0xff);
		}
		return returnShort;
	}

	@Override
	public Object loadPage(Object hDocument, int pageNumber)
		throws IOException
	{
		OutsideInDocument document = (OutsideInDocument) hDocument;
		trace(document, "loadPage started, page " + pageNumber);

		// Find the part holding the page; fail if the page number is invalid.
		OutsideInPart part = getPartForPage(document, pageNumber);
		if (part == null)
		{
			throw new CMBViewerException(PViewerUtilities.getMessage("DocumentViewerEngine.invalidPageNumber", new Object[] { Integer.toString(pageNumber) }));
		}

		// Get the page. If it doesn't exist, create it and add to our private page list
		OutsideInPage page = null;
		Integer key = new Integer(pageNumber);

		// The lookup and the insert happen under the document lock, so concurrent callers get the
		// same page object.
		synchronized (document)
		{
			if (document.loadedPages.containsKey(key))
			{
				page = (OutsideInPage) document.loadedPages.get(key);
			}
			else
			{
				if (document.parts.length == 0)
					return null;

				page = new OutsideInPage();
				page.part = part;
				page.documentPageNumber = pageNumber;
				// Converts the document page number into the 1-based page within the part.
				// Example: document page 6 in a part whose first page is 4 is part page 3.
				page.partPageNumber = ((pageNumber - part.firstPageNumber) + 1);

				// save it to the private list
				document.loadedPages.put(key, page);
			}
		}
		trace(document, "loadPage completed");
		return page;
	}

	@Override
	public void dropPage(Object hPage)
	{
		// Do nothing.
	}

	@Override
	public double getPageMaxScale(Object hPage, String destMimeType)
	{
		return 500;
	}

	@Override
	public double getPageMinScale(Object hPage, String destMimeType)
	{
		return 0.1;
	}

	@Override
	public int getPageXResolution(Object hPage)
	{
		// This matches DEFAULT_DPI and the 96 dpi that writePage uses for raster exports.
		return DEFAULT_DPI;
	}

	@Override
	public int getPageYResolution(Object hPage)
	{
		return DEFAULT_DPI;
	}

	@Override
	public boolean canWritePage(Object hPage, String destMimeType)
	{
		// Outside In export engine uses PNG as a default format for the page image.
		if (destMimeType.equals("image/png"))
			return true;
		else
			return false;
	}

	/**
	 * Render a single page to the output stream, applying rotation, inversion,
	 * brightness/contrast and annotations when requested.
	 */
	@Override
	public void writePage(Object hPage, int rotation, double scale, boolean enhance, boolean invert, boolean withAnnotations, int contrast, int brightness, OutputStream output,
		String destMimeType)
		throws IOException, CMBDocumentEngineException
	{
		OutsideInPage page = (OutsideInPage) hPage;
		OutsideInPart part = page.part;
		OutsideInDocument document = part.document;
		trace(document, "writePage called for page " + page.documentPageNumber + " scale " + scale);

		String tempfileprefix = Long.toString(System.currentTimeMillis());
		// The millisecond prefix is only a name hint, because createTempFile adds a unique suffix.
		File tempOutFile = java.io.File.createTempFile(tempfileprefix, null, FileUtil.validateTempFile(part.tempDirectory));
		Properties exporterProps = new Properties();
		String exePath = getExePath(properties);
		if ((exePath != null) && (!exePath.isEmpty()))
		{
			exporterProps.setProperty("exepath", exePath + '/' + "exporter");
		}
		else
		{
			exporterProps.setProperty("exepath", "exporter");
		}
		// Only one page of the part is exported, addressed by its 1-based number within the part.
		exporterProps.setProperty("whattoexport", "range");
		exporterProps.setProperty("exportstartpage", Integer.toString(page.partPageNumber));
		exporterProps.setProperty("exportendpage", Integer.toString(page.partPageNumber));
		// 816 pixels is 8.5 inches at 96 dpi, which is DEFAULT_PAGE_WIDTH at DEFAULT_DPI. The cast
		// truncates: scale 0.5 gives 408 pixels and scale 1/48 gives 17.
		exporterProps.setProperty("graphicwidth", Integer.toString((int) (816 * scale)));

		if (destMimeType.equals("image/tiff"))
		{
			exporterProps.setProperty("tiffmultipage", "no");

			// Use 200 dpi and packbits compression.
			exporterProps.setProperty("graphicoutputdpi", "200");
			exporterProps.setProperty("tiffcompression", "Packbits");
		}
		else if (destMimeType.equals("image/png") || destMimeType.equals("image/jpeg") || destMimeType.equals("image/gif") || destMimeType.equals("image/bmp"))
		{
			exporterProps.setProperty("graphicoutputdpi", "96");
		}

		if (properties.getProperty(USEDOCPAGESETTINGS_PROPERTY) != null)
		{
			String docSettingsProperty = properties.getProperty(USEDOCPAGESETTINGS_PROPERTY);
			trace(null, "use doc page settings property: " + docSettingsProperty);
			exporterProps.setProperty(USEDOCPAGESETTINGS_PROPERTY, docSettingsProperty);
		}

		if (properties.getProperty(CHARSET_PROPERTY) != null)
		{
			String charsetProperty = properties.getProperty(CHARSET_PROPERTY);
			trace(null, "use charset property: " + charsetProperty);
			exporterProps.setProperty(CHARSET_PROPERTY, charsetProperty);
		}
		else
		{
			trace(null, "use charset property: utf8");
			exporterProps.setProperty(CHARSET_PROPERTY, "utf8");
		}

		exporterProps.setProperty("preferoitrendering", "true");
		if (isAIX)
		{
			String fontDirectory = findFontDirectory(true);
			if (fontDirectory != null)
			{
				exporterProps.setProperty("fontdirectory", fontDirectory);
			}
		}
		addEnvProps(exporterProps);

		// Get the Outside-In Export for the given document.
		Export export = getExport(exporterProps);
		if (export != null)
		{
			// Determine the export format.
			String exportFormat;
			// Any type other than GIF or JPEG is exported as PNG.
			if (destMimeType.equals("image/gif"))
				exportFormat = "fi_gif";
			else if (destMimeType.equals("image/jpeg"))
				exportFormat = "fi_jpeg";
			else if (destMimeType.equals("image/png"))
				exportFormat = "fi_png";
			else
				exportFormat = "fi_png";

			// Perform the Outside In export.
			if (callbacks.isCancelled() == false)
			{
				String inputFileName = part.tempFile.getCanonicalPath();
				String outputFileName = tempOutFile.getCanonicalPath();
				ExportStatusCode status = export.convert(inputFileName, outputFileName, exportFormat, timeout);
				if (!status.equals(ExportStatusCode.SCCERR_OK))
					throw new CMBDocumentEngineException(
						PViewerUtilities.getMessage("StellentExportEngine.outsideInConversionError", new String[] { status.getCodeText() }), status);
			}
			if (callbacks.isCancelled() == false)
			{
				// Shortcut -- if we don't need to do any transformations to
				// the image just copy it
				if (!(rotation != ROTATE_0 || invert == true || brightness != 100 || contrast != 100 || document.annotationSet != null || withAnnotations))
				{
					PViewerUtilities.writeFileToStream(tempOutFile, output);
				}
				else
				{
					// In a single pixel-by-pixel pass:
					// - invert the image if necessary
					// - apply brightness and contrast filter
					// - rotate the image
					// Then render annotations, if we have an annotation set.

					// Load the image back in.
					BufferedImage image = ImageIO.read(tempOutFile);

					int imageWidth = image.getWidth();
					int imageHeight = image.getHeight();
					int targetImageWidth;
					int targetImageHeight;
					// Rotation is counted in quarter turns, and only 1 and 3 swap the width and
					// height of the target.
					if ((rotation == ROTATE_90) || (rotation == ROTATE_270))
					{
						targetImageWidth = imageHeight;
						targetImageHeight = imageWidth;
					}
					else
					{
						targetImageWidth = imageWidth;
						targetImageHeight = imageHeight;
					}

					PBrightnessContrastFilter bcFilter = new PBrightnessContrastFilter(brightness, contrast);
					// ARGB keeps the alpha bits, which the inversion leaves untouched.
					BufferedImage targetImage = new BufferedImage(targetImageWidth, targetImageHeight, BufferedImage.TYPE_INT_ARGB);
					for (int y = 0; y < imageHeight; y++)
					{
						for (int x = 0; x < imageWidth; x++)
						{
							int rgb = image.getRGB(x, y);
							if (invert)
							{
								rgb ^= 0x00FFFFFF; // flip the color bits but not alpha channel
							}
							// 100 is the neutral value for both brightness and contrast, and the
							// filter is skipped when both are 100.
							if ((brightness != 100) || (contrast != 100))
							{
								rgb = bcFilter.filterRGB(x, y, rgb);
							}
							// Rotation 1 turns the image 90 degrees clockwise, 2 turns it 180
							// degrees and 3 turns it 90 degrees counterclockwise. Example: a
							// 200x100 source with rotation 1 gives a 100x200 target, and source
							// pixel (0,0) lands at (99,0).
							if (rotation == ROTATE_90)
							{
								targetImage.setRGB((targetImageWidth - y) - 1, x, rgb);
							}
							else if (rotation == ROTATE_180)
							{
								targetImage.setRGB((targetImageWidth - x) - 1, (targetImageHeight - y) - 1, rgb);
							}
							else if (rotation == ROTATE_270)
							{
								targetImage.setRGB(y, (targetImageHeight - x) - 1, rgb);
							}
							else
							{
								targetImage.setRGB(x, y, rgb);
							}
						}
					}
					Graphics2D graphics = (Graphics2D) targetImage.getGraphics();

					// Render the annotation set if necessary.
					if ((document.annotationSet != null) && (withAnnotations) && (callbacks.isCancelled() == false))
					{
						// Create an affine transform for the scaling factor.
						AffineTransform transformer = new AffineTransform();
						// The graphics transform is replaced rather than combined, so annotations
						// are drawn with scaling only.
						transformer.scale(scale, scale);
						AffineTransform old = graphics.getTransform();

						// Set the transform to draw the annotations.
						graphics.setTransform(transformer);

						// Draw the annotations in reverse order.
						CMBPageAnnotation[] annotations = document.annotationSet.getPageAnnotations(page.documentPageNumber);
						int annotationCount = annotations.length;
						// The last array entry is drawn first, so earlier entries end up on top.
						for (int i = (annotationCount - 1); i >= 0; i--)
						{
							CMBPageAnnotation annotation = annotations[i];
							annotation.draw(graphics);
						}

						// Restore the graphics transform after drawing the annotations.
						graphics.setTransform(old);
					}

					if (destMimeType.equals("image/gif"))
					{
						ImageIO.write(targetImage, "gif", output);
					}
					else if (destMimeType.equals("image/jpeg"))
					{
						ImageIO.write(targetImage, "jpg", output);
					}
					else if (destMimeType.equals("image/png"))
					{
						ImageIO.write(targetImage, "png", output);
					}
					output.flush();
				}
			}
			// The temporary export file is removed after a completed or cancelled write, and also
			// when no exporter is available.
			tempOutFile.delete();
		}
		else
			tempOutFile.delete();
		trace(document, "writePage completed");
	}

	private void addEnvProps(Properties exporterProps)
	{
		transferProperty(exporterProps, "ENV_OIPATH");
		transferProperty(exporterProps, "ENV_GDFONTPATH");
	}

	/**
	 * Transfer a property from Java agent properties to exporter properties.
	 * @param exporterProps
	 * @param key
	 */
	private void transferProperty(Properties exporterProps, String key)
	{
		// Values are copied unchanged, and only when present.
		Object value = this.properties.get(key);
		if (value != null)
		{
			exporterProps.put(key, value);
		}
	}

	/**
	 * Get the directory holding the Outside In executables.
	 * It is taken from the "exePath" property if defined, otherwise from the
	 * IBMCMWorkingDirectory entry of the ibmcmconfig resource bundle. If neither
	 * is available, an empty path is returned.
	 *
	 * @param props Input properties for the Java agent
	 */
	private String getExePath(Properties props)
	{
		String exePath = "";
		try
		{
			// A defined but empty exePath property is returned as it is, and callers then use the
			// bare executable names.
			if ((props != null) && (props.getProperty(EXE_PATH_PROPERTY) != null))
			{
				exePath = props.getProperty(EXE_PATH_PROPERTY);
				trace(null, "exe path from property: " + exePath);
			}
			else
			{
				ResourceBundle cfgResource = ResourceBundle.getBundle("ibmcmconfig");
				String workdirLoc = cfgResource.getString("IBMCMWorkingDirectory");
				exePath = workdirLoc + File.separator + "inso";
				trace(null, "exe path from ibmcmconfig resource bundle: " + exePath);
			}
		}
		catch (MissingResourceException e)
		{
			trace(null, "use default exe path: " + exePath);
		}

		return exePath;
	}

	private void trace(OutsideInDocument document, String message)
	{
		if (callbacks.traceEnabled())
		{
			String qualifiedMessage = TEMP_PREFIX + ": " + message;
			if (document != null)
			{
				// The hash code lets trace lines from different documents be told apart.
				qualifiedMessage = qualifiedMessage + " Document: " + document.hashCode();
			}

			callbacks.trace(qualifiedMessage);
		}
	}

	@Override
	public boolean canProvidePageImage(String mimeType)
	{
		// For ANY document MIME type handle the getPageImage() method
		// in the writePage() method.
		return true;
	}

	@Override
	public Image getPageImage(Object hPage, int rotation, double scale, boolean enhance, boolean invert, boolean withAnnotations, int contrast, int brightness)
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try
		{
			writePage(hPage, rotation, scale, enhance, invert, withAnnotations, contrast, brightness, output, "image/png");
		}
		catch (IOException e)
		{
			// An IOException from writePage is rethrown as CMBDocumentEngineException.
			throw new CMBDocumentEngineException("Unexpected error", e);
		}

		// Convert to AWT image.
		Image image = Toolkit.getDefaultToolkit().createImage(output.toByteArray());
		return image;
	}

	@Override
	public double getPageHeight(Object hPage)
	{
		OutsideInPage page = (OutsideInPage) hPage;
		// A value of 0 means the page has not been measured yet.
		if (page.height == 0)
			getPageDimensions(page);
		return page.height;
	}

	@Override
	public double getPageWidth(Object hPage)
	{
		OutsideInPage page = (OutsideInPage) hPage;
		if (page.width == 0)
			getPageDimensions(page);
		return page.width;
	}

	private void getPageDimensions(OutsideInPage page)
	{
		String mimeType = page.part.document.mimeType;
		// These text types get US letter size without any rendering.
		if (mimeType.equals("text/plain") || mimeType.equals("text/html") || mimeType.equals("text/xml") || mimeType.equals("text/richtext") ||
			mimeType.equals("application/msword") || mimeType.equals("application/vnd.lotus-wordpro") || mimeType.equals("application/wordperfect5.1"))
		{
			// Default to US letter size for text documents.
			page.width = DEFAULT_PAGE_WIDTH;
			page.height = DEFAULT_PAGE_HEIGHT;
		}
		else
		{
			synchronized (page)
			{
				// Another thread may have measured the page while this one waited for the lock.
				if (page.width > 0)
					return;
				// Render the page at half the default resolution and convert its size into inches.
				Image pageImage = getPageImage(page, 0, 1.0 / (DEFAULT_DPI / 2), false, false, false);
				JPanel observer = new JPanel();
				try
				{
					MediaTracker tracker = new MediaTracker(observer);
					tracker.addImage(pageImage, 0);
					// The AWT image loads asynchronously. Waiting on the tracker lets getWidth and
					// getHeight report the real size.
					tracker.waitForID(0);
				}
				catch (InterruptedException e)
				{
				}

				double width = pageImage.getWidth(observer) / 2.0;
				double height = pageImage.getHeight(observer) / 2.0;
				page.width = width;
				page.height = height;
			}
		}
		return;
	}

	@Override
	public boolean canBalancePage(Object hPage)
	{
		// The Outside In export engine can balance any page.
		return true;
	}

	@Override
	public boolean canInvert(Object hDocument, String destMimeType)
	{
		// The Outside In export engine can currently invert any page or document
		// part.
		return true;
	}

	@Override
	public boolean canRotate(Object hDocument, String destMimeType)
	{
		// The Outside In export engine can rotate any page or document part.
		return true;
	}

	@Override
	public boolean canShowAnnotations(Object document, String destMimeType)
	{
		return true;
	}

	private static synchronized void initializeOiDir()
	{
		if (oiDir == null)
		{
			String outsideInTestFile = "ibfpx2.flt";

			String path = AccessController.doPrivileged(new PrivilegedAction<String>()
			{
				@Override
				public String run()
				{
					return System.getenv("Path");
				}
			});
			// "Path" is read first, and "PATH" is used instead on AIX or when "Path" is absent.
			if (isAIX || path == null)
			{
				path = AccessController.doPrivileged(new PrivilegedAction<String>()
				{
					@Override
					public String run()
					{
						return System.getenv("PATH");
					}
				});
			}
			if (path != null)
			{
				// Use the first path entry that contains the Outside In test file.
				StringTokenizer st = new StringTokenizer(path, File.pathSeparator);
				while (st.hasMoreTokens() && (oiDir == null))
				{
					String pathDir = st.nextToken();
					try
					{
						String pathToFile = pathDir + File.separator + outsideInTestFile;
						File oiFile = new File(PViewerUtilities.validateInput(pathToFile));
						if (oiFile.exists())
						{
							oiDir = pathDir;
						}
					}
					catch (Exception exc)
					{
						// Skip unusable path entries.
					}
				}
			}
			else
			{
				// oiDir is empty only when no path variable was found at all. If no entry holds
				// the test file, it stays null. findFontDirectory skips both cases alike.
				oiDir = "";
			}
		}
	}

	/**
	 * @param envKey Environment Key to search for in System Env
	 * @return String representing directory environment points to or null if not found
	 */
	private String validateFontPath(String envKey)
	{
		final String methodName = "validateFontPath";
		// Returns null when the variable is unset or does not name an existing directory.
		String fontDirectory = System.getenv(envKey);
		if (fontDirectory != null)
		{
			ViewerLogger.logDebug(this, methodName, envKey + " defined as " + fontDirectory + ".  Checking for existence.");
			File fontDirectoryFonts = new File(fontDirectory);
			if (!fontDirectoryFonts.exists() || !fontDirectoryFonts.isDirectory())
			{
				ViewerLogger.logDebug(this, methodName, envKey + " " + fontDirectory + " does not exist.");
				fontDirectory = null;
			}
		}
		return (fontDirectory);
	}

	/**
	 * Find the font directory to use on Unix platforms. The candidates are checked in order:
	 * the GDFONTPATH environment variable, the ICN_FONT_DIRECTORY environment variable,
	 * the fonts directory under the Outside In directory, and jre/lib/fonts under JAVA_HOME.
	 * The result is cached.
	 * @param forPDF if should output forPDF
	 * @return String representing directory where font will be
	 */
	private String findFontDirectory(boolean forPDF)
	{
		final String methodName = "findFontDirectory";
		// forPDF changes only the log text.
		String purpose = forPDF ? " for PDF export" : "";
		ViewerLogger.logEntry(this, methodName);
		// The result is cached in a static field, and a null result is searched again on the next
		// call. On Windows nothing is searched.
		if ((fontDirectory == null) && isUnix)
		{
			fontDirectory = validateFontPath("GDFONTPATH");
			if (fontDirectory == null)
			{
				// Use the ICN_FONT_DIRECTORY variable if specified.
				fontDirectory = validateFontPath("ICN_FONT_DIRECTORY");
				if (fontDirectory == null)
				{
					// Else use the fonts directory under the Outside In directory.
					boolean oiDirFound = false;
					if ((oiDir != null) && (oiDir.length() > 0))
					{
						fontDirectory = oiDir + FONTS_PATH;
						File workDirFonts = new File(fontDirectory);
						ViewerLogger.logDebug(this, methodName, "Checking for existence of " + fontDirectory + ". (Outside In)");
						oiDirFound = workDirFonts.exists() && workDirFonts.isDirectory();
					}
					if (!oiDirFound)
					{
						ViewerLogger.logDebug(this, methodName, fontDirectory + " does not exist.");
						fontDirectory = null;
						// Otherwise check for a defined JAVA_HOME.  And if found check for jre/lib/fonts underneath
						String javaHome = AccessController.doPrivileged(new PrivilegedAction<String>()
						{
							@Override
							public String run()
							{
								return System.getenv("JAVA_HOME");
							}
						});
						if (javaHome != null)
						{
							fontDirectory = javaHome + JRE_LIB_FONTS_PATH;
							ViewerLogger.logDebug(this, methodName, "Checking for existence of " + fontDirectory + " (JAVA_HOME).");
							File jreFonts = new File(fontDirectory);
							if (!jreFonts.exists() || !jreFonts.isDirectory())
							{
								ViewerLogger.logDebug(this, methodName, fontDirectory + " does not exist.");
								fontDirectory = null; // could not find it
							}
						}
					}
				}
			}
			if (fontDirectory == null)
			{
				ViewerLogger.logError(this, methodName, "No font directory is available" + purpose
					+ ".  Either set GDFONTPATH in the environment to a valid location, add a fonts directory under ECMClient/viewingservices/nativelib, or specify a JAVA_HOME that contains jre/lib/fonts.");
			}
			else
			{
				ViewerLogger.logInfo(this, methodName, fontDirectory + " exists, and will be used" + purpose + ".");
			}
		}
		else
		{
			ViewerLogger.logInfo(this, methodName, "Windows platform detected.  font directory is not required" + purpose);
		}
		ViewerLogger.logExit(this, methodName);
		return fontDirectory;
	}

	/**
	 * This method checks if the given mime type is one of the MS Excel types handled here.
	 *
	 * @param mimeType as application knows it
	 * @return true if the mimeType is an Excel type, false otherwise
	 */
	private boolean isExcelDocument(String mimeType)
	{
		if (mimeType.equalsIgnoreCase("application/vnd.ms-excel") ||
			mimeType.equalsIgnoreCase("application/vnd.ms-excel.addin.macroEnabled.12") ||
			mimeType.equalsIgnoreCase("application/vnd.ms-excel.sheet.binary.macroEnabled.12") ||
			mimeType.equalsIgnoreCase("application/vnd.ms-excel.sheet.macroEnabled.12") ||
			mimeType.equalsIgnoreCase("application/vnd.ms-excel.template.macroEnabled.12"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
