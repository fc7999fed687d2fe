// Stand-in for the performance counter library (com.filenet.pch) as the project calls it: an in-process
// registry of containers, events, accumulators and meters that count and total what the project records.
package com.filenet.pch;

/** The kind of an event. */
public enum PCHeventClass {
	RPC, USER
}
