package com.ibm.mm.viewer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
* This class holds a set of characters which results from OCR engine. 
*/

public class CMBOCRLetters extends CMBLetters {

    private static final java.lang.String copyright = "Licensed Materials - Property of IBM\n" +
        "\ufffd Copyright IBM Corp.  1998, 2006.  All Rights Reserved.\n" +
        "US Government Users Restricted Rights -\n" + 
        "Use, duplication or disclosure restricted by GSA ADP Schedule\n" +
        "Contract with IBM Corporation\n";
        
    
    private boolean ocrConfident = true;
    
    
    /**
    * Creates the letter set and evaluates the OCR confidence
    * against the given recognition tolerance.
    */
    public CMBOCRLetters(CMBOCRLetter[] letterArray, int recognitionTolerance) {
        super(letterArray);
    	// Confidence must be evaluated after super has stored the letters it reads. It also runs
    	// before init, so the debug dump sees the final value.
    	ocrConfident = isOcrConfident(recognitionTolerance);
        init(); 
    }

    
	protected void init() {
        if (debug) {
            FileOutputStream os = null;
            try {
                // The suffix has no leading dot, so the temp file name ends in "xml" without an
                // extension separator.
                final File tempFile = File.createTempFile("cmbocrletters", "xml"); 
                os = new FileOutputStream(tempFile);
                serializeAsXML(os);
            }
            catch (IOException e) {
                // Dump failures are only printed and never stop construction.
                e.printStackTrace();
            }
            finally {
                if (os != null) {
                    try {
                        os.close();
                    }
                    catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }
    
    /**
    * Dispose OCR letters.
    */
    void disposeOCRLetters() {
        super.disposeLetters();
    }

    /**
    * Check if engine was confident about it's OCR recognition.
    * @return if confident or not.
    */
    public boolean isOcrConfident() {
        return ocrConfident;
    }

    /**
    * Check if engine was confident about it's OCR recognition.
    * Return false if the percentage of letters whose confidence reaches
    * the tolerance is below the tolerance.
    * @return if confident or not.
    */
    boolean isOcrConfident(int recognitionTolerance) {
    	int letterCount = 0;
    	
    	for (int i = 0; i < letters.length; i++) {
            CMBLetter letter = letters[i];
            short letterConfidence = letter.getConfidence();
            // The tolerance serves twice: here as the per-letter confidence threshold, and below
            // as the required percentage of letters at or above it.
            if (letterConfidence < recognitionTolerance) {
            	letterCount++;
            }
        }
    	
    	// calculate the detection accuracy in %
    	double accuracy = 100 - (100 * ((double)letterCount / (double)letters.length));

      	if ( accuracy >= recognitionTolerance ){
           return true;
       }
      	else{
            return false;
       }
    }
    
}
