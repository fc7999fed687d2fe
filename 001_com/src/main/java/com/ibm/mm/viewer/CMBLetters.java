package com.ibm.mm.viewer;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.swing.text.BadLocationException;
import javax.swing.text.Position;

/**
* Stores and manipulates a list of CMBLetter objects (representing characters)
* 
* @see CMBLetter
*/
public class CMBLetters {
   private static final String copyright = "Licensed Materials - Property of Acme\n"
         + "\ufffd Copyright Acme Co.  1998, 2006.  All Rights Reserved.\n"
         + "US Government Users Restricted Rights -\n"
         + "Use, duplication or disclosure restricted by GSA"
         + " ADP Schedule\nContract with Acme Company\n";

   /**
    * An array of CMBLetter objects
    * 
    */
   protected CMBLetter[] letters;

   /**
    * If the baseline is sufficiently different, then it is a new line
    * 
    */
   private static final int BASELINE_TOLERANCE = 6;

   boolean debug = false;

   /**
    * Constructor
    * 
    * @param letters
    *           a non-null list of CMBLetter objects
    */
   public CMBLetters(CMBLetter[] letters) {
      this.letters = letters;
      
      init();
      
   }

   private void init() {
      
      // debug is still false whenever init runs from the constructor, so this dump is skipped
      // there.
      if (this.debug) {
         FileOutputStream os = null;
         try {
            File f = File.createTempFile("cmbletters", "xml");
            os = new FileOutputStream(f);
            
            this.serializeAsXML(os);
            
         } catch (IOException e) {
            e.printStackTrace();
         } finally {
            if (os != null) {
               try {
                  os.close();
               } catch (IOException e) {
                  e.printStackTrace();
               }
            }            
         }
         
      }
      
      
   }
   
   

   /**
    * 
    * @param p
    * @return the index of the letter. returns -1 if point not in rectangle of
    *         any of the letters
    */
   int indexOf(Point p) {
      for (int i = 0; i < letters.length; i++) {
         // Unlike the biased overload, the first letter whose box holds the point wins.
         Rectangle r = getBounds(i);
         if (r.contains(p)) {
            return i;
         }
      }
      return -1;
   }

   /**
    * New indexOf method that takes into account the lines and whether the
    * letters are in the same line
    * 
    * @param p
    * @return the index of the letter
    */
   int indexOf(Point p, Point startPoint, Position.Bias direction) {
      
      int found = -1;

      // No break is taken, so when boxes overlap the last matching letter wins.
      for (int i = 0; i < letters.length; i++) {
         Rectangle r = getBounds(i);
         if (r.contains(p)) {
            found = i;
         }
      }
      if (found >= 0) {
         return found;
      }

      // From here on, letters must be non-empty; getBounds(0) throws on an empty array.
      Rectangle b1 = getBounds(0);
      Rectangle bn = getBounds(letters.length - 1);
      // Points above the first letter or below the last resolve by bias: an end index, or -1.
      if (direction == Position.Bias.Forward) {
         if (p.y < b1.getMinY()) {
            return -1;
         }
         if (p.y > bn.getMaxY()) {
            return letters.length - 1;
         }
      }

      if (direction == Position.Bias.Backward) {
         if (p.y < b1.getMinY()) {
            return 0;
         }
         if (p.y > bn.getMaxY()) {
            return -1;
         }

      }

      if (direction == Position.Bias.Forward) {
         return getIndexForward(p, startPoint);
      }
      return getIndexBackward(p, startPoint);

   }

   private int getIndexBackward(Point p, Point startPoint) {
      boolean foundBaseline = false;
      int i = 0;
      short baseline = -1;
      int baselineIndex = -1;

      /* Get baseline of first letter below point */
      while (i < letters.length && !foundBaseline) {
         CMBLetter l = get(i);
         if (l.getBaseline() > p.y) {
            foundBaseline = true;
            baselineIndex = i;
            baseline = l.getBaseline();
         }
         i++;
      }

      /* if this is the first letter of the first line */
      if (baselineIndex == 0) {
         CMBLetter l = get(baselineIndex);
         if (p.x < l.getLeft())
            return 0;
      }

      /* if point is below last baseline */
      if (baselineIndex == -1) {
         return letters.length - 1;
      }

      /* If we are on an upper line, then return */
      CMBLetter l = get(baselineIndex);
      // A point above that letter's top falls in the gap between lines. The result is -1 when that
      // line lies below the start point.
      if (p.y < l.getTop()) {
         /* If we are one line up from start line then return -1 */
         if (l.getBaseline() > startPoint.y)
            return -1;
         else
            return baselineIndex;
      }

      int j = baselineIndex + 1;
      if (j < letters.length) {
         baseline = get(j).getBaseline();
      }
      boolean done = false;

      /* We get here if x,y point is somewhere on the next line */
      while (j > -1 && j < letters.length && !done) {
         l = get(j);

         /* Have we gone past the relevant baseline? */
         if (!sameLine(l.getBaseline(), baseline))
            return j;
         /* If x is less than the beginning of the current char, then return */
         else if (p.x < (l.getLeft())) {
            /* unless this is the very first letter, then return 0 */
            if (j == 0) {
               return 0;
            } else {
               return j - 1;
            }
         } else if (p.x >= (l.getLeft()) && p.x <= (l.getLeft() + l.getWidth())) {
            return j;
         }
         j++;
        
      }
      return -1;

   }

