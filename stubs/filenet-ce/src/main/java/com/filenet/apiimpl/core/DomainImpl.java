// Stand-in for the content-engine client API (com.filenet.api): the domain, the connection and the network.
package com.filenet.apiimpl.core;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.filenet.api.core.Connection;
import com.filenet.api.core.Domain;
import com.filenet.api.core.EntireNetwork;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.Property;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;

/** The domain: its object stores and add-ons. */
public class DomainImpl extends IndependentObjectImpl implements Domain {

	DomainImpl() {
		super("Domain");
	}

	/** The domain, by name or id (null: the local domain). */
	static DomainImpl view(Connection connection, String name) {
		Engine.DomainData d = Engine.domain();
		if (name != null && !name.equalsIgnoreCase(d.name) && !name.equalsIgnoreCase(d.id.toString()))
			throw Engine.error(ExceptionCode.E_OBJECT_NOT_FOUND, "Domain", name);
		return view(connection);
	}

	static DomainImpl view(Connection connection) {
		Engine.DomainData d = Engine.domain();
		DomainImpl o = new DomainImpl();
		o.home = d;
		o.connection = connection;
		o.id = d.id;
		synchronized (Engine.class) {
			o.load(d.records.get(d.id));
		}
		return o;
	}

	@Override
	Object computed(String name) {
		switch (name) {
		case "ObjectStores":
			List<IndependentObjectImpl> stores = new ArrayList<>();
			for (Engine.ObjectStoreData data : new ArrayList<>(Engine.domain().stores.values()))
				stores.add(ObjectStoreImpl.view(data, connection));
			return new SubSetImpl(stores);
		case "PEConnectionPoints":
			List<IndependentObjectImpl> points = new ArrayList<>();
			for (String key : new java.util.TreeSet<>(System.getProperties().stringPropertyNames()))
				if (key.matches("filenet\\.pe\\.[^.]+\\..+") && key.endsWith(".objectStoreName")) {
					ConnectionPointImpl cp = new ConnectionPointImpl();
					cp.properties.values.put("Name", key.split("\\.")[2]);
					cp.properties.values.put("Id", new Id(java.util.UUID.nameUUIDFromBytes(key.getBytes()).toString()));
					cp.properties.values.put("IsolatedRegion", new IsolatedRegionImpl());
					points.add(cp);
				}
			return new SubSetImpl(points);
		case "MarkingSets":
			// This is always an empty set here, while the real domain returns the marking sets
			// defined in it.
			return new SubSetImpl(new ArrayList<>());
		default:
			return super.computed(name);
		}
	}

	/** A connection to the server at a URL of this machine (the server is in this JVM). */
	public static class ConnectionImpl implements Connection {
		private final String uri;

		public ConnectionImpl(String uri) {
			this.uri = uri;
			String host;
			try {
				host = URI.create(uri.trim()).getHost();
			} catch (IllegalArgumentException e) {
				throw Engine.error(ExceptionCode.API_UNABLE_TO_USE_CONNECTION, uri);
			}
			// This stub rejects any host that does not resolve to this machine, while the real
			// client accepts the URL of a remote server.
			if (!isLocal(host))
				throw Engine.error(ExceptionCode.API_UNABLE_TO_USE_CONNECTION, uri);
		}

		private static boolean isLocal(String host) {
			if (host == null || host.isEmpty())
				return false;
			try {
				for (InetAddress a : InetAddress.getAllByName(host))
					if (a.isLoopbackAddress() || a.isAnyLocalAddress() || NetworkInterface.getByInetAddress(a) != null)
						return true;
			} catch (Exception e) {
				return false;
			}
			return false;
		}

		public String getURI() {
			return uri;
		}

		public String getConnectionType() {
			return uri.toLowerCase().startsWith("http") ? "SOAP" : "EJB";
		}

		@Override
		public String toString() {
			return uri;
		}
	}

	/** The network: the local domain, its directory and the current user. */
	public static class EntireNetworkImpl extends IndependentObjectImpl implements EntireNetwork {
		EntireNetworkImpl(Connection connection) {
			super("EntireNetwork");
			this.connection = connection;
		}

		@Override
		Object computed(String name) {
			switch (name) {
			case "CurrentUser":
				return Directory.user(connection, Security.currentUserName());
			case "LocalDomain":
				return DomainImpl.view(connection);
			case "AllRealms":
				return new SubSetImpl(Arrays.asList(new Directory.RealmImpl(connection)));
			default:
				return null;
			}
		}

		/**
		 * This does nothing in this stub, and neither do the two fetchProperties methods below,
		 * while the real API reloads the properties from the server.
		 */
		@Override
		public void refresh() {
		}

		@Override
		public void fetchProperties(String[] propertyNames) {
		}

		@Override
		public void fetchProperties(PropertyFilter filter) {
		}

		@Override
		public Property fetchProperty(String propertyName, PropertyFilter filter) {
			return properties.get(propertyName);
		}
	}

	/** A connection point of the process engine: one for each filenet.pe.<name>.objectStoreName setting, in region 1. */
	public static class ConnectionPointImpl extends IndependentObjectImpl implements com.filenet.api.admin.PEConnectionPoint {
		ConnectionPointImpl() {
			super("PEConnectionPoint");
		}
	}

	public static class IsolatedRegionImpl extends IndependentObjectImpl implements com.filenet.api.admin.IsolatedRegion {
		IsolatedRegionImpl() {
			super("IsolatedRegion");
			properties.values.put("IsolatedRegionNumber", 1);
		}
	}
}
