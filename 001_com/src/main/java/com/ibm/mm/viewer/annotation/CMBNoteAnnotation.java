package com.ibm.mm.viewer.annotation;

import com.ibm.ecm.servicability.ViewerLogger;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.text.AttributedString;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A TextNote annotation.
 */
public class CMBNoteAnnotation extends CMBPageAnnotation {
  private final static String copyright =
      "Licensed Materials - Property of IBM\n" +
      "IBM DB2 Content Manager Enterprise Edition V8 (program number 5724-B19)\n" +
      "(c ) Copyright IBM Corp.  1998, 2004.  All Rights Reserved.\n" +
      "US Government Users Restricted Rights -\n" +
      "Use, duplication or disclosure restricted by GSA ADP Schedule\n" +
      "Contract with IBM Corporation\n";
  private CMBPropertiesPanel annotationPropertiesPanel = null;
  private Hashtable           compTable = new Hashtable();
  private static boolean     isDefaultSet = false;

  // General note properties
  private static final int                DEFAULT_NOTE_WIDTH = 2; // pixels
  private static final Color              DEFAULT_NOTE_BORDER_COLOR = Color.black;
  private static final Color              DEFAULT_NOTE_FILL_COLOR = Color.yellow;
  private static final boolean            DEFAULT_NOTE_TRANSPARENCY = false;
  private static final boolean            DEFAULT_WORD_WRAP = false;
  private final static Font DEFAULT_FONT =
    PAnnotationUtilities.getValidDefaultFont("Arial Unicode MS",
				 "plain", 26);

  /**
   * These defaults are static and shared by every note. Any note's property panel or
   * setDefaultAnnotationProperties can change them.
   */
  private static Color    defaultBorderColor = DEFAULT_NOTE_BORDER_COLOR;
  private static Color    defaultFillColor = DEFAULT_NOTE_FILL_COLOR;
  private static int      defaultWidth = DEFAULT_NOTE_WIDTH;
  private static boolean  defaultVWD = false;
  private static boolean  defaultTransparent = DEFAULT_NOTE_TRANSPARENCY;
  static        Font       defaultFont = DEFAULT_FONT;

  /**
   * Changing this value makes previously serialized notes fail to deserialize with
   * InvalidClassException.
   */
  static final long serialVersionUID = 1;

  /**
   * Transient fields are not restored by serialization; readObject rebuilds lines through setText.
   */
  private transient Vector       propList = null;
  private transient Vector       lines = new Vector();

  /**
   * This is taken from the static default at construction, so a note has a font even when
   * canUpdate blocks setFont in init.
   */
  private Font                   noteFont = defaultFont;
  private transient boolean      measureBox = true;
  private boolean                 wordWrap; // Wrap the text at the edge of the note as it is typed?

  private static boolean         defaultWordWrap;

/***************************************************************************
* Method: CMBNoteAnnotation
* Purpose: constructor
* @see com.ibm.mm.viewer.annotation.CMBPageAnnotation
* @see com.ibm.mm.viewer.annotation.CMBNoteAnnotation
***************************************************************************/
  public CMBNoteAnnotation() {
    super();
     // resets to default values
    init();

    // The line list always starts with one entry, a single space, so drawing has a line to lay
    // out.
    lines.addElement(" ");
  }

/***************************************************************************
* Method: CMBNoteAnnotation
* Purpose: constructor
* @param r the rectangle representing this note
* @param text_lines the text contained in the note popup
* @see com.ibm.mm.viewer.annotation.CMBPageAnnotation
* @see com.ibm.mm.viewer.annotation.CMBNoteAnnotation
***************************************************************************/
  public CMBNoteAnnotation(Rectangle r, String text_lines ) {
    super(r);

    final String methodName = "CMBNoteAnnotation";

     // resets to default values
    init();

    // A null text_lines makes StringReader throw NullPointerException. An empty string yields no
    // lines and takes the corrupt path below.
    BufferedReader br = new BufferedReader(new StringReader(text_lines));
    String s;
    try {
      boolean fDone = false;
      while(!fDone) {
        if(null == (s = br.readLine())) {
          fDone = true;
          continue;
        }
        lines.addElement(s);
      }
    }
    catch (IOException e) {
      // can't get an IOException from a StringReader
      ViewerLogger.logError(this, methodName, e);
    }

    if (lines.size() == 0) {
       // Make sure there is a line for the T routines
      setCorrupt(true);
      lines.addElement(" ");
    }
  }

/***************************************************************************
* Method: CMBNoteAnnotation
* Purpose: constructor
* @param r the rectangle representing this note
* @param text_lines the text contained in the note popup
* @param pageNumber the page the note is on
* @see com.ibm.mm.viewer.annotation.CMBPageAnnotation
* @see com.ibm.mm.viewer.annotation.CMBNoteAnnotation
***************************************************************************/
  public CMBNoteAnnotation(Rectangle r, String text_lines, int pageNumber ) {
    this(r, text_lines);
    this.pageNumber = pageNumber;

     // resets to default values
    init();
  }

