// Stand-in for the content-engine client API (com.filenet.api): who the caller is and what he may do.
package com.filenet.apiimpl.core;

import java.security.AccessController;
import java.security.Principal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.constants.AccessRight;
import com.filenet.api.constants.AccessType;
import com.filenet.api.constants.SecurityPrincipalType;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.security.AccessPermission;
import com.filenet.api.util.UserContext;

/**
 * Access rights from the permission list of an object: the rights of the permissions that
 * name the user, one of his groups, #AUTHENTICATED-USERS or (for the owner) #CREATOR-OWNER,
 * less the denied ones. Members of P8Admins have all rights. Rights are reported, not enforced.
 */
final class Security {

	private Security() {
	}

	static final int FULL_CONTROL = all(AccessRight.READ, AccessRight.WRITE, AccessRight.MAJOR_VERSION, AccessRight.LINK, AccessRight.UNLINK,
			AccessRight.MINOR_VERSION, AccessRight.VIEW_CONTENT, AccessRight.CREATE_INSTANCE, AccessRight.CREATE_CHILD,
			AccessRight.CHANGE_STATE, AccessRight.PUBLISH, AccessRight.RESERVED12, AccessRight.RESERVED13, AccessRight.DELETE,
			AccessRight.READ_ACL, AccessRight.WRITE_ACL, AccessRight.WRITE_OWNER);
	static final int READ_ONLY = all(AccessRight.READ, AccessRight.VIEW_CONTENT, AccessRight.READ_ACL);
	static final int CLASS_ALL = FULL_CONTROL;
	static final int OBJECT_STORE_ALL = FULL_CONTROL | all(AccessRight.values()) | 0x800000 | 0x1000000;

	private static int all(AccessRight... rights) {
		int m = 0;
		for (AccessRight r : rights)
			m |= r.getValue();
		return m;
	}

	/** The short name of the signed-in user of this thread; E_NOT_AUTHENTICATED when there is none. */
	static String currentUserName() {
		Subject s = UserContext.get().getSubject();
		if (s == null)
			s = Subject.getSubject(AccessController.getContext());
		if (s != null)
			for (Principal p : s.getPrincipals()) {
				String shortName = Directory.shortName(p.getName());
				return shortName != null ? shortName : p.getName();
			}
		throw Engine.error(ExceptionCode.E_NOT_AUTHENTICATED);
	}

	/** The stored form of a permission. */
	static Engine.Dep permission(String grantee, int mask, int source) {
		Map<String, Object> v = new LinkedHashMap<>();
		v.put("GranteeName", grantee);
		v.put("AccessType", AccessType.ALLOW.getValue());
		v.put("AccessMask", mask);
		v.put("InheritableDepth", 0);
		v.put("PermissionSource", source);
		return new Engine.Dep("AccessPermission", v);
	}

	/** The default instance permissions of the class, with #CREATOR-OWNER replaced by the creator. */
	static AccessPermissionList defaultPermissions(IndependentObjectImpl o, String user) {
		Engine.Record c = Metadata.classRecord(o.home, o.className);
		AccessPermissionList l = new SubListImpl();
		Object defaults = c == null ? null : c.values.get("DefaultInstancePermissions");
		if (defaults == null)
			defaults = java.util.Arrays.asList(permission("#CREATOR-OWNER", FULL_CONTROL, 0), permission("#AUTHENTICATED-USERS", READ_ONLY, 0));
		for (Object d : (List<?>) defaults) {
			AccessPermission ap = (AccessPermission) Engine.attach(d, o.connection);
			if ("#CREATOR-OWNER".equalsIgnoreCase(ap.get_GranteeName()))
				ap.set_GranteeName(user);
			ap.getProperties().putValue("PermissionSource", 1);
			l.add(ap);
		}
		return l;
	}

	static Integer accessAllowed(IndependentObjectImpl o) {
		String user = currentUserName();
		if (Directory.groupsOf(user).contains("P8Admins"))
			return OBJECT_STORE_ALL;
		Object perms = o.properties.getObjectValue("Permissions");
		if (!(perms instanceof List))
			return OBJECT_STORE_ALL;
		Set<String> names = Directory.identities(user);
		boolean owner = user.equalsIgnoreCase(String.valueOf(o.properties.values.get("Owner")));
		int allow = owner ? all(AccessRight.READ_ACL, AccessRight.WRITE_ACL, AccessRight.WRITE_OWNER) : 0, deny = 0;
		for (Object p : (List<?>) perms) {
			AccessPermission ap = (AccessPermission) p;
			String grantee = ap.get_GranteeName() == null ? "" : ap.get_GranteeName().toLowerCase();
			if (!names.contains(grantee) && !(owner && grantee.equals("#creator-owner")))
				continue;
			int mask = ap.get_AccessMask() == null ? 0 : ap.get_AccessMask();
			if (ap.get_AccessType() == AccessType.DENY)
				deny |= mask;
			else
				allow |= mask;
		}
		return allow & ~deny;
	}

	/** The type of a grantee as stored in a permission. */
	static Integer granteeType(String grantee) {
		if (grantee == null)
			return SecurityPrincipalType.UNKNOWN.getValue();
		if (grantee.startsWith("#"))
			return grantee.equalsIgnoreCase("#CREATOR-OWNER") ? SecurityPrincipalType.USER.getValue() : SecurityPrincipalType.GROUP.getValue();
		if (Directory.isUser(grantee))
			return SecurityPrincipalType.USER.getValue();
		return Directory.isGroup(grantee) ? SecurityPrincipalType.GROUP.getValue() : SecurityPrincipalType.UNKNOWN.getValue();
	}
}
