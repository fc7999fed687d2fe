package com.ibm.ecm.mediator.od;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.edms.od.ODUser;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Mediator used to display available printers on the OD Server
 */
public class ODServerPrinterMediator
  extends BaseMediator
{
  /** The map of printers, the key is the printer name and the value is the printer type */
  HashMap printers = null;

  /** ODUser required for default printer */
  ODUser user = null;

/**
 * Constructor for ODServerPrinterMediator mediator, does nothing extra.
 */
  public ODServerPrinterMediator(HttpServletRequest request,
      MessageResources messageResources, Locale locale) {
  
      super(request, messageResources, locale);
  }

/*
 * Gets the printers map
 */
  public HashMap getPrinters() {

      // Created lazily, so callers never get null and can add to the result directly.
      if( printers == null )
      {
          printers = new HashMap(0);
      }

      return printers;
  }

/*
 * Sets the printers map
 */
  public void setPrinters( HashMap printers ) {
    
	this.printers = printers;
  }

/*
 * Adds to the printers map
 */
  public void addPrinter( String printerName, char printerType ) {

	// The type is stored as a Character. Adding the same name again replaces the earlier type.
	getPrinters().put( printerName, new Character(printerType) );
  }

/**
 * Gets the JSON objects
 * 
 * @return The JSON object
 */
  public JSONObject toJSONObject() {
    final String methodName = "toJSONObject";

    JSONObject jsonObject = super.toJSONObject();

	if( user != null ){
		String printerName;
		// getPrinter may throw when the user has no default printer. Both that case and a null
		// result become an empty string, so user_printer is always a string.
		try
		{
			printerName = user.getPrinter();
		}
		catch (Exception e)
		{
			printerName = ""; // user hasn't set default printer yet
		}
		
		if( printerName == null ){
			printerName = "";
		}
	    jsonObject.put("user_printer", printerName );	
	    jsonObject.put("user_printclass", user.getPrintClass());
	    jsonObject.put("user_printrouting",user.getPrintRouting());
	    jsonObject.put("user_printpagedef",user.getPrintPageDef());
	    jsonObject.put("user_printnode",user.getPrintNode());
	    jsonObject.put("user_printwriter",user.getPrintWriter());
	    jsonObject.put("user_printformdef",user.getPrintFormDef());
	    jsonObject.put("user_printerid",user.getPrinterID());
	    jsonObject.put("user_printforms",user.getPrintForms());
	    jsonObject.put("user_printbanner",user.getPrintBanner());
	    jsonObject.put("faxSenderName", user.getFullName());
	    jsonObject.put("faxSenderCompany", user.getCompany());
	    jsonObject.put("faxSenderTelNumber", user.getPhone());
	    jsonObject.put("faxSenderNumber", user.getFax());
	    jsonObject.put("faxCoverPage", user.getCoverPage());
	}

    JSONObject printerObject = null;  
    //Place printers in map object into a list and sort them case-insensitively
    List<Map.Entry> printers = new ArrayList<Map.Entry>(getPrinters().entrySet());
    Collections.sort(printers, new Comparator<Map.Entry>() {
    	public int compare(Map.Entry e1, Map.Entry e2) {
    		return e1.getKey().toString().compareToIgnoreCase(e2.getKey().toString());
    	}
    }
    );
    
    //Iterate over printers
    for(Map.Entry printer: printers){
    	
    	printerObject = new JSONObject();
    	printerObject.put("printer", printer.getKey().toString());
    	printerObject.put("printerType", printer.getValue().toString());
    	JSONUtils.accumulate(jsonObject, "printers", printerObject);
    	
    }
    
    Logger.logDebug(this, "toJSONObject", request, new StringBuffer("Returning JSON:").append(jsonObject.toString()).toString());

    return jsonObject;
  }

/**
 * Does nothing extra
 */
  public void fromJSONObject(JSONObject jsonObject) {
    
	super.fromJSONObject(jsonObject);
  }
  
  /**
   * Gets the OD user object
   * 
   * @return The user object
   */
  public ODUser getUser() {
	return user;
}

  /**
   * Sets the OD user object
   * 
   * @param user The user object
   */
  public void setUser(ODUser user) {
	this.user = user;
}
}
