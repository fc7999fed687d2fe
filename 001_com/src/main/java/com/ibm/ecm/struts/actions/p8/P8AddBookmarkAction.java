/*
 * Handles a request that records a video bookmark on a repository document as an annotation whose
 * content is a JSON description of the bookmark. executeAction reads the request parameters, opens
 * the connection, and stores the current user and the target document in instance fields. It then
 * creates and saves an empty annotation bound to the document's first content element.
 * getAnnotationData builds the bookmark JSON around the new annotation's id, and
 * addVideoAnnotation attaches that JSON as content and saves again. The fields must be filled
 * before the annotation and JSON helpers run, since those helpers read them instead of taking
 * parameters.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Annotation;
import com.filenet.api.core.ContentElement;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.security.User;
import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.BookmarksMediator;
import com.ibm.ecm.mediator.p8.P8DocumentMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Bookmark;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8DocID;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Adds bookmark
 */
public class P8AddBookmarkAction extends P8BaseAction
{

   // CHECKSTYLE:OFF
   Document document = null;
   /**
    * Login id of the caller, taken from the connection in executeAction and used to look up the
    * user.
    */
   private String userId;
   /**
    * Directory user of the caller; getAnnotationData and createBookmark read its short name,
    * display name, email and id, so it must be retrieved before either runs.
    */
   private User user;
   // CHECKSTYLE:ON

