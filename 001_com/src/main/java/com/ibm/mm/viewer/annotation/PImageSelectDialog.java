package com.ibm.mm.viewer.annotation;

import com.ibm.ecm.servicability.ViewerLogger;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleValue;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

/**
 * Used to allow the user to specify an image to be associated with an annotation,
 * such as the image in an image rubber-stamp annotation.
 * 
 */
class PImageSelectDialog extends JDialog
{
   /**
    * This value is not final. Changing it affects only spinners that are created afterwards.
    */
   public static int MAX_WIDTH_HEIGHT = 1500;
   
	private boolean initialized;
	
	private JPanel fileSelectionPanel;
	private JTextField fileNameTextField;
	private JButton browseButton;		
	private JPanel previewPanel;
	private JPanel resizePanel;
		private JButton resetToOriginalSizeButton;
	private JPanel buttonPanel;
		private JButton okButton;
		private JButton cancelButton;
		private JButton applyButton;
		private JButton helpButton;
		private ArrayList helpListeners = new ArrayList();
			
	// the fields in the dialog	
	private ImagePreviewer imagePreviewer;
	private JPanel heightAdjustPanel;
	private JPanel widthAdjustPanel;
	private JCheckBox maintainAspectRatioCheckBox;
	private NumericSpinner heightAdjustSpinner;
	private NumericSpinner widthAdjustSpinner;
	private boolean okPressed;
	
	private Image image; // the image to display
   private byte[] imageData; // the data for a valid image file
   private boolean fileNameChanged; // true if fileNameTextField content changed since image was last loaded
	private boolean sizeChanged; // true once one of the size spinners was changed
	private double aspectRatio = 0.0; // aspect ratio to maintain
	private boolean adjustingHeight; // used internally when maintaining aspect ratio
	private boolean adjustingWidth; // used internally when maintaining aspect ratio
	JFileChooser imageChooser; // used to select file to load
	
	private CMBAnnotationServices annotationServices;
	
	/**
	 * Constructs dialog with the given owner.
	 * @param owner owning dialog
	 * @throws HeadlessException Thrown in headless environment
	 */
	public PImageSelectDialog( Dialog owner, CMBAnnotationServices annotationServices ) throws HeadlessException
	{
		// The dialog is modal, so show blocks until the dialog is hidden. The caller then reads
		// isOkPressed and the getters.
		super( owner, PAnnotationUtilities.getMessage( "SelectImage.title" ) );
		setModal( true );
		this.annotationServices = annotationServices;
	}
	/**
	 * Constructs dialog with the given owner.
	 * @param owner owning frame
	 * @throws HeadlessException Thrown in headless environment
	 */
	public PImageSelectDialog( JFrame owner, CMBAnnotationServices annotationServices ) throws HeadlessException
	{
		super( owner, PAnnotationUtilities.getMessage( "SelectImage.title" ) );
		setModal( true );
		this.annotationServices = annotationServices;
	}
   
   /**
    * Overridden to reset okPressed before showing dialog.
    * @see Window#show()
    */
   public void show()
   {
      // okPressed is reset on every show, so a caller of this modal dialog sees true only if OK
      // closed this particular showing.
      okPressed = false;
		if ( !initialized )
		{
			initLayout();
			initialized = true;
		}      
      super.show();
   }
   
