/*
 * Declares an empty public class with no fields or methods.
 */
package com.ibm.ecm.mediator.p8;

public class P8DynamicFolders {

}
