package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMSearchResults;
import com.ibm.ecm.configuration.FavoriteConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.UserConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ListFavoritesMediator;
import com.ibm.ecm.mediator.cm.CMSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CMListFavoritesAction extends CMBaseAction
{ 

	/**
	 * Implement this method to create the mediator
	 */
	protected BaseMediator createMediator( HttpServletRequest request )
	{
		CMSearchResultsMediator searchResultsMediator = new CMSearchResultsMediator(request, getResources(request), request.getLocale() );
		searchResultsMediator.setConnection( this.getConnection(request) );
		return searchResultsMediator;
	}

	/**
	 * Implement this method to execute the request
	 */
	public void executeAction( HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		final String METHOD_NAME = "executeAction";
		
		Logger.logEntry(this, METHOD_NAME, request);
		
		//force content read to UTF-8
		if ( request.getCharacterEncoding() == null )
		{
			request.setCharacterEncoding ("UTF-8");
		}
		
		// Get the mediator object
		CMSearchResultsMediator searchResultsMediator = (CMSearchResultsMediator) getMediator(request);
		
		Logger.logDebug(this, METHOD_NAME, request, "get datastore");
		
		DKDatastoreICM dsICM = getDataStore(request);
		Logger.logDebug(this, METHOD_NAME, request, "gott datastore");
		
		synchronized(dsICM)
		{
			try
			{
				CMConnection connection = this.getConnection(request);
				// Parse parameters
				//
				//			Get the current os id
				String osId = request.getParameter("repositoryId");

				// Instantiate the search results objects
				//
				CMSearchResults wcSearchResults = new CMSearchResults(request, connection );
				
				Map<String, UserConfig> userConfigs = getConfiguration(request);
				Collection<FavoriteConfig> favoriteList = new ArrayList<FavoriteConfig>();
				
				//loop through the configurations for each user
				for(UserConfig userConfig : userConfigs.values())
				{
					//loop through the list of favorites for each configuration
					for(FavoriteConfig favoriteConfig : userConfig.getFavoriteList())
					{
						//if favorite matches current repository, add it to the list
						if(favoriteConfig.getRepositoryId().equals(osId.trim()))
						{
							favoriteList.add(favoriteConfig);
						}
					}
				}
				
				//if list contains more then 1 favorite, need to sort the favorites
				if(favoriteList.size() > 1)
				{
					favoriteList = sortFavorites(favoriteList);
				}
				
				//create a vector for the favorites to be retrieved and added to
				Vector<CMItem> resultsVector = new Vector<CMItem>();
				for(FavoriteConfig favoriteConfig : favoriteList)
				{
					String pid = favoriteConfig.getItemId();
					Logger.logDebug(this, METHOD_NAME, request, "Request Parameter: documentID = " + pid);
					
					if (!validateParam(pid))
					{
						searchResultsMediator.addError("error.parm.null", "docid");
						setRequestHasErrors(request, true);
					}
					
					// Retrieve the item first to see if it exists
					CMItem item = null;
					DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dsICM.datastoreDef();
					
					try
					{
						item = retrieveItem(request,dsICM, pid);
						// If we didn't find anything
						if (!item.isRetrieved())
						item = null;
					}
					catch (Throwable e)
					{
						// An exception was thrown, so continue as normal
						Logger.logError(this, METHOD_NAME, request, e);
						item = null;
					}
					// if the item isn't retrieved, then show an error
					if (item == null)
					{
						// Record the error and skip this favorite
						searchResultsMediator.addError("listFavorites.items.notfound");
						setRequestHasErrors(request, true);
						continue;
					}
					
					String itemTypeName = item.getEntityName();
					DKComponentTypeDefICM itemType = (DKComponentTypeDefICM) dsDefICM.retrieveEntity(itemTypeName);
					searchResultsMediator.setItemType(itemType);
					
					// get reference attributes that user can search on
					com.ibm.mm.sdk.common.dkCollection referenceAttributes = itemType.listAttrGroups(99);
					searchResultsMediator.setReferenceAttributes(referenceAttributes);
					
					DKSequentialCollection compTypes = (DKSequentialCollection)itemType.listSubEntities();
					searchResultsMediator.setChildComponents(compTypes);
					
					WCDateFormat formats = WCDateFormat.getDefaultDateFormats(request);
					searchResultsMediator.setDateFormats(formats);
					
					if (item != null)
					{
						resultsVector.add(item);
					}
					
					if (!pid.equals("/"))
					{
						DKPidICM pidICM = new DKPidICM(pid);
						if (!pidICM.getVersionNumber().equals("0"))
						searchResultsMediator.setShowVersions(true);
						
						DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(connection.getDatastore());
		
						dkRetrieveOptions.baseAttributes(true);
						dkRetrieveOptions.basePropertyCheckedOutDetails(true);
						dkRetrieveOptions.childListOneLevel(true);
						dkRetrieveOptions.childAttributes(true);
		
						CMItem cmItem = connection.retrieveItem(pid, request, dkRetrieveOptions);
						
						Hashtable<String,Object[]> attrNameValuePairs = new Hashtable<String,Object[]>();
						dkIterator iter = compTypes.createIterator();
						
						while (iter.more())
						{
							DKComponentTypeDefICM compType = (DKComponentTypeDefICM) iter.next();
							Logger.logDebug(this, METHOD_NAME, request, "     - " + compType.getName() + ":  " + compType.getDescription());
		
							CMItem[] childComponentInstances = cmItem.getAttrItems(compType.getName());
							if (childComponentInstances != null && childComponentInstances.length > 0)
							{
								String attrNames[] = childComponentInstances[0].getAttrNames();
								for (int z = 0; z < attrNames.length; z++)
								{
									String attrName = attrNames[z];
									short attrType = childComponentInstances[0].getAttrType(attrName);
		
									String childAttrName = compType.getName() + "@$" + attrName;
									Logger.logDebug(this, METHOD_NAME, request, "     - add " + childAttrName);
		
									Object[] childAttrValues = new Object[childComponentInstances.length];
									for (int j = 0; j < childComponentInstances.length; j++) // loop on child components
									{
										// reference attribute
										if (attrType == 48)
										{
											try
											{
												CMItem[] items = childComponentInstances[j].getAttrItems(attrName);
												if (items.length > 0)
												{
													for (int ri=0; ri < items.length; ri++)
													{
														CMItem refItem = items[ri];
														childAttrValues[j] = refItem.getPidString();
														break;
													}
												}
											}
											catch (Throwable t)
											{
												childAttrValues[j] = ""; // represents null reference
											}
										}
										else
										{
											childAttrValues[j] = childComponentInstances[j].getAttrValues()[z];
										}
									}
									if (childAttrValues != null)
									{
										attrNameValuePairs.put(childAttrName, childAttrValues);
										Logger.logDebug(this, METHOD_NAME, request, "     - added " + childAttrName);
									}
								}
							}
						}
						searchResultsMediator.setAttrNameValuePairs(attrNameValuePairs);
					}
				}
				
				wcSearchResults.newResults(resultsVector, true, false, false);
				// update the mediator results list
				searchResultsMediator.setSearchResults(wcSearchResults);
				
			}
			catch (Exception e)
			{
				this.logFDC(request, response, null, METHOD_NAME);
				Logger.logError(this, METHOD_NAME, request, e);
				
				String favoriteAction = request.getParameter("action");
				if(favoriteAction != null && favoriteAction.equalsIgnoreCase("favorite"))
				{
					searchResultsMediator.addError("error.exception.favoriteNotFound");
				}
				else 
				{
					searchResultsMediator.addError( "error.exception.general", e.getMessage() );
				}
				
				setRequestHasErrors(request, true);
			}
			finally
			{
				writeJSONMediator(request,response);
			}
		}
		
		Logger.logExit(this, METHOD_NAME, request);
		
	}

	/*
	 * Sort the list of favorites in the following order:
	 * 	1. teamspace
	 * 	2. folder
	 * 	3. search
	 * 	4. document
	 * 
	 * Favorites are sorted within each group.
	 */
	private Collection<FavoriteConfig> sortFavorites(Collection<FavoriteConfig> favoriteList)
	{
		Collection<FavoriteConfig> resultList = new ArrayList<FavoriteConfig>();
		
		//add all "teamspace" favorites
		resultList.addAll(findFavoritesByType(favoriteList, "teamspace"));
		
		//add all "folder" favorites
		resultList.addAll(findFavoritesByType(favoriteList, "folder"));
	
		//add all "search" favorites
		resultList.addAll(findFavoritesByType(favoriteList, "search"));
		
		//add all "document" favorites
		resultList.addAll(findFavoritesByType(favoriteList, "document"));
		
		return resultList;
	}

	/*
	 * This method will pull all favorites of the specified type out and sort them
	 * in a new collection
	 */
	private Collection<FavoriteConfig> findFavoritesByType(Collection<FavoriteConfig> favoriteList, String type)
	{
		Collection<FavoriteConfig> resultList = new ArrayList<FavoriteConfig>();
		for(FavoriteConfig favorite : favoriteList)
		{
			if(favorite.getType() != null && favorite.getType().equals(type))
			{
				resultList.add(favorite);
			}
		}
		
		Collections.sort((ArrayList) resultList);
		
		return resultList;
	}

	private Map<String, UserConfig> getConfiguration(HttpServletRequest request) throws Exception
	{
		final String METHOD_NAME = "getConfiguration";
		Logger.logEntry(this, METHOD_NAME, request);
		
		String appName = request.getParameter("application");
		String userIds = request.getParameter("userid");
		String[] ids = userIds.split(",");
		//create a LinkedHashMap to preserve the initial order of the user ids.
		Map<String, UserConfig> userConfigs = new LinkedHashMap<String, UserConfig>();
		try
		{
			//loop through list of users and put them in the map
			for(String id : ids)
			{
				id = id.toLowerCase(Locale.ENGLISH);
				if(userConfigs.get(id) == null)
				{
					userConfigs.put(id, GlobalConfigHelper.getConfigInterface(request).getUserConfig(appName, id));
				}
			}
		}
		catch ( Exception e )
		{
			ListFavoritesMediator listFavoritesMediator = (ListFavoritesMediator)getMediator(request);
			listFavoritesMediator.addError("desktop.configError");
			Logger.logError(this, "getConfiguration", request, e);
		}
		Logger.logExit(this, METHOD_NAME, request);
		return userConfigs;
	}	

	protected boolean validateRequest( HttpServletRequest request, HttpServletResponse response )
	{
		final String METHOD_NAME = "validateRequest";
		
		Logger.logEntry(this, METHOD_NAME, request);
		
		BaseMediator baseMediator = getMediator(request);
		
		// Check the request parameter once to extract the command name
		String appName = request.getParameter("application");
		String desktopName = request.getParameter("desktop");
		String userName = request.getParameter("userid");
		String action = request.getParameter("action");
		String id = request.getParameter("id");

		String osId = request.getParameter("repositoryId");
		
		Logger.logDebug(this, METHOD_NAME, request, "Request Parameter: app name = " + appName );
		Logger.logDebug(this, METHOD_NAME, request, "Request Parameter: desktop name = " + desktopName );
		Logger.logDebug(this, METHOD_NAME, request, "Request Parameter: user id = " + userName );
		Logger.logDebug(this, METHOD_NAME, request, "Request Parameter: action = " + action );
		Logger.logDebug(this, METHOD_NAME, request, "Request Parameter: id = " + id );
		Logger.logDebug(this, METHOD_NAME, request, "Request Parameter: os id = " + osId );
		//		The user id and repository id are mandatory
		if ( userName == null || userName.trim().length() == 0 || osId == null || osId.trim().length() == 0)
		{
			baseMediator.addError("error.parm.null", "userid", "repositoryId");
			setRequestHasErrors(request, true);
		}
			
		Logger.logExit(this, METHOD_NAME, request);
		
		return !getRequestHasErrors(request);
	}
	
	protected void logFDC(HttpServletRequest request, HttpServletResponse response,	Object params, String prefix)
	{}
	
	protected boolean validateParam( String value )
	{
		return value != null && value.trim().length() > 0 && !value.equals("null");
	}

	/**
	 * Retrieve an Item by pid. Then return the item that has the PID, perform
	 * the necessary queries
	 * 
	 * @return the item with the pid PID
	 * @throws Exception
	 */
	public CMItem retrieveItem(HttpServletRequest request,DKDatastoreICM dsICM, String pid) throws Exception
	{
		final String METHOD_NAME = "retrieveItem";
		
		Logger.logEntry(this, METHOD_NAME, request);
		
		DKDDO ddoItem = null;
		CMItem item = null; // the item
		if (pid.equals("/"))
		{
			if (this.getRootFolderId() != null)
			{
				pid = this.getRootFolderId();
				ddoItem = dsICM.createDDOFromPID(pid);
			}
			else
			{
				ddoItem = dsICM.getRootFolder();
			}
		}
		else
		{
			ddoItem = dsICM.createDDOFromPID(pid);
		}
		
		CMConnection connection = this.getConnection(request);
		item = new CMItem(request,connection, ddoItem,"");
		item.setItemState(1); // retrieved verb (retrieved
		// attributes)
		WCDateFormat formats = WCDateFormat.getDefaultDateFormats(request);
		item.setDateFormats(formats);

		item.getAttrName(); // a touch to hydrate the item
		item.getAttrValues(); // a touch to hydrate the item
		
		Logger.logDebug(this, METHOD_NAME, request, "item with pid " + item.getPidString() + " retrieve");
		Logger.logExit(this, METHOD_NAME, request);
		return item;
	}

}
