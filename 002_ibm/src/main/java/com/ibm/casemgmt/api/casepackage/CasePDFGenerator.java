package com.ibm.casemgmt.api.casepackage;

import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;

/**
 * Method to generate PDF files
 *
 */
public class CasePDFGenerator  implements URIResolver {

	/**
	 * Stays -1 until a generatePDF call succeeds; a failed call keeps the previous value.
	 */
	private int pdfStreamSize = -1;
	private boolean loadFromSharedFolder = true;

	/**
	 * Method to load xsl files from shared folder or jar file
	 * @param loadFromSharedFolder the flag represents whether to load xsl files from shared folder or jar file(default is true)
	 */
	public void setLoadFromSharedFolder(boolean loadFromSharedFolder) {
		this.loadFromSharedFolder = loadFromSharedFolder;
	}
	/**
	 * Method to get PDF file size
	 * @return the PDF file size
	 */
	public int getPdfStreamSize() {
		return pdfStreamSize;
	}
	/**
	 * Method to generate PDF file
	 * @param xmlContent the xml content
	 * @param xslContentString the xsl file content
	 * @param userConfig the user configuration file
	 * @return the PDF byte array
	 * @throws Exception generic exception
	 */
	public byte[] generatePDF(String xmlContent, String xslContentString,String userConfig)
    throws Exception {
        

            ByteArrayOutputStream out = new ByteArrayOutputStream();
    try{

			 FopFactory fopFactory = null;
        // userConfig is a file path. Without it, /userConfig.xml is read from the classpath, and
        // relative references resolve against the working directory.
        if(userConfig!=null)
        {
            File userConfigFile= new File(userConfig);
            fopFactory = FopFactory.newInstance(userConfigFile);
        }
        else
        {
            InputStream is = getClass().getResourceAsStream("/userConfig.xml");
           fopFactory = FopFactory.newInstance(new File(".").toURI(), is);
          is.close();
        }

        Fop fop;

            Transformer transformer;
            fop = fopFactory.newFop("application/pdf", out);

            TransformerFactory factory = TransformerFactory.newInstance();
            // Registering this object sends xsl:include, xsl:import and document() lookups through
            // resolve.
            factory.setURIResolver(this);


            // Both inputs are turned into UTF-8 bytes, so an encoding declared inside them other
            // than UTF-8 would misread non-ASCII text.
            transformer = factory.newTransformer(new StreamSource((InputStream) new ByteArrayInputStream(xslContentString.getBytes("UTF-8"))));
            transformer.setParameter("versionParam", "2.0");
            InputStream is = new ByteArrayInputStream(xmlContent.getBytes("UTF-8"));
            Source src = new StreamSource(is);
            Result res = new javax.xml.transform.sax.SAXResult(fop.getDefaultHandler());
            transformer.transform(src, res);
            pdfStreamSize = out.size();
        } catch (Exception e) {
            e.printStackTrace(System.err);
            // The exception is logged and then rethrown unchanged to the caller.
            throw e;
        }
        return out.toByteArray();

	}

	/**
	 * Method to resolves a file from xsl.
	 * @see URIResolver#resolve(String href, String base)
	 */
	@Override
	public Source resolve(String arg0, String arg1) throws TransformerException {
		System.out.println("During XSL parsing resolving arg0:"+arg0+" and arg1:"+arg1);
		String xmlFilePath = null;
		// In shared-folder mode, hrefs resolve under <icm.shared.folder>/AddOns/casePackage, and a
		// missing property throws.
		if(loadFromSharedFolder) {
			String sharedFolder = System.getProperty("icm.shared.folder");
			if (sharedFolder == null) {
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0593E.MISSING_JVM_SYSTEM_PROPERTY_EXCEPTION",
					"icm.shared.folder");
			}

			String casePackageFolder = sharedFolder + File.separator + "AddOns" + File.separator + "casePackage";

			xmlFilePath = casePackageFolder + File.separator + arg0;
			try {
				// Comparing canonical paths removes ".." and symlinks before the prefix test. The
				// appended separator stops a sibling such as ".../casePackage2" from passing.
				String basePath = new File(casePackageFolder).getCanonicalPath();
				String filePath = new File(xmlFilePath).getCanonicalPath();
				if (!filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
					throw new TransformerException("XSL resource is outside the case package folder: " + arg0);
				}
			} catch (IOException e) {
				throw new TransformerException(e);
			}
		}

		Source src = null;
		try {
			// If loadFromSharedFolder is false, the href is loaded from the classpath root.
			if (xmlFilePath != null ) {
				src = new StreamSource(new FileInputStream(xmlFilePath));
			}else{
				System.out.println("loading xml  file from jar file"+arg0);
				src = new StreamSource(getClass().getResourceAsStream( "/"+ arg0));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new TransformerException(e);
		}
		return src;
	}

}
