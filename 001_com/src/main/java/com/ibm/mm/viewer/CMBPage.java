/*
 * Represents one page of a viewer document and hands each query, render, write or edit request to
 * a document engine through a page handle that is loaded on first use. Most public methods first
 * check that the owning document is still set and not disposed, then record that document with the
 * services object before calling the engine. Scales move between page space and engine space using
 * the display resolution and the larger of the page's two resolutions. Page rotation, brightness
 * and contrast are kept here and combined with document settings at render time; when the engine
 * cannot balance a page, brightness and contrast are applied afterwards by an image filter. The
 * page also holds text or OCR letters and the result of the last regex find over them.
 */
package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.BadLocationException;

/**
 * The constructor is package-private, and _engine is assigned only there, so each page is bound to
 * one engine for its whole life.
 */
public class CMBPage implements CMBViewerConstants, Serializable
{
    private static final String copyright = 
        "Licensed Materials - Property of Example Corp\n" +
        "\ufffd Copyright Example Corp.  1998, 2006.  All Rights Reserved.\n" +
        "US Government Users Restricted Rights -\n" +
        "Use, duplication or disclosure restricted by GSA ADP Schedule\n" +
        "Contract with Example Corporation\n";
    
    private CMBStreamingDocServices _services;
    private CMBDocumentEngine _engine;
    /**
     * Engine page handle; it stays null until getPageHandle loads it, and dispose or
     * setDocument(null) set it back to null.
     */
    private Object _hPage;
    private CMBDocument _document;
    /**
     * Page rotation in quarter turns, 0 to 3 as checked by setRotation; combinedRotation adds the
     * document's rotation to it.
     */
    private int _rotation = 0;
    private int _number;
    /**
     * A value of 100 means no change; any other value for either field is sent to the engine or
     * applied by the brightness/contrast filter.
     */
    private int brightness = 100;
    private int contrast = 100;
    
    /**
     * OCR letters of the page.
     */
    CMBOCRLetters ocrLetters = null;

    /**
     * Text letters of the page.
     */
    CMBLetters letters = null;

    /**
     * Pattern and MatchResults of the last find.
     */

    Pattern findPattern = null;
    /**
     * Set by find and reset by clearFind; the list holds snapshot match results over the page
     * text.
     */
    List<MatchResult> matchResults = null;

    int hitIndex = -1;
    int letterIndex = -1;

    
    /**
     * No engine call happens here; the handle is loaded lazily by getPageHandle on first use.
     */
    CMBPage(CMBStreamingDocServices services, CMBDocumentEngine engine, CMBDocument document, int number)
    {
        _services = services;
        _engine = engine;
        _document = document;
        _hPage = null;
        _number = number;
    }
    
    /**
     * Gets the class name of the engine that renders this page.
     */
    public String getEngineType()
    {
        return _services.getEngineName(_engine);
    }

    public CMBDocument getDocument()
    {
        _validateDocument();
        return _document;
    }
    
    public int getRotation()
    {
        _validateDocument();
        return _rotation;
    }
    
    public void setRotation(int rotation)
    {
        _validateDocument();
        
        // The range is checked before the document's permission, so an out-of-range value fails
        // with invalidRotation even on a document that cannot rotate.
        if (rotation >= 0 && rotation <= 3)
        {
            if (!_document.getCanRotate())
            {
                throw new IllegalArgumentException(PViewerUtilities.getMessage("Page.cannotBeRotated"));
            }
            
            _rotation = rotation;
        }
        else
        {
            throw new IllegalArgumentException(PViewerUtilities.getMessage("Page.invalidRotation"));
        }
    }
    
    public int getPageNumber()
    {
        _validateDocument();
        return _number;
    }
    
    public double getWidth()
    {
        _validateDocument();
        try
        {
            // Every engine call in this class is preceded by setLastDocument with this page's
            // document.
            _services.setLastDocument(_document);
            double wd = _engine.getPageWidth(getPageHandle());
            if ( _services.traceEnabled() )
                _services.trace("Engine getPageWidth  returned:"+ wd);
            return wd;
        }
        catch (IOException e)
        {
        }
        
        // An IOException from the engine yields 0, so callers cannot tell a failed query from a
        // zero width.
        return 0;
    }
    
