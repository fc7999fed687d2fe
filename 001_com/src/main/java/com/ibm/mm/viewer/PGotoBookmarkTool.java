package com.ibm.mm.viewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 *  This class defines the goto bookmark tool that is added to the viewer
 *  toolbar.
 */
final class PGotoBookmarkTool extends JPanel
{

  /**
   *  Reference to the generic document viewer associated with this goto
   *  bookmark tool.
   */
  private CMBGenericDocViewer gdv;


  /**
   *  The reusable "Bookmarks:" JLabel for this application.
   */
  private JLabel gotoBookmarkLabel;

  /**
   *  The JComboBox that is used as the GoTo Bookmark list.
   */
  private JComboBox gotoBookmarkComboBox;

  /**
   *  Set to true when it is not appropriate to handle the list's item state
   *  changed events, false if it is appropriate.
   */
  private boolean ignoreItemStateChanged;

  /**
   *  Stores the viewer and invokes initialize().
   */
  public PGotoBookmarkTool(CMBGenericDocViewer gdv)
  {
    this.gdv = gdv;
    initialize();
  }

  /**
   *  Only called thru the constructor. Creates a new JComboBox loaded
   *  with the Bookmarks in the CompoundMessage and sets it to the
   *  gotoBookmarkComboBox variable.
   */
  private void initialize()
  {

    setLayout(new BorderLayout(5, 0));

    gotoBookmarkLabel = new JLabel(PViewerUtilities.getMessage("goto_bookmark.label"));
    add(gotoBookmarkLabel, BorderLayout.BEFORE_LINE_BEGINS);

    gotoBookmarkComboBox = new JComboBox()
    {
      public Dimension getPreferredSize()
      {
       Dimension size = super.getPreferredSize();
        // Fixed width of 160 pixels, whatever the bookmark names are; the height still comes from
        // the look and feel.
        size.width = 160;
        return size;
      }
    };
    gotoBookmarkLabel.setLabelFor(gotoBookmarkComboBox);

    // Starts disabled; populateList enables it only when there are bookmarks.
    gotoBookmarkComboBox.setEnabled(false);
    gotoBookmarkComboBox.setEditable(false);

    populateList();

    add(gotoBookmarkComboBox, BorderLayout.CENTER);

    // we only get a text field if it is editable (really).
    if(gotoBookmarkComboBox.getComponentCount() == 3)
    {
      Component editTextField = gotoBookmarkComboBox.getComponent(2);
      editTextField.addFocusListener(new GotoBookmarkFocusListener());
    }
    // Item events also fire for selections made by code; populateList sets ignoreItemStateChanged
    // so that reloading does not trigger navigation.
    gotoBookmarkComboBox.addItemListener(new GotoBookmarkItemListener());
    gotoBookmarkComboBox.getEditor().addActionListener(new GotoBookmarkActionListener());

    gdv.addDocStateChangedListener(new GotoBookmarkDocStateChangedListener());
    gdv.addDocSelectedListener(new GotoBookmarkDocSelectedListener());
    gdv.addDocClosedListener(new GotoBookmarkDocClosedListener());

    addFocusListener(new FocusAdapter()
    {
      public void focusGained(FocusEvent e)
      {
        // Focus given to the panel is passed on to the combo box.
        gotoBookmarkComboBox.requestFocus();
      }
    });

  } // initialize()


  /**
   *  Listener class to refresh the bookmark list when a CompoundMessage is
   *  selected.
   */
  private class GotoBookmarkDocSelectedListener implements CMBGenericDocSelectedListener
  {
    public void genericDocSelected(CMBGenericDocSelectedEvent evt)
    {
      populateList();
    }
  }


  /**
   *  Listener class to refresh the bookmark list when a CompoundMessage is
   *  closed.
   */
  private class GotoBookmarkDocClosedListener implements CMBGenericDocClosedListener
  {
    public void genericDocClosed(CMBGenericDocClosedEvent evt)
    {
      populateList();
    }
  }


  /**
   *  Listener class to refresh the bookmark list when certain changes occur
   *  to the CompoundMessage that it is listening to.
   */
  private class GotoBookmarkDocStateChangedListener implements CMBGenericDocStateChangedListener
  {
    public void genericDocStateChanged(CMBGenericDocStateChangedEvent evt)
    {
      // One change type reloads the whole list, another only re-syncs the selection with the
      // current page, and all others are ignored.
      if(evt.getChangeType() == 22)
        populateList();
      else if(evt.getChangeType() == 1)
        updateSelectedBookmark();
    }
  }


