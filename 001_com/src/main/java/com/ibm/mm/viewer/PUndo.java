/*
 * Marker interface with no members; PUndoTask implements it.
 */
package com.ibm.mm.viewer;

interface PUndo {
}
