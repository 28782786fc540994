/*
 * Runs an OVO payment for the amount saved by the method-selection screen. The amount and
 * description are set once in onCreate. The customer's phone number is read only when the pay
 * button is tapped. The request goes to a CLOvoHandler, which reports back through the
 * ICLOvoService callbacks here. Payment and inquiry results are shown as toasts.
 */
package com.zalririx.iposlite

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.prirerio.android.sdk.CLErrorResponse
import com.prirerio.android.sdk.CLPayment
import com.prirerio.android.sdk.payment.CLPaymentResponse
import com.prirerio.android.sdk.payment.ovo.CLOvoHandler
import com.prirerio.android.sdk.payment.ovo.ICLOvoHandler
import com.prirerio.android.sdk.payment.ovo.ICLOvoService
import com.prirerio.android.sdk.payment.voidpayment.CLVoidResponse

class PaymentWithOVOActivity : AppCompatActivity(), ICLOvoService {

    private var paymentResponse: CLPaymentResponse? = null
    private lateinit var payment : CLPayment
    private lateinit var ovoHandler : ICLOvoHandler
    private lateinit var sharedPreferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_with_ovo)
        // This activity is passed as both context and callback target, so the handler calls the
        // overrides below.
        ovoHandler = CLOvoHandler(this, savedInstanceState,this)
        sharedPreferences = getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        payment = CLPayment()
        // Uses "0" when no amount was stored. The same value is shown in text_amount.
        payment.amount = sharedPreferences.getString(AppURLs.TOTAL_HARGA, "0")
        payment.description = "Tes Bayar OVO"
        findViewById<TextView>(R.id.text_amount).text = payment.amount

        val button = findViewById<Button>(R.id.button_bayar)
        button.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                this@PaymentWithOVOActivity.doPayOvo()
            }

        })
    }

    /**
     * Reads the phone number on each tap and writes it into the same CLPayment. Tapping again
     * resends the same amount with the latest number.
     */
    fun doPayOvo(){
        val input = findViewById<EditText>(R.id.edittext_input_nomor_ovo)
        payment.customerMobilePhone = input.text.toString().trim()
        ovoHandler.doOvoPayment(payment)
    }

    /**
     * Success and error only show the SDK message. No screen change happens here.
     */
    override fun onOvoPaymentSuccess(response: CLPaymentResponse) {

        Toast.makeText(this, "onOvoPaymentSuccess " + response.message, Toast.LENGTH_SHORT).show()
    }

    override fun onOvoPaymentError(errorResponse: CLErrorResponse) {

        Toast.makeText(this, "onOvoPaymentError " + errorResponse.errorMessage, Toast.LENGTH_SHORT).show()
    }

    override fun onOvoVoidPaymentSuccess(response: CLVoidResponse?) {

    }

    override fun onOvoVoidPaymentError(errorResponse: CLErrorResponse?) {

    }

    /**
     * Inquiry results are reported the same way as payment results, with a toast.
     */
    override fun onOvoInquirySuccess(response: CLPaymentResponse) {

        Toast.makeText(this, "onOvoInquirySuccess " + response.message, Toast.LENGTH_SHORT).show();
    }

    override fun onOvoInquiryError(errorResponse: CLErrorResponse) {

        Toast.makeText(this, "onOvoInquiryError " + errorResponse.errorMessage, Toast.LENGTH_SHORT).show();
    }
}
