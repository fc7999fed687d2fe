/*
 * Provides a runnable class whose main method performs no work.
 */
package com.ibm.ecm;

public class Test {
	public static void main(String[] args){
	}
}
