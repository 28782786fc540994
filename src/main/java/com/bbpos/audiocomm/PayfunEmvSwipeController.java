package com.bbpos.audiocomm;

import android.content.Context;

import java.util.Hashtable;

public class PayfunEmvSwipeController extends BaseController {

    private static PayfunEmvSwipeController instance = null;

    protected PayfunEmvSwipeController(Context context, PayfunEmvSwipeControllerListener listener) {
        super(context, listener);
    }

    /**
     * Gets an instance of PayfunEmvSwipeController
     *
     * @param context the application context
     * @param listener the PayfunEmvSwipeControllerListener
     *
     * @return the PayfunEmvSwipeController instance
     */
    public static PayfunEmvSwipeController getInstance(Context context,
            PayfunEmvSwipeControllerListener listener) {
        // A null listener is always rejected, even when an instance already exists.
        if (listener == null) {
            throw new IllegalArgumentException("PayfunEmvSwipeControllerListener cannot be null");
        } else if (instance == null) {
            if (context != null) {
                instance = new PayfunEmvSwipeController(context, listener);
            } else {
                throw new IllegalArgumentException("Context cannot be null");
            }
        } else {
            // Later calls keep the first context and replace only the static listener.
            ControllerListener.listener = listener;
        }
        // Each call makes this instance the current controller.
        currentController = instance;
        return instance;
    }

    /**
     * Deletes the instance of PayfunEmvSwipeController.
     */
    public void deleteInstance() {
        FileLogger.logToFile("[PayfunEmvSwipeController] [deletePayfunEmvSwipeController]");
        // Releases resources before clearing the instance, so the next getInstance builds a new
        // controller.
        releaseResources();
        instance = null;
    }

    /**
     * Specifies the callback methods that a calling class has to implement,
     * and defines the behaviors when results are returned from a PayfunEmvSwipeController instance.
     */
    public interface PayfunEmvSwipeControllerListener extends BaseController.BaseListener {

        /**
         * Callback method invoked with the result of a swipe.
         *
         * @param isSuccess {@code true} if the command executes successfully;
         * {@code false} if the command fails.
         *
         * @param tlvData the TLV data
         */
        public void onReturnSwipeResult(boolean isSuccess, Hashtable<String, String> tlvData);

        /**
         * Callback method invoked with the result of an EMV transaction.
         *
         * @param isSuccess {@code true} if the command executes successfully;
         * {@code false} if the command fails.
         *
         * @param tlvData the TLV data
         */
        public void onReturnEmvResult(boolean isSuccess, Hashtable<String, String> tlvData);

        /**
         * Callback method invoked with the result of a cancel request.
         *
         * @param isSuccess {@code true} if command executes successfully;
         * {@code false} if command fails.
         */
        public void onReturnCancelResult(boolean isSuccess);
    }
}
