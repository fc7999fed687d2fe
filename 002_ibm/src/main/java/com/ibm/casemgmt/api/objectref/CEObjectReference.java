package com.ibm.casemgmt.api.objectref;

import com.filenet.api.core.IndependentObject;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;

/**
 * This class allows Content Engine objects to be referenced lazily by deferring
 * the fetch of the referenced objects until specifically requested.
 * 
 * Lazy referencing of Content Engine objects are represented by the classes
 * that extend the CEObjectReference abstract class. When fetching a referenced
 * object, an optional property filter can be applied to limit the retrieved
 * properties.
 * 
 *  
 */
public abstract class CEObjectReference<T extends IndependentObject, P extends CEObjectReference<?, ?>>
{
   // reference to the referenced object's parent
   protected P m_parentObjRef;

   // cache optimization, object not instantiated
   protected T m_fetchlessCEObj = null;

   // One of two possible types:
   // 1/ String: object identity of the lazy reference object
   // To be combined with the parent object reference for a full object reference
   // 2/ Id: (preferred) id of the lazy reference object in the CE database
   protected Object m_ceObjIdentity;

   /**
    * Instantiates an empty Content Engine object reference.
    * 
    */
   protected CEObjectReference()
   {
      m_parentObjRef = null;
      m_ceObjIdentity = null;
   }

   /**
    * Instantiates a Content Engine object reference with a reference to the
    * parent Content Engine object, and the name or path (for example,
    * Name=Contracts or Path=/Documents/Completed) string of the referenced
    * object being lazily referenced.
    * 
    * @param parentObjRef reference to the parent Content Engine object
    * @param nameOrPath use the string to qualify the parent object as the
    *           reference to an object of the specified name or the specified
    *           path (for example, Name=Contracts or Path=/Documents/Completed)
    */
   protected CEObjectReference(P parentObjRef, String nameOrPath)
   {
      m_parentObjRef = parentObjRef;
      m_ceObjIdentity = nameOrPath;
   }

   /**
    * Instantiates a Content Engine object reference with a reference to the
    * parent Content Engine object and the id of the referenced objected being
    * lazily referenced identifying the referenced object by the id.
    * 
    * @param parentObjRef reference to the parent Content Engine object
    * @param id use the id to qualify the parent object as as the reference to
    *           the specified id
    */
   protected CEObjectReference(P parentObjRef, Id id)
   {
      m_parentObjRef = parentObjRef;
      m_ceObjIdentity = id;
   }

   /**
    * Instantiates a Content Engine object reference from the identity of an
    * existing Content Engine object and the parent Content Engine object
    * reference.
    * 
    * @param ceObject Content Engine object
    * @param parentObjectRef reference to the parent Content Engine object if
    *           not part of the first parameter
    */
   protected CEObjectReference(T ceObject, P parentObjectRef)
   {
      m_parentObjRef = parentObjectRef;
      m_ceObjIdentity = ceObject.getObjectReference().getObjectIdentity();
   }

   /**
    * Retrieves a reference to the referenced object, that is, instantiates the
    * object with no properties set. If any properties of the object need to be
    * accessed, the object requires a fetch.
    * 
    * @return Content Engine object instance with no properties set
    */
   public abstract T getFetchlessCEObject();

   /**
    * Fetches a reference to the reference object with the requested properties
    * set. When accessing a property not in the requested set, an
    * implicit fetch is done and can affect performance negatively.
    * 
    * @return Content Engine object instance with requested properties
    */
   public final T fetchCEObject()
   {
      return fetchCEObject(null);
   }

   /**
    * Fetches a reference to the reference object with the requested properties
    * set. When accessing a property not in the requested set, an
    * implicit fetch is done and can affect performance negatively.
    * 
    * @param pf The properties to fetch.
    * @return Content Engine object instance with requested properties
    */
   public abstract T fetchCEObject(PropertyFilter pf);

   /**
    * Fetches a reference to the referenced object with the requested properties
    * set. If the object does not exist, this method returns null instead of
    * throwing an exception. When accessing a property not in the requested set,
    * an implicit fetch is done and can affect performance negatively.
    * 
    * @return Content Engine object instance with the requested properties set
    */
   public final T fetchOptionalCEObject()
   {
      return fetchOptionalCEObject(null);
   }

   /**
    * Fetches a reference to the referenced object with the requested properties
    * set. If the object does not exist, this method returns null instead of
    * throwing an exception. When accessing a property not in the requested set,
    * an implicit fetch is done and can affect performance negatively.
    * 
    * @param pf The properties to fetch.
    * @return Content Engine object instance with the requested properties set
    */
   public final T fetchOptionalCEObject(PropertyFilter pf)
   {
      T retObj = null;
      try
      {
         retObj = fetchCEObject(pf);
      }
      catch (EngineRuntimeException e)
      {
        if (e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND) 
        {
          throw e;
        }
        
        // check if the parent object exists, because if not, the 
        // exception could be caused by a missing parent, and 
        // in that case we don't want to swallow the exception
        if (m_parentObjRef != null) 
        {
          try
          {
            // probe the parent object
            PropertyFilter pf2 = new PropertyFilter();
            pf2.addIncludeProperty(0,null,null,"Id",null);
            m_parentObjRef.fetchCEObject();
          }
          catch (EngineRuntimeException e2)
          {
            if (e2.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND) 
            {
              throw e2;
            }

            // if the parent is not found either, throw the original exception
            throw e;
          }      
        }
              
        return null;
      }

      return retObj;
   }

   public final P getParentObjectReference()
   {
      return m_parentObjRef;
   }

   /**
    * Retrieves a fetch-less reference to the Content Engine object referenced
    * by this object reference. Optimization: return the same instance if
    * available, otherwise instantiate and cache
    * 
    * @return reference to the Content Engine object referenced by this object
    *         reference
    */
   protected final T getCachedFetchlessCEObject()
   {
      if (null == m_fetchlessCEObj)
      {
         m_fetchlessCEObj = getFetchlessCEObject();
      }
      return m_fetchlessCEObj;
   }

   protected final boolean isCEObjIdentityIdType()
   {
      return m_ceObjIdentity instanceof Id || Id.isId((String) m_ceObjIdentity);
   }

   protected final Id getCEObjIdentityasId()
   {
      if (m_ceObjIdentity instanceof Id)
         return (Id) (m_ceObjIdentity);
      else
         return new Id((String) m_ceObjIdentity);
   }

   protected final String getCEObjIdentityasNameOrPath()
   {

      return (String) m_ceObjIdentity;
   }

}
