package com.ibm.casemgmt.intgimpl;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.ActiveMarkingList;
import com.filenet.api.collection.PropertyDescriptionList;
import com.filenet.api.constants.AccessType;
import com.filenet.api.constants.PropertyState;
import com.filenet.api.constants.SecurityProxyType;
import com.filenet.api.constants.SpecialPrincipal;
import com.filenet.api.core.Annotation;
import com.filenet.api.core.Containable;
import com.filenet.api.core.Document;
import com.filenet.api.core.Domain;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.Link;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.core.RepositoryObject;
import com.filenet.api.core.VersionSeries;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.meta.PropertyDescriptionObject;
import com.filenet.api.property.Properties;
import com.filenet.api.property.Property;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.security.AccessPermission;
import com.filenet.api.security.ActiveMarking;
import com.filenet.api.security.Marking;
import com.filenet.api.security.SecurityPolicy;
import com.filenet.api.security.SecurityPrincipal;
import com.ibm.casemgmt.intgimpl.designos.AccessToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * <p>
 * Utility for testing a Subject or AccessToken for required access to a
 * target object.
 * 
 * <p>
 * This class follows full security proxies of the target object, applies the
 * object's ACL, owner, active markings, and the relevant Object Store and
 * Domain ACLs.
 * 
 */
public class AuthorizationAnalysis {
    private IndependentObject obj;
    private IndependentObject effectiveObj;
    private ObjectStore store;
    private Domain domain;
    private int access; // calculated rights
    private int storeAccess; // Object Store rights; may be 0 if obj is Domain
    private int domainAccess; // Domain rights
    private AccessToken token;

    /**
     * Matched against grantee names only when calcAccess is given a creator-owner name.
     */
    private static final String CREATOR_OWNER = SpecialPrincipal.CREATOR_OWNER.getValue();

    /**
     * Constructs an AuthorizationAnalysis object. The value of
     * {@link #getObject} is <code>null</code> until it is set in
     * {@link #setObject( IndependentObject obj )}.
     * 
     */
    public AuthorizationAnalysis() {
        token = null;
    }

    /**
     * Constructs an AuthorizationAnalysis object using the specified
     * SecurityPrincipal. The value of {@link #getObject} is <code>null</code>
     * until it is set in {@link #setObject( IndependentObject obj )}.
     * 
     * @param prin
     *        the SecurityPrincipal to test
     */
    public AuthorizationAnalysis(SecurityPrincipal prin) {
        setAccessToken(new AccessToken(prin));
    }

    /**
     * Constructs an AuthorizationAnalysis object using the specified object and
     * SecurityPrincipal.
     * 
     * @param obj
     *        the object to test
     * @param prin
     *        the SecurityPrincipal to test
     */
    public AuthorizationAnalysis(IndependentObject obj, SecurityPrincipal prin) {
        setObject(obj);
        setAccessToken(new AccessToken(prin));
    }

    /**
     * Constructs an AuthorizationAnalysis object using the specified object and
     * AccessToken.
     * 
     * @param obj
     *        the object to test
     * @param token
     *        the AccessToken to test, which <code>null</code> accepted
     */
    public AuthorizationAnalysis(IndependentObject obj, AccessToken token) {
        setObject(obj);
        setAccessToken(token);
    }

    /**
     * Gets the current access token for this AuthorizationAnalysis object.
     * 
     * @return the current AccessToken
     */
    public AccessToken getAccessToken() {
        return token;
    }

    /**
     * Sets the current access token for this AuthorizationAnalysis object.
     * 
     * @param token
     *        the AccessToken to test
     */
    public void setAccessToken(AccessToken token) {
        this.token = token;
    }

    /**
     * Gets the current object for this AuthorizationAnalysis object.
     * 
     * @return the current IndependentObject
     */
    public IndependentObject getObject() {
        return obj;
    }

    /**
     * Sets the current object for this AuthorizationAnalysis object. Note that
     * this does not immediately perform any analysis.
     * 
     * @param obj
     *        the IndependentObject to test
     */
    public void setObject(IndependentObject obj) {
        this.obj = obj;
    }

    public String[] getAccessTokenPrincipals() {
        return token.getTokenPrincipals();
    }

    public int getAccessTokenSize() {
        return token.getTokenSize();
    }

