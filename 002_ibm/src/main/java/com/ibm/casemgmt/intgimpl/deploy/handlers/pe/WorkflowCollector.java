/*
 * Declares one callback that receives a case type's workflow collection definition.
 */
package com.ibm.casemgmt.intgimpl.deploy.handlers.pe;

import filenet.vw.api.VWWorkflowCollectionDefinition;

public abstract interface WorkflowCollector
{
  public abstract void addCaseTypeWorkflowCollection(VWWorkflowCollectionDefinition collectionDefinition);
}
