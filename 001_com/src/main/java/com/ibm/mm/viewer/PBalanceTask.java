/*
 * An undoable task that sets a viewer's brightness and contrast: the constructor records the
 * viewer's current pair, doIt applies the new pair through setBalance and undoIt restores the
 * recorded one.
 */
package com.ibm.mm.viewer;

class PBalanceTask extends PAbstractTask
{
  private CMBGenericDocViewer viewer;
  private int oldBrightness;
  private int newBrightness;
  private int oldContrast;
  private int newContrast;

  public PBalanceTask(PTaskManager taskManager, CMBGenericDocViewer viewer, int brightness, int contrast)
  {
    super(taskManager);
    
    this.viewer = viewer;
    this.newBrightness = brightness;
    this.newContrast = contrast;
    
    // Read at construction, so undo restores the values in effect when the task was created.
    this.oldBrightness = viewer.getBrightness();
    this.oldContrast = viewer.getContrast();    
  }

  public boolean doIt()
  {
    viewer.setBalance(newBrightness, newContrast);
    
    return true;
  }

  public boolean undoIt()
  {
    viewer.setBalance(oldBrightness, oldContrast);
    
    return true;
  }
  
  public String getDescription()
  {
    return PViewerUtilities.getMessage("balanceDialog.title");
  }
}
