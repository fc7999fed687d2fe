package com.ibm.ecm.integration.common.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Class to manipulate property files while retaining comments, spacing and properties sequence.
 */
public class PropertyFile { 
  /**
   * props holds the values, and lines holds the layout. An empty entry is a blank line, an entry
   * starting with # or ! is a comment, and any other entry is a key whose value store looks up in
   * props.
   */
  private Properties props;
  private ArrayList<String> lines;

  public PropertyFile(){
    props = new Properties();
    lines = new ArrayList<String>();
  }

  /**
     * Reads "key = value" lines from the input stream using the platform
     * default character encoding, keeping blank lines, comment lines and
     * the properties sequence. Lines that are neither blank, comments nor
     * contain "=" after the first character are dropped.
     * <p> 
     * The specified stream is closed when this method returns.
     *
     * @param      in   the input stream.
     * @exception  IOException  if an error occurred when reading from the
     *               input stream.
     */
  public void load(InputStream in) throws IOException
  {
        // Uses the platform default charset. Escapes, line continuations and ':' separators are
        // not handled the way Properties.load handles them.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        if (reader == null)
            return;
    
        props = new Properties();
        String line = "";
        int index = 0;
        String propName = "";
        String propValue = "";
        lines = new ArrayList<String>();
        while ((line = reader.readLine()) != null) {
      
        if (line.length() == 0 || line.trim().length() == 0) { //a blank line
            lines.add("");
        }
        else if (line.substring(0, 1).equals("#") || line.substring(0, 1).equals("!")) { //comment line
            lines.add(line);
        }
        else {
            int pos1;
            // A line without "=", or with "=" as its first character, is dropped. Only the first
            // "=" splits, so "a=b=c" gives key "a" and value "b=c".
            if ((pos1 = line.indexOf("=")) > 0) {
                propName = line.substring(0, pos1).trim();
                propValue = line.substring(pos1 + 1).trim();
                // A duplicate key keeps both lines while the last value wins, so store writes that
                // last value twice.
                lines.add(propName);
                props.setProperty(propName, propValue);
            }
        }
        index++;
      
        } // end while

        // Closing the reader also closes the stream passed in.
        reader.close();
        reader = null;
  }
    
  /**
     * Loads properties from the input file
     * into a Properties object while preserving comments and 
     * properties sequence, in 
     * preparation for manipulation of the file and resaving.  Note that 
     * {@link PropertyFile#store} can be used to resave the modified properties and properties file.
     * 
     * @param fileName
     * @throws IOException
     */
      public void loadFromFile(String fileName) throws IOException
      {
        FileInputStream inStream = new FileInputStream(fileName);
        load(inStream);
        // load has already closed the stream; closing a FileInputStream again has no effect.
        inStream.close();
        inStream = null;
      }
    
  /** 
     * Resaves the property file.
     * Note: this method does not encrypt passwords; passwords must be handled before this method is invoked.
     * @param out the output stream to write the property file
     * @throws IOException
     */
        public void store( OutputStream out ) throws IOException
  {
        // Uses the platform default charset, and closing the writer also closes out.
        BufferedWriter writer = new BufferedWriter( new OutputStreamWriter(out));
        if( writer == null )
            return;
        String line = "";
        String propValue = "";

        for (int i = 0; i < lines.size(); i++) {
            line = lines.get(i);
      // This test must match the one in load, or blank and comment lines would be written back as
      // keys.
      if (line.length() == 0) {
        writer.newLine();
      }
      else if (line.substring(0, 1).equals("#") || line.substring(0, 1).equals("!")) {//comment line
        writer.write(line, 0, line.length());
        writer.newLine();
      }
      else {
        // A key with no value in props is written as "key = null".
        propValue = props.getProperty(line);
        line += " = " + propValue;
        writer.write(line, 0, line.length());
        writer.newLine();
      }
        }
        
        writer.close();
        writer = null;
  }
    
  /** 
     * Modifies an existing property, or adds a new property.
     * @param key the property key of the property to be added or modified.
     * @param value the value of the property.
     */
  public void setProperty(String key, String value){
    // A new key also gets a line, so store writes it.
    props.setProperty(key, value);
    if (!lines.contains(key)) {
        lines.add(key);
    }
  }
  
