package com.ibm.ecm.sample;

import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.json.java.JSONObject;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Calculates the date of birth and age of a person from the NIC number.
 *
 */
public class DateOfBirth extends PluginService {
	public String getId() {
		return "DateOfBirth";
	}
	/**
	 * Expects nicNo and gender request parameters. Prints JSON with age and dob, or, on any
	 * failure, a response key holding the exception message.
	 */
	public void execute(PluginServiceCallbacks callback, HttpServletRequest request, HttpServletResponse response) throws Exception {
		PrintWriter pw=response.getWriter();
		JSONObject jsonObject=null;
		String nicNo=null;
		String currentAge = "";
		String year=null;
		String gender=null;
		try {
		System.out.println("DATE OF BIRTH");
		nicNo = request.getParameter("nicNo").toString();
		gender=request.getParameter("gender").toString();
		String currentYear=null;
		callback.loadConfiguration();
		
		
		// The first five NIC characters must be digits: two for the year, then three for the day
		// count. A shorter NIC fails in charAt.
		year=""+nicNo.charAt(0)+nicNo.charAt(1); // get yy of NIC no
		currentAge= ""+nicNo.charAt(2)+nicNo.charAt(3)+nicNo.charAt(4);
		System.out.println("currentAge :: "+currentAge);
		
		Calendar calendar=Calendar.getInstance();
		
		currentYear=Integer.toString( calendar.get(calendar.YEAR));
		// The current two-digit year is the pivot: in 2024, yy 23 becomes 2023 while 24 becomes
		// 1924.
		currentYear=currentYear.substring(2, 4);

		//Calculate year of birth: a NIC year below the last two digits of the current year is 20yy, otherwise 19yy.
		if(Integer.parseInt(year)<Integer.parseInt(currentYear)){
			year="20"+year;
		}
		else{
			year="19"+year;
		}
		System.out.println( " Year of birth "+year);
		
		//Calculate date of birth

		calendar.set(Calendar.YEAR, Integer.parseInt(year)); // add 1900/2000 to yy
		calendar.set(Calendar.MONTH, 0);
		// Day 0 of January rolls back to 31 December of the previous year, so adding the day count
		// lands on that day of the birth year: year 85 with 123 gives 03/05/1985.
		calendar.set(Calendar.DAY_OF_MONTH,0);
		calendar.set(Calendar.HOUR, 0);
		calendar.set(Calendar.MINUTE,0);
		calendar.set(Calendar.SECOND,0);
		calendar.set(Calendar.MILLISECOND,0);
		calendar.add(Calendar.DAY_OF_YEAR, Integer.parseInt(currentAge)); //add digits 3 to 5 of nic no to find out date of birth 
		if(gender.equalsIgnoreCase("female")){
			//for female cal
			calendar.add(Calendar.DAY_OF_YEAR, -500);
		}
		System.out.println("calendar year :: "+ calendar.get(Calendar.YEAR));
		
		
		Date date=calendar.getTime();
		
		System.out.println("date is " +date.toString());

		SimpleDateFormat dateFormat=new SimpleDateFormat("dd/MM/yyyy");  // date format

		
		String dob =dateFormat.format(date);
		System.out.println("test::  "+dob);
		//calculate the age
		Calendar birthDay = Calendar.getInstance();
		birthDay.setTimeInMillis(date.getTime());
		// get today
		long currentTime = System.currentTimeMillis();
		// Age is the difference of calendar years, less one when the birthday is still to come
		// this year.
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(currentTime);
		// do the calc
		int years = now.get(Calendar.YEAR) - birthDay.get(Calendar.YEAR);
		if (now.get(Calendar.MONTH) < birthDay.get(Calendar.MONTH)
				|| (now.get(Calendar.MONTH) == birthDay.get(Calendar.MONTH)
				&& now.get(Calendar.DAY_OF_MONTH) < birthDay.get(Calendar.DAY_OF_MONTH))) {
			years--;
		}
		System.out.println("Last year :: "+years);

		jsonObject=new JSONObject();
		jsonObject.put("age", years);
		jsonObject.put("dob",dob);
		pw.print(jsonObject);
		}
		catch(Exception e){
			System.out.println("Exception is "+e.getLocalizedMessage());
			e.printStackTrace();
			if(jsonObject==null){
				jsonObject=new JSONObject();
			}
			jsonObject.put("response",e.getLocalizedMessage());
			pw.print(jsonObject);
		}
		
		
	}
	
}
