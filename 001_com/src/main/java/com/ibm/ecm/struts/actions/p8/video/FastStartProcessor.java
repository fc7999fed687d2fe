package com.ibm.ecm.struts.actions.p8.video;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import javax.servlet.ServletRequest;

import net.ypresto.qtfaststart.QtFastStart;

import org.apache.commons.lang.ArrayUtils;

/**
 * Rewrites MP4 and QuickTime uploads so the MOOV header comes first. It works on two temp files: a
 * copy of the request stream, and the output written by QtFastStart.
 */
public class FastStartProcessor
{
	public static ServletRequest session = null;

	public static boolean sDEBUG = false;

	public static Object caller = null;

	// Video properties
	private Logger.LoggingContext loggingContext;
	private InputStream initialStream;
	/**
	 * Empty when the copy of the request stream could not be made; process() then returns the
	 * original stream.
	 */
	private Optional<File> initialVideo;
	/**
	 * Output target for QtFastStart; empty when no temp file could be created.
	 */
	private Optional<File> secondaryVideo;

	// All valid MIME types
	private static final String[] VALID_TYPES =
	{ "video/mp4", "video/x-m4v", "video/quicktime", "audio/mp4", "audio/x-m4a", "audio/x-m4b" };

	// Stream Constructor
	protected FastStartProcessor(
			InputStream stream
	)
	{
		this.initialStream = stream;

		// Set before the temp files are created, because both helper methods log through this
		// context.
		this.loggingContext = Logger.getLoggingContext(FastStartProcessor.session);

		// Create initial file.
		this.initialVideo = this.createInitialVideo();
		this.secondaryVideo = this.createTempFile();
	}

	/**
	 * Check if the temporary file directory exists and is a directory.
	 *
	 * @return true if the temporary file directory is available.
	 */
	private static boolean tempDirExists()
	{

		String methodName = "tempDirExists"; //$NON-NLS-1$

		File root = FileUtil.getTempRoot();
		boolean exists = false;

		// exists() and isDirectory() can throw SecurityException; that case returns false, so
		// convert() leaves the stream untouched.
		try
		{
			exists = root.exists() && root.isDirectory();

			if (exists)
			{
				Logger.logDebug(FastStartProcessor.class, methodName, Logger.getLoggingContext(FastStartProcessor.session),
						"Temporary file directory: " + root.toString()); //$NON-NLS-1$
			}
			else
			{
				Logger
						.logError(
								FastStartProcessor.class,
								methodName,
								Logger.getLoggingContext(FastStartProcessor.session),
								"ERROR: Temporary file directory is not available: " + root.toString() + " ... The file will be uploaded as is. The FastStart process will not continue."); //$NON-NLS-1$ //$NON-NLS-2$
			}

		}
		catch (SecurityException e)
		{
			Logger
					.logError(
							FastStartProcessor.class,
							methodName,
							Logger.getLoggingContext(FastStartProcessor.session),
							"ERROR: Invalid permissions. Could not access TEMP directory: " + root.toString()); //$NON-NLS-1$
		}

		return exists;
	}

	/*
	 * Create temporary file.
	 */
	private Optional<File> createTempFile()
	{
		String methodName = "createTempFile"; //$NON-NLS-1$

		File file = null;
		try
		{
			file = FileUtil.createTempFile("vid", ".tmp");

			if (file.canWrite())
			{

				Logger.logDebug(this, methodName, this.loggingContext, "SUCCESS: Created a temporary video file."); //$NON-NLS-1$
			}
			else
			{
				FileUtil.cleanupTempFile(file);
				file = null;
			}
		}
		catch (IOException e)
		{
			Logger.logError(this, methodName, this.loggingContext,
					"ERROR: Could not create a temporary video file."); //$NON-NLS-1$
		}
		catch (SecurityException e)
		{
			file = null;

			Logger.logError(this, methodName, this.loggingContext,
					"ERROR: Invalid security permissions. Could not write to a temporary video file."); //$NON-NLS-1$
		}

		return Optional.ofNullable(file);
	}

	/*
	 * Copy the request stream to a temporary file, so we can use it with the QTFastStart
	 * function.
	 */
	private Optional<File> createInitialVideo()
	{

		String methodName = "createInitialVideo"; //$NON-NLS-1$

		return this.createTempFile().flatMap(file -> {

			try
			{
				// REPLACE_EXISTING is needed because createTempFile already made the empty file;
				// without it Files.copy throws FileAlreadyExistsException.
				Files.copy(this.initialStream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);

				Logger.logDebug(this, "createInitialVideo", this.loggingContext, //$NON-NLS-1$
						"SUCCESS: Copied initial video file."); //$NON-NLS-1$

				return Optional.of(file);
			}

			catch (IOException e)
			{
				Logger.logError(this, "createInitialVideo", this.loggingContext, //$NON-NLS-1$
						"ERROR: Could not copy initial video file."); //$NON-NLS-1$

				// cleanup the temp file
				FileUtil.cleanupTempFile(file);

				return Optional.empty();
			}

		});

	}

