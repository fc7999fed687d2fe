/*
 * Defines what security handlers may ask of the code that runs them: solution and object store
 * identities, the configuration logger, workflow session access, lookups of deployed solution and
 * case configuration, a cooperative stop check, and add methods that hand over permissions and
 * grantee names to be collected. The implementation in this document is
 * SecurityConfigurer.SubHandlerContextImpl.
 */
package com.ibm.casemgmt.intgimpl.secconfig;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.security.AccessPermission;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.deploy.DeploymentLogger;
import com.ibm.casemgmt.intgimpl.targetos.CaseConfiguration;

import filenet.vw.api.VWSession;
import filenet.vw.api.VWSystemConfiguration;

import java.util.List;

public interface SecurityHandlerContext
{
   public String getSolutionName();
   
   public ObjectStoreReference getSourceObjectStore();
   
   public ObjectStoreReference getTargetObjectStore();
   
   /**
    * In the implementation shown, this is null until SecurityConfigurer.configure has created the
    * logger.
    */
   public DeploymentLogger getSecurityConfigurationLogger();
   
   
   /**
    * Check if the security configuration should stop work because of early termination.
    */
   public void checkConfigurationShouldStop();   

   /**
    * The implementation shown fetches this once per context and returns the cached object after
    * that.
    */
   public VWSystemConfiguration getVWSystemConfiguration();
   
   public VWSession getVWSession();
   
   /**
    * In the implementation shown, this and the other add methods throw A0087E when called before
    * the root handler exists.
    */
   public void addToUpdatingBatch(IndependentlyPersistableObject object);
   
   public String getSolutionPrefix();
   
   public CaseConfiguration.Unmodifiable getUnmodifiableCaseConfiguration(String caseTypeName);
   
   public void addToCaseTypeFolderPermissionMap(String caseTypeName, AccessPermission ap);
   
   public void addToCaseTypeClassDefinitionPermissionMap(String caseTypeName, AccessPermission ap);
   
   public List<String> getCaseTypeList();
   
   /**
    * Takes a whole permission list at once, whereas the add methods take one entry per call.
    */
   public void updateSolutionFolderSecurity(AccessPermissionList apl);
   
   public void addToSolutionFolderPermissionList(AccessPermission ap);
   
   /**
    * False when the manifest leaves the flag unset.
    */
   public boolean isApplyAllDiscretionaryTasks();

   public void addToCaseTypeDynamicTaskPermissionMap(String caseTypeName, AccessPermission ap);

   public void addToCaseTypeDiscretionaryTasksPermissionMap(String caseTypeName, AccessPermission ap);

   public void addToCaseTypeTasksPermissionMap(String caseTypeName, AccessPermission ap);

   public void addToRosterCreateSecurityPxList(String granteeName);

   public void addToRosterReadSecurityPxList(String granteeName);
   
   public void addToApplicationSpaceWriteSecurityPxList(String granteeName);
   
   public void addToRoleWorkQueueQuerySecurityPxList(String role, String granteeName);

   public void addToRoleWorkQueueProcessSecurityPxList(String role, String granteeName);

   /**
    * Get roster name
    */
   public String getRosterName();
}
