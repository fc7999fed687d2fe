/* Stand-in for the process-engine client API (filenet.vw.api): a user's engine preferences; save() stores the changes. */
package filenet.vw.api;

import java.util.Locale;

public class VWUserInfo {
	private final PEServer.User u;
	private String email, proxy;
	private int flags;
	private Locale locale;

	VWUserInfo(PEServer.User u) {
		this.u = u;
		synchronized (PEServer.class) { email = u.email; proxy = u.proxy; flags = u.notificationFlags; locale = u.locale; }
	}

	public String getName() { return u.name; }
	public VWParticipant getNamePx() { return u.px(); }
	public String getEMailAddress() { return email; }
	public void setEMailAddress(String v) { email = v; }
	public int getNotificationFlags() { return flags; }
	public void setNotificationFlags(int v) { flags = v; }
	public Locale getPreferredLocale() { return locale; }
	public void setPreferredLocale(Locale v) { locale = v; }
	public VWParticipant getProxyUserNamePx() { return proxy == null || proxy.length() == 0 ? null : new VWParticipant(proxy); }

	public void setProxyUserName(String v) {
		if (v != null && v.length() > 0 && PEServer.user(v) == null) throw new VWException("vw.api.UserNotFound", "Unknown user " + v);
		proxy = v;
	}

	/** A user attribute such as F_WebApp. */
	public Object getFieldValue(String name) { return u.fields.getFieldValue(name); }

	public void save() {
		synchronized (PEServer.class) { u.email = email; u.proxy = proxy; u.notificationFlags = flags; u.locale = locale; }
	}
}