   @Override
   protected void executeAction( HttpServletRequest request, HttpServletResponse response )
         throws Exception
   {
      final String methodName = "executeAction";
      Logger.logEntry( this, methodName, request );
      // Initialize local variables referenced within catch-block.
      String itemId = null;
      // Get the mediator.
      BookmarksMediator mediator = (BookmarksMediator)getMediator( request );
      // Perform the action.
      try
      {
         P8Connection connection = null;
         MessageResources messages = (MessageResources) mediator.getMessageResources();
         Locale locale = mediator.getLocale();
         // Get the request parameters.
         String serverName = request.getParameter( "repositoryId" );
         Logger.logDebug( this, methodName, request,
         "Request Parameter: serverName = " + serverName );

         String vsID = request.getParameter( "vsId" );
         Logger.logDebug( this, methodName, request,
         "Request Parameter: vsID = " + vsID );

         String version = request.getParameter( "version" );
         Logger.logDebug( this, methodName, request,
         "Request Parameter: version = " + version );

         String id = request.getParameter( "id" );
         Logger.logDebug( this, methodName, request,
         "Request Parameter: id = " + id );

         itemId = request.getParameter( "itemId" );
         Logger.logDebug( this, methodName, request,
         "Request Parameter: itemId = " + itemId );

         String bookmarkText = request.getParameter( "bookmarkText" );
         Logger.logDebug( this, methodName, request,
         "Request Parameter: bookmarkText = " + bookmarkText );

         String bookmarkTitle = request.getParameter( "bookmarkName" );
         Logger.logDebug( this, methodName, request,
         "Request Parameter: bookmarkName = " + bookmarkTitle );

         String bookmarkTime = request.getParameter( "bookmarkTime" );
         Logger.logDebug( this, methodName, request,
         "Request Parameter: bookmarkTime = " + bookmarkTime );

         String value = request.getParameter( "value" );
         Logger.logDebug( this, methodName, request,
         "Request Parameter: value = " + value );

         String[] values = request.getParameterValues( "values" );
         Logger.logDebug( this, methodName, request,
         "Request Parameter: values = " + values );

         // Collects the three bookmark values under fixed keys, the same keys createBookmark reads
         // back; missing parameters are stored as null.
         Map<String,Object> bookmarkProps = new HashMap<String,Object>();
         bookmarkProps.put( "BookmarkText", bookmarkText );
         bookmarkProps.put( "BookmarkTime", bookmarkTime );
         bookmarkProps.put( "BookmarkTitle", bookmarkTitle );

         // Get the connection and the current user.
         connection = getConnection( request );
         // The connection is obtained and the user resolved before repositoryId is checked, so a
         // failed connection or user lookup is reported as error.adding.bookmark rather than as a
         // missing parameter.
         userId = connection.getUserId();

         user = connection.retrieveUser( userId );

         // validateRequest normally rejects a missing repositoryId first; this check is a second
         // guard whose message lands in the catch below.
         if ( ( serverName == null ) )
         {
            String message = messages.getMessage( locale, "error.parm.null",
                  new Object[]
                  { "repositoryId" } );
            throw new Exception( message );
         }

         Logger.logDebug( this, methodName, request, "Entering code area..." );

         // The document is located from itemId together with vsId and version; the parsing rules
         // for itemId are those of P8DocID.
         P8DocID p8DocID = new P8DocID( itemId );
         // Stored in a field because createVideoAnnotation, getElementSequenceNumber and
         // getAnnotationData all read this.document.
         this.document = P8Util.getDocument( request, connection, p8DocID, vsID, version, null, null );

         Logger.logDebug( this, methodName, request, "Fetched document" );


         Logger.logDebug( this, methodName, request, "Initializing useAnnotationClassSecurity to false" );
         boolean useAnnotationClassSecurity = false;

         // Creating the annotation saves it once with refresh, so its server-assigned id is
         // available for the JSON built next.
         Annotation annotation = this.createVideoAnnotation( bookmarkProps );

         // The MIME type marks the annotation's content as a video bookmark; it is persisted by
         // the second save in addVideoAnnotation.
         annotation.set_MimeType("application/x-icn-video-bookmark");

         // The bookmark JSON embeds the annotation's own id, so the annotation has to exist before
         // the JSON can be built.
         JSONObject theJson = getAnnotationData(request, annotation.get_Id().toString());
         // The JSON text is encoded as UTF-8 bytes so that non-ASCII bookmark text survives as
         // annotation content.
         InputStream is = new ByteArrayInputStream( theJson.toString().getBytes("UTF-8") );

         Logger.logDebug( this, methodName, request, "Importing updates: " + theJson);

         // The same JSON object is also handed to the mediator below, so the client receives
         // exactly what was stored.
         this.addVideoAnnotation( false, is, annotation );
         // Set the saved bookmark as the result.
         mediator.setSavedBookmark(theJson);
      }
      catch ( Exception e )
      {
         // Any failure in the steps above, including a missing document or one with no content
         // elements, ends here. The JSON response is still written afterwards, carrying the error
         // instead of a saved bookmark.
         Logger.logError( this, methodName, request, e );
         // Handle the failure.
         if ( itemId == null )
         {
            // Replaced with an empty string so the error message always has an item argument, even
            // when the parameter was absent.
            itemId = "";
         }
         mediator.addError( "error.adding.bookmark", itemId );
      }
      // Write the mediator as a JSON response.
      writeJSONMediator( request, response );
      Logger.logExit( this, methodName, request );
   }


