package com.ibm.ecm.util;

import com.filenet.api.constants.TypeID;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.property.Properties;
import com.filenet.api.property.Property;
import com.hcl.security.annotation.SuppressSecurityTrace;
import com.ibm.ecm.beans.viewer.DocServicesSessionBean;
import com.ibm.ecm.extension.PluginDocumentContent;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class PrintUtil
{

	private static TransformerFactory transformerFactory = TransformerFactory.newInstance();
	private static Templates coverPageTemplates = null;
	private static Templates annotSummaryPagetemplates = null;
	private static Object templatesLock = new Object();

	/**
	 * Creates a cover page with metadata placeholder text
	 * converted from HTML
	 * 
	 * @param request
	 *        the HTTP request
	 * @param response
	 *        the HTTP response
	 * @param fileName
	 *        the file name for the cover page from ui
	 * @param defaultProperties
	 *        the default properties to display metadata in the cover page
	 * @param classDescription
	 *        the document's class description
	 * @param properties
	 *        the document's properties
	 * @param partNumber
			  the print part
	 * @return the pluginDocumentContent object
	 * @throws Exception when an error occurs
	 */
	public static PluginDocumentContent createCoverPageUsingHTML(HttpServletRequest request, HttpServletResponse response, String fileName, String[] defaultProperties, ClassDescription classDescription,
			Properties properties, String partNumber) throws Exception
	{
		PluginDocumentContent convertedDocContent = null;
		try
		{
			File tempFile = null;
			try
			{
				
				tempFile = createCoverPageXML(request, fileName, defaultProperties, classDescription, properties, partNumber);
				String filePath = tempFile.toURI().toURL().toString();
				convertedDocContent = convertPageToPDF(request, response, filePath);
			
			}
			// rethrow transformation errors as IOException
			catch(TransformerException tce)
			{
				throw new IOException(tce);
			}
			finally
			{
				if (tempFile != null) {
					tempFile.delete();
				}
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		return convertedDocContent;
	}

	
	/**
	 * Creates a cover page with metadata placeholder text
	 * converted from HTML
	 * 
	 * @param request
	 *        the HTTP request
	 * @param response
	 *        the HTTP response
	 * @param fileName
	 *        the file name for the cover page from ui
	 * @param properties
	 *        the document's properties as a JSON array of name/value objects
	 * @param partNumber
			  the print part
	 * @return the pluginDocumentContent object
	 * @throws Exception when an error occurs
	 */	
	public static PluginDocumentContent createCoverPageUsingHTML(HttpServletRequest request, HttpServletResponse response, String fileName,
			JSONArray properties,String partNumber) throws Exception
	{
		PluginDocumentContent convertedDocContent = null;
		try
		{
			File tempFile = null;
			try
			{
				tempFile = createCoverPageXML(request, fileName, properties,partNumber);
				String filePath = tempFile.toURI().toURL().toString();
				convertedDocContent = convertPageToPDF(request, response, filePath);
			}
			// rethrow transformation errors as IOException
			catch(TransformerException tce)
			{
				throw new IOException(tce);
			}
			finally
			{
				if (tempFile != null) {
					tempFile.delete();
				}
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		return convertedDocContent;
	}


	/**
	 * Converts the HTML page at the given file URL to PDF using the
	 * document services bean stored in the session.
	 * 
	 * @param request
	 *        the HTTP request
	 * @param response
	 *        the HTTP response
	 * @param filePath
	 *        the URL of the HTML file to convert
	 * @return the converted document content
	 * @throws Exception when an error occurs
	 * @throws MalformedURLException when the request URL is invalid
	 */
	private static PluginDocumentContent convertPageToPDF(HttpServletRequest request, HttpServletResponse response, String filePath) throws Exception, MalformedURLException
	{
		DocServicesSessionBean docServicesSessionBean;
		synchronized(request.getSession()){
			String docServicesSessionBeanKey = "docServicesSessionBean";
            docServicesSessionBean = (DocServicesSessionBean)request.getSession().getAttribute(docServicesSessionBeanKey);
            if(docServicesSessionBean == null){
              docServicesSessionBean = new DocServicesSessionBean(request.getSession(),false);
              request.getSession().setAttribute(docServicesSessionBeanKey, docServicesSessionBean); 
            }
		}	
				
		Cookie[] cookies = request.getCookies();
		StringBuffer cookieProperty = new StringBuffer();
		if (cookies != null)
		{
			for (int j = 0; j < cookies.length; j++)
			{
				cookieProperty.append(cookies[j].getName()); 
				cookieProperty.append("=");                               
				cookieProperty.append(cookies[j].getValue());                          
				cookieProperty.append(","); 
			}
		}
		
		// the document services add their parameters to the query of the URL (the file's path ends before it)
		PluginDocumentContent convertedDocContent = docServicesSessionBean.convertDocument(cookieProperty.toString(), new URL(request.getRequestURL().toString()), filePath + "?", "text/html", null, "application/pdf", true, request, response, false);
		return convertedDocContent;
	}



    /**
     * Creates an XML document for a cover page
     * Metadata tags are the default properties of the document
     * to be printed
     * The document example format
     * <pre>    <code>
     * &lt;?xml version=&quot;1.0&quot; encoding=&quot;UTF-8&quot;?&gt;
     *     &lt;document&gt;
     *         &lt;filename&gt;file name&lt;/filename&gt;
     *         &lt;properties&gt;
     *             &lt;property&gt;
     *                 &lt;name&gt;Metadata tag named&lt;/name&gt;
     *                 &lt;value&gt;Metadata tag value&lt;/value&gt;
     *             &lt;/property&gt;
     *             &lt;property&gt;
     *                 &lt;name&gt;Metadata tag named&lt;/name&gt;
     *                 &lt;value&gt;Metadata tag value&lt;/value&gt;
     *             &lt;/property&gt;
     *             &lt;property&gt;
     *                 &lt;name&gt;Metadata tag named&lt;/name&gt;
     *                 &lt;value&gt;Metadata tag value&lt;/value&gt;
     *             &lt;/property&gt;
     *         &lt;/properties&gt;
     *     &lt;/document&gt;
     * &lt;/code&gt;</pre>
     *
     * 
     * @param request
     *        the HTTP request
     * @param fileName
     *        the file name for the cover page from ui
     * @param defaultProperties
     *        the default properties to display metadata in the cover page
     * @param classDescription
     *        the document's class description
     * @param properties
     *        the document's properties
     * @param partNumber
     *        the print part
     * @return the temporary cover page file
     * @throws Exception 
     */
    public static File createCoverPageXML(HttpServletRequest request, String fileName, String[] defaultProperties, ClassDescription classDescription,
    		Properties properties, String partNumber)
            throws Exception
    {
    	StringBuffer strBuffer = new StringBuffer();
        
        if (partNumber != null) {
        	
        	strBuffer.append("<property><name>");
            strBuffer.append(MessageUtil.getMessage(request.getLocale(), "print_cover_page_part_number_label"));
            strBuffer.append("</name>");
            strBuffer.append("<value>");
        	
    		strBuffer.append(EncodingUtil.escapeXml(partNumber));
    		
        	strBuffer.append("</value>");
            strBuffer.append("</property>");
    	}        
        
        for (String propSymName : defaultProperties)
        {
        	Property prop = properties.get(propSymName);
        	PropertyDescription propDesc = P8Util.getPropertyDescription
        									(classDescription, propSymName);
        	String name = propDesc.get_DisplayName();
        	String value = "";
        	
        	Object objValue = P8Util.getValue(prop);
        	if (objValue instanceof List<?>)
        	{
        		List<?> valueList = (List<?>)objValue;
        		for (Object o : valueList)
        		{
        		}
        	}
        	else if (propDesc.get_DataType() == TypeID.DATE && objValue instanceof String)
        	{
        		//value is converted to the date format necessary for printing
        		//and it converts value from ISO to request locale
        		String isoDateString = (String) objValue;
    			value = DateUtil.parseISODate(isoDateString, request).toString();
        	}
        	else
        	{
        		value += objValue;
        	}
            
            name = EncodingUtil.escapeXml(name);
            value = EncodingUtil.escapeXml(value);
            
            strBuffer.append("<property>");
            strBuffer.append("<name>");
            strBuffer.append(name);
            strBuffer.append("</name>");
            strBuffer.append("<value>");
            strBuffer.append(value);
            strBuffer.append("</value>");
            strBuffer.append("</property>");
        }
        
        return createCoverPageXML(request, fileName, strBuffer);
    }

    
    /**
     * Creates an XML document for a cover page
     * The document example format
     * <pre>    <code>
     * &lt;?xml version=&quot;1.0&quot; encoding=&quot;UTF-8&quot;?&gt;
     *     &lt;document&gt;
     *         &lt;filename&gt;file name&lt;/filename&gt;
     *         &lt;properties&gt;
     *             &lt;property&gt;
     *                 &lt;name&gt;Metadata tag named&lt;/name&gt;
     *                 &lt;value&gt;Metadata tag value&lt;/value&gt;
     *             &lt;/property&gt;
     *             &lt;property&gt;
     *                 &lt;name&gt;Metadata tag named&lt;/name&gt;
     *                 &lt;value&gt;Metadata tag value&lt;/value&gt;
     *             &lt;/property&gt;
     *             &lt;property&gt;
     *                 &lt;name&gt;Metadata tag named&lt;/name&gt;
     *                 &lt;value&gt;Metadata tag value&lt;/value&gt;
     *             &lt;/property&gt;
     *         &lt;/properties&gt;
     *     &lt;/document&gt;
     * &lt;/code&gt;</pre>
     *
     * 
     * @param request
     *        the HTTP request
     * @param fileName
     *        the file name for the cover page from ui
     * @param properties
     *        the properties to display in cover page
     * @param partNumber
     *        the print part
     * @return the temporary cover page file
     * @throws Exception 
     */
    public static File createCoverPageXML(HttpServletRequest request, String fileName, JSONArray properties,String partNumber)
            throws Exception
    {
        StringBuffer strBuffer = new StringBuffer();
        
        if (partNumber != null) {
        	
        	strBuffer.append("<property><name>");
            strBuffer.append(MessageUtil.getMessage(request.getLocale(), "print_cover_page_part_number_label"));
            strBuffer.append("</name>");
            strBuffer.append("<value>");
        	
    		strBuffer.append(EncodingUtil.escapeXml(partNumber));
    		
        	strBuffer.append("</value>");
            strBuffer.append("</property>");
    	}

        for (int i = 0; i < properties.size(); i++)
        {
            JSONObject jsonObject = (JSONObject) properties.get(i);
            String name = (String) jsonObject.get("name");
            String value = (String) jsonObject.get("value");

            name = EncodingUtil.escapeXml(name);
            value = EncodingUtil.escapeXml(value);

            strBuffer.append("<property>");
            strBuffer.append("<name>");
            strBuffer.append(name);
            strBuffer.append("</name>");
            strBuffer.append("<value>");
            strBuffer.append(value);
            strBuffer.append("</value>");
            strBuffer.append("</property>");
        }
        
        return createCoverPageXML(request, fileName, strBuffer);
    }

    
    /**
     * Creates an XML document for a cover page
     * The document example format
     * <pre>    <code>
     * &lt;?xml version=&quot;1.0&quot; encoding=&quot;UTF-8&quot;?&gt;
     *     &lt;document&gt;
     *         &lt;filename&gt;file name&lt;/filename&gt;
     *         &lt;properties&gt;
     *             &lt;property&gt;
     *                 &lt;name&gt;Metadata tag named&lt;/name&gt;
     *                 &lt;value&gt;Metadata tag value&lt;/value&gt;
     *             &lt;/property&gt;
     *             &lt;property&gt;
     *                 &lt;name&gt;Metadata tag named&lt;/name&gt;
     *                 &lt;value&gt;Metadata tag value&lt;/value&gt;
     *             &lt;/property&gt;
     *             &lt;property&gt;
     *                 &lt;name&gt;Metadata tag named&lt;/name&gt;
     *                 &lt;value&gt;Metadata tag value&lt;/value&gt;
     *             &lt;/property&gt;
     *         &lt;/properties&gt;
     *     &lt;/document&gt;
     * &lt;/code&gt;</pre>
     *
     * 
     * @param request
     *        the HTTP request
     * @param fileName
     *        the file name for the cover page from ui
     * @param properties
     *        the property elements already in XML format
     * @return the temporary cover page file
     * @throws Exception 
     */
    private static File createCoverPageXML(HttpServletRequest request, String fileName, StringBuffer properties)
            throws Exception
    {
    	File tempFile = null;
    	InputValidationUtil.validateRelativeFilePath(fileName);
    	fileName = EncodingUtil.escapeXml(fileName);
    	StringBuffer xml = new StringBuffer();
    	xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    	xml.append("<document>");
    	xml.append("<filename>");
    	xml.append(fileName);
    	xml.append("</filename>");
    	xml.append("<properties>");
    	xml.append(properties);
    	xml.append("</properties>");
    	xml.append("</document>");

		try
		{
			tempFile = FileUtil.createTempFile("ICNCoverPage", ".tmp");
			OutputStream outStream = new FileOutputStream(tempFile);
			//populate localized strings
			Map<String,String> parameters = new HashMap<String,String>();
			parameters.put("pageTitle", MessageUtil.getMessage(request.getLocale(), "print_cover_page_title"));		
			applyXslTransform(coverPageTemplates, parameters, outStream, xml);
			outStream.close();
		}
		catch (Exception e)
		{
			if (tempFile != null)
				tempFile.delete();
			throw e;
			
		}
		return tempFile;
    }

    
    /**
     * Creates an annotation summary page using HTML
     * converted to PDF
     * 
     * @param request
     *        the HTTP request
     * @param response
     *        the HTTP response
     * @param annotationXML
     *        the annotation attributes in xml format
     * @return the pluginDocumentContent object
     * @throws Exception when an error occurs
     */
    public static PluginDocumentContent createAnnotationSummaryPageUsingHTML(HttpServletRequest request, HttpServletResponse response, StringBuffer annotationXML) throws Exception
    {
        PluginDocumentContent pdc = null;
        File tempFile = null;
        OutputStream outStream = null;
        try
        {
            tempFile = FileUtil.createTempFile("ICNCoverPage", ".tmp");
            outStream = new FileOutputStream(tempFile);
            //populate localized strings
            Map<String,String> parameters = new HashMap<String,String>();
            parameters.put("pageTitle", MessageUtil.getMessage(request.getLocale(), "print_annotation_summary_page_title"));
            parameters.put("pageLabel", MessageUtil.getMessage(request.getLocale(), "print_annotation_summary_page_page_label"));
            parameters.put("className", MessageUtil.getMessage(request.getLocale(), "print_annotation_summary_page_class_name"));
            parameters.put("modifiedDate", MessageUtil.getMessage(request.getLocale(), "print_annotation_summary_page_modified_date"));
            parameters.put("annotValue", MessageUtil.getMessage(request.getLocale(), "print_annotation_summary_page_value"));
            parameters.put("noAnnotations", MessageUtil.getMessage(request.getLocale(), "print_annotation_summary_page_no_annotation"));
            applyXslTransform(annotSummaryPagetemplates, parameters, outStream, annotationXML);
            outStream.close();
            String filePath = tempFile.toURI().toURL().toString();
            pdc = convertPageToPDF(request, response, filePath);

        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (tempFile != null){
                tempFile.delete();
            }
            if(outStream != null){
                outStream.close();
            }
        }
        return pdc;
    }
    
    /**
     * Loads and compiles the cover page and annotation summary XSL
     * templates if they are not loaded yet.
     * @param servletContext
     *        the servlet context holding the XSL resources
     * @throws TransformerConfigurationException when a template cannot be compiled
     */
    public static void initialize(final ServletContext servletContext) throws TransformerConfigurationException
    {
        if(coverPageTemplates == null || annotSummaryPagetemplates == null)
        {
        	synchronized(templatesLock)
        	{
        		
        		if(coverPageTemplates == null)
        		{
        			//Open the xsl template
            		InputStream is = servletContext.getResourceAsStream("/WEB-INF/xsl/CoverPage.xsl");
            		coverPageTemplates = transformerFactory.newTemplates(new StreamSource(is));
        		}
        		if(annotSummaryPagetemplates == null)
        		{
	        		//Open the xsl template
	        		InputStream is = servletContext.getResourceAsStream("/WEB-INF/xsl/AnnotSummary.xsl");
	        		annotSummaryPagetemplates = transformerFactory.newTemplates(new StreamSource(is));
        		}
        	}
		}
    }
    
    @SuppressSecurityTrace
    private static void applyXslTransform(Templates templates, Map parameters, OutputStream os, StringBuffer xml) throws TransformerException
    {
    	Transformer transformer = templates.newTransformer();
    	Reader xmlReader = new StringReader(xml.toString());
    	Source in = new StreamSource(xmlReader);
		Result out = new StreamResult(os);
    	transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    	
	    //pass the optional parameters to the stylesheet
	    if ( parameters != null )
	    {
	    	if ( parameters.size() > 0 )
	    	{
	    		Iterator it = parameters.keySet().iterator();
	    		while( it.hasNext() )
	    		{
	    			String key   = (String)it.next();
	    			Object value = parameters.get(key);
	    			transformer.setParameter( key, value );
	    		}
	    	}
	    }
	    transformer.transform(in, out);
    }
}