  /**
   * Every setter here reads the static defaults, so a new note picks up whatever defaults are
   * current when it is built, including ones changed from other notes. Setters that check
   * canUpdate do nothing while it returns false.
   */
  public void init() {
     // resets to default values
    setBorderColor( defaultBorderColor );
    setFillColor( defaultFillColor );
    setFont( defaultFont );
    setTransparent(defaultTransparent);
    setVisibleWhileDragging( defaultVWD );
    setBorderWidth( defaultWidth );
    setWordWrap(defaultWordWrap);
    setRotateWithImage( false );

    type = 5;

    // isDefaultSet is static. Once any note has saved defaults through code 106, every later init
    // applies defaults to its components (104) instead of capturing the note's values as defaults
    // (103). For a freshly built note compTable is still empty, so the call has no effect.
    if (isDefaultSet) {
      this.updateValues(UPDATE_ANN_WITH_DEFAULTS);
    } else {
      this.updateValues(UPDATE_DEFAULTS_WITH_ANN);
    }
  }

    /***************************************************************************
    * Method: setFont
    * Purpose: Sets the font for the text in the note popup
    * @param f the font
    ***************************************************************************/
  @Override
  public void setFont ( Font f ) {
    if (! this.canUpdate()) {
      return;
    }

    this.firePropertiesWillChangeEvent();

    noteFont = f;

    this.firePropertiesChangeEvent();
  }

    /***************************************************************************
    * Method: getFont
    * Purpose: Gets the font for the text in the note popup
    * @return noteFont
    ***************************************************************************/
  @Override
  public Font getFont () {
    return noteFont;
  }
 
    /***************************************************************************
    * Method: clearText
    * Purpose: clears the text out of the note
    ***************************************************************************/
  public void clearText() {
    if (! this.canUpdate()) {
      return;
    }
    // This leaves lines empty, not holding a placeholder. Callers that need a drawable line must
    // add one, as setText does.
    if (this.lines != null) {
      this.firePropertiesWillChangeEvent();
      lines.removeAllElements();
      this.firePropertiesChangeEvent();
    }
  }

    /***************************************************************************
    * Method: setText
    * Purpose: Sets the text in the note popup
    * @param text the string containing the text
    ***************************************************************************/
  public void setText( String text ) {
    final String methodName = "setText";

    if (! this.canUpdate()) {
      return;
    }

    // lines is null after dispose and on a freshly deserialized object, because transient field
    // initializers do not run then.
    if (this.lines == null) {
      this.lines = new Vector();
    }

    // Null and "" both end as a single-space line, so getText afterwards returns " ", not "" or
    // null. Unlike the constructor, this path does not mark the note corrupt.
    if (text == null || text.equals("")) {
      this.clearText();
      lines.addElement(" ");
    }
    else {
      // clearText fires its own will-change/change pair, and a second pair wraps the reload.
      this.clearText();
      this.firePropertiesWillChangeEvent();
      BufferedReader br = new BufferedReader(new StringReader(text));
      String s;
      try {
        boolean fDone = false;
        while(!fDone) {
          // readLine treats "\n", "\r" and "\r\n" as terminators and drops a trailing one, so
          // "a\r\nb\n" gives the two lines "a" and "b".
          if (null == (s = br.readLine())) {
            fDone = true;
            continue;
          }
          lines.addElement(s);
        }
      }
      catch (IOException e) {
        // can't get an IOException from a StringReader
        ViewerLogger.logError(this, methodName, e);
      }

      // Reached for text that is a single terminator such as "\n", which yields no lines.
      if (lines.size() == 0) {
         // Make sure there is a line for the T routines
        lines.addElement(" ");
      }
      this.firePropertiesChangeEvent();
    }
  }
    /***************************************************************************
    * Method: getText
    * Purpose: Gets the contents of the note popup
    * @return text the text in the note popup
    ***************************************************************************/

