/*
 * Declares one contract: turn a context map into a string. Implementers decide how the map's
 * entries shape the output.
 */
package com.ibm.ecm.cmis.app.render.elements;

import java.util.Map;

public interface Element
{
   public final String COPYRIGHT =
      "Licensed Materials - Property of IBM 5724-R81, 5724-B19 (c) Copyright 2008, 2011 " +
      "IBM Corporation. U.S. Government Users Restricted Rights. Use, duplication or " +
      "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

   public String render(Map context);

}
