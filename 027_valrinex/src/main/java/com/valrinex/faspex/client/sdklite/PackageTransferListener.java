package com.valrinex.faspex.client.sdklite;

import com.valrinex.faspex.client.sdklite.data.ErrorInfo;
import com.valrinex.faspex.client.sdklite.data.TransferSessionInfo;
import com.valrinex.faspmanager.TransferEvent;

/**
 * Callback interface for monitoring upload and download status
 */

public interface PackageTransferListener {

    /**
     * Fired during progress events
     */
    void onTransferEvent(TransferEvent te, TransferSessionInfo tsi);

    /**
     * Fired during errors
     */
    void onError(ErrorInfo error);

    /**
     * Fired successful upon transfer completion
     */
    void onDone();

}