  public String getText() {
    // lines is null only after dispose or before readObject has set the text.
    if( lines == null ) {
      return null;
    }

    // Lines are joined with the platform line.separator and no trailing separator. Text set as
    // "a\nb\n" comes back as "a\r\nb" on Windows, so a round trip normalizes separators and drops
    // a final terminator.
    int size = lines.size();
    StringBuffer string = new StringBuffer();

    for( int i=0; i<size; i++ ) {
      string.append(lines.elementAt( i ));
      if (i < size-1) {
        string.append(System.getProperty("line.separator"));
      }
    }

    return string.toString();
  }

/***********************************************************************
* Method: draw
* Purpose: draws the note, with its text, given a graphics object.
* @param g2 the graphics object for the container
* @see com.ibm.mm.viewer.annotation.CMBPageAnnotation#draw
***********************************************************************/
  @Override
  public void draw( Graphics2D g2 ) {
    if (!allowedToDraw) {
      return;
    }

    if (isInMotion ) {
      if (!isVisibleWhileDragging) {
        this.drawOutline(g2);
        return;
      }
    }

    Rectangle    drawRect = this.getAnnoDrawRect();
    Color        oldColor = g2.getColor();
    Stroke       oldStroke = g2.getStroke();
    Paint        oldPaint = g2.getPaint();
    AffineTransform  oldTransform = g2.getTransform();
    Object       oldAliasing = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

    // Antialiasing covers only the fill and the border; the old hint is restored before the text
    // is drawn.
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    Rectangle   fillRect = this.getFillRect();

    // Fill the note.
    g2.setPaint(this.getFillColor());
    g2.fill(fillRect);

    g2.setPaint(oldPaint);

    //
    // Draw the border around this note.
    //
    g2.setColor(this.getBorderColor());
    g2.setStroke(this.getBorderStroke());
    g2.draw(this.getAnnoDrawRect());

    g2.setStroke(oldStroke);
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAliasing);

    //
    // Draw the text
    //
    Shape      oldClip = g2.getClip();
    // The text area is inset 2 pixels on each side of the fill: a 100x50 fill gives a 96x46 text
    // rectangle at (x+2, y+2). A fill narrower than 4 pixels gives a negative width, and the clip
    // then shows no text.
    Rectangle  textRect = new Rectangle(fillRect.x+2, fillRect.y+2,
                                        fillRect.width-4, fillRect.height-4);

    // Keep the text inside the note.
    g2.clipRect(textRect.x, textRect.y, textRect.width, textRect.height);

    g2.setColor(this.getBorderColor());

    int x=0,
        y=0;
    double rot = this.getRotationInRadians(this.getRotation());

    // Text is rotated about the text rectangle's top-left corner, and x and y are the start point
    // in the rotated space. A rotation value outside 0..3 leaves both at 0.
    if (getRotateWithImage()) {
      g2.rotate(rot, textRect.x, textRect.y);

      switch (getRotation()) {
        case ROTATE_0:
          x = textRect.x;
          y = textRect.y;
          break;
        case ROTATE_90:
          y = textRect.y - textRect.width;
          x = textRect.x;
          break;
        case ROTATE_180:
          x = textRect.x - textRect.width;
          y = textRect.y - textRect.height;
          break;
        case ROTATE_270:
          x = textRect.x - textRect.height;
          y = textRect.y;
          break;
      }
    } else {
      x = textRect.x;
      y = textRect.y;
    }