   /**
    * @return true if ok was pressed when finished, false otherwise.
    */
   public boolean isOkPressed()
   {
   	return okPressed;
   }
   /**
    * Determines the name of the image file to be loaded.
    * @return Returns the name of the image file to be loaded.
    */
   public String getImageFileName()
   {
      return getFileNameTextField().getText();
   }
   /**
    * Sets the name of the image file to be loaded.
    * @param imageFileName The name of the image file to be loaded.
    */
   public void setImageFileName( String imageFileName )
   {
   	// Text that is already shown is not set again, because every document change can reload the
   	// file. A null name always goes through and clears the field.
   	if ( imageFileName == null || !imageFileName.equals( getFileNameTextField().getText() ) )
   	{
   		getFileNameTextField().setText( imageFileName );
   	}
   }
   /**
    * Sets the name of the image file to be loaded without validating.  Use this
    * method when you know the image is already loaded.
    * @param imageFileName The name of the image file to be loaded.
    */
   public void setImageFileNameNoValidation( String imageFileName )
   {
   	// imageFileName must not be null. setText fires the document listener, which sets
   	// fileNameChanged and may reload the file, so the flag is cleared afterwards and onOK will not
   	// load the file again.
   	if ( !imageFileName.equals( getFileNameTextField().getText() ) )
   	{
   		getFileNameTextField().setText( imageFileName );
   		fileNameChanged = false;
   	}
   }
   /**
    * Determines the image data in the image file to be loaded.
    * @return Returns the image data in the image file to be loaded.
    */
   public byte[] getImageData()
   {
      return imageData;
   }
   /**
    * Sets the image data in the image file to be loaded.
    * @param imageData The image data in the image file to be loaded.
    */
   public void setImageData( byte[] imageData )
   {
      this.imageData = imageData;
      // Setting data refreshes the image, the spinners, the preview and the OK button, just as
      // loading a file does.
      onImageDataChanged();
   }
   /**
    * Determines the size to scale the image on.
    * @return Returns the size to scale the image on.
    */
   public Dimension getImageSize()
   {
      return new Dimension( ( (Integer)getWidthAdjustSpinner().getValue() ).intValue(),
                            ( (Integer)getHeightAdjustSpinner().getValue() ).intValue() );
   }
   /**
    * Sets the size to scale the image on.
    * @param imageSize The size to scale the image on.
    */
   public void setImageSize( Dimension imageSize )
   {
   	if ( imageSize != null )
		{
   		// The ratio is taken from the given size before the spinners are set. This lets the width
   		// listener derive a consistent height, which the explicit height below then overwrites.
   		// For example, 300x100 gives 3.0.
   		aspectRatio = (double)imageSize.width / (double)imageSize.height;
   		getWidthAdjustSpinner().setValue( new Integer( imageSize.width ) );
   		getHeightAdjustSpinner().setValue( new Integer( imageSize.height ) );
		}
   }
   /**
    * Adds a helpListener to listen for clicks on the
    * help button.
    * @param listener the help listener to listen for clicks
    */
   public void addHelpListener( CMBAnnotationHelpListener listener )
   {
      helpListeners.add( listener );
   }
   /**
    * Removes a help listener.
    * @param listener help listener to remove
    */
   public void removeHelpListener( CMBAnnotationHelpListener listener )
   {
      helpListeners.remove( listener );
   }
   /**
    * Sends the help event to all listeners
    */
   private void fireCMBAnnHelpEvent()
   {
      CMBAnnotationHelpEvent annHelpEvent = new CMBAnnotationHelpEvent( this );
      // Listeners are notified in the order they were added.
      for ( int i = 0; i < helpListeners.size(); i++ )
      {
         CMBAnnotationHelpListener listener = (CMBAnnotationHelpListener)helpListeners.get( i );
         listener.onAnnotationHelp( annHelpEvent );
      }      
   }

   /**
    * Creates and initializes the components of this dialog
    */
   private void initLayout()
   {
      JComponent contentPane = (JComponent)getContentPane();
      contentPane.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
      contentPane.setLayout( new BorderLayout( 5, 5 ) );
      contentPane.add( getFileSelectionPanel(), BorderLayout.NORTH );
      contentPane.add( getPreviewPanel(), BorderLayout.CENTER );
      contentPane.add( getResizePanel(), BorderLayout.LINE_END );
      contentPane.add( getButtonPanel(), BorderLayout.SOUTH );
      pack();
      setLocationRelativeTo( getOwner() );
      // Orientation is applied after all components are added so that it reaches every one of
      // them. The LINE_START and LINE_END positions follow it.
      applyComponentOrientation( PAnnotationUtilities.getComponentOrientation() );
   }
   
