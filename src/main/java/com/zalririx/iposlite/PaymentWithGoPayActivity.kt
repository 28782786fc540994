/*
 * Starts a GoPay QR payment as soon as the screen opens. The amount saved by the method-selection
 * screen goes into a CLPayment, which is handed to a CLGoPayQRHandler. The handler reports back
 * through the ICLGoPayQRService callbacks this activity implements. On success the QR content is
 * shown in the layout. Every other callback only shows a toast with the SDK's message.
 */
package com.zalririx.iposlite

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.zalririx.iposlite.helper.DownloadImageTask
import com.prirerio.android.sdk.CLErrorResponse
import com.prirerio.android.sdk.CLPayment
import com.prirerio.android.sdk.bean.TransactionType
import com.prirerio.android.sdk.companion.printer.CLPrinterCompanion
import com.prirerio.android.sdk.payment.CLGoPayQRResponse
import com.prirerio.android.sdk.payment.gopay.CLGoPayQRHandler
import com.prirerio.android.sdk.payment.gopay.ICLGoPayQRHandler
import com.prirerio.android.sdk.payment.gopay.ICLGoPayQRService

class PaymentWithGoPayActivity : AppCompatActivity(), ICLGoPayQRService {

    /**
     * The payment, handler and preferences are created in onCreate before doGenerateQR runs.
     * doGenerateQR relies on all three.
     */
    private lateinit var payment : CLPayment
    private lateinit var goPayQRHandler : ICLGoPayQRHandler
    private lateinit var sharedPreferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_with_go_pay)
        sharedPreferences = getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        payment = CLPayment()
        // Passes this activity both as the context and as the callback service, so all results
        // come back to the overrides below.
        goPayQRHandler = CLGoPayQRHandler(this, savedInstanceState, this)
        doGenerateQR()
    }

    /**
     * Fills the payment and passes it to the handler's doProceedGoPayPayment, which starts the QR
     * flow.
     */
    protected fun doGenerateQR(){

        // Falls back to "0" when no amount was saved. A stored empty string is passed through
        // unchanged.
        payment.amount = sharedPreferences.getString(AppURLs.TOTAL_HARGA, "0")
        payment.description = "Tes Pembayaran GoPay"
        payment.transactionType = TransactionType.QR

        val amountTextView = findViewById<TextView>(R.id.text_amount)
        amountTextView.text = payment.amount

        // start proceed payment
        goPayQRHandler.doProceedGoPayPayment(payment)
    }

    /**
     * Hands qrCodeContent to DownloadImageTask together with the gopay_qr view. It then makes
     * qr_layout visible so the QR area appears only after a successful response.
     */
    override fun onGoPayQRSuccess(qrResponse: CLGoPayQRResponse) {

        DownloadImageTask(findViewById<ImageView>(R.id.gopay_qr)).execute(qrResponse.qrCodeContent)

        val linearLayout = findViewById<LinearLayout>(R.id.qr_layout)
        linearLayout.visibility = View.VISIBLE

        Toast.makeText(this, "onGoPayQRSuccess " + qrResponse.message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Errors are only shown as a toast, and the QR layout stays in whatever state it was.
     */
    override fun onGoPayQRError(errorResponse: CLErrorResponse) {

        Toast.makeText(this, "onGoPayQRError " + errorResponse.errorMessage, Toast.LENGTH_SHORT).show()
    }

    override fun onCheckGoPayStatusError(errorResponse: CLErrorResponse) {

        Toast.makeText(this, "onCheckGoPayStatusError " + errorResponse.errorMessage, Toast.LENGTH_SHORT).show()
    }

    override fun onCheckGoPayStatusSuccess(clGoPayQRResponse: CLGoPayQRResponse) {

        Toast.makeText(this, "onCheckGoPayStatusSuccess " + clGoPayQRResponse.message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Printing callbacks are part of the service interface. Here they only report the printer
     * companion's message.
     */
    override fun onPrintingSuccess(printerCompanion: CLPrinterCompanion) {

        Toast.makeText(this, "onPrintingSuccess " + printerCompanion.message, Toast.LENGTH_SHORT).show()
    }

    override fun onPrintingError(errorResponse: CLErrorResponse) {

        Toast.makeText(this, "onPrintingError " + errorResponse.errorMessage, Toast.LENGTH_SHORT).show()
    }
}
