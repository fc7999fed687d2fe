package com.ibm.mm.viewer;

/**
 * This interface is used to represent any task which is used by the redo function
 */
 interface PRedo {
	
}
