package com.ibm.mm.viewer;

import java.io.Serializable;

/**
 * Abstract holder for one character code together with its bounding box, baseline, cap height and
 * confidence; no setter checks its value.
 */
public abstract class CMBLetter implements Serializable 
{
	
	/**
	 * A fixed serialVersionUID keeps serialized letters readable after compatible class changes;
	 * change it only when the serialized form stops being compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Static fields are not serialized, so this text is not part of a serialized letter.
	 */
	private static final String copyright =
      "Licensed Materials - Property of Example Corp\n\ufffd Copyright Example Corp.  1998, 2006."
         + "  All Rights Reserved.\nUS Government Users Restricted Rights -"
         + "\nUse, duplication or disclosure restricted by GSA ADP Schedule"
         + "\nContract with Example Corporation\n";

	  // bounding
	  private short		left;
	  /**
	   * Positions and sizes are shorts limited to -32768..32767; an int cast to short wraps, for
	   * example 40000 becomes -25536.
	   */
	  private short		top;
	  private short		width;
	  private short		height;
	  // baseline
	  private short		baseline;
	  //confidence
	  private short		confidence;
	  //the actual character
	  private char		code = 0;
	  // capheight
	  private short		capheight;

	  public CMBLetter()
	  { }


	  /**
	  * Returns the left value of this CMBLetter.
	  *
	  * @return  short
	  */
	  public short getLeft(){
		  return this.left;
	  }

	  /**
	  * Sets the left value of this CMBLetter.
	  *
	  * @param  left The left value.
	  */
	  public void setLeft(short left){
		  this.left = left;
	  }

	  /**
	  * Returns the top value of this CMBLetter.
	  *
	  * @return  short
	  */
	  public short getTop(){
		  return this.top;
	  }

	  /**
	  * Sets the top value of this CMBLetter.
	  *
	  * @param  top The top value.
	  */
	  public void setTop(short top){
		  this.top = top;
	  }

	  /**
	  * Returns the width value of this CMBLetter.
	  *
	  * @return  short
	  */
	  public short getWidth(){
		  return this.width;
	  }

	  /**
	  * Sets the width value of this CMBLetter.
	  *
	  * @param  width The width value.
	  */
	  public void setWidth(short width){
		  this.width = width;
	  }

	  /**
	  * Returns the height value of this CMBLetter.
	  *
	  * @return short
	  */
	  public short getHeight(){
		  return this.height;
	  }

	  /**
	  * Sets the height value of this CMBLetter.
	  *
	  * @param  height The height value.
	  */
	  public void setHeight(short height){
		  this.height = height;
	  }

	  /**
	  * Returns the confidence value of this CMBLetter.
	  *
	  * @return  short
	  */
	  public short getConfidence(){
		  return this.confidence;
	  }

	  /**
	  * Sets the confidence value of this CMBLetter.
	  *
	  * @param  confidence The confidence value.
	  *  
	  */
	  public void setConfidence( short confidence){
		  this.confidence = confidence;
	  }

	  /**
	  * Returns the character code value of this CMBLetter.
	  *
	  * @return char
	  */
	  public char getCode(){
		  return this.code;
	  }

	  /**
	  * Sets the code value of this CMBLetter.
	  *
	  * @param code The character code.
	  */
	  public void setCode(char code) {
		  this.code = code;
	  }

	  /**
	  * Returns the baseline value of this CMBLetter.
	  *
	  * @return  short
	  */
	  public short getBaseline(){
		  return this.baseline;
	  }

	  /**
	  * Sets the baseline value of this CMBLetter.
	  *
	  * @param  baseline The baseline value.
	  */
	  public void setBaseline(short baseline){
		  this.baseline = baseline;
	  }

	  /**
	  * Returns the capheight value of this CMBLetter.
	  *
	  * @return  short
	  */
	  public short getCapheight(){
		  return this.capheight;
	  }

	  /**
	  * Sets the capheight value of this CMBLetter.
	  *
	  * @param capheight The capheight value.
	  */
	  public void setCapheight(short capheight){
		  this.capheight = capheight;
	  }

	  /**
	  * Returns a string representation of this CMBLetter.
	  *
	  * @return  String
	  */
	  @Override
	  public String toString(){
		  // Confidence is not part of this text.
		  return super.toString()
							+ " code: " + code
							+ " left: " + left
							+ " top: " + top
							+ " height: " + height
				+ " width: " + width
				+ " baseline: " + baseline 
				+ " cap height: " + capheight;
	  }
}