    /** 
     * Adds a new property preceded by a comment line. Does nothing if the
     * key or the value is null.
     * 
     * @param key the property key of the property to be added or modified.
     * @param value the value of the property.
     * @param comment comment line for the property
     */
  public void addProperty(String key, String value, String comment){
    if (key == null || value == null) 
        return;
    // For a key that already has a line, a second line is added, and both are written with the new
    // value.
    props.put(key, value);
    if (comment == null) {
        comment = "# Property " + key;
    }
    else if (comment.length() > 0 && !comment.startsWith("#") && !comment.startsWith("!")) {
        comment = "# " + comment;
    }
    // A comment without a leading # or ! is given a "# " prefix so store keeps it as a comment.
    lines.add(comment);
    lines.add(key);
  }

    /** 
     * Removes a property and its line in the properties file.
     * @param key the property key of the property to be removed.
     */
  public void removeProperty(String key){
    if (key == null) 
        return;
    props.remove(key);
    // Only the first line holding this key is removed.
    int index = lines.indexOf(key);
    if (index != -1) {
        lines.remove(index);
    }
  }
      /**
     * Retrieves property value from Properties object.
     *
     * @see  java.util.Properties
     */
  public String getProperty(String key){
    return props.getProperty(key);
  }

  /**
     * Retrieves Properties object from PropertiesFile object.
     */
  public Properties getAllProperties(){
    return props;
  }

  /**
     * Replaces oldName with newName in the property file.
     */
  public void renameProperty(String oldName, String newName) {
    // Only the first matching line is renamed. If oldName has no line, newName is not written by
    // store.
    int index = lines.indexOf(oldName);
    if (index != -1) {
        lines.set(index, newName);
    }
    String propValue = props.getProperty(oldName);
    if (propValue != null) {
        props.remove(oldName);
        props.setProperty(newName, propValue);
    }
  }

  /** 
     * Appends a blank line.
     */
  public void addBlankLine() {
    lines.add("");
  }

  /** 
     * Adds a comment line to the property file.
     * @param commentLine the comment line to be added to the file.
     */
  public void addCommentLine(String commentLine) {
      // The "# " prefix keeps this line classified as a comment when the file is stored.
      lines.add("# " + commentLine);
  }
  
  /** 
     * Adds a new property to the file even if the property already exists 
     * in the file.  However, the new property overwrites the old property 
     * in the property file.
     * @param key the property key of the property to be added or modified.
     * @param value the value of the property.
     */
  public void addProperty(String key, String value){
    if (key == null || value == null) 
        return;
    props.put(key, value);
    lines.add(key);
  }

    /**
     * Dumps the content of PropertyFile object to a string.
     */
  public String toString(String delimiter) {
    StringBuffer sBuf = new StringBuffer();      
    if (props != null) {
        // Keys come in hash order, not in file order.
        Enumeration<?> propNames = props.propertyNames();
        String propName = "";
        String propValue = "";
        while (propNames.hasMoreElements()) {
            propName = (String)propNames.nextElement();
            sBuf.append(propName).append(" = ");
            if (isPasswordProperty(propName)) {
                sBuf.append("********");
            }
            else {
                propValue = props.getProperty(propName);
                sBuf.append(propValue);
            }
            sBuf.append(delimiter);
        }
    } else {
        sBuf.append("The PropertyFile object is not initialized!");
    }
    return sBuf.toString();
  }
    
    public static boolean isPasswordProperty(String propName)
    {
    	// Matching is a case-insensitive substring test, so "userPW", "db.password" and
    	// "proxyPassword" are masked.
    	String name = propName.toLowerCase();
    	if ((name.indexOf("password") < 0) && 
          (name.indexOf("passwd") < 0) &&
          (name.indexOf("pw") < 0)) {
              return false;
        }
    	return true;
    }

  /**
     * Dumps the content of PropertyFile object to a string,
     * with each key and value pair separated by a line break.
     */
  @Override
  public String toString() {
    return toString("\n");
  }
}
