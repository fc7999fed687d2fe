/*
 * Maps between the five request modes and their external names, matching names without regard to
 * case on input and writing them in fixed camel case on output. fromString and the static toString
 * are inverses for all five values.
 */
package com.ibm.casemgmt.intgimpl.externdata;

public enum ExternalRequestMode {
   NEW_CASE, 
   EXISTING_CASE, 
   IN_PROGRESS_VALUES, 
   FINAL_NEW_CASE, 
   FINAL_EXISTING_CASE;

/**
 * Names are compared ignoring case, so "FINALNEWOBJECT" gives FINAL_NEW_CASE. An unknown name
 * throws IllegalArgumentException with that name as the message, and a null value throws
 * NullPointerException at the first comparison.
 */
public static ExternalRequestMode fromString(String value) {
    ExternalRequestMode requestMode;
    if (value.equalsIgnoreCase("initialExistingObject")) {
        requestMode = ExternalRequestMode.EXISTING_CASE;
    } else if (value.equalsIgnoreCase("inProgressChanges")) {
        requestMode = ExternalRequestMode.IN_PROGRESS_VALUES;
    } else if (value.equalsIgnoreCase("initialNewObject")) {
        requestMode = ExternalRequestMode.NEW_CASE;
    } else if (value.equalsIgnoreCase("finalExistingObject")) {
        requestMode = ExternalRequestMode.FINAL_EXISTING_CASE;
    } else {
        if (!(value.equalsIgnoreCase("finalNewObject"))) {
            throw new IllegalArgumentException(value);
        }

        requestMode = ExternalRequestMode.FINAL_NEW_CASE;
    }

    return requestMode;
}

/**
 * This overloads Enum.toString() rather than overriding it, so NEW_CASE.toString() still yields
 * "NEW_CASE". A null mode matches no branch and throws IllegalArgumentException.
 */
public static String toString(ExternalRequestMode mode) {
    String requestMode;
    if (mode == ExternalRequestMode.EXISTING_CASE) {
        requestMode = "initialExistingObject";
    } else if (mode == ExternalRequestMode.IN_PROGRESS_VALUES) {
        requestMode = "inProgressChanges";
    } else if (mode == ExternalRequestMode.NEW_CASE) {
        requestMode = "initialNewObject";
    } else if (mode == ExternalRequestMode.FINAL_EXISTING_CASE) {
        requestMode = "finalExistingObject";
    } else {
        if (mode != ExternalRequestMode.FINAL_NEW_CASE) throw new IllegalArgumentException();
        requestMode = "finalNewObject";
    }

    return requestMode;
}
}
