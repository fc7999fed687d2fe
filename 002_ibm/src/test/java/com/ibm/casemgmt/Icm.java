package com.ibm.casemgmt;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.admin.PropertyDefinition;
import com.filenet.api.collection.ContentElementList;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.AutoUniqueName;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.DefineSecurityParentage;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.CustomObject;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.util.Id;
import com.filenet.api.util.UserContext;
import com.ibm.casemgmt.api.admin.ConnectionDefinition;
import com.ibm.casemgmt.api.context.CaseMgmtContext;
import com.ibm.casemgmt.api.context.SimpleP8ConnectionCache;
import com.ibm.casemgmt.api.context.SimpleVWSessionCache;
import com.ibm.casemgmt.api.objectref.DomainReference;
import com.ibm.casemgmt.api.objectref.FolderReference;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.deploy.SolutionDeployer;
import com.ibm.casemgmt.intgimpl.jaxb.JAXBSingleton;
import com.ibm.casemgmt.intgimpl.targetos.SolutionDeploymentFolder;
import com.ibm.xmlns.prod.ecm.acm.sdf.CaseTypeType;
import com.ibm.xmlns.prod.ecm.acm.sdf.CaseTypesType;
import com.ibm.xmlns.prod.ecm.acm.sdf.ContentType;
import com.ibm.xmlns.prod.ecm.acm.sdf.EnumTaskLaunchMode;
import com.ibm.xmlns.prod.ecm.acm.sdf.ObjectFactory;
import com.ibm.xmlns.prod.ecm.acm.sdf.PropertyDefinitionsType;
import com.ibm.xmlns.prod.ecm.acm.sdf.SolutionType;
import com.ibm.xmlns.prod.ecm.acm.sdf.TaskType;
import com.ibm.xmlns.prod.ecm.acm.sdf.TasksType;
import com.ibm.xmlns.prod.ecm.acm.sdf.ViewType;
import com.ibm.xmlns.prod.ecm.acm.sdf.ViewsType;

import filenet.vw.api.VWSystemConfiguration;
import filenet.vw.api.VWWorkflowCollectionDefinition;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyStringDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.EnumCardinality;
import org.oasis_open.docs.ns.cmis.core._200908.EnumPropertyType;
import org.oasis_open.docs.ns.cmis.core._200908.EnumUpdatability;

/**
 * Test fixture: p8admin signed in to the content-engine stand-in with a case management context on
 * the calling thread, over the case management system the stand-in holds in the design (OS1) and
 * target (TARGET) object stores (its connection definition CD of connection point CP1, whose region
 * belongs to TARGET, and the solution Claims deployed there); and solutions deployed to TARGET
 * through the project's SolutionDeployer.
 */
public final class Icm {
	public static final String URI = "http://localhost:9080/wsi/FNCEWS40MTOM";
	/** The connection definition of the development environment (connection point CP1). */
	public static final String CD = "dev_env_connection_definition";
	public static ObjectStoreReference design, target;
	public static ObjectStore dos, tos;

	private Icm() {
	}

	/** Signs p8admin in on this thread, sets a context and fetches the object stores once. */
	public static synchronized void init() {
		System.setProperty("filenet.ce.objectStores", "OS1,TARGET,LINKED");
		if (UserContext.get().getSubject() == null)
			UserContext.get().pushSubject(UserContext.createSubject(Factory.Connection.getConnection(URI), "p8admin", "p8admin", null));
		if (!CaseMgmtContext.isContextSpecified())
			CaseMgmtContext.set(new CaseMgmtContext(new SimpleVWSessionCache(), new SimpleP8ConnectionCache()));
		if (design != null)
			return;
		DomainReference domain = new DomainReference(URI);
		design = new ObjectStoreReference(domain, "OS1");
		target = new ObjectStoreReference(domain, "TARGET");
		dos = design.fetchCEObject();
		tos = target.fetchCEObject();
		System.setProperty("filenet.pe.CP1.objectStoreId", tos.get_Id().toString());
		System.setProperty("filenet.pe.CP1.objectStoreName", "TARGET");
	}

	/** The BPM server stand-in (port 8092), which the target object store's BPM integration data names. */
	public static void bpm() throws Exception {
		bpm.BpmServer.start();
	}