   private int getIndexForward(Point p, Point startPoint) {
      boolean foundBaseline = false;
      int i = 0;
      short baseline = 0;
      int baselineIndex = 0;

      /* Get baseline of first letter below point */
      while (i < letters.length && !foundBaseline) {
         CMBLetter l = get(i);
         if (l.getBaseline() > p.y) {
            foundBaseline = true;
            baselineIndex = i;
            baseline = l.getBaseline();
         }
         i++;
      }

      /* If we are on an upper line, then return */
      CMBLetter l = get(baselineIndex);
      // A point in the gap above the found line selects the last letter of the line before it,
      // unless that line lies above the start point.
      if (p.y < l.getTop()) {
         if (baselineIndex == 0) {
            return -1;
         }
         l = get(baselineIndex - 1);
         if (l.getBaseline() < startPoint.y) {
            return -1;
         } else {
            return baselineIndex - 1;
         }
      }

      i = baselineIndex;
      boolean done = false;
      while (i > -1 && i < letters.length && !done) {
         l = get(i);

         /* Have we gone past the relevant baseline? */
         if (!sameLine(l.getBaseline(), baseline)) {
            // On reaching the next line, the previous letter counts only if the point is right of
            // its right edge; otherwise the scan goes on.
            if (i > 0) {
               CMBLetter prevLetter = get(i - 1);
               if (p.x > prevLetter.getLeft() + prevLetter.getWidth()) {
                  return (i - 1);
               }
            }
         } else if (p.x < (l.getLeft())) {
            return i - 1;
         } else if (p.x >= (l.getLeft()) && p.x <= (l.getLeft() + l.getWidth())) {
            return i;
         }
         i++;
      }

      /* Test edge case */
      l = get(letters.length - 1);
      if (sameLine(l.getBaseline(), baseline) && p.x > l.getLeft() + l.getWidth()) {
         return letters.length - 1;
      }

      return -1;

   }

   /**
    * 
    * @param index
    * @return a Rectangle that is the area of the letter at the given index
    */
   public Rectangle getBounds(int index) {
      CMBLetter l = get(index);

      /*
       * Some letters don't have baseline data or height data so just use the
       * top left. If the baseline is somewhere above the top of the letter
       * then at least the character highlighting should be consistent. In the
       * case of a lowercase letter (e.g. 'a'), the baseline can be the bottom.
       * If only the baseline and top information is available, then we base
       * the character height on the cap height
       */
      Rectangle r = null;
      // Letters with neither baseline nor cap height use their own top and height. Otherwise the
      // box is cap height tall and ends at the baseline, unless the baseline lies above the top.
      // Example: baseline 40 and cap height 12 give a box from y 28 to 40.
      if ((l.getBaseline() == 0) && (l.getCapheight() == 0))
         r = new Rectangle(l.getLeft(), l.getTop(), l.getWidth(), l.getHeight());
      else if (l.getBaseline() < l.getTop())
         r = new Rectangle(l.getLeft(), l.getTop(), l.getWidth(), l.getCapheight());
      else
         r = new Rectangle(l.getLeft(), l.getBaseline() - l.getCapheight(), l.getWidth(), l.getCapheight());

      return r;
   }

   private boolean sameLine(int baseline1, int baseline2) {
      // With tolerance 6, baselines 100 and 106 count as one line, but 100 and 107 do not.
      if (Math.abs(baseline1 - baseline2) <= BASELINE_TOLERANCE)
         return true;
      else
         return false;
   }

   CMBLetter get(int index) {
      return letters[index];
   }

   void disposeLetters() {
      // Once this runs, methods that read letters throw NullPointerException.
      if (letters != null) {
         letters = null;
      }
   }

   /**
    * Returns the CMBLetter[]
    * 
    * @return letters
    */
   public CMBLetter[] getLetters() {
      return letters;
   }

