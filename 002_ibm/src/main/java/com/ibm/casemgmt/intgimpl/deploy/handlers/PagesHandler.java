package com.ibm.casemgmt.intgimpl.deploy.handlers;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.collection.DocumentSet;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.deploy.DepLog;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Deploys the pages of a solution: labels the released versions of the page documents in the
 * solution's Pages folder, records their ids in the solution configuration, extracts their content
 * into the pages deployment folder (tmpdir/pages/[target store]/[prefix]/[page]) and, after the
 * rest of the deployment, zips that folder into [solution].zip there, which the deployer checks in
 * as PageResources.zip.
 */
public final class PagesHandler extends SolutionDeploymentHandler {

	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

	private static final String ZIP_MIME_TYPE = "application/x-zip-compressed";
	private static final int BUFFER_SIZE = 4096;

	/**
	 * Page name to the id of its labelled (released) version, in folder order.
	 */
	private final Map<String, Id> labeledPages = new LinkedHashMap<String, Id>();

	public PagesHandler(Context handlerCtx) {
		super(handlerCtx);
	}

	/**
	 * Labels the released version of every page document with content.
	 */
	public void labelVersions() {
		labeledPages.clear();
		Folder pagesFolder = getPagesFolder();
		if (pagesFolder == null) {
			return;
		}
		DocumentSet docSet = pagesFolder.get_ContainedDocuments();
		for (Iterator<?> i = docSet.iterator(); i.hasNext();) {
			Document d = (Document) i.next();
			Document releasedVersion = (Document) d.get_ReleasedVersion();
			if (releasedVersion != null) {
				Double size = releasedVersion.get_ContentSize();
				if (size != null && size > 0) {
					String pageName = releasedVersion.getProperties().getStringValue("DocumentTitle");
					labeledPages.put(pageName, releasedVersion.get_Id());
				}
			}
		}
	}

	/**
	 * Records the page ids in the solution configuration and extracts the page content into the
	 * pages deployment folder.
	 */
	public void deploy() {
		DepLog.detail(logger, handlerCtx, "A0838I.DEPLOY_PAGES", handlerCtx.getSolutionName());
		try {
			File deploymentFolder = new File(getPagesDeploymentFolderPath());
			if (deploymentFolder.exists()) {
				deleteFolder(deploymentFolder);
			}
			for (Map.Entry<String, Id> page : labeledPages.entrySet()) {
				Document doc = Factory.Document.fetchInstance(handlerCtx.getSourceObjectStore().getFetchlessCEObject(),
						page.getValue(), null);
				pushPageContent(page.getKey(), doc, new File(deploymentFolder, page.getKey()));
				handlerCtx.getSolutionConfiguration().setPageId(page.getKey(), page.getValue());
			}
		} catch (IOException e) {
			throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_ANY_STEP,
					"A0837E.PAGES_DEPLOYMENT_EXCEPTION", e, new Object[] {e.getLocalizedMessage()});
		}
	}

	/**
	 * Zips the extracted pages into [solution].zip in the pages deployment folder.
	 */
	public void postDeploy() {
		try {
			File deploymentFolder = new File(getPagesDeploymentFolderPath());
			File[] pageFolders = deploymentFolder.listFiles();
			if (pageFolders == null || pageFolders.length == 0) {
				return;
			}
			File zipFile = new File(deploymentFolder, handlerCtx.getSolutionName() + ".zip");
			if (zipFile.exists()) {
				zipFile.delete();
			}
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
			try {
				for (File pageFolder : pageFolders) {
					if (pageFolder.isDirectory() && !"tmp".equals(pageFolder.getName())) {
						ZipUtil.zipFile(pageFolder.getPath(), zos);
					}
				}
			} finally {
				zos.close();
			}
		} catch (IOException e) {
			throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_ANY_STEP,
					"A0837E.PAGES_DEPLOYMENT_EXCEPTION", e, new Object[] {e.getLocalizedMessage()});
		}
	}

	/**
	 * Writes the first content element of the page into its folder: a zip is expanded (entries
	 * that would land outside the folder are skipped), any other content is written under its
	 * retrieval name.
	 */
	private void pushPageContent(String pageName, Document doc, File pageFolder) throws IOException {
		ContentElementList contents = doc.get_ContentElements();
		Iterator<?> it = contents.iterator();
		if (!it.hasNext()) {
			return;
		}
		Object obj = it.next();
		if (!(obj instanceof ContentTransfer)) {
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0063E.INVALID_CONTENT_ELEMENT", doc.get_Id(),
					handlerCtx.getSourceObjectStore().getObjectStoreIdentity());
		}
		ContentTransfer ct = (ContentTransfer) obj;
		pageFolder.mkdirs();
		String rootPath = pageFolder.getCanonicalPath() + File.separator;
		InputStream is = ct.accessContentStream();
		try {
			if (ZIP_MIME_TYPE.equalsIgnoreCase(ct.get_ContentType())) {
				ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
				ZipEntry entry;
				while ((entry = zis.getNextEntry()) != null) {
					File f = new File(pageFolder, entry.getName());
					if (!f.getCanonicalPath().startsWith(rootPath)) {
						continue;
					}
					if (entry.isDirectory()) {
						f.mkdirs();
					} else {
						f.getParentFile().mkdirs();
						copy(zis, f);
					}
				}
			} else {
				String name = ct.get_RetrievalName() != null ? ct.get_RetrievalName() : pageName;
				File f = new File(pageFolder, new File(name).getName());
				copy(is, f);
			}
		} finally {
			is.close();
		}
		CaseMgmtLogger.trace(logger, "Page " + pageName + " extracted to " + pageFolder.getPath());
	}

	private static void copy(InputStream in, File target) throws IOException {
		OutputStream out = new FileOutputStream(target);
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			out.close();
		}
	}

	private Folder getPagesFolder() {
		String pagesPath = "/IBM Case Manager/Solutions/" + handlerCtx.getSolutionName() + "/Pages";
		try {
			return Factory.Folder.fetchInstance(handlerCtx.getSourceObjectStore().getFetchlessCEObject(), pagesPath, null);
		} catch (EngineRuntimeException e) {
			if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND) {
				return null;
			}
			throw e;
		}
	}

	private String getPagesDeploymentFolderPath() {
		String targetOsName = handlerCtx.getTargetObjectStore().fetchCEObject().get_SymbolicName();
		String prefix = ((Context) handlerCtx).getSolutionPrefix();
		return System.getProperty("java.io.tmpdir") + File.separator + "pages" + File.separator + targetOsName
				+ File.separator + prefix;
	}

	private static void deleteFolder(File folder) {
		File[] containees = folder.listFiles();
		if (containees != null) {
			for (File f : containees) {
				if (f.isDirectory()) {
					deleteFolder(f);
				} else {
					f.delete();
				}
			}
		}
		folder.delete();
	}

	/**
	 * The environment of the pages deployment.
	 */
	public interface Context extends DeploymentHandlerContext {

		String getSolutionPrefix();
	}
}