    // This context has an identity transform, no antialiasing and no fractional metrics, so line
    // breaks and advances do not depend on the scale or rotation of g2.
    FontRenderContext frc = new FontRenderContext(null, false, false);
    int num_lines = lines.size();
    for (int i=0; i < num_lines; i++) {
      String str = (String)lines.elementAt(i);

      // TextLayout rejects an empty string with IllegalArgumentException. The space also keeps
      // blank lines taking vertical space.
      if (str.length() == 0) {
        str = " ";
      }

      // Single-character lines skip the measurer and take the unwrapped branch, where a line wider
      // than textRect is cut off by the clip.
      if (wordWrap && str.length() > 1) {
        AttributedString attributedString = new AttributedString(str);
        attributedString.addAttribute(TextAttribute.FONT, noteFont);
        if (!PAnnotationUtilities.isLeftToRight()) {
          attributedString.addAttribute(TextAttribute.RUN_DIRECTION, TextAttribute.RUN_DIRECTION_RTL);
        }

        LineBreakMeasurer measurer = new LineBreakMeasurer(attributedString.getIterator(), frc);
        float wrappingWidth = textRect.width;
        // One source line may produce several layouts. y moves down by the ascent before drawing
        // and by descent plus leading after, and is truncated to int each time.
        while (measurer.getPosition() < str.length()) {
          TextLayout layout = measurer.nextLayout(wrappingWidth);

          y = (int)(y + layout.getAscent());
          // Right-to-left layouts are right-aligned: a 60-pixel advance in a 96-pixel width starts
          // at dx 36.
          float dx = layout.isLeftToRight() ?
            0 :  (wrappingWidth - layout.getAdvance());
          layout.draw(g2, (float)x + dx, (float)y);
          y = (int)(y + (layout.getDescent() + layout.getLeading()));
        }
      }
      else {
        TextLayout layout = new TextLayout(str, noteFont, frc);

        float dx = 0;
        if (!PAnnotationUtilities.isLeftToRight()) {
          AttributedString attributedString = new AttributedString(str);
          attributedString.addAttribute(TextAttribute.FONT, noteFont);
          attributedString.addAttribute(TextAttribute.RUN_DIRECTION, TextAttribute.RUN_DIRECTION_RTL);
          layout = new TextLayout(attributedString.getIterator(), frc);
          // This right-aligns the line. A line wider than textRect gets a negative dx and is cut
          // at the left by the clip.
          dx = textRect.width - layout.getAdvance();
        }

        y = (int)(y + layout.getAscent());
        layout.draw(g2, (float)x + dx, (float)y);
        y = (int)(y + (layout.getDescent() + layout.getLeading()));
      }
    }

    if (getRotateWithImage()) {
      g2.rotate(-rot, drawRect.x, drawRect.y);
    }

    // Clip, color and transform are restored before super.draw, so the superclass draws in the
    // caller's state; resetting the transform also undoes the rotation.
    g2.setClip(oldClip);
    g2.setColor( oldColor );
    g2.setTransform( oldTransform );

    super.draw(g2);
  }

/***********************************************************************
* Method: drawOutline
* Purpose: draws the outline given a graphics context
* @param g2 the graphics object for the container
***********************************************************************/
  @Override
  public void drawOutline( Graphics2D g2 ) {
    Color oldColor = g2.getColor();

    Rectangle drawRect =  this.getAnnoDrawRect();

    Stroke  oldStroke = g2.getStroke();

    g2.setColor( Color.black );

    g2.setStroke(this.getOutlineStroke());

    Rectangle2D.Float rect = new Rectangle2D.Float(drawRect.x, drawRect.y,
	    drawRect.width, drawRect.height);

    g2.draw( rect );

    g2.setStroke(oldStroke);
    g2.setColor( oldColor );

    super.drawOutline(g2);
  }

