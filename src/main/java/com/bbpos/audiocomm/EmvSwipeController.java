package com.bbpos.audiocomm;

import java.util.Hashtable;

/**
 * Holds the listener of the key-management results, which only an EmvSwipeControllerListener
 * receives.
 */
public class EmvSwipeController {

    public interface EmvSwipeControllerListener extends BaseController.BaseListener {
        void onReturnInjectMasterKeyResult(boolean isSuccess, Hashtable<String, String> data);

        void onReturnKeyExchangeResult(boolean isSuccess, Hashtable<String, String> data);

        void onReturnIntegrityCheckResult(boolean isSuccess);
    }
}
