package com.valrinex.faspex.client.sdklite.callbacks;

import com.valrinex.faspex.client.sdklite.data.ErrorInfo;
import com.valrinex.faspex.client.sdklite.data.FaspexPackage;

import java.util.List;

/**
 * Returns a list of FaspexPackage objects to requests that list packages
 */
public interface PackagesCallback {

    /**
     * Receives the listed packages; failures are reported through onError.
     */
    void onPackages(List<FaspexPackage> packages);

    void onError(ErrorInfo errorInfo);
}
