/*
 * Callback that receives transfer specs as a raw map, together with an error string.
 */
package com.valrinex.faspex.client.sdklite;

import java.util.Map;

public interface TransferSpecListener {
    void onTransferSpec (Map transferSpecs, String error);
}
