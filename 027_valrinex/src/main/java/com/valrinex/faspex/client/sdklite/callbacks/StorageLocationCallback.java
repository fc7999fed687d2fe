package com.valrinex.faspex.client.sdklite.callbacks;

import com.valrinex.faspex.client.sdklite.data.ErrorInfo;
import com.valrinex.faspex.client.sdklite.data.StorageLocation;

import java.util.List;

/**
 * Returns a list of storage locations to a call to list them
 */
public interface StorageLocationCallback {

    /**
     * Receives the available storage locations; failures are reported through onError.
     */
    void onStorageLocations(List<StorageLocation> storageLocations);

    void onError(ErrorInfo errorInfo);

}