   /**
    * The fileSelectionPanel provides the field and browse button for the image file name.
    * @return returns the fileSelectionPanel
    */
   private JPanel getFileSelectionPanel()
   {
      if ( fileSelectionPanel == null )
      {
         fileSelectionPanel = new JPanel( new BorderLayout( 5, 5 ) );
         JLabel fileNameLabel = new JLabel( PAnnotationUtilities.getMessage( "SelectImage.fileName" ) );
         // The mnemonic message must not be empty, because its first character is used.
         fileNameLabel.setDisplayedMnemonic( PAnnotationUtilities.getMessage( "SelectImage.fileName.mnemonic" ).charAt( 0 ) );
         fileNameLabel.setLabelFor( getFileNameTextField() );
         fileSelectionPanel.add( getFileNameTextField(), BorderLayout.CENTER );
         fileSelectionPanel.add( fileNameLabel, BorderLayout.LINE_START );
         fileSelectionPanel.add( getBrowseButton(), BorderLayout.LINE_END );
      }
      return fileSelectionPanel;
   }
   private JTextField getFileNameTextField()
   {
      if ( fileNameTextField == null )
      {
         fileNameTextField = new JTextField( 20 );
         // Each edit marks the name as changed, and updatePreview loads the file immediately
         // whenever the text names an existing file.
         fileNameTextField.getDocument().addDocumentListener
         (
            new DocumentListener()
            {
             	public void insertUpdate( DocumentEvent e )
               {
                  fileNameChanged = true;
                  updateOkayButton();
                  updatePreview();
               }
               public void removeUpdate( DocumentEvent e )
               {
                  fileNameChanged = true;
                  updateOkayButton();
                  updatePreview();
               }
               public void changedUpdate( DocumentEvent e )
               {
                  fileNameChanged = true;
                  updateOkayButton();
                  updatePreview();
               }
            }
         );
      }
      return fileNameTextField;
   }
   private JButton getBrowseButton()
   {
      if ( browseButton == null )
      {
         browseButton = new JButton( PAnnotationUtilities.getMessage( "SelectImage.browseButton" ) );
         browseButton.setMnemonic( PAnnotationUtilities.getMessage( "SelectImage.browseButton.mnemonic" ).charAt( 0 ) );
         browseButton.addActionListener( new java.awt.event.ActionListener()
            { 
               public void actionPerformed( java.awt.event.ActionEvent e )
               {
                  onBrowse();
               }
            });
      }
      return browseButton;
   }
	/**
	 * The previewPanel contains the preview of the image file content.
	 * @return the previewPanel
	 */
	private JPanel getPreviewPanel()
	{
		if ( previewPanel == null )
		{
			previewPanel = new JPanel( new BorderLayout() );
			previewPanel.setBorder( PAnnotationUtilities.getTitledBorder( PAnnotationUtilities.
																									getMessage( "SelectImage.preview" ),
                                                                  TitledBorder.LEADING,
                                                                  TitledBorder.CENTER ) );
			previewPanel.add( getImagePreviewer(), BorderLayout.CENTER );
		}
		return previewPanel;
	}
	private ImagePreviewer getImagePreviewer()
	{
		if ( imagePreviewer == null )
		{
			imagePreviewer = new ImagePreviewer();
		}
		return imagePreviewer;
	}
	/**
	 * The resizePanel provides the image resizing controls.
	 * @return Returns the resizePanel.
	 */
	private JPanel getResizePanel()
   {
   	if ( resizePanel == null )
		{
   		resizePanel = new JPanel( new BorderLayout( 5, 5 ) );
         
			JPanel resizeLabelBox = new JPanel( new BorderLayout( 5, 5 ) );
         resizeLabelBox.setBorder( PAnnotationUtilities.getTitledBorder( PAnnotationUtilities.getMessage( "SelectImage.resize" ),
                                                                        TitledBorder.LEADING,
                                                                        TitledBorder.CENTER ) );
         JPanel resizeControlsPanel = new JPanel( new java.awt.GridLayout( 0, 1, 5, 5) );
			resizeControlsPanel.setBorder( new EmptyBorder( 0, 5, 0, 5 ) );
			
			resizeControlsPanel.add( getWidthAdjustPanel() );
			resizeControlsPanel.add( getHeightAdjustPanel() );
			resizeControlsPanel.add( getMaintainAspectRatioCheckBox() );
			resizeLabelBox.add( resizeControlsPanel, BorderLayout.NORTH );
			// The empty center panel takes up the extra height and keeps the controls at the top
			// of the box.
			resizeLabelBox.add( new JPanel(), BorderLayout.CENTER );
			
			resizePanel.add( resizeLabelBox, BorderLayout.CENTER );
			resizePanel.add( getResetToOriginalSizeButton(), BorderLayout.SOUTH );
         
         // Make the titled box the accessible parent of the resize controls.
	      getWidthAdjustSpinner().setAccessibility( resizeLabelBox );
         getHeightAdjustSpinner().setAccessibility( resizeLabelBox );
			// Assistive technology reports the check box as part of the titled resize box.
			getMaintainAspectRatioCheckBox().getAccessibleContext().setAccessibleParent( resizeLabelBox );
		}
		return resizePanel;
   }
	private JButton getResetToOriginalSizeButton()
	{
		if ( resetToOriginalSizeButton == null )
		{
			resetToOriginalSizeButton = new JButton( PAnnotationUtilities.
	                                                   getMessage( "SelectImage.resetToOriginalSize" ) );
			resetToOriginalSizeButton.setMnemonic( PAnnotationUtilities.
                                                getMessage( "SelectImage.resetToOriginalSize.mnemonic" ).charAt( 0 ) );
	      resetToOriginalSizeButton.addActionListener( new java.awt.event.ActionListener()
				{ 
					public void actionPerformed( java.awt.event.ActionEvent e )
					{
						onResetToOriginalSize();
					}
				});
		}
		return resetToOriginalSizeButton;
	}
   /**
    * The heightAdjustPanel provides the field and label to adjust the image height.
    * @return returns the heightAdjustPanel
    */
   private JPanel getHeightAdjustPanel()
   {
      if ( heightAdjustPanel == null )
      {
         heightAdjustPanel = new JPanel( new BorderLayout( 5, 5 ) );
         JLabel heightAdjustLabel = new JLabel( PAnnotationUtilities.getMessage( "SelectImage.height" ) );
         heightAdjustLabel.setDisplayedMnemonic( PAnnotationUtilities.getMessage( "SelectImage.height.mnemonic" ).charAt( 0 ) );
         heightAdjustPanel.add( heightAdjustLabel, BorderLayout.CENTER );
         heightAdjustPanel.add( getHeightAdjustSpinner(), BorderLayout.LINE_END );
         heightAdjustLabel.setLabelFor( getHeightAdjustSpinner() );
      }
      return heightAdjustPanel;
   }
   /**
    * The widthAdjustPanel provides the field and label to adjust the image width.
    * @return returns the widthAdjustPanel
    */
   private JPanel getWidthAdjustPanel()
   {
      if ( widthAdjustPanel == null )
      {
         widthAdjustPanel = new JPanel( new BorderLayout( 5, 5 ) );
         JLabel widthAdjustLabel = new JLabel( PAnnotationUtilities.getMessage( "SelectImage.width" ) );
         widthAdjustLabel.setDisplayedMnemonic( PAnnotationUtilities.getMessage( "SelectImage.width.mnemonic" ).charAt( 0 ) );
         widthAdjustPanel.add( widthAdjustLabel, BorderLayout.CENTER );
         widthAdjustPanel.add( getWidthAdjustSpinner(), BorderLayout.LINE_END );
         widthAdjustLabel.setLabelFor( getWidthAdjustSpinner() );
      }
      return widthAdjustPanel;
   }
	private NumericSpinner getHeightAdjustSpinner()
	{
		if ( heightAdjustSpinner == null )
		{
         // The range runs from 1 to MAX_WIDTH_HEIGHT, so a size is never zero. MAX_WIDTH_HEIGHT is
         // read only when the spinner is built.
         SpinnerNumberModel model =
            new SpinnerNumberModel( 1, 1, MAX_WIDTH_HEIGHT, 1 );
         heightAdjustSpinner = new NumericSpinner( model );
			heightAdjustSpinner.getAccessibleContext().setAccessibleName( PAnnotationUtilities.
                                                            getMessage( "SelectImage.height" ) );
			heightAdjustSpinner.addChangeListener( new ChangeListener() {
				public void stateChanged( ChangeEvent e )
				{
					onHeightChanged();
				}
			} );
		}
		return heightAdjustSpinner;
	}
	private NumericSpinner getWidthAdjustSpinner()
	{
		if ( widthAdjustSpinner == null )
		{
         SpinnerNumberModel model =
            new SpinnerNumberModel( 1, 1, MAX_WIDTH_HEIGHT, 1 );
         widthAdjustSpinner = new NumericSpinner( model );
			widthAdjustSpinner.getAccessibleContext().setAccessibleName( PAnnotationUtilities.
                                                           getMessage( "SelectImage.width" ) );
			widthAdjustSpinner.addChangeListener( new ChangeListener() {
				public void stateChanged( ChangeEvent e )
				{
					onWidthChanged();
				}
			} );
		}
		return widthAdjustSpinner;
	}
	