	/** Makes the object the default of the CmAcmIntegrationData property of the subscription class. */
	private static void integrationData(ObjectStore os, String subscriptionClass, CustomObject data) {
		ClassDefinition subscription = Factory.ClassDefinition.fetchInstance(os, subscriptionClass, null);
		for (Iterator<?> it = subscription.get_PropertyDefinitions().iterator(); it.hasNext();) {
			PropertyDefinition pd = (PropertyDefinition) it.next();
			if ("CmAcmIntegrationData".equals(pd.get_SymbolicName()))
				pd.getProperties().get("PropertyDefaultObject").setObjectValue(data);
		}
		subscription.save(RefreshMode.REFRESH);
	}

	/**
	 * The object store LINKED, configured as integrated with the library server ICMNLSDB of the CM
	 * stand-in (user ICMADMIN), and the connection definition of the given name (connection point
	 * CP8) whose target it is.
	 */
	public static ObjectStoreReference cm8(String connectionDefinition) {
		ObjectStoreReference linked = new ObjectStoreReference(new DomainReference(URI), "LINKED");
		ObjectStore os = linked.fetchCEObject();
		CustomObject config = Factory.CustomObject.createInstance(os, "CustomObject");
		config.getProperties().putValue("CmAcmIntegrationType", Integer.valueOf(1));
		config.save(RefreshMode.REFRESH);
		folder(os, "/IBM Case Manager").file(config, AutoUniqueName.NOT_AUTO_UNIQUE, "Target Object Store Configuration",
				DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE).save(RefreshMode.REFRESH);
		CustomObject data = Factory.CustomObject.createInstance(os, "CmAcmCM8IntegrationData");
		for (String[] v : new String[][] { { "CmAcmLibraryName", "ICMNLSDB" }, { "CmAcmHostName", "localhost" }, { "CmAcmUserName1", "ICMADMIN" },
				{ "CmAcmUserPassword1", "password" } })
			data.getProperties().putValue(v[0], v[1]);
		data.save(RefreshMode.REFRESH);
		ClassDefinition sub = Factory.ClassDefinition.fetchInstance(os, "ClassSubscription", null).createSubclass();
		sub.set_SymbolicName("CmAcmCreateCM8CaseSubscription");
		sub.save(RefreshMode.REFRESH);
		defineByFirstSave(Factory.ClassSubscription.createInstance(os, "CmAcmCreateCM8CaseSubscription"), "CmAcmIntegrationData", data);
		integrationData(os, "CmAcmCreateCM8CaseSubscription", data);
		System.setProperty("filenet.pe.CP8.objectStoreId", os.get_Id().toString());
		connectionDefinition(connectionDefinition, "CP8");
		return linked;
	}

	/**
	 * A saved connection definition of the design object store for the connection point, with the
	 * external data service URIs of the given solution prefixes (prefix, URI, ...).
	 */
	public static ConnectionDefinition connectionDefinition(String name, String connectionPoint, String... externalDataURIs) {
		ConnectionDefinition cd = ConnectionDefinition.createConnectionDefinition(design, name);
		cd.setConnectionPoint(connectionPoint);
		for (int i = 0; i < externalDataURIs.length; i += 2)
			cd.setExternalDataURI(externalDataURIs[i], externalDataURIs[i + 1]);
		cd.save();
		return cd;
	}

	private static void defineByFirstSave(com.filenet.api.core.IndependentlyPersistableObject o, Object... propertiesAndValues) {
		for (int i = 0; i < propertiesAndValues.length; i += 2)
			o.getProperties().putObjectValue((String) propertiesAndValues[i], propertiesAndValues[i + 1]);
		o.save(RefreshMode.REFRESH);
		o.delete();
		o.save(RefreshMode.REFRESH);
	}

	/** Creates the folder (and missing parents) of the path. */
	public static Folder folder(ObjectStore os, String path) {
		Folder parent = os.get_RootFolder();
		for (String name : path.substring(1).split("/")) {
			String p = ("/".equals(parent.get_PathName()) ? "" : parent.get_PathName()) + "/" + name;
			try {
				parent = Factory.Folder.fetchInstance(os, p, null);
			} catch (RuntimeException e) {
				Folder f = Factory.Folder.createInstance(os, "Folder");
				f.set_Parent(parent);
				f.set_FolderName(name);
				f.save(RefreshMode.REFRESH);
				parent = f;
			}
		}
		return parent;
	}

