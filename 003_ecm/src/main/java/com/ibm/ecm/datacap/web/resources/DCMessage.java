/*
 * Holds one product message: a numeric id, its text, user and admin responses, an explanation,
 * more information, and a type. A message is built either from a JSON object or from a message key
 * looked up through DCResources for a locale. The format methods then fill the {n} placeholders in
 * place. doLocalization rebuilds the message for another locale from the stored key and merges the
 * result in. getAsJASONFormat writes the fields back to JSON.
 */
package com.ibm.ecm.datacap.web.resources;

import com.ibm.json.java.JSONObject;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;

public class DCMessage {
	private int id;
	private String text;
	private String userResponse;
	private String adminResponse;
	private String explanation;
	
	public String getMoreInformation() {
		return moreInformation;
	}

	public void setMoreInformation(String moreInformation) {
		this.moreInformation = moreInformation;
	}

	private String moreInformation;
	/**
	 * Set only by the key-based constructor or by direct assignment. When it is null or empty,
	 * doLocalization returns the message unchanged.
	 */
	public String msgKey;
	
	public enum MessageType{ERROR,WARNNING,INFORMATION}; 
	private MessageType type = MessageType.ERROR;
	
	public DCMessage(JSONObject msg,MessageType type) {
		if (msg != null){
			this.type = type;
			// number must be a String that holds a decimal integer. Any other value type fails the
			// cast, and a non-numeric string throws NumberFormatException.
			this.id = Integer.valueOf((String)msg.get("number"));
			this.text = (String) msg.get("text");
			this.userResponse = (String) msg.get("userResponse");
			this.adminResponse = (String) msg.get("adminResponse");
			this.explanation = (String) msg.get("explanation");
			this.moreInformation = (String) msg.get("moreInformation");
			// Converts line feeds to HTML breaks, so "a\nb" becomes "a<br>b". getAsJASONFormat
			// writes the converted form, so a round trip does not restore the newlines.
			if(this.moreInformation!=null)
				this.moreInformation = this.moreInformation.replaceAll("\n", "<br>");
		}else{
			throw new NullPointerException();
		}
	}
	
	public JSONObject getAsJASONFormat() {
		JSONObject msg = new JSONObject();
		// The type is not written, so a message rebuilt from this JSON takes whatever type its
		// constructor is given. number is written as a String so that the JSON constructor can
		// parse it again.
		msg.put("messageProductId", "IDC");
		
		msg.put("number", (new Integer(this.id).toString()));
		msg.put("text", getText() );
		msg.put("explanation", getExplanation());
		msg.put("userResponse", getUserResponse());
		msg.put("adminResponse", getAdminResponse());
		msg.put("moreInformation", getMoreInformation());
		return msg;
	}
	
	public DCMessage() {
		
	}
	
	public DCMessage(String msgkey, MessageType type,Locale locale) {
		this.type = type;
		this.msgKey = msgkey;
		// The .id and .text entries are required, because ResourceBundle.getString throws
		// MissingResourceException when a key is absent and that exception leaves this
		// constructor. The four entries below are optional and stay null when missing.
		this.id = Integer.valueOf(DCResources.getId(msgkey, locale));
			this.text = DCResources.getText(msgkey, locale);
			try{
				this.userResponse = DCResources.getUserResponse(msgkey, locale);
			}catch(MissingResourceException e){
				
			}
			try{
				this.adminResponse = DCResources.getAdminResponse(msgkey, locale);
			}catch(MissingResourceException e){
			}
			try{
			this.explanation = DCResources.getExplanation(msgkey, locale);
			}catch(MissingResourceException e){
				
			}
			try{
				this.moreInformation = DCResources.getMoreInformation(msgkey, locale);
			}catch(MissingResourceException e){
				
			}
		
	}

	public DCMessage doLocalization(Locale locale) {
		if(this.msgKey!=null && !this.msgKey.equals("")){
			// The fresh message holds the raw bundle strings. After copyMessage, any inserts
			// applied earlier by the format methods are replaced and must be applied again.
			DCMessage msg = DCMessage.getDCMessage(this.msgKey,type, locale);
			return this.copyMessage(msg);
		}else{
			return this;
		}
	}
	
	public static DCMessage getDCMessage(String msgKey,MessageType type,Locale locale){
		return new DCMessage(msgKey,type,locale);
	}
	
	
	public int getId() {
		return id;
	}

	public DCMessage setId(int id) {
		this.id = id;
		return this;
	}

	public String getText() {
		return text;
	}

	public DCMessage setText(String text) {
		this.text = text;
		return this;
	}

	public String getUserResponse() {
		return userResponse;
	}

	public DCMessage setUserResponse(String userResponse) {
		this.userResponse = userResponse;
		return this;
	}

	public String getAdminResponse() {
		return adminResponse;
	}

