/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.ibm.ecm.util.cmis;

public class CMISExceptionHandler extends Object
{

}