	private JCheckBox getMaintainAspectRatioCheckBox()
	{
		if ( maintainAspectRatioCheckBox == null )
		{
         maintainAspectRatioCheckBox =
         	new JCheckBox( PAnnotationUtilities.
                           getMessage( "SelectImage.maintainAspectRatio" ),
                           true );
			maintainAspectRatioCheckBox.setMnemonic( PAnnotationUtilities.
                                                  getMessage( "SelectImage.maintainAspectRatio.mnemonic" ).charAt( 0 ) );
         // Retrieve the "maintainAspectRatio" preference, defaulting to it being yes.
			Preferences userPref = Preferences.userNodeForPackage( getClass() );
			maintainAspectRatioCheckBox.setSelected( userPref.getBoolean( "maintainAspectRatio", true ) );
			maintainAspectRatioCheckBox.addActionListener( new ActionListener() {
				public void actionPerformed( java.awt.event.ActionEvent e )
				{
					onMaintainAspectRatio();
				}
			} );
		}
		return maintainAspectRatioCheckBox;
	}
   /**
    * The buttonPanel provides the OK and Cancel (and if there are listeners, also
    * the Help) button.
    * @return Returns the buttonPanel.
    */
   private JPanel getButtonPanel()
   {
      if ( buttonPanel == null )
      {
         buttonPanel = new JPanel( new BorderLayout() );
         JPanel buttonGridPanel = new JPanel( new GridLayout( 1, 0, 5, 5 ) );
         // The empty center panel pushes the button grid to the line end.
         buttonPanel.add( new JPanel(), BorderLayout.CENTER );
            buttonGridPanel.add( getOkButton() );
            buttonGridPanel.add( getCancelButton() );
            // The Help button is added only if listeners are registered when this panel is first
            // built, which happens on the first show. Listeners added later get no button.
            if ( !helpListeners.isEmpty() )
            {
               buttonGridPanel.add( getHelpButton() );
            }
         buttonPanel.add( buttonGridPanel, BorderLayout.LINE_END );
      }
      return buttonPanel;
   }
   private JButton getOkButton()
   {
      if ( okButton == null )
      {
         okButton = new JButton( PAnnotationUtilities.getMessage( "SelectImage.okButton" ) );
         // OK starts enabled only if an image is already present when the button is built.
         okButton.setEnabled( image != null );
         okButton.addActionListener( new java.awt.event.ActionListener()
            { 
               public void actionPerformed( java.awt.event.ActionEvent e )
               {
                  onOK();
               }
            });
         // As the default button, OK receives Enter, which goes through the same checks as a
         // click.
         getRootPane().setDefaultButton( okButton );
      }
      return okButton;
   }
   private JButton getCancelButton()
   {
      if ( cancelButton == null )
      {
         cancelButton = new JButton( PAnnotationUtilities.getMessage( "SelectImage.cancelButton" ) );
         cancelButton.addActionListener( new java.awt.event.ActionListener()
            { 
               public void actionPerformed( java.awt.event.ActionEvent e )
               {
                  onCancel();
               }
            });
      }
      return cancelButton;
   }
   private JButton getHelpButton()
   {
      if ( helpButton == null )
      {
         helpButton = new JButton( PAnnotationUtilities.getMessage( "SelectImage.helpButton" ) );
         helpButton.setMnemonic( PAnnotationUtilities.getMessage( "SelectImage.helpButton.mnemonic" ).charAt( 0 ) );
         helpButton.addActionListener( new java.awt.event.ActionListener()
            { 
               public void actionPerformed( java.awt.event.ActionEvent e )
               {
                  onHelp();
               }
            });
      }
      return helpButton;
   }
   
