/*
 * Control runs from this handler to its presenter, back through the callback methods, and on to
 * the service given at construction. The detail result is passed on before any image download
 * starts, so the service always gets the detail first and the image result, if any, afterwards.
 * The two onHandle overrides report base-class request failures as detail errors, not image
 * errors.
 */
package com.prirerio.android.sdk.paymenthistorydetail;

import android.content.Context;

import com.prirerio.android.sdk.CLBaseRequestHandler;
import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.imagehandler.CLDownloadHandler;
import com.prirerio.android.sdk.imagehandler.CLDownloadImageResponse;
import com.prirerio.android.sdk.imagehandler.ICLDownloadService;
import com.prirerio.android.sdk.util.CLStringUtil;

/**
 * Gets one payment's detail from the host; when the payment has an item image, that image is then
 * downloaded and reported through the image callbacks of ICLPaymentHistoryDetailService.
 */
public class CLPaymentHistoryDetailHandler extends CLBaseRequestHandler
        implements ICLPaymentHistoryDetailHandler, CLPaymentHistoryDetailHandlerCallback, ICLDownloadService {

    private ICLPaymentHistoryDetailService historyDetailService;
    private ICLPaymentHistoryDetailPresenter presenter;

    public CLPaymentHistoryDetailHandler(Context context, ICLPaymentHistoryDetailService historyDetailService) {
        super(context);
        this.historyDetailService = historyDetailService;
        // The presenter gets this handler as its callback, so its results come back to
        // onTransHistoryDetailSuccess and onTransHistoryDetailError.
        this.presenter = new CLPaymentHistoryDetailPresenter(applicationState, this);
    }

    @Override
    public void doGetSalesHistoryDetail(String vtid) {
        // When isRequestValid is false, nothing reaches the presenter.
        if (isRequestValid()) {
            presenter.doGetSalesHistoryDetail(vtid);
        }
    }

    @Override
    public void onTransHistoryDetailSuccess(String itemImage, CLPaymentHistoryDetailResponse response) {
        historyDetailService.onSalesHistoryDetailSuccess(response);
        // A null or empty image name skips the download, so the image callbacks fire only for
        // payments that carry one. This handler is the download's listener, which routes its
        // outcome to the service's image methods.
        if (!CLStringUtil.isNullOrEmpty(itemImage)) {
            new CLDownloadHandler(context, this).doDownload(itemImage, false);
        }
    }

    @Override
    public void onTransHistoryDetailError(CLErrorResponse errorResponse) {
        historyDetailService.onSalesHistoryDetailError(errorResponse);
    }

    @Override
    public void onDownloadImageSuccess(CLDownloadImageResponse response) {
        historyDetailService.onSalesHistoryImageSuccess(response);
    }

    @Override
    public void onDownloadImageError(CLErrorResponse response) {
        historyDetailService.onSalesHistoryImageError(response);
    }

    @Override
    protected void onHandleSessionNotValid() {
        // A session or network failure blocks the detail request itself, so it is reported on the
        // detail error path.
        historyDetailService.onSalesHistoryDetailError(sessionNotValidResponse());
    }

    @Override
    protected void onHandleNoNetwork() {
        historyDetailService.onSalesHistoryDetailError(noNetworkResponse());
    }
}
