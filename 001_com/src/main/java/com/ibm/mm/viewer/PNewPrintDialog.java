package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.net.URI;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleValue;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.Attribute;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.IntegerSyntax;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Destination;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PageRanges;
import javax.print.attribute.standard.PrinterInfo;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.SheetCollate;
import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

/**
 * Prints a document.
 * The class provides UI capabilities for print selections.
 * 
 */
class PNewPrintDialog extends JDialog implements ItemListener {

	/**
	 * Copyright declaration
	 */
	private static final String copyright =
		"Licensed Materials - Property of Examplesoft\n"
			+ "\ufffd Copyright Examplesoft Corp.  1998, 2006.  All Rights Reserved.\n"
			+ "US Government Users Restricted Rights -\n"
			+ "Use, duplication or disclosure restricted by GSA ADP Schedule\n"
			+ "Contract with Examplesoft Corporation\n";

	/**
	 * The dialog runs in one of two modes, fixed by the constructor. In single mode it prints one
	 * item and offers a page range, print to file and custom printables. In multi mode it prints
	 * several items with shared settings and shows document and page counts instead of a page
	 * range.
	 */
	private boolean printMultiDocuments = false;

	/**
	 * Used only in multi mode, where they feed the doc and page count labels.
	 */
	int documentCount = 0;
	int pageCount = 0;

	/**
	 * Values of pageRangeScope, set by itemStateChanged from the radio buttons. SELECTION belongs
	 * to the current-page button.
	 */
	static final int ALL_PAGES = 0;
	static final int PAGE_RANGE = 1;
	static final int SELECTION = 2;

	static final int ZOOM_MIN = 25;
	static final int ZOOM_MAX = 500;
	static final int ZOOM_DEFAULT = 100;
	static final int COPY_MIN = 1;
	static final int COPY_MAX = 999;
	static final int COPY_DEFAULT = 1;
	
	// File name suffix used when printing to file.
	static final String printFileSuffix =	PViewerUtilities.getMessage("printDialog.printFileFilter.suffix");
	
	private PrintService[] services = null;
	PrintRequestAttributeSet printRequestAttrSet =
		new HashPrintRequestAttributeSet();

	/**
	 * Starts as ALL_PAGES to match the All Pages button, which is selected when it is created.
	 */
	int pageRangeScope = ALL_PAGES;
	StringBuffer selectedPageRanges = null;
	/**
	 * 1-based page numbers of the first and last selected custom printable page in the book. 0
	 * means no custom pages were added, and finalizePrintSettings then adds no extra range.
	 */
	int customStartPagePos = 0;
	int customEndPagePos = 0;

	Book book = null;

	protected Vector docHelpListeners = new Vector();

	private ComponentOrientation compOri = null;

	private JPanel mainPanel = null;

	private JPanel buttonPanel = null;

	private JLabel infoLabel = null;

	private JLabel pageCountLabel = null;

	private JLabel docCountLabel = null;

	// Components for Printer panel section
	private JLabel nameLabel = null;
	private JComboBox nameField = null;
	private JButton propertiesButton = null;
	private JCheckBox printToFileCheckbox = null;
	private JLabel statusLabel = null;
	private JLabel statusResultLabel = null;
	private JLabel typeLabel = null;
	private JLabel typeResultLabel = null;

	// Components for Options panel section
	private JCheckBox centerOnPageCheckbox = null;
	private JCheckBox fitToPageCheckbox = null;
	private JLabel zoomLabel = null;
	private NumericSpinner zoomSpinner = null;
	// Components for Include Panel
	private JCheckBox annotationsCheckbox = null;
	// Components for CopyPanel section
	private JLabel copyLabel = null;
	private NumericSpinner copySpinner = null;
	private JCheckBox collateCheckbox = null;
	// Compponents for PageRange Panel section
	private JTextField selPagesText = null;
	private JLabel selPagesInfoAsLabel = null;
	private ButtonGroup bg = null;
	private JRadioButton currPageRB = null;
	private JRadioButton allPagesRB = null;
	private JRadioButton selPagesRB = null;
	// Components for Button Panel section
	private JButton printButton = null;
	private JButton cancelButton = null;
	private JButton setupButton = null;
	private JButton helpButton = null;

	private boolean needToRequestFocus = true;

	// Store custom pageables here for later access
	Hashtable customPrintables = new Hashtable();

	PrinterJob printerJob = null;
	PageFormat pageFormat = null;
	/**
	 * Set when Print is pressed. Print, Cancel and Esc all only hide the dialog, so code that
	 * reads the dialog's result uses this flag to tell printing from cancelling.
	 */
	boolean printButtonSelected = false;
	private CMBGenericDocViewer viewer = null;

	// Store singular print queue item
	PPrintQueueItem printItem = null;

	// Store whole array of printing items here
	PPrintQueueItem[] printItems = null;

