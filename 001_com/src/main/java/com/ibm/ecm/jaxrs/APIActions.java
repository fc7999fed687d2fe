/*
 * JAX-RS resource that maps REST paths for administration, plugins, documents, folders and
 * connections onto one Actions object. Every endpoint takes the same two steps. It hands the
 * injected UriInfo, ServletContext and ServletConfig to Actions through setData. It then returns
 * the Response from the matching Actions method, passing on the servlet request, the response and
 * any path parameters. No endpoint inspects or changes that result. RestAPIApplication registers
 * the class through getClasses, so under the default JAX-RS lifecycle each request gets a fresh
 * instance and a fresh Actions.
 */
package com.ibm.ecm.jaxrs;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Root path, so each method's path is relative to where the JAX-RS application is mounted.
 */
@Path("/")
public class APIActions {
	
	/**
	 * Filled in by the JAX-RS runtime after the constructor runs, so they are still null when the
	 * actions field initializer executes.
	 */
	@Context private UriInfo uriInfo;
	@Context private ServletContext servletContext;
	@Context private ServletConfig servletConfig;
	
	/**
	 * Built at construction time without any context, so each endpoint calls setData before
	 * delegating to give Actions the injected objects.
	 */
	private Actions actions = new Actions();

	/**
	 * HTTP Method: GET
	 * HTTP URL: /admin/SSOLogoutPluginMenuConfig
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	@GET
	@Path("/admin/SSOLogoutPluginMenuConfig")
	public Response ssoLogoutPluginMenuConfig(@Context HttpServletRequest request, @Context HttpServletResponse response) throws IOException{
		// Must come before the delegated call in every endpoint; a new endpoint needs the same two
		// steps.
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.ssoLogoutPluginMenuConfig(request, response);
	}
	
	/**
	 * This GET and the POST below share one path, and the HTTP method alone decides whether the
	 * notify URL is read or written.
	 */
	@GET
	@Path("/admin/configuration/sync/notifyUrl")
	public Response getSyncNotifyUrlResponse(@Context HttpServletRequest request, @Context HttpServletResponse response) throws IOException{
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.getSyncNotifyUrlResponse(request, response);
	}
	
	@POST
	@Path("/admin/configuration/sync/notifyUrl")
	public Response setSyncNotifyUrlResponse(@Context HttpServletRequest request, @Context HttpServletResponse response) throws IOException{
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.setSyncNotifyUrlResponse(request, response);
	}
	
	/**
	 * Read, write and delete of these additional settings share one path and are split by GET,
	 * POST and DELETE.
	 */
	@GET
	@Path("/admin/configuration/viewoneconfig/default/virtual/additionalSettings")
	public Response getDaejaSettings(@Context HttpServletRequest request, @Context HttpServletResponse response) throws IOException{
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.getDaejaSettings(request, response);
	}
	
	@POST
	@Path("/admin/configuration/viewoneconfig/default/virtual/additionalSettings")
	public Response setDaejaVirtualadditionalSettings(@Context HttpServletRequest request, @Context HttpServletResponse response) throws IOException{
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.setDaejaVirtualadditionalSettings(request, response);
	}
	
	/**
	 * {id} and {property} each match exactly one path segment, so a value that contains a slash
	 * does not match this template.
	 */
	@POST
	@Path("/admin/configuration/viewOne/{id}/{property}")
	public Response setViewOneConfig(@Context HttpServletRequest request, @Context HttpServletResponse response,
			@PathParam("id") String id, @PathParam("property") String property) throws IOException{
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.setViewOneConfig(request, response, id, property);
	}
	
	@GET
	@Path("/admin/configuration/viewOne/{id}/{property}")
	public Response getViewOneConfig(@Context HttpServletRequest request, @Context HttpServletResponse response,
			@PathParam("id") String id, @PathParam("property") String property) throws IOException{
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.getViewOneConfig(request, response, id, property);
	}
	
	@DELETE
	@Path("/admin/configuration/viewOne/{id}/{property}")
	public Response deleteViewOneConfig(@Context HttpServletRequest request, @Context HttpServletResponse response,
			@PathParam("id") String id, @PathParam("property") String property) throws IOException{
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.deleteViewOneConfig(request, response, id, property);
	}
	
	@DELETE
	@Path("/admin/configuration/viewoneconfig/default/virtual/additionalSettings")
	public Response deleteDaejaVirtualadditionalSettings(@Context HttpServletRequest request, @Context HttpServletResponse response) throws IOException{
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.deleteDaejaVirtualadditionalSettings(request, response);
	}
	
