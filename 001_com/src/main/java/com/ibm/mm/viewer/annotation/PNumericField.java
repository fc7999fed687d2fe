/*
 * Provides an integer text field whose document refuses any edit that would leave the text outside
 * the range minValue to maxValue, showing a message dialog instead. Insertions must always produce
 * a valid number. Removals may leave the field empty or non-numeric. getValue returns minValue
 * whenever the text does not parse.
 */
package com.ibm.mm.viewer.annotation;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

class PNumericField extends JTextField
{
  private static final String copyright =
    "Licensed Materials - Property of Example Vendor\n" +
    "DB2 Content Manager " +
      "Enterprise Edition V8 (program number 5724-B19)\n" +
    "(c ) Copyright Example Vendor " +
    " 1998, 2004.  All Rights Reserved.\n" +
    "US Government Users Restricted Rights -\n" +
    "Use, duplication or disclosure restricted by GSA ADP Schedule\n" +
    "Contract with Example Vendor\n";

  /**
   * Default range is 1 to 100; the setters do not recheck text already in the field.
   */
  private int minValue = 1;
  private int maxValue = 100;

  public PNumericField()
  {
    super();
  }

  public PNumericField(int cols)
  {
    super(cols);
  }

  public void setMinValue(int min)
  {
    minValue = min;
  }

  public void setMaxValue(int max)
  {
    maxValue = max;
  }

  /**
   * An empty field, which removal allows, fails to parse and so reads as minValue.
   */
  public int getValue()
  {
    try
    {
      return Integer.parseInt(getText());
    }
    catch (NumberFormatException nfe)
    {
      return minValue;
    }
  }

  /**
   * setText removes the old text and then inserts the new. For example, setValue(500) with the
   * default range clears the field, refuses the insert with a range message, and leaves it empty.
   */
  public void setValue(int value)
  {
    setText(new Integer(value).toString());
  }

  protected Document createDefaultModel()
  {
    return new NumericDocument();
  }

  class NumericDocument extends PlainDocument
  {

    /**
     * Each insertion is checked on its own. For example, with the range 1 to 100 and text "5",
     * typing "0" gives "50", which is kept, while another "0" gives "500", which is refused. With
     * a minimum of 10, a first typed "1" is refused.
     */
    public void insertString(int offs, String str, AttributeSet attributes)
      throws BadLocationException
    {
      if (str == null)
      {
        return;
      }

      // Validate the text as it will read after the insertion.
      String currString = getText(getStartPosition().getOffset(), offs) + str
        + getText(offs, getLength() - offs);

      int value = minValue;

      try
      {
        // Text such as "5a", a lone "-", or digits beyond int range fails here and gets the
        // number-only message.
        value = Integer.parseInt(currString);
      }
      catch (NumberFormatException nfe)
      {
        JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
          PAnnotationUtilities.getMessage("Annotation.enterNumberOnlyMessage"));
        return;
      }

      if ((value >= minValue) && (value <= maxValue))
      {
        super.insertString(offs, str, attributes);
      }
      else
      {
        JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
          PAnnotationUtilities.getMessage("Annotation.numberOutOfRangeMessage",
          new Object[]{new Integer(minValue), new Integer(maxValue)}));
      }
    }

    public void remove(int offs, int len) throws BadLocationException
    {
      // Checks the text as it would read after the deletion. With the range 1 to 100, deleting "5"
      // from "50" leaves "0", which is refused.
      int originalLength = getLength();
      StringBuffer originalString = new StringBuffer(getText(0, originalLength));
      originalString.delete(offs, offs + len);
      String newString = originalString.toString();
      try
      {
        int value = Integer.parseInt(newString);
        if ((value < minValue) || (value > maxValue))
        {
          JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
            PAnnotationUtilities.getMessage("Annotation.numberOutOfRangeMessage",
            new Object[]{new Integer(minValue), new Integer(maxValue)}));
          return;
        }
      }
      catch (NumberFormatException nfe)
      {
      }
      super.remove(offs, len);
    }

  }
}
