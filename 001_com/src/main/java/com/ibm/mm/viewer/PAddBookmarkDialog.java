/*
 * Shows a modal dialog that takes a bookmark name for the viewer's current page. Once the name is
 * not empty, it inserts a new bookmark into the viewer's page-ordered bookmark array. The
 * constructor builds and wires the components, then packs the dialog and centres it over the
 * viewer. Enter in the field, the OK button and the default-button binding all lead to
 * addBookmark. That method wraps the array rebuild between begin-editing and end-editing events on
 * the viewer. Escape and Cancel only dispose the dialog, leaving the bookmarks unchanged.
 */
package com.ibm.mm.viewer;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class PAddBookmarkDialog extends JDialog
{
	private static final long serialVersionUID = 1L;
	
	private CMBGenericDocViewer gdv;
	private JLabel documentNameLabel;
	private JLabel documentNameField;
	private JLabel bookmarkNameLabel;
	private JTextField bookmarkNameField;
	private JLabel pageNumberLabel;
	private JLabel pageNumberField;
	private JButton okButton;
	private JButton cancelButton;

	/**
	 * The true third super argument makes the dialog modal. initialize must run before pack so
	 * that sizing sees every component.
	 */
	public PAddBookmarkDialog(Frame owner, CMBGenericDocViewer gdv) throws HeadlessException
	{
		super(owner, PViewerUtilities.getMessage
			("addBookmarkDialog.title"), true);
		this.gdv = gdv;

		initialize();
		pack();
		setResizable (false);
		setLocationRelativeTo(gdv);
	}

	private void initialize()
	{
		documentNameLabel = new JLabel
			(PViewerUtilities.getMessage("addBookmarkDialog.documentName"));
		// The document name and page number labels get their text once, here, and do not follow
		// later changes in the viewer.
		documentNameField =
			new JLabel(gdv.getDocName(gdv.getSelectedDocument()));
		documentNameLabel.setLabelFor(documentNameField);

		bookmarkNameLabel = new JLabel
			(PViewerUtilities.getMessage("addBookmarkDialog.bookmarkName"));
		bookmarkNameField = new JTextField(10);
		bookmarkNameLabel.setLabelFor(bookmarkNameField);

		pageNumberLabel = new JLabel
			(PViewerUtilities.getMessage("addBookmarkDialog.pageNumber"));
		pageNumberField = new JLabel(String.valueOf(gdv.getCurrentPageNumber()));
		pageNumberLabel.setLabelFor(pageNumberField);

		okButton = new JButton(PViewerUtilities.getMessage("DocumentViewer.ok"));
		// OK starts disabled because the name field starts empty. updateEnablement then keeps OK
		// in step with the field's text.
		okButton.setEnabled(false);
		cancelButton = new JButton(PViewerUtilities.getMessage("DocumentViewer.cancel"));

		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		
		JPanel fieldsPanel = new JPanel(new GridBagLayout());
		Insets insets = new Insets(5, 5, 5, 5);
		// Column 0 holds labels at their natural size. Column 1 has weight 1.0 and BOTH fill, so
		// the value components take all extra width.
		fieldsPanel.add(documentNameLabel,
			new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));
		fieldsPanel.add(documentNameField,
			new GridBagConstraints(1, 0, 1, 1, 1.0, 0,
				GridBagConstraints.LINE_START, GridBagConstraints.BOTH, insets, 0, 0));
		fieldsPanel.add(bookmarkNameLabel,
			new GridBagConstraints(0, 1, 1, 1, 0, 0,
				GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));
		fieldsPanel.add(bookmarkNameField,
			new GridBagConstraints(1, 1, 1, 1, 1.0, 0,
				GridBagConstraints.LINE_START, GridBagConstraints.BOTH, insets, 0, 0));
		fieldsPanel.add(pageNumberLabel,
			new GridBagConstraints(0, 2, 1, 1, 0, 0,
				GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));
		fieldsPanel.add(pageNumberField,
			new GridBagConstraints(1, 2, 1, 1, 1.0, 0,
				GridBagConstraints.LINE_START, GridBagConstraints.BOTH, insets, 0, 0));
		
		contentPane.add(fieldsPanel, BorderLayout.CENTER);
		
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		
		contentPane.add(buttonPanel, BorderLayout.SOUTH);

		bookmarkNameField.getDocument().addDocumentListener(new DocumentListener()
		{
			public void changedUpdate(DocumentEvent e)
			{
				updateEnablement();
			}
			public void insertUpdate(DocumentEvent e)
			{
				updateEnablement();
			}
			public void removeUpdate(DocumentEvent e)
			{
				updateEnablement();
			}
		});

		// Enter in the text field arrives here rather than through the OK button, so the non-empty
		// check is repeated to keep an empty name from being added.
		bookmarkNameField.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				if (bookmarkNameField.getText().length() > 0)
					addBookmark();
			}
		});

		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				addBookmark();
			}
		});

		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				dispose();
			}
		});

		AbstractAction EscAction = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		};
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0);
		getRootPane().getInputMap().get(ks);
		// WHEN_IN_FOCUSED_WINDOW lets Escape close the dialog whichever child component has focus.
		getRootPane().getInputMap(JComponent.
			WHEN_IN_FOCUSED_WINDOW).put(ks,"escape");
		getRootPane().getActionMap().put("escape", EscAction);

		getRootPane().setDefaultButton(okButton);

		addWindowListener(new WindowAdapter()
		{
			public void windowOpened(WindowEvent we)
			{
				requestFocus();
			}
		});
	}

	/**
	 * Runs on every insert, remove or change in the name field's document, so OK is enabled
	 * exactly when the text is non-empty.
	 */
	private void updateEnablement()
	{
		okButton.setEnabled(bookmarkNameField.getText().length() > 0);
	}

	/**
	 * A true return from either fire method means the edit did not go ahead. After the begin event
	 * this stops before anything is built. After the end event it leaves the dialog open and the
	 * viewer's bookmarks unchanged.
	 */
	private void addBookmark()
	{
		setCursor(Cursor.getPredefinedCursor
			(Cursor.WAIT_CURSOR));
		boolean eventFailed =
			gdv.fireBookmarksBeginEditingEvent
				(gdv.getSelectedDocument());
		setCursor(Cursor.getDefaultCursor());
		if (eventFailed)
			return;

		CMBBookmark[] oldBookmarks = gdv.getBookmarks();
		// Builds a copy one slot larger. If oldBookmarks is ascending by page, so is the result:
		// the new bookmark goes after every old one whose page is <= its page. For example, old
		// pages [2,5,5,9] with a new bookmark on 5 gives slots 2,5,5,new,9. For an empty old array
		// the single slot gets the new bookmark.
		CMBBookmark[] newBookmarks = new CMBBookmark[oldBookmarks.length + 1];
		CMBBookmark bookmark = 
			new CMBBookmark(gdv.getCurrentPageNumber()
				, bookmarkNameField.getText()
				, System.currentTimeMillis());
		boolean newBookmarkInserted = false;
		for (int i = 0; i < newBookmarks.length; i++)
		{
			if (!newBookmarkInserted &&
				i < oldBookmarks.length &&
				oldBookmarks[i].getPageNumber() <=
					bookmark.getPageNumber())
			{
				newBookmarks[i] = oldBookmarks[i];
			}
			else if (!newBookmarkInserted)
			{
				newBookmarks[i] = bookmark;
				newBookmarkInserted = true;
			}
			else
			{
				// Once the new bookmark is placed, each later slot is shifted one along and takes
				// the old entry at i-1.
				newBookmarks[i] = oldBookmarks[i-1];
			}
		}

		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		eventFailed = gdv.fireBookmarksEndEditingEvent
			(gdv.getSelectedDocument(), newBookmarks);
		setCursor(Cursor.getDefaultCursor());

		// Listeners get the proposed array in the end event first. The viewer stores it only if
		// that event did not fail.
		if ( eventFailed == false )
		{
			dispose();
			gdv.setBookmarks(newBookmarks);
		}
	}

}
