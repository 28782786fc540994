/*
 * Package-private contract the presenter implements to start a detail request for a transaction
 * ID.
 */
package com.prirerio.android.sdk.paymenthistorydetail;

interface ICLPaymentHistoryDetailPresenter {
    void doGetSalesHistoryDetail(String vtid);
}