/***********************************************************************
* Method: getAnnotationPropertiesPanel
* Purpose: Gets the CMBPropertiesPanel with this annotation
* @return  a CMBPropertiesPanel
***********************************************************************/
  @Override
  public CMBPropertiesPanel getAnnotationPropertiesPanel() {
    // The panel and its property list are built once per instance. propList holds name and
    // sample-value pairs, and clone clears the panel so a copy builds its own.
    if (this.annotationPropertiesPanel == null) {
      if (this.propList == null) {
        this.propList = new Vector();
      }
      this.propList.addElement( "Annotation.borderTextColor" );
      this.propList.addElement( Color.white );
      this.propList.addElement( "Annotation.borderWidth" );
      // These are the same 1..100 bounds used when the stored default width is loaded.
      this.propList.addElement( new Integer[] {new Integer(1), new Integer(100)});
      this.propList.addElement( "Annotation.fillColor" );
      this.propList.addElement( Color.white );
      this.propList.addElement( "Annotation.font" );
      this.propList.addElement(  new Font(null) );
      this.propList.addElement( "Annotation.transparent" );
      this.propList.addElement( new Boolean(true) );
      this.propList.addElement( "Annotation.wordWrap");
      this.propList.addElement( new Boolean(true));
      annotationPropertiesPanel = new CMBPropertiesPanel(this, propList);
    }
    return annotationPropertiesPanel;
  }

/***********************************************************************
* Method: getPropertiesPanel
* Purpose: Gets the properties panel for this panel
* @return the properties panel
***********************************************************************/

  @Override
  public JPanel getPropertiesPanel() {
    this.getAnnotationPropertiesPanel().setAnnotation(this);
    return this.annotationPropertiesPanel.getPanel();
  }