	/**
	 * Creates a PNewPrintDialog for singular print job.
	 */
	public PNewPrintDialog(
		Frame owner,
		PrintService[] services,
		PPrintQueueItem printItem,
		Hashtable customPrintables,
		CMBGenericDocViewer viewer) {
		super(owner, PViewerUtilities.getMessage("printDialog.Title"), true);
		setName("PrintDocument");
		printMultiDocuments = false;
		this.printItem = printItem;
		this.book = printItem.getBook();
		this.pageFormat = printItem.getPageFormat();
		this.printerJob = printItem.getPj();
		this.customPrintables = customPrintables;
		this.services = services;
		this.viewer = viewer;
		// Print, Cancel and Esc all send WINDOW_CLOSING, so closing only hides the dialog. The
		// modal call that showed it returns, and dispose stays with the caller.
		this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE); // Window closing event will be treated as cancel.
	}

	/**
	 * Creates a PNewPrintDialog for multiple print jobs.
	 */
	public PNewPrintDialog(
		Frame owner,
		String messageKey,
		PrintService[] services,
		PPrintQueueItem[] items,
		CMBGenericDocViewer viewer) {
		super(owner, PViewerUtilities.getMessage(messageKey), true);
		setName("PrintDocuments");
		printMultiDocuments = true;
		this.printItems = items;
		// Requires a non-empty array; items[0] throws on an empty one. One page format, taken from
		// the first item, is later applied to every item.
		this.pageFormat = items[0].getPageFormat();
		this.customPrintables = new Hashtable();
		// Multi mode gets a fresh job. Single mode reuses the job, book and page format of its
		// queue item.
		this.printerJob = PrinterJob.getPrinterJob();
		this.services = services;
		this.viewer = viewer;
		this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE); // Window closing event will be treated as cancel.
		documentCount = items.length;
		// Runs before buildLayout. getPageCountLabel creates the label lazily, so the constructor
		// already needs a label to write into.
		updatePageCount();
		// Listen on all items on changes to page model
		for (int i = 0; i < items.length; i++) {
			items[i].getPagePrintable().getPageModel().addDocStateChangedListener(
				new CMBGenericDocStateChangedListener() {
					public void genericDocStateChanged(CMBGenericDocStateChangedEvent evt) {
						if (evt.getChangeType() == 2) {
							updatePageCount();
						}
					}
				});
		}
	}

	/**
	 *  Update the page count label with the number of pages to be printed
	 */
	private void updatePageCount() {
		pageCount = 0;
		// Items reporting zero or a negative page count add nothing. For example, counts 3, -1 and
		// 4 give 7.
		for (int i = 0; i < printItems.length; i++) {
			int p = printItems[i].getPagePrintable().getNumberOfPagesToPrint();
			if (p > 0)
				pageCount += p;
		}
		// Alter the label of the page count field to include the page count
		String labelString = PViewerUtilities.getMessage("printAllDialog.pageCount", new String[] { String.valueOf(pageCount)});
		getPageCountLabel().setText(labelString);
	}

	/**
	 * Overrides dispose method.
	 */
	public void dispose() {
		// Clears the shared attribute set and drops the job, page format and book. The dialog
		// cannot print again after this.
		if (printRequestAttrSet != null) {
			printRequestAttrSet.clear();
			printRequestAttrSet = null;
		}
		if (customPrintables != null) {
			customPrintables.clear();
			customPrintables = null;
		}
		printerJob = null;
		pageFormat = null;
		book = null;
		super.dispose();
	}

	/**
	 * Builds the dialog layout.
	 */
	public void buildLayout() {
		this.getContentPane().add("North", makePrinterPanel());
		this.getContentPane().add("Center", makeCenterPanel());
		this.getContentPane().add("South", makeButtonPanel());
		applyComponentOrientation(getCompOri());

		// pressing Esc in this dialog will trigger a window closing event
		AbstractAction EscAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				PNewPrintDialog.this.dispatchEvent(new WindowEvent(PNewPrintDialog.this, WindowEvent.WINDOW_CLOSING));
			}
		};

		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		getRootPane().getInputMap().get(ks);
		// WHEN_IN_FOCUSED_WINDOW makes Esc close the dialog whichever child has focus. A
		// focused-component binding would miss Esc while the printer combo or a spinner has focus.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, "escape");
		getRootPane().getActionMap().put("escape", EscAction);
		
		// Moves focus to the printer combo only on the first focus gain after each opening. The
		// closing listener below re-arms the flag, so the next showing focuses it again.
		addWindowFocusListener(new WindowAdapter() {
			public void windowGainedFocus(WindowEvent we) {
				if (needToRequestFocus == true) {
					getNameField().requestFocus();
					needToRequestFocus = false;
				}
			}
		});
		
		addWindowListener(new WindowAdapter() { 
			public void windowClosing( WindowEvent we ) { 
				needToRequestFocus = true;
			}
		}); 
	}

	/**
	 * @return JPanel - the top panel. If this dialog is for a multi-page print,
	 * the top panel will also contain panel with document info.
	 */
	private JPanel makeTopPanel() {
		if (printMultiDocuments) {
			JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout());
			panel.add(makeDocInfoPanel(), BorderLayout.PAGE_START);
			panel.add(makePrinterPanel(), BorderLayout.CENTER);
			return panel;
		}
		else {
			return makePrinterPanel();
		}
	}

	/**
	 * @return JPanel for showing document and page count.
	 */
	private JPanel makeDocInfoPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		JPanel wrapPanel = new JPanel();
		wrapPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		JPanel countPanel = new JPanel();
		countPanel.setLayout(new GridLayout(0, 1, 10, 5));
		countPanel.add(getDocCountLabel());
		countPanel.add(getPageCountLabel());
		countPanel.setComponentOrientation(getCompOri());
		wrapPanel.add(countPanel, BorderLayout.BEFORE_LINE_BEGINS);
		panel.add(wrapPanel, BorderLayout.CENTER);
		panel.setComponentOrientation(getCompOri());
		return panel;
	}

	/**
	 * @return JPanel for specifying printer
	 */
	private JPanel makePrinterPanel() {
		JComponent c = null;
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBorder(new TitledBorder(PViewerUtilities.getMessage("printDialog.printer.title")));
		JPanel outerPanel = new JPanel();
		outerPanel.setLayout(new BorderLayout());
		JPanel infoPanel = new JPanel();
		infoPanel.setLayout(new BorderLayout());
		JPanel labelPanel = new JPanel();
		labelPanel.setLayout(new GridLayout(0, 1, 5, 5));
		labelPanel.add(getNameLabel());
		labelPanel.add(getStatusLabel());
		JPanel fieldPanel = new JPanel();
		fieldPanel.setBorder(new EmptyBorder(0, 5, 0, 5));
		fieldPanel.setLayout(new GridLayout(0, 1, 5, 5));
		fieldPanel.add(c = getNameField());
		// Screen readers report the controls as children of the titled panel, so its title is read
		// as their context.
		c.getAccessibleContext().setAccessibleParent(panel);
		fieldPanel.add(getStatusResultLabel());
		infoPanel.add(labelPanel, BorderLayout.BEFORE_LINE_BEGINS);
		infoPanel.add(fieldPanel, BorderLayout.CENTER);
		if (printMultiDocuments == false) {
			JPanel printToFilePanel = new JPanel(new BorderLayout());
			printToFilePanel.add(c = getPrintToFileCheckbox(), BorderLayout.LINE_END);
			c.getAccessibleContext().setAccessibleParent(panel);
			infoPanel.add(printToFilePanel, BorderLayout.SOUTH);
		}
		outerPanel.add(infoPanel, BorderLayout.CENTER);
		panel.add(outerPanel, BorderLayout.NORTH);
		panel.setComponentOrientation(getCompOri());		
		getNameLabel().setLabelFor(getNameField());
		getStatusLabel().setLabelFor(panel);
		getStatusResultLabel().setLabelFor(panel);
		return panel;
	}

	/**
	 * @return JPanel for Center Section
	 */
	private JPanel makeCenterPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(makeCenterLeftPanel(), BorderLayout.CENTER);
		panel.add(makeCenterRightPanel(), BorderLayout.LINE_END);
		return panel;
	}

	/**
	 * @return JPanel for Center Left Section
	 */
	private JPanel makeCenterLeftPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		// Multi mode has no page range section. The copies panel takes the top and the document
		// counts fill the rest.
		if (printMultiDocuments == true) {
			panel.add(makePageCopyPanel(), BorderLayout.NORTH);
			panel.add(makeDocInfoPanel(), BorderLayout.CENTER);
		}
		else {
			panel.add(makePageRangePanel(), BorderLayout.NORTH);
			panel.add(makePageCopyPanel(), BorderLayout.CENTER);
		}
		return panel;
	}

	/**
	 * @return JPanel for Center Right Section
	 */
	private JPanel makeCenterRightPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		JPanel optionsPanel = new JPanel();
		optionsPanel.setLayout(new GridLayout(0, 1, 0, 0));
		optionsPanel.add(makeOptionPanel());
		JPanel includePanel = makeIncludePanel();
		if (includePanel != null)
			optionsPanel.add(includePanel);
		panel.add(optionsPanel, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * @return JPanel for Option Section
	 */
	private JPanel makeOptionPanel() {
		JComponent c = null;
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBorder(
			new TitledBorder(PViewerUtilities.getMessage("printDialog.printOptions.title")));
		JPanel wrapPanel = new JPanel();
		wrapPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		JPanel checkboxPanel = new JPanel();
		checkboxPanel.setLayout(new GridLayout(0, 1, 0, 0));
		checkboxPanel.add(c = getCenterOnPageCheckbox());
		c.getAccessibleContext().setAccessibleParent(panel);
		checkboxPanel.add(c = getFitToPageCheckbox());
		c.getAccessibleContext().setAccessibleParent(panel);
		JPanel zoomPanel = new JPanel();
		zoomPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 5, 0));
		JLabel spinLabel = getZoomLabel(); 
		zoomPanel.add(spinLabel);
		NumericSpinner spinner = getZoomSpinner();
		zoomPanel.add(spinner);
		spinner.setAccessibility(spinLabel, panel);
		checkboxPanel.add(zoomPanel);
		checkboxPanel.setComponentOrientation(getCompOri());
		wrapPanel.add(checkboxPanel, BorderLayout.BEFORE_LINE_BEGINS);
		panel.add(wrapPanel, BorderLayout.CENTER);
		panel.setComponentOrientation(getCompOri());
		return panel;
	}

	/**
	 * Make "include" panel.
	 */
	private JPanel makeIncludePanel() {
		// Only show include panel with additional items to include (annotations, custom printables)
		if (viewer.getAnnotationServices() == null && customPrintables.size() == 0)
			return null;
		JComponent c = null;
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBorder(new TitledBorder(PViewerUtilities.getMessage("printDialog.include.title")));
		JPanel wrapPanel = new JPanel();
		wrapPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		JPanel itemsPanel = new JPanel();
		itemsPanel.setLayout(new GridLayout(0, 1, 0, 0));
		// Only show annotations checkbox if annotation services are present
		if (viewer.getAnnotationServices() != null) {
			itemsPanel.add(c = getAnnotationsCheckbox());
			c.getAccessibleContext().setAccessibleParent(panel);
		}
		// Add all the customPageables to the panel
		Enumeration en = customPrintables.elements();
		while (en.hasMoreElements()) {
			// Each custom printable is itself a component, a checkbox, and is added straight to
			// the panel. printAction later reads its isSelected state.
			CMBCustomPageablePrintable customCheckbox = (CMBCustomPageablePrintable) en.nextElement();
			itemsPanel.add(customCheckbox);
			customCheckbox.getAccessibleContext().setAccessibleParent(panel);
		}
		itemsPanel.setComponentOrientation(getCompOri());
		wrapPanel.add(itemsPanel, BorderLayout.BEFORE_LINE_BEGINS);
		panel.add(wrapPanel, BorderLayout.CENTER);
		panel.setComponentOrientation(getCompOri());
		return panel;
	}

	/**
	 * @return JPanel for PageRange section
	 */
	private JPanel makePageRangePanel() {
		JComponent c = null;
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBorder(
			new TitledBorder(PViewerUtilities.getMessage("printDialog.printRange.title")));
		ButtonGroup bg = getBg();
		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());
		JPanel rangePanel = new JPanel();
		rangePanel.setLayout(new BorderLayout());
		JPanel radioPanel = new JPanel();
		radioPanel.setLayout(new GridLayout(0, 1, 5, 0));
		radioPanel.getAccessibleContext().setAccessibleName(PViewerUtilities.getMessage("printDialog.printRange.title"));

		// Buttons come in the order they were added in getBg: current page, all pages, pages.
		for (Enumeration enumRadioButtons = bg.getElements(); enumRadioButtons.hasMoreElements();) {
			JRadioButton rb = (JRadioButton) enumRadioButtons.nextElement();
			radioPanel.add(rb);
		}
		
		JPanel textPanel = new JPanel();
		textPanel.setLayout(new GridLayout(0, 1, 5, 0));
		// The two blank labels fill the first two grid rows, so the text field lines up with the
		// third radio button, Pages.
		textPanel.add(new JLabel());
		textPanel.add(new JLabel());
		textPanel.add(c = getSelPagesText());
		c.getAccessibleContext().setAccessibleDescription(PViewerUtilities.getMessage("printDialog.printRange.pages.info"));
		rangePanel.add(radioPanel, BorderLayout.BEFORE_LINE_BEGINS);
		rangePanel.add(textPanel, BorderLayout.CENTER);
		contentPanel.add(rangePanel, BorderLayout.NORTH);
		JPanel infoPanel = new JPanel();
		infoPanel.setLayout(new BorderLayout());
		infoPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		infoPanel.add(getSelPagesInfoAsLabel(), BorderLayout.CENTER);
		getSelPagesInfoAsLabel().setLabelFor(infoPanel);
		contentPanel.add(infoPanel, BorderLayout.CENTER);
		panel.add(contentPanel, BorderLayout.CENTER);
		panel.setComponentOrientation(getCompOri());
		return panel;
	}

	/**
	 * @return JPanel for Page Copy area.
	 */
	private JPanel makePageCopyPanel() {
		JComponent c = null;
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEADING));
		panel.setBorder(
			new TitledBorder(PViewerUtilities.getMessage("printDialog.copies.title")));
		JPanel copiesColumn = new JPanel();
		copiesColumn.setLayout(new GridLayout(0, 1, 0, 0));
		JPanel copiesRow = new JPanel();
		copiesRow.setLayout(new GridLayout(1, 0, 5, 5));
		JLabel spinLabel = getCopyLabel(); 
		copiesRow.add(spinLabel);
		NumericSpinner spinner = getCopySpinner();
		copiesRow.add(spinner);
		spinner.setAccessibility(spinLabel, panel);
		copiesColumn.add(copiesRow);
		copiesColumn.add(c = getCollateCheckbox());
		c.getAccessibleContext().setAccessibleParent(panel);
		panel.add(copiesColumn, BorderLayout.BEFORE_LINE_BEGINS);
		panel.setComponentOrientation(getCompOri());
		return panel;
	}

	/**
	 * @return JPanel for ButtonPanel.
	 */
	private JPanel makeButtonPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.TRAILING));
		JPanel buttonRow = new JPanel();
		buttonRow.setLayout(new GridLayout(1, 0, 5, 5));
		buttonRow.add(getPrintButton());
		buttonRow.add(getCancelButton());
		buttonRow.add(getSetupButton());

		// Add the help button only if a docHelpListener was registered
		if (!docHelpListeners.isEmpty()) {
			buttonRow.add(getHelpButton());
		}
		buttonRow.setComponentOrientation(getCompOri());
		panel.add(buttonRow, BorderLayout.AFTER_LINE_ENDS);
		panel.setComponentOrientation(getCompOri());
		return panel;
	}

	// ***************************************
	// Getters/Setters
	// ***************************************
	/**
	 * @return the name Label
	 */
	public JLabel getNameLabel() {
		if(nameLabel == null)
		{
			nameLabel = new JLabel(PViewerUtilities.getMessage("printDialog.printer.name"));
			nameLabel.setDisplayedMnemonic(PViewerUtilities.getMessage("printDialog.printer.name.mnemonic").charAt(0));
		}
		return nameLabel;
	}

	/**
	 * @return the name field
	 */
	public JComboBox getNameField() {
		if(nameField == null)
		{			
			// The model is built once from the services array. A later change to that array does
			// not reach the combo.
			PrintServicesComboBoxModel m = new PrintServicesComboBoxModel(services);
			nameField = new JComboBox(m);
			// Clearing the selection first makes the default selection below a real change. The
			// SELECTED event then runs the listener, which reads printer attributes and sets the
			// status. Without it, a default that is already the first entry would fire nothing.
			nameField.setSelectedIndex(-1);
			nameField.setRenderer(new PrintServicesComboBoxRenderer());
			nameField.setEnabled(true);
			nameField.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						// Runs on every printer change. It re-reads orientation and media into the
						// attribute set and hands the new service to the queue item or to every
						// item.
						PrintService ps = (PrintService) e.getItem();
						updateAttributesFromPrintService(ps);
						try {
							if (printItem != null) {
								printItem.setPrintService(ps);
							} else if (printItems != null) {
								for (int i = 0; i < printItems.length; i++) {
									printItems[i].setPrintService(ps);
								}
							}
						}
						catch (PrinterException e1) {
							System.err.println(PViewerUtilities.getMessage("DocumentViewer.printError") + e1);
						}						
						PrintServiceAttribute attr = ps.getAttribute(PrinterIsAcceptingJobs.class);
						if (PrinterIsAcceptingJobs.ACCEPTING_JOBS.equals(attr)) {
							getStatusResultLabel().setText(
							PViewerUtilities.getMessage("printDialog.status.acceptingJobs"));
							nameField.getAccessibleContext().setAccessibleDescription(PViewerUtilities.getMessage("printDialog.status.acceptingJobs"));			
						} else {
							getStatusResultLabel().setText(
							PViewerUtilities.getMessage("printDialog.status.notAcceptingJobs"));
							nameField.getAccessibleContext().setAccessibleDescription(PViewerUtilities.getMessage("printDialog.status.notAcceptingJobs"));
						}
					}
				}
			});
			// Every time we rebuild the combo box, we want to select the default
			// print service, if it exists.  Otherwise, we should select the
			// first entry in the combo box.
			PrintService defaultPrintService = PrintServiceLookup.lookupDefaultPrintService();
			// When no default service exists, the selection stays null and the first entry is
			// used. setSelectedIndex(0) throws if the services array is empty, so at least one
			// service is required.
			nameField.getModel().setSelectedItem(defaultPrintService);
			if (nameField.getModel().getSelectedItem() == null) {
				nameField.setSelectedIndex(0);
			}
			// Must come after a printer is selected, since it reads the selected service. It also
			// needs a non-null pageFormat.
			initializePrintSettings();
		}
		return nameField;
	}

	/**
	 * @return the printer properties button
	 */
	public JButton getPropertiesButton() {
		if(propertiesButton == null)
		{
			propertiesButton = new JButton(PViewerUtilities.getMessage("printDialog.printer.properties"));
			propertiesButton.setMnemonic(PViewerUtilities.getMessage("printDialog.printer.properties.mnemonic").charAt(0));
			propertiesButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					String methodName = "getPropertiesButton().actionPerformed";
					String printerName = ((PrintService) nameField.getModel().getSelectedItem()).getName();
					// Opens the printer's own properties dialog through RUNDLL32, which exists
					// only on Windows. Elsewhere exec fails and the error is logged.
					String cmd = "RUNDLL32 PRINTUI.DLL,PrintUIEntry /e /n \"" + printerName + "\"";
					try 
					{
						Runtime runtime = Runtime.getRuntime();
						runtime.exec(cmd);
					} catch (Exception exc) 
					{
						ViewerLogger.logError(this, methodName, exc);
					}
				}	
			});
		}
		return propertiesButton;		
	}

	/**
	 * @return the Status Label
	 */
	public JLabel getStatusLabel() {
		if(statusLabel == null)
		{
			statusLabel = new JLabel(PViewerUtilities.getMessage("printDialog.printer.status"));
		}
		return statusLabel;
	}

	/**
	 * @return the Status ResultLabel
	 */
	public JLabel getStatusResultLabel() {
		if(statusResultLabel == null)
		{
			statusResultLabel = new JLabel();
		}
		return statusResultLabel;
	}

	/**
	 * @return the copy Label
	 */
	public JLabel getCopyLabel() {
		if(copyLabel == null)
		{
			copyLabel = new JLabel(PViewerUtilities.getMessage("printDialog.numberOfCopies"));
			copyLabel.setDisplayedMnemonic(PViewerUtilities.getMessage("printDialog.numberOfCopies.mnemonic").charAt(0));
		}
		return copyLabel;
	}

	/**
	 * @return the collate checkbox
	 */
	public JCheckBox getCollateCheckbox() {
		if(collateCheckbox == null)
		{
			collateCheckbox = new JCheckBox(PViewerUtilities.getMessage("printDialog.collate"));	
			collateCheckbox.setMnemonic(PViewerUtilities.getMessage("printDialog.collate.mnemonic").charAt(0));
			collateCheckbox.setSelected(false);
		}
		return collateCheckbox;
	}

	/**
	 * @return the Zoom Label
	 */
	public JLabel getZoomLabel() {
		if(zoomLabel == null)
		{
			zoomLabel = new JLabel(PViewerUtilities.getMessage("printDialog.printOptions.zoom"));
			zoomLabel.setDisplayedMnemonic(PViewerUtilities.getMessage("printDialog.printOptions.zoom.mnemonic").charAt(0));
			if(getFitToPageCheckbox().isSelected()) 
			{
				zoomLabel.setEnabled(false);
			}
			else
			{
				zoomLabel.setEnabled(true);
			}
		}
		return zoomLabel;
	}

	/**
	 * @return the Doc Count Label
	 */
	public JLabel getDocCountLabel() {
		if(docCountLabel == null)
		{
			// Alter the label of the doc count field to include the count
			String labelString = PViewerUtilities.getMessage("printAllDialog.docCount", new String[] { String.valueOf(documentCount)});
			docCountLabel = new JLabel(labelString);
		}
		return docCountLabel;
	}

	/**
	 * @return the Page Count Label
	 */
	public JLabel getPageCountLabel() {
		if (pageCountLabel == null) {
			// Alter the label of the page count field to include the page count
			String labelString = PViewerUtilities.getMessage("printAllDialog.pageCount", new String[] { String.valueOf(pageCount)});
			pageCountLabel = new JLabel(labelString);
		}
		return pageCountLabel;
	}

	/**
	 * @return the cancel button
	 */
	public JButton getCancelButton() {
		if(cancelButton == null)
		{
			cancelButton = new JButton(PViewerUtilities.getMessage("printDialog.button.Cancel"));
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) 
				{
					// Hide the dialog first to return focus to the previous dialog.  Then 
					// dispatch a window closing event.
					setVisible(false); 
					dispatchEvent(new WindowEvent(PNewPrintDialog.this, WindowEvent.WINDOW_CLOSING));
				}
			});	
		}
		return cancelButton;		
	}

	/**
	 * @return the pageSetup button
	 */
	public JButton getSetupButton() {
		if(setupButton == null)
		{
			setupButton = new JButton(PViewerUtilities.getMessage("printDialog.button.PageSetup"));
			setupButton.setMnemonic(PViewerUtilities.getMessage("printDialog.button.PageSetup.mnemonic").charAt(0));
			setupButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent aeEvent) {
					if (pageFormat == null) {
						// pageFormat were not initialized by Viewer so it is null - use default.
						pageFormat = printerJob.defaultPage();
					}
					// pageDialog returns null when the user cancels, so the earlier format is
					// kept. The dialog also writes the user's choices back into the shared
					// attribute set.
					PageFormat retPageFormat = printerJob.pageDialog(getPrintRequestAttrSet());
					if (retPageFormat != null) {
						pageFormat = retPageFormat;
					}
				}
			});
		}
		return setupButton;
	}

	/**
	 * @return the help button
	 */
	public JButton getHelpButton() {
		if(helpButton == null)
		{
			helpButton = new JButton(PViewerUtilities.getMessage("printDialog.button.Help"));
			helpButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) 
				{
					fireCMBDocHelpEvent();
				}
			});	
		}
		return helpButton;
	}

	/**
	 * @return the print button
	 */
	public JButton getPrintButton() {
		if (printButton == null) {
			printButton = new JButton(PViewerUtilities.getMessage("printDialog.button.OK"));
			// Enter anywhere in the dialog triggers Print.
			getRootPane().setDefaultButton(printButton);
			printButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (printMultiDocuments) {
						printMultiAction();
					} else {
						printAction();
					}
				}
			});
		}
		return printButton;
	}

	/**
	 * When the action is performed, selected parameters from controls
	 * are extracted and set into the printRequestAttributeSet.
	 */
	void printAction() {
		// Add selected pages attribute to printerjob
		// first set up book object before calling printjob.
		printButtonSelected = true;

		if (pageFormat != null) {
			printItem.setPageFormat(pageFormat);
		}
		// Reset on each press, so no custom range from an earlier attempt is carried over.
		customStartPagePos = 0;
		customEndPagePos = 0;
		// Likewise the book and the watermarks are built again, so pages of an earlier attempt are not repeated.
		book = new Book();
		printItem.getPagePrintable().watermarkPrintables.clear();

		// Append docPrintable pages to book
		for (int i = 0; i < printItem.getPagePrintable().getNumberOfPages(); i++) {
			book.append(printItem.getPagePrintable().getPrintable(i), printItem.getPagePrintable().getPageFormat(i));
		}

		// Add all custom printables
		Enumeration en = customPrintables.elements();
		while (en.hasMoreElements()) {
			CMBCustomPageablePrintable customPageablePrintable = (CMBCustomPageablePrintable) en.nextElement();
			if (customPageablePrintable.isSelected()) {
				if (customPageablePrintable.isWatermark()) {
					// Watermark printables do not get added as pages							
					printItem.getPagePrintable().addWatermarkPrintable(customPageablePrintable);
					continue;
				}
				// Store start and end page pos of custom printable.
				// Used when page range values are determined later.
				customStartPagePos = printItem.getPagePrintable().getNumberOfPages() + 1;
				// 0-based book index taken before appending. With 10 document pages this is 10,
				// while customStartPagePos is 11.
				customPageablePrintable.setBookStartIndex(book.getNumberOfPages());
				for (int i = 0; i < customPageablePrintable.getNumberOfPages(); i++) {
					PageFormat pf = customPageablePrintable.getPageFormat(i);
					book.append(customPageablePrintable, pf);
					customEndPagePos = book.getNumberOfPages();
				}
			}
		}

		printerJob.setPageable(book);
		// Pass requested print service to print Item.
		try {
			printItem.setPrintService(getSelectedPrintService());
		}
		catch (PrinterException e1) {
			System.err.println(PViewerUtilities.getMessage("DocumentViewer.printError") + e1);
			printButtonSelected = false;
			return;
		}

		try {
			// A page range the PageRanges parser rejects, or one past the last page, ends here as
			// IllegalArgumentException. The user gets an error message and the dialog stays open.
			finalizePrintSettings();
		}
		catch (IllegalArgumentException e) 
		{
			JOptionPane.showMessageDialog(null, PViewerUtilities.getMessage("printDialog.printRange.pages.errorMessage"), PViewerUtilities.getMessage("DocumentViewer.errorMessageTitle"), JOptionPane.ERROR_MESSAGE, null);
			printButtonSelected = false;
			return;
		}

		// If print to file was requested, display JFileChooser to get filename
		if (getPrintToFileCheckbox().isSelected()) 
		{
			// Print to file
			JFileChooser chooser = new JFileChooser(System.getProperty("user.home"));
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			FileFilter fileFilter = new PrintFileFilter();
			chooser.addChoosableFileFilter(fileFilter);
			chooser.setFileFilter(fileFilter);
			chooser.setComponentOrientation(getCompOri());
			int ret = chooser.showSaveDialog(this);
			// Cancel was requested, just return
			if (ret != JFileChooser.APPROVE_OPTION) 
			{
				printButtonSelected = false;
				return;
			}
			String filename = chooser.getSelectedFile().getAbsolutePath();

			// make sure we have the right file name suffix either way...
			// If the selected file filter is our own and the file name does not end with our suffix, add it
			if (chooser.getFileFilter() instanceof PrintFileFilter && !filename.endsWith("." + printFileSuffix))
			{
				filename += "."+printFileSuffix;
			}
			
			File printFile = new File(filename);
			if (printFile.exists()) 
			{
				int option =
					JOptionPane.showConfirmDialog(this,
					PViewerUtilities.getMessage("printDialog.overwriteWarning.message"),
					PViewerUtilities.getMessage("printDialog.overwriteWarning.title"),
					JOptionPane.YES_NO_OPTION);
				// Only an explicit No stops the print. Any other answer goes on and overwrites the
				// file.
				if (option == JOptionPane.NO_OPTION) 
				{
					printButtonSelected = false;
					return;
				}
			}
			URI printURI = printFile.toURI();
			printRequestAttrSet.add(new Destination(printURI));
		}
		// Store some things for printing.
		printItem.getPagePrintable().setPrintAnno(isIncludeAnnotations());
		printItem.getPagePrintable().setCenterOnPage(isCenterOnPage());
		// The printable gets its own copy because dispose() clears the shared printRequestAttrSet.
		printItem.getPagePrintable().setAset(new HashPrintRequestAttributeSet(printRequestAttrSet));
		if (isFitToPage())
		{
		   // Fit to page overrides the zoom value, which is then ignored.
		   printItem.getPagePrintable().setPrintScaleString(viewer.getConfigPropertyOrMessage("zoom.item.FitPage"));		  
		}
		else
		{
		   Integer value = getZoomValue();
		   printItem.getPagePrintable().setPrintScaleString(value.toString());
		}
		dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}

	/**
	 * When the action is performed, selected parameters from controls are
	 * extracted and then set into the printRequestAttributeSet.
	 */
	void printMultiAction() {
		printButtonSelected = true;
		// Pass requested print service to print items.
		try {
			for (int i = 0; i < printItems.length; i++) {
				printItems[i].setPrintService(getSelectedPrintService());
			}
		}
		catch (PrinterException e1) {
			System.err.println(PViewerUtilities.getMessage("DocumentViewer.printError") + e1);
			printButtonSelected = false;
			return;
		}
		// Page ranges are skipped in multi mode, so the range checks in this call cannot fail
		// here. Copies, collation and printable area are still set.
		finalizePrintSettings();

		for (int doc = 0; doc < printItems.length; doc++) {
			if (pageFormat != null) {
				printItems[doc].setPageFormat(pageFormat);
			}
			printItems[doc].getPagePrintable().setPrintAnno(isIncludeAnnotations());
			printItems[doc].getPagePrintable().setCenterOnPage(isCenterOnPage());
			// Each item gets its own copy of the attribute set, so clearing the dialog's set in
			// dispose() leaves them untouched.
			printItems[doc].getPagePrintable().setAset(new HashPrintRequestAttributeSet(printRequestAttrSet));
			if (isFitToPage())
			{
			   printItems[doc].getPagePrintable().setPrintScaleString(viewer.getConfigPropertyOrMessage("zoom.item.FitPage"));
			}
			else
			{
			   Integer value = getZoomValue();
			   printItems[doc].getPagePrintable().setPrintScaleString(value.toString());
			}
		}
		dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}

	/**
	 * When the dialog box is first initialized, get some default values
	 * from the printer and set into the dialog, which will become the
	 * initial values for the dialog.
	 */
	private void initializePrintSettings() {
		PrintService printService = (PrintService) nameField.getModel().getSelectedItem();
		Object copiesAttr;
		Object sheetCollateAttr;
		try {
			// IllegalArgumentException here means the service does not support the category.
			// Copies then falls back to 1.
			copiesAttr = printService.getDefaultAttributeValue(Copies.class);
			if (copiesAttr != null) {
				int value = ((IntegerSyntax) copiesAttr).getValue();
				getCopySpinner().setValue(new Integer(value));
			}
			else {
				getCopySpinner().setValue(new Integer(1));
			}
		}
		catch (IllegalArgumentException e) {
			// If we can't find a default set of copies, set the value to 1.
			getCopySpinner().setValue(new Integer(1));
		}
		try {
			sheetCollateAttr = printService.getDefaultAttributeValue(SheetCollate.class);
			if (sheetCollateAttr != null) {
				if (sheetCollateAttr.equals(SheetCollate.COLLATED)) {
					getCollateCheckbox().setSelected(true);
				}
				else {
					getCollateCheckbox().setSelected(false);
				}
			}
			else {
				// When the service has no default collation, pages are printed collated.
				getCollateCheckbox().setSelected(true);
			}
		}
		catch (IllegalArgumentException e) {
			// If we can't find a default collation, set the collate checkbox value to true.
			getCollateCheckbox().setSelected(true);
		}
		// See if we can extract some default attributes from the printservice
		updateAttributesFromPrintService(printService);
		// Paper imageable values are in 1/72 inch, and MediaPrintableArea wants inches. For
		// example, an imageable X of 72 gives 1.0 and a width of 468 gives 6.5.
		printRequestAttrSet.add(
			new MediaPrintableArea(
				(float) (pageFormat.getPaper().getImageableX() / 72),
				(float) (pageFormat.getPaper().getImageableY() / 72),
				(float) (pageFormat.getPaper().getImageableWidth() / 72),
				(float) (pageFormat.getPaper().getImageableHeight() / 72),
				MediaPrintableArea.INCH));
	}

	/**
	 * This method will update the print attributes based on what we can extract
	 * from the printservice.
	 * @param printService
	 */
	private void updateAttributesFromPrintService(PrintService printService) {
		Object orientationAttr;
		try {
			orientationAttr =
				printService.getDefaultAttributeValue(OrientationRequested.class);
			if (orientationAttr != null) {
				// Any default other than reverse landscape or portrait is mapped to LANDSCAPE. The
				// page format and the attribute set are kept in step.
				if (orientationAttr.equals(OrientationRequested.REVERSE_LANDSCAPE)) {
					pageFormat.setOrientation(PageFormat.REVERSE_LANDSCAPE);
					printRequestAttrSet.add(OrientationRequested.REVERSE_LANDSCAPE);
				}
				else if (orientationAttr.equals(OrientationRequested.PORTRAIT)) {
					pageFormat.setOrientation(PageFormat.PORTRAIT);
					printRequestAttrSet.add(OrientationRequested.PORTRAIT);
				}
				else {
					pageFormat.setOrientation(PageFormat.LANDSCAPE);
					printRequestAttrSet.add(OrientationRequested.LANDSCAPE);
				}
			}
			else {
				// No default orientation in printservice - use portrait.
				pageFormat.setOrientation(PageFormat.PORTRAIT);
				printRequestAttrSet.add(OrientationRequested.PORTRAIT);
			}
		}
		catch (IllegalArgumentException e) {
			// If we can't find an orientation for this paper, use Portrait
			pageFormat.setOrientation(PageFormat.PORTRAIT);
			printRequestAttrSet.add(OrientationRequested.PORTRAIT);
		}
		// Media is added only when the service has a default. Otherwise the set keeps any media
		// entry already there.
		Attribute mediaAttr = (Attribute) printService.getDefaultAttributeValue(Media.class);
		if (mediaAttr != null)
			printRequestAttrSet.add(mediaAttr);
	}

	/**
	 * When the print button is acted upon, set final values from the controls
	 * into the printRequestAttributeSet.
	 */
	private void finalizePrintSettings() throws IllegalArgumentException {
		// Page ranges only apply to a single document print.
		if (printMultiDocuments == false) {
			PageRanges pageRanges = null;
			// Determine if full document or selection range is to be printed
			switch (pageRangeScope) {
				case PAGE_RANGE :
					selectedPageRanges = new StringBuffer(getSelPagesText().getText());
					// The parsed ranges are used only for the bounds check below. The stored
					// string is parsed again after the custom pages are appended.
					pageRanges = new PageRanges(selectedPageRanges.toString());
					// check if given page range exceeds page count 
					int next = pageRanges.next(printItem.getPagePrintable().getPageModel().getNumberOfPages());
					if(next != -1 && !printItem.getPagePrintable().getPageModel().isValidPagePosition(next))
					{
						throw new IllegalArgumentException(PViewerUtilities.getMessage("printDialog.printRange.pages.errorMessage"));
					}
					break;
				// Current page and any unknown scope print only the page being viewed.
				case SELECTION :
				default :
					selectedPageRanges = new StringBuffer(new Integer(printItem.getPagePrintable().getPageModel().getCurrentPagePosition()).toString());
					break;
				case ALL_PAGES :
					// For example, a 12-page document gives "1-12".
					selectedPageRanges = new StringBuffer("1-" + printItem.getPagePrintable().getPageModel().getNumberOfPages());
			}
			// Now add custom printable ranges if present
			if (customEndPagePos > 0) {
				if (selectedPageRanges == null || selectedPageRanges.length() == 0) {
					selectedPageRanges = new StringBuffer(customStartPagePos + "-" + customEndPagePos);
				}
				else {
					selectedPageRanges.append("," + customStartPagePos + "-" + customEndPagePos);
				}
			}

			pageRanges = new PageRanges(selectedPageRanges.toString());
			// Determine the total length of the pageRanges to be used when "
			// guesstimating" the completion of a print job of all pages
			int[][] myMembers = pageRanges.getMembers();
			int n = myMembers.length;
			int totalCount = 0;
			for (int i = 0; i < n; i++) {
				totalCount += (myMembers[i][1] - myMembers[i][0]) + 1;
			}
			printItem.getPagePrintable().pageRangeCount = totalCount;
			printRequestAttrSet.add(pageRanges);
		}
		// The spinner model keeps the value within COPY_MIN..COPY_MAX, so Copies never gets a
		// value below 1.
		int copyValue = ((Integer) getCopySpinner().getValue()).intValue();
		printRequestAttrSet.add(new Copies(copyValue));
		if (getCollateCheckbox().isSelected()) {
			printRequestAttrSet.add(SheetCollate.COLLATED);
		}
		else {
			printRequestAttrSet.add(SheetCollate.UNCOLLATED);
		}
		// Re-added from the current page format, so a change made in Page Setup overrides the area
		// set in initializePrintSettings.
		printRequestAttrSet.add(
			new MediaPrintableArea(
				(float) (pageFormat.getPaper().getImageableX() / 72),
				(float) (pageFormat.getPaper().getImageableY() / 72),
				(float) (pageFormat.getPaper().getImageableWidth() / 72),
				(float) (pageFormat.getPaper().getImageableHeight() / 72),
				MediaPrintableArea.INCH));
	}

	/**
	 * @return the print to file checkbox
	 */
	public JCheckBox getPrintToFileCheckbox() {
		if(printToFileCheckbox == null)
		{
			printToFileCheckbox = new JCheckBox(PViewerUtilities.getMessage("printDialog.printToFile"));
			printToFileCheckbox.setMnemonic(PViewerUtilities.getMessage("printDialog.printToFile.mnemonic").charAt(0));
			printToFileCheckbox.setSelected(false);
			printToFileCheckbox.setEnabled(true);
		}
		return printToFileCheckbox;		
	}

	/**
	 * @return the print to centeronpage checkbox
	 */
	public JCheckBox getCenterOnPageCheckbox() {
		if (centerOnPageCheckbox == null) {
			centerOnPageCheckbox = new JCheckBox(PViewerUtilities.getMessage("printDialog.printOptions.center"));
			centerOnPageCheckbox.setMnemonic(PViewerUtilities.getMessage("printDialog.printOptions.center.mnemonic").charAt(0));
			// The viewer client property must hold a Boolean. A missing one throws
			// NullPointerException here.
			boolean b = ((Boolean) viewer.getClientProperty("Printing.centerOnPage")).booleanValue();
			centerOnPageCheckbox.setSelected(b);
			centerOnPageCheckbox.setEnabled(true);
		}
		return centerOnPageCheckbox;
	}

	/**
	 * @return the print to FitToPage checkbox
	 */
	public JCheckBox getFitToPageCheckbox() {
		if(fitToPageCheckbox == null)
		{
			fitToPageCheckbox = new JCheckBox(PViewerUtilities.getMessage("printDialog.printOptions.fitToPage"));	
			fitToPageCheckbox.setMnemonic(PViewerUtilities.getMessage("printDialog.printOptions.fitToPage.mnemonic").charAt(0));
			// Fit to page and zoom are exclusive. The zoom controls are disabled while fit to page
			// is checked.
			fitToPageCheckbox.addItemListener(new ItemListener(){
				public void itemStateChanged(ItemEvent e) {
					if (getFitToPageCheckbox().isSelected()) 
					{
						getZoomLabel().setEnabled(false);
						getZoomSpinner().setEnabled(false);
					} else 
					{
						getZoomLabel().setEnabled(true);
						getZoomSpinner().setEnabled(true);
					}
				}
			});
			// Set after the listener is attached, so a true value disables zoom through the
			// listener, if the zoom controls already exist. getZoomLabel and getZoomSpinner also
			// check this box when they are created.
			boolean b = ((Boolean) viewer.getClientProperty("Printing.fitToPage")).booleanValue();
			fitToPageCheckbox.setSelected(b);
		}
		return fitToPageCheckbox;	
	}

	/**
	 * @return the print annotations checkbox
	 */
	public JCheckBox getAnnotationsCheckbox() {
		if (annotationsCheckbox == null) {
			annotationsCheckbox = new JCheckBox(PViewerUtilities.getMessage("printDialog.include.annotations"));
			annotationsCheckbox.setMnemonic(PViewerUtilities.getMessage("printDialog.included.annotations.mnemonic").charAt(0));
			boolean b = ((Boolean) viewer.getClientProperty("Printing.annotations.include")).booleanValue();
			annotationsCheckbox.setSelected(b);
		}

		// Disable annotation checkbox if no annotations present in document.
		if (printMultiDocuments) {
			boolean hasAnnotations = false;
			for (int i = 0; i < printItems.length; i++) {
				if (printItems[i].getPagePrintable() != null && printItems[i].getPagePrintable().hasAnnotations()) {
					hasAnnotations = true;
				}
			}
			if (hasAnnotations == false) {
				annotationsCheckbox.setSelected(false);
				annotationsCheckbox.setEnabled(false);
			}
		}
		else if (printItem.getPagePrintable() != null && !printItem.getPagePrintable().hasAnnotations()) {
			annotationsCheckbox.setSelected(false);
			annotationsCheckbox.setEnabled(false);
		}
		return annotationsCheckbox;
	}

	/**
	 * @return NumericSpinner
	 */
	public NumericSpinner getZoomSpinner() {
		if(zoomSpinner == null)
		{
				// Spinner allows values between ZOOM_MIN and ZOOM_MAX
			int i = ((Integer) viewer.getClientProperty("Printing.zoom")).intValue();
			SpinnerNumberModel model = new SpinnerNumberModel(i, ZOOM_MIN, ZOOM_MAX, 1);
			zoomSpinner = new NumericSpinner(model);
			if(getFitToPageCheckbox().isSelected())
			{
				zoomSpinner.setEnabled(false);
			}
			else
			{
				zoomSpinner.setEnabled(true);
			}
		
		}
		return zoomSpinner;
	}

	/**
	 * @return NumericSpinner
	 */
	public NumericSpinner getCopySpinner() {
		if(copySpinner == null)
		{
			SpinnerNumberModel model = new SpinnerNumberModel(COPY_DEFAULT, COPY_MIN, COPY_MAX, 1);
			copySpinner = new NumericSpinner(model);
			copySpinner.addChangeListener(new ChangeListener(){
				public void stateChanged(ChangeEvent e) {
					int copyValue = ((Integer) getCopySpinner().getValue()).intValue();
					// Collation matters only with more than one copy. The box follows the spinner
					// only once its value changes.
					if (copyValue > 1) {
						getCollateCheckbox().setEnabled(true);
					}
					else {
						getCollateCheckbox().setEnabled(false);
					}
				}
			});
		}
		return copySpinner;
	}

	/**
	 * @return the selection Pages text field
	 */
	public JTextField getSelPagesText() {
		if(selPagesText == null)
		{
			selPagesText = new JTextField();
		}
		return selPagesText;		
	}


	/**
	 * @return the selection Pages InfoAs Label
	 */
	public JLabel getSelPagesInfoAsLabel() {
		if (selPagesInfoAsLabel == null) {
			selPagesInfoAsLabel = 	new JLabel("<html>" + PViewerUtilities.getMessage("printDialog.printRange.pages.info") + "</html>") 
			{
				public Dimension getPreferredSize() {
					// The fixed preferred size keeps the HTML help text in a 150x50 box, so it
					// wraps there instead of widening the dialog.
					return new Dimension(150, 50);
				}
			};
			selPagesInfoAsLabel.setVerticalAlignment(SwingConstants.CENTER);
			selPagesInfoAsLabel.setHorizontalAlignment(SwingConstants.LEADING);
		}
		return selPagesInfoAsLabel;				
	}

	/**
	 * @return the page range button group
	 */
	public ButtonGroup getBg() {
		if(bg == null)
		{
			bg = new ButtonGroup();
			bg.add(getCurrPageRB());
			bg.add(getAllPagesRB());
			bg.add(getSelPagesRB());
		}
		return bg;
	}

	/**
	 * @return the currpage Button
	 */
	public JRadioButton getCurrPageRB() {
		if(currPageRB == null)
		{
			currPageRB = new JRadioButton(PViewerUtilities.getMessage("printDialog.printRange.currentPage"));
			currPageRB.setMnemonic(PViewerUtilities.getMessage("printDialog.printRange.currentPage.mnemonic").charAt(0));
			currPageRB.addItemListener(this);
		}
		return currPageRB;		
	}

	/**
	 * @return the all pages Button
	 */
	public JRadioButton getAllPagesRB() {
		if(allPagesRB == null)
		{
			allPagesRB = new JRadioButton(PViewerUtilities.getMessage("printDialog.printRange.allPages"));
			allPagesRB.setMnemonic(PViewerUtilities.getMessage("printDialog.printRange.allPages.mnemonic").charAt(0));
			allPagesRB.addItemListener(this);
			// Selected after the listener is attached. itemStateChanged then runs at once, sets
			// ALL_PAGES and disables the page text field.
			allPagesRB.setSelected(true);
		}
		return allPagesRB;
	}

	/**
	 * @return the selPages Button
	 */
	public JRadioButton getSelPagesRB() {
		if(selPagesRB == null)
		{
			selPagesRB = new JRadioButton(PViewerUtilities.getMessage("printDialog.printRange.pages"));
			selPagesRB.setMnemonic(PViewerUtilities.getMessage("printDialog.printRange.pages.mnemonic").charAt(0));
			// Single mode only, since printItem is null in multi mode. A document of at most one
			// page cannot choose pages.
			if (printItem.getPagePrintable().getPageModel().getNumberOfPages() <= 1) {
				selPagesRB.setEnabled(false);
			}
			selPagesRB.addItemListener(this);
		}
		return selPagesRB;		
	}

	/**
	 * @return the ComponentOrientation
	 */
	public ComponentOrientation getCompOri() {
		if (compOri == null) {
			boolean ltr = PViewerUtilities.isLeftToRight();
			compOri = ComponentOrientation.LEFT_TO_RIGHT;
			if (!ltr) {
				compOri = ComponentOrientation.RIGHT_TO_LEFT;
			}
		}
		return compOri;
	}

	/**
	 * Adds a help listener to this dialog.
	 * The viewer will enable the help button only after a help listener has been added.
	 */
	public void addDocHelpListener(CMBGenericDocHelpListener listener) {
		docHelpListeners.addElement(listener);
	}

	/**
	 * Removes a help listener from this dialog.
	 */
	public void removeDocHelpListener(CMBGenericDocHelpListener listener) {
		docHelpListeners.removeElement(listener);
	}

	/**
	 * Fires a doc help event.
	 */
	public void fireCMBDocHelpEvent() {
		CMBGenericDocHelpEvent docHelpEvent = new CMBGenericDocHelpEvent(this);
		for (int i = 0; i < docHelpListeners.size(); i++) {
			CMBGenericDocHelpListener listener = (CMBGenericDocHelpListener) docHelpListeners.elementAt(i);
			listener.onHelp(docHelpEvent);
		}
	}

	/**
	 * Dumps to standard output (console) all the attributes of a PrintService.
	 * Currently for debugging.
	 */
	void dumpAttributes(PrintService printService) {
		System.out.println("printService.getName: " + printService.getName());

		Object o;
		o = printService.getDefaultAttributeValue(PrinterInfo.class);
		System.out.println("o printerinfo: " + o);

		Attribute[] attrs = printService.getAttributes().toArray();
		for (int i = 0; i < attrs.length; i++) {
			System.out.println("***i: " + i + " Category: " + attrs[i].getCategory());
			System.out.println("\tattr: " + attrs[i]);
			System.out.println("\tname: " + attrs[i].getName());
			System.out.println("\tvalue: " + attrs[i].toString());
		}
		Class[] classes = printService.getSupportedAttributeCategories();
		System.out.println("Supported Atrribute Categories");
		for (int i = 0; i < classes.length; i++) {
			System.out.println("***i: " + i + " Category: " + classes[i].getName());
			System.out.println(
				"\tdefaultvalue: " + printService.getDefaultAttributeValue(classes[i]));
		}
	}

	/**
	 * Called for both the deselected and the selected button. Testing every button sets the state
	 * from whichever one ends up selected, in any event order.
	 */
	public void itemStateChanged(ItemEvent event) {
		if (getAllPagesRB().isSelected()) {
			pageRangeScope = ALL_PAGES;
			getSelPagesText().setEnabled(false);
		}
		if (getSelPagesRB().isSelected()) {
			pageRangeScope = PAGE_RANGE;
			getSelPagesText().setEnabled(true);
			getSelPagesText().requestFocus();
		}
		if (getCurrPageRB().isSelected()) {
			pageRangeScope = SELECTION;
			getSelPagesText().setEnabled(false);
		}
	}

	boolean isCenterOnPage() {
		return getCenterOnPageCheckbox().isSelected();
	}

	boolean isFitToPage() {
		return getFitToPageCheckbox().isSelected();
	}

	boolean isIncludeAnnotations() {
		return getAnnotationsCheckbox().isSelected();
	}

	PrintService getSelectedPrintService() {
		return (PrintService) getNameField().getModel().getSelectedItem();
	}

	Integer getZoomValue() {
		return (Integer) getZoomSpinner().getValue();
	}

	/*******************************************************************************
	 ** Class Name: PrintServicesComboBoxRenderer
	 ** Description: This Viewer Source File is the Custom Cell Renderer for a
	 ** JComboBox. This combobox is used to hold a list of PrintServices.
	 ** Because a PrintService object is not displayable in a JComboBox, we must
	 ** extract the printer name out of the printservice object. ** Methods:
	 ** getListCellRendererComponent - sets JComboBox values to the PrintService
	 ** printer name. 
	 ******************************************************************************/
	class PrintServicesComboBoxRenderer
		extends DefaultListCellRenderer
		implements ListCellRenderer<Object> {

		/**
		 * The combo holds PrintService objects, which would otherwise show their toString text.
		 * Null, the empty selection, keeps the default empty rendering.
		 */
		public Component getListCellRendererComponent(
			JList list,
			Object value,
			int index,
			boolean isSelected,
			boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// Set the text value to be the printer name
			if (value != null) {
				PrintService service = (PrintService) value;
				setText(service.getName());
			}
			setComponentOrientation(getCompOri());
			return this;
		}
	}

	/*******************************************************************************
	 ** Class Name: PrintServicesComboBoxModel ** Description: This Viewer Source
	 ** File is the model for the PrintServices JComboBox. It allows the printer
	 ** name lookup to be case insensitive when configured to do so.
	 *****************************************************************************/
	class PrintServicesComboBoxModel extends DefaultComboBoxModel {

		/**
		 * Items must all be PrintService instances. The Object overload of setSelectedItem casts
		 * its argument, so anything else throws ClassCastException.
		 */
		public PrintServicesComboBoxModel(Object[] items) {
			super(items);
		}

		public void setSelectedItem(PrintService anObject) {
			// If users allow printer name comparison to be case insensitive, then
			// look up the matching entry of this model based on the
			// given printer name.
			boolean ignoreCase = PViewerUtilities.getBooleanProperty("printDialog.printServiceName.ignoreCase", viewer.getConfigProperties(), false);
			if (ignoreCase && anObject != null) {
				for (int i = 0; i < getSize(); i++) {
					PrintService ps = (PrintService) getElementAt(i);
					if (ps.getName().equalsIgnoreCase(anObject.getName())) {
						anObject = ps;
					}
				}
			}
			super.setSelectedItem(anObject);
		}

		public void setSelectedItem(Object anObject) {
			setSelectedItem((PrintService) anObject);
		}
	}

	/*******************************************************************************
	 ** Class Name: NumericSpinner ** Description: This class provides a JSpinner
	 ** which provides accessibility pertinent to a NumericJSpinner. You must call
	 ** the setAccessibility method to set which JLabel is described by this
	 ** JSpinner. For this class to work, however, you just need to include the
	 ** code provided in the constructor.
	 *****************************************************************************/
	public class NumericSpinner extends JSpinner implements Accessible {
		/**
		 * A JSpinner whose accessible context reports the spin box role and its numeric value,
		 * minimum and maximum. It is meant to be used with a SpinnerNumberModel.
		 */
		public NumericSpinner(SpinnerModel model) {
			super(model);
		}

		public AccessibleContext getAccessibleContext() {
			if (accessibleContext == null) {
				// accessibleContext is the field inherited from JComponent. Creating the context
				// here also registers it as a change listener, only once per spinner.
				accessibleContext = new AccessibleJSpinner();
			}
			return accessibleContext;
		}

		public void setAccessibility(
			JLabel label,
			JPanel panel) {
			// The cast holds only for the default editor that JSpinner builds for a
			// SpinnerNumberModel. A custom editor would throw ClassCastException.
			NumberEditor ne = (NumberEditor) this.getEditor();
			// 1. Set the Accessible Parent of the editor's text field
			ne.getTextField().getAccessibleContext().setAccessibleParent(panel);
			//2. Set the Accessible Parent of the JSpinner itself
			this.getAccessibleContext().setAccessibleParent(panel);
			// 3. Denote that the JLabel describes the spinner's text field.
			label.setLabelFor(ne.getTextField());
			return;
		}

		protected class AccessibleJSpinner
			extends AccessibleJComponent
			implements AccessibleValue, ChangeListener {
			private Object oldModelValue = null;;

			protected AccessibleJSpinner() {
				super(); // The JSpinner
				oldModelValue = NumericSpinner.this.getModel().getValue();
				NumericSpinner.this.addChangeListener(this);
			}

			public AccessibleRole getAccessibleRole() {
				return AccessibleRole.SPIN_BOX;
			}

			public void setAccessibleName(String s) {
				super.setAccessibleName(s);
			}

			public AccessibleValue getAccessibleValue() {
				return this;
			}

			/*
			* Get the value of this object as a Number. If the value has not been
			* set, the return value will be null.
			*
			* @return value of the object
			* @see #setCurrentAccessibleValue
			*/
			public Number getCurrentAccessibleValue() {
				return ((SpinnerNumberModel) NumericSpinner.this.getModel()).getNumber();
			}

			/*
			* Set the value of this object as a Number.
			* @return True if the value was set.
			* @see #getCurrentAccessibleValue
			*/
			public boolean setCurrentAccessibleValue(Number n) {
				// Only Integer values are accepted, matching the Integer models of both spinners.
				// Other Number types are refused with false.
				if ((n instanceof Integer)) {
					(
						(SpinnerNumberModel) NumericSpinner
							.this
							.getModel())
							.setValue(n);
					return true;
				} else {
					return false;
				}
			}

			/*
			* Get the minimum value of this object as a Number.
			* @return Minimum value of the object; null if this object does not have a minimum value
			* @see #getMaximumAccessibleValue
			*/
			public Number getMinimumAccessibleValue() {
				Comparable c = (
						(SpinnerNumberModel) NumericSpinner.this.getModel())
						.getMinimum();
				return (Number)c;
			}

			/*
			* Get the maximum value of this object as a Number.
			* @return Maximum value of the object; null if this object does not have
			* a maximum value
			* @see #getMinimumAccessibleValue
			*/
			public Number getMaximumAccessibleValue() {
				Comparable c = (
						(SpinnerNumberModel) NumericSpinner.this.getModel())
						.getMaximum();
				return (Number)c;
			}

			/**
			 * Fires the accessible value change with the previous and the new model value, then
			 * remembers the new one for the next event.
			 */
			public void stateChanged(ChangeEvent e) {
				if (e == null)
					throw new NullPointerException();
				Object newModelValue =
					NumericSpinner.this.getModel().getValue();
				firePropertyChange(
					ACCESSIBLE_VALUE_PROPERTY,
					oldModelValue,
					newModelValue);
				oldModelValue = newModelValue;
			}

		}
	}

	/**
	 * @return the print request attribute set
	 */
	public PrintRequestAttributeSet getPrintRequestAttrSet() {
		return printRequestAttrSet;
	}
	
	/**
	 * File filter for print-to-file output.
	 */
	class PrintFileFilter extends FileFilter {
		
		/**
		 * accepts files with the print file suffix and directories
		 * @param f file
		 * @return true - if the file is acceptable and false otherwise
		 */
		public boolean accept(File f) {
			// Directories pass so the user can move through folders in the chooser.
			if (f.isDirectory()) {
				return true;
			}
			String suffix = getSuffix(f);

			// The extracted suffix is lower-cased, so "out.PS" matches a suffix "ps". A suffix
			// containing capitals would never match.
			if ((suffix != null) && (suffix.equals(printFileSuffix))) {
				return true;
			} else {
				return false;
			}
		}
		/**
		 * extract the file suffix
		 * @param f file
		 * @return suffix
		 */
		public String getSuffix(File f) {
			String suffix = null;
			String name = f.getName();
			int i = name.lastIndexOf('.');

			// Names with no dot, a dot only at the start such as ".profile", or a trailing dot
			// have no suffix and give null.
			if (i > 0 && i < name.length() - 1) {
				suffix = name.substring(i + 1).toLowerCase();
			}
			return suffix;
		}
		/**
		 * @return message description of print files
		 */
		public String getDescription() {
			return PViewerUtilities.getMessage("printDialog.printFileFilter.description");
		}
	}
	


}
