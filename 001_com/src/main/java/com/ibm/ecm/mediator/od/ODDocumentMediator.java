/*
 * Turns one search hit, and the folder it was found in, into a JSON object that describes the
 * document's properties. A caller sets the hit and the folder before calling toJSONObject. It can
 * also set the mime type, the hover-help flag and the updateable switch. toJSONObject first adds
 * template and document fields. It then adds a systemProperties array, built by
 * addSystemProperties, and finally one criterias entry for each displayed folder criterion. Each
 * criterias entry holds the criterion's limits, valid values, current value and, when enabled, a
 * readOnly flag. Two private lookups turn the hit's type code and location number into localized
 * labels, and date, time and timestamp values are rewritten as ISO strings.
 */
package com.ibm.ecm.mediator.od;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.DocumentInfoMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.ecm.util.od.ODUtil;
import com.ibm.edms.od.ODCriteria;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODFolder;
import com.ibm.edms.od.ODHit;
import com.ibm.edms.od.ODHitProperties;
import com.ibm.json.java.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class ODDocumentMediator extends DocumentInfoMediator 
{
	/**
	 * Date formats for the current request. getFormat reads them to return the pattern for an
	 * xs:date, xs:time or xs:timestamp type.
	 */
	private WCDateFormat wcDateFormat = WCDateFormat.getDefaultDateFormats(request); 
	
	/**
	 * The document being described. While it is null, toJSONObject returns only the inherited
	 * fields.
	 */
	public ODHit hit = null;
	/**
	 * Supplies the display order and criteria for the criterias array, plus the template
	 * description. It must be set whenever hit is set, because toJSONObject reads it as soon as
	 * hit is non-null.
	 */
	public ODFolder folder = null;
	public String docID = null;
	public String formType = null;
	public boolean showFieldHoverHelp = false;
	/**
	 * When true, which is the default, each criterias entry gets a readOnly flag worked out from
	 * the hit's application group.
	 */
	public boolean odGetAppGrpUpdateable = true;
	
	/**
	 * Only getCriterias and setCriterias use this; toJSONObject takes its criteria from folder
	 * instead.
	 */
	protected Enumeration criterias = null;

	// timezone adjustment value, in millisec
	private int timezoneAdjust = 0;
	
	/**
	 * The public constructor starts the form in edit mode.
	 */
	public ODDocumentMediator(HttpServletRequest request, MessageResources resources, Locale locale)
	{
		super(request, resources, locale);
		
		formType = "edit";
	}
	public void setTimezoneAdjust(int ta) {
		timezoneAdjust = ta;
	}
	
	/**
	 * Unlike the public constructor, this one leaves formType null, so getFormType reports search
	 * for mediators built from another mediator.
	 */
	protected ODDocumentMediator(HttpServletRequest request, BaseMediator baseMediator)
	{
		super(request, baseMediator);
	}

	public ODHit getHit()
   {
      return hit;
   }

   public String getDocID()
   {
      return docID;
   }

   public void setDocID(String docID)
   {
      this.docID = docID;
   }

	public ODFolder getFolder()
	{
		return folder;
	}
	
	public void setFolder(ODFolder folder)
	{
		this.folder = folder;
	}
	
	public void setHit(ODHit hit)
	{
		this.hit = hit;
	}
	
	/**
	 * Stores and returns search when no type was given, so this getter never returns null, even
	 * after setFormType(null).
	 */
	public String getFormType()
	{
		if (formType == null)
			formType = "search";
		return formType;
	}
	
	public void setFormType(String formType)
	{
		this.formType = formType;
	}
	
	public Enumeration getCriterias()
	{
	  return criterias;
	}
	
	  public void setCriterias(Enumeration criterias)
	{
	  this.criterias = criterias;
	}
	
	public JSONObject toJSONObject()
	{
		String methodName = "toJSONObject"; //$NON-NLS-1$
		
		// Starts from the inherited fields, so everything below only adds to them.
		JSONObject jsonObject = super.toJSONObject();
		
	      // Without a hit, none of the document, system or criteria fields are added.
	      if(getHit() != null){
	          // Both template_name and template_label use the hit's folder name; template_desc
	          // comes from the folder field.
	          jsonObject.put("template_name",getHit().getFolderName()); //$NON-NLS-1$
	          jsonObject.put("template_label",getHit().getFolderName()); //$NON-NLS-1$
	          jsonObject.put("template_desc",folder.getDescription()); //$NON-NLS-1$
	          jsonObject.put("docid",getHit().getDocId()); //$NON-NLS-1$
	          String mimeType = getMimeType();
	          // A mime type set on the mediator takes precedence; otherwise ODUtil works it out
	          // from the hit.
	          jsonObject.put("mimetype",  mimeType == null? ODUtil.getMimeType(getHit()) : mimeType); //$NON-NLS-1$
	          jsonObject.put("file_ext",  getHit().getViewExt()); //$NON-NLS-1$
	          
	          JSONUtils.put(jsonObject, "showFieldHoverHelp", getShowFieldHoverHelp()); //$NON-NLS-1$
	          
	          addSystemProperties(jsonObject);
	          
	          // Criteria are processed in the folder's display order, so the criterias array keeps
	          // that order.
	          String [] criteriaDisplayOrdered = getFolder().getDisplayOrder();
	          for (int i=0; i < criteriaDisplayOrdered.length; i++) {

			        ODCriteria loopCriteria = getFolder().getCriteria(criteriaDisplayOrdered[i]);
					
	            // skip score or highlight or summary type
	            String dataType = ODUtil.getCriteriaType(loopCriteria, ""); //$NON-NLS-1$
	            // The match ignores case, and only these three types are dropped. Every other
	            // type, dates and times included, produces an entry.
	            if (!dataType.equalsIgnoreCase("xs:highlight") 
	                && !dataType.equalsIgnoreCase("xs:score")
	                && !dataType.equalsIgnoreCase("xs:summary")) {
	              
	              JSONObject jsonCriteria = new JSONObject();
	              
		            String name = loopCriteria.getName();

		            // readOnly is only set when odGetAppGrpUpdateable is on
		            if (odGetAppGrpUpdateable) {
		                // get readOnly flag
		                boolean readOnly = false;
		                // Whether the field is read-only depends on how this criterion maps onto
		                // the hit's own application group.
		                String appGroupName = getHit().getApplGrpName();
	                  String [] mappedAppGrpField = loopCriteria.getDBFieldNames(appGroupName);
	                  // A criterion with no mapped database field in this group is marked
	                  // read-only.
	                  if (mappedAppGrpField == null){
	                    readOnly= true;
	                  }
	                  // Any mapped field that is not updateable makes the whole criterion
	                  // read-only, and the loop stops at that field. For example, with fields A
	                  // and B where only B is not updateable, readOnly becomes true while checking
	                  // B.
	                  for (int j=0; mappedAppGrpField != null && j < mappedAppGrpField.length; j++) {
		                  boolean isUpdateable =true;
		                  try{
		                	  isUpdateable = loopCriteria.isUpdateable(appGroupName, mappedAppGrpField[j]);
			                  if  (!isUpdateable) {
			                    readOnly = true;
			                    break;
			                  }
		                  }catch(ODException et){
		                	  // A field whose check throws leaves readOnly as it was, so an error
		                	  // never makes a criterion read-only on its own.
		                	  Logger.logError(this, methodName, this.request, et);
		                	// not breaking, the error is only logged
		                  }
		                  
	                  }
	
		                jsonCriteria.put("readOnly", readOnly); //$NON-NLS-1$
	                
		            }
			                
			                // Name and label carry the same criterion name.
			                jsonCriteria.put("name", name);
			                jsonCriteria.put("label", name);
			                
		              // set min and max
		              jsonCriteria.put("minValue", (loopCriteria.getMinSearchValue() != null ? loopCriteria.getMinSearchValue() : "")); //$NON-NLS-1$
		              // Like the minimum on the line above, an unset maximum is sent as an empty
		              // string rather than null.
		              jsonCriteria.put("maxValue", (loopCriteria.getMaxSearchValue() != null ? loopCriteria.getMaxSearchValue() : "")); //$NON-NLS-1$		
		              JSONUtils.put(jsonCriteria, "maxEntry", loopCriteria.getMaxEntryChars()); //$NON-NLS-1$
		              
			          	// get the list of valid values
		              	putValueArrayInJSONObject(jsonCriteria, "validValues", ODUtil.getValidValues(loopCriteria, getMessageResources(), locale)); //$NON-NLS-1$
			          
				        // Sends the hit's displayed value for this criterion, which for date types
				        // is still in the criterion's display format.
				        String values = getHit().getDisplayValue(name);
				        
				        // date and time values are converted to ISO format
				        if (dataType.equalsIgnoreCase("xs:time") || dataType.equalsIgnoreCase("xs:date") || dataType.equalsIgnoreCase("xs:timestamp")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				        	// Reparses the displayed string using the criterion's display format.
				        	// The last argument is true only when the field qualifier is 'Z'.
				        	values = ODUtil.getISODateString(request, values, loopCriteria.getDisplayFmt(), loopCriteria.getFieldQualifier()=='Z');
				        }
				        jsonCriteria.put("values", values); //$NON-NLS-1$
				        
				        // Accumulate jsonCriteria to 'jsonObject.criterias', which will become an array in the end
				        JSONUtils.accumulate(jsonObject, "criterias", jsonCriteria); //$NON-NLS-1$
				        
				        // free
				        loopCriteria = null;
				        jsonCriteria = null;
	            } 
		        } 
	      } 
	      
	    Logger.logDebug(this, methodName, this.request, "Returning JSON: " + jsonObject.toString()); //$NON-NLS-1$
	    return jsonObject;
	}
	
	
	/**
	 * Adds one object with name, values and label to the systemProperties array for each document
	 * property, with labels localized for getLocale(). If any call inside the try block throws,
	 * the remaining entries in that block are not added and the error is logged. idValue is added
	 * after the block in every case, so it is always the last entry. The hit must be set, as
	 * toJSONObject ensures.
	 */
	void addSystemProperties(JSONObject jsonObject)
	{
	    String methodName = "addSystemProperties"; //$NON-NLS-1$
	    
	    JSONObject jsonSystemProperties = null;

	    try {
	    	
	    	// common system properties
	        ODHitProperties prop = getHit().getProperties();
	            // hitLength is the length from the hit properties, written as a string.
	            jsonSystemProperties = new JSONObject();
	            jsonSystemProperties.put("name",  "hitLength");
	            jsonSystemProperties.put("values",  ""+prop.getLength());
	            jsonSystemProperties.put("label",  MessageUtil.getMessage(getLocale(), "search.results.header.length")); //$NON-NLS-1$ //$NON-NLS-2$         
	            JSONUtils.accumulate(jsonObject, "systemProperties", jsonSystemProperties); //$NON-NLS-1$
	
	        jsonSystemProperties = new JSONObject();
	        jsonSystemProperties.put("name",  "doc_name");
	        jsonSystemProperties.put("values",  getHit().getDocumentName());
	        jsonSystemProperties.put("label",  MessageUtil.getMessage(getLocale(),  "retrieve.doc.name.label")); //$NON-NLS-1$ //$NON-NLS-2$            
	        JSONUtils.accumulate(jsonObject, "systemProperties", jsonSystemProperties); //$NON-NLS-1$
	
	       
	        jsonSystemProperties = new JSONObject();
	        jsonSystemProperties.put("name",  "mimetype");
	        jsonSystemProperties.put("values",  getTypeString(getHit().getDocType()));
	            jsonSystemProperties.put("label",  MessageUtil.getMessage(getLocale(),  "retrieve.doc.type.label")); //$NON-NLS-1$ //$NON-NLS-2$               
	            JSONUtils.accumulate(jsonObject, "systemProperties", jsonSystemProperties); //$NON-NLS-1$
	
	            jsonSystemProperties = new JSONObject();
	        jsonSystemProperties.put("name",  "file_ext");
	        jsonSystemProperties.put("values",  getHit().getFileExt());
	            jsonSystemProperties.put("label",  MessageUtil.getMessage(getLocale(),  "retrieve.doc.ext.label")); //$NON-NLS-1$ //$NON-NLS-2$               
	            JSONUtils.accumulate(jsonObject, "systemProperties", jsonSystemProperties); //$NON-NLS-1$
	
	            jsonSystemProperties = new JSONObject();
	        jsonSystemProperties.put("name",  "doc_location");
	        jsonSystemProperties.put("values",  getLocationString(getHit().getDocLocation()));
	            jsonSystemProperties.put("label",  MessageUtil.getMessage(getLocale(),  "retrieve.doc.location")); //$NON-NLS-1$ //$NON-NLS-2$               
	            JSONUtils.accumulate(jsonObject, "systemProperties", jsonSystemProperties); //$NON-NLS-1$
	
	            jsonSystemProperties = new JSONObject();
	        jsonSystemProperties.put("name",  "application_group");
	        jsonSystemProperties.put("values",  getHit().getApplGrpName());
	            jsonSystemProperties.put("label",  MessageUtil.getMessage(getLocale(),  "retrieve.doc.app.group")); //$NON-NLS-1$ //$NON-NLS-2$               
	            JSONUtils.accumulate(jsonObject, "systemProperties", jsonSystemProperties); //$NON-NLS-1$
	
	            jsonSystemProperties = new JSONObject();
	        jsonSystemProperties.put("name",  "application");
	        jsonSystemProperties.put("values",  getHit().getApplName());
	            jsonSystemProperties.put("label",  MessageUtil.getMessage(getLocale(),  "retrieve.doc.app")); //$NON-NLS-1$ //$NON-NLS-2$               
	            JSONUtils.accumulate(jsonObject, "systemProperties", jsonSystemProperties); //$NON-NLS-1$
	
	        // Joins the application group id, primary node id, secondary node id and load name
	        // with hyphens. For example, 5, 2, 0 and L1 give 5-2-0-L1.
	        String partialLoadID = prop.getAGId() + "-" + prop.getPrimaryNodeId() + "-" + prop.getSecondaryNodeId() + "-" + prop.getLoadName(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	            jsonSystemProperties = new JSONObject();
	        jsonSystemProperties.put("name",  "partial_load_id");
	        jsonSystemProperties.put("values",  partialLoadID);
	            jsonSystemProperties.put("label",  MessageUtil.getMessage(getLocale(),  "retrieve.doc.partial.load.id")); //$NON-NLS-1$ //$NON-NLS-2$               
	            JSONUtils.accumulate(jsonObject, "systemProperties", jsonSystemProperties); //$NON-NLS-1$
	
	            jsonSystemProperties = new JSONObject();
	        jsonSystemProperties.put("name",  "file_size");
	
	        // the file size may not be available
	        try
	        {
	            // Uses getDocumentSize when it is positive. When it is -1 and the document is not
	            // a large object, the properties length is used instead. Any other case leaves 0.
	            long fileSize = 0;
	            if (getHit().getDocumentSize() > 0)
	            {
	                fileSize = getHit().getDocumentSize();
	            }
	            else if (getHit().getDocumentSize() == -1 && !getHit().isLargeObject())
	            {
	                fileSize = getHit().getProperties().getLength();
	            }
	            
	            // A size of zero or less shows the not-available message, and so does any
	            // exception thrown while reading the size.
	            if (fileSize > 0)
	            {
	            	jsonSystemProperties.put("values",  "" + fileSize);
	            }
	            else
	            {
	            	jsonSystemProperties.put("values",  MessageUtil.getMessage(getLocale(), "retrieve.doc.not.available"));
	            }
	        }
	        catch (Exception e1)
	        {
	        	jsonSystemProperties.put("values",  MessageUtil.getMessage(getLocale(), "retrieve.doc.not.available"));
	        }
	        jsonSystemProperties.put("label",  MessageUtil.getMessage(getLocale(),  "retrieve.doc.file.size")); //$NON-NLS-1$ //$NON-NLS-2$               
	            JSONUtils.accumulate(jsonObject, "systemProperties", jsonSystemProperties); //$NON-NLS-1$
	
	            // Uses getNumPages when it is positive. For a large object, the count is otherwise
	            // (segments - 1) * pages per segment + pages in the last segment. For example, 3
	            // segments of 100 pages with 40 in the last gives 2 * 100 + 40 = 240.
	            int numPages = 0;
	        try
	        {
	            if (getHit().getNumPages() > 0){ 
	                numPages = getHit().getNumPages();
	            }
	            else if (getHit().isLargeObject()) {
	                numPages = (getHit().getNumSegments() - 1) * getHit().getNumPagesInSegment() + getHit().getNumPagesInLastSegment();
	            }
	        }
	        catch (Exception e)
	        {
	            // A failure while reading the page data is reported as one page, not as
	            // not-available.
	            numPages = 1;
	        }
	            jsonSystemProperties = new JSONObject();
	        jsonSystemProperties.put("name",  "num_pages");
	        // Zero means neither source gave a count, so the not-available message is shown.
	        if (numPages == 0)
	        {
	        	jsonSystemProperties.put("values",  MessageUtil.getMessage(getLocale(), "retrieve.doc.not.available"));
	        }
	        else
	        {
	        	jsonSystemProperties.put("values",  ""+ numPages);
	        }
	        
	            jsonSystemProperties.put("label",  MessageUtil.getMessage(getLocale(),  "retrieve.doc.num.pages")); //$NON-NLS-1$ //$NON-NLS-2$ 
	            JSONUtils.accumulate(jsonObject, "systemProperties", jsonSystemProperties); //$NON-NLS-1$
	
	            jsonSystemProperties = new JSONObject();
	        jsonSystemProperties.put("name",  "large_object");
	        if (getHit().isLargeObject())
	        {
	        	jsonSystemProperties.put("values",  MessageUtil.getMessage(getLocale(), "retrieve.doc.yes"));
	        }
	        else
	        {
	        	jsonSystemProperties.put("values",  MessageUtil.getMessage(getLocale(), "retrieve.doc.no"));
	        }
	            jsonSystemProperties.put("label",  MessageUtil.getMessage(getLocale(),  "retrieve.doc.large.object")); //$NON-NLS-1$ //$NON-NLS-2$ 
	            JSONUtils.accumulate(jsonObject, "systemProperties", jsonSystemProperties); //$NON-NLS-1$
	
	        // The segment count and pages-per-segment entries appear only for large objects. A
	        // value of zero or less, or a failed read, shows not-available.
	        if (getHit().isLargeObject())
	        {
	                jsonSystemProperties = new JSONObject();
	        	jsonSystemProperties.put("name",  "segment_num");
	            if (getHit().getNumSegments() > 0)
	            {
	                try
	                {
	                    jsonSystemProperties.put("values",  "" + getHit().getNumSegments());
	                }
	                catch (Exception e)
	                {
	                	jsonSystemProperties.put("values",  MessageUtil.getMessage(getLocale(), "retrieve.doc.not.available"));
	                }
	            }
	            else
	            {
	            	jsonSystemProperties.put("values",  MessageUtil.getMessage(getLocale(), "retrieve.doc.not.available"));
	            }
	            jsonSystemProperties.put("label",  MessageUtil.getMessage(getLocale(),  "retrieve.doc.num.segments")); //$NON-NLS-1$ //$NON-NLS-2$ 
	            JSONUtils.accumulate(jsonObject, "systemProperties", jsonSystemProperties); //$NON-NLS-1$
	
	                jsonSystemProperties = new JSONObject();
	            jsonSystemProperties.put("name",  "pages_segment");
	            if (getHit().getNumPagesInSegment() > 0)
	            {
	                try
	                {
	                	jsonSystemProperties.put("values",  "" + getHit().getNumPagesInSegment());
	                }
	                catch (Exception e)
	                {
	                	jsonSystemProperties.put("values",  MessageUtil.getMessage(getLocale(), "retrieve.doc.not.available"));
	                }
	            }
	            else
	            {
	            	jsonSystemProperties.put("values",  MessageUtil.getMessage(getLocale(), "retrieve.doc.not.available"));
	            }
	                jsonSystemProperties.put("label",  MessageUtil.getMessage(getLocale(),  "retrieve.doc.num.pages.per.seg")); //$NON-NLS-1$ //$NON-NLS-2$ 
	                JSONUtils.accumulate(jsonObject, "systemProperties", jsonSystemProperties); //$NON-NLS-1$
	        }                    
	    }
	    catch (Exception ex)
	    {                
	    // The error is only logged. Entries already added stay in the array, and the entries after
	    // the failing call are not added.
	    Logger.logError(this, methodName, this.request, ex);
	    }
	             
	    // Sits outside the try block so the document id is reported even when reading another
	    // property fails.
	    jsonSystemProperties = new JSONObject();
	    jsonSystemProperties.put("name",  "idValue");
	    jsonSystemProperties.put("values", getHit().getDocId());
	    String idString = MessageUtil.getMessage(getLocale(), "search.results.header.id"); //$NON-NLS-1$
	    jsonSystemProperties.put("label", idString); //$NON-NLS-1$                
	    JSONUtils.accumulate(jsonObject, "systemProperties", jsonSystemProperties); //$NON-NLS-1$                
	    
	}
	
	/**
	 * Returns the request's SimpleDateFormat pattern for xs:timestamp, xs:date or xs:time, matched
	 * case-sensitively. Any other type gets an empty string.
	 */
	public String getFormat(String type, String odFormat)
	{
		String methodName = "getFormat";  //$NON-NLS-1$
		
		Logger.logEntry(this, methodName, this.request);
		
		String returnFormat = null;
	      
	    if (type.equals("xs:timestamp"))  //$NON-NLS-1$
	    	returnFormat = ((SimpleDateFormat) wcDateFormat.getTimestampFormat()).toPattern();
	    else if (type.equals("xs:date"))  //$NON-NLS-1$
	    	returnFormat = ((SimpleDateFormat) wcDateFormat.getDateFormat()).toPattern();
	    else if (type.equals("xs:time")) //$NON-NLS-1$
	    	returnFormat = ((SimpleDateFormat) wcDateFormat.getTimeFormat()).toPattern();
	    else
	    	returnFormat = "";
	    
	    Logger.logDebug(this, methodName, this.request, "returned Format [" + type + "]: " + returnFormat); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	    	
	    Logger.logExit(this, methodName, this.request);
	    
		return returnFormat;
	}

	public boolean getShowFieldHoverHelp() {
		return showFieldHoverHelp;
	}

	public void setShowFieldHoverHelp(boolean showFieldHoverHelp) {
		this.showFieldHoverHelp = showFieldHoverHelp;
	}

	/**
	 * Maps the hit's one-letter document type code to a localized label. Each listed letter has
	 * its own message key, and any other code gets the unknown label.
	 */
	private String getTypeString(char odType)
	{
		if (odType == 'B') {
	            return MessageUtil.getMessage(getLocale(),  "file.type.bitmap.image"); //$NON-NLS-1$
	      }
	      else if (odType == 'G') {
	            return MessageUtil.getMessage(getLocale(),  "file.type.gif.image"); //$NON-NLS-1$
	      }
	      else if (odType == 'Q') {
	            return MessageUtil.getMessage(getLocale(),  "file.type.png.image"); //$NON-NLS-1$
	      }
	      else if (odType == 'A') {
	            return MessageUtil.getMessage(getLocale(),  "file.type.afp.document"); //$NON-NLS-1$
	      }
	      else if (odType == 'E') {
	            return MessageUtil.getMessage(getLocale(),  "file.type.email.document"); //$NON-NLS-1$
	      }
	      else if (odType == 'F') {
	            return MessageUtil.getMessage(getLocale(),  "file.type.jfif.image"); //$NON-NLS-1$
	      }
	      else if (odType == 'L') {
	            return MessageUtil.getMessage(getLocale(),  "file.type.line.data.document"); //$NON-NLS-1$
	      }
	      else if (odType == 'M') {
	            return MessageUtil.getMessage(getLocale(),  "file.type.metacode"); //$NON-NLS-1$
	      }
	      else if (odType == 'N') {
	            return MessageUtil.getMessage(getLocale(),  "file.type.none"); //$NON-NLS-1$
	      }
	      else if (odType == 'X') {
	            return MessageUtil.getMessage(getLocale(),  "file.type.pcx.image"); //$NON-NLS-1$
	      }
	      else if (odType == 'P') {
	            return MessageUtil.getMessage(getLocale(),  "file.type.pdf.document"); //$NON-NLS-1$
	      }      
	      else if (odType == 'T') {
	            return MessageUtil.getMessage(getLocale(),  "file.type.tiff.image"); //$NON-NLS-1$
	      }
	      else if (odType == 'U') {
	            return MessageUtil.getMessage(getLocale(),  "file.type.user.defined"); //$NON-NLS-1$
	      }
	      else if (odType == 'C') {
	            return MessageUtil.getMessage(getLocale(),  "file.type.scs.ext.document"); //$NON-NLS-1$
	      }
	      else if (odType == 'D') {
	            return MessageUtil.getMessage(getLocale(),  "file.type.djde.document"); //$NON-NLS-1$
	      }
	      else if (odType == 'S') {
	            return MessageUtil.getMessage(getLocale(),  "file.type.scs.document"); //$NON-NLS-1$
	      }
	      else {
	            return MessageUtil.getMessage(getLocale(),  "file.type.unknown"); //$NON-NLS-1$
	      }
	}
	
	/**
	 * Maps location codes 1 through 8 to localized labels, in order: cache, archive, external,
	 * dasd, optical, optical shelf, tape and tape shelf. Any other number, including 0 and
	 * negatives, gets the unknown label.
	 */
	private String getLocationString(int docLocation)
	{
	      if (docLocation == 1) {
	            return MessageUtil.getMessage(getLocale(),  "document.location.cache"); //$NON-NLS-1$
	      }
	      else if (docLocation == 2) {
	            return MessageUtil.getMessage(getLocale(),  "document.location.archive"); //$NON-NLS-1$
	      }
	      else if (docLocation == 3) {
	            return MessageUtil.getMessage(getLocale(),  "document.location.external"); //$NON-NLS-1$
	      }
	      else if (docLocation == 4) {
	            return MessageUtil.getMessage(getLocale(),  "document.location.dasd"); //$NON-NLS-1$
	      }
	      else if (docLocation == 5) {
	            return MessageUtil.getMessage(getLocale(),  "document.location.optical"); //$NON-NLS-1$
	      }
	      else if (docLocation == 6) {
	            return MessageUtil.getMessage(getLocale(),  "document.location.optial.shelf"); //$NON-NLS-1$
	      }
	      else if (docLocation == 7) {
	            return MessageUtil.getMessage(getLocale(),  "document.location.tape"); //$NON-NLS-1$
	      }
	      else if (docLocation == 8) {
	            return MessageUtil.getMessage(getLocale(),  "document.location.tape.shelf"); //$NON-NLS-1$
	      }
	      else {
	            return MessageUtil.getMessage(getLocale(),  "document.location.unknown"); //$NON-NLS-1$
	      }
	}
}
