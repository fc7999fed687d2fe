/*
 * Builds a non-persistent order from the local side to a remote destination, and adds the chunk
 * size and faspmgr I/O options to the ascp command line. validate accepts every order.
 */
package com.valrinex.faspmanager;

import java.util.List;
import java.util.UUID;

/**
 * Transfer order streaming data from the local side to a remote destination.
 *
 */
public class StreamOrder extends TransferOrder {
	public StreamOrder(RemoteLocation destination, XferParams params) {
		super(new LocalLocation(), destination, params);
	}

	@Override
	protected List<AscpParameter> buildCommandLineParams(UUID xferId, int xferRetry) {
		getXferParams().persist = false;
		List<AscpParameter> params = super.buildCommandLineParams(xferId, xferRetry); 
		// Inserting at size() - 1 keeps the last parameter last: [a, b, c] becomes [a, b,
		// ChunkSize, FaspmgrIo, c].
		params.add(params.size() - 1, new AscpParameter(AscpOption.ChunkSize, getXferParams().chunkSize));
		params.add(params.size() - 1, new AscpParameter(AscpOption.FaspmgrIo));
		return params;
	}

	@Override
	public void validate() throws ValidationException {
	}
}
