/*
 * Applies string-specific settings to a Content Engine string property definition.
 * preProcessSpecificSDFPropertyDefinition saves the CMIS default value and maximum length into
 * fields, and setSpecificPropertyDefinitionProps reads them later, so preprocessing must run
 * first. Values from the definition take priority; where they are missing, values are taken from
 * the property template.
 */
package com.ibm.casemgmt.intgimpl.deploy.handlers.ce.properties;

import com.filenet.api.admin.PropertyDefinition;
import com.filenet.api.admin.PropertyDefinitionString;
import com.filenet.api.admin.PropertyTemplate;
import com.filenet.api.admin.PropertyTemplateString;
import com.filenet.api.constants.Cardinality;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentHandlerContext;

import java.math.BigInteger;
import java.util.List;

import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyString;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyStringDefinitionType;

/**
 * String property definition handler class.
 *
 * @see PropertyDefinitionHandler
 */
public final class StringPropertyDefinitionHandler extends PropertyDefinitionHandler
{
  /**
   * Null when the CMIS definition gives no default value; stays null until preprocessing runs.
   */
  private CmisPropertyString defValue;
  /**
   * Null when no maximum length is declared, which triggers the template fallback on redeploy.
   */
  private BigInteger defMaxLen;

  /**
   * {@link PropertyDefinitionHandler#PropertyDefinitionHandler(DeploymentHandlerContext, PropertyTemplateHandler, CmisPropertyDefinitionType)}.
   */
  public StringPropertyDefinitionHandler(DeploymentHandlerContext handlerCtx, PropertyTemplateHandler propTemplHandler, CmisPropertyStringDefinitionType cmisStrPdefType) {
    super(handlerCtx, propTemplHandler, cmisStrPdefType);
  }

  /**
   * {@inheritDoc}<br>
   * For {@link StringPropertyDefinitionHandler}, sub-type specific preprocessing for the property template definition.
   */
  @Override
  protected void preProcessSpecificSDFPropertyDefinition() {
    CmisPropertyStringDefinitionType cmisStringPropDef = (CmisPropertyStringDefinitionType)cmisPdefType;
    defValue = cmisStringPropDef.getDefaultValue();
    defMaxLen = cmisStringPropDef.getMaxLength();
  }

  /**
   * {@inheritDoc}<br>
   * For {@link StringPropertyDefinitionHandler}, update the specific (String) property definition properties
   */
  @Override
  protected void setSpecificPropertyDefinitionProps(PropertyDefinition propDef, PropertyTemplate pt, boolean bRedeploying) {
    // Set string specific properties in the property definition.
    PropertyDefinitionString ceStringPropDef = (PropertyDefinitionString)propDef;
    PropertyTemplateString propTmpStr = (PropertyTemplateString) pt;

    // Set default value
    List<String> strVals = null;
    if( defValue != null ) {
      strVals = defValue.getValue();
    }

    Cardinality card = getCardinality(propDef);
    // A default string is applied only to single-valued definitions; for multi-valued ones no
    // default is touched.
    if ( card == Cardinality.SINGLE ) {
      if (strVals != null && strVals.size() > 0) {
        String strVal = strVals.get(0);
        // An empty first value is ignored. For example, a value list of [""] leaves the
        // definition's default unchanged, while a missing or empty list copies the template's
        // default.
        if ((strVal != null) && (strVal.length() > 0))
          ceStringPropDef.set_PropertyDefaultString(strVal);
      }
      else
      {
        ceStringPropDef.set_PropertyDefaultString(propTmpStr.get_PropertyDefaultString());
      }
    }
    // Set maximum length
    if( defMaxLen != null ) {
      ceStringPropDef.set_MaximumLengthString(defMaxLen.intValue());
    } else if (bRedeploying) {
        // Only on redeploy is the template's maximum length copied; on a first deploy, a missing
        // length leaves the definition untouched.
        Integer maxlen = propTmpStr.get_MaximumLengthString();
        if (maxlen != null) {
          ceStringPropDef.set_MaximumLengthString(propTmpStr.get_MaximumLengthString());
        }
    }
    // On redeploy, copy the template's choice list onto the property definition
    if (bRedeploying)
    {
      // The choice list is copied from the template only on redeploy, so the definition follows
      // any choice list the template handler has just set.
      ceStringPropDef.set_ChoiceList(propTmpStr.get_ChoiceList());
    }
  }

}
