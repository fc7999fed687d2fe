/*
 * Loads, edits and stores a connection definition kept as a versioned repository document. A few
 * settings are held as document properties; the rest live as Java properties text in the
 * document's first content element. The static fetch methods locate the document by solution
 * folder link, version series id, path name or query, and fetchDefinitionFromDocumentHelper reads
 * the properties and parses the content into jprops to build an instance. Getters and setters
 * change memory only. save() checks the document out when needed, writes the properties and a
 * freshly ordered content stream, and checks in a major version, while saveProperties() writes the
 * document properties alone.
 */
package com.ibm.casemgmt.intgimpl.designos;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.AutoUniqueName;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.DefineSecurityParentage;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.ReservationType;
import com.filenet.api.constants.VersionStatus;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.core.VersionSeries;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.api.constants.IntegrationType;
import com.ibm.casemgmt.api.constants.TargetEnvironmentType;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.AuthorizationAnalysis;
import com.ibm.casemgmt.intgimpl.CEPathHelper;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.SimpleTimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Both constructors are private, so instances come only from the static fetch and create methods;
 * each one wraps one Document together with its parsed content and cached property values.
 */
public final class ConnectionDefinitionDocument {

	
	private static final Log logger = LogFactory.getLog( "com.ibm.casemgmt.api" );
	
	/**
	 * Fixed content key names; orderProperties writes them first, in this same order, and without
	 * escaping.
	 */
	private final String CONNECTION_POINT = "ConnectionPoint";
	private final String WEB_APP_ID = "WebAppID";
	private final String HOME_SPACE_TEMPLATE_ID = "HomeSpaceTemplateID";
	private final String CASE_SPACE_TEMPLATE_ID = "CaseSpaceTemplateID";
	private final String STEP_SPACE_TEMPLATE_ID = "StepSpaceTemplateID";
	private final String CM8_LIBRARY_NAME = "CM8LibraryName";
	private final String CM8_SCHEMA_NAME = "CM8SchemaName";
	private final String CM8_HOST_NAME = "CM8HostName";
	private final String CM8_PORT_NUMBER = "CM8HostPort";
	/**
	 * Prefix keys are followed by a dot and a solution prefix or escaped page name, e.g.
	 * ExternalDataURI.ABC; removeSolutionReferences and orderProperties find their entries by
	 * these prefixes.
	 */
	private final String EXTERNAL_DATA_URI_PREFIX = "ExternalDataURI";
	private static final String PAGE_PREFIX = "page";
    private static final String SPACE_DEPLOYMENT_DATE_PREFIX = "space_deployment_date";

	
	/** Define interface to unmodifiable version of object */
	public static interface Unmodifiable 
	{
		/**
		 * Each view method is answered by the outer object's method of the same name at call time,
		 * so the view shows later setter changes and is not a snapshot.
		 */
		String getName();
		
		Id getVersionId();
		
		String getConnectionPoint();
		
		String getWebAppId();
		
		String getHomeSpaceTempateId();
		
		String getCaseSpaceTempateId();
		
		String getStepSpaceTempateId();
		
		String getMashupServerURI();
		
		String getDescription();
		
		String getPhysicalPageId(String logicalPageName);
		
		IntegrationType getIntegrationType();
	
		TargetEnvironmentType getTargetEnvironmentType();
		
		String getCM8LibraryName();
		
		String getCM8SchemaName();
		
		String getCM8HostName();
		
		String getCM8PortNumber();
		
		String getExternalDataURI(String solutionPrefix);
		
		Date getSpaceDeploymentDate(String solutionPrefix);

		boolean isCurrentUserAccessGranted(int accessToCompare);
		
		Date getLastModified();
		
		Id getVersionSeriesId();
		
		/**
		 * Returns the same Document instance the outer object holds at call time, which save()
		 * replaces with the checked-in version.
		 */
		Document getDocument();		
	}
	
	/** Return the unmodifiable view of object */
	public Unmodifiable getUnmodifiable() {
		// The same view instance is returned on every call for this object.
		return unmodifiableImpl;
	}
	
	/** Implementation of unmodifiable object */
	private class UnmodifiableImpl implements Unmodifiable 
	{
		/**
		 * Every method forwards to the outer instance; isMashupServerConfigured is public here but
		 * is not part of the interface, so callers holding only the interface type cannot reach
		 * it.
		 */
		public String getName() { return ConnectionDefinitionDocument.this.getName(); }
		public Id getVersionId() { return ConnectionDefinitionDocument.this.getVersionId(); }
		public String getConnectionPoint() {return ConnectionDefinitionDocument.this.getConnectionPoint();}
		public String getWebAppId() { return ConnectionDefinitionDocument.this.getWebAppId(); }
		public String getHomeSpaceTempateId() {return ConnectionDefinitionDocument.this.getHomeSpaceTempateId();}
		public String getCaseSpaceTempateId() { return ConnectionDefinitionDocument.this.getCaseSpaceTempateId(); }
		public String getStepSpaceTempateId() { return ConnectionDefinitionDocument.this.getStepSpaceTempateId(); }
		public String getMashupServerURI() { return ConnectionDefinitionDocument.this.getMashupServerURI(); }
		public String getDescription() { return ConnectionDefinitionDocument.this.getDescription(); }
		public String getPhysicalPageId(String logicalPageName) { return ConnectionDefinitionDocument.this.getPhysicalPageId(logicalPageName); }
		public IntegrationType getIntegrationType() {return ConnectionDefinitionDocument.this.getIntegrationType(); };
		public TargetEnvironmentType getTargetEnvironmentType() {return ConnectionDefinitionDocument.this.getTargetEnvironmentType(); };
		public String getCM8LibraryName() {return ConnectionDefinitionDocument.this.getCM8LibraryName();}
		public String getCM8SchemaName() {return ConnectionDefinitionDocument.this.getCM8SchemaName();}
		public String getCM8HostName() {return ConnectionDefinitionDocument.this.getCM8HostName();}
		public String getCM8PortNumber() {return ConnectionDefinitionDocument.this.getCM8PortNumber();}
		public String getExternalDataURI(String solutionPrefix) { return ConnectionDefinitionDocument.this.getExternalDataURI(solutionPrefix);}
		public Date getSpaceDeploymentDate(String solutionPrefix) { return ConnectionDefinitionDocument.this.getSpaceDeploymentDate(solutionPrefix);}
		public boolean isCurrentUserAccessGranted(int accessToCompare) { return ConnectionDefinitionDocument.this.isCurrentUserAccessGranted(accessToCompare);}
		public Date getLastModified() { return ConnectionDefinitionDocument.this.getLastModified(); };	
		public boolean isMashupServerConfigured() { return ConnectionDefinitionDocument.this.isMashupServerConfigured(); }
		public Id getVersionSeriesId() { return ConnectionDefinitionDocument.this.getVersionSeriesId(); };		
		public Document getDocument() { return ConnectionDefinitionDocument.this.getDocument(); }; 
	}
	
