package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.annotation.CMBAnnotationCreatedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationDeletedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationMovedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationPropertiesUpdatedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationReorderedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationResizedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationSelectedListener;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.datatransfer.ClipboardOwner;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeListener;

/**
 * Panel that exposes document viewing operations by delegating to the selected view or model. Most
 * operations throw UnsupportedOperationException when no suitable view or model is selected; the
 * can... queries return false instead.
 */
public class CMBGenericDocViewer extends JPanel implements ChangeListener,
        CMBAnnotationCreatedListener,
        CMBAnnotationDeletedListener,
        CMBAnnotationPropertiesUpdatedListener,
        CMBAnnotationReorderedListener,
        CMBAnnotationMovedListener,
        CMBAnnotationResizedListener, CMBAnnotationSelectedListener,
        CMBDocStateChangedListener, CMBGenericDocStateChangedListener,
        ClipboardOwner, CMBViewerConstants
{
   /**
    * Cache of actions by name, filled by createAction; getAllActions treats a null table as empty.
    */
   private   Hashtable                 actions            = null;
   /**
    * Consulted before the message catalogue by getConfigPropertyOrMessage, so an entry here
    * overrides the message with the same key.
    */
   private   Properties                configProperties   = new Properties();

   /**
    * Returns the cached action for name, or builds, caches and returns a new one from the keys
    * name.className, name.label, name.tooltip, name.key and name.toggle. Each missing key leaves
    * its feature unset, so a name with no keys at all still yields a plain CMBViewerAction with an
    * empty name and description.
    */
   public Action createAction(String name)
   {
      String methodName = "createAction";

      // Lookup the action in the hashtable. If the action requested is
      // in the hashtable, return it.
      //
      Action action = null;
      if (this.actions.containsKey(name) == true)
         return (Action)this.actions.get(name);

      // Look to see if there is a className for the requested action in
      // the properties panel.  If there is not, use the generic Action class.
      // If there is, then create an instance of that class and use it.  If
      // there are problems creating the specific action object, revert to
      // using the generic Action class.  This allows implementations to use
      // action classes other than the generic one, but also allows actions
      // to be requested and created which don't have corresponding classes
      // associated with them.
      //
      String actionClassName = getConfigPropertyOrMessage(name + ".className");
      if (actionClassName == null)
         action = new CMBViewerAction(this, name);
      else
      {
         try
         {
            Class actionClass = getClass().getClassLoader().loadClass(actionClassName);
            // A custom action class must declare a public constructor taking (CMBGenericDocViewer,
            // String), because getConstructor finds only public constructors.
            Constructor actionClassConstructor = actionClass.getConstructor(CMBGenericDocViewer.class, String.class);
            action = (Action)actionClassConstructor.newInstance(this, name);
         }
         catch (Exception e)
         {
            // Any failure is logged and falls back to the generic action, so the caller still gets
            // a usable action. This includes an unknown class, a missing constructor, or a class
            // that is not an Action.
            ViewerLogger.logError(this, methodName, e);
            action = new CMBViewerAction(this, name);
         }
      }

      // Get the name of the specified action from the properties panel and use
      // it as the value for the UNFORMATTED_NAME property of the action.  If
      // the name read from the properties panel contains the format token
      // "{0", use MessageFormat.format to update the "Name" property with the
      // value of UNFORMATTED_NAME that has the empty string ("") substituted
      // for the "{0" token.  Otherwise, set the "Name" property of the action
      // to the same value that was set for its UNFORMATTED_NAME property.
      //
      String label = this.getConfigPropertyOrMessage(name + ".label");
      if (label == null)
         label = "";
      try
      {
         action.putValue("UNFORMATTED_NAME", label);
         // The raw label is kept so it can be formatted again later. For the display name every
         // {0} becomes empty, e.g. "Page {0}" shows as "Page ". A label that MessageFormat cannot
         // parse leaves the name unset.
         if (label.indexOf("{0") >= 0)
         {
            String formattedName = MessageFormat.format(label, new String[] {""});
            action.putValue(Action.NAME, formattedName);
         }
         else
            action.putValue(Action.NAME, label);
      }
      catch (Exception ignored) {}

      // Get the tooltip of the specified action from the properties panel and
      // use it as the value for the UNFORMATTED_DESCRIPTION property of the
      // action.  If the description read from the properties panel contains
      // the format token "{0", use MessageFormat.format to update the
      // SHORT_DESCRIPTION property with the value of UNFORMATTED_DESCRIPTION
      // that has the empty string ("") substituted for the "{0" token.
      // Otherwise, set the SHORT_DESCRIPTION property of the action to the
      // same value that was set for its UNFORMATTED_DESCRIPTION property.
      //
      String tooltip = this.getConfigPropertyOrMessage(name + ".tooltip");
      if (tooltip == null)
         tooltip = "";
      try
      {
         action.putValue("UNFORMATTED_DESCRIPTION", tooltip);
         if (tooltip.indexOf("{0") >= 0)
         {
            String formattedTooltip = MessageFormat.format(tooltip, new String[] {""});
            action.putValue(Action.SHORT_DESCRIPTION, formattedTooltip);
         }
         else
            action.putValue(Action.SHORT_DESCRIPTION, tooltip);
      }
      catch (Exception ignored) {}

      // Find the key to be used as an accelerator for the specified action.
      // If one can not be found in the properties panel, then the action
      // will not be accelerated.
      //
      String keyStr = this.getConfigPropertyOrMessage(name + ".key");
      if (keyStr != null)
      {
         try
         {
            // The text uses the KeyStroke string syntax, for example "ctrl O"; text that cannot be
            // parsed yields null.
            KeyStroke ks = KeyStroke.getKeyStroke(keyStr);
            action.putValue(Action.ACCELERATOR_KEY, ks);
            // Registering under both conditions makes the accelerator fire whether focus is inside
            // this panel or elsewhere in the same window.
            registerKeyboardAction(action, ks, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            registerKeyboardAction(action, ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
         }
         catch (Exception ignored) {}
      }
      // Find out if the action is a "toggle" type of action or not.  If there
      // is no "toggle" key in the messages file for this action, it is not.
      //
      String isToggle = this.getConfigPropertyOrMessage(name + ".toggle");
      if (isToggle != null)
      {
         // Only the exact lowercase text "true" marks a toggle action; any other value is treated
         // like a missing key.
         if (isToggle.equals("true") == true)
         {
            action.putValue("toggle", new Boolean(true));
         }
      }

      // Add the newly created action to the hashtable and return the action to
      // the caller.
      //
      this.actions.put(name, action);
      return action;
   }

   /**
    * Looks the key up in configProperties first, then in the message catalogue. A result equal to
    * the key itself is treated as not found and returned as null. For example, "zoomIn.key"
    * resolving to "zoomIn.key" means no accelerator.
    */
   String getConfigPropertyOrMessage(String key)
   {
      String name = this.configProperties.getProperty(key);
      if (name == null) {
        name = PViewerUtilities.getMessage(key);
    }
      if (name.equals(key))
         name = null;
      return name;
   }

   /**
    * Loads an image resource as an icon. It tries name as a full class-loader resource path, then
    * the same name under com/ibm/mm/viewer/images/. Returns null for a null name or a resource
    * that is not found. A read failure is reported on System.err and also returns null.
    */
   ImageIcon getImageIcon(String name)
   {
      URL           img_url = null;
      URLConnection img_conn;
      InputStream   img_is;
      int           imgSize;
      byte[]        img_data;
      ImageIcon     img_icon = null;

      if (name == null) {
        return null;
    }

      img_url = getClass().getClassLoader().getResource(name);
      if (img_url == null) {
        img_url = getClass().getClassLoader().getResource("com/ibm/mm/viewer/images/" + name);
    }
      if (img_url == null) {
        return null;
    }

      try
      {
         img_conn = img_url.openConnection();
         img_conn.setUseCaches(true);

         img_is   = img_conn.getInputStream();
         // The buffer is sized from available() and filled in a loop, because one read may return
         // fewer bytes than requested.
         imgSize  = img_is.available();
         img_data = new byte[imgSize];

         for (int offRead = 0; offRead < imgSize; )
         {
            offRead += img_is.read(img_data, offRead, imgSize-offRead);
         }
         img_is.close();
         img_icon = new ImageIcon(img_data);
      }
      catch (IOException ignore)
      {
         System.err.println("Creating image icon for " +
                             img_url.toString() + " failed.");
         return null;
      }
      if (img_icon == null) {
        return null;
    }
      return img_icon;
   }

   /**
    * Creates the action on first request; later calls with the same name return the same cached
    * instance.
    */
   public Action getAction(String name)
   {
      Action act = null;
      act = (Action)this.actions.get(name);
      if (act == null)
         act = createAction(name);
      return act;
   }

   /**
    * Returns the cached actions in the hashtable's enumeration order, which is not creation order.
    * Never returns null; gives an empty array when no action exists yet.
    */
   public Action [] getAllActions()
   {
      if ((this.actions != null) && (this.actions.isEmpty() != true))
      {
         int actionSize = this.actions.size();
         Action actionArray [] = new Action[actionSize];
         Enumeration e = this.actions.elements();

         Action action = null;
         int i = 0;
         while (e.hasMoreElements() == true)
         {
            action = (Action)e.nextElement();
            actionArray[i] = action;
            i++;
         }
         return actionArray;
      }
      else
         return new Action [0];
   }

   public boolean canScale()
   {
      PFullSizeView view = getSelectedView();

      if (view != null)
         return view.canScale();
      else
         return false;
   }

   public boolean canFitHeight()
   {
      boolean value = false;
      PFullSizeView view = getSelectedView();

      if (view != null)
         value = view.canFitHeight();

      return value;
   }

   /**
    * With scrolling locked, the other view is fitted first, between setSelectedViewTemporary(true)
    * and (false), so both views stay in step. That view is cast to PFullSizePageView. Fit codes
    * used: 2 height, 1 width, 3 window, 4 actual size.
    */
   public void fitHeight() throws UnsupportedOperationException
   {
      if (isScrollingLocked()) {
            setSelectedViewTemporary(true);
            ((PFullSizePageView)getOtherView()).setViewFit(2);
            ((PFullSizePageView)getOtherView()).refit();
            ((PFullSizePageView)getOtherView()).display();
            setSelectedViewTemporary(false);
      }
      PFullSizeView view = getSelectedView();

      if (view != null)
         view.fitHeight();
      else
         throw new UnsupportedOperationException();
   }

   public boolean canFitWidth()
   {
      boolean value = false;
      PFullSizeView view = getSelectedView();

      if (view != null)
         value = view.canFitWidth();

      return value;
   }

   /**
    * Same locked-scrolling sequence as fitHeight, with fit code 1.
    */
   public void fitWidth() throws UnsupportedOperationException
   {
      if (isScrollingLocked()) {
            setSelectedViewTemporary(true);
            ((PFullSizePageView)getOtherView()).setViewFit(1);
            ((PFullSizePageView)getOtherView()).refit();
            ((PFullSizePageView)getOtherView()).display();
            setSelectedViewTemporary(false);
      }
      PFullSizeView view = getSelectedView();

      if (view != null)
         view.fitWidth();
      else
         throw new UnsupportedOperationException();
   }

   public boolean canFitInWindow()
   {
      boolean value = false;
      PFullSizeView view = getSelectedView();

      if (view != null)
         value = view.canFitInWindow();

      return value;
   }

   /**
    * Same locked-scrolling sequence as fitHeight, with fit code 3.
    */
   public void fitInWindow() throws UnsupportedOperationException
   {
      if (isScrollingLocked()) {
            setSelectedViewTemporary(true);
            ((PFullSizePageView)getOtherView()).setViewFit(3);
            ((PFullSizePageView)getOtherView()).refit();
            ((PFullSizePageView)getOtherView()).display();
            setSelectedViewTemporary(false);
      }
      PFullSizeView view = getSelectedView();

      if (view != null)
         view.fitInWindow();
      else
         throw new UnsupportedOperationException();
   }

   public boolean canFitActualSize()
   {
      boolean value = false;
      PFullSizeView view = getSelectedView();

      if (view != null)
         value = view.canFitActualSize();

      return value;
   }

   /**
    * Same locked-scrolling sequence as fitHeight, with fit code 4.
    */
   public void fitActualSize() throws UnsupportedOperationException
   {
      if (isScrollingLocked()) {
            setSelectedViewTemporary(true);
            ((PFullSizePageView)getOtherView()).setViewFit(4);
            ((PFullSizePageView)getOtherView()).refit();
            ((PFullSizePageView)getOtherView()).display();
            setSelectedViewTemporary(false);
      }
      PFullSizeView view = getSelectedView();

      if (view != null)
         view.fitActualSize();
      else
         throw new UnsupportedOperationException();
   }

   public boolean canZoomIn()
   {
      PFullSizeView view = getSelectedView();

      if (view != null)
         return view.canZoomIn();
      else
         return false;
   }

   /**
    * With scrolling locked, the other view is zoomed through zoomInOtherView and then refitted and
    * redrawn before the selected view zooms.
    */
   public void zoomIn() throws UnsupportedOperationException
   {
      if (isScrollingLocked()) {
          setSelectedViewTemporary(true);
          ((PFullSizePageView)getOtherView()).zoomInOtherView();
          ((PFullSizePageView)getOtherView()).refit();
          ((PFullSizePageView)getOtherView()).display();
          setSelectedViewTemporary(false);
      }
      PFullSizeView view = getSelectedView();

      if (view != null)
         view.zoomIn();
      else
         throw new UnsupportedOperationException();
   }

   public boolean canZoomOut()
   {
      PFullSizeView view = getSelectedView();

      if (view != null)
         return view.canZoomOut();
      else
         return false;
   }

   /**
    * Mirror of zoomIn, using zoomOutOtherView for the other view.
    */
   public void zoomOut() throws UnsupportedOperationException
   {
      if (isScrollingLocked()) {
          setSelectedViewTemporary(true);
          ((PFullSizePageView)getOtherView()).zoomOutOtherView();
          ((PFullSizePageView)getOtherView()).refit();
          ((PFullSizePageView)getOtherView()).display();
          setSelectedViewTemporary(false);
      }
      PFullSizeView view = getSelectedView();

      if (view != null)
         view.zoomOut();
      else
         throw new UnsupportedOperationException();
   }

   /**
    * Accepts 0.0 through 1.0 inclusive. The range is checked before the model, so a bad value
    * throws IllegalArgumentException even when no model is selected.
    */
   public void setZoomFactor(double newZoomFactor) throws IllegalArgumentException, UnsupportedOperationException
   {
      PDocModel model = getSelectedModel();

      if ((newZoomFactor < 0.0) || (newZoomFactor > 1.0))
         throw new IllegalArgumentException();

      if (model != null)
      {
         model.setZoomFactor(newZoomFactor);
      }
      else
         throw new UnsupportedOperationException();
   }

   public double getZoomFactor() throws UnsupportedOperationException
   {
      PDocModel model = getSelectedModel();
      if (model != null)
         return model.getZoomFactor();
      else
         throw new UnsupportedOperationException();
   }

    /**
     * Assumes a selected view exists and sits two levels inside a JScrollPane. Focus returns to
     * the view whether the dialog is confirmed or cancelled.
     */
    void zoom()
    {
        PFullSizeView view = getSelectedView();

        // The view's grandparent is the enclosing JScrollPane, whose scroll bar
        // sizes are passed along with the visible size of the view.
        int viewHt      = (int)(view.getVisibleRect().getHeight());
        int viewWd      = (int)(view.getVisibleRect().getWidth());

        JScrollPane scrollPane = (JScrollPane)(view.getParent().getParent());

        zoomCustom(view, new Dimension(viewWd, viewHt), this,
                   scrollPane.getVerticalScrollBar().getPreferredSize().width,
                   scrollPane.getHorizontalScrollBar().getPreferredSize().height);

        getSelectedView().requestFocus();
    }

    // Keep track of the most recently selected zoom factor
    private String currentZoomOption = PViewerUtilities.getMessage("DocumentViewer.ZoomCustomInitialValue");

    /*
    ** Brings up a dialog box showing the zoom options available.
    */
    private void zoomCustom(PFullSizeView view, Dimension viewDim, CMBGenericDocViewer viewer, int vScrollBarWidth,
                            int hScrollBarHeight)
    {
        // Get the list of options to display in the zoom dialog box and construct
        // an array of options to pass to the POptionPane.showInputDialog call.
        // We shouldn't allow the user to select a zoom factor that is larger than
        // the maximum scale allowed for this page.
        String options = PViewerUtilities.getMessage("DocumentViewer.ZoomCustomOptions");
        // The option list is a comma-separated message; each entry is either a percentage or the
        // text of a fit command.
        StringTokenizer tok = new StringTokenizer(options, ",");
        tok.countTokens();
        ArrayList optionsList = new ArrayList();

        while(tok.hasMoreTokens())
        {
            String option = tok.nextToken();
            if (option.endsWith(PViewerUtilities.getMessage("DocumentViewer.ZoomPercentageSymbol")))
            {
                // Strips the last character as the percentage symbol, so the symbol must be a
                // single character. "150%" gives 1.5. A number Integer cannot parse throws
                // NumberFormatException.
                String numberString = option.substring(0, option.length() - 1);
                double scaleValueOfOption = (double)(new Integer(numberString.trim()).intValue())/100.0;

                // Check if this is a PPageModel
                if (getSelectedModel() instanceof PPageModel)
                {
                    PPageModel model = (PPageModel) getSelectedModel();
                    CMBPage page = model.getPage(model.getCurrentPageNumber());

                    // Check to see if the max scale gives permission for the display.
                    if (page.getMaxScale() >= scaleValueOfOption)
                    {
                        optionsList.add(option);
                    }
                }
                else
                {
                    optionsList.add(option);
                }
            }
            else
            {
                // not a scale percentage option
                optionsList.add(option);
            }
        }

        // Preselects the last chosen option, which starts as the ZoomCustomInitialValue message.
        Object choice = POptionPane.showInputDialog(
            viewer,
            PViewerUtilities.getMessage("DocumentViewer.ZoomCustomMessage"),
            PViewerUtilities.getMessage("DocumentViewer.ZoomCustomTitle"),
            optionsList.toArray(),
            currentZoomOption);

        // If the user hits the cancel button, a null value is returned
        if (choice == null)
            return;

        String option = (String)choice;
        // Record the currently selected option for reuse next time.
        currentZoomOption = option;

        // The choice is matched against the same localized messages that built the list. Text
        // matching none of them is only remembered and changes nothing.
        if (option.endsWith(PViewerUtilities.getMessage("DocumentViewer.ZoomPercentageSymbol")))
        {
            String numberString = option.substring(0, option.length() - 1);
            int newscalePercent = new Integer(numberString.trim());
            // "75%" becomes setScale(0.75), so the locked other view follows as well.
            setScale((double)newscalePercent/100.0);
        }
        else if (option.equals(PViewerUtilities.getMessage("DocumentViewer.FitHeight")))
        {
            fitHeight();
        }
        else if (option.equals(PViewerUtilities.getMessage("DocumentViewer.FitWidth")))
        {
            fitWidth();
        }
        else if (option.equals(PViewerUtilities.getMessage("DocumentViewer.FitInWindow")))
        {
            fitInWindow();
        }
        else if (option.equals(PViewerUtilities.getMessage("DocumentViewer.ActualSize")))
        {
            fitActualSize();
        }
    }

   public int getRotation() throws UnsupportedOperationException
   {
      PDocModel model = getSelectedModel();

      if (model != null)
         return model.getRotation();
      else
         throw new UnsupportedOperationException();
   }

   /**
    * Printing blocks rotation only when page manipulation is enabled; otherwise the model alone
    * decides.
    */
   public boolean canRotate()
   {
      PDocModel model = getSelectedModel();

      if (model != null)
      {
    	  // If print is currently running, we should disable the rotation
    	  if (!isPageManipulationEnabled())
    		  return model.canRotate();
    	  else
    		  return model.canRotate() && !(isDocumentPrinting(getSelectedModel().getDocument()));
      }
      else
         return false;
   }

   /**
    * The rotation code is validated before the model, so an invalid code throws
    * IllegalArgumentException even with no model. Only page models rotate, after which every
    * thumbnail is refreshed.
    */
   public void setRotation(int newRotation)
      throws IllegalArgumentException, UnsupportedOperationException
   {
      if (isRotationValid(newRotation) != true)
         throw new IllegalArgumentException();

      PDocModel model = getSelectedModel();

      if ((model != null) && (model instanceof PPageModel == true))
      {
         ((PPageModel)model).setRotation(newRotation);
         updateThumbnailImages();
      }
      else
         throw new UnsupportedOperationException();
   }

   public int getPageRotation(int pageNumber)
      throws ArrayIndexOutOfBoundsException, UnsupportedOperationException
   {
      PDocModel model = getSelectedModel();

      if ((model != null) && (model instanceof PPageModel == true))
      {
         if (((PPageModel)model).isPageValid(pageNumber) == true)
            return ((PPageModel)model).getPageRotation(pageNumber);
         else
            throw new ArrayIndexOutOfBoundsException();
      }
      else
         throw new UnsupportedOperationException();
   }

   public void setPageRotation(int newRotation, int pageNumber)
      throws IllegalArgumentException, UnsupportedOperationException, ArrayIndexOutOfBoundsException
   {
      if (isRotationValid(newRotation) != true)
         throw new IllegalArgumentException();

      PDocModel model = getSelectedModel();

      if ((model != null) && (model instanceof PPageModel == true))
      {
         if (((PPageModel)model).isPageValid(pageNumber) == true)
         {
            ((PPageModel)model).setPageRotation(newRotation, pageNumber);
            // Start and end positions are equal, so only the rotated page's thumbnail is
            // refreshed.
            updateThumbnailImages(((PPageModel)model).getPagePosition(pageNumber), ((PPageModel)model).getPagePosition(pageNumber));
         }
         else
            throw new ArrayIndexOutOfBoundsException();
      }
      else
         throw new UnsupportedOperationException();
   }

   public void rotatePages(int newRotation, int startPage, int endPage)
      throws IllegalArgumentException, UnsupportedOperationException, ArrayIndexOutOfBoundsException
   {
      if (isRotationValid(newRotation) != true)
         throw new IllegalArgumentException();

      PDocModel model = getSelectedModel();
      getSelectedView();

      if ((model != null) && (model instanceof PPageModel == true))
      {
         if (((PPageModel)model).isPageRangeValid(startPage, endPage) == true)
         {
            // Sized from the range, but the special range 0..0 replaces it with the selected page
            // numbers.
            int [] pages = new int [(endPage-startPage) + 1];

            // A range of 0..0 means the currently selected pages
            if ((startPage == 0) && (endPage == 0))
            {
               pages = getSelectedPageNumbers();
            }
            else
            {
               // startPage 3, endPage 5 gives {3, 4, 5}.
               for (int i=0; i < ((endPage-startPage)+1); i++)
               {
                  pages[i] = startPage + i;
               }
            }
            // The rotation is handed to a PRotatePagesTask on the model's task manager instead of
            // being applied here directly.
            new PRotatePagesTask(model.getTaskManager(), this, pages, newRotation);
         }
         else
            throw new ArrayIndexOutOfBoundsException();
      }
      else
         throw new UnsupportedOperationException();
   }

   /**
    * Only the codes 0, 1, 2 and 3 are accepted; every rotation setter checks this before touching
    * the model.
    */
   boolean isRotationValid(int newRotation)
   {
      boolean value = false;
      switch (newRotation)
      {
         case 0:
         case 1:
         case 2:
         case 3:
            value = true;
            break;
     default:
       value = false;
      }
      return value;
   }

   /**
    * Only page views have an image size; any other view, or none, throws
    * UnsupportedOperationException.
    */
   public Dimension getImageSize()
   {
      PFullSizeView view = getSelectedView();
      Dimension imageSize = new Dimension();

      if (view != null && view instanceof PFullSizePageView)
      {
         imageSize.height = ((PFullSizePageView)view).getImageHeight();
         imageSize.width = ((PFullSizePageView)view).getImageWidth();
         return imageSize;
      }
      else
         throw new UnsupportedOperationException();
   }

   public double getScale()
   {
      PDocModel model = getSelectedModel();
      if (model != null)
         return model.getScale();
      else
         throw new UnsupportedOperationException();
   }

   /**
    * Any positive scale is accepted, with no upper limit, unlike setZoomFactor's 0.0 to 1.0. With
    * scrolling locked, the other view is scaled first.
    */
   public void setScale(double newScale)
      throws IllegalArgumentException, UnsupportedOperationException
   {
      if (newScale <= 0.0)
         throw new IllegalArgumentException();

      if (isScrollingLocked()) {
          setSelectedViewTemporary(true);
          ((PFullSizePageView)getOtherView()).setViewScale(newScale);
          ((PFullSizePageView)getOtherView()).refit();
          ((PFullSizePageView)getOtherView()).display();
          setSelectedViewTemporary(false);
      }
      PFullSizeView view = getSelectedView();

      if (view != null)
         view.setScale(newScale);
      else
         throw new UnsupportedOperationException();
   }

   /**
    * Accepts 0 through 200 inclusive and applies to the current page only. The error message
    * carries the rejected value.
    */
   public void setBrightness(int brightness)
      throws IllegalArgumentException
   {
      if ((brightness < 0) ||
          (brightness > 200))
      {
         throw new IllegalArgumentException(PViewerUtilities.getMessage("DocumentViewer.balanceInvalidValue", new Object[]{ new Integer (brightness) }));
      }

      PDocModel model = getSelectedModel();

      if ((model != null) && (model instanceof PPageModel == true))
      {
         ((PPageModel)model).setBrightness(brightness, getCurrentPageNumber());
         // Only the current page's thumbnail is refreshed, located by its position.
         updateThumbnailImages(((PPageModel)model).getPagePosition(getCurrentPageNumber()), ((PPageModel)model).getPagePosition(getCurrentPageNumber()));

      }
      else
         throw new UnsupportedOperationException();
   }

   public int getBrightness()
   {
      PDocModel model = getSelectedModel();

      if ((model != null) && (model instanceof PPageModel == true))
      {
         return ((PPageModel)model).getBrightness(getCurrentPageNumber());
      }
      else
         throw new UnsupportedOperationException();
   }

   /**
    * Same range, message and single-page scope as setBrightness.
    */
   public void setContrast(int contrast)
      throws IllegalArgumentException
   {
      if ((contrast < 0) ||
          (contrast > 200))
      {
         throw new IllegalArgumentException(PViewerUtilities.getMessage("DocumentViewer.balanceInvalidValue", new Object[]{ new Integer (contrast) }));
      }

      PDocModel model = getSelectedModel();

      if ((model != null) && (model instanceof PPageModel == true))
      {
         ((PPageModel)model).setContrast(contrast, getCurrentPageNumber());
         updateThumbnailImages(((PPageModel)model).getPagePosition(getCurrentPageNumber()), ((PPageModel)model).getPagePosition(getCurrentPageNumber()));
      }
      else
         throw new UnsupportedOperationException();
   }

   public int getContrast()
   {
      PDocModel model = getSelectedModel();

      if ((model != null) && (model instanceof PPageModel == true))
      {
         return ((PPageModel)model).getContrast(getCurrentPageNumber());
      }
      else
         throw new UnsupportedOperationException();
   }

   public boolean canBalance()
   {
      PDocModel model = getSelectedModel();
      boolean value = false;

      // Balance is offered only for a page model with a current page number above zero.
      if (model == null)
         value = false;
      else if (getCurrentPageNumber() <= 0)
         value = false;
      else
      {
         if (model instanceof PPageModel == true)
         {
            value = ((PPageModel)model).canBalance();
         }
         else
            value = false;
      }
      return value;
   }

   /**
    * Both values must be 0 through 200 inclusive and are checked before the model, brightness
    * first. When both are out of range, the message names the brightness.
    */
   public void setBalance(int brightness, int contrast)
      throws IllegalArgumentException
   {
      if ((brightness < 0) ||
          (brightness > 200))
      {
         throw new IllegalArgumentException(PViewerUtilities.getMessage("DocumentViewer.balanceInvalidValue", new Object[]{ new Integer (brightness) }));
      }

      if ((contrast < 0) ||
          (contrast > 200))
      {
         throw new IllegalArgumentException(PViewerUtilities.getMessage("DocumentViewer.balanceInvalidValue", new Object[]{ new Integer (contrast) }));
      }

      PDocModel model = getSelectedModel();

      if ((model != null) && (model instanceof PPageModel == true))
      {
         ((PPageModel)model).setBalance(brightness, contrast, getCurrentPageNumber());
         updateThumbnailImages(((PPageModel)model).getPagePosition(getCurrentPageNumber()), ((PPageModel)model).getPagePosition(getCurrentPageNumber()));

      }
      else
         throw new UnsupportedOperationException();
   }

   /**
    * Only page models report a view rectangle.
    */
   public Rectangle getCurrentViewRectangle() throws UnsupportedOperationException
   {
      PDocModel model = getSelectedModel();

      if ((model != null) && (model instanceof PPageModel == true))
      {
         return ((PPageModel)model).getCurrentViewRectangle();
      }
      else
         throw new UnsupportedOperationException();
   }
}
