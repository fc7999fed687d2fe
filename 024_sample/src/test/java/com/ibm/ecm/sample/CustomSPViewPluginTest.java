/*
 * Runs the sample step processor plug-in's services through PluginWeb and checks their JSON
 * replies and side effects. logon must run first, because call copies the shared session into each
 * new request. call looks up a service by id among the plug-in's services, runs it with the
 * plug-in's callbacks and returns the PluginWeb whose out holds the reply. The tests cover the
 * plug-in's JSON description, payments written to a queued work item, birth dates from ID numbers,
 * a rental calculation over a bound data source, and the configured process-engine account.
 */
package com.ibm.ecm.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.PluginWeb;
import com.ibm.ecm.mediator.PluginsMediator;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import filenet.vw.api.VWQueueQuery;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepElement;
import filenet.vw.api.VWWorkObjectNumber;

import sampledb.CalculationDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sample step processor plug-in. Its services run on the content-engine and
 * process-engine stand-ins (connection point FNTESTcp1, where the engine's set-up left a loan work item
 * waiting in queue LoanPayments).
 */
public class CustomSPViewPluginTest {
	private static final CustomSPViewPlugin plugin = new CustomSPViewPlugin();
	/**
	 * Set once in logon and shared by every test; each call builds a fresh PluginWeb in it.
	 */
	private static PluginWeb session;

	@BeforeClass
	public static void logon() throws Exception {
		PluginWeb.configure();
		session = new PluginWeb().logonP8("p8admin", "p8admin");
	}

	/**
	 * Adds repositoryId p8repo to every request and runs the first service whose id matches; an
	 * unknown id fails the test with an AssertionError naming it.
	 */
	private static PluginWeb call(String serviceId, String... params) throws Exception {
		PluginWeb web = new PluginWeb(params).in(session);
		web.params.put("repositoryId", "p8repo");
		for (PluginService service : plugin.getServices())
			if (service.getId().equals(serviceId)) {
				service.execute(web.callbacks(plugin), web.request, web.response);
				return web;
			}
		throw new AssertionError(serviceId);
	}

	@Test
	public void theStepProcessorViewIsAnActionOfTheP8DocumentsWithItsScript() throws Exception {
		// Serialises the plug-in as the desktop would see it; only the first action is checked.
		PluginsMediator mediator = new PluginsMediator(session.request, null, Locale.ENGLISH);
		mediator.setPlugin(plugin);
		JSONObject json = mediator.toJSONObject();
		assertEquals("CustomSPViewPlugin.js", json.get("script"));
		JSONObject action = (JSONObject) ((JSONArray) json.get("actions")).get(0);
		assertEquals("CustomSPViewPluginAction", action.get("id"));
		assertEquals("customSPViewPluginAction", action.get("action"));
		assertEquals("privViewDoc", action.get("privilegeName"));
	}

	@Test
	public void theInitialPaymentsAddUpToTheTotalOfTheWorkItem() throws Exception {
		String wob = "10A40000000000000000000000000002"; // the loan of the engine's set-up, waiting in LoanPayments
		PluginWeb web = call("InitialPayments", "CaseID", "CASE-7", "Url", "queue=LoanPayments&wob=" + wob + "&a=1&b=2&repositoryId=p8repo",
				"transportCharges", "100", "rmvCharges", "20", "valuationFee", "30", "savingsDeposit", "40", "otherCharges", "5",
				"settlemetOfContract", "0", "currentMonthRental", "1000", "vATOnCurrentMonthRental", "150", "vATOnPrePaidRentals", "0",
				"prePaidRentals", "0", "vatOnServiceOrTRCharges", "15", "voucherDiscount", "-50", "serviceCharges", "60", "stampDuty", "10");
		assertEquals("NO", JSONObject.parse(web.out.toString()).get("reload"));

		// A separate process-engine logon reads the work item back, so the check sees what the
		// service stored, not its reply.
		VWSession pe = new VWSession();
		pe.logon("p8admin", "p8admin", "FNTESTcp1");
		// The work object number is both the lower and the upper bound on F_WobNum, so only that
		// one item can match.
		VWQueueQuery query = pe.getQueue("LoanPayments").createQuery("F_WobNum", new Object[] { new VWWorkObjectNumber(wob) },
				new Object[] { new VWWorkObjectNumber(wob) }, 97, null, null, 5);
		VWStepElement item = (VWStepElement) query.next();
		// The posted amounts add up to 1380, the -50 discount included; the expected Total of 1680
		// is that plus the 300 of CribCharges.
		assertEquals("1680.0", item.getParameterValue("Total"));
		assertEquals("300.0", item.getParameterValue("CribCharges"));
	}

