package com.ibm.ecm.cmis.app.util.mapping;

import java.text.SimpleDateFormat;

public class ISO8601Mapper implements PropertyMapper {
  private static ISO8601Mapper instance = new ISO8601Mapper();

  /**
   * @return Formatted date.
   * @param date
   * @category ISO 8601 formatter.
   */
  public static String format(Object date) {
    return (String) instance.mapValue(date);
  }

  /**
   * @return formatted date.
   * @param date
   * @category ISO 8601 formatter.
   */
  public Object	mapValue (Object date) {
    if (date == null) {
      return null;
    }
    // The unquoted Z writes the numeric zone offset, such as +0100, unlike DateMapper's literal Z.
    // A formatter is created per call.
    String format = "yyyy-MM-dd'T'HH:mm:ssZ";
    SimpleDateFormat formatter = new SimpleDateFormat(format);
    return formatter.format(date);
  }
}