	/**
	 * Set whether file name has changed or not and update the ok button accordingly.
	 * @param fileNameChanged the new state of fileNameChanged
	 */
	private void setFileNameChanged( boolean fileNameChanged )
	{
		this.fileNameChanged = fileNameChanged;
		updateOkayButton();
   }
	
   /**
    * Called when the image file name is changed.
    */
   private void onImageFileNameChanged()
   {
      String methodName = "onImageFileNameChanged";
         InputStream imageStream = null;
         File imageFile;
         String imageFileName = fileNameTextField.getText();
         
         // An empty name clears the data, which resets the size to 1x1 and disables OK.
         if ( imageFileName.equals( "" ) )
         {
            imageData = null;
         }
         else
         {
            imageFile = new File( fileNameTextField.getText() );
   			try
   			{
   				imageStream = new FileInputStream( imageFile );
   				// The buffer is sized from the file length taken before reading, and the whole
   				// file is held in memory before the size check.
   				byte newImageData[] = new byte[(int)imageFile.length()];
   				imageStream.read( newImageData );
            // Files larger than 0xFFFF bytes are rejected. 65535 bytes is accepted and 65536 is
            // refused with a message. imageData is then cleared, so the preview resets and OK is
            // disabled.
            if ( newImageData.length > 0xFFFF )
            {
               JOptionPane.showMessageDialog( this,
                                              PAnnotationUtilities.getMessage( "SelectImage.imageFileTooLarge",
                                                                               new String[] { "" } ) );
               imageData = null;
            }
   				else
               {
                  imageData = newImageData;
   				}
   			}
   			catch ( IOException e )
   			{
   				// Any read failure is logged and shown to the user, and the image data is cleared.
   				ViewerLogger.logError( this, methodName, e );
   				JOptionPane.showMessageDialog( this,									
                                             PAnnotationUtilities.getMessage( "SelectImage.ioException",
                                                                              new String[] { e.getMessage() } ) );
   				imageData = null;
   			}
   			finally
   			{
   				if ( imageStream != null )
   				{
   					try
   					{
   						imageStream.close();
   					}
   					catch ( IOException e )
   					{
   						ViewerLogger.logError( this, methodName, e );
   					}
   				}
   			}
         }
         onImageDataChanged();
      // The flag is cleared whatever the outcome, so a failed name is not retried until it changes
      // again.
      fileNameChanged = false;
   }
   /**
    * Called when the image data is changed.
    */
   private void onImageDataChanged()
   {
      if ( imageData == null )
      {
         image = null;
      }
      else
      {
         // Now get an image from the data.
 			PStampImageProvider imageProvider = annotationServices.getStampImageProvider();
 			// The services' stamp image provider decodes the bytes. A null result counts as
 			// invalid data and falls through to the 1x1 reset below.
 			image = imageProvider.getImage( imageData );
         if ( image == null )
         {
            JOptionPane.showMessageDialog( this,
                                           PAnnotationUtilities.getMessage( "SelectImage.invalidImage",
                                                                            new String[] { "" } ) );
         
         }
      }
      if ( image == null )
      {
         // 1x1 is the lowest value the spinner models allow.
         getWidthAdjustSpinner().setValue( new Integer( 1 ) );
         getHeightAdjustSpinner().setValue( new Integer( 1 ) );
         getImagePreviewer().updateImage( null, 1, 1 );
         getOkButton().setEnabled( false );
      }
      else
      {
         int imageWidth = image.getWidth( this );
   	   int imageHeight = image.getHeight( this );
         if ( getMaintainAspectRatioCheckBox().isSelected() )
         {
            // The ratio is refreshed only when the box is checked. Otherwise the previous ratio
            // stays in place until the user checks the box again.
            aspectRatio = (double)imageWidth / (double)imageHeight;
         }
            // Width is set first. With the ratio on, its listener derives a height that may be
            // truncated, so setting the real height next makes the exact image size win.
            getWidthAdjustSpinner().setValue( new Integer( imageWidth ) );
            getHeightAdjustSpinner().setValue( new Integer( imageHeight ) );
            getImagePreviewer().updateImage( image, imageWidth, imageHeight );
            getOkButton().setEnabled( true );
      }
   }
	/**
    * Called when the Browse button is pressed.
    */
   private void onBrowse()
   {
      imageChooser = new JFileChooser();
      // The chooser starts with the current text selected as a file, which may be empty.
      File file = new File( getImageFileName() );
      imageChooser.setSelectedFile( file );
      imageChooser.setFileFilter( new SupportedFileFilter() );
      imageChooser.setComponentOrientation( PAnnotationUtilities.getComponentOrientation() );
		int rc = imageChooser.showOpenDialog( this );
      if ( rc == JFileChooser.APPROVE_OPTION && imageChooser.getSelectedFile() != null )
      {
         String fileName = imageChooser.getSelectedFile().getAbsolutePath();
			setImageFileName( fileName );
      }
      // The chooser is kept in the field only while it is open, so dispose can cancel it.
      imageChooser = null;
   }

