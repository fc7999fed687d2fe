package com.ibm.ecm.sample;

import com.filenet.api.collection.RepositoryRowSet;
import com.filenet.api.core.Document;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.json.java.JSONObject;

import filenet.vw.api.VWParameter;
import filenet.vw.api.VWQueue;
import filenet.vw.api.VWQueueQuery;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepElement;
import filenet.vw.api.VWWorkObjectNumber;

import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is to write the data of the first initial payment step to the process variable fields.The info,that the user had entered in the plugin screen are capture and written to the appropriate process variables. 
 *
 */
public class InitialPayments extends PluginService {
	
	public String getId() {
		return "InitialPayments";
	}

	/**
	 * Writes CribCharges and Total onto the step element whose work object number is given in the
	 * Url parameter. Every listed request parameter must be present. A missing one throws inside
	 * the try, and the catch prints it and rethrows it to the caller.
	 */
	public void execute(PluginServiceCallbacks callback, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		JSONObject jsonObject = null;
		String caseID = null;
		String repositoryId = null;
		String wobNum = null;
		String queueName = null;
		Document document = null;
		int numberOfDocuments = 0;
		ArrayList<Document> documentsList = null;
		ObjectStore objectStore = null;
		SearchScope scope = null;
		SearchSQL searchSql = null;
		RepositoryRowSet repositoryRowSet = null;
		VWSession session = null;
		VWQueue vwQueue = null;
		VWQueueQuery vwQueueQuery = null;
		String indexName = null;
		Object[] firstValues = null;
		String filter = null;
		int queryFlags = 0;
		Object[] substitutionVars = null;
		int fetchType = 0;
		VWStepElement vwStepElement = null;
		VWParameter[] attachparams = null;
		String vsId = null;
		String attachmentName = null;
		ArrayList attachmentNames = null;
		String stepProcessorUrl = null;
		String[] urlArray = null;
		String[] queueNameArray = null;
		String[] wobNumArray = null;
		String[] repositoryArray = null;
		StringBuffer sqlQuery = null;

		// Block for declaring variables that get their values from the calling script of this script
		String transportCharges = null;
		String rmvCharges = null;
		String valuationFee = null;
		String savingsDeposit = null;
		String otherCharges = null;
		String serviceCharges = null;
		String voucherDiscount = null;
		String vatOnServiceOrTRCharges = null;
		String cribCharges = null;
		String stampDuty = null;
		String prePaidRentals = null;
		String vATOnPrePaidRentals = null;
		String vATOnCurrentMonthRental = null;
		String currentMonthRental = null;
		String settlemetOfContract = null;
		// End Block

		Connection con = null;
		PrintWriter pw = response.getWriter();
		int cribCount = 1;
		boolean subjectPushed = false;

		try {
			jsonObject = new JSONObject();

			// Block for receiving attributes from the calling function
			caseID = request.getParameter("CaseID").toString();
			stepProcessorUrl = request.getParameter("Url").toString();
			transportCharges = request.getParameter("transportCharges").toString();
			rmvCharges = request.getParameter("rmvCharges").toString();
			valuationFee = request.getParameter("valuationFee").toString();
			savingsDeposit = request.getParameter("savingsDeposit").toString();
			otherCharges = request.getParameter("otherCharges").toString();
			settlemetOfContract = request.getParameter("settlemetOfContract").toString();
			currentMonthRental = request.getParameter("currentMonthRental").toString();
			vATOnCurrentMonthRental = request.getParameter("vATOnCurrentMonthRental").toString();
			vATOnPrePaidRentals = request.getParameter("vATOnPrePaidRentals").toString();
			prePaidRentals = request.getParameter("prePaidRentals").toString();
			vatOnServiceOrTRCharges = request.getParameter("vatOnServiceOrTRCharges").toString();
			voucherDiscount = request.getParameter("voucherDiscount").toString();
			serviceCharges = request.getParameter("serviceCharges").toString();
			stampDuty = request.getParameter("stampDuty").toString();
			// End Block

			// Block for extracting repositoryID, WorkObjectNumber and Queue name
			urlArray = stepProcessorUrl.split("&");
			// Url must hold at least five '&'-separated key=value pairs: the first is the queue
			// name, the second the work object number and the fifth the repository ID. Fewer pairs
			// end in the catch.
			queueNameArray = urlArray[0].split("=");
			queueName = queueNameArray[1]; // Queue name
			wobNumArray = urlArray[1].split("=");
			wobNum = wobNumArray[1];  // Work Object Number
			repositoryArray = urlArray[4].split("=");
			repositoryId = repositoryArray[1];  // Repository ID
			// End Block

			Subject subject = callback.getP8Subject(repositoryId);
			// The P8 subject is pushed before the object store and process session for this
			// repository are fetched.
			UserContext.get().pushSubject(subject);
			subjectPushed = true;

			objectStore = callback.getP8ObjectStore(repositoryId);

			System.out.println("Reuest Parameters " + caseID + "\n repositoryId " + repositoryId + "\n wobNum " + wobNum
					+ "\n queueName " + queueName + "\n" + "objectStore " + objectStore.get_Name());

			session = new VWSession();
			session = callback.getVWSession(repositoryId, "FNTESTcp1");
			callback.loadConfiguration();

			System.out.println("Get connectionpoint name " + session.getConnectionPointName());

			vwQueue = session.getQueue(queueName);

			firstValues = new Object[] { new VWWorkObjectNumber(wobNum) };
			queryFlags = 97;
			fetchType = 5;

			System.out
					.println("array lenght " + firstValues.length + "\n 2 value" + firstValues[0] + " \n QueueCount"
							+ vwQueue.fetchCount());

			// First and last values are the same work object number, so the F_WobNum index range
			// matches only that work item.
			vwQueueQuery = vwQueue.createQuery("F_WobNum", firstValues, // index name F_WobNum, first values
					firstValues, // last values
					queryFlags, filter, substitutionVars, fetchType);
			// Query parameter indexName, firstValues,lastValue,queryFlags,filter,substitutions,fetchType

			if (vwQueueQuery.fetchCount() > 0) {
				System.out.println("Inside If loop ");
				while (vwQueueQuery.hasNext()) {
					System.out.println("Inside While loop ");

					vwStepElement = (VWStepElement) vwQueueQuery.next();
					System.out.println("Step Elemet " + vwStepElement.getStepName());

					// The step is locked before any parameter is set, and doSave(true) below keeps
					// the lock after saving.
					vwStepElement.doLock(true);

					System.out.println("----After do lock stepelement----");

					Double cribAmount = 300.00; // default CRIB charge amount

					if (vwStepElement.hasParameterName("CribCharges")) // hasParameterName (String paramName) Returns true if
																		// the specified parameter name exists.
					{
						// One CRIB report at the default amount, so the value written is "300.0".
						cribCharges = String.valueOf(cribAmount * cribCount);
						vwStepElement.setParameterValue("CribCharges", cribCharges, false);

					} else {
						System.out.println("CRIB CHarges Not exposed");
						cribCharges = String.valueOf(cribAmount * cribCount);

					}

					// cribCharges is assigned in both branches above, so Total does not need the
					// CribCharges parameter on the step.
					if (vwStepElement.hasParameterName("Total")) {
						String totalCalculations = null;

						// All fifteen amounts must parse as doubles. With serviceCharges 1000,
						// stampDuty 250.5, the CRIB charges 300 and the rest 0, Total is "1550.5".
						totalCalculations = String
								.valueOf(Double.parseDouble(serviceCharges.toString())
										+ Double.parseDouble(voucherDiscount.toString())
										+ Double.parseDouble(transportCharges.toString())
										+ Double.parseDouble(vatOnServiceOrTRCharges.toString())
										+ Double.parseDouble(rmvCharges.toString())
										+ Double.parseDouble(valuationFee.toString())
										+ Double.parseDouble(cribCharges.toString())
										+ Double.parseDouble(stampDuty.toString())
										+ Double.parseDouble(otherCharges.toString())
										+ Double.parseDouble(prePaidRentals.toString())
										+ Double.parseDouble(vATOnPrePaidRentals.toString())
										+ Double.parseDouble(currentMonthRental.toString())
										+ Double.parseDouble(vATOnCurrentMonthRental.toString())
										+ Double.parseDouble(savingsDeposit.toString())
										+ Double.parseDouble(settlemetOfContract.toString()));

						vwStepElement.setParameterValue("Total", totalCalculations, false);

					} else {
						System.out.println("Total Not exposed");

					}

					vwStepElement.doSave(true); // doSave (boolean keepLock)
					System.out.println("----Attachment Added successfully to the stepelement----");

				}
			}
			// This reply is sent on every run that gets here, whether or not a step was updated.
			jsonObject.put("response", "No Documents Found");
			jsonObject.put("reload", "NO");
			pw.print(jsonObject);
		} catch (Exception e) {

			System.out.println(e.getLocalizedMessage());
			throw e;

		} finally {
			if (subjectPushed) {
				UserContext.get().popSubject();
			}
			stepProcessorUrl = null;
			urlArray = null;
			queueNameArray = null;
			wobNumArray = null;
			repositoryArray = null;
			wobNum = null;
			queueName = null;
			repositoryId = null;
			objectStore = null;
			session = null;
			vwQueue = null;
			vwQueueQuery = null;
			indexName = null;
			firstValues = null;
			filter = null;
			queryFlags = 0;
			substitutionVars = null;
			fetchType = 0;
			vwStepElement = null;
			attachparams = null;
			vsId = null;
			attachmentName = null;
			attachmentNames = null;

			stepProcessorUrl = null;
			urlArray = null;
			queueNameArray = null;
			wobNumArray = null;
			repositoryArray = null;
			sqlQuery = null;

			document = null;

			transportCharges = null;
			rmvCharges = null;
			valuationFee = null;
			savingsDeposit = null;
			otherCharges = null;
			serviceCharges = null;
			voucherDiscount = null;
			vatOnServiceOrTRCharges = null;
			cribCharges = null;
			stampDuty = null;
			prePaidRentals = null;
			vATOnPrePaidRentals = null;
			vATOnCurrentMonthRental = null;
			currentMonthRental = null;
			settlemetOfContract = null;

		}

	}
}
