/* Stand-in for the process-engine client API (filenet.vw.api): a user's engine preferences; save() stores the changes. */
package filenet.vw.api;

import java.util.Locale;

public class VWUserInfo {
	private final PEServer.User user;
	private String email, proxy;
	private int flags;
	private Locale locale;

	VWUserInfo(PEServer.User user) {
		this.user = user;
		synchronized (PEServer.class) { email = user.email; proxy = user.proxy; flags = user.notificationFlags; locale = user.locale; }
	}

	public String getName() { return user.name; }
	public VWParticipant getNamePx() { return user.px(); }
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
	public Object getFieldValue(String name) { return user.fields.getFieldValue(name); }

	public void save() {
		synchronized (PEServer.class) { user.email = email; user.proxy = proxy; user.notificationFlags = flags; user.locale = locale; }
	}
}
