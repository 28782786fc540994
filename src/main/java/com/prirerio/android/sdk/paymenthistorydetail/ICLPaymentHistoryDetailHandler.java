package com.prirerio.android.sdk.paymenthistorydetail;

/**
 * <p>Payment history detail method:</p>
 * <p>
 * <ul>
 * <li>doGetSalesHistoryDetail: Get sales history detail by transaction ID</li>
 * </ul>
 * </p>
 */
public interface ICLPaymentHistoryDetailHandler {
    /**
     * Get history detail based on specific transaction id.
     *
     * @param vtid String of transaction id
     */
    void doGetSalesHistoryDetail(String vtid);
}