    public boolean isValid()
    {
        _validateDocument();
        try
        {
            _services.setLastDocument(_document);
            boolean v = _engine.isPageValid(getPageHandle());
            if ( _services.traceEnabled() )
                _services.trace("Engine isValidPage returned:"+ v);
            return v;
        }
        catch (Exception e)
        {
        }
        return false;
    }
    
    public double getHeight()
    {
        _validateDocument();
        try
        {
            _services.setLastDocument(_document);
            double ht = _engine.getPageHeight(getPageHandle());
            if ( _services.traceEnabled() )
                _services.trace("Engine getPageHeight  returned:"+ ht);
            
            return ht;
        }
        catch (IOException e)
        {
        }
        return 0;
    }
    
    public int getPageXResolution()
    {
        _validateDocument();
        try
        {
            _services.setLastDocument(_document);
            int res = _engine.getPageXResolution(getPageHandle());
            if ( _services.traceEnabled() )
                _services.trace("Engine getPageXResolution returned :"+ res);
            // A zero or negative resolution from the engine is replaced by 96, which keeps the
            // later divisions in the scale conversions positive; an IOException also gives 96.
            if (res <= 0)
                res = 96;
                
            return res;
        }
        catch (IOException e)
        {
        }
        return 96;
    }
    
    public int getPageYResolution()
    {
        _validateDocument();
        try
        {
            _services.setLastDocument(_document);
            int res = _engine.getPageYResolution(getPageHandle());
            if ( _services.traceEnabled() )
            _services.trace("Engine getPageYResolution returned :"+ res);

            if (res <= 0)
                res = 96;

            return res;
        }
        catch (IOException e)
        {
        }
        return 96;
    }

    public CMBLetters extractText()
    {
        _validateDocument();
        try
        {
            _services.setLastDocument(_document);
            CMBLetters letters = _engine.extractText(getPageHandle());
            if ( _services.traceEnabled() )
                _services.trace("page: "+this._number+ " extractText :"+letters);
            // Caches the letters for getLetters, isSearchable and find; on IOException the field
            // keeps its earlier value and null is returned.
            this.letters=letters;            
            return letters;
        }
        catch (IOException e)
        {
        }
        return null;
    }

    
    /**
     * Uses one value for both axes, the larger resolution; for example, 300 by 200 gives 300.
     */
    int getPageResolution ()
    {
        return Math.max(getPageXResolution(), getPageYResolution());
    }
    
    /**
     * Converts the engine's minimum scale to a page scale. For example, an engine value of 0.5
     * with larger page resolution 200 and display resolution 100 gives 1.0. Returns 1.0 on IOException.
     */
    public double getMinScale()
    {
        // No _validateDocument call is made here, but getPageHandle validates the document before
        // the engine is reached.
        try
        {
            _services.setLastDocument(_document);
            double minScale = _engine.getPageMinScale(getPageHandle(), 
                    getWriteMimeType());
            if ( _services.traceEnabled() )
                _services.trace("Engine getPageMinScale returned:"+ minScale);
            
            return getCorrectedScale(minScale);
        }
        catch (IOException e)
        {
        }
        
        return 1.0;
    }
    
    public double getMaxScale()
    {
        try
        {
            _services.setLastDocument(_document);
            // getWriteMimeType returns null when it fails, and that null is passed on to the
            // engine unchanged.
            double maxScale = _engine.getPageMaxScale(getPageHandle(), getWriteMimeType());
            
            if ( _services.traceEnabled() )
                _services.trace("Engine getPageMaxScale returned :"+ maxScale);
            
            return getCorrectedScale(maxScale);
        }
        catch (IOException e)
        {
            return 1.0;
        }
    }
    
    /**
     * Clamps the document's preferred scale into the page's range; for example, a preferred 3.0
     * with min 0.5 and max 2.0 gives 2.0. The maximum is checked last, so it wins if min exceeds
     * max.
     */
    public double getScale()
    {
        double scale = _document.getPreferredScale();
        double minScale = getMinScale();
        double maxScale = getMaxScale();
        
        if (scale < minScale)
            scale = minScale;
        if (scale > maxScale)
            scale = maxScale;
            
        if ( _services.traceEnabled() )
            _services.trace("MaxScale:"+maxScale+ " MinScale:"+minScale+ " page scale:"+scale);
        return scale;
    }
    
