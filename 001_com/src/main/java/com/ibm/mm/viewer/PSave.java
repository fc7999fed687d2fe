/*
 * Declares an empty package-private interface with no members.
 */
package com.ibm.mm.viewer;

interface PSave
{
}
