// Stand-in for the archive client API (in-memory): the client configuration (viewer transforms, hit limit, directories, extra properties).
package com.ibm.edms.od;

import java.io.File;
import java.util.Properties;

public class ODConfig {
	public static final String MAX_TRACELOG_SIZE = "MaxTraceLogSize";
	public static final String AFP2PDF_INSTALL_DIR = "Afp2PdfInstallDir";
	public static final String AFP2PDF_CONFIG_FILE = "Afp2PdfConfigFile";
	public static final String AFP2HTML_INSTALL_DIR = "Afp2HtmlInstallDir";
	public static final String AFP2HTML_CONFIG_FILE = "Afp2HtmlConfigFile";
	public static final String AFP2XML_INSTALL_DIR = "Afp2XmlInstallDir";
	public static final String AFP2XML_CONFIG_FILE = "Afp2XmlConfigFile";
	public static final String XENOS_INSTALL_DIR = "XenosInstallDir";
	public static final String XENOS_CONFIG_FILE = "XenosConfigFile";
	public static final String TransformXML = "TransformXML";
	public static final String USE_SSL_DEFAULT = "UseSSLDefault";
	public static final String SSL_KEYRINGFILE = "SSLKeyringFile";
	public static final String SSL_KEYRINGSTASH = "SSLKeyringStash";
	/** Single character that separates the values of an IN / NOT IN criterion (a space when unset). */
	public static final String IN_OPERATOR_DELIMITER = "IN_OPERATOR_DELIMITER";

	private String afpViewer = ODConstant.NATIVE, lineViewer = ODConstant.NATIVE, metaViewer = ODConstant.NATIVE;
	private String appletDir = "", language, tempDir, traceDir;
	long maxHits = -1;
	private int traceLevel;
	Properties properties = new Properties();

	public ODConfig() {
	}

	public ODConfig(String afp, String line, String meta, long maxHits, String appletDir, String language, String tempDir,
			String traceDir, int traceLevel, Properties properties) throws ODException {
		this.afpViewer = transform(afp);
		this.lineViewer = transform(line);
		this.metaViewer = transform(meta);
		this.maxHits = maxHits;
		this.appletDir = appletDir;
		this.language = language;
		this.tempDir = tempDir;
		this.traceDir = traceDir;
		this.traceLevel = traceLevel;
		if (properties != null) {
			this.properties = properties;
		}
		String[] files = { AFP2PDF_CONFIG_FILE, AFP2HTML_CONFIG_FILE, AFP2XML_CONFIG_FILE, XENOS_CONFIG_FILE };
		for (String key : files) {
			String file = this.properties.getProperty(key);
			if (file != null && file.length() > 0 && !new File(file).isFile()) {
				throw new ODException(2198, "The configuration file " + file + " (" + key + ") does not exist");
			}
		}
	}

	/** Maps a configured viewer name onto the transform constant it names; anything else views natively. */
	private static String transform(String name) {
		String[] all = { ODConstant.NATIVE, ODConstant.ASCII, ODConstant.PDF, ODConstant.HTML, ODConstant.PLUGIN };
		for (String t : all) {
			if (t.equalsIgnoreCase(name == null ? null : name.trim())) {
				return t;
			}
		}
		return ODConstant.NATIVE;
	}

	public String getAfpViewerType() { return afpViewer; }

	public String getLineViewerType() { return lineViewer; }

	char inDelimiter() {
		String d = properties.getProperty(IN_OPERATOR_DELIMITER);
		return d != null && d.length() == 1 ? d.charAt(0) : ' ';
	}

	public void printConfig() {
		System.out.println("ODConfig: afp=" + afpViewer + " line=" + lineViewer + " meta=" + metaViewer + " maxHits=" + maxHits
				+ " appletDir=" + appletDir + " language=" + language + " tempDir=" + tempDir + " traceDir=" + traceDir
				+ " traceLevel=" + traceLevel + " properties=" + properties);
	}
}
