package com.prirerio.android.sdk.sendreceipt;

import com.prirerio.android.sdk.CLErrorResponse;

/**
 * Interface untuk memberikan informasi terkait hasil request send receipt via
 * SMS dan Email.
 * <p>Pastikan menggunakan Interface ICLSendReceiptService, karena Anda dapat
 * menerima balasan dari server sesuai dengan succes/error yang dikirimkan.</p>
 *
 * <p>Berikut adalah hasil balasan dari server :</p>
 * <ul>
 * <li>Success, Anda dapat menerima: CLSendReceiptResponse</li>
 * <li>Error, Anda dapat menerima: kode dan pesan error</li>
 * </ul>
 *
 */
public interface ICLSendReceiptService {
    /**
     * Memberikan balasan saat request berhasil.
     *
     * @param sendReceiptResponse Object CLSendReceiptResponse
     */
	void onSendReceiptSuccess(CLSendReceiptResponse sendReceiptResponse);

    /**
     * Memberikan balasan saat request gagal.
     *
     * @param errorResponse Object CLErrorResponse
     */
	void onSendReceiptError(CLErrorResponse errorResponse);
}
