/*
 * Answers a favorites listing request with a JSON search result that holds the stored favorite
 * items of one repository. executeAction reads the per-user configurations for the comma-separated
 * user ids through getConfiguration and keeps the favorites whose repository id matches
 * repositoryId. It orders them by type through sortFavorites and findFavoritesByType, resolves
 * each favorite's item id to a repository object, and places those objects in the search-results
 * mediator made by createMediator. validateRequest requires the userid and repositoryId parameters
 * to be non-blank. Whether the listing succeeds or fails, the mediator is written as the JSON
 * response.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.core.IndependentlyPersistableObject;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.FavoriteConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.UserConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ListFavoritesMediator;
import com.ibm.ecm.mediator.p8.P8SearchResultsMediator;
import com.ibm.ecm.search.p8.P8SearchResultsBean;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns all the items the user has saved as favorites.
 */
public class P8ListFavoritesAction extends P8BaseAction {
    // Create the mediator and update it
    @Override
	protected BaseMediator createMediator( HttpServletRequest request ) {
		// The mediator is built over the request's P8 connection, the same connection
		// executeAction later uses to fetch each favorite item.
		P8Connection connection = getConnection(request);
		P8SearchResultsMediator searchResultsMediator = new P8SearchResultsMediator( request, getResources( request ), request.getLocale(), connection );

		return searchResultsMediator;
	}

    public void executeAction(HttpServletRequest request,
                              HttpServletResponse response) throws Exception {
        String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);

        // The encoding must be set before any parameter is read, or the container decodes the
        // parameters with its default; an encoding already supplied with the request is left
        // alone.
        if ( request.getCharacterEncoding() == null ) {
            request.setCharacterEncoding( "UTF-8" );
        }

        P8SearchResultsMediator searchResultsMediator = (P8SearchResultsMediator)getMediator(request);