/***********************************************************************
* Method: handlePropertyChange
* Purpose: Handle the change in a property
* @param String propName
* @param JComponent comp
* @param int prop
* @see com.ibm.mm.viewer.annotation.CMBAnnotationPropertyPanelInterface
***********************************************************************/
  @Override
  public void handlePropertyChange(String propName,JComponent comp, int prop) {
    // The codes are handled below as: 101 component to note, 102 note to component, 103 note to
    // default, 104 default to note, 105 default to component, 106 component to default. Code 106
    // also sets the static isDefaultSet for all notes.
    if (prop == UPDATE_DEFAULTS_WITH_GUI) {
      isDefaultSet = true;
    }
    // Each branch casts comp. Border width needs a PNumericField and the check-box properties need
    // a JCheckBox; any other component type registered under the name throws ClassCastException.
    // Names with no branch are ignored.
    if (propName.equals( "Annotation.borderTextColor" )) {
      switch (prop) {
        case  UPDATE_ANN_WITH_GUI :
                this.setBorderColor(comp.getBackground());
                break;
        case  UPDATE_GUI_WITH_ANN :
                comp.setBackground(this.getBorderColor());
                break;
        case  UPDATE_DEFAULTS_WITH_ANN :
                defaultBorderColor = this.getBorderColor();
                break;
        case  UPDATE_ANN_WITH_DEFAULTS :
                this.setBorderColor(defaultBorderColor);
                break;
        case  UPDATE_GUI_WITH_DEFAULTS :
                comp.setBackground(defaultBorderColor);
                break;
        case  UPDATE_DEFAULTS_WITH_GUI :
                defaultBorderColor = comp.getBackground();
                break;
      }
    }
    else if (propName.equals( "Annotation.borderWidth" ) ) {
      switch (prop) {
        case  UPDATE_ANN_WITH_GUI :
                this.setBorderWidth(((PNumericField)comp).getValue());
                break;
        case  UPDATE_GUI_WITH_ANN :
                ((PNumericField)comp).setValue(getBorderWidth());
                break;
        case  UPDATE_DEFAULTS_WITH_ANN :
                defaultWidth = this.getBorderWidth();
                break;
        case  UPDATE_ANN_WITH_DEFAULTS :
                this.setBorderWidth(defaultWidth);
                break;
        case  UPDATE_GUI_WITH_DEFAULTS :
                ((PNumericField)comp).setValue(defaultWidth);
                break;
        case  UPDATE_DEFAULTS_WITH_GUI :
                defaultWidth = ((PNumericField)comp).getValue();
                break;
      }
    }
    else if (propName.equals( "Annotation.fillColor" )) {
       switch (prop) {
         case  UPDATE_ANN_WITH_GUI :
                this.setFillColor(comp.getBackground());
                break;
         case  UPDATE_GUI_WITH_ANN :
                comp.setBackground(this.getFillColor());
                break;
         case  UPDATE_DEFAULTS_WITH_ANN :
                defaultFillColor = this.getFillColor();
                break;
         case  UPDATE_ANN_WITH_DEFAULTS :
                this.setFillColor(defaultFillColor);
                break;
         case  UPDATE_GUI_WITH_DEFAULTS :
                comp.setBackground(defaultFillColor);
                break;
         case  UPDATE_DEFAULTS_WITH_GUI :
                defaultFillColor = comp.getBackground();
       }
    }
    else if (propName.equals( "Annotation.visibleWhileDragging" )) {
      switch (prop) {
        case  UPDATE_ANN_WITH_GUI :
                this.setVisibleWhileDragging( ((JCheckBox)comp).isSelected());
                break;
        case  UPDATE_GUI_WITH_ANN :
                ((JCheckBox)comp).setSelected(this.getVisibleWhileDragging());;
                break;
        case  UPDATE_DEFAULTS_WITH_ANN :
                defaultVWD = this.getVisibleWhileDragging();
                break;
        case  UPDATE_ANN_WITH_DEFAULTS :
                this.setVisibleWhileDragging(defaultVWD);
                break;
        case  UPDATE_GUI_WITH_DEFAULTS :
                ((JCheckBox)comp).setSelected(defaultVWD);
                break;
        case  UPDATE_DEFAULTS_WITH_GUI :
                defaultVWD = ((JCheckBox)comp).isSelected();
        }
    }
    else if (propName.equals( "Annotation.transparent" )) {
      switch (prop) {
        case  UPDATE_ANN_WITH_GUI :
                this.setTransparent( ((JCheckBox)comp).isSelected());
                break;
        case  UPDATE_GUI_WITH_ANN :
                ((JCheckBox)comp).setSelected(this.getTransparent());;
                break;
        case  UPDATE_DEFAULTS_WITH_ANN :
                defaultTransparent = this.getTransparent();
                break;
        case  UPDATE_ANN_WITH_DEFAULTS :
                this.setTransparent(defaultTransparent);
                break;
        case  UPDATE_GUI_WITH_DEFAULTS :
                ((JCheckBox)comp).setSelected(defaultTransparent);
                break;
        case  UPDATE_DEFAULTS_WITH_GUI :
                defaultTransparent = ((JCheckBox)comp).isSelected();
        }
    }
    else if (propName.equals( "Annotation.font" )) {
      switch (prop) {
        case  UPDATE_ANN_WITH_GUI :
                this.setFont(comp.getFont());
                break;
        case  UPDATE_GUI_WITH_ANN :
                comp.setFont(this.getFont());;
                break;
        case  UPDATE_DEFAULTS_WITH_ANN :
                defaultFont = this.getFont();
                break;
        case  UPDATE_ANN_WITH_DEFAULTS :
                this.setFont(defaultFont);
                break;
        case  UPDATE_GUI_WITH_DEFAULTS :
               comp.setFont(defaultFont);
                break;
        case  UPDATE_DEFAULTS_WITH_GUI :
                defaultFont = comp.getFont();
        }
    }
    else if (propName.equals( "Annotation.wordWrap" )) {
      switch (prop) {
        case  UPDATE_ANN_WITH_GUI :
                this.setWordWrap( ((JCheckBox)comp).isSelected());
                break;
        case  UPDATE_GUI_WITH_ANN :
                ((JCheckBox)comp).setSelected(this.getWordWrap());;
                break;
        case  UPDATE_DEFAULTS_WITH_ANN :
                defaultWordWrap = this.getWordWrap();
                break;
        case  UPDATE_ANN_WITH_DEFAULTS :
                this.setWordWrap(defaultWordWrap);
                break;
        case  UPDATE_GUI_WITH_DEFAULTS :
                ((JCheckBox)comp).setSelected(defaultWordWrap);
                break;
        case  UPDATE_DEFAULTS_WITH_GUI :
                defaultWordWrap = ((JCheckBox)comp).isSelected();
        }
    }
  }

