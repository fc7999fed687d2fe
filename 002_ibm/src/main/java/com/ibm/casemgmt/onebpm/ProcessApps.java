package com.ibm.casemgmt.onebpm;

/**
 * The process application lists the details of the Process Application.
 */
public final class ProcessApps
{
}
