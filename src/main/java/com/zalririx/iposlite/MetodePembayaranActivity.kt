/*
 * Lets the cashier enter an amount and pick an e-wallet. Each button first saves the trimmed text
 * from input_nominal to shared preferences under AppURLs.TOTAL_HARGA, then opens the matching
 * payment screen. That screen reads the same key to set its payment amount, so the save has to
 * happen before startActivity. The three buttons differ only in which activity they start.
 */
package com.zalririx.iposlite

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.EditText

class MetodePembayaranActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_metode_pembayaran)

        // setPayment runs before the intent is created so the OVO screen reads the amount just
        // typed.
        val buttonOVO = findViewById<Button>(R.id.button_ovo)
        buttonOVO.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                setPayment()
                val ovoIntent = Intent(this@MetodePembayaranActivity, PaymentWithOVOActivity::class.java)
                this@MetodePembayaranActivity.startActivity(ovoIntent)
            }
        })

        val buttonTcash = findViewById<Button>(R.id.button_tcash)
        buttonTcash.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                setPayment()
                val tcashIntent = Intent(this@MetodePembayaranActivity, PaymentWithTCashActivity::class.java)
                this@MetodePembayaranActivity.startActivity(tcashIntent)
            }
        })

        val buttonGopay = findViewById<Button>(R.id.button_gopay)
        buttonGopay.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                setPayment()
                val gopayIntent = Intent(this@MetodePembayaranActivity, PaymentWithGoPayActivity::class.java)
                this@MetodePembayaranActivity.startActivity(gopayIntent)
            }
        })
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk later, so the next
     * activity already sees the new value. The text is stored as-is, so an empty input saves an
     * empty string rather than the "0" default.
     */
    private fun setPayment(){

        val sharedPreferences = getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString(AppURLs.TOTAL_HARGA, this@MetodePembayaranActivity.findViewById<EditText>(R.id.input_nominal).text.toString().trim())
        editor.apply()
    }
}