    public boolean getCanEnhance() throws CMBDocumentEngineException, IOException
    {
        // The engine is asked only when the document itself allows enhancement; otherwise the
        // result is false without an engine call.
        boolean canEnhance = false;

        if (getDocument().getCanEnhance())
        {
            _services.setLastDocument(_document);
            canEnhance = _engine.canEnhancePage(getPageHandle(), getWriteMimeType());
        }

        return canEnhance;
    }
    
    public boolean getCanGetImage()
    {
    	_services.setLastDocument(_document);
    	// The engine is asked about the document's mime type, not about this page's write mime
    	// type.
    	boolean b = _engine.canProvidePageImage(_document.getMimeType());
        if ( _services.traceEnabled() )
            _services.trace("Engine canProvidePageImage("+_document.getMimeType() +") returned:"+b);
        return b;
    }
    
    public Image getImage() throws CMBDocumentEngineException, IOException
    {
        if (!getCanGetImage())
        {
            throw new RuntimeException(PViewerUtilities.getMessage("Page.cannotGetJavaImage"));
        }

        Image image;
        _services.setLastDocument(_document);
        // Timing is recorded only while tracing is on; otherwise start and end stay 0 and are not
        // used.
        long start=0;
		long end=0;
        
        if ( _services.traceEnabled() ) {
            _services.trace( "Engine getPageImage() called with arguments: "  
                    +" page handle:" + getPageHandle() + " combinedRotation:" + combinedRotation()
                    +" scale:"+getScaleFromResolution()+" enhance:"+_document.getEnhance()
                    +" invert:"+_document.getInvert()+ " showAnnotations:"+
                    _document.getShowAnnotations());  
            start = System.currentTimeMillis();
        }
		// An engine that can balance applies contrast and brightness itself; otherwise the page is
		// rendered plainly and filtered here.
		if(_engine.canBalancePage(getPageHandle())) {
			image = _engine.getPageImage(getPageHandle(), combinedRotation(), getScaleFromResolution(),
                    _document.getEnhance(), _document.getInvert(), 
					_document.getShowAnnotations(), getContrast(), getBrightness());
		} else {
			image = _engine.getPageImage(getPageHandle(), combinedRotation(), getScaleFromResolution(),
                    _document.getEnhance(), _document.getInvert(), 
					_document.getShowAnnotations());
				
			// The filter is skipped at the default 100/100, which avoids an extra pass over the
			// image.
			if (brightness != 100 || contrast != 100) {
				PBrightnessContrastFilter bcFilter = new PBrightnessContrastFilter(brightness, contrast);
				// The toolkit builds a new image whose pixels come from the engine image through
				// the filter.
				image = Toolkit.getDefaultToolkit().createImage(
						new FilteredImageSource(image.getSource(), bcFilter
						));
			}
		}
        if ( _services.traceEnabled() ) {
            end=System.currentTimeMillis();
            _services.trace("Time taken for engine.getPageImage() is "+( new Long(end-start)));
        }
        return image;
    }

    /**
     * Should Graphics2D draw function be used instead of getPageImage?
     */
    public boolean getUseDraw() throws CMBDocumentEngineException, IOException
    {
    	boolean useDrawPage;
    	// Receives the same rendering arguments as draw, so the engine decides with the values
    	// that draw would use.
    	useDrawPage = _engine.useDrawPage(getPageHandle(), combinedRotation(), getScaleFromResolution(),
                _document.getEnhance(), _document.getInvert(),
				_document.getShowAnnotations(),
                contrast, brightness);
        return useDrawPage;
    }

    public void draw(Graphics2D graphics) throws CMBDocumentEngineException, IOException
    {
			_engine.drawPage(getPageHandle(), combinedRotation(), getScaleFromResolution(),
                    _document.getEnhance(), _document.getInvert(),
					_document.getShowAnnotations(), 
					contrast, brightness,
					graphics);
    }
    
