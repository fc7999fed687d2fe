/*
 * Writes the ids that failed to delete as an Atom feed. render takes the data source's list of id
 * strings and titles the feed with a localized message. It sets the author to "System" and
 * numItems to the list size, then adds one entry per id. Each entry's only content is an id built
 * from the object's content URL. Marshalling errors are logged and rethrown as IOException.
 */
package com.ibm.ecm.cmis.app.render;

import com.ibm.ecm.cmis.app.beans.BaseCollection;
import com.ibm.ecm.cmis.app.beans.CMISAPPURLBuilder;
import com.ibm.ecm.cmis.app.util.AtomUtil;
import com.ibm.ecm.cmis.app.util.CmisSingletonMarshaller;
import com.ibm.ecm.cmis.app.util.EntryTypeHelper;
import com.ibm.ecm.cmis.app.util.FeedTypeHelper;
import com.ibm.ecm.cmis.nls.MessageIds;
import com.ibm.ecm.cmis.nls.NLSStrings;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3._2005.atom.EntryType;
import org.w3._2005.atom.FeedType;
import org.w3._2005.atom.ObjectFactory;

public class FailedToDeleteListRenderer implements Renderer {

	private static Log logger = LogFactory.getLog(FailedToDeleteListRenderer.class);

	@Override
	public void render(BaseCollection collection, Writer out) throws IOException 
	{
		PrintWriter printer = new PrintWriter(out);
		try
		{
			Marshaller marshaller = CmisSingletonMarshaller.getSingletonObject().getMarshaller();
			ObjectFactory factory = new ObjectFactory();
			FeedTypeHelper feedType = CMISRenderer.createFeed(); 
			FeedType rawfeedType = null;
			
			// The title comes from the localized message table, so it follows the locale in use.
			String collectionName = NLSStrings.getLocalizedString(MessageIds.MessageIdEnum.FAILED_TO_DELETE_IDS_0);
			
			feedType.setTitle(AtomUtil.createAtomTextConstruct(collectionName, null));
			feedType.getAuthors().add(AtomUtil.createAtomPersonConstruct("System"));
			// Each data item is cast to String, so the source must hold id strings. A null list
			// gives a feed with neither numItems nor entries, and an empty list gives numItems 0.
			List objectIds = (List)collection.getDataSource().getData();
			if (objectIds != null) {
				BigInteger bi = BigInteger.valueOf(objectIds.size());
				feedType.setNumItems(bi);
			}
		
			rawfeedType = feedType.getFeedType(); 
				
			if (objectIds != null)
			{
				for (int i=0;i < objectIds.size();i++)
				{
					String objectId = (String)objectIds.get(i);
					if (logger.isDebugEnabled())
					{
						logger.debug("Rendering one item - " + objectId);
					}
					
					EntryTypeHelper wrapper = createIDEntryElement(collection.getCollectionURLBuilder(), objectId);
					rawfeedType.getEntry().add(wrapper.getEntryType());
				}
			}
			JAXBElement<FeedType> elementWrapper = factory.createFeed(rawfeedType);		
			marshaller.marshal(elementWrapper, printer);
			// The flush happens only on success. After a JAXBException the error is logged and
			// rethrown as an IOException, and nothing is flushed here.
			printer.flush();
			
		}catch( JAXBException e )
		{			
			if (logger.isErrorEnabled())
			{
				logger.error(null, e);
			}			
			throw new IOException(e);
		}		
	}
	
    /**
     * An entry carries nothing but an id, which is the content URL for the object id.
     */
    private EntryTypeHelper createIDEntryElement(CMISAPPURLBuilder urlBuilder, String objectId)
    {
		EntryType eNew = new EntryType();
		EntryTypeHelper e = new EntryTypeHelper(eNew);
		String urlNav = urlBuilder.getUrlContent(objectId);
		
		e.setId(AtomUtil.createIdConstruct(urlNav));
		return e;                 
    }
	
}
