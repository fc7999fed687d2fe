package com.ibm.mm.viewer;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * Modal dialog that edits a cloned working copy of the viewer's bookmarks. Changes reach the
 * viewer only on OK, and only if the end-editing event reports success. Cancel and Escape discard
 * them.
 */
final class PManageBookmarksDialog extends JDialog {
    private static final long serialVersionUID = 1L;

	private CMBGenericDocViewer gdv;
    
    /**
     * Holds CMBBookmark clones; table row i is always element i of this list.
     */
    private ArrayList editedBookmarks;
    
	private JLabel instructions;
	private JButton deleteButton;

	private BookmarksTableModel bookmarksTableModel;
	private JTable bookmarksTable;	
	
	private JButton okButton;
	private JButton cancelButton;
	private JButton deleteAllButton;

    /**
     * Set by any rename or delete and never cleared; it alone enables OK.
     */
    private boolean bookmarksEdited;

	public PManageBookmarksDialog(Frame owner, CMBGenericDocViewer gdv)
			throws HeadlessException {
		super(owner, PViewerUtilities
				.getMessage("manageBookmarksDialog.title"), true);
		this.gdv = gdv;
		initialize();
		// Sized after initialize() builds the content, then centred on the viewer.
		setSize(500, 300);
		setLocationRelativeTo(gdv);
	} // end of PManageBookmarksDialog()