    void draw(double scale, Graphics2D graphics) throws CMBDocumentEngineException, IOException
    {
			// Converts the caller's scale like getScaleFromResolution does, but without clamping
			// to the min/max range; for example, scale 1.0 with display 96 and page resolutions
			// 300 by 200 gives 0.32.
			_engine.drawPage(getPageHandle(), combinedRotation(),
                    scale*_document.getDisplayResolution()/Math.max(getPageXResolution(), getPageYResolution()), 
					_document.getEnhance(), _document.getInvert(),
					_document.getShowAnnotations(), 
					contrast, brightness,
					graphics);
    }
    
    public Image getImage(double scale) throws CMBDocumentEngineException, IOException
    {
        return getImage(scale, true);
    }
    
    /**
     * With applyBalance false, a balancing engine gets neutral 100/100, and for other engines the
     * filter is skipped, so the image shows no brightness or contrast change.
     */
    Image getImage(double scale, boolean applyBalance) 
            throws CMBDocumentEngineException, IOException
    {
        if (!getCanGetImage())
        {
            throw new RuntimeException(PViewerUtilities.getMessage("Page.cannotGetJavaImage"));
        }
		long start=0;
		long end=0;
        Image image;
        _services.setLastDocument(_document);
        
        if ( _services.traceEnabled() ) {
            _services.trace( "getImage(scale):" +
                     " page handle:" + getPageHandle() + " combinedRotation:" + combinedRotation()
                    +" scale:"+scale+" enhance:"+_document.getEnhance()
                    +" invert:"+_document.getInvert()+ " showAnnotations:"+
                    _document.getShowAnnotations());
            start=System.currentTimeMillis();
        }
		if(_engine.canBalancePage(getPageHandle())) {
        	if(applyBalance)
			image = _engine.getPageImage(getPageHandle(), combinedRotation(), scale,
                    _document.getEnhance(), _document.getInvert(),
					_document.getShowAnnotations(), contrast, brightness);
        	else
                image = _engine.getPageImage(getPageHandle(), combinedRotation(), scale,
                                 _document.getEnhance(), _document.getInvert(),
                                          _document.getShowAnnotations(),100,100); 
				
		} else {
			image = _engine.getPageImage(getPageHandle(), combinedRotation(), scale,
                    _document.getEnhance(), _document.getInvert(),
					_document.getShowAnnotations());
				
			if (applyBalance && (brightness != 100 || contrast != 100)) {
				PBrightnessContrastFilter bcFilter = new PBrightnessContrastFilter(brightness, contrast);
				image = Toolkit.getDefaultToolkit().createImage(
						new FilteredImageSource(image.getSource(), bcFilter
						));
			}
		}
        if ( _services.traceEnabled() ) {
            end=System.currentTimeMillis();
            _services.trace( "Time taken for engine.getPageImage(scale) is "+(new
                    Long(end-start)));
        }
        return image;
    }
    
    public boolean getCanWrite()
    {
        // Because getWriteMimeType logs an IOException and returns null, a failure there reads as
        // the page not being writable.
        if (getWriteMimeType() != null)
        {
            return true;
        }
        return false;
    }
    
