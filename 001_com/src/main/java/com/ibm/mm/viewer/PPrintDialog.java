/*
 * A modal print-options dialog that lets the user choose whether to include annotations, pick a
 * zoom option from a list read from the viewer configuration or the message resources, and open
 * the platform page setup dialog. The constructor builds the whole layout, mirroring alignment and
 * button order for right-to-left locales, and preselects the fit-page zoom entry. The caller shows
 * the dialog and afterwards reads the package-visible fields result, bIncludeAnno,
 * zoomOptionIndex, zoomOption and pageFormat. OK sets result to 1, while Cancel and Escape set it
 * to 0; both only hide the dialog. Closing the window disposes it.
 */
package com.ibm.mm.viewer;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

class PPrintDialog extends JDialog
{

	private static final String copyright = "Licensed Materials - Property of Example Corp" + "\n" 
											+ "\ufffd Copyright Example Corp.  1998, 2006.  All Rights Reserved." + "\n"
											+ "US Government Users Restricted Rights -" + "\n" 
											+ "Use, duplication or disclosure restricted by GSA ADP Schedule" + "\n"
											+ "Contract with Example Corporation" + "\n";

	/**
	 * Source of the configured zoom list when getZoomOptions is called with custom set to true.
	 */
	private CMBGenericDocViewer viewer = null;

	private Hashtable printProperties = null;

	/**
	 * Stays null until the page setup dialog runs or a constructor supplies a format; onPageSetup
	 * starts from the printer's default page when it is null.
	 */
	PageFormat pageFormat = null;

	/**
	 * Written only in onOK, so Cancel or Escape keeps the value from the previous OK.
	 */
	boolean bIncludeAnno = false;
	/**
	 * The index and text of the current combo selection. They are set once after the default is
	 * chosen and again on every combo action, so the caller sees the default even if the combo is
	 * never touched.
	 */
	int zoomOptionIndex = 0;
	String zoomOption = null;

	/**
	 * Position of the fit-page entry in the list built by the most recent getZoomOptions call, or
	 * 0 if that list has no such entry.
	 */
	private int iFitPage = 0;
	//How the user handles the dialog 0-cancel 1-OK
	int	result = 0;


	short	nZoomType = 0;

