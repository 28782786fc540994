/*
 * Holds one page of a sales-history result as plain fields, each set through its setter and read
 * back through its getter. Nothing is checked, derived or copied here, so every value comes back
 * exactly as it was set.
 */
package com.prirerio.android.sdk.paymenthistory;

import com.prirerio.android.sdk.CLResponse;
import com.prirerio.android.sdk.payment.CLPaymentResponse;

import java.util.List;

/**
 * One page of a sales-history query: the payments on it and the paging and totals the host sent.
 */
public class CLPaymentHistoryResponse extends CLResponse {

    /**
     * These three are boxed, so each reads null until set. totalTransactionCount is a primitive
     * and reads 0 instead.
     */
    private Integer pagingNo;
    private Integer itemsPerPage;
    private Boolean hasMore;
    /**
     * The total stays a String, so no arithmetic or number formatting is done on it here.
     */
    private String totalAmount;
    private int totalTransactionCount;
    private List<CLPaymentResponse> paymentList;

    public Integer getPagingNo() {
        return pagingNo;
    }

    public void setPagingNo(Integer pagingNo) {
        this.pagingNo = pagingNo;
    }

    public Integer getItemsPerPage() {
        return itemsPerPage;
    }

    public void setItemsPerPage(Integer itemsPerPage) {
        this.itemsPerPage = itemsPerPage;
    }

    public Boolean getHasMore() {
        return hasMore;
    }

    public void setHasMore(Boolean hasMore) {
        this.hasMore = hasMore;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public int getTotalTransactionCount() {
        return totalTransactionCount;
    }

    public void setTotalTransactionCount(int totalTransactionCount) {
        this.totalTransactionCount = totalTransactionCount;
    }

    /**
     * Returns the stored list itself, or null when none was set; changes made through it show in
     * this response.
     */
    public List<CLPaymentResponse> getPaymentList() {
        return paymentList;
    }

    public void setPaymentList(List<CLPaymentResponse> paymentList) {
        this.paymentList = paymentList;
    }
}