	/**
	 * A POST to .../default/adminUsers goes to addAdminUsers, not here, because JAX-RS prefers the
	 * path with more literal characters, and the fixed adminUsers segment beats {property}. The
	 * same holds for GET and DELETE. PUT exists only on the adminUsers path.
	 */
	@POST
	@Path("/admin/configuration/settings/default/{property}")
	public Response updateSettingsConfig(@Context HttpServletRequest request, @Context HttpServletResponse response,
			@PathParam("property") String property) throws IOException{
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.updateSettingsConfig(request, response, property);
	}
	
	/**
	 * Deletes a setting by name; the property segment is passed to Actions unchanged.
	 */
	@DELETE
	@Path("/admin/configuration/settings/default/{property}")
	public Response deleteSettingsConfig(@Context HttpServletRequest request, @Context HttpServletResponse response,
			@PathParam("property") String property) throws IOException{
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.deleteSettingsConfig(request, response, property);
	}
	
	@GET
	@Path("/admin/configuration/settings/default/{property}")
	public Response getSettingsConfig(@Context HttpServletRequest request, @Context HttpServletResponse response,
			@PathParam("property") String property) throws IOException{
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.getSettingsConfig(request, response, property);
	}
	
	/**
	 * Declared after the {property} methods, but adminUsers requests are routed here by
	 * literal-path precedence, not by declaration order.
	 */
	@POST
	@Path("/admin/configuration/settings/default/adminUsers")
	public Response addAdminUsers(@Context HttpServletRequest request, @Context HttpServletResponse response) throws IOException{
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.addAdminUsers(request, response);
	}
	
	@GET
	@Path("/admin/configuration/settings/default/adminUsers")
	public Response getAdminUsers(@Context HttpServletRequest request, @Context HttpServletResponse response) throws IOException{
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.getAdminUsers(request, response);
	}
	
	@DELETE
	@Path("/admin/configuration/settings/default/adminUsers")
	public Response deleteAdminUsers(@Context HttpServletRequest request, @Context HttpServletResponse response) throws IOException{
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.deleteAdminUsers(request, response);
	}
	
	@PUT
	@Path("/admin/configuration/settings/default/adminUsers")
	public Response updateAdminUsers(@Context HttpServletRequest request, @Context HttpServletResponse response) throws IOException{
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.updateAdminUsers(request, response);
	}
	
	@POST
	@Path("/admin/p8/domainAddon/")
	public Response addP8AddonDomain(@Context HttpServletRequest request, @Context HttpServletResponse response) throws IOException{
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.addP8AddonDomain(request, response);
	}
	
	@POST
	@Path("/admin/p8/repository/")
	public Response addP8Repository(@Context HttpServletRequest request, @Context HttpServletResponse response) throws IOException{
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.addP8Repository(request, response);
	}
	
	/**
	 * Declares no checked exception, so the Actions method it calls cannot throw one either;
	 * failures come back in the Response or as unchecked exceptions.
	 */
	@DELETE
	@Path("/admin/p8/repository/{id}")
	public Response deleteP8Repository(@Context HttpServletRequest request, @Context HttpServletResponse response,
			@PathParam("id") String repositoryId){
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.deleteP8Repository(request, response, repositoryId);
	}
	
	@GET
	@Path("/admin/p8/repository/{id}")
	public Response getP8Repository(@Context HttpServletRequest request, @Context HttpServletResponse response,
			@PathParam("id") String repositoryId){
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.getP8Repository(request, response, repositoryId);
	}
	
	/**
	 * Declares Exception, so any checked exception from Actions reaches the JAX-RS runtime without
	 * being handled here.
	 */
	@POST
	@Path("/admin/desktop/")
	public Response addDesktop(@Context HttpServletRequest request, @Context HttpServletResponse response) throws Exception{
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.addDesktop(request, response);
	}
	
	@GET
	@Path("/admin/desktop/{id}")
	public Response getDesktop(@Context HttpServletRequest request, @Context HttpServletResponse response,
			@PathParam("id") String desktopId) throws Exception{
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.getDesktop(request, response, desktopId);
	}
	
	@DELETE
	@Path("/admin/desktop/{id}")
	public Response deleteDesktop(@Context HttpServletRequest request, @Context HttpServletResponse response,
			@PathParam("id") String desktopId) throws Exception{
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.deleteDesktop(request, response, desktopId);
	}
	