	/** Create immutable instance. */
	private final UnmodifiableImpl unmodifiableImpl = new UnmodifiableImpl();
	
	private final String name;
	/**
	 * The document being edited; save() replaces it with the checked-in reservation, so later
	 * saves and reads work on the newest version.
	 */
	private Document versionDoc;
	/**
	 * Parsed content text; every key-based getter and setter reads or writes this map, and only
	 * save() writes it back to the repository.
	 */
	private final Properties jprops;
	/**
	 * Mirrors of document properties, read in fetchDefinitionFromDocumentHelper and written back
	 * by setDocProperties.
	 */
	private String mashupServerURI;
	private String description;
	private IntegrationType integrationType;
	private TargetEnvironmentType targetEnvironmentType;
	
	/**
	 * Used by fetchDefinitionFromDocumentHelper with values already read from the document and its
	 * first content element.
	 */
	private ConnectionDefinitionDocument( String name , Document versionDoc , Properties jprops , String mashupServerURI, String description, IntegrationType integrationType, TargetEnvironmentType targetEnvironmentType)
	{
		this.name = name;
		this.versionDoc = versionDoc;
		this.jprops = jprops;
		this.mashupServerURI = mashupServerURI;
		this.description = description;
		this.integrationType = integrationType;
		this.targetEnvironmentType = targetEnvironmentType;
	}
	
	
	/**
	 * This is a version of the constructor used in create calls.
	 * @param name
	 * @param versionDoc
	 */
	private ConnectionDefinitionDocument(String name, Document versionDoc)
	{
		this.name = name;
		this.versionDoc = versionDoc;
		
		// Starts with empty content and the same defaults the fetch path uses for missing
		// properties (P8, DEVELOPMENT), plus an empty mashup URI; description stays null, so a
		// later setDocProperties writes a null Description unless it is set first.
		this.jprops = new Properties();
		this.mashupServerURI = "";
		this.integrationType = IntegrationType.P8;
		this.targetEnvironmentType = TargetEnvironmentType.DEVELOPMENT;
	}
	
	/**
	 * This method will fetch the "active" connection definition for the given solution.
	 * In this case, a connection definition is associated to a solution if there is an
	 * association on property "CmAcmProjectArea" of the solution folder.
	 * If no such association exists, then the default connection definition is returned.
	 * If the association exists but the connection definition cannot be loaded,
	 * then we throw an exception.
	 */
	public static ConnectionDefinitionDocument fetchDefinitionForSolution( ObjectStoreReference sourceOS, String solutionName )
	{
		// The folder path is a fixed solutions folder path followed by the solution name, used
		// unchanged.
		final String solutionFolderPath = "/IBM Case Manager/Solutions/" + solutionName;
		Folder solutionFolder;
		try
		{
			// Only CmAcmProjectArea is requested, since that link is the one value read from the
			// folder.
			PropertyFilter pf = new PropertyFilter();
			pf.addIncludeProperty( new FilterElement( null, null, null, "CmAcmProjectArea", null ) );
			solutionFolder = Factory.Folder.fetchInstance( sourceOS.getFetchlessCEObject(), solutionFolderPath, pf );
		}
		catch( EngineRuntimeException e )
		{
			// A missing folder becomes a categorized not-found error; any other repository error
			// propagates unwrapped, because this method has no outer catch.
			if( e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND )
			{
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
						"A0282E.SOLUTION_FOLDER_NOT_FOUND",
						ErrorCategory.SOLUTION_FOLDER_NOT_FOUND,
						new Object[]{ solutionFolderPath }
				);
			}
			else
			{
				throw e;
			}
		}
		
		// The link holds a version series, as written by setSolutionProjectArea, and its current
		// version is read so that the newest checked-in definition is used.
		VersionSeries vs = (VersionSeries) solutionFolder.getProperties().getObjectValue( "CmAcmProjectArea" );
		ConnectionDefinitionDocument cdDoc;
		// With no link, the default definition is fetched by name with createIfNonExisting false,
		// so a missing default raises A0078E.
		if( vs != null )
		{
			Document doc = (Document) vs.get_CurrentVersion();
			// The series id string is passed only as the identifier shown in failure messages.
			cdDoc = fetchDefinitionFromDocumentHelper( sourceOS, doc, vs.get_Id().toString() );
		}
		else
		{
			// No explicit association set up -- get the default
			cdDoc = fetchDefinition( sourceOS, "dev_env_connection_definition" );
		}