        P8Connection connection = getConnection(request);
        try{
            //Get all the favorites in the related repository
            String osId = request.getParameter("repositoryId");
            // User ids that differ only in letter case share one configuration, so favorites are
            // not collected twice for them.
            Map<String, UserConfig> userConfigs = getConfiguration(request);
            Collection<FavoriteConfig> favoriteList = new ArrayList<FavoriteConfig>();
            for (UserConfig userConfig : userConfigs.values()){
                for (FavoriteConfig favoriteConfig : userConfig.getFavoriteList()){
                    // Only the request value is trimmed: a parameter ' os1 ' matches a favorite
                    // stored as 'os1', but a favorite stored as ' os1' never matches.
                    if (favoriteConfig.getRepositoryId().equals(osId.trim())) {
                        favoriteList.add(favoriteConfig);
                    }
                }
            }
            
            // A single favorite skips sorting, so it is kept even when its type is not one of the
            // four types that sortFavorites keeps.
            if(favoriteList.size() > 1){
                favoriteList = sortFavorites(favoriteList);
            }
                                 
            ArrayList<IndependentlyPersistableObject> hits = new ArrayList<IndependentlyPersistableObject>();
            for(FavoriteConfig favoriteConfig : favoriteList){
                // Lookups run one by one in the sorted order; if any lookup throws, no partial
                // list is returned and the catch block reports the error instead.
                IndependentlyPersistableObject object = P8Util.getPersistableObject(request, connection, favoriteConfig.getItemId());
                hits.add(object);
            }
            P8SearchResultsBean searchResultsBean = new P8SearchResultsBean(request);
            searchResultsBean.setHits(hits);

            Logger.logDebug( this, methodName, request, " number of favorite found -->  [Vector = "+hits.size()+"] [SearchResults Bean = "+searchResultsBean.size()+"]");
                
            searchResultsMediator.setPageSize(pageSize);
            searchResultsMediator.setSearchResultsBean(searchResultsBean);
        } catch (Exception e) {
        	// A request whose action parameter is 'favorite', in any letter case, gets the
        	// specific not-found message; any other failure reports the general error with the
        	// exception text.
        	String favoriteAction = request.getParameter("action");
            logFDC(request, response, null, methodName);

            Logger.logError(this, methodName, request, e);
            if (favoriteAction != null && favoriteAction.equalsIgnoreCase("favorite")) {
            	searchResultsMediator.addError("error.exception.favoriteNotFound");
            } else {
                searchResultsMediator.addError("error.exception.general",  e.getMessage());
            }
            // Sets the same request error flag that validateRequest reads for its result.
            setRequestHasErrors(request, true);
                
        } finally {
            // update the response
            writeJSONMediator(request, response);
        }
        Logger.logExit(this, methodName, request);
    }

	/**
	 * Orders favorites as teamspaces, then folders, searches and documents, each group sorted
	 * separately. Favorites of any other type, or with no type, are left out: favorites typed
	 * document, other and folder come back as folder, document.
	 */
	private Collection<FavoriteConfig> sortFavorites (Collection<FavoriteConfig> favoriteList){
        Collection<FavoriteConfig> resultList = new ArrayList<FavoriteConfig>();
        resultList.addAll(findFavoritesByType(favoriteList, "teamspace"));
        resultList.addAll(findFavoritesByType(favoriteList, "folder"));
        resultList.addAll(findFavoritesByType(favoriteList, "search"));
        resultList.addAll(findFavoritesByType(favoriteList, "document"));
        
        return resultList;
    }
    
    private Collection<FavoriteConfig> findFavoritesByType (Collection<FavoriteConfig> favoriteList, String type){
        Collection<FavoriteConfig> resultList = new ArrayList<FavoriteConfig>();
        for (FavoriteConfig favorite : favoriteList){
            if (favorite.getType() != null && favorite.getType().equals(type)){
                resultList.add(favorite);
            }
        }
        // The cast holds because resultList is created as an ArrayList just above; the sort uses
        // FavoriteConfig's natural ordering, so FavoriteConfig must be Comparable.
        Collections.sort((ArrayList<FavoriteConfig>)resultList);
        
        return resultList;
    }
    
	/**
	 * Loads one UserConfig per distinct user id in the userid parameter, keyed by the lower-cased
	 * id in first-seen order: 'Bob,alice,BOB' gives the entries bob and alice. A missing userid
	 * parameter makes split throw before the try. A configuration failure inside the loop is
	 * reported, and the entries loaded so far are returned.
	 */
	private Map<String, UserConfig> getConfiguration(HttpServletRequest request) throws Exception {
		String methodName = "getConfiguration";
		Logger.logEntry(this, methodName, request);
		
		// read request parms
		String appName = request.getParameter("application");
		String userIds = request.getParameter("userid");
		String[] ids = userIds.split(",");
		Map<String, UserConfig> userConfigs = new LinkedHashMap<String, UserConfig>();
		try {
    		// get the config interface
    		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
    		// get the user config
			for (String id : ids) {
				// Locale.ENGLISH keeps lower-casing independent of the server's default locale,
				// since some locales map letters such as 'I' differently.
				id = id.toLowerCase(Locale.ENGLISH);
				if (userConfigs.get(id) == null)
					userConfigs.put(id, configInterface.getUserConfig(appName, id));
			}
		} catch (Exception e) {
			ListFavoritesMediator listFavoritesMediator = (ListFavoritesMediator) getMediator(request);
			listFavoritesMediator.addError("desktop.configError");
			Logger.logError(this, "getConfiguration", request, e);
		}
		Logger.logExit(this, methodName, request);
		return userConfigs;
	}

   protected boolean validateRequest(HttpServletRequest request,
                                      HttpServletResponse response) {
		String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);

		getResources(request);
		BaseMediator baseMediator = getMediator(request);

		// read request parms
		String appName = request.getParameter("application");
		String desktopName = request.getParameter("desktop");
		String userName = request.getParameter("userid");
		String action = request.getParameter("action");
		String id = request.getParameter("id");
		String osId = request.getParameter("repositoryId");

		// debug parms
		Logger.logDebug(this, methodName, request, "Request Parameter: app name = " + appName);
		Logger.logDebug(this, methodName, request, "Request Parameter: desktop name = " + desktopName);
		Logger.logDebug(this, methodName, request, "Request Parameter: user id = " + userName);
		Logger.logDebug(this, methodName, request, "Request Parameter: action = " + action);
		Logger.logDebug(this, methodName, request, "Request Parameter: id = " + id);
		Logger.logDebug(this, methodName, request, "Request Parameter: os id = " + osId);

		// validate parms
		if (userName == null || userName.trim().length() == 0 || osId == null || osId.trim().length() == 0 ) {
			baseMediator.addError("error.parm.null", "userid", "repositoryId");
			setRequestHasErrors(request, true);
		}

		Logger.logExit(this, methodName, request);
		// The result also reflects any error flag already set on the request before this check.
		return !getRequestHasErrors(request);
	}

	protected void logFDC(HttpServletRequest request,
                          HttpServletResponse response,
                          Object params, 
                          String methodName) {
		// no data to log yet
	}
	
    private static Collator getCollator( Locale locale ) {
		Collator localCollator = null;
    	if ( locale == null ) {
			localCollator = Collator.getInstance();
		} else { 
			localCollator = Collator.getInstance(locale);
		}
        return localCollator;
    }
}
