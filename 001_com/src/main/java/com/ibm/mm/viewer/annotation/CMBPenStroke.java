package com.ibm.mm.viewer.annotation;

import java.awt.Point;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * This class represents the geometry of a pen stroke, defined by two endpoints.
 * It is used to represent pen strokes within a CMBPenAnnotation object.
 * <p>
 * 
 * @see CMBPenAnnotation
 * 
 */

public class CMBPenStroke implements Serializable, Cloneable {

  private static final String copyright =
      "Licensed Materials - Property of ExampleCo\n"
          + "ExampleCo DB2 Content Manager Enterprise Edition V8 (program number 5724-B19)\n"
          + "(c ) Copyright ExampleCo  1998, 2004.  All Rights Reserved.\n"
          + "US Government Users Restricted Rights -\n"
          + "Use, duplication or disclosure restricted by GSA ADP Schedule\n"
          + "Contract with ExampleCo\n";

  /**
   * Required for Java Serialization. The serialVersionUID should NOT be changed or the object will
   * no longer be able to be deserialized.
   * 
   * @serial
   */
  static final long serialVersionUID = 1L;

  /** The start point of the stroke, in raw document coordinates */
  public Point from;

  /** The end point of the stroke, in raw document coordinates */
  public Point to;

  /**
   * Creates a new CMBPenStroke from a start and end point...
   * 
   * @param f java.awt.Point start point (raw doc coordinates)
   * @param t java.awt.Point end point (raw doc coordinates)
   */
  public CMBPenStroke(Point f, Point t) {

    // copy the points so the caller's objects are not shared
    from = new Point(f);
    // A null argument throws NullPointerException from the Point copy constructor.
    to = new Point(t);
  }

  /** Defines custom deserialization. */
  private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {

    // The order must match writeObject: four ints in the order from.x, from.y, to.x, to.y.
    from = new Point();
    from.x = stream.readInt();
    from.y = stream.readInt();
    to = new Point();
    to.x = stream.readInt();
    to.y = stream.readInt();
  }

  /** Defines custom serialization. */
  private void writeObject(ObjectOutputStream stream) throws IOException {

    stream.writeInt(from.x);
    stream.writeInt(from.y);
    stream.writeInt(to.x);
    stream.writeInt(to.y);
  }

  /**
   * Clones an object of CMBPenStroke.
   * 
   * @return Object the cloned object.
   */

  public Object clone() {

    try {
      CMBPenStroke s = (CMBPenStroke) super.clone();
      // Copying the Points keeps in-place edits on the clone from reaching the original.
      s.from = (Point) from.clone();
      s.to = (Point) to.clone();
      return (s);
    }
    catch (CloneNotSupportedException e) {
      // This is unreachable, because the class implements Cloneable.
      return null;
    }
  }
}
