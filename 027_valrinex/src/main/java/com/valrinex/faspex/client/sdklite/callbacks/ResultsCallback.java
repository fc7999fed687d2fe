/*
 * Callback pair for API requests: onResults gets an untyped map, and onError gets an ErrorInfo.
 */
package com.valrinex.faspex.client.sdklite.callbacks;

import com.valrinex.faspex.client.sdklite.data.ErrorInfo;

import java.util.Map;

/**
 * Returns results from API requests
 */
public interface ResultsCallback {

    void onResults(Map results);

    void onError(ErrorInfo errorInfo);

}
