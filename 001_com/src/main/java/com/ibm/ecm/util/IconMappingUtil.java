/*
 * Builds the data an icon-mapping view needs: a sorted array of built-in MIME types, and lists of
 * icon-class, icon and status configurations. getDefaultStatusClasses and
 * getDefaultContentTypeClasses each pass a fixed array of class names and a message-key prefix to
 * getList. getList fetches a config for each name, labels it from the request's localized messages
 * and sorts the list by label. getIconConfigs walks numbered icon keys in the application
 * configuration, or in the default configuration when the first key is missing.
 * getIconStatusConfigs labels and sorts the application's status list the same way getList does;
 * no method keeps state between calls.
 */
package com.ibm.ecm.util;

import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.IconConfig;
import com.ibm.ecm.configuration.IconStatusConfig;
import com.ibm.ecm.configuration.IdLabelConfig;
import com.ibm.ecm.configuration.exception.MissingValueException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;

public final class IconMappingUtil
{

  /**
   * Builds a new array on each call, so a caller may change the result without affecting later
   * calls.
   */
  public static String[] getDefaultContentTypes()
  {
    // Arrays.sort uses case-sensitive String order, so, for example, "application/afp" ends up
    // before "application/csbundled", and any uppercase letter sorts before every lowercase one.
    String[] contentTypes = {
        "application/vnd.ms-outlook",
        "application/iccxit",
        "message/rfc822",
        "application/icccsn",
        "application/csbundled",
        "application/afp",
        "application/pdf",
        "text/plain",
        "application/rtf",
        "application/x-rtf",
        "text/richtext",
        "application/dca-rft",
        "text/html",
        "text/htm",
        "application/x-compress",
        "application/x-compressed",
        "application/x-zip-compressed",
        "application/zip",
        "multipart/x-zip",
        "text/xml",
        "application/xml",
        "application/x-vnd.oasis.opendocument.presentation",
        "application/vnd.ms-powerpoint",
        "application/vnd.lotus-freelance",
        "application/vnd.oasis.opendocument.presentation",
        "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "application/vnd.openxmlformats-officedocument.presentationml.slideshow",
        "application/vnd.openxmlformats-officedocument.presentationml.template",
        "application/vnd.ms-powerpoint.presentation.macroEnabled.12",
        "application/vnd.ms-powerpoint.template.macroEnabled.12",
        "application/line",
        "application/x-vnd.oasis.opendocument.spreadsheet",
        "application/vnd.ms-excel",
        "application/vnd.ms-excel.sheet.binary.macroEnabled.12",
        "application/vnd.ms-excel.addin.macroEnabled.12",
        "application/vnd.ms-excel.sheet.macroEnabled.12",
        "application/vnd.lotus-1-2-3",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.template",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "application/vnd.oasis.opendocument.spreadsheet",
        "application/x-vnd.oasis.opendocument.text",
        "application/msword",
        "application/vnd.lotus-wordpro",
        "application/wordperfect5.1",
        "application/vnd.oasis.opendocument.text",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.template",
        "application/vnd.ms-word.template.macroEnabled.12",
        "application/vnd.ms-word.document.macroEnabled.12",
        "application/x-filenet-filetype-msg",
        "application/x-filenet-searchtemplate",
        "application/x-filenet-entrytemplate",
        "application/x-filenet-formdataentrytemplate",
        "application/x-filenet-itxformtemplate",
        "application/x-filenet-customobjectentrytemplate",
        "application/x-filenet-documententrytemplate",
        "application/x-filenet-folderentrytemplate",
        "application/x-filenet-declarerecordentrytemplate",
        "application/x-filenet-search",
        "application/x-filenet-workflowdefinition",
        "application/x-filenet-xpdlworkflowdefinition",
        "application/x-workitem",
        "application/x-tracker",
        "application/x-filenet-documentpolicy",
        "application/x-filenet-workflowpolicy",
        "application/x-filenet-formdata",
        "application/x-filenet-external" };

    // sort MIME types in memory.
    Arrays.sort(contentTypes);

    return contentTypes;
  }

  /**
   * Retrieve list of all the default status classes
   * 
   * @throws MissingValueException
   */
  public static List<IdLabelConfig> getDefaultStatusClasses(
      HttpServletRequest request, ApplicationConfig appConfig)
      throws ConfigurationException, MissingValueException
  {
    // With the "iconStatusClass" prefix, each name becomes a message key such as
    // "iconStatusClass.ecmLockIcon.label".
    String[] classes =
    { "ecmHoldIcon", "ecmNoteIcon", "ecmHasMinorIcon", "ecmRecordIcon",
        "ecmBookmarkIcon", "ecmLockIcon", "ecmSuspendedIcon",
        "ecmImportanceIcon", "ecmMessageSentIcon" };

    return getList(request, appConfig, classes, "iconStatusClass");
  }

  /**
   * Retrieve list of all the default content types etc. and the defined icon
   * classes for them.
   * 
   * @throws MissingValueException
   */
  public static List<IdLabelConfig> getDefaultContentTypeClasses(
      HttpServletRequest request, ApplicationConfig appConfig)
      throws ConfigurationException, MissingValueException
  {
    // With the "iconMappingClass" prefix, each name becomes a message key such as
    // "iconMappingClass.ftPdf.label".
    String[] classes =
    { "ftNoContent", "ftAudio",
        "ftAfp", "ftPdf",
        "ftPlain", "ftWeb",
        "ftCompressed", "ftCode",
        "ftPresentation", "ftData",
        "ftWordProcessing", "ftMail",
        "ftOutlookMail", "ftNotesMail",
        "ftSearchTemplate", "ftEntryTemplate",
        "ftTemplateForm",
        "ftCustomObjectEntryTemplate",
        "ftSearchStored", "ftWorkflow",
        "ftWorkItem", "ftTracker",
        "ftPolicyDocument", "ftPolicyWorkflow",
        "ftFormData", "ftExternalFile",
        "ftDocumentEntryTemplate",
        "ftFolderEntryTemplate",
        "ftDeclareRecordEntryTemplate",
        "ftGraphic", "ftVideo" };

    return getList(request, appConfig, classes, "iconMappingClass");
  }