   /**
    * Create initial JSON object for annotation
    * @param request
    * @param annotationGUID
    * @return
    */
   private JSONObject getAnnotationData(HttpServletRequest request,String annotationGUID) {

      final String methodName = "getAnnotationData";

      // Get the request parameters.
      String id = request.getParameter( "id" );
      Logger.logDebug( this, methodName, request, "Request Parameter: id = " + id );

      String itemId = request.getParameter( "itemId" );
      Logger.logDebug( this, methodName, request, "Request Parameter: itemId = " + itemId );

      String bookmarkText = request.getParameter( "bookmarkText" );
      Logger.logDebug( this, methodName, request, "Request Parameter: bookmarkText = " + bookmarkText );

      String bookmarkName = request.getParameter( "bookmarkName" );
      Logger.logDebug( this, methodName, request, "Request Parameter: bookmarkName = " + bookmarkName );

      String bookmarkTime = request.getParameter( "bookmarkTime" );
      Logger.logDebug( this, methodName, request, "Request Parameter: bookmarkTime = " + bookmarkTime );

      String value = request.getParameter( "value" );
      Logger.logDebug( this, methodName, request, "Request Parameter: value = " + value );

      String[] values = request.getParameterValues( "values" );
      Logger.logDebug( this, methodName, request, "Request Parameter: values = " + values );

      // Each entry in attributes is an array whose first slot is the value and whose second is its
      // XML Schema type name. Some entries carry extra trailing slots, for example [text,
      // "xs:string"] for bookmarkText.
      JSONObject json = new JSONObject();
      json.put("id", annotationGUID);
      json.put("type", "bookmark");
      // The flags are stored as the strings "true" rather than JSON booleans.
      json.put("editable", "true");
      json.put("deletable", "true");
      JSONObject jsonAttributes = new JSONObject();
      JSONArray jsonAttributeInfo = new JSONArray();

      // Set the bookmark text as a string
      jsonAttributeInfo.add(bookmarkText);
      jsonAttributeInfo.add("xs:string");
      jsonAttributes.put("bookmarkText", jsonAttributeInfo);

      jsonAttributeInfo = new JSONArray();
      // originator has seven slots. They are the short name, the type, null, the display name, two
      // nulls, and finally the userInfo object appended below.
      jsonAttributeInfo.add(user.get_ShortName());
      jsonAttributeInfo.add("xs:string");
      jsonAttributeInfo.add(null);
      jsonAttributeInfo.add(user.get_DisplayName());
      jsonAttributeInfo.add(null);
      jsonAttributeInfo.add(null);
      jsonAttributes.put("originator", jsonAttributeInfo);

      // Groups the user's email, short name and id under userInfo, which is added as the seventh
      // slot of the originator array.
      JSONObject userInfo = new JSONObject();
      userInfo.put("emailAddress", user.get_Email());
      userInfo.put("shortName",user.get_ShortName());
      userInfo.put("id",user.get_Id());

      JSONObject originatorInfo = new JSONObject();
      originatorInfo.put("userInfo",userInfo);
      jsonAttributeInfo.add(originatorInfo);
      jsonAttributes.put("originator", jsonAttributeInfo);

      jsonAttributeInfo = new JSONArray();
      jsonAttributeInfo.add(annotationGUID);
      jsonAttributeInfo.add("xs:string");
      jsonAttributes.put("itemId", jsonAttributeInfo);

      jsonAttributeInfo = new JSONArray();
      jsonAttributeInfo.add(bookmarkName);
      jsonAttributeInfo.add("xs:string");
      jsonAttributes.put("bookmarkName", jsonAttributeInfo);

      jsonAttributeInfo = new JSONArray();
      jsonAttributeInfo.add(Boolean.valueOf(false));
      jsonAttributeInfo.add("xs:boolean");
      jsonAttributes.put("replyComment", jsonAttributeInfo);

      jsonAttributeInfo = new JSONArray();
      // Value and declared type come from the document fetched in executeAction, so this method
      // must not run before that fetch.
      jsonAttributeInfo.add(this.document.get_IsCurrentVersion());
      jsonAttributeInfo.add("xs:string");
      jsonAttributes.put("itemCurrentVersion", jsonAttributeInfo);

      jsonAttributeInfo = new JSONArray();
      // The version status is stored as its numeric value, with "released" in the fourth slot.
      jsonAttributeInfo.add(this.document.get_VersionStatus().getValue());
      jsonAttributeInfo.add("xs:integer");
      jsonAttributeInfo.add(null);
      jsonAttributeInfo.add("released");
      jsonAttributes.put("itemVersionStatus", jsonAttributeInfo);

      // dateAdded reuses the client-supplied bookmarkTime rather than a server clock. Its seventh
      // slot carries an isSystem marker, so the array is [time, "xs:string", null, null, null,
      // null, {isSystem}].
      String dateTime = bookmarkTime;
      jsonAttributeInfo = new JSONArray();
      jsonAttributeInfo.add(dateTime);
      jsonAttributeInfo.add("xs:string");
      jsonAttributeInfo.add(null);
      jsonAttributeInfo.add(null);
      jsonAttributeInfo.add(null);
      jsonAttributeInfo.add(null);
      JSONObject systemInfo = new JSONObject();
      systemInfo.put("isSystem", "true");
      jsonAttributeInfo.add(systemInfo);
      jsonAttributes.put("dateAdded",jsonAttributeInfo);

      jsonAttributeInfo = new JSONArray();
      jsonAttributeInfo.add(bookmarkTime);
      jsonAttributeInfo.add("xs:string");
      jsonAttributes.put("bookmarkTime", jsonAttributeInfo);

      jsonAttributeInfo= new JSONArray();
      json.put("attributes", jsonAttributes);

      return json;
   }