    /**
     * Sets the object and conducts authorization analysis on it.
     * 
     * @param obj
     *        the object to test
     * @param accessToCompare
     *        the requested access, which typically is specified as integer
     *        values of AccessRight constants
     * @return <code>true</code> if all the requested rights are supported
     *         according to the AccessToken for this AuthorizationAnalysis
     */
    public boolean analysis(IndependentObject obj, int accessToCompare) {
        setObject(obj);
        return analysis(accessToCompare);
    }

    /**
     * Conducts authorization analysis.
     * 
     * <P>
     * Applies the SecurityPrincipals in the AccessToken to the security
     * settings of the current object, following full security proxies and
     * taking owner rights, active markings, Object Store and Domain ACLs into
     * account. Without an AccessToken, the access allowed reported by the
     * object itself is used.
     * 
     * @param accessToCompare
     *        the requested access, which typically is specified as integer
     *        values of AccessRight constants
     * @return <code>true</code> if all the requested rights are supported
     *         according to the AccessToken for this AuthorizationAnalysis
     */
    public boolean analysis(int accessToCompare) {
		// Without a token, the server's access-allowed value for the current caller is the answer.
		// Every later step calls token.isInToken, so it needs a token.
		if (token == null && obj instanceof IndependentlyPersistableObject) {
			int accessAllowed = ((IndependentlyPersistableObject) obj).getAccessAllowed();
			return (accessAllowed & accessToCompare) == accessToCompare;
		}

        AccessPermissionList effAcl;
        String effPrefix = "Object";
        ActiveMarkingList effMarks = null;
        String effOwner = null;
        boolean domainAclFound = false;

        domain = null;
        store = null;
        obj.refresh();
        if (obj instanceof RepositoryObject) {
            store = ((RepositoryObject) obj).getObjectStore();
            store.refresh();
            domain = store.get_Domain();
        }

        if (obj instanceof VersionSeries) {
            VersionSeries versionSeries = (VersionSeries) obj;
            // Replaces the field itself, so getObject() returns the current version after
            // analysis, not the VersionSeries.
            obj = (IndependentObject) versionSeries.get_CurrentVersion();
            obj.refresh();
            effPrefix = "Current version";
        }

        // obj keeps the object as requested, while effectiveObj moves along the proxy chain.
        // Comparing the two shows whether a proxy was followed.
        effectiveObj = obj;
        if (obj instanceof Containable) {
            adjustForFullProxy();
            if (obj != effectiveObj) {
                effPrefix = "Full proxy";
            }
        } else if (obj instanceof ReferentialContainmentRelationship) {
            adjustForFullProxy();
            if (obj != effectiveObj) {
                effPrefix = "RCR Folder";
            }
        }

        if (effectiveObj instanceof Containable) {
            Containable containable = (Containable) effectiveObj;
            effMarks = containable.get_ActiveMarkings();
            effAcl = containable.get_Permissions();
            effOwner = containable.get_Owner();
        } else if (effectiveObj instanceof ClassDefinition) {
            ClassDefinition classDefinition = (ClassDefinition) effectiveObj;
            effAcl = classDefinition.get_Permissions();
        } else if (effectiveObj instanceof ObjectStore) {
            store = (ObjectStore) effectiveObj;
            domain = store.get_Domain();
            effAcl = store.get_Permissions();
        } else if (effectiveObj instanceof Domain) {
            domain = (Domain) effectiveObj;
            effAcl = domain.get_Permissions();
            // Marks the Domain ACL as read, so it isn't fetched again below.
            domainAclFound = (effAcl != null && effAcl.size() > 0);
        } else if (effectiveObj instanceof Annotation) {
            Annotation annotation = (Annotation) effectiveObj;
            effAcl = annotation.get_Permissions();
            effOwner = annotation.get_Owner();
        } else if (effectiveObj instanceof SecurityPolicy) {
            SecurityPolicy securityPolicy = (SecurityPolicy) effectiveObj;
            effAcl = securityPolicy.get_Permissions();
            effMarks = securityPolicy.get_ActiveMarkings();
            effOwner = securityPolicy.get_Owner();
        } else if (effectiveObj instanceof Link) {
            Link link = (Link) effectiveObj;
            effAcl = link.get_Permissions();
            effMarks = link.get_ActiveMarkings();
            effOwner = link.get_Owner();
        } else {
            // Unknown object type
            return false;
        }

        ObjectStore effStore = store;
        if (obj != effectiveObj && effectiveObj instanceof RepositoryObject) {
            ObjectStore os = ((RepositoryObject) effectiveObj).getObjectStore();
            if (!os.equals(effStore)) {
                effStore = os;
                effStore.refresh();
            }
        }
        // These are reset on every call, because one instance can run several analyses.
        domainAccess = 0;
        storeAccess = 0;
        access = 0; // initial value
        if (effectiveObj instanceof Domain) {
            // Directly calculate Domain; it applies to nothing else.
            if (effAcl != null && effAcl.size() > 0) {
                access = calcAccess(effAcl, 0, effPrefix);
                domainAccess = access;
                domainAclFound = true;
            }
        } else {
            if (effAcl != null) {
                access = calcAccess(effAcl, 0, effPrefix);
            }
        }

        if (effOwner != null) {
            // Owner rights are added after the ACL, so an ACL deny doesn't remove them. Only the
            // marking, Domain and Object Store steps below can.
            access = ownerRights(access, effOwner, effPrefix);
        } else {
            if (effectiveObj instanceof RepositoryObject) {

            }
        }
        // A Domain ACL the user can't read is treated as not found. Any other engine error is
        // rethrown.
        if (domain != null && !domainAclFound) {
            try {
                domain.fetchProperty("Permissions", null);
                AccessPermissionList domainAcl = domain.get_Permissions();
                if (domainAcl != null && domainAcl.size() > 0) {
                    domainAccess = calcAccess(domainAcl, 0, "Domain");
                    domainAclFound = true;
                }
            } catch (EngineRuntimeException ere) {
                // Allowed if not accessible to the user
                if (ere.getExceptionCode() != ExceptionCode.E_ACCESS_DENIED) {
                    throw ere;
                }
            }
        }

        // Bit 1 is assumed so the check near the end doesn't strip every right. A Domain target
        // has nothing else to evaluate, so it is denied.
        if (!domainAclFound) {
            // Without a readable Domain ACL, assume basic domain access.
            domainAccess = 1;
            if (effectiveObj instanceof Domain) {
                return false;
            }
        }

        if (effectiveObj instanceof RepositoryObject) {
            // These rights come only from the Object Store ACL below.
            if ((access & 285212672) != 0) {
                access = removeRights(access, 285212672);
            }

            effStore.fetchProperty("Permissions", null);
            AccessPermissionList storeAcl = effStore.get_Permissions();
            storeAccess = calcAccess(storeAcl, 0, "Object Store");

            // For example, store bit 0x1000000 adds 524289 to access whatever the object ACL said.
            if ((storeAccess & 0x1000000) != 0) {
                access = addRights(access, 524289);
            }
            if ((storeAccess & 0x10000000) != 0) {
                access = addRights(access, 268435456);
            }
        }

        if (effectiveObj instanceof Domain) {
            domainAccess = access;
            domain = (Domain) effectiveObj;
        } else if (effectiveObj instanceof ObjectStore) {
            // An Object Store target also gets rights derived from its Domain rights.
            access = osRightsFromDomain(access, domainAccess);
            storeAccess = access;
        }

        // Uses obj, which is the current version for a VersionSeries, not the proxy target.
        if (obj instanceof Document) {
            Document doc = (Document) obj;
            // A reserved document where either bit of 0x44 is held gains 65536.
            if (doc.get_IsReserved() && (access & 0x44) != 0) {

                access = addRights(access, 65536);
            }
        }

        // Markings run after the owner and reservation steps, so a constraint mask can also remove
        // the rights those steps added. n counts from 1.
        if (effMarks != null && !effMarks.isEmpty()) {
            int n = 1;
            for (Iterator mit = effMarks.iterator(); mit.hasNext(); n++) {
                ActiveMarking am = (ActiveMarking) mit.next();
                access = calcMarkingAccess(am, access, n);
            }
        }

        // Without domain bit 1, every right is removed, unless the Domain itself is the target.
        if ((domainAccess & 1) == 0 && !(effectiveObj instanceof Domain)) {
            access = removeRights(access, access);
        }
        if (store != null) {
            boolean isRepositoryObject = effectiveObj instanceof RepositoryObject;
            // For repository objects, a missing Object Store bit 0x100000 removes everything. Each
            // of the three checks after it removes only its own fixed set.
            if ((storeAccess & 0x100000) == 0 && isRepositoryObject) {
                access = removeRights(access, access);
            }
            if ((storeAccess & 0x400000) == 0 && isRepositoryObject) {
                access = removeRights(access, 286000198);
            }
            if ((storeAccess & 0x200000) == 0 && isRepositoryObject) {
                access = removeRights(access, 784);
            }
            if ((storeAccess & 0x800000) == 0 && isRepositoryObject) {
                access = removeRights(access, 65568);
            }
        }
        if (effectiveObj instanceof RepositoryObject) {
            int mask = -999416;
            if ((access & mask) != 0) {
                access = removeRights(access, mask);
            }
        }
        // Every requested bit must be present, so a request of 0 always passes.
        return (access & accessToCompare) == accessToCompare;
    }

