/*
 * Picks the template handler subclass for one CMIS property definition read from the integration
 * set definition. The choice depends on two things: the declared property type and the actual Java
 * class of the definition object. Six types are mapped: boolean, datetime, id, integer, string and
 * decimal. If the class does not match the declared type, or the type is none of the six, a
 * ContinuableStepException tagged with the NEXT_PROPERTY continuation level is thrown instead of a
 * handler being returned. The class keeps no state and cannot be instantiated.
 */
package com.ibm.casemgmt.intgimpl.deploy.handlers.ce.properties;

import com.ibm.casemgmt.intgimpl.deploy.handlers.ContinuableStepException;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentContinuationLevel;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentHandlerContext;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyBooleanDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDateTimeDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDecimalDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyIdDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyIntegerDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyStringDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.EnumPropertyType;

/**
 * A static factory to instantiate the correct {@link PropertyTemplateHandler}
 * type.
 */
public final class PropertyTemplateHandlerFactory
{
  // Logger for Case Manager runtime messages.
  private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

  /*
   * Private no-args constructor
   */
  private PropertyTemplateHandlerFactory() {
  }

  /**
   * Create the appropriate {@link PropertyTemplateHandler} subclass for the given property template definition type.
   *
   * @param handlerCtx
   *          Deployment handler context object.
   * @param cmisPdefType
   *          The CMIS property definition type from the IntegrationSetDefinition XML.
   */
  public static PropertyTemplateHandler createHandler(DeploymentHandlerContext handlerCtx, CmisPropertyDefinitionType cmisPdefType)
  {
    // Every branch that does not throw assigns hdlr, so it is definitely assigned by the time it
    // is returned.
    PropertyTemplateHandler hdlr;

    // The local name is used only for tracing and as the message argument when the definition's
    // class does not match its type.
    String propKey = cmisPdefType.getLocalName();
    EnumPropertyType propType = cmisPdefType.getPropertyType();

    // Traced before any check, so a rejected definition still shows up in the trace with its type
    // and key.
    CaseMgmtLogger.trace(logger, "Creating specific PropertyTemplateHandler for type [" + propType + "] key [" + propKey + "]");

    // Each branch makes two checks: the enum picks the handler, and instanceof guards the
    // downcast. For example, a definition that declares BOOLEAN but is not a
    // CmisPropertyBooleanDefinitionType raises A0048E with its local name rather than a
    // ClassCastException.
    if ( propType == EnumPropertyType.BOOLEAN ) {
      if ( cmisPdefType instanceof CmisPropertyBooleanDefinitionType ) {
        CmisPropertyBooleanDefinitionType cmisBoolPdefType = (CmisPropertyBooleanDefinitionType)cmisPdefType;
        hdlr = new BooleanPropertyTemplateHandler(handlerCtx, cmisBoolPdefType);
      } else {
        // The mismatch message carries the property's local name; the unsupported-type message at
        // the end carries the type instead.
        throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_PROPERTY, "A0048E.INVALID_PROPERTY_TEMPLATE_TYPE", propKey);
      }
    } else if ( propType == EnumPropertyType.DATETIME ) {
      if ( cmisPdefType instanceof CmisPropertyDateTimeDefinitionType ) {
        CmisPropertyDateTimeDefinitionType cmisDTPdefType = (CmisPropertyDateTimeDefinitionType)cmisPdefType;
        hdlr = new DateTimePropertyTemplateHandler(handlerCtx, cmisDTPdefType);
      } else {
        throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_PROPERTY, "A0048E.INVALID_PROPERTY_TEMPLATE_TYPE", propKey);
      }
    } else if ( propType == EnumPropertyType.ID ) {
      if ( cmisPdefType instanceof CmisPropertyIdDefinitionType ) {
        CmisPropertyIdDefinitionType cmisIdPdefType = (CmisPropertyIdDefinitionType)cmisPdefType;
        hdlr = new IDPropertyTemplateHandler(handlerCtx, cmisIdPdefType);
      } else {
        throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_PROPERTY, "A0048E.INVALID_PROPERTY_TEMPLATE_TYPE", propKey);
      }
    } else if ( propType == EnumPropertyType.INTEGER ) {
      if ( cmisPdefType instanceof CmisPropertyIntegerDefinitionType ) {
        CmisPropertyIntegerDefinitionType cmisIntPdefType = (CmisPropertyIntegerDefinitionType)cmisPdefType;
        hdlr = new IntegerPropertyTemplateHandler(handlerCtx, cmisIntPdefType);
      } else {
        throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_PROPERTY, "A0048E.INVALID_PROPERTY_TEMPLATE_TYPE", propKey);
      }
    } else if ( propType == EnumPropertyType.STRING ) {
      if ( cmisPdefType instanceof CmisPropertyStringDefinitionType ) {
        CmisPropertyStringDefinitionType cmisStrPdefType = (CmisPropertyStringDefinitionType)cmisPdefType;
        // Only string definitions get a handler that processes choice lists; none of the other
        // branches pass choice data separately.
        hdlr = new StringPropertyTemplateHandler(handlerCtx, cmisStrPdefType);
      } else {
        throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_PROPERTY, "A0048E.INVALID_PROPERTY_TEMPLATE_TYPE", propKey);
      }
    } else if ( propType == EnumPropertyType.DECIMAL ) {
      if ( cmisPdefType instanceof CmisPropertyDecimalDefinitionType ) {
        CmisPropertyDecimalDefinitionType cmisDecPdefType = (CmisPropertyDecimalDefinitionType)cmisPdefType;
        hdlr = new DecimalPropertyTemplateHandler(handlerCtx, cmisDecPdefType);
      } else {
        throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_PROPERTY, "A0048E.INVALID_PROPERTY_TEMPLATE_TYPE", propKey);
      }
    } else {
      // Unsupported property type
      throw ContinuableStepException.createContinuableStepException(DeploymentContinuationLevel.NEXT_PROPERTY, "A0049E.UNSUPPORTED_PROPERTY_TYPE", propType.toString());
    }
    // Callers always receive a concrete subclass that matches both the enum value and the
    // definition's class; there is no null return path.
    return hdlr;
  }

}