    public String getWriteMimeType()
    {
    	String methodName="getWriteMimeType";
        _validateDocument();
        try
        {
            _services.setLastDocument(_document);
            // The engine picks from the services' preferred formats; if it returns null, the
            // document's page write mime type is used, which may itself be null.
            String[] preferences = _services.getPreferredPageFormats();
            String preference =
                _engine.getPageMimeType(getPageHandle(), preferences);
            if (preference != null)
            {
                if ( _services.traceEnabled() )
                    _services.trace("Engine's preferred write mime type for this page:"+ preference);
                return preference;
            } 
            else
            {
                String docMimeType = _document.getPageWriteMimeType();
                if ( _services.traceEnabled() )
                    _services.trace("Document's preferred write mime type for this page:"+ docMimeType);
                return docMimeType;
            }
        }
        catch (IOException ioe)
        {
			ViewerLogger.logError(this,methodName,ioe);
        }
        
        return null;
    }
    
    
    public void write(OutputStream outStream)
        throws CMBDocumentEngineException, IOException
    {
    	long start=0;
    	long end=0;
        String mimeType = getWriteMimeType();
        // A page without a write mime type fails with an unchecked RuntimeException before any
        // engine call.
        if (mimeType == null)
        {
            throw new RuntimeException(PViewerUtilities.getMessage("Page.cannotBeWritten"));
        }
        _services.setLastDocument(_document);
        
        if ( _services.traceEnabled() ) {
            _services.trace( "Engine's writePage() called with arguments: "
                    + " page handle:" + getPageHandle() + " combinedRotation:" + combinedRotation()
                    +" scale:"+getScaleFromResolution()+" enhance:"+_document.getEnhance()
                    +" invert:"+_document.getInvert()+ " showAnnotations:"+
                    _document.getShowAnnotations()+ " outStream:"+outStream
                    +" mimeType:"+mimeType);
            start = System.currentTimeMillis();
        }
		// Mirrors getImage: balance values are sent only to engines that can balance; here no
		// filter is applied for other engines.
		if(_engine.canBalancePage(getPageHandle())) {
			_engine.writePage(getPageHandle(), combinedRotation(), getScaleFromResolution(),
                    _document.getEnhance(), _document.getInvert(),
					_document.getShowAnnotations(), getContrast(), getBrightness(), outStream, mimeType);
		} else {
			_engine.writePage(getPageHandle(), combinedRotation(), getScaleFromResolution(),
                    _document.getEnhance(), _document.getInvert(),
					_document.getShowAnnotations(), outStream, mimeType);
		}
        if ( _services.traceEnabled() ) {
            end=System.currentTimeMillis();
            _services.trace( "Time taken for engine.writePage() is "+(new Long(end-start)));
        }
    }

  
    public void write(OutputStream outStream, String resourcePrefix)
        throws CMBDocumentEngineException, IOException
    {
        String mimeType = getWriteMimeType();
        long start=0;
    	long end=0;
        if (mimeType == null)
        {
            throw new RuntimeException(PViewerUtilities.getMessage("Page.cannotBeWritten"));
        }
        _services.setLastDocument(_document);
        
        if ( _services.traceEnabled() ) {
            _services.trace( "Engine's writePage() called with arguments: " +
                     " page handle:" + getPageHandle() + " combinedRotation:" + combinedRotation()
                    +" scale:"+getScaleFromResolution()+" enhance:"+_document.getEnhance()
                    +" invert:"+_document.getInvert()+ " showAnnotations:"+
                    _document.getShowAnnotations()+" outStream:"+outStream
                    +" mimeType:"+mimeType+ " resourcePrefix:"+resourcePrefix);
            start = System.currentTimeMillis();
        }
        // The writePage call with a resource prefix takes no contrast or brightness arguments, so
        // balance settings are not passed on this path.
        _engine.writePage(getPageHandle(), combinedRotation(), getScaleFromResolution(),
                _document.getEnhance(), _document.getInvert(),
                _document.getShowAnnotations(), outStream, mimeType, resourcePrefix);
        if ( _services.traceEnabled() ) {
            end=System.currentTimeMillis();
            _services.trace( "Time taken for engine.writePage() is "+(new Long(end-start)));
        }
    }
    
    public String getResourceMimeType(String resourceId)
        throws IOException
    {
        _validateDocument();
        _services.setLastDocument(_document);
        // The engine resolves the resource id against this page's handle; the id is passed through
        // unchecked.
        return _engine.getPageResourceMimeType(getPageHandle(), resourceId);
    }
    
    public void writeResource(OutputStream outStream, String resourceId)
        throws CMBDocumentEngineException, IOException
    {
        _validateDocument();
        _services.setLastDocument(_document);
        
        if ( _services.traceEnabled() )
            _services.trace( "Engine's writePageResource() called with arguments: " +
                     " page handle:" + getPageHandle() + " combinedRotation:" + combinedRotation()
                    +" scale:"+getScaleFromResolution()+" enhance:"+_document.getEnhance()
                    +" invert:"+_document.getInvert()+ " showAnnotations:"+
                    _document.getShowAnnotations()+" outStream:"+outStream);
        // Rendering arguments but no contrast or brightness are passed, as in the prefixed write.
        _engine.writePageResource(getPageHandle(), resourceId, combinedRotation(), getScaleFromResolution(),
                _document.getEnhance(), _document.getInvert(),
                _document.getShowAnnotations(), outStream);
    }
    
    /**
     * Validation runs first, so calling this after the document is disposed throws instead of
     * dropping the handle. A later call that needs the handle loads it again through
     * getPageHandle.
     */
    public synchronized void dispose()
    {
        _validateDocument();
        if (_hPage != null)
        {
        	_services.setLastDocument(_document);
            _engine.dropPage(_hPage);
            _hPage = null;
        }
    }
    
