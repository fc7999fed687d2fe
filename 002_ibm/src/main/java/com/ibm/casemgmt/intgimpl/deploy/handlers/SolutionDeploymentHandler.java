/*
 * Base for deployment step handlers. Each handler keeps the DeploymentHandlerContext it was built
 * with and gets static helpers that turn SDF values into checked Java values, raising continuable
 * step exceptions on bad input. sleepWhileCheckingShouldStopAndUpdatingPeriodically splits a long
 * wait into short slices so the context can check for stop requests and push periodic updates
 * between them. SubHandlerContextImpl lets a nested handler share the parent's context, and the
 * nested ZipUtil writes files and directory trees into a zip stream.
 */
package com.ibm.casemgmt.intgimpl.deploy.handlers;

import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.api.objectref.FolderReference;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.deploy.DeploymentLogger;
import com.ibm.casemgmt.intgimpl.designos.ConnectionDefinitionDocument;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.casemgmt.intgimpl.targetos.SolutionConfiguration;
import com.ibm.xmlns.prod.ecm.cmis.caseextensions.Hidden;

import filenet.vw.api.VWSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDefinitionType;

/**
 * The base class for all deployment-related logic.
 *
 */
public abstract class SolutionDeploymentHandler {

    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
    /**
     * Upper bound for verifyRangeAndConvertBigInteger, kept as a BigInteger so the comparison
     * needs no conversion.
     */
    private static final BigInteger MAX_INTEGER_BIG_INTEGER = BigInteger.valueOf(Integer.MAX_VALUE);

    /**
     * Sleep time between checks for stop requests and periodic deployment updates while sleeping in possibly large chunks.
     */
    private static final long PERIODIC_SLEEP_WHILE_CHECKING_AND_UPDATING_INTERVAL_MILLIS = 500L;

    /**
     * Shared with SubHandlerContextImpl, which forwards to it, so a parent and its sub-handlers
     * act on one context.
     */
    protected final DeploymentHandlerContext handlerCtx;

    protected SolutionDeploymentHandler(final DeploymentHandlerContext handlerCtx) {
        this.handlerCtx = handlerCtx;
    }

    /**
     * Small helper to interpret the empty string as null (for common string elements that allow entry of a zero-length string
     * in the designer).
     */
    protected static String nullOutEmptyString(final String candidate) {
        String rtn = candidate;
        // Only the zero-length string is mapped; null passes through, and whitespace such as " "
        // is returned as is.
        if (rtn != null && rtn.length() == 0) {
            rtn = null;
        }
        return rtn;
    }

