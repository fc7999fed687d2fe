package com.ibm.ecm.applets.print;

import com.ibm.ecm.applets.AppletLogger;
import com.ibm.ecm.applets.NativeLibraryDeployer;
import com.ibm.ecm.applets.SecurityUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.viewer.CMBDocument;
import com.ibm.mm.viewer.CMBDocumentEngineException;
import com.ibm.mm.viewer.CMBStreamingDocServices;
import com.ibm.mm.viewer.CMBStreamingDocServicesCallbacks;

import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Properties;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.JApplet;

/**
 *  Printing applet that interfaces with java classes for printing an OnDemand
 *  document
 */
public class PrintApplet extends JApplet {

	/**
	 * This is the file-name prefix for the temporary files that hold line data.
	 */
	private static final String filePrefix = "NXPRT"; //$NON-NLS-1$

    // Millimetres per inch
    private final double MILLIS_PER_INCH = 25.4;

	// boolean to keep track of whether the dialog box should display in localized metric dialog or
	// localized US (English)dialog.
	private boolean isMetric;
	
	// Fields for printer specific stuff
	private PrintService printSvc;
	private PrintRequestAttributeSet prAttrSet;
	private PageFormat pageFormat;
	
	private String platform = null;

	public PrintApplet() {
		super();
	}

	/**
	 * Do initialization that should be done before anything else.
	 */
	@Override
	public void init() {
		String methodName = "init";
		AppletLogger.logEntry(this, methodName);
		
		// Initialize printing settings
		this.prAttrSet = new HashPrintRequestAttributeSet();
		
		// Determine whether the page will be formatted in metric (mm) or not (inches)
		String locale = getParameter("clientLocale");
		AppletLogger.logDebug(this, methodName, "clientLocale:" + locale);
		
		// Only "en-us", in any case, selects inches. Every other locale, and a missing parameter,
		// selects millimetres.
		if (locale != null && locale.equalsIgnoreCase("en-us")) {
			this.isMetric = false;
		} else {
			this.isMetric = true;
		}
		
		platform = getParameter("platform");
		
		AppletLogger.logDebug(this, methodName, "isMetric: " + this.isMetric);
	}

