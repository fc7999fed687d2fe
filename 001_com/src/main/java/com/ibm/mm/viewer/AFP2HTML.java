package com.ibm.mm.viewer;

/**
 * This class provides access to the AFP2HTML converter.
 * 
 */
class AFP2HTML
{
  /**
   * Status codes for callers of this converter; the methods shown here return byte arrays and -1
   * rather than these values.
   */
  public static final int AFP2HTML_SUCCESS = 0;
  public static final int AFP2HTML_FAILED  = -1;

  /**
   * This lock is static, so one lock serves every instance. The explicit-parameter getHTML/getGif
   * and getNumberOfPages(byte[]) make their native call inside it.
   */
  public static Object dllLock=new Object();

  public boolean gifConversionFlag;
  private boolean dllLoaded;
  public int pageNumberToConvert;
  public int numberOfPages;
  public int rotationValue;
  public String imgRefString;
  public float scaleValue;
  private byte[] AFPcontent;
  private byte[] htmlcontent;
  private byte[] gifcontent;

  /**
   * If the library fails to load, the instance is still built with defaults and isConverterReady()
   * returns false. Calling a native method after that throws UnsatisfiedLinkError.
   */
  public AFP2HTML() {
    try {
      System.loadLibrary("AFP2HTML");
      dllLoaded = true;
    }
    catch (Error e) {
      System.out.println("Failed to load AFP2HTML.dll");
      System.out.println("Please verify that PATH environment variable is correct.");
      System.out.println("Converter is disabled, program should be stopped now.");
      dllLoaded = false;
    }
    gifConversionFlag = true;
    pageNumberToConvert = 1;
    numberOfPages = -1; // means 'not determined yet'
    rotationValue = 0;
    imgRefString = new String("");
    scaleValue = 1;
    htmlcontent = null;
    gifcontent = null;
  }

  //
  // Test if the native DLL is loaded
  //
  public boolean isConverterReady() {
    return dllLoaded;
  }

  //
  // Get HTML content for currently set AFP content
  //
  public byte[] getHTML() {
    if (AFPcontent != null)
      return getHTML(AFPcontent, createParameterList());

    return null;
  }

  //
  // Get HTML content for given AFP byte[]
  //
  public byte[] getHTML(byte[] afpContent) {
    if (afpContent != null)
      return getHTML(afpContent, createParameterList());

    return null;
  }

  public byte[] getHTML(byte[] afpContent, boolean gifConversionFlag,
                        int pageNumberToConvert, int rotationValue,
			String imgRefString, float scaleValue)
  {

    synchronized (dllLock) {
      if (afpContent != null)
	return getHTML(afpContent, createParameterList(gifConversionFlag,
                                                       pageNumberToConvert,
                                                       rotationValue,
						       imgRefString,
                                                       scaleValue));
	return null;
    }
  }

  public byte[] getGif(byte[] afpContent, boolean gifConversionFlag,
                       int pageNumberToConvert, int rotationValue,
                       String imgRefString, float scaleValue) {
    synchronized (dllLock) {
      if (afpContent != null)
        return getGif(afpContent, createParameterList(gifConversionFlag,
                                                      pageNumberToConvert,
                                                      rotationValue,
                                                      imgRefString,
                                                      scaleValue));
	return null;
    }
  }

  //
  // Get GIF content for currently set AFP content
  //
  public byte[] getGif() {
    if (AFPcontent != null)
      return getGif(AFPcontent, createParameterList());

    return null;
  }

  //
  // Get GIF content for given AFP byte[]
  //
  public byte[] getGif(byte[] afpContent) {
    if (afpContent != null)
      return getGif(afpContent, createParameterList());

    return null;
  }

  //
  // Get number of pages of converted AFP content
  //
  public int getNumberOfPages() {
    if (AFPcontent != null) {
      // The count is cached for the current content. -1 means not counted yet, and setAFPContent
      // resets it. With no content set, -1 is returned and the native code is not called.
      if (numberOfPages == (-1))
	numberOfPages = getNumPages(AFPcontent);
      return numberOfPages;
    }
    return -1;
  }

  // document viewer: this method is also accessed concurrently
  // for threadsafe access to AFP2HTML.dll, the synchronized block
  // related to 'dllLock' must be completed first
  //
  // Get number of pages of converted AFP content
  //
  public int getNumberOfPages(final byte[] afpContent) {
    // Always asks the native code and never touches the cached numberOfPages, so it does not
    // disturb the content set with setAFPContent.
    synchronized (dllLock) {
      if (afpContent != null) 
	return getNumPages(afpContent);

      return -1;
    }  
  }

  //
  // Set the AFP content for the converter
  //
  public void setAFPContent(byte[] afpContent) {
    AFPcontent = afpContent;
    // The reset keeps the count of the previous content from being returned for the new one.
    numberOfPages = -1; // means 'not determined yet'
  }

  //
  // Get the AFP content from the converter
  //
  public byte[] getAFPContent() {
    return AFPcontent;
  }

  //
  // Creates the parameter string with given parameters
  //
  private String createParameterList(boolean gifConversionFlag,
                                     int pageNumberToConvert,
                                     int rotationValue,
                                     String imgRefString,
                                     float scaleValue) {
    // Each value goes on its own line between numbered tags. For example, page 2 at scale 1.5
    // gives "<2pageNumber2>2<2end2>\n" and "<5scaleValue5>1.5<5end5>\n". Booleans print as
    // true/false, and a float of 1 prints as "1.0". imgRefString is inserted with no escaping.
    String temp = new String("");
    temp = temp + "<1gifFlag1>" + gifConversionFlag + "<1end1>\n";
    temp = temp + "<2pageNumber2>" + pageNumberToConvert + "<2end2>\n";
    temp = temp + "<3rotationValue3>" + rotationValue + "<3end3>\n";
    temp = temp + "<4imgRef4>" + imgRefString + "<4end4>\n";
    temp = temp + "<5scaleValue5>" + scaleValue + "<5end5>\n";
    return temp;
  }

  //
  // Create parameter string with class defaults
  //
  private String createParameterList() {
    // Uses the same layout as the explicit overload but takes the instance fields. The two
    // builders must keep the same tags and order.
    String temp = new String("");
    temp = temp + "<1gifFlag1>" + gifConversionFlag + "<1end1>\n";
    temp = temp + "<2pageNumber2>" + pageNumberToConvert + "<2end2>\n";
    temp = temp + "<3rotationValue3>" + rotationValue + "<3end3>\n";
    temp = temp + "<4imgRef4>" + imgRefString + "<4end4>\n";
    temp = temp + "<5scaleValue5>" + scaleValue + "<5end5>\n";
    return temp;
  }

  //
  // Function to convert AFP content into HTML
  //
  private native byte[] getHTML(byte[] afpContent, String parameterList);

  //
  // Function to convert AFP content into GIF
  //
  private native byte[] getGif(byte[] afpContent, String parameterList);

  //
  // Function to get the number of pages
  //
  private native int getNumPages(byte[] afpContent);
}