   /**
	 * Called when user presses the Height spinner up or down button
	 */
   private void onHeightChanged()
	{
      int imageWidth;
      int imageHeight = ( (Integer)getHeightAdjustSpinner().getValue() ).intValue();
      // The adjustingWidth guard breaks the feedback loop: setting the width spinner fires
      // onWidthChanged, and without the guard that call would recompute and reset this height.
      // With a ratio of 2.0, height 150 gives width (int)(150 * 2.0) = 300.
      if ( getMaintainAspectRatioCheckBox().isSelected() && !adjustingWidth )
      {
         if ( image != null )
         {
            imageWidth = (int)( imageHeight * aspectRatio );
         }
         else
         {
            // With no image there is no meaningful ratio, so width simply follows height one to
            // one.
            imageWidth = imageHeight;
         }
         adjustingHeight = true;
         getWidthAdjustSpinner().setValue( new Integer( imageWidth ) );
         adjustingHeight = false;
      }
      else
      {
         imageWidth = ( (Integer)getWidthAdjustSpinner().getValue() ).intValue();
      }
		getImagePreviewer().updateImage( image, imageWidth, imageHeight );
		sizeChanged = true;
		updateOkayButton();
	}
	/**
	 * Called when user presses the Width spinner up or down button
	 */
   private void onWidthChanged()
	{
      int imageWidth = ( (Integer)getWidthAdjustSpinner().getValue() ).intValue();
      int imageHeight;
      // Mirror of onHeightChanged. The adjustingHeight flag stops the height update from bouncing
      // back into the width. With a ratio of 2.0, width 301 gives height (int)(301 / 2.0) = 150,
      // because the cast truncates.
      if ( getMaintainAspectRatioCheckBox().isSelected() && !adjustingHeight )
      {
         if ( image != null )
         {
            imageHeight = (int)( imageWidth / aspectRatio );
         }
         else
         {
            imageHeight = imageWidth;
         }
         adjustingWidth = true;
         getHeightAdjustSpinner().setValue( new Integer( imageHeight ) );
         adjustingWidth = false;
      }
      else
      {
         imageHeight = ( (Integer)getHeightAdjustSpinner().getValue() ).intValue();
      }
		getImagePreviewer().updateImage( image, imageWidth, imageHeight );
		sizeChanged = true;
		updateOkayButton();
	}
   /**
    * Called when "maintain aspect ratio" check box is changed
    */
   private void onMaintainAspectRatio()
   {
      if ( getMaintainAspectRatioCheckBox().isSelected() )
      {
         // When the box is re-checked, the ratio is taken from the current spinner values rather
         // than from the image. For example, 400x200 gives 2.0.
         aspectRatio =
            ( (Integer)getWidthAdjustSpinner().getValue() ).doubleValue() /
            ( (Integer)getHeightAdjustSpinner().getValue() ).doubleValue();
      }
      // Store the "maintain aspect ratio" preference.
		Preferences userPref = Preferences.userNodeForPackage( getClass() );
		// The choice is stored in the user preference node for this package and read back when the
		// check box is next built.
		userPref.putBoolean( "maintainAspectRatio", getMaintainAspectRatioCheckBox().isSelected() );
   }
	/**
	 * Called when the reset to "original size" button is pressed.
	 */
	private void onResetToOriginalSize()
	{
		if ( image != null )
		{
			// The same order applies here: width first, then the exact height overrides any height
			// the ratio derived.
			getWidthAdjustSpinner().setValue( new Integer( image.getWidth( this ) ) );
			getHeightAdjustSpinner().setValue( new Integer( image.getHeight( this ) ) );
			imagePreviewer.updateImage( image, image.getWidth( this ), image.getHeight( this ) );
		}
		else
		{
			getWidthAdjustSpinner().setValue( new Integer( 1 ) );
			getHeightAdjustSpinner().setValue( new Integer( 1 ) );
			imagePreviewer.updateImage( null, 1, 1 );
		}
		sizeChanged = true;
	}
	/**
	 * Called when the OK button is pressed.
	 */
	private void onOK()
   {
		// A name that was typed but never loaded, for example one that did not yet name an
		// existing file, is loaded now. The dialog closes only when a valid image results.
		// Otherwise it stays open after the loader's message.
		if ( fileNameChanged )
		{
			onImageFileNameChanged();
		}
		if ( image != null )
		{
			okPressed = true;
			setVisible( false );
		}
   }
	
