// Stand-in for the database behind the data source "cfds" of the sample plug-in's field calculation
// (024_sample CaluclateField): an in-memory database of the served embedded Derby with the stored
// procedure FNET_CAL_RNT (11 inputs, 4 outputs, all text): the monthly rental of the facility amount
// and of the loan amount as annuities over the period (in months) at their yearly rates (percent,
// perYear payments a year), and the VAT on each at the VAT percentage. Bound to "cfds" by the start.
package sampledb;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.derby.jdbc.EmbeddedDataSource;

public class CalculationDatabase {

	private CalculationDatabase() {
	}

	/** The data source of the database, with the procedure created in it. */
	public static synchronized DataSource dataSource() throws SQLException {
		EmbeddedDataSource dataSource = new EmbeddedDataSource();
		dataSource.setDatabaseName("memory:cfds");
		dataSource.setCreateDatabase("create");
		try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
			if (!connection.getMetaData().getProcedures(null, null, "FNET_CAL_RNT").next())
				statement.execute("CREATE PROCEDURE FNET_CAL_RNT(IN FACILITY VARCHAR(32), IN LOAN VARCHAR(32), IN PERIOD VARCHAR(32), IN RATE VARCHAR(32),"
						+ " IN PER_YEAR VARCHAR(32), IN LOAN_RATE VARCHAR(32), IN PREPAID VARCHAR(32), IN SEC_RATE VARCHAR(32), IN SEC_DEPOSIT VARCHAR(32),"
						+ " IN VAT_PERCENT VARCHAR(32), IN RESIDUAL VARCHAR(32), OUT RENTAL VARCHAR(32), OUT VAT VARCHAR(32), OUT LOAN_RENTAL VARCHAR(32),"
						+ " OUT LOAN_VAT VARCHAR(32)) PARAMETER STYLE JAVA NO SQL LANGUAGE JAVA EXTERNAL NAME 'sampledb.CalculationDatabase.calculateRental'");
		}
		return dataSource;
	}

	/** The procedure FNET_CAL_RNT. */
	public static void calculateRental(String facility, String loan, String period, String rate, String perYear, String loanRate, String prepaid,
			String securityRate, String securityDeposit, String vatPercent, String residual, String[] rental, String[] vat, String[] loanRental,
			String[] loanVat) {
		double payments = Double.parseDouble(period), vatShare = Double.parseDouble(vatPercent) / 100, year = Double.parseDouble(perYear);
		double facilityRental = annuity(Double.parseDouble(facility), Double.parseDouble(rate) / 100 / year, payments);
		double loanAmountRental = annuity(Double.parseDouble(loan), Double.parseDouble(loanRate) / 100 / year, payments);
		rental[0] = String.format("%.2f", facilityRental);
		vat[0] = String.format("%.2f", facilityRental * vatShare);
		loanRental[0] = String.format("%.2f", loanAmountRental);
		loanVat[0] = String.format("%.2f", loanAmountRental * vatShare);
	}

	private static double annuity(double amount, double ratePerPayment, double payments) {
		return ratePerPayment == 0 ? amount / payments : amount * ratePerPayment / (1 - Math.pow(1 + ratePerPayment, -payments));
	}
}