   public String getSelectedText(int dot, int mark) throws BadLocationException {
      int start = dot;
      int end = mark;
      if (mark < dot) {
         start = mark;
         end = dot;
      }
      // Both ends are inclusive, and the order of dot and mark does not matter: dot 5 and mark 2
      // give letters 2 to 5, which is four codes. Both must be valid indexes.
      int length = end - start + 1;
      StringBuffer s = new StringBuffer(length);
      for (int i = start; i < end + 1; i++) {
         CMBLetter letter = letters[i];
         s.append(letter.getCode());
      }

      return s.toString();
   }

   Polygon getPolygonBounds(int dot, int mark) {
      int start = dot;
      int end = mark;
      if (mark < dot) {
         start = mark;
         end = dot;
      }

      /*
       * - Since we're highlighting a rectangular region, we track it based on
       * the upper left corner and the lower right corner - Letters that span
       * multiple lines will produce a polygon
       */
      Rectangle r = getBounds(start);

      /*
       * Get the overall area of the characters selected to be highlighted
       * (rectangular)
       */
      for (int i = start; i <= end; i++) {
         r.add(getBounds(i));
      }

      Rectangle letter1R = getBounds(start);
      Rectangle letter2R = getBounds(end);

      int minX = (int) r.getMinX();
      int letter1MinX = (int) letter1R.getMinX();
      int letter2MaxX = (int) letter2R.getMaxX();
      int maxX = (int) r.getMaxX();

      int minY = (int) r.getMinY();
      int letter1MaxY = (int) letter1R.getMaxY();
      int letter2MinY = (int) letter2R.getMinY();
      int maxY = (int) r.getMaxY();

      // The outline has three bands. The top runs from the first letter to the right edge, the
      // middle spans the full width, and the bottom runs from the left edge to the last letter's
      // right side.
      Rectangle topR = new Rectangle(new Point(letter1MinX, minY));
      topR.add(maxX, letter1MaxY);
      Rectangle midR = new Rectangle(new Point(minX, letter1MaxY));
      midR.add(maxX, letter2MinY);
      Rectangle botR = new Rectangle(new Point(minX, letter2MinY));
      botR.add(letter2MaxX, maxY);
      int[] x = new int[9];
      int[] y = new int[9];

      /* Starting at the top, going clockwise */
      x[0] = letter1MinX;
      y[0] = minY;

      x[1] = maxX;
      y[1] = minY;

      x[2] = maxX;
      y[2] = letter2MinY;

      x[3] = letter2MaxX;
      y[3] = letter2MinY;

      x[4] = letter2MaxX;
      y[4] = maxY;

      x[5] = minX;
      y[5] = maxY;

      x[6] = minX;      
      y[6] = letter1MaxY;

      x[7] = letter1MinX;
      y[7] = letter1MaxY;

      // Point 8 repeats point 0, so the nine points close the outline.
      x[8] = letter1MinX;

      y[8] = minY;

      Polygon p = new Polygon(x, y, 9);
      return p;
   }

   protected void serializeAsXML(String filename) throws FileNotFoundException {
      FileOutputStream fstream = new FileOutputStream(filename);
      this.serializeAsXML(fstream);
   }

   protected void serializeAsXML(OutputStream os) {
      try {
         try {
            XMLEncoder ostream = new XMLEncoder(os);
            try {
               for (int i = 0; i < letters.length; i++) {
                  CMBLetter letter = letters[i];
                  ostream.writeObject(letter);
               }
               // The trailing null marks the end of the list; deserializeFromXML reads until it
               // meets a null, so both sides must keep this.
               ostream.writeObject(null);
               ostream.flush();
            } finally {
               ostream.close();
            }
         } finally {
            os.close();
         }
      } catch (Exception ex) {
      }
   }

   private static CMBLetters deserializeFromXML(String filename) throws FileNotFoundException {
      FileInputStream fstream = new FileInputStream(filename);
      return deserializeFromXML(fstream);
   }

   private static CMBLetters deserializeFromXML(InputStream is) {
      ArrayList<CMBLetter> list = new ArrayList<CMBLetter>();
      try {
         try {
            XMLDecoder instream = new XMLDecoder(is);
            try {
               Object object;
               // Any failure ends reading quietly, and the result holds only the letters read so
               // far, possibly none.
               while ((object = instream.readObject()) != null) {
                  list.add((CMBLetter) object);
               }
            } finally {
               instream.close();
            }
         } finally {
            is.close();
         }
      } catch (Exception ex) {
      }
      CMBLetters result = new CMBLetters(list.toArray(new CMBLetter[list.size()]));
      return result;
   }

   private void saveAsXML(String filename) {

      /* Save the structure of the letters to a file */
      try {
         File f = new File(filename);
         // An existing file is left untouched and nothing is written.
         if (!f.exists()) {
            f.createNewFile();
            serializeAsXML(filename);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

}
