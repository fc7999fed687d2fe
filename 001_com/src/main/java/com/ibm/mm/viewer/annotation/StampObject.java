/*
 * Holds a working copy of a stamp annotation's settings, starting from the annotation class
 * defaults. updateValuesFromAnnotation fills it from a CMBStampAnnotation, and updateAnnotation
 * writes it back. Before writing, updateAnnotation loads image bytes through retrieveImageData
 * when only a classpath resource name is set.
 */
package com.ibm.mm.viewer.annotation;

import com.ibm.ecm.servicability.ViewerLogger;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class StampObject {
    Color borderColor = CMBStampAnnotation.defaultBorderColor;
	Color fillColor = CMBStampAnnotation.defaultFillColor;
	int borderWidth = CMBStampAnnotation.defaultBorderWidth;
	int stampAngle = CMBStampAnnotation.defaultAngle;
    
    Font stampFont = CMBStampAnnotation.defaultFont;
	String stampText = CMBStampAnnotation.defaultText;
	boolean imageStamp = CMBStampAnnotation.defaultIsImageStamp;
	byte[] imageData = CMBStampAnnotation.defaultImageData;
    /**
     * Classpath resource name, used only while imageData is null; cleared when values are read
     * from an annotation.
     */
    String imageURL;
	Dimension imageSize;
	boolean transparent = true;
	boolean rotateWithImage = CMBStampAnnotation.defaultRotate;

	void updateValuesFromAnnotation(CMBStampAnnotation aStamp) {
		if (aStamp == null) {
			return;
		}
		borderColor = aStamp.getBorderColor();
		fillColor = aStamp.getFillColor();
		borderWidth = aStamp.getBorderWidth();
        			stampAngle = aStamp.getStampAngle();
		stampFont = aStamp.getFont();
		stampText = aStamp.getStampText();
		imageStamp = aStamp.isImageStamp();
		transparent = aStamp.getTransparent();
		rotateWithImage = aStamp.getRotateWithImage();

		// A text stamp has no image size of its own, so the size of its drawing rectangle is kept
		// instead.
		if (imageStamp) {
			imageSize = aStamp.getImageSize();
		} else {
			this.imageSize = aStamp.getDrawRect().getSize();
		}
		imageData = aStamp.getImageData();
        // The bytes now come from the annotation, so no resource is loaded later.
        imageURL = null;
	}

	void updateAnnotation(CMBStampAnnotation aStamp) {
		if (aStamp == null) {
			return;
		}
		aStamp.setTransparent(this.transparent);
		aStamp.setBorderColor(this.borderColor);
		aStamp.setFillColor(this.fillColor);
		aStamp.setBorderWidth(this.borderWidth);
		aStamp.setStampAngle(this.stampAngle);
		aStamp.setFont(this.stampFont);
		aStamp.setStampText(this.stampText);
		aStamp.setImageStamp(this.imageStamp);
		aStamp.setRotateWithImage(this.rotateWithImage);
        // Image bytes and size are written only when bytes exist or could be loaded; a null size
        // leaves the annotation's size as it was.
        if(retrieveImageData()) {
            aStamp.setImageData(imageData);
            if(this.imageSize != null) {
			    aStamp.setImageSize(this.imageSize);
            }
		}
		aStamp.updateValues(102);
	}
	
	String getText() {
		return this.stampText;
	}
	
	void setText(String text) {
		this.stampText = text;
	}
    
    /**
     * Existing bytes win. Otherwise the resource named by imageURL is read fully into memory and
     * kept, so later calls return at once. Returns false when there is no name or the read fails,
     * and the failure is logged.
     */
    boolean retrieveImageData() {
        final String methodName = "retrieveImageData";
        if(this.imageData != null) {
            return true;
        } else if(this.imageURL != null) {
            URL resourceUrl = getClass().getClassLoader().getResource(this.imageURL);
            try {
                if (resourceUrl == null) {
                    // A missing resource is turned into an IOException so it is logged through the
                    // same catch as read errors.
                    throw new IOException("Resource not found: " + this.imageURL);
                }
                URLConnection conn = resourceUrl.openConnection();
                conn.setUseCaches(true);
                InputStream imageStream = new BufferedInputStream(conn.getInputStream());
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                
                try {
                    int read = 0;
				    byte[] buff = new byte[4096];
				    // Copies in 4096-byte chunks until read returns -1; the finally block closes
				    // the stream even if a read fails.
				    while(( read = imageStream.read( buff ) ) != -1) {
					    bos.write( buff, 0, read );
				    }
                } finally {
                    imageStream.close();
                }
				
				imageData = bos.toByteArray();
                imageStamp = true;
                return true;
			} catch (IOException e) {
                ViewerLogger.logError(this, methodName, e);
                return false;
            }
        } else {
            return false;
        }
    }
}