	/**
	 * The two getPlugin overloads are routed by path, not by Java overloading: this one serves
	 * /admin/plugin/, and the one below takes an id segment.
	 */
	@GET
	@Path("/admin/plugin/")
	public Response getPlugin(@Context HttpServletRequest request, @Context HttpServletResponse response){
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.getPlugin(request, response);
	}
	
	/**
	 * Upload has its own path, apart from the POST on /admin/plugin/ that addPlugin handles.
	 */
	@POST
	@Path("/admin/uploadPlugin/")
	public Response uploadPlugin(@Context HttpServletRequest request, @Context HttpServletResponse response){
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.uploadPlugin(request, response);
	}
	
	@GET
	@Path("/admin/plugin/{id}")
	public Response getPlugin(@Context HttpServletRequest request, @Context HttpServletResponse response,
			@PathParam("id") String plugin){
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.getPlugin(request, response, plugin);
	}
	
	/**
	 * Shares /admin/plugin/ with the parameterless getPlugin; POST is routed here and GET there.
	 */
	@POST
	@Path("/admin/plugin/")
	public Response addPlugin(@Context HttpServletRequest request, @Context HttpServletResponse response){
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.addPlugin(request, response);
	}
	
	@DELETE
	@Path("/admin/plugin/{id}")
	public Response deletePlugin(@Context HttpServletRequest request, @Context HttpServletResponse response,
			@PathParam("id") String pluginId){
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.deletePlugin(request, response, pluginId);
	}
	
	/**
	 * Lies outside /admin; the plugin id and the action id both come from the path and are passed
	 * in that order.
	 */
	@POST
	@Path("/plugin/{pluginId}/{actionId}")
	public Response invokePluginService(@Context HttpServletRequest request, @Context HttpServletResponse response,
			@PathParam("pluginId") String pluginId, @PathParam("actionId") String actionId){
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.invokePluginService(request, response, pluginId, actionId);
	}
	
	/**
	 * The only endpoint that declares ServletException, which it lets propagate from addDocument.
	 */
	@POST
	@Path("/p8/document/")
	public Response addDocument(@Context HttpServletRequest request, @Context HttpServletResponse response) throws ServletException{
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.addDocument(request, response);
	}
	
	@DELETE
	@Path("/p8/document/{docid}")
	public Response deleteDocumentById(@Context HttpServletRequest request, @Context HttpServletResponse response,
			@PathParam("docid") String docId){
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.deleteDocumentById(request, response, docId);
	}
	
	/**
	 * A document's content and its attributes use separate paths, so one docid can be fetched
	 * either way.
	 */
	@GET
	@Path("/p8/document/content/{docid}")
	public Response getDocumentContentById(@Context HttpServletRequest request, @Context HttpServletResponse response,
			@PathParam("docid") String docId){
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.getDocumentContentById(request, response, docId);
	}
	
	@GET
	@Path("/p8/document/attributes/{docid}")
	public Response getDocumentAttributesById(@Context HttpServletRequest request, @Context HttpServletResponse response,
			@PathParam("docid") String docId){
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.getDocumentAttributesById(request, response, docId);
	}
	
	@POST
	@Path("/p8/folder")
	public Response addFolder(@Context HttpServletRequest request, @Context HttpServletResponse response){
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.addFolder(request, response);
	}
	
	/**
	 * The attributes path has an extra attributes segment that the DELETE path below lacks, so GET
	 * and DELETE on one folder use different URLs.
	 */
	@GET
	@Path("/p8/folder/attributes/{folderid}")
	public Response getFolderAttributesById(@Context HttpServletRequest request, @Context HttpServletResponse response,
			@PathParam("folderid") String folderid){
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.getFolderAttributesById(request, response, folderid);
	}
	
	@DELETE
	@Path("/p8/folder/{folderid}")
	public Response deleteFolderById(@Context HttpServletRequest request, @Context HttpServletResponse response,
			@PathParam("folderid") String folderid){
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.deleteFolderById(request, response, folderid);
	}

	/**
	 * Adding and updating a connection share this path and differ only by POST versus PUT; the
	 * Actions methods called here end in Response, unlike these endpoint names.
	 */
	@POST
	@Path("/admin/configuration/connections")
	public Response addConnection(@Context HttpServletRequest request, @Context HttpServletResponse response){
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.addConnectionResponse(request, response);
	}
	
	@PUT
	@Path("/admin/configuration/connections")
	public Response updateConnection(@Context HttpServletRequest request, @Context HttpServletResponse response){
		actions.setData(uriInfo, servletContext, servletConfig);
		return actions.updateConnectionResponse(request, response);
	}

}
