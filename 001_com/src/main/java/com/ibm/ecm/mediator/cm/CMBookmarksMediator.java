/*
 * Carries a document's bookmarks between the client and the server as JSON. toJSONObject turns the
 * versioning policy into a string and decodes the stored bookmark annotation's UTF-8 bytes into a
 * JSON array, falling back to an empty array. fromJSONObject does the reverse: it reads the
 * newVersion flag and wraps the client's bookmarks array, as UTF-8 bytes, in a new CMObject.
 */
package com.ibm.ecm.mediator.cm;

import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class CMBookmarksMediator extends BaseMediator
{
	private static final long serialVersionUID = 1L;

	private String docId;

	private boolean editable;

	/**
	 * Defaults to 0, which toJSONObject reports as "never"; 1 maps to "always" and any other
	 * value, for example 2, to "prompt".
	 */
	private short versioningPolicy = 0;

	private boolean newVersion;

	private CMObject bookmarkAnnotation;

	private static final String bookmarksKey = "bookmarks";

	/**
	 * Constructor
	 */
	public CMBookmarksMediator( HttpServletRequest request, MessageResources messageResources, Locale locale )
	{
		// set the request, messages and language
		super( request, messageResources, locale );
	}

	public void setEditable( boolean editable )
	{
		this.editable = editable;
	}

	public boolean isEditable()
	{
		return editable;
	}

	public void setDocId( String docId )
	{
		this.docId = docId;
	}

	public String getDocId()
	{
		return docId;
	}

	public void setBookmarks( CMObject annotation )
	{
		this.bookmarkAnnotation = annotation;
	}

	public CMObject getBookmarks()
	{
		return bookmarkAnnotation;
	}

	/**
	 * Convert the bookmarks and the versioning policy to a JSONObject.
	 */
	@Override
	public JSONObject toJSONObject()
	{
		String methodName = "toJSONObject";
		Logger.logEntry( this, "toJSONObject", request );

		JSONObject jsonObject = super.toJSONObject();

		//format to a string expected by the client
		if ( versioningPolicy == 0 )
		{
			jsonObject.put( "versioningPolicy", "never" );
		}
		else if ( versioningPolicy == 1 )
		{
			jsonObject.put( "versioningPolicy", "always" );
		}
		else
		{
			jsonObject.put( "versioningPolicy", "prompt" );
		}

		// Stays false when no annotation is set or when decoding or parsing throws, so the client
		// still gets an empty bookmarks array rather than a missing key.
		boolean bookmarksAdded = false;
		if ( bookmarkAnnotation != null )
		{
			try
			{
				byte b[] = bookmarkAnnotation.getByteArrayData();
				String bookmarkData = new String( b, "UTF-8" );
				JSONArray array = JSONArray.parse( bookmarkData );

				jsonObject.put( bookmarksKey, array );

				bookmarksAdded = true;
			}
			catch ( Exception e )
			{
				Logger.logError( this, "toJSONObject", request, e );
			}
		}

		if ( !bookmarksAdded )
		{
			//add empty array
			jsonObject.put( bookmarksKey, new JSONArray() );
		}

		Logger.logDebug( this, "toJSONObject", request,
				new StringBuffer( "Returning JSON: " ).append( jsonObject.toString() ).toString() );

		Logger.logExit( this, "toJSONObject", request );
		return jsonObject;
	}

	@Override
	public void fromJSONObject( JSONObject jsonObject )
	{
		String methodName = "fromJSONString";
		Logger.logEntry( this, methodName, request );

		super.fromJSONObject( jsonObject );
		// The input must carry newVersion: a missing key makes get return null, and the toString
		// call then throws outside the try below. Any text other than "true" (case ignored) gives
		// false.
		this.newVersion = new Boolean( jsonObject.get( "newVersion" ).toString() );
		try
		{
			CMObject bookmarkAnnotation = null;

			// When the key is absent, null is passed to setBookmarks, which clears any annotation
			// set earlier.
			if ( jsonObject.containsKey( bookmarksKey ) )
			{
				JSONArray jsonAnnotations = ( JSONArray ) jsonObject.get( bookmarksKey );
				byte b[] = jsonAnnotations.toString().getBytes( "UTF-8" );
				// The bytes hold the array's JSON text, the same form toJSONObject parses back
				// into an array.
				bookmarkAnnotation = new CMObject( b, "text/xml" );
				Logger.logDebug( this, methodName, request, "created CMObject for bookmarks contains "
						+ jsonAnnotations.size() + " bookmarks" );

			}
			setBookmarks( bookmarkAnnotation );
		}
		catch ( Exception e )
		{
			Logger.logError( this, methodName, request, e );
		}
		Logger.logExit( this, methodName, request );
	}

	public boolean isNewVersion()
	{
		return this.newVersion;
	}

	public void setVersioningPolicy( short versioningPolicy )
	{
		this.versioningPolicy = versioningPolicy;
	}
}