    /**
     * Helper to verify that the sdf-specified numerics do not exceed Integer.MAX_VALUE and bail if they do.
     */
    protected static int verifyRangeAndConvertBigInteger(final BigInteger bigVal) {
        // Example: 2147483647 passes and is returned as an int; 2147483648 compares greater and
        // throws.
        if (bigVal.compareTo(MAX_INTEGER_BIG_INTEGER) > 0) {

            throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_ANY_STEP, "A0145E.TOO_LARGE_BIG_INTEGER", bigVal);
        }
        Long lVal = bigVal.longValue();
        return lVal.intValue();
    }

    /**
     * A general validator for sdf ids.
     *
     * @param sdfId
     * @return the verified input value, or null if it is null or empty
     */
    protected static String validateGUID(final String sdfId) {
        // Null and empty both yield null without a format check.
        if (sdfId != null && !sdfId.isEmpty()) {
            try {
                // The Id constructor is used only as a parser; any exception from it is reported
                // as an invalid id naming the input.
                new Id(sdfId);
                return sdfId;
            } catch (final Exception ex) {
                throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_ANY_STEP, "A0069E.INVALID_ID_ELEMENT", sdfId);
            }
        }
        return null;
    }

    /**
     * Returns the value of the first Hidden extension element in the property definition, or null
     * when the any-list is null or holds no Hidden, so callers must tell unset apart from false.
     */
    protected final Boolean hiddenAttributeExists(CmisPropertyDefinitionType cmisPdefType) {
        List<Object> anyList = cmisPdefType.getAny();
        if (anyList != null) {
            Iterator anyIter = anyList.iterator();
            while (anyIter.hasNext()) {
                Object extObj = anyIter.next();
                if (extObj instanceof Hidden) {
                    Hidden hiddenTag = (Hidden)extObj;
                    return (Boolean)hiddenTag.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Example: 1200 ms sleeps 500, 500 and then 200 ms, with the stop check after each slice; zero
     * or a negative time returns at once without any check.
     */
    protected final void sleepWhileCheckingShouldStopAndUpdatingPeriodically(final long sleepTimeMillis) {
        long sleepTimeRemaining = sleepTimeMillis;
        while (sleepTimeRemaining > 0) {
            long sleepAmount;
            if (sleepTimeRemaining < PERIODIC_SLEEP_WHILE_CHECKING_AND_UPDATING_INTERVAL_MILLIS) {
                sleepAmount = sleepTimeRemaining;
            } else {
                sleepAmount = PERIODIC_SLEEP_WHILE_CHECKING_AND_UPDATING_INTERVAL_MILLIS;
            }

            // The remainder is reduced before sleeping, so the loop still ends after an
            // interrupted sleep.
            sleepTimeRemaining -= sleepAmount;

            try {
                Thread.sleep(sleepAmount);
            } catch (final InterruptedException e) {
                CaseMgmtLogger.warn(logger, CaseMgmtException.getEffectiveExceptionMessage(e), e);
            }
            handlerCtx.checkDeploymentShouldStopAndUpdatePeriodically();
            // Case-level contexts also get a periodic update of the deployed case type, when one
            // exists.
            if (handlerCtx instanceof CaseDeploymentHandlerContext) {
                CaseDeploymentHandlerContext caseHdlrCtx = (CaseDeploymentHandlerContext) handlerCtx;
                caseHdlrCtx.updateDeployedCaseTypePeriodicallyIfExists();
            }

        }
    }

    /**
     * A context that forwards every call to the parent handler's context.
     */
    protected class SubHandlerContextImpl implements DeploymentHandlerContext {

        /**
         * Each method forwards to the enclosing handler's handlerCtx, so a handler given this
         * context reads and writes the same state, including the sequence number.
         */
        @Override
        public VWSession getVWSession() {
            return handlerCtx.getVWSession();
        }

        @Override
        public ObjectStoreReference getSourceObjectStore() {
            return handlerCtx.getSourceObjectStore();
        }

        @Override
        public ObjectStoreReference getTargetObjectStore() {
            return handlerCtx.getTargetObjectStore();
        }

        @Override
        public ConnectionDefinitionDocument.Unmodifiable getUnmodifiableConnectionDefinition() {
            return handlerCtx.getUnmodifiableConnectionDefinition();
        }

        @Override
        public ConnectionDefinitionDocument getConnectionDefinitionDocumentForWriting() {
            return handlerCtx.getConnectionDefinitionDocumentForWriting();
        }

        @Override
        public void refreshConnectionDefinition() {
            handlerCtx.refreshConnectionDefinition();
        }

        @Override
        public String getSolutionName() {
            return handlerCtx.getSolutionName();
        }

        @Override
        public boolean hasOneBPMContext() {
            return handlerCtx.hasOneBPMContext();
        }

        @Override
        public OneBPMContext getRequiredOneBPMContext() {
            return handlerCtx.getRequiredOneBPMContext();
        }

        @Override
        public SolutionConfiguration getSolutionConfiguration() {
            return handlerCtx.getSolutionConfiguration();
        }

        @Override
        public DeploymentLogger getDeploymentLogger() {
            return handlerCtx.getDeploymentLogger();
        }

        @Override
        public void checkDeploymentShouldStopAndUpdatePeriodically() {
            handlerCtx.checkDeploymentShouldStopAndUpdatePeriodically();
        }

        @Override
        public void updateDeployedSolution() {
            handlerCtx.updateDeployedSolution();
        }

        @Override
        public FolderReference getSolutionFolderReference() {
            return handlerCtx.getSolutionFolderReference();
        }

        @Override
        public String lookupEffectiveDocumentTypeSymbolicName(final String sdfSymName) {
            return handlerCtx.lookupEffectiveDocumentTypeSymbolicName(sdfSymName);
        }

        @Override
        public void setDeploymentSequenceNumber(int deploymentSequenceNumber) {
            // The setter also writes through, so a sequence number set through this context is
            // what the parent later reads.
            handlerCtx.setDeploymentSequenceNumber(deploymentSequenceNumber);
        }

        @Override
        public int getDeploymentSequenceNumber() {
            return handlerCtx.getDeploymentSequenceNumber();
        }
    }
    
	/**
	 * Writes files or whole directory trees into a caller-owned ZipOutputStream. Entry names use
	 * "/" and are relative to a root path, and the stream is never closed here.
	 */
	public static class ZipUtil {

		public static final String PATH_SEPARATOR = "/";
		/**
		 * Bytes copied per read from each file.
		 */
		private static final int DEFAULT_BUFFER_SIZE = 4096;
		
		/**
		 * Zip it
		 * 
		 * @param fileToZip
		 *            fileToZip
		 * @param zipOut
		 *            zipOut
		 * @throws IOException
		 *             IOException
		 */
		public static void zipFile(final String fileToZip,
				final ZipOutputStream zipOut) throws IOException {
			// An empty root with the containing folder included makes the entry names start with
			// the source's own name.
			zipFile(fileToZip, zipOut, "", false);
		}

		/**
		 * Zip it
		 * 
		 * @param fileToZip
		 *            fileToZip
		 * @param zipOut
		 *            zipOut
		 * @param rootPathName
		 *            rootPathName
		 * @param excludeContainingFolder
		 *            excludeContainingFolder
		 * @throws IOException
		 *             IOException
		 */
		public static void zipFile(final String fileToZip,
				final ZipOutputStream zipOut, final String rootPathName,
				final boolean excludeContainingFolder) throws IOException {
			File srcFile = new File(fileToZip);
			// Example for directory /d holding x.txt with root "": with excludeContainingFolder
			// the entry is x.txt, without it d/x.txt; for a plain file the flag has no effect.
			if (excludeContainingFolder && srcFile.isDirectory()) {
				for (String fileName : srcFile.list()) {
					addToZip(rootPathName, fileToZip + PATH_SEPARATOR + fileName, zipOut);
				}
			}
			else {
				addToZip(rootPathName, fileToZip, zipOut);
			}
		}

		/**
		 * Add file to it
		 * 
		 * @param path
		 *            path
		 * @param srcFile
		 *            srcFile
		 * @param zipOut
		 *            zipOut
		 * @throws IOException
		 *             IOException
		 */
		public static void addToZip(final String path, final String srcFile,
				final ZipOutputStream zipOut) throws IOException {
			File file = new File(srcFile);
			// An empty path puts the name at the top level; otherwise path "d" and file x.txt, for
			// example, give "d/x.txt".
			String filePath = "".equals(path) ? file.getName() : path
					+ PATH_SEPARATOR + file.getName();
			// Directories produce no entry of their own, so an empty directory adds nothing to the
			// archive; recursion extends the path one level per directory.
			if (file.isDirectory()) {
				for (String fileName : file.list()) {
					addToZip(filePath, srcFile + PATH_SEPARATOR + fileName, zipOut);
				}
			}
			else {
				// Starting a new entry closes any open previous one, so entries need no explicit
				// closeEntry between files.
				zipOut.putNextEntry(new ZipEntry(filePath));
				FileInputStream in = new FileInputStream(srcFile);
				try {
					byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
					int len;
					while ((len = in.read(buffer)) != -1) {
						zipOut.write(buffer, 0, len);
					}
				} finally {
					// The input file is closed even if a read or write fails.
					in.close();
				}
			}
		}

	}

}