	public DCMessage setAdminResponse(String adminResponse) {
		this.adminResponse = adminResponse;
		return this;
	}

	public String getExplanation() {
		return explanation;
	}

	public DCMessage setExplanation(String explanation) {
		this.explanation = explanation;
		return this;
	}

	public MessageType getType() {
		return type;
	}

	public DCMessage setType(MessageType type) {
		this.type = type;
		return this;
	}

	
	
	/**
	 * When there is no text yet, the inserts become the text, each followed by a space, so {"a",
	 * 3} gives "a 3 ". Otherwise the trimmed text is used as a MessageFormat pattern, so " Cannot
	 * open {0} " with {"x.xml"} gives "Cannot open x.xml". In the joining branch, a null array or
	 * null element throws NullPointerException.
	 */
	public void formatText(Object[] inserts){
		if(this.text == null){
			StringBuffer sb = new StringBuffer();
			for(Object s:inserts){
				sb.append(s.toString()).append(" ");
			}
			this.text = sb.toString();
		}else{
			this.text = this.text.trim();
			this.text = MessageFormat.format(this.text, inserts );	
		}
	}
	public void formatUserResponse(Object[] inserts){
		if(this.userResponse == null){
			StringBuffer sb = new StringBuffer();
			for(Object s:inserts){
				sb.append(s.toString()).append(" ");
			}
			this.userResponse = sb.toString();
		}else{
			
			this.userResponse = this.userResponse.trim();
			this.userResponse = MessageFormat.format(this.userResponse, inserts );		
		}
	}
	
	public void formatAdminResponse(Object[] inserts){
		if(this.adminResponse == null){
			StringBuffer sb = new StringBuffer();
			for(Object s:inserts){
				sb.append(s.toString()).append(" ");
			}
			this.adminResponse = sb.toString();
		}else{
			this.adminResponse = this.adminResponse.trim();
			this.adminResponse = MessageFormat.format(this.adminResponse, inserts );	
		}
	}
	
	public void formatExplanation(Object... inserts){
		if(this.explanation == null){
			StringBuffer sb = new StringBuffer();
			for(Object s:inserts){
				sb.append(s.toString()).append(" ");
			}
			this.explanation = sb.toString();
		}else{
			this.explanation = this.explanation.trim();
			this.explanation = MessageFormat.format(this.explanation, inserts );
		}
	}
	
	public void formatMoreInformation(Object[] inserts){
		if(this.moreInformation == null){
			StringBuffer sb = new StringBuffer();
			for(Object s:inserts){
				sb.append(s.toString()).append(" ");
			}
			this.moreInformation = sb.toString();
		}else{
			this.moreInformation = this.moreInformation.trim();
			this.moreInformation = MessageFormat.format(this.moreInformation, inserts );
		}
	}
	
	public DCMessage copyMessage(DCMessage msg){
		// The id is always taken from msg. Each string field is replaced only when msg has a
		// non-empty value, so entries missing in the new locale keep their old text. type and
		// msgKey are never copied.
		if(this.equals(msg)){
			return this;
		}
		this.id = msg.id;
			
		if(msg.text!=null && !msg.text.equals("")){
			this.text = msg.text;
		}
		
		if(msg.explanation!=null&&!msg.explanation.equals(""))
			this.explanation = msg.explanation;
		
		if(msg.userResponse!=null&&!msg.userResponse.equals(""))
			this.userResponse = msg.userResponse;
		
		if(msg.adminResponse!=null&&!msg.adminResponse.equals(""))
			this.adminResponse = msg.adminResponse;
		
		if(msg.moreInformation!=null&&!msg.moreInformation.equals(""))
			this.moreInformation = msg.moreInformation;
		
		return this;
	}
	@Override
	public boolean equals(Object o){
		if(o==null)
			return false;
		if(o == this){
			return true;
		}
		if(!(o instanceof DCMessage)){
			return false;
		}
		DCMessage msg = (DCMessage)o;
		// msgKey is not compared, so messages with the same content but different keys are equal.
		return (msg.id==this.id&&Objects.equals(msg.text, this.text) && msg.type == this.type && Objects.equals(msg.adminResponse, this.adminResponse) && 
				Objects.equals(msg.userResponse, this.userResponse)&&Objects.equals(msg.explanation, this.explanation) && Objects.equals(msg.moreInformation, this.moreInformation));
	}
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("Message ID : " + this.getId() + "\n\r");
		sb.append("Message type : " + this.getType() + "\n\r");
		sb.append("Text : " + this.getText() + "\n\r");
		sb.append("Explanation : " + this.getExplanation() + "\n\r");
		sb.append("User Response : " + this.getUserResponse() + "\n\r");
		sb.append("Admin Response : " + this.getAdminResponse() + "\n\r");
		sb.append("More Information: " + this.getMoreInformation() + "\n\r");
		return sb.toString();
	}

}