		return cdDoc;
	}
			
	/**
	 * This version of the method takes a document object as an input.
	 * If the document is not the current version, the current version is
	 * fetched through its version series.
	 */
	public static ConnectionDefinitionDocument fetchDefinition(ObjectStoreReference sourceOS, Document doc) {
		
		
		// A non-current document is not read directly; its series id goes through the Id overload,
		// which fetches the series' current version. The current-version branch passes a null
		// identifier, so on failure safeGetConnectionDefinitionIdent derives one from the version
		// series.
		if (true == doc.get_IsCurrentVersion().booleanValue()) {
			//Doc already the current version
			return fetchDefinitionFromDocumentHelper(sourceOS, doc, null);
		} else {
			//current version not loaded, fetch the current version through the version series
			VersionSeries vs = doc.get_VersionSeries();
			return fetchDefinition(sourceOS,vs.get_Id());			
		}		

	}
	
	/**
	 * Builds an instance from a document that has already been located: it reads the four mirrored
	 * properties, using defaults when they are null, then parses the first content element as
	 * UTF-8 properties text.
	 */
	private static ConnectionDefinitionDocument fetchDefinitionFromDocumentHelper( ObjectStoreReference sourceOS, Document doc, String identIfKnown )	
	{
		
		try
		{			
			doc.fetchProperty( "Permissions", null );

			String docClassName = doc.getClassName();
			
			// A document of another class is switched to CmAcmConnectionDefinition on the local
			// object only; this method saves nothing, so the change is committed by a later save
			// of the same document, such as the ones in save() and saveProperties().
			if (!docClassName.equals("CmAcmConnectionDefinition")) {
				doc.changeClass("CmAcmConnectionDefinition");
			}
			
			
			//mashupserveruri 
			String mashupServerURI = doc.getProperties().getStringValue("CmAcmMashupServerURI");
	
			String description = doc.getProperties().getStringValue("Description");
			//integration type : default to P8
			IntegrationType integrationType = IntegrationType.P8;
			// A null integer keeps the default; a non-null value is read a second time,
			// auto-unboxed and mapped through fromIntValue.
			if (doc.getProperties().getInteger32Value("CmAcmIntegrationType") != null) {
				int integrationTypeInt = doc.getProperties().getInteger32Value("CmAcmIntegrationType");
				integrationType = IntegrationType.fromIntValue(integrationTypeInt);
			}	
			//environment type: default to dev
			TargetEnvironmentType targetEnvironmentType = TargetEnvironmentType.DEVELOPMENT;
			if (doc.getProperties().getInteger32Value("CmAcmTargetEnvironmentType") != null) {
				int targetEnvironmentTypeInt = doc.getProperties().getInteger32Value("CmAcmTargetEnvironmentType");
				targetEnvironmentType = TargetEnvironmentType.fromIntValue(targetEnvironmentTypeInt);
			}
			
			// Only the first content element is parsed; an empty content list is reported as
			// A0055E rather than as a generic fetch failure.
			ContentElementList docContentList = doc.get_ContentElements();
			
			Iterator iter = docContentList.iterator();
			//throw our own error in case no content is present
			if(!iter.hasNext()){
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0055E.EMPTY_CONNECTION_DOCUMENT");				
			}			
			ContentTransfer ct = (ContentTransfer) iter.next();
			InputStream stream = ct.accessContentStream();
			InputStreamReader isr = new InputStreamReader(stream, "UTF-8");
			Properties jProps = new Properties(); 
			try
			{
				// A parse failure becomes A0056E instead of falling through to the generic A0065E
				// wrap below.
				jProps.load( isr );
			}
			catch( IOException ioe )
			{
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0056E.INVALID_CONNECTION_DOCUMENT");
			}
			finally
			{
				// Closing the reader also closes the content stream it wraps, whether parsing
				// succeeded or not.
				isr.close();
			}
			
			// The document's Name property becomes the instance name, not the identifier passed
			// in.
			return new ConnectionDefinitionDocument( doc.get_Name(), doc, jProps, mashupServerURI, description, integrationType, targetEnvironmentType);
		}
		catch( CaseMgmtException acmEx )
		{
			// rethrow
			throw acmEx;
		}
		catch( Exception ex )
		{
			// Coded errors raised above pass through the preceding catch unchanged; any other
			// failure, such as a stream or class-change error, is wrapped as A0065E with the best
			// identifier available.
			String connDefinitionIdent = safeGetConnectionDefinitionIdent( identIfKnown, doc );
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException( "A0065E.FETCH_CP_DOC_FAILED", ex, new Object[]{ connDefinitionIdent } );
		}
	}
	
	/**
	 * 
	 * @param identIfKnown
	 * @param doc
	 * @return effective connection definition identifier to pass as inset text
	 */
	private static String safeGetConnectionDefinitionIdent( String identIfKnown, Document doc )
	{
		// Never throws: a failure while reading the series id is logged as a warning and null is
		// returned as the identifier.
		String effectiveIdent = identIfKnown;
		
		if( effectiveIdent == null )
		{
			// In case of error, the message uses the connection definition identifier.
			// This may be passed explicitly by the caller; otherwise try to extract it
			// from the version series. If that fails, log a warning and continue with null.
			try
			{
				effectiveIdent = doc.get_VersionSeries().get_Id().toString();
			}
			catch( Throwable t )
			{
				// Something unexpected happened. Log it and continue.
				CaseMgmtLogger.warn( logger, CaseMgmtException.getEffectiveExceptionMessage(t) );
			}
		}
		
		return effectiveIdent;
	}

	/**
	 * Fetches the version series with only CurrentVersion included and builds the instance from
	 * that version; errors other than coded ones are wrapped as A0065E with the series id.
	 */
	public static ConnectionDefinitionDocument fetchDefinition( ObjectStoreReference sourceOS, Id connDefinitionVsId )	
	{
		try
		{
			// Fetch doc by id
			PropertyFilter pf = new PropertyFilter();
			pf.addIncludeProperty( new FilterElement( null, null, null, "CurrentVersion", null ) );
			VersionSeries verSeries =
					Factory.VersionSeries.fetchInstance(
							sourceOS.getFetchlessCEObject(),
							connDefinitionVsId,
							pf );
			Document doc = (Document) verSeries.get_CurrentVersion();
			return fetchDefinitionFromDocumentHelper( sourceOS, doc, connDefinitionVsId.toString() );
		}
		catch( CaseMgmtException acmEx )
		{
			// rethrow
			throw acmEx;
		}
		catch( Exception ex )
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException( "A0065E.FETCH_CP_DOC_FAILED", ex, new Object[]{ connDefinitionVsId } );
		}
	}
	

	/**
	 * Lookup by name that never creates a document; a missing document raises A0078E.
	 */
	public static ConnectionDefinitionDocument fetchDefinition( ObjectStoreReference sourceOS, String name )	
	{
		return fetchDefinition( sourceOS, name, false );
	}
	
	/**
	 * Returns every current definition the user may view, with no URI filter.
	 */
	public static List<ConnectionDefinitionDocument> fetchDefinitions(ObjectStore sourceOS)
	{
		return fetchDefinitions( sourceOS, null );
	}
	/**
	 * Queries current CmAcmConnectionDefinition documents, optionally only those whose
	 * CmAcmMashupServerURI matches, keeps those the user may view, and builds one instance per
	 * document. Any exception, including a coded one from building a single document, stops the
	 * loop and is logged and rethrown as A0087E, so the caller gets either the whole filtered list
	 * or an exception.
	 */
	public static List<ConnectionDefinitionDocument> fetchDefinitions(ObjectStore sourceOS, String mashupServerURI)
	{
		String query = "SELECT [This], [Name], [CmAcmMashupServerURI], [CmAcmIntegrationType], [CmAcmTargetEnvironmentType], [IsCurrentVersion], [Description], [VersionSeries], [ContentElements] FROM [CmAcmConnectionDefinition] ";
		// Example of the quoting below: the URI value it's is placed in the query as 'it''s'.
		String whereClause = "WHERE [IsCurrentVersion] = TRUE";
		// Single quotes are doubled so the value stays a literal
		if (mashupServerURI != null)
			whereClause = "WHERE ([CmAcmMashupServerURI] = '" + mashupServerURI.replace("'", "''") + "' AND [IsCurrentVersion] = TRUE)";
		
		query += whereClause;
		
		SearchScope ss = new SearchScope(sourceOS);
		SearchSQL sql = new SearchSQL();
		sql.setQueryString(query);

		List<ConnectionDefinitionDocument> list = new ArrayList<ConnectionDefinitionDocument>();
		try 
		{
			IndependentObjectSet set = ss.fetchObjects(sql, null, null, false);
	
			Iterator<IndependentObject> ii = set.iterator();
			while (ii.hasNext())
			{
				Document d = (Document) ii.next();
				
				// Passed unchanged to AuthorizationAnalysis as the access value to test; documents
				// that fail the check are left out of the list without an error.
				int ACCESS_LEVEL_VIEW = 131201;
	    		if( new AuthorizationAnalysis().analysis(d, ACCESS_LEVEL_VIEW))
	    		{
					// fetchDefinition(ref, d) reads the document again through the helper, so each
					// listed instance also gets its content parsed, with a fresh store reference
					// per row.
					ObjectStoreReference ref =new ObjectStoreReference( sourceOS );
					ConnectionDefinitionDocument connDef = fetchDefinition( ref, d );
					list.add(connDef);
				}
			}
			return list;
		}
		catch (Exception  ex)
		{
			CaseMgmtLogger.trace(logger, "Got un-expected error running query to retrieve connection definitions");
			CaseMgmtException e = ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR", ex, new Object[0]);
			CaseMgmtLogger.error(logger, e.getLocalizedMessage(),e);
			throw e;
		}
	}
	
	/**
	 * 
	 * @param sourceOS
	 * @param name
	 * @param createIfNonExisting
	 * @return
	 */
	public static ConnectionDefinitionDocument fetchDefinition( ObjectStoreReference sourceOS, String name, boolean createIfNonExisting )	
	{
		try
		{
			// Fetch doc by name
			Document doc;
			try
			{
				// The document is addressed by the path CEPathHelper builds from the name, and no
				// property filter is given, so its default properties are loaded.
				doc = Factory.Document.fetchInstance( sourceOS.getFetchlessCEObject(), CEPathHelper.connectionDefinitionPathName( name ), null );
				CaseMgmtLogger.trace( 
						logger,"Fetched connection definition document: " + doc.get_Id());
			}
			catch( EngineRuntimeException e )
			{
				// Not found could mean either a missing document or a missing store, so the object
				// store itself is fetched: a missing store gives A0303E, and any other error from
				// that check propagates.
				if( e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND )
				{
					// The specified connection definition may not exist,
					// verify the object store exists before creating a new doc
					try
					{
						sourceOS.fetchCEObject();
					}
					catch( EngineRuntimeException ere )
					{
						if( ere.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND )
						{
							throw ApiBridge.getCaseMgmtExceptionClassBridge().createException( "A0303E.OBJECT_STORE_NOT_FOUND", e, ErrorCategory.OBJECT_STORE_NOT_FOUND, new Object[]{ sourceOS.getObjectStoreIdentity() } );
						}
						else
						{
							throw ere;
						}
					}
					
					// Only after the store is confirmed does createIfNonExisting decide between
					// A0078E and creating the document.
					if( ! createIfNonExisting )
					{
						throw ApiBridge.getCaseMgmtExceptionClassBridge().createException( "A0078E.CONNECTION_DOCUMENT_NOT_FOUND", ErrorCategory.NOT_FOUND, new Object[]{ name } );
					}
					
					// The newly created instance is returned directly, with empty content, instead
					// of being read back through the helper.
					return createDefinition(sourceOS, name);
				}
				else
				{
					throw e;
				}
			}
			
			return fetchDefinitionFromDocumentHelper( sourceOS, doc, name );
		}
		catch( CaseMgmtException acmEx )
		{
			// rethrow
			throw acmEx;
		}
		catch( Exception ex )
		{
			// A0079E receives both the name and the cause's localized message as inserts.
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException( "A0079E.FETCH_CP_DOC_FAILED", ex, new Object[]{ name , ex.getLocalizedMessage() } );
		}
	}
	
	/**
	 * Creates a new definition document without content and files it in the definitions folder;
	 * one updating batch commits the document and its folder entry together.
	 */
	public static ConnectionDefinitionDocument createDefinition( ObjectStoreReference sourceOS, String name )	
	{
		try
		{
			ObjectStore os;
			UpdatingBatch ub;
			Document doc;
			
			try
			{
				// Fetch Object Store from the Network.
				os = sourceOS.fetchCEObject();
				// The Domain property is fetched because the updating batch is created against the
				// domain.
				os.fetchProperty( "Domain", null );
				Domain d = os.get_Domain();
				ub = UpdatingBatch.createUpdatingBatchInstance( d, RefreshMode.REFRESH );
				
				// Fetch the Connection Definitions folder
				String folderPath = CEPathHelper.connectionDefinitionFolderPath();
				final Folder connectionDefinitionFolder = Factory.Folder.fetchInstance( os, folderPath, null );

				// Create the connection definition document
                doc = Factory.Document.createInstance( os, "CmAcmConnectionDefinition" );
                
                // Populate doc properties
                doc.getProperties().putValue( "DocumentTitle", name );
                // Only the title and the environment type are stored; the other mirrored
                // properties and the content stay unset until save() writes them.
                doc.getProperties().putValue( "CmAcmTargetEnvironmentType", TargetEnvironmentType.DEVELOPMENT.intValue() );

                // File the document in the folder
                final ReferentialContainmentRelationship rcr =
                    connectionDefinitionFolder.file( doc, AutoUniqueName.NOT_AUTO_UNIQUE, name, DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE );

                // COMMIT CREATE DOCUMENT TO THE OBJECT STORE
                ub.add( doc, null );
                // The document and the containment relationship go into the same batch; filing
                // with NOT_AUTO_UNIQUE means an existing entry of the same name makes the update
                // fail with E_NOT_UNIQUE.
                ub.add( rcr, null );
                ub.updateBatch();
			}
			catch( EngineRuntimeException e )
			{
				// A duplicate name maps to A0288E; other repository errors, such as a missing
				// folder, fall through to the outer catch and become A0289E.
				if( e.getExceptionCode() == ExceptionCode.E_NOT_UNIQUE )
				{
					throw ApiBridge.getCaseMgmtExceptionClassBridge().createException( "A0288E.CONNECTION_DEFINITION_ALREADY_EXIST", name );
				}
				else
				{
					throw e;
				}
			}

		    // Returns the two-argument instance, whose in-memory DEVELOPMENT default matches the
		    // stored environment type; the first save() adds the content.
		    return new ConnectionDefinitionDocument( name, doc );
		}
		catch( CaseMgmtException acmEx )
		{
			throw acmEx;
		}
		catch( Exception ex )
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException( "A0289E.CONNECTION_DEFINITION_CREATION_EXCEPTION", ex, new Object[]{ name , ex.getLocalizedMessage() } );
		}
	}

	/**
	 * Reads only CmAcmTargetEnvironmentType from the named document, without parsing content.
	 * Example: with no stored value, the name DEV_ENV_CONNECTION_DEFINITION gives DEVELOPMENT
	 * because the comparison ignores case, and any other name gives PRODUCTION.
	 */
	public static TargetEnvironmentType getTargetEnvironmentType(ObjectStoreReference sourceOS, String name)	
	{
		try
		{
			// Fetch doc by name
			Document doc;
			try
			{
				PropertyFilter pf = new PropertyFilter();
				pf.addIncludeProperty( new FilterElement( null, null, null, "CmAcmTargetEnvironmentType", null ) );
				doc = Factory.Document.fetchInstance( sourceOS.getFetchlessCEObject(), CEPathHelper.connectionDefinitionPathName( name ), pf );
				CaseMgmtLogger.trace( 
						logger,"Fetched connection definition document: " + doc.getObjectReference().getClassIdentity() );
			}
			catch( EngineRuntimeException e )
			{
				if( e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND )
				{
					throw ApiBridge.getCaseMgmtExceptionClassBridge().createException( "A0078E.CONNECTION_DOCUMENT_NOT_FOUND", ErrorCategory.NOT_FOUND, new Object[]{ name } );
				}
				else
				{
					throw e;
				}
			}
			
			// Read environment type
			TargetEnvironmentType targetEnvType = null;
			// The property may be absent from the fetched set or present with a null value; both
			// cases fall through to the name rule.
			if (doc.getProperties().isPropertyPresent("CmAcmTargetEnvironmentType")){
				Integer targetEnvTypeInt = doc.getProperties().getInteger32Value("CmAcmTargetEnvironmentType");
				if (targetEnvTypeInt != null)
					targetEnvType = TargetEnvironmentType.fromIntValue(targetEnvTypeInt);
			}
			
			// Use the stored type if set, otherwise derive it from the name
			if (targetEnvType != null)
				return targetEnvType;
			
			if (name.equalsIgnoreCase("dev_env_connection_definition")){				
				return TargetEnvironmentType.DEVELOPMENT;
			}				
			
			return TargetEnvironmentType.PRODUCTION;						
		}
		catch( CaseMgmtException acmEx )
		{
			// rethrow
			throw acmEx;
		}
		catch( Exception ex )
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException( "A0079E.FETCH_CP_DOC_FAILED", ex, new Object[]{ name , ex.getLocalizedMessage() } );
		}
	}

	/**
	 * Writes the mirrored properties and the ordered content as a new major version. It first
	 * finds or creates the reservation: a RESERVATION document is used as it is, a RELEASED
	 * document skips the lookup and is checked out anew, and any other status asks the document
	 * for its reservation, which may be null and then also leads to a checkout.
	 */
	public void save()
	{
		Document reservation = null;

		if( versionDoc.get_VersionStatus() == VersionStatus.RESERVATION )
		{
			// Current doc is the reservation
			reservation = versionDoc;
		}
		else if( versionDoc.get_VersionStatus() != VersionStatus.RELEASED  )
		{
			// Reservation must exist
			reservation = (Document) versionDoc.get_Reservation();
		}
		
		// Create a new reservation if not existent
		if( reservation == null )
		{
			// Set needed properties on original doc
			setDocProperties( versionDoc );
			
			// Check out the existing doc
			versionDoc.checkout( ReservationType.COLLABORATIVE, null, versionDoc.getClassName(), versionDoc.getProperties() );
			// The checkout passes this document's properties, already updated by setDocProperties,
			// as the reservation's properties; saving with refresh commits the checkout so that
			// get_Reservation can return the new reservation.
			versionDoc.save( RefreshMode.REFRESH );
			
			// Get the reservation
			reservation = (Document) versionDoc.get_Reservation();
		}
		else
		{
			// Set needed properties
			setDocProperties( reservation );
		}

		/**
		 * Transfer contents to the document
		 */
		ContentTransfer ctObject = Factory.ContentTransfer.createInstance();
		// Content is rebuilt from jprops on every save, in the fixed order that orderProperties
		// produces.
		byte [] orderedProperties = orderProperties();
		ByteArrayInputStream baos = new ByteArrayInputStream(orderedProperties);
		
		ContentElementList contentList = reservation.get_ContentElements();
		
		// Set the content name
		ctObject.set_RetrievalName( versionDoc.get_Name() );

		// Add the document stream
	    ctObject.setCaptureSource( baos );
		
		ctObject.set_ContentType( "text/plain" );
		
		// The new element is appended to the reservation's content list; the read paths parse only
		// the first element.
		contentList.add(ctObject);
		
		// Check in
		reservation.checkin( AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION );		
		// This save commits the check-in; the reservation then becomes the new current major
		// version and replaces versionDoc.
		reservation.save( RefreshMode.REFRESH );
		
		// save the ver doc
		versionDoc = reservation;
	}
	
	/**
	 * Writes the four in-memory mirrored values under the same names that
	 * fetchDefinitionFromDocumentHelper reads; integrationType and targetEnvironmentType must be
	 * non-null, since intValue() is called on them.
	 */
	private void setDocProperties( Document doc )
	{
		doc.getProperties().putValue( "CmAcmMashupServerURI", this.mashupServerURI );
		doc.getProperties().putValue( "CmAcmIntegrationType", this.integrationType.intValue() );
		doc.getProperties().putValue( "CmAcmTargetEnvironmentType", this.targetEnvironmentType.intValue());
		doc.getProperties().putValue( "Description", this.description );
	}
	
	/**
	 * Updates only the mirrored document properties on the current document, in place, with no
	 * checkout and no new version; changes held in jprops are not written.
	 */
	public void saveProperties()
	{
		setDocProperties( this.versionDoc );
		this.versionDoc.save( RefreshMode.REFRESH );
	}
	
	/**
	 * Deletes the whole version series, so every version of the definition is removed, not only
	 * the one held here.
	 */
	public void delete()
	{
		// VersionSeries is fetched first, so the series is available even when it was not among
		// the document's loaded properties.
		this.versionDoc.fetchProperties( new String[]{ "VersionSeries" } );
		final VersionSeries vs = this.versionDoc.get_VersionSeries();
		vs.delete();
		vs.save( RefreshMode.REFRESH );
	}
	
	public String getName() {return name;}
	public Id getVersionId() { return versionDoc.get_Id(); }
	/**
	 * Fixed keys map straight to content keys; a missing key returns null, and orderProperties
	 * omits null values. Properties.setProperty throws NullPointerException for a null value.
	 */
	public String getConnectionPoint() { return jprops.getProperty(CONNECTION_POINT); }
	public void setConnectionPoint( String value) { jprops.setProperty(CONNECTION_POINT,value); }
	public String getWebAppId() { return jprops.getProperty(WEB_APP_ID); }
	public void setWebAppId(String value) { jprops.setProperty(WEB_APP_ID,value);}
	public String getHomeSpaceTempateId() { return jprops.getProperty(HOME_SPACE_TEMPLATE_ID); }
	public void setHomeSpaceTempateId(String value) { jprops.setProperty(HOME_SPACE_TEMPLATE_ID,value); }
	public String getCaseSpaceTempateId() { return jprops.getProperty(CASE_SPACE_TEMPLATE_ID); }
	public void setCaseSpaceTempateId(String value) { jprops.setProperty(CASE_SPACE_TEMPLATE_ID,value); }
	public String getStepSpaceTempateId() { return jprops.getProperty(STEP_SPACE_TEMPLATE_ID); }
	public void setStepSpaceTempateId(String value) { jprops.setProperty(STEP_SPACE_TEMPLATE_ID,value); }

	public String getMashupServerURI() { return mashupServerURI; }
	public void setMashupServerURI(String value) { mashupServerURI = value; }
	public String getDescription() { return description; }
	
	public void setDescription(String value) { description = value; } 
	/**
	 * True only for a non-null, non-empty URI; a URI made of a single space still counts as
	 * configured.
	 */
	public boolean isMashupServerConfigured() {
		return mashupServerURI != null && mashupServerURI.length() > 0;
	}

	
	/**
	 * 
	 * @param logicalPageName
	 * @return a physical page ID (may be empty string) or null if a mapping is not found
	 */
	public String getPhysicalPageId( String logicalPageName )
	{
		// The logical name is escaped before the lookup, matching the escaped form
		// setPhysicalPageId stores and that loading restores. Example: the logical name A B looks
		// up the key page.A\ B.
		return jprops.getProperty( PAGE_PREFIX + "." + escapeKeyValue(logicalPageName) );
	}
	
	public void setPhysicalPageId( String logicalPageName, String physicalPageId )
	{
		jprops.setProperty( PAGE_PREFIX + "." + escapeKeyValue(logicalPageName), physicalPageId );
	}

	public void setIntegrationType(IntegrationType value) {integrationType = value; }
	public IntegrationType getIntegrationType() { return this.integrationType; }
	public void setTargetEnvironmentType(TargetEnvironmentType value) {targetEnvironmentType = value; }
	public TargetEnvironmentType getTargetEnvironmentType() { return this.targetEnvironmentType; }

	public void setCM8LibraryName(String value) { jprops.setProperty(CM8_LIBRARY_NAME,value);}
	public String getCM8LibraryName() { return jprops.getProperty(CM8_LIBRARY_NAME); }
	public void setCM8SchemaName(String value) { jprops.setProperty(CM8_SCHEMA_NAME,value);}
	public String getCM8SchemaName() { return jprops.getProperty(CM8_SCHEMA_NAME); }
	public void setCM8HostName(String value) { jprops.setProperty(CM8_HOST_NAME,value);}
	public String getCM8HostName() { return jprops.getProperty(CM8_HOST_NAME); }
	public void setCM8PortNumber(String value) { jprops.setProperty(CM8_PORT_NUMBER,value);}
	public String getCM8PortNumber() { return jprops.getProperty(CM8_PORT_NUMBER); }

	public void removePhysicalPageId( String logicalPageName )
	{
		// Uses the same escaped key form, so the logical name must be given unescaped, as for the
		// getter and the setter.
		jprops.remove( PAGE_PREFIX + "." + escapeKeyValue(logicalPageName) );
	}
	
	/**
	 * 
	 * @param solutionPrefix
	 * @return a external data uri (may be null)
	 */
	public String getExternalDataURI(String solutionPrefix) {
		// The solution prefix is used as given, without escaping; e.g. prefix ABC reads the key
		// ExternalDataURI.ABC and returns null when that key is absent.
		return jprops.getProperty(EXTERNAL_DATA_URI_PREFIX + "." + solutionPrefix);	
	}
	
	public void setExternalDataURI(String solutionPrefix, String uri) {
		jprops.setProperty(EXTERNAL_DATA_URI_PREFIX + "." + solutionPrefix, uri);	
	}
	
	public void setSpaceDeploymentDate( String solutionPrefix, Date date )
    {       
		// A null date is stored as an empty string, which getSpaceDeploymentDate turns back into
		// null.
		String value = formatSpaceDeploymentDateToString( date );
        jprops.setProperty( SPACE_DEPLOYMENT_DATE_PREFIX+ "." + solutionPrefix, value);
    }

	
	public Date getSpaceDeploymentDate( String solutionPrefix ) 
    {
        String date = jprops.getProperty( SPACE_DEPLOYMENT_DATE_PREFIX + "." + solutionPrefix);
        // A missing key and an empty value both yield null; formatSpaceDeploymentStringToDate
        // decides which texts are accepted.
        return formatSpaceDeploymentStringToDate( date );
    }
	
	public void setSolutionProjectArea( Folder solutionFolder )
	{
		// Links the solution folder to this definition's version series rather than to a single
		// version, so fetchDefinitionForSolution later reads whichever version is current; the
		// folder is saved without refresh.
		solutionFolder.getProperties().putValue( "CmAcmProjectArea", versionDoc.get_VersionSeries() );
		solutionFolder.save( RefreshMode.NO_REFRESH );
	}
	
	public void removeSolutionReferences(String solutionPrefix)
	{	
		// Removes the two per-solution keys, then every page key starting with page.<prefix>_;
		// e.g. prefix ABC removes page.ABC_Home but not page.ABCD_Home.
		jprops.remove( EXTERNAL_DATA_URI_PREFIX + "." + solutionPrefix );
		jprops.remove( SPACE_DEPLOYMENT_DATE_PREFIX + "." + solutionPrefix );
		String relatedPagePrefix = PAGE_PREFIX + "." + solutionPrefix + "_";
		List <String> relatedPageKeyList = new ArrayList<String>();
		
		Set<Object> keys = jprops.keySet();
		for( Iterator<Object> i = keys.iterator() ; i.hasNext() ; )
		{
			String key = (String)i.next();
		    if(key.startsWith(relatedPagePrefix))
		    	relatedPageKeyList.add(key);		
		}
		// Keys are collected first and removed afterwards, because removing from jprops while
		// iterating its key set would make the iterator throw ConcurrentModificationException.
		for (String relatedPageKey : relatedPageKeyList)
			jprops.remove(relatedPageKey);
	}
	

	
	public  boolean isCurrentUserAccessGranted(int accessToCompare) {
		// Checks the given access value against the document currently held, which after save() is
		// the newest version.
		return new AuthorizationAnalysis().analysis(versionDoc, accessToCompare);
	}
	
	// The purpose here is to put a backslash in front of "=", " " and ":"
	// so that the keys and values stay valid in the stored properties file.
	private String escapeKeyValue( String key )
	{
		// Each loop puts a backslash before one match and resumes at i+2, just past the matched
		// character that the insert shifted right by one, so that character is not matched again.
		// Example: a=b:c becomes a\=b:c after the first loop and a\=b\:c after the third.
		for( int i = key.indexOf( "=" ); i > 0; i = key.indexOf( "=", i+2) )
		{
			key = key.substring( 0, i) + "\\=" + key.substring( i+1, key.length() );
		}	
		for( int i = key.indexOf( " " ); i > 0; i = key.indexOf( " ", i+2) )
		{
			key = key.substring( 0, i) + "\\ " + key.substring( i+1, key.length() );
		}	
		for( int i = key.indexOf( ":" ); i > 0; i = key.indexOf( ":", i+2) )
		{
			key = key.substring( 0, i) + "\\:" + key.substring( i+1, key.length() );
		}	
		
		return key;
	}
	public Date getLastModified() {
		return versionDoc.get_DateLastModified();
	}
	
	// Cancels the pending checkout of the document
    public void cancelCheckout() {
	    // The cancel is committed by saving the reservation that cancelCheckout returns.
	    Document reservation = (Document) versionDoc.cancelCheckout();
	    reservation.save( RefreshMode.REFRESH );
    }
    /**
     * Builds the content in a fixed order. The fixed keys come first, written unescaped; then
     * page keys grouped by solution prefix, then external data URI keys, then space deployment
     * date keys, all escaped. The lines use "\n" endings and UTF-8 bytes.
     */
    private byte [] orderProperties()  {
    	   	
    	// Lines end in a bare line feed, which Properties.load accepts as a line terminator.
    	String EOL = "\n";
    	StringBuffer sb = new StringBuffer();
    	
	    //Order connection point  properties
		if (getConnectionPoint() != null)
			sb.append(CONNECTION_POINT + "=" + getConnectionPoint() + EOL);
		
		if (getWebAppId() != null)
			sb.append(WEB_APP_ID + "=" + getWebAppId() + EOL);
		
		if (getHomeSpaceTempateId() != null)
			sb.append(HOME_SPACE_TEMPLATE_ID + "=" + getHomeSpaceTempateId() + EOL);

		if (getCaseSpaceTempateId() != null)
			sb.append(CASE_SPACE_TEMPLATE_ID + "=" + getCaseSpaceTempateId() + EOL);

		if (getStepSpaceTempateId() != null)			
			sb.append(STEP_SPACE_TEMPLATE_ID + "=" + getStepSpaceTempateId() + EOL);

		if (getCM8LibraryName() != null)
			sb.append(CM8_LIBRARY_NAME + "=" + getCM8LibraryName() + EOL);

		if (getCM8SchemaName() != null)
			sb.append(CM8_SCHEMA_NAME + "=" + getCM8SchemaName() + EOL);

		if (getCM8HostName() != null)
			sb.append(CM8_HOST_NAME + "=" + getCM8HostName() + EOL);

		if (getCM8PortNumber() != null)
			sb.append(CM8_PORT_NUMBER + "=" + getCM8PortNumber() + EOL);
				
		// Order "page.X.x=", "EDURI.X", and space deployment keys
	    List<String> pageKeys = new ArrayList<String>();
	    // pageSolutionPrefixes keeps distinct prefixes in first-seen order; the output groups the
	    // page keys of each prefix together, but neither the groups nor the keys inside them are
	    // sorted, since the key set iterates in hash order.
	    List<String> pageSolutionPrefixes = new ArrayList<String>();
	    List<String> EDURIKeys = new ArrayList<String>();
	    List<String> spaceDeploymentKeys = new ArrayList<String>();
		
	    // Loop through all properties to gather page, external data URI and space deployment keys.
		Set<Object> keys = jprops.keySet();
		// Keys that are neither fixed names nor start with one of the three prefixes are not
		// written, so they are absent from the saved content.
		for( Iterator<Object> i = keys.iterator() ; i.hasNext() ; )
		{
			String key = (String)i.next();

			// Look for keys "page.<something>"
			if(key.startsWith(PAGE_PREFIX)) {
				// The solution prefix is the text between the first "." and the first "_", or the
				// end of the key when it has no "_". Example: "page.ABC_Home" gives "ABC".
				pageKeys.add(key);
				// Extract solution identification prefix
				int prefixEnd = key.indexOf("_");
				String solPrefix = key.substring(
					key.indexOf(".") + 1,
					prefixEnd < 0 ? key.length() : prefixEnd);

				// Register it if necessary
				if(!pageSolutionPrefixes.contains(solPrefix))
					pageSolutionPrefixes.add(solPrefix);
			}
			
			else if(key.startsWith(EXTERNAL_DATA_URI_PREFIX))
				EDURIKeys.add(key);
			
			else if(key.startsWith(SPACE_DEPLOYMENT_DATE_PREFIX))
                spaceDeploymentKeys.add( key );

		}
		
		// Now write the "page." keys.
		for (Iterator<String> prefixesIt = pageSolutionPrefixes.iterator();  prefixesIt.hasNext();  ) {
			String prefix = prefixesIt.next();
			
			for (Iterator<String> pagesIt = pageKeys.iterator();  pagesIt.hasNext();  ) {
				String page = pagesIt.next();
				// A key joins the group when it starts with page.<prefix>; both the key and its
				// value go through processStringBeforeStoring before being written.
				if (page.startsWith(PAGE_PREFIX + "." + prefix)) {
					String processedPage = processStringBeforeStoring( page );
					String processedValue = processStringBeforeStoring( jprops.getProperty(page) );
					sb.append(processedPage + "=" + processedValue + EOL);
				}
			}
		}
		
		// Now write the external data URI keys.
		for (Iterator<String> EDURIsIt = EDURIKeys.iterator(); EDURIsIt.hasNext(); ) {
			String EDURI = EDURIsIt.next();
			String processedEDURI = processStringBeforeStoring(EDURI);
			String processedValue = processStringBeforeStoring(jprops.getProperty(EDURI));
			sb.append(processedEDURI + "=" + processedValue + EOL);
		}
		
		// Now write the space deployment date properties.
        for (Iterator<String> spaceDeploymentIt = spaceDeploymentKeys.iterator(); spaceDeploymentIt.hasNext(); ) {
            String spaceDeploymentDate = spaceDeploymentIt.next();
            String processedSpaceDeploymentDate = processStringBeforeStoring(spaceDeploymentDate);
            String processedValue = processStringBeforeStoring(jprops.getProperty(spaceDeploymentDate));
            sb.append(processedSpaceDeploymentDate + "=" + processedValue + EOL);
        }
		
		byte [] orderedProperties = null;
		
		try{
			// UTF-8 matches the charset both read paths use; the platform-charset fallback runs
			// only if UTF-8 is reported as unsupported.
			orderedProperties = sb.toString().getBytes("UTF-8");
		}catch(UnsupportedEncodingException e){
			CaseMgmtLogger.error( logger, e.getLocalizedMessage(), e );
			orderedProperties = sb.toString().getBytes();
		}
		
		return orderedProperties;		
    }
    
    /**
     * Backslashes are doubled before escapeKeyValue runs, so the backslashes it inserts are not
     * doubled again. Example: the in-memory key page.A\ B becomes page.A\\\ B in the file, and
     * loading reads it back as page.A\ B, the form that getPhysicalPageId looks up.
     */
    private String processStringBeforeStoring(String key) {  	
    	// need to escape escape character
    	for( int i = key.indexOf( "\\" ); i > 0; i = key.indexOf( "\\", i+2) )
		{
			// The loop resumes at i+2 to step past the backslash pair just written.
			key = key.substring( 0, i) + "\\\\" + key.substring( i+1, key.length() );
		}
    	key = escapeKeyValue(key);
    	return key;
    }
    
	/**
	 * Reads one content key straight from the named document without building an instance,
	 * changing its class or reading its document properties. Errors map as in fetchDefinition by
	 * name: A0078E when missing, A0055E for no content, A0056E for unparsable text and A0079E
	 * otherwise.
	 */
	public static String fetchDefinitionProperty(ObjectStoreReference sourceOS, String connDefName, String propertyName) {
		Document doc = null;
		try {
			try
			{
				doc = Factory.Document.fetchInstance( sourceOS.getFetchlessCEObject(), CEPathHelper.connectionDefinitionPathName( connDefName ), null );
				CaseMgmtLogger.trace( 
						logger,"Fetched connection definition document: " + doc.get_Id());
			}
			catch( EngineRuntimeException e )
			{
				if( e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND )
				{
					throw ApiBridge.getCaseMgmtExceptionClassBridge().createException( "A0078E.CONNECTION_DOCUMENT_NOT_FOUND", ErrorCategory.NOT_FOUND, new Object[]{ connDefName } );
				}
				else
				{
					throw e;
				}
			}
			
			ContentElementList docContentList = doc.get_ContentElements();
			
			Iterator iter = docContentList.iterator();
			//throw our own error in case no content is present
			if(!iter.hasNext()){
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0055E.EMPTY_CONNECTION_DOCUMENT");				
			}			
			ContentTransfer ct = (ContentTransfer) iter.next();
			InputStream stream = ct.accessContentStream();
			Properties jProps = new Properties(); 
			try
			{
				// The content is decoded as UTF-8, matching the bytes that orderProperties writes,
				// and only the first content element is read.
				jProps.load( new InputStreamReader( stream, "UTF-8" ) );
			}
			catch( IOException ioe )
			{
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0056E.INVALID_CONNECTION_DOCUMENT");
			}
			finally
			{
				// The content stream is closed here even when parsing fails; the reader that wraps
				// it is not closed separately.
				stream.close();
			}
			
			return jProps.getProperty(propertyName);
		}
		catch( CaseMgmtException acmEx )
		{
			// rethrow
			throw acmEx;
		}
		catch( Exception ex )
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException( "A0079E.FETCH_CP_DOC_FAILED", ex, new Object[]{ connDefName , ex.getLocalizedMessage() } );
		}
	}
	
	/**
	 * Formats in a fixed UTC zone so the stored text does not depend on the server's default time
	 * zone; a null date gives an empty string.
	 */
	private String formatSpaceDeploymentDateToString( Date date )
    {
		if( date== null )
		{
			return "";
		}
	        
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormatter.setTimeZone( new SimpleTimeZone( 0, "UTC" ) );
        return dateFormatter.format(date);
    }
    
    /**
     * Tries the UTC pattern that formatSpaceDeploymentDateToString writes first, then the default
     * locale's SHORT date with LONG time; text that matches neither returns null instead of
     * throwing.
     */
    private Date formatSpaceDeploymentStringToDate( String value )
    {       
        if( value == null || value.equalsIgnoreCase("") )
        {
        	return null;
        }
        	
    	SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormatter.setTimeZone( new SimpleTimeZone( 0, "UTC" ) );
        
        Date date = null;
        
        try
        {                                       
            date = dateFormatter.parse( value ); 
        }
        catch(ParseException e)
        {
            // Try SHORT date, LONG time format 
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);
            try
            {
                date = dateFormat.parse( value ); 
            }
            catch(ParseException pe)
            {
                // Could not parse date skip it  
                date = null;
            }                  
        }
        
        return date;
    }
    
    /**
     * Reads the version series from the current document; this id is the same for every version,
     * unlike getVersionId, which changes after each save().
     */
    public Id getVersionSeriesId() { return versionDoc.get_VersionSeries().get_Id();}
    
    public Document getDocument() { return this.versionDoc; }

}
