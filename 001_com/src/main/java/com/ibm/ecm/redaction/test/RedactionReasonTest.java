/*
 * Exercises the redaction reason utility from main: it initializes configuration, stores two
 * sample reasons, then retrieves and prints every reason. A configuration failure is only printed,
 * so the store and retrieve calls still run. deleteRedactionReason simply passes its argument on,
 * and main does not call it.
 */
package com.ibm.ecm.redaction.test;

import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.redaction.RedactionReason;
import com.ibm.ecm.redaction.util.RedactionReasonUtil;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RedactionReasonTest {

	public static void main(String[] args) {
		try {
			Config.initialize("true", null, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		storeRedactionReasons();
		retrieveRedactionReasons();
	}	
	
	public static void storeRedactionReasons() {
		List<RedactionReason> redactionReasons = new ArrayList<RedactionReason>();
		
		RedactionReason redactionReason = new RedactionReason();
		redactionReason.setDescription("Social Security Data");
		redactionReason.setName("SSN Data");
		redactionReason.setId("1");
		redactionReasons.add(redactionReason);
		
		// The second reason is built from JSON with the keys description, name, id and ruleId.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("description", "Credit Card Data");
		jsonObject.put("name", "CC Data");
		jsonObject.put("id", "2");
		jsonObject.put("ruleId", "2");
		redactionReason = new RedactionReason(jsonObject);		
					
		redactionReasons.add(redactionReason);
		
		RedactionReasonUtil.storeRedactionReasons(null, redactionReasons);
	}		
	
	public static void retrieveRedactionReasons() {
		List<RedactionReason> redactionReasons = RedactionReasonUtil.retrieveRedactionReasons(null);
		
		// Prints the reasons in the order the returned list iterates them.
		Iterator<RedactionReason> iterator = redactionReasons.iterator();
		while(iterator.hasNext()) {
			RedactionReason redactionReason = iterator.next();
			System.out.println(redactionReason.toString());
		}
	}	
	
	public static void deleteRedactionReason(String redactionReason) {
		RedactionReasonUtil.deleteRedactionReason(null, redactionReason);
	}	
	
}