	/*
	 * Wrap the given file in a DeleteOnCloseFileInputStream so that the file is deleted when the
	 * stream is closed.
	 */
	private Optional<InputStream> wrapStream(
			File stream
	)
	{

		String methodName = "wrapStream"; //$NON-NLS-1$

		try
		{

			// The file is deleted when the caller closes the returned stream, so the caller takes
			// over the temp file.
			DeleteOnCloseFileInputStream ds = new DeleteOnCloseFileInputStream(stream);

			Logger.logDebug(this, methodName, this.loggingContext, "SUCCESS: Video stream can be closed safely"); //$NON-NLS-1$

			return Optional.ofNullable(ds);

		}
		catch (FileNotFoundException e)
		{

			Logger.logError(this, methodName, this.loggingContext, "ERROR: Cannot apply fast start to video."); //$NON-NLS-1$

			return Optional.empty();

		}
	}

	/**
	 * Copy the video from the in file to the out file with the FastStart process.
	 *
	 * @param in the initial video file
	 * @param out the secondary video file that might contain the modifications made by FastStart
	 *            processing
	 *
	 * @return true if the FastStart process updated the MOOV header
	 */
	private boolean checkFastStart(
			File in, File out
	)
	{
		String methodName = "checkFastStart"; //$NON-NLS-1$

		// Only excludes other code that synchronizes on this same File instance.
		synchronized (in)
		{

			try
			{

				// Try to set the fast start header:
				boolean fs = QtFastStart.fastStart(in, out);

				// False means the MOOV atom already preceded the media data, so the input file is
				// used instead of out.
				if (fs)
				{

					Logger.logDebug(this, methodName, this.loggingContext,
							"SUCCESS: MOOV header has been updated."); //$NON-NLS-1$

				}
				else
				{

					Logger
							.logDebug(
									this,
									methodName,
									this.loggingContext,
									"INFO: MOOV header was already at the start, no need to update file."); //$NON-NLS-1$

				}

				return fs;

			}
			catch (IOException | QtFastStart.MalformedFileException | QtFastStart.UnsupportedFileException e)
			{

				Logger.logError(this, methodName, this.loggingContext, "ERROR: MOOV header was not updated."); //$NON-NLS-1$

				// Malformed or unsupported files are handled like files that are already fast
				// start: the unchanged input is used.
				return false;

			}

		}
	}

	/**
	 * Apply the FastStart process and return an input stream that contains the result. If the
	 * FastStart process fails, then return an unmodified input stream.
	 *
	 * @return an input stream
	 */
	protected InputStream process()
	{
		// Falls back to the original request stream when the initial copy is missing or no wrapped
		// stream could be opened.
		Optional<InputStream> result = this.initialVideo.flatMap(this::processFastStart);
		if (!result.isPresent())
		{
			this.deleteInitialVideo();
			this.deleteSecondaryVideo();
		}
		return result.orElse(this.initialStream);
	}

	private Optional<InputStream> processFastStart(
			File in
	)
	{
		Optional<InputStream> result = this.secondaryVideo.flatMap(out -> {
			Optional<InputStream> streamToUse = Optional.empty();

			// Only the temp file wrapped in the returned stream is kept, and the other is deleted.
			// If out was rewritten and opens, in is deleted. Otherwise in is wrapped and out is
			// deleted.
			boolean headerModified = this.checkFastStart(in, out);
			if (headerModified)
			{
				streamToUse = this.wrapStream(out);
				streamToUse.ifPresent(s -> this.deleteInitialVideo());
			}

			if (!headerModified || !streamToUse.isPresent())
			{
				streamToUse = this.wrapStream(in);
				streamToUse.ifPresent(s -> this.deleteSecondaryVideo());
			}
			return streamToUse;
		});
		return result.isPresent() ? result : this.wrapStream(in);
	}

	/**
	 * Returns empty so the caller clears its field in the same assignment, and a second call
	 * deletes nothing.
	 */
	private Optional<File> deleteFile(
			Optional<File> file
	)
	{
		file.ifPresent(f -> FileUtil.cleanupTempFile(f));
		return Optional.empty();
	}

	private void deleteInitialVideo()
	{
		this.initialVideo = this.deleteFile(this.initialVideo);
	}

	private void deleteSecondaryVideo()
	{
		this.secondaryVideo = this.deleteFile(this.secondaryVideo);
	}

	/**
	 * Entry point to convert MP4 videos to fast streaming. This function returns an
	 * InputStream.
	 *
	 * @param mime Type of content
	 * @param is InputStream to be converted
	 *
	 * @return InputStream that is fast streaming (if possible)
	 *
	 */
	public static InputStream convert(
			String mime, InputStream is
	)
	{

		// Exact, case-sensitive match: a type with parameters, such as "video/mp4; codecs=avc1",
		// is passed through unprocessed.
		boolean compatible = ArrayUtils.contains(VALID_TYPES, mime);

		if (FastStartProcessor.tempDirExists() && compatible)
		{

			FastStartProcessor fs = new FastStartProcessor(is);
			is = fs.process();

		}

		return is;
	}

	/**
	 * FileInputStream that deletes its file when closed; closing it again does not repeat the
	 * delete.
	 */
	public static class DeleteOnCloseFileInputStream extends FileInputStream
	{

		private File file;

		public DeleteOnCloseFileInputStream(
				String fileName
		)
			throws FileNotFoundException
		{
			this(new File(fileName));
		}

		public DeleteOnCloseFileInputStream(
				File file
		)
			throws FileNotFoundException
		{
			super(file);
			this.file = file;
		}

		@Override
		public void close()
			throws IOException
		{
			try
			{
				super.close();

			}
			finally
			{
				// Runs even if super.close() throws. Clearing the field makes a later close skip
				// the delete.
				if (file != null)
				{
					file.delete();
					this.file = null;
				}
			}
		}
	}

}