	PPrintDialog(Frame parent, String title,
					boolean modal,
					CMBGenericDocViewer viewer)
	{
		super(parent, title, modal);
		this.viewer = viewer;

		// BoxLayout reads alignmentX 0 as left and 1 as right, so right-to-left locales push every
		// box to the right edge.
		boolean ltr = PViewerUtilities.isLeftToRight();
		ComponentOrientation compOri = ComponentOrientation.LEFT_TO_RIGHT;
		float alignmentX = 0; 
		if ( !ltr ){
			compOri = ComponentOrientation.RIGHT_TO_LEFT;
			alignmentX = 1;
		}
		
		int strutWidth = 16;
		int strutHeight = 8;

		// printProperties is still null at this point, so this installs a new empty Hashtable.
		setPrintProperties(printProperties);

		JPanel printPanel = new JPanel();
		printPanel.setLayout(new BoxLayout(printPanel, BoxLayout.Y_AXIS));
		printPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		optionBox = new JPanel();
		zoomBox = new JPanel();
		buttonBox = new JPanel();

		// Create Option panel
		optionBox.setLayout(new BoxLayout(optionBox, BoxLayout.Y_AXIS));
		optionBox.setAlignmentX(alignmentX);
		optionBox.setBorder(new EmptyBorder(5, 5, 2, 5));
		optionLabel = new JLabel(PViewerUtilities.getMessage("printDialog.options.Title"));
		optionLabel.setAlignmentX(alignmentX);
		optionLabel.setComponentOrientation(compOri);
		optionBox.add(optionLabel);

		// Create Check box
		includeAnnoCheckBox = new JCheckBox(PViewerUtilities.getMessage("printDialog.options.AnnoLabel"));
		includeAnnoCheckBox.setAlignmentX(alignmentX);
		includeAnnoCheckBox.setMnemonic(PViewerUtilities.getMessage("printDialog.options.AnnoLabel.mnemonic").charAt(0));
		includeAnnoCheckBox.setComponentOrientation(compOri);
		optionBox.add(includeAnnoCheckBox);
		printPanel.add(optionBox);

		// Create Zoom panel
		zoomBox.setLayout(new BoxLayout(zoomBox, BoxLayout.Y_AXIS));
		zoomBox.setAlignmentX(alignmentX);
		zoomBox.setBorder(new EmptyBorder(2, 5, 5, 5));
		zoomLabel = new JLabel(PViewerUtilities.getMessage("DocumentViewer.ZoomCustomMessage"));	
		zoomLabel.setDisplayedMnemonic(PViewerUtilities.getMessage("DocumentViewer.ZoomCustomMessage.mnemonic").charAt(0));
		zoomLabel.setAlignmentX(alignmentX);
		zoomLabel.setComponentOrientation(compOri);
		zoomBox.add(zoomLabel);

		// Create Combo components
		Object[] zoomOptions = getZoomOptions(true);
		// If the configured list resolves to nothing, a message is printed and the list is rebuilt
		// from the message resources. That second call also resets iFitPage, so the default index
		// below follows the list actually shown.
		if ((zoomOptions == null) ||
			(zoomOptions.length < 1))
		{
			System.out.println(PViewerUtilities.getMessage("DocumentViewer.InvalidPropertyValue", new Object[] { "printDialog.ZoomOptions.items" }));
			zoomOptions = getZoomOptions(false);
		}
		zoomCombo = new JComboBox(zoomOptions);
		zoomLabel.setLabelFor(zoomCombo);
		zoomCombo.setAlignmentX(alignmentX);
		zoomCombo.setComponentOrientation(compOri);
		// Entries in the drop-down follow the text direction only when the look and feel uses a
		// BasicComboBoxRenderer.
		ListCellRenderer renderer = zoomCombo.getRenderer();
		if (renderer instanceof BasicComboBoxRenderer) {
			BasicComboBoxRenderer r = (BasicComboBoxRenderer)renderer;
			r.setComponentOrientation(compOri);
		}

		// Set the default option
		int defaultIndex = zoomCombo.getItemCount() - 1;
		if (defaultIndex >= iFitPage) {
			defaultIndex = iFitPage;
		}
		zoomCombo.setSelectedIndex(defaultIndex);
		zoomOptionIndex = zoomCombo.getSelectedIndex();
		zoomOption = (String)zoomCombo.getSelectedItem();
		zoomLabel.setLabelFor(zoomCombo);
		zoomBox.add(zoomCombo);
		printPanel.add(zoomBox);

		// Create Button Panels
		buttonBox.setLayout(new BoxLayout(buttonBox, BoxLayout.X_AXIS));
		buttonBox.setAlignmentX(alignmentX);
		buttonBox.setBorder(new EmptyBorder(5, 5, 5, 5));
		JPanel buttonLeftPanel = new JPanel();
		buttonLeftPanel.setLayout( new FlowLayout(FlowLayout.LEFT) );
		JPanel buttonRightPanel = new JPanel();
		buttonRightPanel.setLayout( new FlowLayout(FlowLayout.RIGHT) );
		okButton = new JButton(PViewerUtilities.getMessage("printDialog.button.OK"));
		cancelButton = new JButton(PViewerUtilities.getMessage("printDialog.button.Cancel"));
		pageSettingsButton = new JButton(PViewerUtilities.getMessage("printDialog.button.PageSetup"));

		// Page Setup sits alone in the left-flow panel and OK/Cancel in the right-flow panel. For
		// right-to-left locales both the button order and the order of the two panels are
		// reversed.
		buttonLeftPanel.add(pageSettingsButton);
		if( ltr ){
			buttonRightPanel.add(okButton);
			buttonRightPanel.add(cancelButton);
			buttonBox.add( buttonLeftPanel );
			buttonBox.add( buttonRightPanel );
		}
		else {
			buttonRightPanel.add(cancelButton);
			buttonRightPanel.add(okButton);
			buttonBox.add( buttonRightPanel );
			buttonBox.add( buttonLeftPanel );
		}
		printPanel.add(buttonBox);
		
		// Associate key event and real event
		pageSettingsButton.setMnemonic(PViewerUtilities.getMessage("printDialog.button.PageSetup.mnemonic").charAt(0));
		getContentPane().add(printPanel);
		// pack creates the native peer, which runs the addNotify override below and grows the
		// dialog by its insets.
		pack();
		SymWindow aSymWindow = new SymWindow();
		addWindowListener(aSymWindow);

		// Escape does the same as Cancel: result becomes 0 and the dialog is hidden, not disposed.
		AbstractAction EscAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				result = 0;
				setVisible(false);
			}
		};
		getRootPane().registerKeyboardAction(EscAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onOK();
			}
		});
		// Pressing Enter anywhere in the dialog triggers OK.
		getRootPane().setDefaultButton(okButton);

		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		});

		pageSettingsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onPageSetup();
			}
		});

		//-----------------------------------------
		// Here to add zoom component listener
		zoomCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onZoomComboSelectionChanged(e);
			}
		});
	}
	/**
	 * Splits a comma-separated list of keys and turns each key into display text, through the
	 * viewer configuration when custom is true and through the message resources otherwise. Keys
	 * that resolve to null are reported and left out. Because iFitPage takes the count of entries
	 * kept so far, for a list "a,zoom.item.FitPage" where "a" does not resolve, fit page lands at
	 * index 0. The method returns null only when the list key itself has no value.
	 */
	private Object[] getZoomOptions(boolean custom)
	{
		Vector vOptions = new Vector();
		Object[] zoomOptions = null;

		// Get options from configuration or from the message resources
		String items = null;
		if (custom) {
			items = viewer.getConfigPropertyOrMessage("printDialog.ZoomOptions.items");
		}
		else {
			items = PViewerUtilities.getMessage("printDialog.ZoomOptions.items");
		}

		String itemKey = null;
		String itemName = null;

		// Reset on every call so a fallback call cannot keep an index from the earlier list.
		iFitPage = 0;
		if (items != null)
		{
			StringTokenizer tok = new StringTokenizer(items, ",");
			int count = tok.countTokens();
			zoomOptions = new Object[count];
			while (tok.hasMoreTokens())
			{
				itemKey = tok.nextToken();
				if (custom) {
					itemName = viewer.getConfigPropertyOrMessage(itemKey);
				}
				else {
					itemName = PViewerUtilities.getMessage(itemKey);
				}
				if (itemName != null) {
					// The fit-page key is matched without regard to case.
					if (itemKey.equalsIgnoreCase("zoom.item.FitPage")) {
						iFitPage = vOptions.size();
					}
					vOptions.add(itemName);
				}
				else {
					System.out.println(PViewerUtilities.getMessage("DocumentViewer.InvalidPropertyValue", new Object[] { itemKey }));
				}
			}
			zoomOptions = vOptions.toArray();
		}

		return zoomOptions;
	} // getZoomOptions()


	/**
	 * Records the size before the peer exists, then enlarges the dialog by its insets and moves
	 * each content-pane child right and down by the left and top insets. This keeps the inner area
	 * at the packed size.
	 */
	@Override
	public void addNotify() {
		Dimension d = getSize();
		super.addNotify();
		if (fComponentsAdjusted) {
			return;
		}
		// Adjust components according to the insets
		Insets ins = getInsets();
		setSize(ins.left + ins.right + d.width, ins.top + ins.bottom + d.height);
		Component components[] = getContentPane().getComponents(); 
		for (int i = 0; i < components.length; i++)
		{
			Point p = components[i].getLocation();
			p.translate(ins.left, ins.top);
			components[i].setLocation(p);
		}
		fComponentsAdjusted = true;
	}
	/**
	 * Set after the first adjustment so that a later addNotify, such as the one when a disposed
	 * dialog is shown again, does not grow the dialog a second time.
	 */
	boolean fComponentsAdjusted = false;

	/**
	 * Modal dialog with no owner frame.
	 */
	PPrintDialog(String title, CMBGenericDocViewer viewer)
	{
		this((Frame)null, title, true, viewer);
	}

	/**
	 * The given format is stored after the main constructor runs, so page setup starts from it
	 * instead of the printer default.
	 */
	PPrintDialog(Frame parent, String title, PageFormat pageFormat,
						CMBGenericDocViewer viewer)
	{
		this(parent, title, true, viewer);
		this.pageFormat = pageFormat;
	}

	/**
	 * Modal, ownerless dialog whose title comes from the message resources.
	 */
	PPrintDialog(CMBGenericDocViewer viewer)
	{
		this((Frame)null, PViewerUtilities.getMessage("printDialog.Title"), true, viewer);
	}

	/**
	 * Every time the dialog is shown it is moved to position 50,50, so any position the user set
	 * earlier is not kept.
	 */
	public void setVisible(boolean b)
	{
		if(b)
		{
			setLocation( 50, 50 );
		}
		super.setVisible(b);
	}

	/**
	 * Forwards window-closing events to PPrintDialog_WindowClosing, but only when the event source
	 * is this dialog.
	 */
	class SymWindow extends WindowAdapter
	{
		public void windowClosing(WindowEvent event)
		{
			Object object = event.getSource();
			if (object == PPrintDialog.this)
			PPrintDialog_WindowClosing(event);
		}
	}

	/**
	 * Disposes the dialog without changing result, so the caller sees the value from the last OK
	 * or Cancel, or 0 if neither was used.
	 */
	void PPrintDialog_WindowClosing(WindowEvent event)
	{
		dispose();
	}
	/**
	* Sets the print properties, or the default ones when null is given.
	*/

	public void setPrintProperties(Hashtable printProp)
	{
		// Stores the caller's table itself, and a null argument resets the properties to an empty
		// table.
		if (printProp != null)
			printProperties = printProp;
		else
			setDefaultPrintProperties();
	}

	/**
	* Gets the printProperties information of this dialog.
	* @return Hashtable The printProperties info for this dialog.
	* @see #setPrintProperties(Hashtable)
	*/
	public Hashtable getPrintProperties()
	{
		// Creates an empty table on first use, so this method never returns null.
		if (printProperties == null)
			setDefaultPrintProperties();

	  return(printProperties);
	}

	public void setDefaultPrintProperties()
	{
		printProperties  = new Hashtable();
	}

	/**
	* Button callback functions, including
	*	onOK()
	*	onCancel()
	*	onPageSetup()
	*   onZoomComboSelectionChanged
	*/
	private void onOK()
	{
		result = 1;
		bIncludeAnno = includeAnnoCheckBox.isSelected();
		setVisible(false);
	}

	private void onCancel()
	{
		result = 0;
		setVisible(false);
	}

	private void onPageSetup()
	{
		// PrinterJob.pageDialog returns the format it was given when the user cancels, so
		// cancelling keeps the current pageFormat.
		PrinterJob pjDefault = PrinterJob.getPrinterJob();
		if (pageFormat == null)
			pageFormat = pjDefault.defaultPage();
		pageFormat = pjDefault.pageDialog(pageFormat);
	}

	private void onZoomComboSelectionChanged(ActionEvent e)
	{
		// Keeps the zoom fields in step with the combo; an action event with no selection gives -1
		// and null.
		zoomOptionIndex = zoomCombo.getSelectedIndex();
		zoomOption = (String)zoomCombo.getSelectedItem();
	}

	//Declare Component Variables
	private JPanel optionBox			= null;
	private JPanel zoomBox			= null;
	private JPanel buttonBox			= null;
	private JLabel optionLabel		= null;
	private JCheckBox  includeAnnoCheckBox			= null;
	private JLabel zoomLabel		= null;

	//Combo box
	private JComboBox zoomCombo = null;

	//Button
	JButton okButton			= null;
	JButton pageSettingsButton	= null;
	JButton cancelButton		= null;
}
