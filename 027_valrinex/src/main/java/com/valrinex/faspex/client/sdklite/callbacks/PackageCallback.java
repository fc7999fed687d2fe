package com.valrinex.faspex.client.sdklite.callbacks;

import com.valrinex.faspex.client.sdklite.data.ErrorInfo;
import com.valrinex.faspex.client.sdklite.data.FaspexPackage;

/**
 * Returns a FaspexPackage object to requests that download a package
 */
public interface PackageCallback {

    /**
     * Receives the resulting package; failures go to onError instead.
     */
    void onPackage(FaspexPackage thePackage);

    void onError(ErrorInfo errorInfo);
}