    /**
     * Unlike setRotation, which only changes the view rotation, this asks the engine to rotate the
     * page itself and marks the document modified.
     */
    public void rotate(int rotation) throws IOException
    {
        _validateDocument();
        _services.setLastDocument(_document);
        _engine.rotatePage(getPageHandle(), rotation);
        _document.setModified(true);
    }
    
    public boolean getCanCrop() throws IOException
    {
        _validateDocument();
        _services.setLastDocument(_document);
        return _engine.canCropPage(getPageHandle());
    }
    
    /**
     * The rectangle goes straight to the engine; marking the document modified follows only if
     * cropPage does not throw.
     */
    public void crop(Rectangle cropRect) throws IOException
    {
        _validateDocument();
        _services.setLastDocument(_document);
        _engine.cropPage(getPageHandle(), cropRect);
        _document.setModified(true);
    }
    
    boolean getCanRedact() throws IOException
    {
        _validateDocument();
        _services.setLastDocument(_document);
        return _engine.canRedactPage(getPageHandle());
    }
    
    /**
     * As with crop, the document is marked modified only after the engine call returns.
     */
    public void redact(Rectangle redactRect) throws IOException
    {
        _validateDocument();
        _services.setLastDocument(_document);
        _engine.redactPage(getPageHandle(), redactRect);
        _document.setModified(true);
    }
	
	public boolean getCanBalance() throws IOException
	{
		_validateDocument();
        _services.setLastDocument(_document);
        return _engine.canBalancePage(getPageHandle());
 	}
	
	public int getContrast() {
		return contrast;
	}

	/**
	 * No range is enforced; the value is used as given by the filter or the engine on the next
	 * render.
	 */
	public void setContrast(int contrastFactor) {
		_validateDocument();
        contrast=contrastFactor;
	}

	public int getBrightness() {
		return brightness;
	}

	public void setBrightness(int brightnessFactor) {
		_validateDocument();
        brightness=brightnessFactor;
	}
    
    @Override
    public String toString()
    {
        return super.toString() + " {" +
                "hPage: " + _hPage + " rotation: " + _rotation + " number: " + _number + " brightness: " + brightness + " contrast: " + contrast + "}";
                
    }
    
    /**
     * The loaded handle is not reset, so a handle already loaded for the old number stays in use
     * until dispose.
     */
    void setPageNumber(int number)
    {
        _number = number;
    }
    
    void setDocument(CMBDocument document)
    {
        _document = document;
        // Clearing the document drops the reference to the handle without calling the engine's
        // dropPage.
        if (_document==null)_hPage=null;
    }
    
    CMBDocumentEngine getEngine() { return _engine; }
    
    /**
     * Loads the handle on first use while holding the document's documentDropping lock, so reading
     * the document handle and loading the page happen under the same lock the document exposes. A
     * null document handle means the document was dropped.
     */
    private Object getPageHandle() throws IOException
    {
        _validateDocument();
        if (_hPage == null)
        {
        	synchronized (_document.documentDropping) {
	            Object hDocument = _document.getDocumentHandle();
	            if (hDocument == null)
	            {
	                throw new RuntimeException(PViewerUtilities.getMessage("Page.usedAfterDocumentDropped"));
	            }
	            _services.setLastDocument(_document);
	            _hPage = _engine.loadPage(hDocument, _number);
        	}
            // A null handle from the engine is an error that names the engine class.
            if (_hPage == null)
            {
                throw new RuntimeException(PViewerUtilities.getMessage("Page.invalidPageHandle", new String[] { _engine.getClass().getName() }));
            }
        }
        
        return _hPage;
    }
    
    /**
     * For example, document rotation 3 and page rotation 2 give (3 + 2) % 4 = 1.
     */
    int combinedRotation()
    {
        // NOTE: This logic determines the rotation that will actually be
        // passed to the document engine.  The engine's rotation angle is an
        // aggregate that essentially sums the rotation of the page plus the
        // rotation of the document that houses the page.
        
        return (_document.getRotation() + _rotation) % 4;
    }
    