	@Test
	public void theDateOfBirthAndAgeComeFromTheIdNumber() throws Exception {
		// Digits 123 after the year give 3 May 1985: 31+28+31+30 = 120 days, plus 3.
		JSONObject answer = JSONObject.parse(call("DateOfBirth", "nicNo", "851234567V", "gender", "male").out.toString());
		assertEquals("03/05/1985", answer.get("dob"));
		Calendar today = Calendar.getInstance();
		// The age is one less while today is still before 3 May.
		boolean beforeBirthday = today.get(Calendar.MONTH) < Calendar.MAY || today.get(Calendar.MONTH) == Calendar.MAY && today.get(Calendar.DAY_OF_MONTH) < 3;
		assertEquals((long) (today.get(Calendar.YEAR) - 1985 - (beforeBirthday ? 1 : 0)), ((Number) answer.get("age")).longValue());
		// Day 365 of 1985 is 31 December, so the age is one less on every day but that one.
		answer = JSONObject.parse(call("DateOfBirth", "nicNo", "853654567V", "gender", "male").out.toString());
		assertEquals("31/12/1985", answer.get("dob"));
		boolean birthday = today.get(Calendar.MONTH) == Calendar.DECEMBER && today.get(Calendar.DAY_OF_MONTH) == 31;
		assertEquals((long) (today.get(Calendar.YEAR) - 1985 - (birthday ? 0 : 1)), ((Number) answer.get("age")).longValue());
		// With gender female the digits are 623, and the expected date is the same as for 123,
		// i.e. 500 lower.
		answer = JSONObject.parse(call("DateOfBirth", "nicNo", "856234567V", "gender", "female").out.toString());
		assertEquals("03/05/1985", answer.get("dob"));

		// Builds an ID from last year's two digits and day 001, so the expected year falls in the
		// 2000s: two digits 23 → 2023.
		String twoDigitYear = new SimpleDateFormat("yy").format(Calendar.getInstance().getTime());
		int earlier = Integer.parseInt(twoDigitYear) - 1;
		String nic = String.format("%02d", earlier) + "0011234V";
		answer = JSONObject.parse(call("DateOfBirth", "nicNo", nic, "gender", "male").out.toString());
		assertEquals("01/01/" + (2000 + earlier), answer.get("dob"));
	}

	/** The field calculation with the database the start binds to the data source cfds (stubs/plugin-hosts): the rentals and their VAT. */
	@Test
	public void theRentalsComeFromTheProcedureOfTheDataSource() throws Exception {
		// Jetty's JNDI context factory lets rebind work within the test JVM.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.eclipse.jetty.jndi.InitialContextFactory");
		new InitialContext().rebind("cfds", CalculationDatabase.dataSource());
		JSONObject answer = JSONObject.parse(call("CaluclateField", "facilityAmount", "1000", "loanAmount", "800", "period", "12", "intrestRate", "9",
				"loanIntrestRate", "9", "prePaidRentals", "0", "vatPercentage", "15").out.toString());
		// The whole reply is the failure message; the VAT values are 15% of the rentals, 87.45 ×
		// 0.15 = 13.1175 → 13.12, and the loan rental is 0.8 × 87.45 = 69.96, with VAT 10.49.
		assertEquals(answer.toString(), "87.45", answer.get("rental"));
		assertEquals("13.12", answer.get("vat"));
		assertEquals("69.96", answer.get("loanRental"));
		assertEquals("10.49", answer.get("loanVat"));
	}

	@Test
	public void theServiceLogsOnAsTheProcessEngineAccountOfThePluginConfiguration() throws Exception {
		// The configuration is saved before the account is written so the finally block can put it
		// back.
		PluginServiceCallbacks callbacks = session.callbacks(plugin);
		String configuration = callbacks.loadConfiguration();
		callbacks.saveConfiguration("{\"userid\":\"ceuser\",\"password\":\"ceuser\"}");
		try {
			JSONObject answer = JSONObject.parse(call("CustomDialogBox", "CaseID", "CASE-7", "Url",
					"queue=LoanPayments&wob=10A40000000000000000000000000002&a=1&b=2&repositoryId=p8repo").out.toString());
			// past the logon and the work item, the search stops at the Loan class, which the stand-in's object store lacks
			assertEquals("E_BAD_CLASSID [Loan]", answer.get("response"));
		} finally {
			// Restoring it, with "" for none, keeps the account from reaching other tests such as
			// the one below.
			callbacks.saveConfiguration(configuration == null ? "" : configuration);
		}
	}

	@Test
	public void aServiceWithoutItsProcessEngineAccountAnswersTheError() throws Exception {
		// Runs with whatever configuration the store holds, so it depends on the account of the
		// test above having been removed.
		JSONObject answer = JSONObject.parse(call("CustomDialogBox", "CaseID", "CASE-7", "Url", "queue=LoanPayments&wob=1&a=1&b=2&repositoryId=p8repo").out.toString());
		assertTrue(answer.toString(), String.valueOf(answer.get("response")).contains("Logon failed for user ceuser"));
	}
}