  /**
   * Common code to retrieve list of all the default items from a list
   * 
   * @throws MissingValueException
   */
  public static List<IdLabelConfig> getList(final HttpServletRequest request,
      ApplicationConfig appConfig, String[] array, String prefix)
      throws ConfigurationException, MissingValueException
  {
    // The application's object id scopes every config lookup in the loop to this application.
    String applicationName = appConfig.getObjectId();
    List<IdLabelConfig> list = new ArrayList<IdLabelConfig>();

    for (int i = 0; i < array.length; i++)
    {
      String arrayValue = array[i];
      IdLabelConfig config =
          Config.getIdLabelConfig(applicationName, arrayValue);
      // The key takes the form prefix.name.label, so prefix "iconMappingClass" and name "ftAudio"
      // give "iconMappingClass.ftAudio.label".
      String messageKey = prefix + "." + arrayValue + ".label";
      String label = MessageUtil.getMessage(request, messageKey);
      // The label must be set before the sort below, because the comparator reads only getLabel. A
      // null label at that point would make compareToIgnoreCase fail.
      config.setLabel(label);
      Config.removeConfigurationFromCache(config);
      list.add(config);
    }
    // sort list alphabetical order
    Collections.sort(list, new Comparator<IdLabelConfig>()
    {
      public int compare(IdLabelConfig item1, IdLabelConfig item2)
      {
        // The comparison ignores case, so labels that differ only in case compare equal.
        // Collections.sort is stable, so such items keep the order of the input array.
        return item1.getLabel().compareToIgnoreCase(item2.getLabel());
      }
    });

    return list;
  }

  /**
   * Returns the list of icon configurations. If the application configuration
   * defines no icon mappings, the mappings of the default configuration are
   * returned.
   * 
   * @throws MissingValueException
   */
  public static List<IconConfig> getIconConfigs(HttpServletRequest request,
      ApplicationConfig appConfig) throws ConfigurationException,
      MissingValueException
  {
    final org.apache.commons.configuration.Configuration configuration =
        appConfig.getConfigurationObject();
    final String applicationName = appConfig.getObjectId();

    List<IconConfig> list = new ArrayList<IconConfig>();

    // Icon keys take the form icon.<application>.default<n>, with n counted up from zero, so the
    // first key checked is icon.<application>.default0.
    String idPrefix = "default";
    int counter = 0;
    String iconId = idPrefix + counter;
    String key = "icon" + "." + applicationName + "." + iconId;
    // Only the presence of default0 in the application's configuration decides which source is
    // scanned. An application that defines default0 but fewer entries than the defaults gets only
    // its own entries.
    if (!configuration.containsKey(key))
    {
      // Load default config to read default mappings list.
      org.apache.commons.configuration.Configuration defaultConf =
          Config.getDefaultConfiguration();
      // In both loops the keys must run without a gap. With default0, default1 and default3
      // present, the loop stops at default2 and returns two mappings.
      while (defaultConf.containsKey(key))
      {
        // In both branches the mapping itself comes from Config.getIconConfig with the same
        // application name and id; the branches differ only in which configuration is checked for
        // the key.
        IconConfig mapping = Config.getIconConfig(applicationName, iconId);
        list.add(mapping);
        counter++;
        iconId = idPrefix + counter;
        key = "icon" + "." + applicationName + "." + iconId;
      }
    }
    else
    {
      while (configuration.containsKey(key))
      {
        IconConfig mapping = Config.getIconConfig(applicationName, iconId);
        list.add(mapping);
        counter++;
        iconId = idPrefix + counter;
        key = "icon" + "." + applicationName + "." + iconId;
      }
    }
    return list;
  }

  /**
   * @throws MissingValueException
   */
  public static List<IconStatusConfig> getIconStatusConfigs(
      HttpServletRequest request, ApplicationConfig appConfig)
      throws ConfigurationException, MissingValueException
  {
    // Unlike getList, the entries here come from the application's own status list rather than a
    // fixed array of names, so an empty list returns an empty result.
    Collection<IconStatusConfig> collection = appConfig.getIconStatusList();

    List<IconStatusConfig> list = new ArrayList<IconStatusConfig>();
    for (Iterator<IconStatusConfig> it = collection.iterator(); it.hasNext();)
    {
      IconStatusConfig config = it.next();
      // Each status's object id forms its message key, for example "iconStatus.<objectId>.label".
      String messageKey = "iconStatus" + "." + config.getObjectId() + ".label";
      String label = MessageUtil.getMessage(request, messageKey);
      config.setLabel(label);
      Config.removeConfigurationFromCache(config);
      list.add(config);
    }

    // sort list alphabetical order
    Collections.sort(list, new Comparator<IconStatusConfig>()
    {
      public int compare(IconStatusConfig item1, IconStatusConfig item2)
      {
        return item1.getLabel().compareToIgnoreCase(item2.getLabel());
      }
    });

    return list;
  }

}