   /**
    * Called when the Cancel button is pressed.
    */
   private void onCancel()
   {
      okPressed = false;
      setVisible( false );
   }
    
	/**
	 * Called when the help button is pressed
	 */
   private void onHelp()
   {
		fireCMBAnnHelpEvent();
   }
	
	/**
	 * Updates the preview panel when the file name denotes an existing file.
	 */
   private void updatePreview()
   {
		// Only an existing regular file triggers a load, so partial paths typed along the way do
		// not pop up error messages.
		File imageFile = new File( getFileNameTextField().getText() );
  		if ( imageFile.exists() && imageFile.isFile() )
  		{
  			onImageFileNameChanged();
  		}
   }
	
	/**
	 * Turns on or off the OK button depending on whether we are ready
	 * to click it -  have changed the file name or the size.
	 */
	private void updateOkayButton()
	{
		// OK can be enabled here without a loaded image, so onOK checks the image again before
		// closing.
		if ( getFileNameTextField().getText().length() > 0 &&
		     ( fileNameChanged || sizeChanged ) )
		{
			getOkButton().setEnabled( true );
		}
		else
		{
			getOkButton().setEnabled( false );			
		}
	}
	
	/**
	 * Used to scale image.
	 */
	private class ImagePreviewer extends JScrollPane
	{
		private Image image;
		private int imageWidth;
		private int imageHeight;
		private JComponent imageComponent =
			new JComponent()
			{
				public void paint( Graphics g )
	        {
					if ( image != null )
					{
						Graphics2D g2d = (Graphics2D)g;
	          	g2d.drawImage( image, 0, 0, this );
					}
	        }
			};
		
		public ImagePreviewer()
		{
			setPreferredSize( new Dimension( 250, 250 ) );
			setViewportView( imageComponent );
		}
		
		public void updateImage( Image image, int imageWidth, int imageHeight )
		{
			this.imageWidth = imageWidth;
			this.imageHeight = imageHeight;
			if ( image == null )
			{
				this.image = null;
			}
			else
			{
				// A scaled copy is made on each update. The preferred size set below lets the
				// 250x250 scroll pane scroll when the image is larger.
				this.image = image.getScaledInstance( imageWidth, imageHeight, Image.SCALE_SMOOTH );
			}
			imageComponent.setPreferredSize( new Dimension( imageWidth, imageHeight ) );
			// Setting the view again makes the scroll pane pick up the new preferred size.
			setViewportView( imageComponent );
			imageComponent.repaint();
		}
	}
	/**
	 * Used to choose image files.
	 */
   private class SupportedFileFilter extends FileFilter
   {
      // Accept all directories and all supported image files.
      public boolean accept( File f )
      {
         String ext = getExtension( f );
      	// Directories are accepted so the user can move through folders. Only the listed
      	// extensions are shown otherwise, compared in lower case.
      	if ( f.isDirectory() ||
      	   ( ext != null &&
      	    ( ext.equals( "bmp" ) ||
               ext.equals( "gif" ) ||
               ext.equals( "jpg" ) ||
               ext.equals( "jpeg" )||
               ext.equals( "pcx" ) ) ) )
      	{
      	    return true;
      	}
      	else
      	{
          	return false;
      	}
      }
   