	/** A released document with the content (none when null), filed in the folder. */
	public static Document document(ObjectStore os, Folder folder, String name, byte[] content) {
		Document d = Factory.Document.createInstance(os, "Document");
		d.getProperties().putValue("DocumentTitle", name);
		ContentElementList l = Factory.ContentElement.createList();
		if (content != null) {
			ContentTransfer c = Factory.ContentTransfer.createInstance();
			c.setCaptureSource(new ByteArrayInputStream(content));
			c.set_RetrievalName(name);
			l.add(c);
		}
		d.set_ContentElements(l);
		d.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);
		d.save(RefreshMode.REFRESH);
		folder.file(d, AutoUniqueName.NOT_AUTO_UNIQUE, name, DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE).save(RefreshMode.REFRESH);
		d.fetchProperties(new String[] { "Id", "VersionSeries" });
		return d;
	}

	/**
	 * A solution definition as the design tool writes it: one string property PREFIX_Claimant and one
	 * case type PREFIX_Claim with it, the two required views, a discretionary task PREFIX_Review and a manual task PREFIX_Check, an empty global workflow collection
	 * and an empty case type workflow collection, filed in the design object store.
	 */
	public static SolutionType solution(String name, String prefix) throws Exception {
		Folder sol = Factory.Folder.createInstance(dos, "CmAcmSolutionFolder");
		sol.set_Parent(folder(dos, "/IBM Case Manager/Solutions"));
		sol.set_FolderName(name);
		sol.getProperties().putValue("CmAcmSolutionPrefix", prefix);
		sol.getProperties().putValue("CmAcmIntegrationType", Integer.valueOf(0));
		sol.getProperties().putValue("Description", name + " solution");
		sol.save(RefreshMode.REFRESH);
		ByteArrayOutputStream xpdl = new ByteArrayOutputStream();
		new VWWorkflowCollectionDefinition().write(xpdl);
		ObjectFactory of = new ObjectFactory();
		SolutionType st = of.createSolutionType();
		st.setName(name);
		st.setPrefix(prefix);
		st.setDisplayName(name);
		st.setGlobalProcessCollection(content(document(dos, sol, "Workflows", xpdl.toByteArray())));
		CmisPropertyStringDefinitionType claimant = new CmisPropertyStringDefinitionType();
		claimant.setId(Id.createId().toString());
		claimant.setLocalName(prefix + "_Claimant");
		claimant.setDisplayName("Claimant");
		claimant.setPropertyType(EnumPropertyType.STRING);
		claimant.setCardinality(EnumCardinality.SINGLE);
		claimant.setUpdatability(EnumUpdatability.READWRITE);
		st.setProperties(new PropertyDefinitionsType());
		st.getProperties().getPropertyDefinition().add(claimant);
		CaseTypeType ct = of.createCaseTypeType();
		ct.setId(Id.createId().toString());
		ct.setName(prefix + "_Claim");
		ct.setDisplayName("Claim");
		ct.setProcessDefinition(content(document(dos, sol, "Claim workflows", xpdl.toByteArray())));
		ct.setCaseProperties(new PropertyDefinitionsType());
		ct.getCaseProperties().getPropertyDefinition().add(claimant);
		TaskType review = new TaskType();
		review.setId(Id.createId().toString());
		review.setName(prefix + "_Review");
		review.setDisplayName("Review");
		review.setUserCreatable(Boolean.TRUE);
		review.setRequired(Boolean.TRUE);
		TaskType check = new TaskType();
		check.setId(Id.createId().toString());
		check.setName(prefix + "_Check");
		check.setDisplayName("Check");
		check.setLaunchMode(EnumTaskLaunchMode.MANUAL);
		ct.setTasks(new TasksType());
		ct.getTasks().getTask().add(review);
		ct.getTasks().getTask().add(check);
		ct.setViews(new ViewsType());
		for (String v : new String[] { "CaseSummaryView", "CaseDataView" }) {
			ViewType vt = new ViewType();
			vt.setId(v);
			vt.getPropertyId().add(claimant.getLocalName());
			ct.getViews().getView().add(vt);
		}
		st.setCaseTypes(new CaseTypesType());
		st.getCaseTypes().getCaseType().add(ct);
		return st;
	}

	private static ContentType content(Document d) {
		ContentType c = new ContentType();
		c.setContentId(d.get_VersionSeries().get_Id().toString());
		return c;
	}

	/**
	 * Deploys the solution definition to TARGET through the connection definition CD and returns
	 * the solution's deployment folder (its state, configuration and logs).
	 */
	public static Folder deploy(SolutionType st) throws Exception {
		return deploy(st, CD);
	}

	public static Folder deploy(SolutionType st, String connectionDefinition) throws Exception {
		Folder sol = folder(dos, "/IBM Case Manager/Solutions/" + st.getName());
		CustomObject locks = Factory.CustomObject.createInstance(dos, "CustomObject");
		locks.save(RefreshMode.REFRESH);
		sol.file(locks, AutoUniqueName.NOT_AUTO_UNIQUE, "Solution Locks", DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE)
				.save(RefreshMode.REFRESH);
		String xml = JAXBSingleton.getSingleton().getContentAsAString(new ObjectFactory().createSolution(st));
		Document sdf = document(dos, sol, "Solution definition", xml.getBytes("UTF-8"));
		Folder dep = folder(tos, "/IBM Case Manager/Solution Deployments/" + st.getName());
		for (String log : new String[] { "Deployment", "Security Configuration", "Audit Configuration" }) {
			document(tos, dep, log + " Log", null);
			document(tos, dep, log + " Error Log", null);
		}
		// The solution's application space in the region, as the process configuration of a solution
		// defines it.
		VWSystemConfiguration pe = CaseMgmtContext.get().getVWSessionCache().getVWSession(URI, "CP1").fetchSystemConfiguration();
		if (pe.getApplicationSpaceDefinition(st.getName()) == null) {
			pe.createApplicationSpaceDefinition(st.getName());
			pe.commit();
		}
		new SolutionDeployer(design, connectionDefinition, sdf.get_Id(), sdf.get_VersionSeries().get_Id(), st, target,
				new SolutionDeploymentFolder.ActivitiesManager(new FolderReference(dep)), "en_US", () -> {
				}).deploy();
		dep.refresh();
		return dep;
	}

	/**
	 * An HTTP endpoint on this machine standing in for a remote service: it answers every request
	 * with the given status and JSON body and keeps the last request line, headers and body.
	 */
	public static final class Endpoint implements AutoCloseable {
		private final com.sun.net.httpserver.HttpServer server;
		public volatile String request, body;
		public final java.util.Map<String, String> headers = new java.util.concurrent.ConcurrentHashMap<String, String>();

		public Endpoint(final int status, final String reply) throws java.io.IOException {
			server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", x -> {
				request = x.getRequestMethod() + " " + x.getRequestURI();
				for (String h : x.getRequestHeaders().keySet())
					headers.put(h.toLowerCase(), x.getRequestHeaders().getFirst(h));
				try {
					body = new String(readAll(x.getRequestBody()), "UTF-8");
				} catch (Exception e) {
					body = null;
				}
				byte[] out = reply.getBytes("UTF-8");
				x.getResponseHeaders().add("Content-Type", "application/json");
				x.sendResponseHeaders(status, out.length);
				x.getResponseBody().write(out);
				x.close();
			});
			server.start();
		}

		public String url() {
			return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		}

		@Override
		public void close() {
			server.stop(0);
		}
	}

	/** The message id of the CaseMgmtException the action throws (fails when it throws none). */
	public static String failure(Runnable action) {
		try {
			action.run();
		} catch (com.ibm.casemgmt.api.exception.CaseMgmtException e) {
			return e.getUniqueID();
		}
		throw new AssertionError("no CaseMgmtException");
	}

	/** The content of the first content element of the document at the path. */
	public static String text(ObjectStore os, String path) throws Exception {
		Document d = Factory.Document.fetchInstance(os, path, null);
		Iterator<?> it = d.get_ContentElements().iterator();
		return it.hasNext() ? new String(readAll(((ContentTransfer) it.next()).accessContentStream()), "UTF-8") : "";
	}

	static byte[] readAll(java.io.InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			b.write(buf, 0, n);
		return b.toByteArray();
	}
}
