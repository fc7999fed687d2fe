package com.ibm.ecm.jaxrs;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;

import com.ibm.ecm.configuration.GlobalConfigHelper;

/**
 * The context of the request the current thread serves: the request itself, its tenant and the
 * user's administrative role in it. Registered as a request listener of the web application, it
 * binds each request to the thread that serves it; outside a request the context is empty (no
 * request, no tenant, no administrative role).
 * <p>
 * The roles come from the application server's security roles of the user: "devops",
 * "globalAdmin" and "tenantAdmin".
 */
public class NavigatorContext implements ServletRequestListener {

	/**
	 * The user's role in the tenant.
	 */
	public enum UserRole {
		/** An ordinary user. */
		USER,
		/** An administrator of the tenant. */
		ADMIN,
		/** An operator of the service, above the tenants. */
		DEVOPS
	}

	static final String ROLE_DEVOPS = "devops"; //$NON-NLS-1$
	static final String ROLE_GLOBAL_ADMIN = "globalAdmin"; //$NON-NLS-1$
	static final String ROLE_TENANT_ADMIN = "tenantAdmin"; //$NON-NLS-1$
	static final String DRAFT_PARAMETER = "draft"; //$NON-NLS-1$

	private static final ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<HttpServletRequest>();

	private final HttpServletRequest request;

	/**
	 * The listener instance created by the servlet container.
	 */
	public NavigatorContext() {
		this(null);
	}

	private NavigatorContext(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * The context of the current thread's request.
	 */
	public static NavigatorContext instance() {
		return new NavigatorContext(currentRequest.get());
	}

	@Override
	public void requestInitialized(ServletRequestEvent event) {
		ServletRequest servletRequest = event.getServletRequest();
		if (servletRequest instanceof HttpServletRequest) {
			currentRequest.set((HttpServletRequest) servletRequest);
		}
	}

	@Override
	public void requestDestroyed(ServletRequestEvent event) {
		currentRequest.remove();
	}

	/**
	 * The request, or null outside a request.
	 */
	public HttpServletRequest request() {
		return request;
	}

	/**
	 * The tenant of the request; "" without tenants or outside a request.
	 */
	public String tenantId() {
		if (request == null)
			return ""; //$NON-NLS-1$
		try {
			String tenantId = GlobalConfigHelper.getTenantId(request);
			return tenantId == null ? "" : tenantId; //$NON-NLS-1$
		} catch (Exception e) {
			return ""; //$NON-NLS-1$
		}
	}

	/**
	 * Whether the request asks for the draft of a desktop (request parameter "draft" = "true").
	 */
	public boolean isDraftDesktop() {
		return request != null && Boolean.parseBoolean(request.getParameter(DRAFT_PARAMETER));
	}

	/**
	 * Whether the user may administer the configuration outside any tenant.
	 */
	public boolean globalAdminAccessAuthorized() {
		return request != null && (request.isUserInRole(ROLE_GLOBAL_ADMIN) || request.isUserInRole(ROLE_DEVOPS));
	}

	/**
	 * Whether the user may administer the request's tenant.
	 */
	public boolean tenantAdminAccessAuthorized() {
		return request != null && (request.isUserInRole(ROLE_TENANT_ADMIN) || globalAdminAccessAuthorized());
	}

	/**
	 * The user's role in the tenant.
	 */
	public UserRole tenantUserRole() {
		if (request != null && request.isUserInRole(ROLE_DEVOPS))
			return UserRole.DEVOPS;
		if (tenantAdminAccessAuthorized())
			return UserRole.ADMIN;
		return UserRole.USER;
	}
}