/***********************************************************************
* Method: updateValues
* Purpose: Update the values to reflect changes
* @param int prop
* @see com.ibm.mm.viewer.annotation.CMBAnnotationPropertyPanelInterface
***********************************************************************/
  @Override
  public void updateValues(int prop) {
    // With no registered components this returns without calling super.updateValues.
    if (compTable.isEmpty()) {
       return;
    }
    else {
      Enumeration props = compTable.keys();
      while(props.hasMoreElements() ) {
        String propName = (String) props.nextElement();
        // Hashtable enumeration order is unspecified, so no property may depend on another being
        // handled first.
        JComponent comp = (JComponent)compTable.get(propName);
        handlePropertyChange(propName, comp, prop);
      }
    }
    super.updateValues(prop);
  }

/***********************************************************************
* Method: updatePropertiesFrom
* Purpose: Update the purpertied of this object by overwriting the base
*    values with the passed in values.
* @param annotation new values to be used by this object
***********************************************************************/
  @Override
  public void updatePropertiesFrom(CMBPageAnnotation annotation) {
    // annotation must be a CMBNoteAnnotation, or the casts throw ClassCastException. The text goes
    // through setText, so separators are normalized and empty text becomes a single space.
    this.setFont( annotation.getFont());
    this.setText( ((CMBNoteAnnotation)annotation).getText() );
    this.setWordWrap( ((CMBNoteAnnotation)annotation).getWordWrap());
    super.updatePropertiesFrom(annotation);
  }

/***********************************************************************
* Method: addPropertyComponent
* Purpose: Store a component under a point in the property list
* @param propertyName the name of the properties to be stored.
* @param component the component to be stored
***********************************************************************/

  @Override
  public void addPropertyComponent(String propertyName, JComponent component) {
    // A later put under the same name replaces the earlier component.
    compTable.put(propertyName, component);
  }

/***********************************************************************
* Method: canBePermanentlyRotated
* Purpose: Indicates whether this shape supports permanent rotations
* @return false (annotation does not support perm rotations)
***********************************************************************/

  @Override
  protected boolean canBePermanentlyRotated() {
    return false;
  }

/***********************************************************************
* Method: getWordWrap
* Purpose: Returns the current word-wrap state.
***********************************************************************/
  public boolean getWordWrap() {
    return wordWrap;
  }

/***********************************************************************
* Method: setWordWrap
* Purpose: Sets the word-wrap state.
***********************************************************************/
  public void setWordWrap(boolean wrap) {
    // Unlike setFont, this does not check canUpdate, so it takes effect even while updates are
    // blocked.
    this.firePropertiesWillChangeEvent();
    this.wordWrap = wrap;
    this.firePropertiesChangeEvent();
  }

/***********************************************************************
* Method: dispose
* Purpose: Indicates that the resources used by this object are no longer
*    required and should be disposed or made available. After the resources
*    are disposed or made available, the object and any of its resources should
*    not be used.
***********************************************************************/

  @Override
  public void dispose() {
    // After dispose, getText returns null. Because lines and noteFont are null, the note must not
    // be drawn or cloned again.
    if (lines != null) {
      lines.clear();
      lines = null;
    }

    noteFont = null;
    annotationPropertiesPanel = null;

    super.dispose();
  }