    /**
       Do all necessary initialization common to all constructors.
    **/    
	private void initialize()
	{
        // Copy the current bookmarks into our local list.
        CMBBookmark[] bookmarks = gdv.getBookmarks();
        editedBookmarks = new ArrayList();
        // Assumes gdv.getBookmarks() is non-null. An empty array gives an empty table with Delete
        // All disabled.
        for (int i=0; i<bookmarks.length; i++)
        {
            // Clone the bookmark so that it can be modified without affecting the original.
            editedBookmarks.add(bookmarks[i].clone());
        } // end of for (int i=0; i<bookmarks.length; i++)

		instructions = new JLabel("<html>"
		        + PViewerUtilities.getMessage("manageBookmarksDialog.instructions")
		        + "</html>");

		deleteButton = new JButton(gdv.getImageIcon("DeleteBookmark_normal.gif"));
        // Stays disabled until a row is selected; updateEnablement() takes over from here.
        deleteButton.setEnabled(false);
		deleteButton.setToolTipText(PViewerUtilities
		        .getMessage("manageBookmarksDialog.deleteTooltip"));		

		// Create the table.
		bookmarksTableModel = new BookmarksTableModel();
		bookmarksTable = new JTable(bookmarksTableModel);
       
		// The table is designed to be read-only except for bookmark names.
		// Add an editor which selects the text when it is first opened.
        JTextField editorTextField = new JTextField()
        {
            public void setText(String text)
            {
                super.setText(text);
                // Let the super set the text, and then select it.
                SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            selectAll();
                        }
                    });
            }
        };
        // No border, so the editor fits inside the cell bounds.
        editorTextField.setBorder(null);
        DefaultCellEditor editor = new DefaultCellEditor(editorTextField);
		// Registered for String.class. This pairs with getColumnClass() returning String for every
		// column. isCellEditable() still limits editing to the name column.
		bookmarksTable.setDefaultEditor(String.class, editor);        

        okButton = new JButton(PViewerUtilities
                .getMessage("DocumentViewer.ok"));
        // OK starts disabled and is enabled only after an edit. Until then, Enter on the default
        // button does nothing.
        okButton.setEnabled(false);

		cancelButton = new JButton(PViewerUtilities
		        .getMessage("DocumentViewer.cancel"));
        
		deleteAllButton = new JButton(PViewerUtilities
                .getMessage("manageBookmarksDialog.deleteAll"));

		// Perform aesthetic positioning.
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		
		// Add the upper (instructions) panel.
        JPanel upperButtonPanel = new JPanel(new FlowLayout(
                FlowLayout.LEADING));
        JToolBar upperToolBar = new JToolBar();
        upperToolBar.setFloatable(false);
        upperToolBar.add(deleteButton);
        upperButtonPanel.add(upperToolBar);
        JPanel upperPanel = new JPanel(new BorderLayout());
        instructions.setBorder(new EmptyBorder(5, 5, 0, 5));
        upperPanel.add(instructions, BorderLayout.NORTH);
        upperPanel.add(upperButtonPanel, BorderLayout.CENTER);
        contentPane.add(upperPanel, BorderLayout.NORTH);

        // Add the center (table) panel.
        JScrollPane tableScrollPane = new JScrollPane(bookmarksTable);
        JPanel centerPanel = new JPanel(new BorderLayout());
        centerPanel.add(tableScrollPane, BorderLayout.CENTER);
        centerPanel.setBorder(new EmptyBorder(0, 5, 0, 5));
        contentPane.add(centerPanel, BorderLayout.CENTER);
      
		// Add the bottom (button) panel.
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
        buttonPanel.add(deleteAllButton);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);

        // Add the listeners.
        deleteButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    deleteSelectedBookmarks();
                } // end of actionPerformed()
            });

        // Model changes (rename, delete) and selection changes both recompute the three button
        // states.
        bookmarksTableModel.addTableModelListener(new TableModelListener()
            {
                public void tableChanged(TableModelEvent e)
                {
                    updateEnablement();
                } // end of tableChanged()
                    
            });

        bookmarksTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e)
                {
                    updateEnablement();
                } // end of valueChanged()
            });
        
        okButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    updateBookmarks();
                } // end of actionPerformed()
            });

        cancelButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    dispose();
                } // end of actionPerformed()
            });

        deleteAllButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    deleteAllBookmarks();
                } // end of actionPerformed()
            });

		// Handle the escape key - trap it in an Accelerator and use the
		// AbstractAction "EscAction" to handle it.
		AbstractAction EscAction = new AbstractAction() {
		        public void actionPerformed(ActionEvent e) {
		            dispose();
		        } // end of actionPerformed()
		    };
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		getRootPane().getInputMap().get(ks);
		// WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child has focus, including the cell
		// editor. It discards edits the same way Cancel does.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
		        .put(ks, "escape");
		getRootPane().getActionMap().put("escape", EscAction);

        // Make the okButton the default button.
        getRootPane().setDefaultButton(okButton);

		// Request the keyboard focus when the window is first opened.
		addWindowListener(new WindowAdapter() {
		        public void windowOpened(WindowEvent we) {
		            requestFocus();
		        }
		    });

	} // end of initialize()    

    /**
       This class implements AbstractTableModel to represent the
       bookmark list.
    **/
    private class BookmarksTableModel
        extends AbstractTableModel
    {
        private static final long serialVersionUID = 1L;
        DateFormat dateFormat;
        
        public BookmarksTableModel()
        {
            super();
            dateFormat = DateFormat.getDateTimeInstance();
        } // end of BookmarksTableModel()

        public int getColumnCount()
        {
            // Column 0 is the page number, 1 is the name, 2 is the formatted timestamp.
            return 3;
        } // end of getColumnCount()

        public int getRowCount()
        {
            return editedBookmarks.size();
        } // end of getRowCount()

        public Object getValueAt(int rowIndex,
                                 int columnIndex)
        {
            CMBBookmark bookmark = (CMBBookmark)editedBookmarks.get(rowIndex);
            if (columnIndex == 0)
            {
                // Returned as a String so every column value matches getColumnClass().
                return String.valueOf(bookmark.getPageNumber());
            } // end of if (columnIndex == 0)
            else if (columnIndex == 1)
            {
                return bookmark.getName();
            } // end of if (columnIndex == 1)
            else
            {
                // The timestamp is epoch milliseconds, formatted in the default locale's date-time
                // style.
                return dateFormat.format(new Date(bookmark.getTimestamp()));
            }
        } // end of getValueAt()

        public String getColumnName(int columnIndex)
        {
            if (columnIndex == 0)
            {
                return PViewerUtilities
                    .getMessage
                    ("manageBookmarksDialog.pageNumber");
            } // end of if (columnIndex == 0)
            else if (columnIndex == 1)
            {
                return PViewerUtilities
                    .getMessage
                    ("manageBookmarksDialog.bookmarkName");
            } // end of if (columnIndex == 1)
            else
            {
                return PViewerUtilities
                    .getMessage
                    ("manageBookmarksDialog.date");                
            }
        } // end of getColumnName()

        public boolean isCellEditable(int rowIndex,
                                      int columnIndex)
        {
            if (columnIndex == 1)
            {
                // The bookmark name is the only editable cell.
                return true;
            } // end of if (columnIndex == 1)
            else
            {
                return false;
            }
        } // end of isCellEditable()

        public void setValueAt(Object aValue,
                               int rowIndex,
                               int columnIndex)
        {
            // Only reached for column 1, because isCellEditable() rejects the others. The value is
            // always stored as the name.
            CMBBookmark bookmark = (CMBBookmark)editedBookmarks.get(rowIndex);
            bookmark.setName((String)aValue);
            // Update the timestamp since we're effectively making a new bookmark.
            bookmark.setTimestamp(System.currentTimeMillis());
            // Marks the list dirty. The table model listener then enables OK.
            bookmarksEdited = true;
            fireTableDataChanged();
        } // end of setValueAt()

        public Class getColumnClass(int columnIndex) 
        {
            // It is important to return the String class here, or
            // else the default JTextField editor doesn't get used for
            // the cells.
            return String.class;
        } // end of getColumnClass()

    } // end of class BookmarksTableModel
	
    /**
       Update the enablement of the widgets in the dialog.
    **/
    private void updateEnablement()
    {
        // Delete needs a selection, OK needs an edit, Delete All needs at least one bookmark.
        deleteButton.setEnabled(bookmarksTable.getSelectedRowCount() > 0);
        okButton.setEnabled(bookmarksEdited);
        deleteAllButton.setEnabled(editedBookmarks.size() > 0);
    } // end of updateEnablement()

    /**
       Delete the selected bookmarks.
    **/
    private void deleteSelectedBookmarks()
    {
        int[] selectedRows = bookmarksTable.getSelectedRows();
        
        // It is easier to remove the selected ones at ascending
        // index values.  Walk through the list of selected row
        // numbers keeping track of how many rows we've already
        // deleted.  Subtract any deleted rows from the current
        // indices.
        for (int i = 0, rowsDeleted = 0; i < selectedRows.length; i++)
        {
            // Each earlier removal shifts later rows down by one. Example: selected {1, 3, 4}
            // removes index 1, then 3-1=2, then 4-2=2.
            editedBookmarks.remove(selectedRows[i] - rowsDeleted);
            ++rowsDeleted;
        } // end of for (int i = 0, rowsDeleted = 0; i < selectedRows.length; i++)

        bookmarksEdited = true;
        // Rebuilds the table and, through the model listener, the button states.
        bookmarksTableModel.fireTableDataChanged();
    } // end of deleteSelectedBookmarks()

    /**
       Remove all bookmarks from the list.
    **/
    private void deleteAllBookmarks()
    {
        editedBookmarks.clear();
        bookmarksEdited = true;
        bookmarksTableModel.fireTableDataChanged();
    } // end of deleteAllBookmarks()

    /**
       Overrides show() to fire the bookmarks begin editing event
       first.
    **/
    public void show()
    {
        // The wait cursor covers the begin-editing event, which may take a while. The cursor is
        // reset before the result is checked, so it is restored either way.
        gdv.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            
        boolean lockFailed = gdv.fireBookmarksBeginEditingEvent(gdv.getSelectedDocument());
        
        gdv.setCursor(Cursor.getDefaultCursor());

        // A true result means the begin-editing event failed. The dialog is then never shown and
        // the edits are never offered.
        if (!lockFailed)
        {
            super.show();
        } // end of if (lockFailed)
        
    } // end of show()

    /**
       Update the bookmark list in the generic document viewer in
       response to the user clicking "Ok".
    **/
    private void updateBookmarks()
    {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            
        // The viewer API takes an array, so the working list is copied in display order.
        CMBBookmark[] newBookmarks = new CMBBookmark[editedBookmarks.size()];
        for (int i=0; i<newBookmarks.length; i++)
        {
            newBookmarks[i] = (CMBBookmark)editedBookmarks.get(i);
        } // end of for (int i=0; i<newBookmarks.length; i++)

        // A true result means the save failed. The dialog then stays open with the edits intact,
        // so the user can retry or cancel.
        boolean saveFailed = gdv.fireBookmarksEndEditingEvent
            (gdv.getSelectedDocument(), newBookmarks);

        setCursor(Cursor.getDefaultCursor());

        if (!saveFailed)
        {
            // The viewer's bookmark list is replaced only after a successful save.
            dispose();
            gdv.setBookmarks(newBookmarks);
        } // end of if (saveFailed)
    } // end of updateBookmarks()

} // end of class PManageBookmarksDialog
