/*
 * Carries a payment history detail result and lets it travel between Android components as a
 * Parcelable. Only the wrapped payment response is written to and read from the parcel, and it is
 * read back in the order it was written.
 */
package com.prirerio.android.sdk.paymenthistorydetail;

import android.os.Parcel;
import android.os.Parcelable;

import com.prirerio.android.sdk.CLResponse;
import com.prirerio.android.sdk.payment.CLPaymentResponse;

/**
 * Payment history detail result.
 */
public class CLPaymentHistoryDetailResponse extends CLResponse implements Parcelable {
    /**
     * Null until set; only the success path of the detail request fills it.
     */
    private CLPaymentResponse paymentResponse;

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the single read in the parcel constructor; adding a field means writing and
        // reading it in the same order.
        dest.writeParcelable(this.paymentResponse, flags);
    }

    /**
     * Get Payment response result.
     *
     * @return object of CLPaymentResponse
     */
    public CLPaymentResponse getPaymentResponse() {
        return paymentResponse;
    }

    /**
     * Set Payment response result.
     *
     * @param paymentResponse of CLPaymentResponse
     */
    public void setPaymentResponse(CLPaymentResponse paymentResponse) {
        this.paymentResponse = paymentResponse;
    }

    /**
     * Default class constructor.
     */
    public CLPaymentHistoryDetailResponse() {
    }

    /**
     * Parcelable class constructor.
     *
     * @param in reference to Parcel
     */
    protected CLPaymentHistoryDetailResponse(Parcel in) {
        // The payment response class loader is needed so the nested Parcelable can be recreated.
        this.paymentResponse = in.readParcelable(CLPaymentResponse.class.getClassLoader());
    }

    /**
     * Parcelable creator.
     */
    public static final Creator<CLPaymentHistoryDetailResponse> CREATOR
            = new Creator<CLPaymentHistoryDetailResponse>() {
        @Override
        public CLPaymentHistoryDetailResponse createFromParcel(Parcel source) {
            return new CLPaymentHistoryDetailResponse(source);
        }

        @Override
        public CLPaymentHistoryDetailResponse[] newArray(int size) {
            return new CLPaymentHistoryDetailResponse[size];
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        // Returns 0, meaning the parcel holds no file descriptors.
        return 0;
    }
}