    private int addRights(int oldAccess, int addedAccess) {
        int newAccess = oldAccess | addedAccess;
        return newAccess;
    }

    private int removeRights(int oldAccess, int removedAccess) {
        int newAccess = oldAccess & ~removedAccess;
        return newAccess;
    }

    private int ownerRights(int access, String owner, String prefix) {
        // If the owner name is in the token, 917505 is added regardless of the ACL.
        if (token.isInToken(owner)) {
            access = addRights(access, 917505);
        }
        return access;
    }

    /**
     * Each domain bit maps to a fixed set of Object Store bits. For example, domain bit 2 adds
     * 393218.
     */
    private int osRightsFromDomain(int storeAccess, int domainAccess) {
        if ((domainAccess & 1) != 0) {
            storeAccess = addRights(storeAccess, 131073);
        }
        if ((domainAccess & 2) != 0) {
            storeAccess = addRights(storeAccess, 393218);
        }
        if ((domainAccess & 0x10000) != 0) {
            storeAccess = addRights(storeAccess, 65536);
        }
        return storeAccess;
    }

    /**
     * Follows full security proxies from effectiveObj, hop by hop. It stops when the class has no
     * full-proxy property, when every proxy property is empty, or when a property is in a state
     * other than value, reference or no value. If several proxy properties are set, the first in
     * property-description order wins.
     */
    private void adjustForFullProxy() {
        PropertyFilter pf = new PropertyFilter();
        pf.addIncludeProperty(1, null, Boolean.FALSE, "PropertyDescriptions", null);
        for (;;) {

            ClassDescription effectiveCd = effectiveObj.get_ClassDescription();
            effectiveCd.fetchProperties(pf);
            PropertyDescriptionList pdl = effectiveCd.get_PropertyDescriptions();

            boolean hasFullProxies = false;
            PropertyFilter proxyPf = new PropertyFilter();
            ArrayList<String> propNames = new ArrayList<String>();
            for (Iterator pit = pdl.iterator(); pit.hasNext();) {
                PropertyDescription pd = (PropertyDescription) pit.next();
                if (pd instanceof PropertyDescriptionObject) {
                    if (((PropertyDescriptionObject) pd).get_SecurityProxyType() == SecurityProxyType.FULL) {
                        hasFullProxies = true;
                        String fpp = pd.get_SymbolicName();
                        proxyPf.addIncludeProperty(0, null, null, fpp, null);
                        propNames.add(fpp);
                    }
                }
            }
            if (!hasFullProxies)
                return;
            effectiveObj.fetchProperties(proxyPf);
            Properties props = effectiveObj.getProperties();
            IndependentObject proxy = null;
            for (int i = 0; i < propNames.size() && proxy == null; i++) {
                String propName = propNames.get(i);
                Property p = props.get(propName);
                PropertyState ps = p.getState();
                // Both a fetched value and an unfetched object reference count as a proxy. The
                // refresh below loads the proxy's properties.
                if (ps == PropertyState.VALUE || ps == PropertyState.REFERENCE) {
                    if (proxy != null)
                        throw new IllegalStateException(); // Duplicate
                    proxy = (IndependentObject) p.getObjectValue();
                } else if (ps == PropertyState.NO_VALUE) {
                    // continue
                } else
                    return;
            }
            if (proxy == null)
                return;
            effectiveObj = proxy;
            effectiveObj.refresh();
        }
    }

