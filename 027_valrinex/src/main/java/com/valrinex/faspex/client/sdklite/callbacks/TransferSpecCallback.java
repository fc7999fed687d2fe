package com.valrinex.faspex.client.sdklite.callbacks;

import com.valrinex.faspex.client.sdklite.data.ErrorInfo;

import java.util.Map;

/**
 * Returns a transfer spec to a transfer spec request that does not execute the transfer
 */
public interface TransferSpecCallback {

    /**
     * An error may arrive here as a string or via onError.
     */
    void onTransferSpec(Map transferSpecs, String errorMessage);

    void onError(ErrorInfo errorInfo);
}