   @Override
   protected BaseMediator createMediator( HttpServletRequest request )
   {
      // Create the mediator.
      BaseMediator mediator = null;
      // Builds a bookmark mediator with the request's resources and locale; executeAction casts
      // getMediator's result to this type.
      mediator = new BookmarksMediator( request, getResources( request ), request.getLocale() );
      return mediator;
   }

   @Override
   protected boolean validateRequest( HttpServletRequest request, HttpServletResponse response )
   {
      final String methodName = "validateRequest";
      Logger.logEntry( this, methodName, request );
      // Initialize the local variables.
      P8DocumentMediator documentMediator = new P8DocumentMediator( request, getResources( request ), request
            .getLocale() );
      // Get the request parameters.
      String serverName = request.getParameter( "repositoryId" );
      Logger.logDebug( this, methodName, request, "Request Parameter: server = "
            + ( serverName != null ? serverName : "" ) );
      String itemId = request.getParameter( "itemId" );
      Logger.logDebug( this, methodName, request, "Request Parameter: docid = "
            + ( itemId != null ? itemId : "" ) );
      String vsId = request.getParameter( "vsId" );
      Logger.logDebug( this, methodName, request, "Request Parameter: vsId = "
            + ( vsId != null ? vsId : "" ) );
      // Validate the request parameter server.
      if ( serverName == null || serverName.trim().isEmpty() )
      {
         // Errors go to a separate document mediator, so the failure reaches the caller only
         // through the request error flag.
         documentMediator.addError( "error.parm.null", "repositoryId" );
         setRequestHasErrors( request, true );
      }
      // Validate the ID - either docid or vsId are needed.
      if ( ( itemId == null || itemId.trim().isEmpty() ) && ( vsId == null || vsId.trim().isEmpty() ) )
      {
         // An error is raised only when both ids are missing or blank; trimming makes
         // whitespace-only values count as missing. For example, itemId "  " with no vsId yields
         // both errors, while a non-blank vsId alone passes.
         documentMediator.addError( "error.parm.null", "docid" );
         documentMediator.addError( "error.parm.null", "vsId" );
         setRequestHasErrors( request, true );
      }
      Logger.logExit( this, methodName, request );
      // Returns false if either check above set the error flag for this request.
      return !getRequestHasErrors( request );
   }

   /**
    * Sets the content of the annotation from the input stream and saves it.
    *
    * @param useAnnotationClassSecurity
    * @param is
    * @param annotation
    *
    * @throws Exception
    */
   private void addVideoAnnotation( Boolean useAnnotationClassSecurity, InputStream is, Annotation annotation )
         throws Exception
   {
      final String methodName = "addVideoAnnotation";
      setContent( annotation, is );
      // Second save of the annotation, which persists the content and the MIME type set in
      // executeAction. NO_REFRESH skips reloading properties, since only the id was needed and it
      // was read after the first save.
      annotation.save( RefreshMode.NO_REFRESH );
   }

