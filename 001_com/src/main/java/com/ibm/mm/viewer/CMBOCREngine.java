package com.ibm.mm.viewer;

import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The engine interface for OCR engine services.
 * 
 */
public abstract class CMBOCREngine implements CMBViewerConstants
{
    /******************************************************************************************
     * Instance properties.
     *****************************************************************************************/
    private static final String copyright = "Licensed Materials - Property of Example Vendor\n" + "\ufffd Copyright Example Vendor  1998, 2006.  All Rights Reserved.\n"
            + "US Government Users Restricted Rights -\n" + "Use, duplication or disclosure restricted by GSA ADP Schedule\n" +
            "Contract with Example Vendor\n";
    private CMBOCREngineCallback    callback;
    private Properties          engineProperties;

    /**
     * Copy-on-write: every add or remove copies the array, and reads need no lock. Listeners can
     * therefore be registered from other threads while events fire.
     */
    private CopyOnWriteArrayList<CMBGenericDocOCRStatusListener> statusListeners = new CopyOnWriteArrayList<CMBGenericDocOCRStatusListener>();



    /******************************************************************************************
     * Construction & destruction.
     *****************************************************************************************/

    /**
     * Constructor taking a callback and the engine configuration.
     * 
     * 
     * @param callback Engine callback reference
     * @param properties Properties of the engine configuration
     */
    public CMBOCREngine ( CMBOCREngineCallback callback, Properties properties )
    {
        this.callback = callback;
        engineProperties = properties;
    }


    /**
     * Constructor that creates a default callback from the engine configuration.
     * 
     * 
     * @param properties Properties of the Engine configuration
     */
    public CMBOCREngine ( Properties properties )
    {
        engineProperties = properties;
        // Builds the default callback from the same properties the engine keeps.
        callback = new CMBOCREngineCallback(properties);
    }




    public abstract void initialize();

    public abstract void terminate();

    public abstract boolean isInitialized();

    public boolean canOcrDocument ( CMBDocument document )
    {
        // By default no document is accepted; subclasses that can OCR a document override this.
        return false;
    }

    public abstract CMBOCRLetters[] ocrDocument ( CMBDocument document );

    public abstract void cancelOCR ( CMBDocument document );

    public abstract CMBOCRLetters ocrPage ( CMBPage cmbpage );

    public abstract void dropOCRPage ( CMBPage cmbpage );



    /**
     * Gets the "callback" object for methods.
     * 
     * @return CMBOCREngineCallback the "callback" object
     */
    public CMBOCREngineCallback getCallback()
    {
        return callback;
    }


    /**
     * Returns the set of engine properties.
     * 
     * 
     * @return Properties the set of engine properties
     */
    public Properties getEngineProperties()
    {
        return engineProperties;
    }


    /*************************************************************************************************/
    /** For OCR */
    /*************************************************************************************************/


    /**
     * Add a status listener to this OCR engine
     * 
     * @param dococlistener The listener to add
     */
    public void addOCRStatusListener ( CMBGenericDocOCRStatusListener dococlistener )
    {
        // Duplicates are allowed. A listener added twice is notified twice and needs two removals.
        statusListeners.add(dococlistener);
    }


    /**
     * Remove a status listener from the OCR engine
     * 
     * @param dococlistener The listener to remove
     */
    public void removeStatusListener ( CMBGenericDocOCRStatusListener dococlistener )
    {
        statusListeners.remove(dococlistener);
    }


    /**
     * Goes to each listener and fires the event so their state can be set
     * 
     */
    public void fireStatusEvent ( int statuscode, CMBDocument document, CMBPage page, CMBOCRLetters word )
    {
        // One event object is shared by every listener for this call.
        CMBGenericDocOCRStatusEvent oevent = new CMBGenericDocOCRStatusEvent (this, statuscode, document, page, word);

        // Listeners run on the caller's thread in the order they were added. An exception from one
        // listener stops the rest from being notified.
        for (CMBGenericDocOCRStatusListener ocrevent : statusListeners)
        {

            ocrevent.ocrStatusChanged(oevent);
        }
    }



}
