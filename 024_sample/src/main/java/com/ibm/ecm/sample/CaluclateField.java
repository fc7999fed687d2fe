/*
 * Passes loan figures from the HTTP request to the FNET_CAL_RNT stored procedure and returns its
 * four computed outputs to the client as JSON. The database connection comes from the "cfds" JNDI
 * data source. Six inputs come from request parameters and five are fixed in code. All of them are
 * bound as strings without parsing, so any number format check happens only inside the procedure.
 * Success yields the four outputs plus reload "YES", and any exception yields a JSON object whose
 * "response" holds the error message.
 */
package com.ibm.ecm.sample;

import com.filenet.api.core.ObjectStore;
import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.json.java.JSONObject;

import filenet.vw.api.VWQueue;
import filenet.vw.api.VWQueueQuery;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepElement;

import java.io.PrintWriter;
import java.sql.CallableStatement;
import java.sql.Connection;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

/**Plugin service that calculates rentals and VAT through a stored procedure
*/
public class CaluclateField extends PluginService{
 
	
	/**
	 * Calls the FNET_CAL_RNT procedure with the request values and writes the
	 * rental, VAT, loan rental and loan VAT back as JSON.
	 */
	public void execute(PluginServiceCallbacks callback, HttpServletRequest request, HttpServletResponse response) 
		throws Exception {
		String stepProcessorUrl=null,splitUrl1[]=null,splitUrl2[]=null,splitUrl3[]=null,splitUrl4[]=null;
		String wobNum=null,queueName=null,repositoryId=null;
		ObjectStore objectStore=null;
		VWSession session=null;
		VWQueue vwQueue = null;
		VWQueueQuery vwQueueQuery=null;
		String indexName=null;
		Object [] firstValues=null;
		String filter=null;
		int queryFlags = 0;
		Object[] substitutionVars=null;
		int fetchType=0;
		VWStepElement vwStepElement=null;
		String incomeFromEmployment=null,incomeFromAllowance=null,incomeFromBusiness=null,
				IncomeFromOtherSources=null,SpouseOrPartner_sIncome=null,ProjectedIncomeLeasedAsset=null,
				HouseRent_Mortgage_PropertyTax=null,LoanAndLeaseRe_paymentO_bligationsWkingExepnses=null,
				LivingExpenses_Food_Beverages_Clothing_GeneralHealth_School_Loan_AtmOrBank=null,
				IncomeTax=null,OtherExpenses=null,facilityAmount=null,commissionTypes=null,loanAmount=null,rental=null, 
				loanRental = null,vat = null,loanVat = null;
		PrintWriter pw = response.getWriter();
		JSONObject jsonResponse=null;
		Connection con=null;
		String period=null,intrestRate=null,perYearCf=null,
		loanIntrestRate=null,prePaidRentals=null,secRate=null,secDeposit=null,vatPercentage=null,residualAmount=null;
		CallableStatement  pstmt=null;
		
		try {
			System.out.println("Calculate fields :: ");
			jsonResponse = new JSONObject();
			
			// A missing parameter makes getParameter return null, and toString then throws a
			// NullPointerException. The catch below turns that into a "response" message before
			// any database work starts.
			facilityAmount=request.getParameter("facilityAmount").toString();
			loanAmount=request.getParameter("loanAmount").toString();
			period=request.getParameter("period").toString();
			intrestRate=request.getParameter("intrestRate").toString();
			// These inputs are not taken from the request: perYearCf is fixed at "12", and
			// secRate, secDeposit and residualAmount at "0". The procedure therefore always sees
			// the same values for them.
			perYearCf = "12";
			loanIntrestRate=request.getParameter("loanIntrestRate").toString();
			prePaidRentals=request.getParameter("prePaidRentals").toString();
			secRate="0";
			secDeposit="0";
			vatPercentage=request.getParameter("vatPercentage").toString();
			residualAmount="0";
			
			Context ctx=new InitialContext();
			DataSource ds=(DataSource)ctx.lookup("cfds");
			con=ds.getConnection();
			System.out.println("TEST FOR STEP UPDATE*********");
			// The call has fifteen placeholders: positions 1 to 11 are inputs bound below in this
			// order, and 12 to 15 are outputs. Changing the procedure signature means updating
			// both this string and every index.
			pstmt=con.prepareCall("call FNET_CAL_RNT(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			pstmt.setString(1, facilityAmount);
			pstmt.setString(2, loanAmount);
			pstmt.setString(3, period);
			pstmt.setString(4, intrestRate);
			pstmt.setString(5, perYearCf);
			pstmt.setString(6, loanIntrestRate);
			pstmt.setString(7, prePaidRentals);
			pstmt.setString(8, secRate);
			pstmt.setString(9,secDeposit);
			pstmt.setString(10, vatPercentage);
			pstmt.setString(11, residualAmount);
			// Outputs must be registered before the call executes, or the getString calls after it
			// cannot read them.
			pstmt.registerOutParameter(12, java.sql.Types.VARCHAR);
			pstmt.registerOutParameter(13, java.sql.Types.VARCHAR);
			pstmt.registerOutParameter(14, java.sql.Types.VARCHAR);	
			pstmt.registerOutParameter(15, java.sql.Types.VARCHAR);
			pstmt.executeUpdate();
			// Outputs are read by position: 12 is rental, 13 VAT, 14 loan rental and 15 loan VAT,
			// matching the keys put into the JSON below.
			rental=pstmt.getString(12);
			vat=pstmt.getString(13);
			loanRental=pstmt.getString(14);
			loanVat=pstmt.getString(15);
			System.out.println("record i sretrievd from db \n "+rental+" \n "+vat+" \n "+loanRental+" \n "+loanVat );
			jsonResponse.put("rental", rental); 
			jsonResponse.put("vat", vat);
			jsonResponse.put("loanRental", loanRental); 
			jsonResponse.put("loanVat", loanVat);
			// "reload" is set only on success, because the error path puts just a "response" key.
			jsonResponse.put("reload", "YES");
			pw.print(jsonResponse);
		} catch (Exception e) {
			System.out.println("Exception is "+e.getLocalizedMessage());
			e.printStackTrace();
			jsonResponse.put("response", e.getLocalizedMessage());
			pw.print(jsonResponse);
		}finally{
			stepProcessorUrl=null;splitUrl1=null;splitUrl2=null;splitUrl3=null;splitUrl4=null;
			wobNum=null;queueName=null;repositoryId=null;
			objectStore=null;
			session=null;
			vwQueue = null;
			vwQueueQuery=null;
			indexName=null;
			firstValues=null;
			filter=null;
			queryFlags = 0;
			substitutionVars=null;
			fetchType=0;
			vwStepElement=null;
			incomeFromEmployment=null;incomeFromAllowance=null;incomeFromBusiness=null;
			IncomeFromOtherSources=null;SpouseOrPartner_sIncome=null;ProjectedIncomeLeasedAsset=null;
			HouseRent_Mortgage_PropertyTax=null;LoanAndLeaseRe_paymentO_bligationsWkingExepnses=null;
			LivingExpenses_Food_Beverages_Clothing_GeneralHealth_School_Loan_AtmOrBank=null;
			IncomeTax=null;OtherExpenses=null;facilityAmount=null;commissionTypes=null;loanAmount=null;rental=null;
			loanRental=null; vat=null;loanVat=null;
			// The statement is closed before its connection. Each close has its own try, so a
			// failure closing the statement still lets the connection be closed.
			if (pstmt != null) try { pstmt.close(); } catch (Exception ex) { ex.printStackTrace(); }
			if (con != null) try { con.close(); } catch (Exception ex) { ex.printStackTrace(); }
			con=null;
		}
		
	}

	public String getId() {
		return "CaluclateField";
	}
}