   /**
    * Create and save a video annotation on the current document.
    *
    * @return Annotation
    */
   private Annotation createVideoAnnotation()
   {
      // Perform the action.
      Annotation annot = Factory.Annotation.createInstance( document.getObjectStore(), "Annotation" );
      // Binds the new annotation to the document held in the field, in the same object store as
      // that document.
      annot.set_AnnotatedObject( document );
      // set the content element of interest
      annot.set_AnnotatedContentElement( getElementSequenceNumber() );
      // The save with refresh returns the server-assigned properties, including the id, on the
      // same object.
      annot.save( RefreshMode.REFRESH );
      return annot;
   }

   /**
    * Create and save a video annotation on the current document.
    *
    * @param bookmarkProps
    *
    * @return Annotation
    */
   private Annotation createVideoAnnotation( Map<String,Object> bookmarkProps )
   {
      final String methodName = "createVideoAnnotation";
      // Perform the action.
      Annotation annot = Factory.Annotation.createInstance( document.getObjectStore(), "Annotation" );

      // Same construction as the no-argument overload: the annotation is created in the document's
      // object store and pointed at its first content element.
      annot.set_AnnotatedObject( document );
      // set the content element of interest
      annot.set_AnnotatedContentElement( getElementSequenceNumber() );

      // Saved immediately with refresh so that executeAction can read get_Id before building the
      // JSON.
      annot.save(RefreshMode.REFRESH);

      return annot;
   }


   private Bookmark createBookmark(Map<String,Object> bookmarkProps)
   {
      final String methodName = "createBookmark";
      // Copies the three bookmark values from the map filled in executeAction, then the originator
      // details from the user field, which must already be retrieved.
      Bookmark bookmark = new Bookmark();
      bookmark.setBookmarkText( (String)bookmarkProps.get("BookmarkText"));
      bookmark.setBookmarkTime( (String)bookmarkProps.get("BookmarkTime"));
      bookmark.setBookmarkTitle( (String)bookmarkProps.get("BookmarkTitle"));
      bookmark.setOriginator( user.get_ShortName());
      bookmark.setOriginatorDisplayName( user.get_DisplayName());
      bookmark.setOriginatorEmailAddress( user.get_Email());
      bookmark.setOriginatorId( user.get_Id());
      return bookmark;
   }


   /**
    * Set the content of the annotation from the input stream.
    *
    * @param annot
    * @param is
    */
   private void setContent( Annotation annot, InputStream is )
   {
      // CHECKSTYLE:OFF
      ContentElementList contents = Factory.ContentElement.createList();
      // CHECKSTYLE:ON
      ContentTransfer contentElement1 = Factory.ContentTransfer.createInstance();

      // The stream is given as the capture source, and the server reads it when the annotation is
      // saved.
      contentElement1.setCaptureSource( is );
      contents.add( contentElement1 );
      // The new list holds only the JSON element and becomes the annotation's entire content.
      annot.set_ContentElements( contents );
   }

   /**
    * Returns the element sequence number of the first content element of the document.
    *
    * @return
    */
   private int getElementSequenceNumber()
   {
      // CHECKSTYLE:OFF
      ContentElementList docContentElements = document.get_ContentElements();
      // CHECKSTYLE:ON
      ContentElement docContentElement = (ContentElement)docContentElements.get( 0 );
      // Always uses the document's first content element. A document with no content elements
      // makes get(0) throw, and executeAction reports that as error.adding.bookmark.
      return docContentElement.get_ElementSequenceNumber();

   }

   @Override
   protected void logFDC( HttpServletRequest request, HttpServletResponse response, Object params, String methodName )
   {
      // Get the request parameters.
      String serverName = request.getParameter( "repositoryId" );
      // Logs the repository, template_name and itemId parameters at info level for failure
      // diagnostics, whether or not they are present.
      Logger.logInfo( this, methodName, request, "Request Parameter: serverName = " + serverName );
      String folderName = request.getParameter( "template_name" );
      Logger.logInfo( this, methodName, request, "Request Parameter: folderName = " + folderName );
      String itemId = request.getParameter( "itemId" );
      Logger.logInfo( this, methodName, request, "Request Parameter: documentID = " + itemId );
   }
}