	/**
	 * Get a list of printers for the platform
     *
	 * @return String - JSON list of local printer names (or an empty string)
	 */
	public String getLocalPrinterNames() {
		String methodName = "getLocalPrinterNames";
		AppletLogger.logEntry(this, "getLocalPrinterNames");
		String json = ""; //$NON-NLS-1$

		// Get a list of installed printers
		PrintService[] printers = getPrivilegedPrintServices();
		// Only names are returned, sorted alphabetically, so the order does not follow the lookup
		// order.
		String[] names = new String[printers.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = printers[i].getName();
		}
		
		// Sort the list of printers
		Arrays.sort(names);
	 	JSONArray jsonArr = new JSONArray(printers.length);
        for (int i = 0; i < names.length; i++){
            jsonArr.add(names[i]);
        }
		
		// Get the default printer for the platform
		final PrintService defaultPrinter = (PrintService) AccessController.doPrivileged(new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				PrintService printer = PrintServiceLookup.lookupDefaultPrintService();			
				AppletLogger.logDebug(this, "getLocalPrinterNames", "Default printer is " + printer); //$NON-NLS-1$ //$NON-NLS-2$
				return printer;
			}		
		});
		
		JSONObject jsonObj = new JSONObject();		
		jsonObj.put("defaultPrinter", (defaultPrinter != null) ? defaultPrinter.getName() : null);
		jsonObj.put("printers", jsonArr);		
	        try {
	        	json = jsonObj.serialize();
	            AppletLogger.logDebug(this, "getLocalPrinterNames", "JSON : " + json);
	        } catch (IOException e) {
	        	AppletLogger.logError(this, "getLocalPrinterNames", AppletLogger.getStackTraceAsString(e)); //$NON-NLS-1$
	        }
		
		AppletLogger.logExit(this, "getLocalPrinterNames");
		return json;
	}

	/**
	 * Get the default pages settings for the selected printer
	 * 
	 * @param printerName - name of the printer to get defaults for
	 * @return String - JSON containing number of copies, printer orientation,
	 * and printable area of the printer.
	 */	
	public String getDefaultsForPrinter(String printerName) {
		String methodName = "getDefaultsForPrinter";
		AppletLogger.logEntry(this, "getDefaultsForPrinter");
		String json = ""; //$NON-NLS-1$
		
		JSONObject jsonObj = new JSONObject();			
	     
        int numCopies = 1;				
		String orientation = "portrait";
		double CONV_POINT_TO_INCH   = 72.0;
		double CONV_INCH_TO_METRIC     = 25.4;
		double dDPI = CONV_POINT_TO_INCH;
		double width = 612.0;
		double height = 792.0;
		
		// Get the service
		PrintService currentPrintSvc = getPrivilegedPrintService(printerName);
		
		//Get number of copies
		Copies copy = (Copies) currentPrintSvc.getDefaultAttributeValue(Copies.class);

		if (copy != null) {
			numCopies = copy.getValue();
		}
		jsonObj.put("numCopies", numCopies);
		
		// Get the default orientation
		Object orientationAttr = currentPrintSvc.getDefaultAttributeValue(OrientationRequested.class);
		if (orientationAttr != null && orientationAttr instanceof OrientationRequested) {
			OrientationRequested orientationRequested = (OrientationRequested) orientationAttr;
			orientation = (orientationRequested == OrientationRequested.PORTRAIT) ? "portrait" : "landscape";
		}
		jsonObj.put("orientation", orientation);
		
		if (this.isMetric) {
			// Converts millimetres to points: 72 / 25.4 ≈ 2.835 points per mm. In inch mode the
			// factor stays 72 points per inch.
			dDPI = CONV_POINT_TO_INCH / CONV_INCH_TO_METRIC;
		}
		
		// Get the paper size, which is defaulted to standard letter
		Media media = (Media)currentPrintSvc.getDefaultAttributeValue(Media.class);
		float[] dims = new float[2];

		if (media != null && media instanceof MediaSizeName) {
			MediaSize size = MediaSize.getMediaSizeForName((MediaSizeName)media);

			if (this.isMetric) {
				dims = size.getSize(MediaSize.MM);
			} else {
				dims = size.getSize(MediaSize.INCH);
			}		

			// For a landscape default the media's width and height are swapped. For example, A4
			// (210x297 mm) portrait gives 595.3 x 841.9 points, and landscape gives 841.9 x 595.3.
			width = (orientation.equalsIgnoreCase("portrait")) ? (dims[0] * dDPI) : (dims[1] * dDPI); //$NON-NLS-1$
			height = (orientation.equalsIgnoreCase("portrait")) ? (dims[1] * dDPI) : (dims[0] * dDPI); //$NON-NLS-1$ 
		
			AppletLogger.logDebug(this, "getDefaultsForPrinter", "MEDIASIZE width: " + width + " height:" + height); //$NON-NLS-1$ //$NON-NLS-2$
			
		}	else {
			
			// Without a named media size, the page format is taken from the default printer job,
			// once, and cached. It is also reused until setPrinterValues replaces it.
			if (this.pageFormat == null) { 
				this.pageFormat =(PageFormat) AccessController.doPrivileged(new PrivilegedAction<Object>() {
					@Override
					public Object run() {
						return PrinterJob.getPrinterJob().defaultPage();
					}
				});
			}
			
			Paper odPaper = this.pageFormat.getPaper();

			width = (orientation.equalsIgnoreCase("portrait")) ? odPaper.getWidth() : odPaper.getHeight(); //$NON-NLS-1$
			height = (orientation.equalsIgnoreCase("portrait")) ? odPaper.getHeight() : odPaper.getWidth(); //$NON-NLS-1$
			
			AppletLogger.logDebug(this, "getDefaultsForPrinter", "PAGEFORMAT width: " + width + " height:" + height); //$NON-NLS-1$ //$NON-NLS-2$

		}		
					
		// The minimum margin is 6.3 mm in metric, about the 0.25-inch minimum used in inch mode.
		// The default margin is 25.4 mm or 1 inch.
		double minMargin = (this.isMetric) ? 6.3 : 0.25;
		double defaultMargin = (this.isMetric) ? 25.4 : 1.0;
		// The maximum margin is a third of the page in user units, rounded. Letter portrait gives
		// 612/3/72 = 2.83, so 3 inches. A4 in metric gives 595.3/3/2.835 = 70 mm.
		double maxHorizMargin = Math.round(width / 3 / dDPI); // thirds
		double maxVertMargin = Math.round(height / 3 / dDPI); // thirds
			
		AppletLogger.logDebug(this, "getDefaultsForPrinter", //$NON-NLS-1$
				"maxHorizMargin:" + maxHorizMargin  //$NON-NLS-1$
				+ " maxVertMargin:" + maxVertMargin); //$NON-NLS-1$
		// Add the defaults to the JSON arrays		
		JSONArray margins = new JSONArray(4);
		JSONObject margDefault = new JSONObject();
		margDefault.put("defaultMargin", defaultMargin);
		margins.add(margDefault);
		JSONObject margMinimum = new JSONObject();
		margMinimum.put("minimumMargin", minMargin);
		margins.add(margMinimum);
		JSONObject maxHorizontal = new JSONObject();
		maxHorizontal.put("maxHorizontal", maxHorizMargin);
		margins.add(maxHorizontal);
		JSONObject maxVertical = new JSONObject();
		maxVertical.put("maxVertical", maxVertMargin);
		margins.add(maxVertical);
		jsonObj.put("margins", margins);
	        try {
	        	json = jsonObj.serialize();
	            AppletLogger.logDebug(this, "getDefaultsForPrinter", "JSON : " + json);
	        } catch (IOException e) {
	        	AppletLogger.logError(this, "getDefaultsForPrinter", AppletLogger.getStackTraceAsString(e)); //$NON-NLS-1$
	        }
		
		AppletLogger.logExit(this, "getDefaultsForPrinter");
		return json;
	}

	/**
	 * Sets printer settings for printed page format
	 *
     * @param json of selected printer settings:  printer name, number of copies, margins 
     * and orientation
     */
        
    public void setPrinterValues(String json) {
    		String methodName = "setPrinterValues";
    		AppletLogger.logEntry(this, methodName);

        JSONObject jsonObj = null;
        try {
            jsonObj = SecurityUtil.parseJSON(json);
            AppletLogger.logDebug(this, methodName, "Parsed JSON : " + json);
        } catch (IOException e) {
 		   AppletLogger.logError(this, methodName, AppletLogger.getStackTraceAsString(e)); //$NON-NLS-1$
            return;
        }		
        
        // Get name of currently selected print service
        final String printerName = (String) jsonObj.get("printerName");
        AppletLogger.logDebug(this, methodName, "printerName : " + printerName);
        
        // Find the print service with that name
        this.printSvc = getPrivilegedPrintService(printerName);
        
        // Set the printer default PageFormat to the selected printer
		this.pageFormat =(PageFormat) AccessController.doPrivileged(new PrivilegedAction<Object>() {
			@Override
			public Object run() {
		        PrinterJob pj = PrinterJob.getPrinterJob();
		        PageFormat pf = null;

				try {
					pj.setPrintService(PrintApplet.this.printSvc);
					// validatePage adjusts the default page to what the chosen printer can image.
					// If the service cannot be set, a fresh job's default page is used instead.
					pf = pj.validatePage(pj.defaultPage());
				} catch (PrinterException e) {
					pf = PrinterJob.getPrinterJob().defaultPage();
				} 
		        return pf;
			}		
		});
		        
		/*************************************************************************************
		 *  Orientation: set the PageFormat based on the selected orientation, value example:  "portrait"
		 *************************************************************************************/
		String orientation = (String) jsonObj.get("orientation");
		// Any value other than "portrait" or "landscape" falls back to portrait. Orientation is
		// kept both in the attribute set and in the page format.
		if (orientation.equalsIgnoreCase("portrait")) {
			this.prAttrSet.add(OrientationRequested.PORTRAIT);
			this.pageFormat.setOrientation(PageFormat.PORTRAIT);
		} else if (orientation.equalsIgnoreCase("landscape")) {
			this.prAttrSet.add(OrientationRequested.LANDSCAPE);
			this.pageFormat.setOrientation(PageFormat.LANDSCAPE);
		} else {
			this.prAttrSet.add(OrientationRequested.PORTRAIT);
			this.pageFormat.setOrientation(PageFormat.PORTRAIT);
		}
		
		AppletLogger.logDebug(this, methodName, "orientation : " + this.pageFormat.getOrientation());
		
		
		/*************************************************************************************
		 *  Copies: add the specified number of copies to the request set.  Value example:  1
		 *************************************************************************************/
		int numCopies = (int)((Long) jsonObj.get("numCopies")).longValue();
		AppletLogger.logDebug(this, methodName, "numCopies " + numCopies);
		this.prAttrSet.add(new Copies(numCopies));
		
		/*************************************************************************************
		 * Margins:  Set the imageable area of the device to the selected margins, example: [.25, .25, .25, .25]
		 * setPageFormatMargins does the conversion to points.
		 ************************************************************************************/
		
		JSONArray jsonMargins = (JSONArray) jsonObj.get("margins");
		double[] margins = new double[4];
		for (int i = 0; i < margins.length; i++) {
			// At least four margin entries are required. An entry that is not a String, Double or
			// Long leaves its margin at 0. A non-numeric string throws NumberFormatException.
			Object obj = jsonMargins.get(i);

			// The value may be a string, a double or a long; handle the conversion in any case.
			if (obj instanceof String) {
				String sval = (String)obj;
				margins[i] = Double.parseDouble(sval);
			}
			else if (obj instanceof Double) {
				Double dval = (Double)obj;
				margins[i] = dval.doubleValue();
			}
			else if (obj instanceof Long) {
				Long lval = (Long)obj;
				margins[i] = lval.doubleValue();
			}
		}
		
		// Set the margins
		setPageFormatMargins(margins, this.prAttrSet);  // Pass the margins to the method built to do conversions
		
		AppletLogger.logExit(this, methodName);
	}
    
	private PrintService getPrivilegedPrintService(final String printerName) {
		PrintService service = null;
		String methodName = "getPrivilegedPrintService";
		AppletLogger.logEntry(this, "getPrivilegedPrintService"); //$NON-NLS-1$
				
		// Get a list of available printers
		PrintService[] printers = getPrivilegedPrintServices();
		for (int i = 0; i < printers.length; i++) {
			// The printer name must match exactly, case-sensitive. The result is null when no
			// installed printer has that name.
			if (printerName.equals(printers[i].getName())) {
				service = printers[i];
				AppletLogger.logDebug(this, "getPrivilegedPrintService", "Found " + service.getName() + " printer"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				break;
			}
		}

		AppletLogger.logExit(this, "getPrivilegedPrintService"); //$NON-NLS-1$		
		return service;		
	}

	private PrintService[] getPrivilegedPrintServices() {
		String methodName = "getPrivilegedPrintServices";
		AppletLogger.logEntry(this, "getPrivilegedPrintServices"); //$NON-NLS-1$
		
		// Get a list of available printers
		PrintService[] printers = (PrintService[]) AccessController.doPrivileged(new PrivilegedAction<Object>() {
			@Override
			public Object[] run() {
				PrintService[] printers = PrinterJob.lookupPrintServices();
				AppletLogger.logDebug(this, "getPrivilegedPrintServices", "Found " + printers.length + " printers"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				return printers;
			}		
		});
		
		AppletLogger.logExit(this, "getPrivilegedPrintServices"); //$NON-NLS-1$
		return printers;
	}
	
	/**
	 * This will print a document via the DocServices engine.  A new printer job is created
	 * with the parameters set via setPrinterValues (above.) The print applet is used here
	 * because that's how we gain access to local printers. 
	 *
	 * @param json - JSON with the document URL, id, content type, repository type and name.
     * 
     * @return boolean - true if the print was submitted, false if the JSON could not be parsed
	 */
	public boolean printDocument(final String json) {
		
		JSONObject jsonObj = null;

		// The graphics context is taken on the calling thread, before any worker thread starts,
		// and is handed to PrintableLineDoc for page building.
		final Graphics2D g2d = (Graphics2D)this.getGraphics();
		final String methodName = "printDocument";
		// These fields are copied into finals so the job uses the settings current at the call. A
		// later setPrinterValues call replaces the fields but does not affect a job already
		// started. printSvc, prAttrSet and pageFormat are therefore expected to be set by
		// setPrinterValues first.
		final PageFormat pFormat = pageFormat;
		final PrintRequestAttributeSet attributeSet = this.prAttrSet;
		final PrintService pService = this.printSvc;
		
		AppletLogger.logEntry(this, "printDocument"); //$NON-NLS-1$

        try {
            jsonObj = SecurityUtil.parseJSON(json);
            AppletLogger.logDebug(this, "printDocument", "Parsed JSON : " + json);
        } catch (IOException e) {
            AppletLogger.logError(this, "printDocument", AppletLogger.getStackTraceAsString(e)); //$NON-NLS-1$
            if (g2d != null) {
                g2d.dispose();
            }
            return false;
        }
        final String docURL = (String)jsonObj.get("docURL");
        final String docid = (String)jsonObj.get("docId");
        final String mimeType = (String)jsonObj.get("contentType");
        final String repositoryType = (String)jsonObj.get("repositoryType");
		final String docName = (String)jsonObj.get("docName");

		AppletLogger.logDebug(this, "printDocument", "docURL: " + docURL); //$NON-NLS-1$
		AppletLogger.logDebug(this, "printDocument", "docid: " + docid); //$NON-NLS-1$
		AppletLogger.logDebug(this, "printDocument", "contentType: " + mimeType); //$NON-NLS-1$
		AppletLogger.logDebug(this, "printDocument", "repository: " + repositoryType); //$NON-NLS-1$
		AppletLogger.logDebug(this, "printDocument", "docName: " + docName); //$NON-NLS-1$

		// Line doc printing does not use CMB, so do it in a separate thread
		if (repositoryType.equals("od") && mimeType.equalsIgnoreCase("application/line")) { //$NON-NLS-1$ //$NON-NLS-2$
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						// For line data getDocData returns the temporary File, so this cast
						// depends on the same mime type test made there.
						File dataFile = (File)PrintApplet.this.getDocData(docURL, docid, mimeType, repositoryType);
						AppletLogger.logDebug(this, methodName, "retrieved line data to file: " + dataFile.getAbsolutePath());
						PrintableLineDoc lineDoc = new PrintableLineDoc(dataFile, pService, attributeSet, pFormat);
						lineDoc.buildPages(g2d);
						AppletLogger.logDebug(this, methodName, "sending line data to print");
						lineDoc.printLineDoc(docName);						
					} catch (Exception e) {
						AppletLogger.logError(this, methodName, AppletLogger.getStackTraceAsString(e));
					} finally {
						if (g2d != null) {
							g2d.dispose();
						}
					}
				}
			};
			t.start();
		} else {			
			if (g2d != null) {
				g2d.dispose();
			}
			try {
				// For every other type getDocData returns a CMBDocument loaded through the engine.
				final CMBDocument cmbDoc = (CMBDocument)getDocData(docURL, docid, mimeType, repositoryType);
			
				// Enclose the printing code in a privileged action
	        	AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
				
			    	public Object run() throws Exception {
			    		int status = 0;
			    		PrinterJob pj = PrinterJob.getPrinterJob();
			    		
						// The copy count comes from the attribute set filled by setPrinterValues.
						Copies cp = (Copies) attributeSet.get(Copies.class);
						pj.setCopies(cp.getValue());
						pj.setJobName(docName);
						pj.setPrintService(pService);							

						PrivilegedAction<Integer> pa = new PrivilegedAction<Integer>() {
	            			public Integer run() {
	        					AppletLogger.logDebug(this, methodName, "sending cmb data to print"); //$NON-NLS-1$
	        					Integer rc = new Integer(0);
	        					
	        					try {
	        						cmbDoc.print(pj, pFormat, false, null);
	        						AppletLogger.logDebug(this, methodName, "sent cmb data to print"); //$NON-NLS-1$
	        					} catch (CMBDocumentEngineException e) {
	        						AppletLogger.logError(this, methodName, e);					
	        						rc = 1;
	        					} catch (IllegalArgumentException e) {
	        						AppletLogger.logError(this, methodName, e);
	        						rc = 2;
	        					} catch (IOException e) {
	        						AppletLogger.logError(this, methodName, e);
	        						rc = 3;
	        					} catch (PrinterException e) {
	        						AppletLogger.logError(this, methodName, e);
	        						rc = 4;
	        					} 
	       					
	        					return rc;
	            			}
	        			};
	        
		        		// 0 means success. 1 to 4 identify the exception type caught around
		        		// cmbDoc.print: engine, illegal argument, I/O and printer error.
		        		status = AccessController.doPrivileged(pa).intValue();
			        
		        		// log if status != 0, debug if status == 0
		        		if (status == 0) {
		        			AppletLogger.logDebug(this, methodName, "AccessController privilegedAction status: " + status);	
		        		} else {
		        			AppletLogger.logError(this, methodName, "AccessController privilegedAction status: " + status);	
		        		}
			        
		        		return new Integer(status);        
			        }
			    });
			} catch (Exception e) {
				AppletLogger.logError(this, methodName, AppletLogger.getStackTraceAsString(e));
			}
		}	
		AppletLogger.logExit(this, "printDocument", "document print was submitted"); //$NON-NLS-1$
		// true means the request was parsed and dispatched. Retrieval or printing failures are
		// logged and do not change the result; only a JSON parse failure returns false.
		return true;
	}
	
	/**
	 * This will get the document data.  Line data is written to a temporary file; all other
	 * documents are loaded with the CMB engine.
	 *
	 * @param docUrlString - internal SOD URL used to retrieve the document.
	 * @param encodedDocId - Document ID associated.
	 * @param mimeType - Document content type.
	 * @param repositoryType - Repository type of the document.
	 * 
	 * @return Object -  File object if line data, or CMBDocument object if anything else, or null
	 */
	private Object getDocData(String docUrlString, String encodedDocId, String mimeType,
			String repositoryType) throws Exception {

		// This is the codebase (server) where the applet was loaded from.  It will be passed to
		// the engine for later use.
		final URL codebase = getCodeBase(); 
		Object objData = null;
		String methodName = "getDocData"; //$NON-NLS-1$
		
		AppletLogger.logEntry(this, "getDocData"); //$NON-NLS-1$

		String updatedDocUrlString = docUrlString;
		
		// Only OD documents get a transform. Line data is requested as ascii, AFP as pdf and
		// everything else as native. Other repositories use the URL unchanged.
		if (repositoryType != null && repositoryType.equals("od")) {  //$NON-NLS-1$
			String view = "native";
			if (mimeType.equalsIgnoreCase("application/line")) { //$NON-NLS-1$
				view = "ascii";
			} else if (mimeType.equalsIgnoreCase("application/afp")) { //$NON-NLS-1$
				view = "pdf";
			}
			
			AppletLogger.logInfo(this, methodName, "Adding transform=" + view + " to Url for OD"); //$NON-NLS-1$ //$NON-NLS-2$
			AppletLogger.logInfo(this, methodName, "Adding include_segment_info to Url for OD"); //$NON-NLS-1$
			// The parameters are appended with '&', so docUrlString is expected to already carry a
			// query string.
			updatedDocUrlString = docUrlString + "&transform=" + view + "&include_segment_info=false";
		}
		
		// This is the document URL
		URL theURL = null;
		try {
			theURL = new URL(this.getCodeBase(), updatedDocUrlString);
			// Resolving against the codebase lets an absolute URL in docUrlString replace the
			// server entirely. This check rejects any result whose protocol, host or port differs
			// from the codebase, and reports it as a MalformedURLException.
			if (!isOnServer(theURL, this.getCodeBase())) {
				throw new MalformedURLException("URL is not on the codebase server: " + theURL); //$NON-NLS-1$
			}
		} catch (MalformedURLException e) {
			AppletLogger.logError(this, "getDocData", "Bad URL: " + this.getCodeBase() + updatedDocUrlString); //$NON-NLS-1$ //$NON-NLS-2$
			AppletLogger.logError(this, "getDocData", "MalformedURLException: " + e); //$NON-NLS-1$ //$NON-NLS-2$
			throw e;
		}

		if (theURL != null) {
			try {
				final URL theURLpassed = theURL;
				final String mimeTypePassed = mimeType;
				final String repositoryTypePassed = repositoryType;

				objData = AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
					@Override
					public Object run() throws Exception {
						String methodName = "run"; //$NON-NLS-1$
						AppletLogger.logEntry(this, methodName);

						Object objData = null;
						
						InputStream docInputStream = null;

						// Establish connection with server
							
						int partCount = 1;
							
						SimpleDocServiceCallbacks callbacks;
						CMBDocument cmbDoc = null;
						URLConnection docURLConn = SecurityUtil.openConnection(theURLpassed);
							
						docURLConn.connect();  // Connect to the URL

						AppletLogger.logInfo(this, methodName, "URL Connected"); //$NON-NLS-1$

						
						// If the connection is a Http URL, make sure the ResponseCode
						// is HTTP_OK. If it's not we got a problem back from the server on
						// the call. Trap the message from the server and return it in
						// the exception.
						if (docURLConn instanceof HttpURLConnection) {
							HttpURLConnection httpDocUrlConnection = (HttpURLConnection)docURLConn;
							// A non-200 HTTP reply fails the whole retrieval, and the server's
							// response message becomes the exception text.
							if (httpDocUrlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
								throw new Exception(httpDocUrlConnection.getResponseMessage());
							}
						}
					
						docInputStream = docURLConn.getInputStream();

						// This is -1 when the server sends no length, and that value is passed to
						// the engine unchanged.
						int contentLength = docURLConn.getContentLength();
						AppletLogger.logInfo(this, methodName, "contentLength = " + contentLength);

						// Line data goes to a temporary file, everything else to the CMB engine
						if (mimeTypePassed.equalsIgnoreCase("application/line")) { //$NON-NLS-1$
							// Write the input stream to a temporary file and return a file handle
							File path = null;
							// The temp file goes in the user's home directory, or in the working
							// directory when user.home is unset or empty. It is removed when the
							// JVM exits, not after printing.
							String home = System.getProperty("user.home");
							if (home != null && home.length() > 0) {
								path = new File(System.getProperty("user.home"));
							} else {
								path = new File(System.getProperty("user.dir"));	
							}
							File tempFile = File.createTempFile(filePrefix,"_lin", path);
							tempFile.deleteOnExit();

							FileOutputStream fos = new FileOutputStream(tempFile);
							if (fos != null) {
								if (docInputStream != null) {
									try {
										AppletLogger.logDebug(this, methodName, "reading from input stream, writing to file " + tempFile.getAbsolutePath());
										// This copies one byte per read call. The streams are
										// closed whether or not the copy succeeds; objData stays
										// null if the input stream is null.
										for (int b = 0; (b = docInputStream.read()) != -1;) {
											fos.write(b);
										}
										objData = tempFile;
									} catch (IOException e) {
										AppletLogger.logError(this, methodName,
												"Unable to read data from mid-tier");
										throw e;
									} finally {
										try {
											docInputStream.close();
										} finally {
											fos.close();
										}
									}
								}
							}
						}
						else {
							// Read the input stream using the CMB engine
							// Establish properties for engine
							Properties engineProperties = null;
							// The engine gets null properties when no platform parameter was
							// given.
							if (platform != null) {
							engineProperties = new Properties();
								engineProperties.put("ENGINE_platform", platform);
							}
							
							// Create a callbacks object to be used by the engine 
							AppletLogger.logDebug(this, methodName, "Creating callbacks( repo:" + repositoryTypePassed + ", url: " + docUrlString + ", codebase: " + codebase +")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
							// The callbacks receive the URL without the transform and
							// include_segment_info parameters added above. getPart appends its own
							// transform=native and segment_num, so passing updatedDocUrlString
							// would duplicate transform.
							callbacks = new SimpleDocServiceCallbacks(repositoryTypePassed, docUrlString, codebase);

							// Establish document services support
							AppletLogger.logDebug(this, methodName, "Setting up streaming services"); //$NON-NLS-1$
							CMBStreamingDocServices docServices;
							docServices = new CMBStreamingDocServices(callbacks, engineProperties);
							
							AppletLogger.logDebug(this, methodName, "Invoking loadDocument(inputstream, content len: " + contentLength + ", mimetype: " + mimeTypePassed + ", annotationStream: null, resources: null)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
							// The document is loaded as a single part, with no annotations or
							// resources. Further parts are fetched through the callbacks' getPart.
							cmbDoc = docServices.loadDocument(docInputStream, contentLength, partCount, mimeTypePassed, mimeTypePassed, null, null);
							objData = cmbDoc;
						}

						AppletLogger.logExit(this, methodName);

						return objData;
					}
				});
			} catch (PrivilegedActionException e) {
				AppletLogger.logError(this, "getDocData", "Error creating Document: " + e.getMessage());
				throw e;
			}
		}

		AppletLogger.logExit(this, "getDocData"); //$NON-NLS-1$
		return objData;
	}
    
	/**
	 * Checks that a URL points to the same server (protocol, host and port) as the base URL.
	 */
	private static boolean isOnServer(URL url, URL base) {
		if (url == null || base == null) {
			return false;
		}
		int port = (url.getPort() == -1) ? url.getDefaultPort() : url.getPort();
		int basePort = (base.getPort() == -1) ? base.getDefaultPort() : base.getPort();
		return url.getProtocol().equalsIgnoreCase(base.getProtocol())
				&& url.getHost().equalsIgnoreCase(base.getHost())
				&& port == basePort;
	}

	/**
	 * Set the area available on the paper.  Handles portrait and landscape orientations.
	 * 
	 * @param margins - Margins Array [left, right, top, bottom] 
	 * @param aset - attribute set holding the selected media
	 */
	private void setPageFormatMargins(double[] margins, PrintRequestAttributeSet aset) {
		Media media = null;
		MediaSize size = null;
		Paper odPaper = null;
		float[] dims = new float[2];

		String methodName = "setPageFormatMargins"; //$NON-NLS-1$
		AppletLogger.logEntry(this, methodName);
		
		AppletLogger.logDebug(this, methodName, //$NON-NLS-1$
				"Margins:" //$NON-NLS-1$
				+ "\n\t Left:" + margins[0]  //$NON-NLS-1$
				+ "\n\t Right:" + margins[1]  //$NON-NLS-1$
				+ "\n\t Top:" + margins[2]  //$NON-NLS-1$
				+ "\n\t Bottom:" + margins[3]); //$NON-NLS-1$

		// Margins are applied only when a page format exists. Otherwise the call does nothing
		// beyond logging.
		if (this.pageFormat != null) {

		    double CONV_POINT_TO_INCH   = 72.0;
		    double CONV_INCH_TO_METRIC     = 25.4;
			double dDPI = CONV_POINT_TO_INCH;

			if (this.isMetric) { 
				dDPI = CONV_POINT_TO_INCH / CONV_INCH_TO_METRIC;
			};
			
			// Convert the margin values (mm or inches) to points
			for( int i = 0; i<margins.length;i++) {
				margins[i] = margins[i] * dDPI;
			}

			// A named media size in the attribute set defines the paper. Otherwise the current
			// page format's paper is reused and only its imageable area changes.
			media = (Media)aset.get(Media.class);

			if (media != null && media instanceof MediaSizeName) {
				size = MediaSize.getMediaSizeForName((MediaSizeName)media);
				
				odPaper = new Paper();

				if (this.isMetric) {
					dims = size.getSize(MediaSize.MM);
				} else {
					dims = size.getSize(MediaSize.INCH);
				}		

				// The paper size is in points: A4 in mm gives 210 x 2.835 = 595.3 by 297 x 2.835 =
				// 841.9.
				odPaper.setSize(dims[0] * dDPI, dims[1] * dDPI);

			}	else {
				odPaper = this.pageFormat.getPaper();
			}

		  // Apply imageable area.  The margins are mapped differently depending on the
		  // orientation of the page.
		  
		// Keep in mind the x/y values used to set the area.  (0,0) is usually the upper left of
		// the page, so x values go right, y values go down.
			//if my orientation is landscape 
			if (PageFormat.LANDSCAPE == this.pageFormat.getOrientation()) {
				// Margins are [left, right, top, bottom] in points. In landscape, imageable x
				// comes from top and y from right, and width and height are reduced by top+bottom
				// and left+right. Paper stays in portrait coordinates while PageFormat applies the
				// rotation.
				odPaper.setImageableArea(margins[2], margins[1], odPaper.getWidth() - margins[2] - margins[3], odPaper.getHeight() - margins[0] - margins[1]);
			} 
			//else my orientation is portrait
		  else {	
					// Portrait maps directly. With 1-inch margins on a 612x792 letter page, x=72,
					// y=72, width=468 and height=648.
					odPaper.setImageableArea(margins[0], margins[2], odPaper.getWidth() - margins[0] - margins[1], odPaper.getHeight() - margins[2] - margins[3]);
			}
	  	
			AppletLogger.logDebug(this, methodName, //$NON-NLS-1$
					"Margins: L:" + margins[0] + " R:" + margins[1] + " T:" + margins[2] + " B:" + margins[3]);  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			AppletLogger.logDebug(this, methodName, "Paper size: X:" + odPaper.getImageableX() + " Y:" + odPaper.getImageableY() + " W:" + odPaper.getImageableWidth() + " H:" + odPaper.getImageableHeight()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			
			// PageFormat keeps its own copy of the paper, so the modified paper must be set back
			// for the margins to take effect.
			this.pageFormat.setPaper(odPaper);
		}	                                                                                                                                                                                                                     
	}
	
	/**
	 *  Class to provide callbacks to use for the SOD engine APIs    
	 */
	private class SimpleDocServiceCallbacks extends CMBStreamingDocServicesCallbacks {
		// Server type of the repository for the viewed document
		private String serverType;
		
		// URL (not including codebase) of the viewed document
		private String docURLString;
		
		// Codebase where viewed document is maintained
		private URL codebase;

		/**
		 * Constructor
		 *
		 * @param serverType The type of server the document URL is for
		 * @param docURLString The document URL (not including a codebase name) for the 
		 *  retrieved document that is associated with this callback instance
		 * @param codebase The URL for the server providing the viewed document
		 */
		public SimpleDocServiceCallbacks(String serverType, String docURLString, URL codebase) {
			super();
			
			this.serverType = serverType;
			this.docURLString = docURLString;
			this.codebase = codebase;
		}
		
		@Override
		public InputStream getPart(CMBDocument document, int partNumber, StringBuffer outMimeType) {
			URL docURL = null;
			String methodName = "getPart"; //$NON-NLS-1$
			AppletLogger.logEntry(this, methodName);

			AppletLogger.logDebug(this, methodName, "Part number " + partNumber); //$NON-NLS-1$
			
			// Build the URL of the requested part on the server that supplied the applet.
			// Only OD documents get a part URL; otherwise the request is rejected.
			try {
				if (this.serverType != null && this.serverType.equals("od")) {	 //$NON-NLS-1$
					AppletLogger.logDebug(this, methodName, "Adding transform=native and segment_num to Url for OD");	//$NON-NLS-1$
					docURL = new URL(this.codebase, this.docURLString + "&transform=native&segment_num=" + partNumber);
					// The part URL gets the same same-server check as the main document URL. An
					// off-server result is nulled here, so it is rejected below with
					// IllegalArgumentException.
					if (!isOnServer(docURL, this.codebase)) {
						docURL = null;
					}
				} 
			} catch (MalformedURLException e) {
				AppletLogger.logDebug(this, methodName, "MalformedURLException -- assuming local resource");
			}
			
			if (docURL == null) {
				AppletLogger.logDebug(this, methodName, "The docURL could not be formed.");
				// Non-OD documents and parts whose URL is off-server or malformed are refused with
				// this exception.
				throw new IllegalArgumentException("printApplet_notAbleToRetrieve: " + this.docURLString);
			}
					
			try {
				URLConnection docUrlConnection = SecurityUtil.openConnection(docURL);
	
				AppletLogger.logDebug(this, methodName, "Getting an input stream."); //$NON-NLS-1$
				InputStream instream = docUrlConnection.getInputStream();
				
				int contentLength = docUrlConnection.getContentLength();
				AppletLogger.logDebug(this, methodName, "Content length is " + contentLength); //$NON-NLS-1$
				
				String mimeType= docUrlConnection.getContentType();
				AppletLogger.logDebug(this, methodName, "Mimetype is " + mimeType); //$NON-NLS-1$
				
				// Store the mimetype of the retrieved document for later use
				outMimeType.append(mimeType);
				
				AppletLogger.logExit(this, methodName);
				
				return instream;
			} catch (IOException e) {
				throw new IllegalArgumentException("printApplet_notAbleToRetrieve: " + this.docURLString);
			}				
		}
		
		@Override
		public boolean traceEnabled() {
			// Engine tracing is on only at log levels above 4.
			return AppletLogger.getLogLevel() > 4;
		}
	
		@Override
		public void trace(String message) {
			// A logger failure must not abort the engine's processing.
			try {
				AppletLogger.logDebug(this, "trace", message);
			} catch (Exception e) {
				// Eat all exceptions from the logger -- logging should never stop program flow
			}
		}

		@Override
		public InputStream getAnnotation(CMBDocument document, int annotationNumber) {
			// We're not doing anything with annotations
			return null;
		}
		
		@Override
		public boolean getPrintPrivilege(CMBDocument document) {
			// We can always do printing if we're in the applet
			return true;
		}
		
		@Override
		public InputStream getResources(CMBDocument document){  
			return null;
		}
   		
		@Override
		public InputStream getForm(CMBDocument document, String formName){  
			return null;
		}
		
		@Override
		public String deployNativeLibrary(String nativeLibName) {
			// Deploy the needed library (don't know whether this is DLL or SO)
			// Use the applet's codebase (server) as the source URL.
			NativeLibraryDeployer deployer = new NativeLibraryDeployer(this.codebase);
				
			try {
				// Native libraries are fetched from the applet's codebase server for the platform
				// given to the applet. Any failure is rethrown as an engine exception.
				deployer.setPlatform(platform);
				deployer.deployNativeLibrary(nativeLibName);
				String dllPath = deployer.getDllPath();		
				return dllPath;
	        } catch (Exception e) {
				throw new CMBDocumentEngineException(e.getMessage(), e);				
			}
		}
	}

}
