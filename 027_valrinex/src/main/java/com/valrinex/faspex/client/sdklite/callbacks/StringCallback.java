package com.valrinex.faspex.client.sdklite.callbacks;

import com.valrinex.faspex.client.sdklite.data.ErrorInfo;

/**
 * Returns a string result to a request
 */
public interface StringCallback {

    /**
     * Receives the string result; failures are reported through onError.
     */
    void onString(String string);

    void onError(ErrorInfo errorInfo);
}
