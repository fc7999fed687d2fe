/*
 * Builds an HTML usage page for the CMIS service and writes it to a response or to any Writer. The
 * page shows links to the WSDL and AtomPub service documents, build details from
 * /build.properties, a table of the repositories known to the bootstrap domain and a table of
 * AtomPub collections with the HTTP methods each one supports. The response overload only prepares
 * the status and content type and then delegates to the Writer overload, which does all the
 * rendering. The Writer overload swallows IOExceptions, so a failed write just ends the output
 * early.
 */
package com.ibm.ecm.cmis.app.ui;

import com.ibm.ecm.cmis.app.CMISCollection;
import com.ibm.ecm.cmis.app.beans.AllowableActions;
import com.ibm.ecm.cmis.app.beans.Allversions;
import com.ibm.ecm.cmis.app.beans.BaseCollection;
import com.ibm.ecm.cmis.app.beans.Checkedout;
import com.ibm.ecm.cmis.app.beans.Content;
import com.ibm.ecm.cmis.app.beans.ContentFlat;
import com.ibm.ecm.cmis.app.beans.ContentStream;
import com.ibm.ecm.cmis.app.beans.ContentTree;
import com.ibm.ecm.cmis.app.beans.FolderParent;
import com.ibm.ecm.cmis.app.beans.LatestVersion;
import com.ibm.ecm.cmis.app.beans.Parents;
import com.ibm.ecm.cmis.app.beans.Query;
import com.ibm.ecm.cmis.app.beans.Service;
import com.ibm.ecm.cmis.app.beans.Type;
import com.ibm.ecm.cmis.app.beans.TypeFlat;
import com.ibm.ecm.cmis.app.beans.TypeTree;
import com.ibm.ecm.cmis.app.beans.Unfiled;
import com.ibm.ecm.cmis.app.servlet.ParamFilter;
import com.ibm.ecm.cmis.dal.CMISDomain;
import com.ibm.ecm.cmis.dal.CMISRepository;
import com.ibm.ecm.cmis.nls.MessageIds;
import com.ibm.ecm.cmis.nls.NLSStrings;
import com.ibm.ecm.cmis.util.CMISBootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Helper {
	private static Log       logger = LogFactory.getLog(Helper.class);
	
	/**
	 * Each entry supplies one row of the AtomPub table, in array order, through its supportsMethod
	 * and getResourceURI results.
	 */
	public static BaseCollection[] myCollections = {
		new AllowableActions(),
		new Allversions(),
		new Checkedout(),
		new Content(),
		new ContentFlat(),
		new ContentStream(),
		new ContentTree(),
		new LatestVersion(),
		new Parents(),
		new Query(),
		new Service(),
		new Type(),
		new TypeFlat(),
		new TypeTree(),
		new Unfiled(),
		new FolderParent()
		};

    public static void printUsage(HttpServletResponse response,
            HttpServletRequest request, boolean includeHtmlFrame)
    {
        // The status and content type are set only when a whole page is produced; otherwise the
        // response headers are left as they are.
        if (includeHtmlFrame)
        {
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("text/html");
        }
        try
        {
            // Only a failure from getWriter reaches this catch, because IOExceptions raised while
            // writing are swallowed inside the Writer overload.
            printUsage(response.getWriter(), request, includeHtmlFrame);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
	
	public static void printUsage(Writer print, HttpServletRequest request, boolean includeHtmlFrame)
	{
		try
		{
			if (includeHtmlFrame)
			{
				print.write("<HTML><HEAD><TITLE>P8CMIS</TITLE></HEAD><BODY>");
			}
			
            Properties buildProperties = new Properties();
            // The finally block closes the stream whether or not loading succeeds, and its null
            // check covers a missing resource.
            InputStream buildStream = Helper.class.getResourceAsStream("/build.properties");
            try
            {
                buildProperties.load(buildStream);
            }
            finally
            {
                if (buildStream != null)
                {
                    buildStream.close();
                }
            }
            
			String url = CMISBootstrap.getSingletonObject().getCmisConfig().getCmisURL();
			if (url==null) {
				if (logger.isDebugEnabled())
				{
					logger.debug("Cmis base url is not configured. Get it from request");
				}
			    url = request.getScheme() +"://"+ request.getServerName() +':'+ request.getServerPort();
			}
		    url += request.getContextPath();

		    String wsurl = url + "/wsdl";
		    // The same escaped URL is written both into the href attribute and as the visible link
		    // text.
		    print.write("<BR><B>Web Service WSDL documents:</B> <A HREF=\""+escapeHtml(wsurl)+"\">" + escapeHtml(wsurl) + "</A>");
		    
		    String atomPubUrl = url + "/resources/Service";
		    print.write("<BR><B>AtomPub Service Document:</B> <A HREF=\""+escapeHtml(atomPubUrl)+"\">" + escapeHtml(atomPubUrl) + "</A>");
		    
            // A property missing from build.properties is written as the text "null", since
            // StringBuffer.append of a null String appends that word.
            StringBuffer buf = new StringBuffer(100);
            buf.append("<h2>Build Information</h2>");
            buf.append("<table>");
            buf.append("<tr><td>Product name</td><td>")
                    .append(buildProperties.getProperty("product.name"))
                    .append("</td></tr>");
            buf.append("<tr><td>Product version</td><td>")
                    .append(buildProperties.getProperty("product.version"))
                    .append("</td></tr>");
            buf.append("<tr><td>CMIS specification implemented</td><td>");
            buf.append("<a href=\"")
                    .append(buildProperties.getProperty("OASIS.cmis.spec.url"))
                    .append("\">");
            buf.append(buildProperties.getProperty("OASIS.cmis.spec.version"))
                    .append("</a>")
                    .append("</td></tr>");
		    buf.append("<tr><td>Build number</td><td>")
		            .append(buildProperties.getProperty("build.number"))
		            .append("  (built at ")
		            .append(buildProperties.getProperty("build.timestamp"))
		            .append(')')
		            .append("</td></tr>");
		    buf.append("</table>");
		    
		    print.write(buf.toString());
		    
		    print.write(ParamFilter.COPYRIGHT);

			// Link to the CMIS configuration page
		    print.write("<h2><A HREF=\"displayCmisConfig.jsp\">CMIS Configuration</A></h2>");

            // This counts only the repository rows actually written, so a null domain, an empty
            // list or an exception before the first row all lead to the localized no-repositories
            // message.
            int count = 0;
            //print the CMIS repositories found.
            print.write("<h2>CMIS Repositories</h2>");
            print.write("<table class=usageTable>");
            // Table column heading
            print.write("<tr>");
            print.write("<th>Repository Name</th>");
            print.write("<th>repositoryID</th>");
            print.write("<th>Collection URLs</th>");
            print.write("</tr>");

            // It starts as "unknown" so the log entry names something when the domain is null or
            // fails before the first repository; afterwards it holds the id last read.
            String curRepId = "unknown";
            CMISDomain domain = CMISBootstrap.getSingletonObject().getDomain();
            if (domain == null)
            {
            	logLogonFailure(curRepId, null);
            }
            else
            {
                try
                {
                    Iterator<? extends CMISRepository> reposIterator = domain.getRepositories().iterator();

                    while (reposIterator.hasNext())
                    {
                        CMISRepository curRep = reposIterator.next();

                        curRepId = curRep.getId();
                        String curRepName = curRep.getName();
                        print.write("<tr>");
                        print.write("<td align=left>" + escapeHtml(curRepName) + "</td>");
                        print.write("<td align=left>" + escapeHtml(curRepId) + "</td>");
                        // The italic "collection" marks where a collection name goes in the URL;
                        // the base URL and the id are escaped separately.
                        print.write("<td align=left>" + escapeHtml(url) + "/resources/" + escapeHtml(curRepId) + "/<i>collection</i>" + "</td>");
                        print.write("</tr>");
                        count++;
                    }
                }
                catch (Exception e)
                {
                	// Rows written before the failure stay on the page, and the table is still
                	// closed afterwards.
                	logLogonFailure(curRepId, e);
                }
            }
            print.write("</table>");

            if (count==0) {
            	print.write(NLSStrings.getLocalizedString(MessageIds.MessageIdEnum.NO_REPOSITORIES_FOUND_0));
            }
            
            
			print.write("<h2>AtomPub Usage</h2>");
			print.write("<table class=usageTable>");

			// Table column heading
			print.write("<tr >");
			print.write("<th >Collection</th>");
			print.write("<th >GET</th>");
			print.write("<th >PUT</th>");
			print.write("<th >POST</th>");
			print.write("<th >DELETE</th>");
			print.write("<th >Description</th>");
			print.write("</tr>");

			for (BaseCollection c : myCollections)
			{
				print.write("<tr>");
				// The simple class name serves as the collection label; the URL pattern and
				// description are written without escaping.
				print.write("<td>" + c.getClass().getSimpleName() + "</td>");
				print.write("<td align=center>" + (c.supportsMethod(CMISCollection.EnumHttpMethods.GET)  ?"X":"&nbsp;")+ "</td>");
				print.write("<td align=center>" + (c.supportsMethod(CMISCollection.EnumHttpMethods.PUT)  ?"X":"&nbsp;")+ "</td>");
				print.write("<td align=center>" + (c.supportsMethod(CMISCollection.EnumHttpMethods.POST) ?"X":"&nbsp;")+ "</td>");
				print.write("<td align=center>" + (c.supportsMethod(CMISCollection.EnumHttpMethods.DELETE) ?"X":"&nbsp;")+ "</td>");
				print.write("<td>" + "<B>" + c.getResourceURI().urlPattern+"</B><BR>"+c.getResourceURI().description+"</td>");  
				print.write("</tr>");
			}

			print.write("</table>");
			if (includeHtmlFrame)
			{
				print.write("</BODY></HTML>");
			}
		}
		catch (IOException e) { }
	}

	/**
	 * Replaces the five HTML-special characters with entities, so a<b&"c" becomes
	 * a&lt;b&amp;&quot;c&quot;. A null input is returned as null, which the callers then
	 * concatenate as "null".
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Logs at error level with the repository id; the exception is null when no domain was
	 * available.
	 */
	public static void logLogonFailure(String curRepId, Exception e)
    {
        //We could not fetch information for the current repository, log an error.
        if (logger.isErrorEnabled())
        {
            logger.error("Could not fetch information for repository.  RepositoryID=" + curRepId, e);
        }
    }


}