/***********************************************************************
 * Method: clone
 * This object supports cloning.
 * @return A copy of this object.
 ***********************************************************************/
  @Override
  public Object clone() {
    int size;
    // The copy gets fresh property state, so it never shares the panel or registered components
    // with the original.
    CMBNoteAnnotation copy = (CMBNoteAnnotation)super.clone();

    copy.annotationPropertiesPanel = null;

    copy.propList = new Vector();
    copy.compTable = new Hashtable();
    // The copied font keeps only the name, style and integer point size; other attributes of the
    // original font are not carried over.
    copy.noteFont = new Font(noteFont.getName(), noteFont.getStyle(), noteFont.getSize());
    // A new Vector means edits to the copy's text do not change the original.
    copy.lines = new Vector();
    size = lines.size();
    for (int i=0; i < size; i++) {
      copy.lines.addElement (new String((String)(lines.elementAt(i))));
    }

    return copy;
  }

  /***********************************************************************
   * Method: toString
   * Purpose: Gets the string representation of this object
   * @return a String containing the string representation of this object
   ***********************************************************************/
  @Override
  public String toString() {
    return new String("[Annotation:" + this.getName() + " ," +
                      "page:" + this.getPageNumber() + " ," +
                      "note:" + this.getText() + " ," +
                      "font:" + this.getFont() + " ," +
                      "drawRect:" + this.getAnnoDrawRect() + " ," +
                      "fillColor:" + this.getFillColor() + " ," +
                      "borderColor:" + this.getBorderColor() + "]");
  }

  /***************************************************************************
   *  Method:        getDefaultAnnotationProperties
   *  Purpose:       Stores the default note properties
   *  @param         props  The object used to persist the default annotation
   *                 properties for this annotation type
   *
   ***************************************************************************/
  static void getDefaultAnnotationProperties(Properties props) {
    // These keys must match the ones read in setDefaultAnnotationProperties.
    PAnnotationUtilities.setColorProperty( "Note.borderColor", props, defaultBorderColor);
    PAnnotationUtilities.setColorProperty( "Note.fillColor", props, defaultFillColor);
    PAnnotationUtilities.setFontProperty( "Note.font", props, defaultFont);
    PAnnotationUtilities.setBooleanProperty( "Note.transparent", props, defaultTransparent);
    PAnnotationUtilities.setIntegerProperty( "Note.borderWidth", props, defaultWidth);
    PAnnotationUtilities.setBooleanProperty( "Note.wordWrap", props, defaultWordWrap);
  }

  /***************************************************************************
   *  Method:        setDefaultAnnotationProperties
   *  Purpose:       Loads the default note properties
   *  @param         props  The object used to persist the default annotation
   *                 properties for this annotation type
   *
   ***************************************************************************/
  static void setDefaultAnnotationProperties(Properties props) {
    defaultBorderColor = PAnnotationUtilities.getColorProperty( "Note.borderColor", props, DEFAULT_NOTE_BORDER_COLOR);
    defaultFillColor = PAnnotationUtilities.getColorProperty( "Note.fillColor", props, DEFAULT_NOTE_FILL_COLOR);
    defaultFont = PAnnotationUtilities.getFontProperty( "Note.font", props, DEFAULT_FONT);
    defaultTransparent =  PAnnotationUtilities.getBooleanProperty( "Note.transparent", props, DEFAULT_NOTE_TRANSPARENCY);
    // The stored width is read with the bounds 1 and 100, the range the properties panel offers.
    // The DEFAULT_ constants are passed as fallbacks for every key.
    defaultWidth =  PAnnotationUtilities.getIntegerProperty( "Note.borderWidth", props, DEFAULT_NOTE_WIDTH, 1, 100);
    defaultWordWrap = PAnnotationUtilities.getBooleanProperty( "Note.wordWrap", props, DEFAULT_WORD_WRAP);
  }

  //
  // Serialization methods
  //

  private void readObject( ObjectInputStream in )
    throws IOException, ClassNotFoundException {

    // The read order must match writeObject: text, font, then the word-wrap boolean. Neither
    // method calls defaultReadObject or defaultWriteObject, so for this class's own fields only
    // these three values travel in the stream. Constructors and field initializers of this class
    // do not run on deserialization, so lines starts out null and setText creates it.
    compTable = new Hashtable();
    setText((String)in.readObject());
    setFont ( (Font) in.readObject() );

    try {
      // A stream that ends before the boolean raises EOFException here. The note then takes the
      // current static defaultWordWrap rather than a stored value.
      setWordWrap(in.readBoolean());
    }
    catch (EOFException e) {
      // No word-wrap flag in the stream; fall back to the default.
      setWordWrap(defaultWordWrap);
    }
  }

  private void writeObject( ObjectOutputStream out )
    throws IOException {

    out.writeObject(this.getText());
    out.writeObject(this.getFont());
    out.writeBoolean(this.getWordWrap());
  }
}
