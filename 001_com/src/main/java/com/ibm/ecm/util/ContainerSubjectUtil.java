/*
 * Finds the Subject of a user's container connection. The session holds an outer table whose
 * values are inner tables that map user IDs to connections. The session overload reads both the
 * table and the user ID from session attributes.
 */
package com.ibm.ecm.util;

import com.ibm.ecm.struts.actions.authentication.ContainerLogonAction;

import java.util.Hashtable;

import javax.security.auth.Subject;
import javax.servlet.http.HttpSession;

public final class ContainerSubjectUtil
{

	public static Subject findContainerSubject(
			final HttpSession session
	)
	{
		return findContainerSubject(
				(Hashtable) session.getAttribute(ContainerLogonAction.CONTAINERS),
				(String) session.getAttribute("session_userid"));
	}

	public static Subject findContainerSubject(
			final Hashtable connectionList, final String userId
	)
	{
		// A null or empty outer table returns null without searching.
		if (connectionList != null && connectionList.keys().hasMoreElements())
		{

			// Picks any outer entry whose inner table holds a connection for userId. A null userId
			// throws here, because Hashtable rejects null keys.
			final ContainerConnection connection = (ContainerConnection) connectionList.keySet().stream().filter(k -> {
				final Hashtable conns = (Hashtable) connectionList.get(k);
				final ContainerConnection conn = conns == null ? null
						: (ContainerConnection) conns.get(userId);
				return conn != null;
			}).findAny().map(k -> (((Hashtable) connectionList.get(k)).get(userId))).orElse(null);
			return connection == null ? null : connection.getSubject();

		}
		else
		{
			return null;
		}
	}
}
