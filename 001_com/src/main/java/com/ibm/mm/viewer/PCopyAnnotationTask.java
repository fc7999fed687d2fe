package com.ibm.mm.viewer;

/**
 * A copy annotation task.
 */
class PCopyAnnotationTask extends PAbstractTask {
   private static final String copyright =
      "Licensed Materials - Property of Northwind Ltd.\n" +
      "\ufffd Copyright Northwind Ltd.  1998, 2006.  All Rights Reserved.\n" +
      "US Government Users Restricted Rights -\n" +
      "Use, duplication or disclosure restricted by GSA ADP Schedule\n" +
      "Contract with Northwind Ltd.\n";

   /**
    * Constructor for the copy annotation task.
    *
    * @param taskManager The task manager.
    */
   PCopyAnnotationTask(PTaskManager taskManager) {
      super(taskManager);
   }

   /**
    * The main part of the copy annotations task.
    *
    * @return The switch that shows the undo capability.
    */
   public boolean doIt() {
      // Both doIt and undoIt do nothing and return false. The constructor never calls invokeTask,
      // so the manager does not run this task unless asked elsewhere.
      return false;
   }

   /**
    * The main part of the undo copy annotations task.
    *
    * @return The switch that shows undo capability.
    */
   public boolean undoIt() {
      return false;
   }

   /**
    * Returns a short description of this task.
    *
    * @return The short description of this task.
    */
   public String getDescription() {
      return PViewerUtilities.getMessage("copyAnnotationTask.description");
   }
}