  /**
   *  Reloads the bookmark list from the currently listened for CompoundMessage.
   */
  private void populateList()
  {
    // The flag stays set through the clear, the refill and the selection sync, so none of them
    // navigates.
    ignoreItemStateChanged = true;
    DefaultComboBoxModel comboBoxModel = (DefaultComboBoxModel) gotoBookmarkComboBox.getModel();
    comboBoxModel.removeAllElements();
    PDocModel model = gdv.getSelectedModel();

    CMBBookmark[] bookmarks = null;
    // Only page models carry bookmarks; any other model, or none, gets the placeholder.
    if ((model == null) || !(model instanceof PPageModel))
    {
      bookmarks = null;
    }
    else
    {
      bookmarks = ((PPageModel)model).getBookmarks();
    }

    if((bookmarks == null) || (bookmarks.length == 0))
    {
      // must be at least one elt, and must be non-blank or combo loses height.
      comboBoxModel.addElement(" ");
      // The placeholder stays disabled so that it can never be chosen as a bookmark.
      gotoBookmarkComboBox.setEnabled(false);
    }
    else
    {
      for(int i = 0; i < bookmarks.length; ++i)
      {
        // Entries keep the order of the bookmarks array; gotoBookmark and updateSelectedBookmark
        // use a list index as an index into gdv.getBookmarks().
        comboBoxModel.addElement(
          PViewerUtilities.getMessage(
           "goto_bookmark.text",
            new String [] { String.valueOf(bookmarks[i].getPageNumber()),
                            bookmarks[i].getName()} ));
      }
      gotoBookmarkComboBox.setEnabled(true);
      updateSelectedBookmark();
    }
    ignoreItemStateChanged = false;
  }


  /**
   *  Overriden to check whether the combo box is enabled.
   */
  public boolean isEnabled()
  {
    // Reports the combo's state, not the panel's own flag, so the tool counts as disabled whenever
    // there are no bookmarks.
    return gotoBookmarkComboBox.isEnabled();
  }


  /**
   *  Class to handle losing focus for the goto bookmark
   */
  private class GotoBookmarkFocusListener implements FocusListener
  {
    public void focusGained(FocusEvent e)
    {
      gotoBookmarkComboBox.getEditor().selectAll();
    }

    public void focusLost(FocusEvent e)
    {
        gotoBookmark();
    }
  }


  /**
   *  Class to handle hitting the enter key in the goto bookmark text field
   */
  private class GotoBookmarkActionListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
        gotoBookmark();
    }
  }


  /**
   *  Common handler for focus lost or enter key. Will only do any thing if
   *  there is a page to goto and if that page is a valid bookmark for the
   *  currently selected CompoundMessage.
   */
  private void gotoBookmark()
  {
    int i = gotoBookmarkComboBox.getSelectedIndex();
    // Index -1 means nothing is selected, for example when the current page has no bookmark.
    if (gdv.getSelectedModel() != null && i > -1 &&  gdv.getBookmarks() != null)
    {
        int pageNumber = gdv.getBookmarks()[i].getPageNumber();
        if (gdv.isPageCountDetermined() == false)
        {
            // The wait cursor is shown around the jump only while the page count is not yet
            // determined.
            gdv.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            gdv.setCurrentPageNumber(pageNumber);
            gdv.setCursor(Cursor.getDefaultCursor());
        }
        else
            gdv.setCurrentPageNumber(pageNumber);
    }    
  }

  /**
   * update the selected bookmark based on the current page in the document
   */
  private void updateSelectedBookmark() {
      int pageNumber = gdv.getCurrentPageNumber();
      CMBBookmark[] bookmarks = gdv.getBookmarks();
      if (bookmarks == null) {
          return;
      }
      for (int i =0; i<bookmarks.length; i++) {
          if(bookmarks[i].getPageNumber() == pageNumber) {
              // The first bookmark on the page wins. Outside populateList this selection fires the
              // item listener, which goes to the page already shown.
              this.gotoBookmarkComboBox.setSelectedIndex(i);
              return;
          }
      }
      // No bookmark on this page, so the selection is cleared.
      this.gotoBookmarkComboBox.setSelectedIndex(-1);
  }

  /**
   *  Listener class to go to the selected bookmark when the list selection
   *  changes.
   */
  private class GotoBookmarkItemListener implements ItemListener
  {
    public void itemStateChanged(ItemEvent e)
    {
      if(!ignoreItemStateChanged)
      {
        gotoBookmark();
      }
    }
  }

} /*  PGotoBookmarkTool  */
