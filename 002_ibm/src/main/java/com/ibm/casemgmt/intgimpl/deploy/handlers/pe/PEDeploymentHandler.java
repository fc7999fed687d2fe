/*
 * Abstract base for the workflow-side deployment handlers in this package; it only passes the
 * context on to SolutionDeploymentHandler.
 */
package com.ibm.casemgmt.intgimpl.deploy.handlers.pe;

import com.ibm.casemgmt.intgimpl.deploy.handlers.DeploymentHandlerContext;
import com.ibm.casemgmt.intgimpl.deploy.handlers.SolutionDeploymentHandler;

abstract class PEDeploymentHandler extends SolutionDeploymentHandler
{
  protected PEDeploymentHandler(DeploymentHandlerContext handlerCtx)
  {
    super(handlerCtx);
  }
}
