/*
 * Starts a TCash QR payment through the Prirerio SDK as soon as the screen is created, then shows
 * the returned QR content as an image. onCreate reads the stored total from shared preferences and
 * fills a CLPayment with it. It hands the payment to a CLTCashQRHandler, which reports back
 * through this activity's ICLTCashQRService callbacks. On success the QR bitmap and the amount are
 * displayed, and every other callback only shows a short toast with the response or error message.
 */
package com.zalririx.iposlite

import android.graphics.Bitmap
import android.os.Bundle
import android.content.SharedPreferences
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.zalririx.iposlite.helper.QRGenerator
import com.prirerio.android.sdk.CLErrorResponse
import com.prirerio.android.sdk.CLPayment
import com.prirerio.android.sdk.bean.TransactionType
import com.prirerio.android.sdk.companion.printer.CLPrinterCompanion
import com.prirerio.android.sdk.payment.CLTCashQRResponse
import com.prirerio.android.sdk.payment.tcashqr.CLTCashQRHandler
import com.prirerio.android.sdk.payment.tcashqr.ICLTCashQRHandler
import com.prirerio.android.sdk.payment.tcashqr.ICLTCashQRService

class PaymentWithTCashActivity : AppCompatActivity(), ICLTCashQRService {
    private lateinit var tCashHandler: ICLTCashQRHandler
    private lateinit var payment: CLPayment
    private lateinit var imgQrCode: Bitmap
    private lateinit var sharedPreferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_with_tcash)

        sharedPreferences = getSharedPreferences(AppURLs.NAMA_SHARED_PREF, 0)

        payment = CLPayment()
        // The handler gets this activity both as its context and as its callback target, so every
        // result arrives in the overrides below.
        tCashHandler = CLTCashQRHandler(this, savedInstanceState, this)
        // The stored total is passed on as the string it is, and it falls back to "0" when no
        // total has been stored.
        payment.amount = sharedPreferences.getString(AppURLs.TOTAL_HARGA, "0")
        payment.description = "Tes Bayar Tcash"
        payment.transactionType = TransactionType.QR
        tCashHandler.doProceedTCashQRPayment(payment)

    }

    override fun onTCashQRSuccess(qrResponse: CLTCashQRResponse) {
        // imgQrCode is assigned only here, so reading it before a successful response would throw
        // an UninitializedPropertyAccessException.
        imgQrCode = QRGenerator.encodeAsBitmap(this, qrResponse.qrCodeContent)
        val imageView = findViewById<ImageView>(R.id.tcash_qr)
        imageView.setImageBitmap(imgQrCode)

        val amountText = findViewById<TextView>(R.id.text_amount)
        // payment is the object filled in onCreate, so the amount shown is the amount that was
        // sent for this QR.
        amountText.text = payment.amount
        Toast.makeText(this,"onTCashQRSuccess " + qrResponse.message, Toast.LENGTH_SHORT).show()

    }

    override fun onTCashQRError(errorResponse: CLErrorResponse) {
        Toast.makeText(this,"onTCashQRError " + errorResponse.errorMessage, Toast.LENGTH_SHORT).show()
    }

    override fun onCheckTCashQRStatusError(errorResponse: CLErrorResponse) {
        Toast.makeText(this,"onCheckTCashQRStatusError " + errorResponse.errorMessage, Toast.LENGTH_SHORT).show()
    }

    override fun onCheckTCashQRStatusSuccess(cltCashQRResponse: CLTCashQRResponse) {
        Toast.makeText(this,"onCheckTCashQRStatusSuccess " + cltCashQRResponse.message, Toast.LENGTH_SHORT).show()

    }

    override fun onPrintingSuccess(printerCompanion: CLPrinterCompanion) {
        Toast.makeText(this,"onPrintingSuccess " + printerCompanion.message, Toast.LENGTH_SHORT).show()
    }

    override fun onPrintingError(errorResponse: CLErrorResponse) {
        Toast.makeText(this,"onPrintingError " + errorResponse.errorMessage, Toast.LENGTH_SHORT).show()
    }

}
