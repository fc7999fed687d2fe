package com.ibm.casemgmt.intgimpl.reinitos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.filenet.api.core.Document;
import com.filenet.api.core.Folder;
import com.ibm.casemgmt.Icm;
import com.ibm.casemgmt.api.context.CaseMgmtContext;

import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepDefinition;
import filenet.vw.api.VWWorkflowDefinition;

import org.junit.Test;

/** Re-initialization of a target object store's process engine region (CASE-24). */
public class ReinitTest {

	@Test
	public void case24_regionIsReinitializedAndTheStepsAreRecorded() throws Exception {
		Icm.init();
		System.setProperty("filenet.pe.CP2.objectStoreId", Icm.tos.get_Id().toString());
		Icm.connectionDefinition("Reinit", "CP2");
		Folder info = Icm.folder(Icm.dos, "/IBM Case Manager/Datasets/DevEnvReinitInfo/Reinit");
		Document status = Icm.document(Icm.dos, info, "DevEnvReinitStatus", null);
		VWSession pe = CaseMgmtContext.get().getVWSessionCache().getVWSession(Icm.URI, "CP2");
		VWWorkflowDefinition wf = new VWWorkflowDefinition();
		wf.setName("Leftover");
		VWStepDefinition step = wf.getMainMap().createStep("Work");
		wf.getMainMap().getStep(0).createRoute(step.getStepId());
		pe.launchDynamicWorkflow(wf, null, false, null, null);
		assertEquals(1, pe.fetchWorkClassNames(true).length);

		ObjectStoreManifest manifest = new ObjectStoreManifest();
		manifest.put(ObjectStoreManifest.OSID, Icm.tos.get_Id().toString());
		assertTrue(PEReInitialization.execute(Icm.URI, Icm.design, "Reinit", status, manifest));
		assertEquals(0, pe.fetchWorkClassNames(true).length);
		String steps = new ObjectStoreReinitStatus(Icm.design, "Reinit").getReinitObjectStoreStatus(true);
		assertTrue(steps, steps.contains("REINIT_PE_SUCCESS_SET_OSID"));
	}
}