    private double getScaleFromResolution()
    {
        // Turns the clamped page scale into engine scale; for example, 1.0 with display 96 and
        // page resolutions 300 by 200 gives 1.0 * 96 / 300 = 0.32.
        double s = getScale() * _document.getDisplayResolution() / 
                    Math.max(getPageXResolution(), getPageYResolution());
        
		return s;    
	}
    
    /**
     * Divides by display resolution and multiplies by the larger page resolution, inverting
     * getScaleFromResolution: 0.32 * 300 / 96 = 1.0.
     */
    private double getCorrectedScale( double s) {
        return s * getPageResolution() / _document.getDisplayResolution();
    }
    
    /**
     * A null document means the page was deleted; a disposed document means it was dropped. Each
     * case throws a different unchecked exception.
     */
    private void _validateDocument()
    {
        if (_document == null)
        {
            throw new RuntimeException(PViewerUtilities.getMessage("Page.usedAfterDeleted"));
        }
        
        if (_document.isDisposed())
        {
            throw new RuntimeException(PViewerUtilities.getMessage("Page.usedAfterDocumentDropped"));
        }
    }

    public CMBLetters getLetters() {
        // OCR letters take precedence whenever they are present, even if their array is empty.
        if (ocrLetters != null)
            return ocrLetters;
        else
            return letters;
    }

    public CMBOCRLetters getOCRLetters() {
        return ocrLetters;
    }

    public boolean isSearchable() {

        boolean searchable = false;
        // OCR letters are tried first; text letters count only if the OCR check fails, and either
        // source needs at least one letter.
        if (getOCRLetters() != null && getOCRLetters().getLetters() != null && getOCRLetters().getLetters().length > 0){
            searchable = true;
        }
        else if (getLetters() != null && getLetters().getLetters() != null && getLetters().getLetters().length > 0){
            searchable = true;
        }

        return searchable;
    }

    /**
     * Returns 0 when neither source has a letter array, 1 for OCR that is not confident or for an
     * empty text array, and 2 for confident OCR or non-empty text. The OCR branch is taken
     * whenever an OCR array exists, even an empty one.
     */
    public int getConfidenceLevel(){
        int confidenceLevel = 0;
        // if the page has OCR characters, then get the ocr status.
        if (getOCRLetters() != null && getOCRLetters().getLetters() != null){
            boolean ocrConfident = getOCRLetters().isOcrConfident();
            if (ocrConfident){
                confidenceLevel = 2;
            }else {
                confidenceLevel = 1;
            }
        }
        // if the page has PDF text chars, then the confidence level is accurate
        else if (getLetters() != null && getLetters().getLetters() != null){
            if (getLetters().getLetters().length > 0){
                confidenceLevel = 2;
            }else {
                confidenceLevel = 1;
            }
        }

        return confidenceLevel;
    }

    public void disposeOCRLetters(){
        // The OCR letters are disposed and the field is nulled, so getLetters falls back to the
        // text letters afterwards.
        if (ocrLetters != null){
            ocrLetters.disposeOCRLetters();
            ocrLetters = null;
        }
    }

    List<MatchResult> find(String regex, boolean matchCase) {
        if(getLetters() == null) {
            return null;
        }

        String pagetext;

        try {
            // Takes the text from the first letter through the last; a BadLocationException gives
            // null, the same as having no letters.
            pagetext = getLetters().getSelectedText(0, getLetters().getLetters().length - 1);
        } catch (BadLocationException e) { return null; }

        Pattern p;

        // Pattern.compile throws PatternSyntaxException for an invalid regex, and that exception
        // is not caught here.
        if(matchCase) {
            p = Pattern.compile(regex);
        } else {
            p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        }

        Matcher m = p.matcher(pagetext);

        List<MatchResult> matchResults = new ArrayList<MatchResult>();
        // toMatchResult takes a snapshot, so each stored result stays valid after the matcher
        // moves on.
        while(m.find()) {
            matchResults.add(m.toMatchResult());
        }

        // The local list shadows the field, so the field is set through this; pattern and results
        // are stored together for later use.
        findPattern = p;

        this.matchResults = matchResults;
        return matchResults;
    }

    void clearFind() {
        // Clears both together, so a stored pattern never outlives its results.
        matchResults = null;
        findPattern = null;
    }
}
