package com.ibm.ecm.mediator;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * This mediator class provides information for the client component responsible for displaying about dialog.
 */
public class AboutDialogMediator extends BaseMediator {

   /**
    * Bumping this value makes serialized instances from earlier builds of the class fail to
    * deserialize.
    */
   static final long serialVersionUID = 1L;

   /**
    * Constructor.
    * 
    * @param request HttpServletRequest object
    * @param messageResources MessageResources object
    * @param locale Locale object
    */
   public AboutDialogMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
      super(request, messageResources, locale);
   }

   /**
    * Constructor.
    * 
    * @param request HttpServletRequest object
    * @param mediator the mediator to copy messages, warnings and errors from
    */
   protected AboutDialogMediator(HttpServletRequest request, BaseMediator mediator) {
      super(request, mediator);
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
    */
   @Override
   public JSONObject toJSONObject() {
      final String sourceMethod = "toJSONObject"; //$NON-NLS-1$

      JSONObject json = super.toJSONObject();

      json.put("aboutTitle", getMessageResources().getMessage(getLocale(), "about.dialog.title")); //$NON-NLS-1$ //$NON-NLS-2$

      json.put("aboutProductName", getMessageResources().getMessage(getLocale(), "about.product.name")); //$NON-NLS-1$ //$NON-NLS-2$

      // These start empty, but a missing properties file or missing keys turn them into null,
      // because Properties.get returns null for an absent key.
      String version = ""; //$NON-NLS-1$
      String patch = ""; //$NON-NLS-1$

      // The outer catch covers casting and logging; any failure there leaves version and patch at
      // whatever was assigned so far.
      try {
         Properties props = new Properties();
         InputStream stream = null;

         // A failed load is logged and the step goes on with whatever the Properties object holds,
         // so the dialog is still built.
         try
         {
            // load the version properties from the class path, if present
            Logger.logDebug(this, sourceMethod, request, "load wcversion.properties"); //$NON-NLS-1$
            stream = this.getClass().getResourceAsStream("/wcversion.properties"); //$NON-NLS-1$
            // The resource is optional: with no file on the class path, props stays empty and both
            // values become null.
            if (stream != null) {
               props.load(stream);
            }
         }
         catch (Exception e) {
            Logger.logError(this, sourceMethod, request, e);
         }
         finally
         {
            if (stream != null)
            {
               try
               {
                  // Close failures are swallowed so they cannot hide the already-loaded values or
                  // skip the JSON below.
                  stream.close();
               }
               catch (IOException e) {
                  // ignore
               }
            }
         }

         version = (String) props.get("version"); //$NON-NLS-1$
         patch = (String) props.get("build.level"); //$NON-NLS-1$
         Logger.logDebug(this, sourceMethod, request,
               new StringBuffer("retrieved release & build: ").append(version) //$NON-NLS-1$
                     .append(", ").append(patch).toString()); //$NON-NLS-1$
      }
      catch (Exception e) {
         Logger.logError(this, sourceMethod, request, e);
      }
      // version and patch fill the {0} and {1} placeholders of the release message, either of
      // which may be null.
      json.put("aboutProductRelease", getMessageResources().getMessage(getLocale(), //$NON-NLS-1$
            "about.product.release", new String[] { version, patch })); //$NON-NLS-1$
      // The raw build level is also sent alone so the client need not parse it back out of the
      // localized release text.
      json.put("aboutBuildLevel", patch); //$NON-NLS-1$

      json.put("aboutProductLicense", getMessageResources().getMessage(getLocale(), "about.product.license")); //$NON-NLS-1$ //$NON-NLS-2$

      Logger.logDebug(this, sourceMethod, request, new StringBuffer("Returning JSON: ") //$NON-NLS-1$
            .append(json.toString()).toString());

      return json;
   }

}
