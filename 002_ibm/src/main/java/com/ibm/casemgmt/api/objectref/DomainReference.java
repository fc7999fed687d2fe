package com.ibm.casemgmt.api.objectref;

import com.filenet.api.core.Connection;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.property.PropertyFilter;
import com.ibm.casemgmt.api.context.P8ConnectionCache;
import com.ibm.casemgmt.intgimpl.apibridge.BridgeExtractor;
import com.ibm.casemgmt.intgimpl.apibridge.BridgeRegistry;
import com.ibm.casemgmt.intgimpl.apibridge.ClassBridge;
import com.ibm.casemgmt.intgimpl.apibridge.InstanceBridge;
import com.ibm.casemgmt.intgimpl.apibridge.objectref.DomainReferenceClassBridge;
import com.ibm.casemgmt.intgimpl.apibridge.objectref.DomainReferenceContext;

/**
 * This class allows Content Engine domains to be referenced lazily by deferring
 * the fetch of the referenced domain until specifically requested.
 * 
 *       
 */
public class DomainReference extends CEObjectReference<Domain, CEObjectReference<?, ?>>
{
   // Extractor registered with the bridge registry
   private static final BridgeExtractor extractorImpl = new BridgeExtractorImpl();

   // Factory for setting the context for this API
   private static final DomainReferenceClassBridge classBridgeImpl = new ClassBridgeImpl();
   
   private static transient DomainReferenceContext domainReferenceContext;

   private Connection m_connection;

   static
   {
      BridgeRegistry.addExtractor(DomainReference.class.getName(), extractorImpl);
   }
   
   static void setDomainReferenceContext(DomainReferenceContext ctx)
   {
      domainReferenceContext = ctx;
   }

   private static Connection getP8Connection(String ceUri)
   {
      Connection conn;

      final DomainReferenceContext ctx = domainReferenceContext;

      if (ctx != null) 
      {
         P8ConnectionCache cache = ctx.getP8ConnectionCache();

         conn = cache.getP8Connection(ceUri);
      }
      else
      {
         conn = Factory.Connection.getConnection(ceUri);
      }

      return conn;
   }

   DomainReference(Connection conn)
   {
      m_connection = conn;
   }
   
   /**
    * Instantiates a DomainReference object for the given Content Engine URI.
    * 
    * @param ceUri The Content Engine URI.
    */
   public DomainReference(String ceUri)
   {
      super();

      m_connection = getP8Connection(ceUri);
   }

   /**
    * Instantiates a DomainReference object from an existing Domain object.
    * 
    * @param domain The Domain object.
    */
   public DomainReference(Domain domain)
   {
      super();

      m_connection = domain.getConnection();
   }

   /**
    * Fetches the domain referenced by this DomainReference object.
    * 
    * @param pf The properties to fetch.
    * @return The domain.
    */
   @Override
   public Domain fetchCEObject(PropertyFilter pf)
   {
      return Factory.Domain.fetchInstance(m_connection, (String) null, pf);
   }

   /**
    * Gets a fetchless domain object.
    * 
    * @return The domain object.
    */
   @Override
   public Domain getFetchlessCEObject()
   {
      return Factory.Domain.getInstance(m_connection, (String)null);
   }

   /**
    * Gets the Connection object associated with this DomainReference object.
    * 
    * @return The Connection object.
    */
   public Connection getConnection()
   {
      return m_connection;
   }

   private static class BridgeExtractorImpl implements BridgeExtractor
   {
      @Override
      public ClassBridge getClassBridge()
      {
         return classBridgeImpl;
      }

      @Override
      public InstanceBridge getInstanceBridge(Object instance)
      {
         throw new UnsupportedOperationException();
      }
   }

   private static class ClassBridgeImpl implements DomainReferenceClassBridge
   {
      @Override
      public void setDomainReferenceContext(DomainReferenceContext ctx)
      {
         DomainReference.setDomainReferenceContext(ctx);
      }
   }
}