      // The description of this filter
      public String getDescription()
      {
         return PAnnotationUtilities.getMessage( "SelectImage.supportedFileTypes" );
      }
		
   	/*
    	 * Get the extension of a file.
    	 */  
   	private String getExtension( File f )
   	{
   		String ext = null;
   		String fileName = f.getName();
   		int i = fileName.lastIndexOf( '.' );
   
   		// A dot in first position, as in ".gif", or in last position, as in "a.", yields no
   		// extension. "logo.GIF" yields "gif".
   		if ( i > 0 &&  i < fileName.length() - 1 )
   		{
   			ext = fileName.substring( i + 1 ).toLowerCase();
   		}
   		return ext;
   	}
   }
	
	/**
	 * Needed to register accessibility of the spinner.
	 */
   public class NumericSpinner extends JSpinner implements javax.accessibility.Accessible {
   
   	public NumericSpinner( SpinnerModel model ) {
   		super( model );
   	}
   
   	public AccessibleContext getAccessibleContext() {
   		// Creates the context lazily so it reports a spin box role and a numeric value.
   		if ( accessibleContext == null ) {
   			accessibleContext = new AccessibleJSpinner();
   		}
   		return accessibleContext;
   	}
   
   	public void setAccessibility( JPanel panel ) {       
   		 // The cast holds because a JSpinner with a SpinnerNumberModel uses a NumberEditor.
   		 JSpinner.NumberEditor ne = (JSpinner.NumberEditor) this.getEditor(); 
   		 ne.getTextField().getAccessibleContext().
   	                     setAccessibleParent( panel ); 
   		 this.getAccessibleContext().setAccessibleParent( panel );
   	}
   
   	protected class AccessibleJSpinner extends AccessibleJComponent implements AccessibleValue, ChangeListener {
   
   		private Object oldModelValue = null;
   
   		protected AccessibleJSpinner() {
   			super();
   			// The starting value is recorded so the first value-change event carries a correct old
   			// value.
   			oldModelValue = NumericSpinner.this.getModel().getValue();
   			NumericSpinner.this.addChangeListener( this );
   		}
   
   		public AccessibleRole getAccessibleRole() {
   			return AccessibleRole.SPIN_BOX;
   		}
   
   		public void setAccessibleName( String s ) {
   			super.setAccessibleName( s );
   			((JSpinner.NumberEditor)NumericSpinner.this.getEditor()).getTextField().getAccessibleContext().setAccessibleName( s );
   		}
   
   		public AccessibleValue getAccessibleValue() {
   			return this;
   		}
   
   		public Number getCurrentAccessibleValue () {
   			return (Number)NumericSpinner.this.getModel().getValue();
   		}
   
   		public boolean setCurrentAccessibleValue( Number n )  {
   			// Only Integer values are accepted, matching the Integer models. Any other Number
   			// leaves the value unchanged and returns false.
   			if ( n instanceof Integer ) {
   				((SpinnerNumberModel)NumericSpinner.this.getModel()).setValue( n );
   				return true;
   			}
   			return false;
   		}
   
   		public Number getMinimumAccessibleValue() {
   			Comparable c = (Comparable) ((SpinnerNumberModel)NumericSpinner.this.getModel()).getMinimum();
   			return (Number)c;
   		}
   
   		public Number getMaximumAccessibleValue() {
   			Comparable c = (Comparable) ((SpinnerNumberModel)NumericSpinner.this.getModel()).getMaximum();
   			return (Number)c;
   		}
   
   
   
   		public void stateChanged( ChangeEvent e ) {
   			// A null event is refused explicitly.
   			if (e == null)
   				throw new NullPointerException();
   			Object newModelValue = NumericSpinner.this.getModel().getValue();
   			// Announces each model change to assistive technology as an accessible value change.
   			firePropertyChange( AccessibleContext.ACCESSIBLE_VALUE_PROPERTY,
   					oldModelValue,
   					newModelValue);
   			oldModelValue = newModelValue;
   		}
   
   	}
   }


	/**
	 * Release all resources for this object.
	 * 
	 * @see java.awt.Window#dispose()
	 */
	public void dispose() {
		// Cancels a file chooser that is still open before the dialog's resources are released.
		if ( imageChooser != null )
			imageChooser.cancelSelection();
		super.dispose();
	}
}