    private int calcAccess(AccessPermissionList acl, int priorAccess, String desc) {
        return calcAccess(acl, priorAccess, desc, null);
    }

    /**
     * Entries are sorted and then applied in order, with allow ORing bits in and deny clearing
     * them. A later entry therefore overrides an earlier one for the same bits. The bits already
     * in priorAccess are subject to the same overrides.
     */
    private int calcAccess(AccessPermissionList acl, int priorAccess, String desc, String creatorOwner) {
        boolean isCreatorOwner = creatorOwner != null && token.isInToken(creatorOwner);
        int access = priorAccess;
        int len = acl.size();
        int i;
        ACE[] sortedAcl = new ACE[len];
        int n = 0;
        for (Iterator it = acl.iterator(); it.hasNext();) {
            AccessPermission ap = (AccessPermission) it.next();
            sortedAcl[n++] = new ACE(ap);
        }
        Arrays.sort(sortedAcl);
        for (i = 0; i < len; i++) {
            String grantee = sortedAcl[i].grantee;
            AccessPermission ap = sortedAcl[i].ap;
            boolean isAllow = (ap.get_AccessType() == AccessType.ALLOW);
            if (token.isInToken(grantee) || (isCreatorOwner && grantee.equals(CREATOR_OWNER))) {
                // Entries with an inheritable depth of -2 or lower are skipped here.
                if (ap.get_InheritableDepth().intValue() > -2) {
                    if (isAllow) {
                        access |= ap.get_AccessMask().intValue();
                    } else {
                        access &= ~ap.get_AccessMask().intValue();
                    }
                }
            }
        }
        return access;
    }

