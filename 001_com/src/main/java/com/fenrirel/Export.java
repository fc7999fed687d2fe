package com.fenrirel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Converts documents by running the exporter program (the "exepath" property) as a separate
 * process: "exporter input output configfile". The configuration file holds the export properties
 * as "name value" lines, with the output format as outputid. At most the process limit of exporter
 * processes run at the same time in the JVM; further exports wait for one to finish.
 */
public class Export {

	private static final Object LOCK = new Object();

	/** The most exporter processes that may run at once; 0 for no limit. */
	private static int processLimit = 0;

	/** The exporter processes running now. */
	private static int running = 0;

	private final Properties properties;
	private final ExportMonitor monitor;

	/**
	 * @param properties the export properties: exepath (the exporter program) and the options
	 *            passed to it
	 * @param monitor the session's monitor, which the running processes are registered with
	 */
	public Export(Properties properties, ExportMonitor monitor) {
		this.properties = properties;
		this.monitor = monitor;
	}

	/**
	 * Sets how many exporter processes may run at once (0 or less for no limit).
	 */
	public static void setProcessLimit(int limit) {
		synchronized (LOCK) {
			processLimit = limit;
			LOCK.notifyAll();
		}
	}

	/**
	 * Ends the bookkeeping of an exporter process, stopping it first if kill is true.
	 */
	public static void finished(Process process, boolean kill) {
		if (kill && process != null)
			process.destroy();
	}

	/**
	 * Converts the input file into the output file in the format (e.g. fi_pdf, fi_tiff), without a
	 * timeout.
	 */
	public ExportStatusCode convert(String inputFile, String outputFile, String format) {
		return convert(inputFile, outputFile, format, 0L);
	}

	/**
	 * Converts the input file into the output file in the format (e.g. fi_pdf, fi_tiff).
	 * 
	 * @param timeout the most milliseconds the conversion may take; 0 for no limit
	 */
	public ExportStatusCode convert(String inputFile, String outputFile, String format, long timeout) {
		Properties config = new Properties();
		config.putAll(properties);
		config.setProperty("outputid", format);
		return run(inputFile, outputFile, config, timeout);
	}

	/**
	 * Puts all files of the input folder, in name order, into one multi-page TIFF output file.
	 * 
	 * @param timeout the most milliseconds the conversion may take; 0 for no limit
	 */
	public ExportStatusCode convertMulti(String inputFolder, String outputFile, long timeout) {
		Properties config = new Properties();
		config.putAll(properties);
		config.setProperty("outputid", "fi_tiff");
		config.setProperty("tiffmultipage", "yes");
		config.setProperty("multifileinput", "yes");
		return run(inputFolder, outputFile, config, timeout);
	}

	private ExportStatusCode run(String input, String output, Properties config, long timeout) {
		if (monitor != null && monitor.isTerminated())
			return ExportStatusCode.SCCERR_PROCTERMINATED;

		String exePath = config.getProperty("exepath", "exporter");
		File configFile = null;
		Process process = null;
		boolean started = false;
		try {
			configFile = File.createTempFile("export", ".cfg");
			writeConfig(configFile, config);

			acquire();
			started = true;
			List<String> command = new ArrayList<String>();
			command.add(exePath);
			command.add(input);
			command.add(output);
			command.add(configFile.getCanonicalPath());
			try {
				process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(
						ProcessBuilder.Redirect.appendTo(new File(configFile.getPath() + ".log"))).start();
			} catch (IOException e) {
				return ExportStatusCode.SCCERR_PROCLAUNCHFAILED;
			}
			if (monitor != null)
				monitor.add(process);

			boolean done;
			if (timeout > 0) {
				done = process.waitFor(timeout, TimeUnit.MILLISECONDS);
			} else {
				process.waitFor();
				done = true;
			}
			if (!done) {
				finished(process, true);
				return ExportStatusCode.SCCERR_PROCTIMEOUT;
			}
			if (monitor != null && monitor.isTerminated())
				return ExportStatusCode.SCCERR_PROCTERMINATED;
			return process.exitValue() == 0 ? ExportStatusCode.SCCERR_OK : ExportStatusCode.SCCERR_EXPORTFAILED;
		} catch (InterruptedException e) {
			finished(process, true);
			Thread.currentThread().interrupt();
			return ExportStatusCode.SCCERR_PROCTERMINATED;
		} catch (IOException e) {
			return ExportStatusCode.SCCERR_PROCLAUNCHFAILED;
		} finally {
			if (process != null && monitor != null)
				monitor.remove(process);
			if (started)
				release();
			if (configFile != null) {
				new File(configFile.getPath() + ".log").delete();
				configFile.delete();
			}
		}
	}

	private static void writeConfig(File file, Properties config) throws IOException {
		Map<String, String> sorted = new TreeMap<String, String>();
		for (String name : config.stringPropertyNames()) {
			if (!name.equals("exepath"))
				sorted.put(name, config.getProperty(name));
		}
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
		try {
			for (Map.Entry<String, String> entry : sorted.entrySet())
				writer.write(entry.getKey() + " " + entry.getValue() + "\n");
		} finally {
			writer.close();
		}
	}

	private static void acquire() throws InterruptedException {
		synchronized (LOCK) {
			while (processLimit > 0 && running >= processLimit)
				LOCK.wait();
			running++;
		}
	}

	private static void release() {
		synchronized (LOCK) {
			running--;
			LOCK.notifyAll();
		}
	}
}
