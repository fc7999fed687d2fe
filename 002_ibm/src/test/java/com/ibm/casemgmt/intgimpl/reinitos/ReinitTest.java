/*
 * Checks that re-initializing a target object store empties its process engine region while its
 * integration data survives. The test first ties connection point CP2 to the target store and
 * creates a connection definition and an info folder. It then launches a leftover workflow, so the
 * region holds one work class before the reinit runs. Afterwards it checks the status markers, an
 * empty region, and the integration objects and process apps.
 */
package com.ibm.casemgmt.intgimpl.reinitos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.filenet.api.core.CustomObject;
import com.filenet.api.core.Folder;
import com.ibm.casemgmt.Icm;
import com.ibm.casemgmt.api.context.CaseMgmtContext;
import com.ibm.casemgmt.onebpm.ProcessServer;

import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepDefinition;
import filenet.vw.api.VWWorkflowDefinition;

import java.util.List;
import java.util.Locale;

import org.junit.Test;

/** Re-initialization of a target object store: its integration data and its process engine region. */
public class ReinitTest {

	@Test
	public void storeIsReinitializedKeepingItsIntegrationData() throws Exception {
		Icm.init();
		// The CP2 connection point is tied to the target store's id here, before the connection
		// definition and the CP2 session are created.
		System.setProperty("filenet.pe.CP2.objectStoreId", Icm.tos.get_Id().toString());
		Icm.connectionDefinition("Reinit", "CP2");
		Folder info = Icm.folder(Icm.dos, "/IBM Case Manager/Datasets/DevEnvReinitInfo/Reinit");
		Icm.folder(Icm.tos, "/IBM Case Manager");
		VWSession pe = CaseMgmtContext.get().getVWSessionCache().getVWSession(Icm.URI, "CP2");
		// A one-step workflow routed from step 0 to a "Work" step is enough to leave a work class
		// in the region.
		VWWorkflowDefinition wf = new VWWorkflowDefinition();
		wf.setName("Leftover");
		VWStepDefinition step = wf.getMainMap().createStep("Work");
		wf.getMainMap().getStep(0).createRoute(step.getStepId());
		pe.launchDynamicWorkflow(wf, null, false, null, null);
		// Exactly one work class before the reinit shows that the later zero count comes from the
		// reinit.
		assertEquals(1, pe.fetchWorkClassNames(true).length);
		Icm.bpm();
		new ObjectStoreReInit(Icm.tos.get_Domain(), Icm.dos, Icm.tos, info).execute(Locale.ENGLISH, Icm.URI, Icm.design, "Reinit");
		String steps = new ObjectStoreReinitStatus(Icm.design, "Reinit").getReinitObjectStoreStatus(true);
		assertTrue(steps, steps.contains("REINIT_SUCCEEDED") && steps.contains("REINIT_PE_SUCCESS_SET_OSID"));
		assertEquals(0, pe.fetchWorkClassNames(true).length);
		// The stand-in's Box connection and the BPM server's address are written back as new objects beside the old ones.
		List<CustomObject> boxes = BoxConnInfo.retrieveBoxIntegrationDataList(Icm.tos);
		// The original object and the one written back make two.
		assertEquals(2, boxes.size());
		CustomObject box = boxes.get(0), copy = boxes.get(1);
		// The written-back copy keeps the client id and credentials of the same length; only the
		// lengths are compared, not the bytes.
		assertEquals("navigator", copy.getProperties().getStringValue("CmAcmBoxClientId"));
		assertEquals(box.getProperties().getBinaryValue("CmAcmBoxCredentials").length, copy.getProperties().getBinaryValue("CmAcmBoxCredentials").length);
		assertEquals(2, ProcessServer.getFetchlessProcessServer(new com.ibm.casemgmt.api.objectref.ObjectStoreReference(Icm.tos)).fetchProcessApps().size());
	}
}
