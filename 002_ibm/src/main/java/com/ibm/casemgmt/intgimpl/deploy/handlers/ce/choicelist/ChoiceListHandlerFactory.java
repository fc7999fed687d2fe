/*
 * Chooses a choice list handler by the runtime type of the definition: integer definitions get
 * IntegerChoiceListHandler and string definitions get StringChoiceListHandler. Any other type ends
 * in a continuable exception, so the caller moves on to the next property.
 */
package com.ibm.casemgmt.intgimpl.deploy.handlers.ce.choicelist;

import com.ibm.casemgmt.intgimpl.deploy.handlers.ContinuableStepException;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentContinuationLevel;
import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentHandlerContext;
import com.ibm.xmlns.prod.ecm.acm.sdf.ChoiceListDefinitionType;
import com.ibm.xmlns.prod.ecm.acm.sdf.ChoiceListIntegerDefinitionType;
import com.ibm.xmlns.prod.ecm.acm.sdf.ChoiceListStringDefinitionType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ChoiceListHandlerFactory {

	private final static Log logger = LogFactory
			.getLog("com.ibm.casemgmt.api");

	/**
	 * The private constructor blocks instances, so the class is used only through its static
	 * method.
	 */
	private ChoiceListHandlerFactory() {
	}

	public static ChoiceListHandler gethandler(
			DeploymentHandlerContext handlerCtx,
			ChoiceListDefinitionType choiceListDefType) {

		// The integer check comes first, so a definition that is both kinds would get the integer
		// handler.
		if (choiceListDefType instanceof ChoiceListIntegerDefinitionType) {

			return new IntegerChoiceListHandler(handlerCtx,
					(ChoiceListIntegerDefinitionType) choiceListDefType);
		} else if (choiceListDefType instanceof ChoiceListStringDefinitionType) {

			return new StringChoiceListHandler(handlerCtx,
					(ChoiceListStringDefinitionType) choiceListDefType);
		}

		// A null definition also reaches this line, because instanceof is false for null.
		throw ContinuableStepException.createContinuableStepException(
				DeploymentContinuationLevel.NEXT_PROPERTY,
				"A0297E.UNSUPPORTED_CHOICE_LIST_TYPE");
	}

}
