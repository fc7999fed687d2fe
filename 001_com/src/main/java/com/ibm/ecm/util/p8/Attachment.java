/*
 * Holds an attachment's display name, type, object store name, id and version, all fixed at
 * construction, and builds a comma-separated reference string from them. The IndependentObject
 * methods return null or 0 or do nothing, so properties, class description and connection can
 * never be read through this object. The request is kept only so entry and exit can be logged
 * against it.
 */
package com.ibm.ecm.util.p8;

import com.filenet.api.core.Connection;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.ObjectReference;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.property.Properties;
import com.filenet.api.property.Property;
import com.filenet.api.property.PropertyFilter;
import com.ibm.ecm.serviceability.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Dummy Content Engine object.
 * <p>
 * Only the object store, id and version id are used, so this attachment class carries just those values.
 */
public class Attachment implements IndependentObject
{

    private String name;
    private String type;
    private String objectStoreName;
    private String id;
    private String version;
    /**
     * Protected so subclasses can log against the same request.
     */
    protected HttpServletRequest request;

    public Attachment(HttpServletRequest request, String name, String type, String objectStoreName, String id, String version)
    {
        final String methodName = "P8Attachment(String, String, String, String, String)";
        this.request = request;
        Logger.logEntry(this, methodName, request);

        this.name = name;
        this.type = type;
        this.objectStoreName = objectStoreName;
        this.id = id;
        this.version = version;

        Logger.logExit(this, methodName, request);
    }

    public String getDisplayName()
    {
        return name;
    }

    public String getObjectStoreName()
    {
        return objectStoreName;
    }

    /**
     * @return the attachment type
     */
    public String getType()
    {
        return type;
    }

    /**
     * Get a P8 reference id for this attachment.
     * <p>
     * The format is: type,object store name,id (or the version when there is no id).
     * 
     * @return reference id for this attachment
     */
    public String getObjectReferenceId()
    {
        String objectReferenceId = null;
        // The id takes priority and the version is used only when the id is null. For example,
        // type "Document", store "OS1" and id "{A1}" give "Document,OS1,{A1}". With a null id and
        // version "{V2}", the result is "Document,OS1,{V2}".
        if (id != null)
            objectReferenceId = type + "," + objectStoreName + "," + id;
        else
            objectReferenceId = type + "," + objectStoreName + "," + version;
        return objectReferenceId;
    }

    @Override
    public ObjectReference getObjectReference()
    {
        return null;
    }

    @Override
    public ClassDescription get_ClassDescription()
    {
        return null;
    }

    public int getAccessAllowed()
    {
        // Always 0, so no access rights are reported for this object.
        return 0;
    }

    public String[] getSuperClasses()
    {
        return null;
    }

    public String getClassName()
    {
        return null;
    }

    public Connection getConnection()
    {
        return null;
    }

    @Override
    public Properties getProperties()
    {
        return null;
    }

    /**
     * Neither fetch overload loads anything, so getProperties still returns null afterwards.
     */
    @Override
    public void fetchProperties(String[] arg0)
    {
    }

    public void fetchProperties(PropertyFilter propertyfilter)
    {
    }

    public Property fetchProperty(String arg0, PropertyFilter arg1)
    {
        return null;
    }

    public Property fetchProperty(String arg0, PropertyFilter arg1, Integer arg2)
    {
        return null;
    }

    /**
     * All three refresh overloads leave the object unchanged; the stored values change only
     * through the constructor.
     */
    public void refresh(String[] arg0)
    {
    }

    public void refresh(PropertyFilter propertyfilter)
    {
    }

    public void refresh()
    {
    }

}
