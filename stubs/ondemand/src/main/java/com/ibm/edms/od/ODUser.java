// Stand-in for the archive client API (in-memory): a user of the archive with contact and print options.
package com.ibm.edms.od;

public class ODUser {
	final String userName;
	final int uid;
	String password;
	String[] groupNames = new String[0];
	String fullName = "", title = "", company = "", dept = "", building = "", room = "", phone = "", fax = "", email = "";
	String addr1 = "", addr2 = "", addr3 = "", addr4 = "", desc = "", acctInfo = "", coverPage = "";
	int authority;
	int timeOut = -1;
	String printer = "", printerID = "", printClass = "", printRouting = "", printPageDef = "", printNode = "", printWriter = "";
	String printFormDef = "", printForms = "", printBanner = "";
	private ODUser stored;

	ODUser(String userName, int uid) {
		this.userName = userName;
		this.uid = uid;
	}

	/** A copy handed to a session; updateUserPrintOpts writes its print options back. */
	ODUser copy() {
		ODUser u = new ODUser(userName, uid);
		u.stored = this;
		u.groupNames = groupNames.clone();
		u.fullName = fullName; u.title = title; u.company = company; u.dept = dept; u.building = building; u.room = room;
		u.phone = phone; u.fax = fax; u.email = email; u.addr1 = addr1; u.addr2 = addr2; u.addr3 = addr3; u.addr4 = addr4;
		u.desc = desc; u.acctInfo = acctInfo; u.coverPage = coverPage; u.authority = authority; u.timeOut = timeOut;
		copyPrintOpts(this, u);
		return u;
	}

	private static void copyPrintOpts(ODUser from, ODUser to) {
		to.printer = from.printer; to.printerID = from.printerID; to.printClass = from.printClass; to.printRouting = from.printRouting;
		to.printPageDef = from.printPageDef; to.printNode = from.printNode; to.printWriter = from.printWriter;
		to.printFormDef = from.printFormDef; to.printForms = from.printForms; to.printBanner = from.printBanner;
	}

	public void updateUserPrintOpts() throws ODException {
		if (stored == null) {
			throw new ODException(2100, "User " + userName + " is not bound to a server session");
		}
		synchronized (ODServer.LOCK) {
			copyPrintOpts(this, stored);
		}
	}

	public String[] getGroupNames() { return groupNames.clone(); }
	public int getUid() { return uid; }
	public String getUserName() { return userName; }
	public int getAuthority() { return authority; }
	public int getTimeOut() { return timeOut; }
	public String getFullName() { return fullName; }
	public String getTitle() { return title; }
	public String getCompany() { return company; }
	public String getDept() { return dept; }
	public String getBuilding() { return building; }
	public String getRoom() { return room; }
	public String getPhone() { return phone; }
	public String getFax() { return fax; }
	public String getEmail() { return email; }
	public String getAddr1() { return addr1; }
	public String getAddr2() { return addr2; }
	public String getAddr3() { return addr3; }
	public String getAddr4() { return addr4; }
	public String getDesc() { return desc; }
	public String getAcctInfo() { return acctInfo; }
	public String getCoverPage() { return coverPage; }
	public String getPrinter() { return printer; }
	public String getPrinterID() { return printerID; }
	public String getPrintClass() { return printClass; }
	public String getPrintRouting() { return printRouting; }
	public String getPrintPageDef() { return printPageDef; }
	public String getPrintNode() { return printNode; }
	public String getPrintWriter() { return printWriter; }
	public String getPrintFormDef() { return printFormDef; }
	public String getPrintForms() { return printForms; }
	public String getPrintBanner() { return printBanner; }
	public void setPrinterID(String v) { printerID = v; }
	public void setPrintClass(String v) { printClass = v; }
	public void setPrintRouting(String v) { printRouting = v; }
	public void setPrintPageDef(String v) { printPageDef = v; }
	public void setPrintNode(String v) { printNode = v; }
	public void setPrintWriter(String v) { printWriter = v; }
	public void setPrintFormDef(String v) { printFormDef = v; }
	public void setPrintForms(String v) { printForms = v; }
	public void setPrintBanner(String v) { printBanner = v; }
}
