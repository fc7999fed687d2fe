package com.ibm.ecm.cmis.app.util;

import com.ibm.ecm.cmis.exceptions.CMISRuntimeException;
import com.ibm.ecm.cmis.nls.MessageIds;
import com.ibm.ecm.cmis.stubs.util.NamespacePrefixMapperImpl;
import com.ibm.ecm.cmis.util.CMISBootstrap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A Singleton class( Factory ) to give the marshaller or unmarshaller
 * Marshaller instance is stateful, not thread-safe, so better to have 
 * multiple instance
 * UnMarshaller instance is stateful, not thread-safe, so better to have 
 * multiple instance
 * But JAXBContext instance is thread-safe, so have one singleton.
 *
 */

public class CmisSingletonMarshaller{
    
	private static Log logger= LogFactory.getLog("com.ibm.ecm.cmis.util.CmisSingletonMarshaller");
	
	public static final String _CORE = "org.oasis_open.docs.ns.cmis.core._200908";
	public static final String _MSG  = "org.oasis_open.docs.ns.cmis.messaging._200908";
	public static final String _ATOM = "org.w3._2005.atom";
	public static final String _APP  = "org.w3._2007.app";
	public static final String _RA  = "org.oasis_open.docs.ns.cmis.restatom._200908";
	
	/**
	 * Colon-separated context path for JAXBContext.newInstance. The extension package string is
	 * appended right after the restatom package with no separator added here. The bootstrap domain
	 * is read when this class is initialized.
	 */
	public static final String JAXB_PACKAGE_LIST = _CORE + ":" +_MSG +":"+_ATOM +":"+_APP +":"+_RA
			+ CMISBootstrap.getSingletonObject().getDomain().getExtensionPackage();
			
				
	private JAXBContext jaxbContext;	
	private static CmisSingletonMarshaller ref;
	
	/**
	 * Constructor
	 * Loading of Singleton class of singletons.
	 */
	private CmisSingletonMarshaller()
	{
		try {
			// A JAXBException is logged and rethrown, so no instance is built without a context.
			jaxbContext = JAXBContext.newInstance(JAXB_PACKAGE_LIST);	
		}catch( JAXBException e){			
		    logger.error( null, e );
		    throw new CMISRuntimeException( MessageIds.MessageIdEnum.INTERNAL_ERROR_1, new Object[]{"FATAL ERROR: CMISSingletonMarshaller - JAXBContext creation failed: " + e} );
		}
	}
	
	/**
	 * Get a new default Marshaller
	 * @return Marshaller
	 */
	
	public Marshaller getMarshaller(){
		return getMarshaller("utf-8");
	}
	
	/**
	 * Get a new custom Marshaller with encoding
	 * @param - encoding
	 * @return Marshaller
	 */
	public Marshaller getMarshaller(String encoding){

		Marshaller marshaller = null;
		try {
			marshaller = jaxbContext.createMarshaller();
			if(marshaller==null){
				throw new CMISRuntimeException( MessageIds.MessageIdEnum.INTERNAL_ERROR_1, new Object[]{"FATAL ERROR: CMISSingletonMarshaller - marshaller is null after create call."} );
			}else{

				// A PropertyException is logged and the marshaller is still returned, keeping only
				// the properties set before the failure.
				try{
					marshaller.setProperty("jaxb.encoding", encoding );
					marshaller.setProperty( "jaxb.formatted.output", Boolean.TRUE );
					
					// This property name belongs to the JAXB reference implementation.
					marshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper", NamespacePrefixMapperImpl.getInstance());
					
					// getUnMarshaller attaches UnescapeUnmarshallerListener under the same config
					// flag, so both directions follow one setting.
					if(CMISBootstrap.getSingletonObject().getCmisConfig().isEscapeUnsafeStringCharacters()){
						EscapeMarshallerListener encoder = new EscapeMarshallerListener();
						marshaller.setListener(encoder);
					}
					
				}catch(PropertyException e ){
					logger.error( null, e);
				}			
			}
		} catch (JAXBException e) {
			logger.error( null, e) ;
		}
		
		// Null if createMarshaller threw, since that error is only logged.
		return marshaller;
	}

	/**
	 * Get a new UnMarshaller
	 * @return UnMarshaller
	 */
	public Unmarshaller getUnMarshaller(){

		Unmarshaller unMarshaller = null;

		try {
			unMarshaller = jaxbContext.createUnmarshaller();
			if(unMarshaller==null){
				throw new CMISRuntimeException( MessageIds.MessageIdEnum.INTERNAL_ERROR_1, new Object[]{"FATAL ERROR: CMISSingletonMarshaller - unmarshaller is null after create call."} );
			}else{
				if(CMISBootstrap.getSingletonObject().getCmisConfig().isEscapeUnsafeStringCharacters()){
					UnescapeUnmarshallerListener decoder = new UnescapeUnmarshallerListener();
					unMarshaller.setListener(decoder);
				}
			}
		} catch( JAXBException e){			
				logger.error( null, e );
		}
		return unMarshaller;
	}
	
	/**
	 * Returns the Singleton object. If need create...
	 * @return ref
	 */
	public synchronized static CmisSingletonMarshaller getSingletonObject()
	{

		// The method is synchronized, so concurrent first calls still build only one instance and
		// one JAXBContext.
		if( ref == null ){
			ref = new CmisSingletonMarshaller();
			if( ref == null ){
				throw new CMISRuntimeException( MessageIds.MessageIdEnum.INTERNAL_ERROR_1, new Object[]{"FATAL ERROR: Failed to construct CMISSingletonMarshaller."} );
			}
		}
		return ref;
	}
	
		
}