    private int calcMarkingAccess(ActiveMarking am, int access, int n) {
        Marking mark = am.get_Marking();
        AccessPermissionList markAcl = mark.get_Permissions();
        int markAccess = calcAccess(markAcl, 0, "Marking #" + n);
        // The marking's constraint mask is removed unless the marking ACL grants the token bit
        // 0x8000000.
        if ((markAccess & 0x8000000) == 0) {
            access = removeRights(access, mark.get_ConstraintMask());
        }
        return access;
    }

    /**
     * Wraps an ACL entry for sorting, with the grantee name read once.
     */
    private static class ACE implements Comparable {

        AccessPermission ap;
        String grantee;

        ACE(AccessPermission ap) {
            this.ap = ap;
            this.grantee = ap.get_GranteeName();
        }

        /**
         * Sorts by permission source in descending order, with source 1 ranked as 0. Entries from
         * higher sources are applied first, so the lowest sources are applied last and win. Within
         * a source, the lower AccessType value is applied first. Grantee name only makes the order
         * stable.
         */
        public int compareTo(Object other) {
            ACE ace2 = (ACE) other;

            // Permission source 1 is ranked like source 0; higher sources sort first
            int s1 = ap.get_PermissionSource().getValue();
            if (s1 == 1)
                s1 = 0;
            int s2 = ace2.ap.get_PermissionSource().getValue();
            if (s2 == 1)
                s2 = 0;
            int s = s2 - s1;
            if (s != 0)
                return s;

            int t = ap.get_AccessType().getValue() - ace2.ap.get_AccessType().getValue();
            if (t != 0)
                return t;

            return grantee.compareTo(ace2.grantee);
        }

        public boolean equals(Object other) {
            if (other == null || !(other instanceof ACE))
                throw new IllegalArgumentException();
            ACE ace2 = (ACE) other;

            int s1 = ap.get_PermissionSource().getValue();
            if (s1 == 1)
                s1 = 0;
            int s2 = ace2.ap.get_PermissionSource().getValue();
            if (s2 == 1)
                s2 = 0;
            int s = s2 - s1;
            if (s != 0)
                return false;

            int t = ap.get_AccessType().getValue() - ace2.ap.get_AccessType().getValue();
            if (t != 0)
                return false;

            return grantee.equals(ace2.grantee);
        }

        public int hashCode() {
            return ap.hashCode();
        }
    }

}
