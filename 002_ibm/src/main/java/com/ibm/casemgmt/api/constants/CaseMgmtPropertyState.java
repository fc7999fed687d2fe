/*
 * Lists four property states as plain constants, with no codes or lookup.
 */
package com.ibm.casemgmt.api.constants;

public enum CaseMgmtPropertyState {
   NO_VALUE,
   REFERENCE,
   UNSPECIFIED,
   VALUE
}
