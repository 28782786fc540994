/*
 * Volley string request that sends a transaction receipt to the server. It carries the store
 * details, transaction code, date, total and recipient email. After these come every item line and
 * every payment method, read from the activity's local transaction database. The auth token
 * travels in an Auth header, and server error bodies become the error message.
 */
package com.zalririx.iposlite

import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest

import java.util.HashMap

class KirimStrukRequest(
    private val activity: PembayaranSuksesActivity,
    private val token: String,
    private val idToko: String,
    private val namaToko: String,
    private val emailToko: String,
    private val noTlpToko: String,
    private val diskon: String,
    private val total: Int,
    private val email: String,
    private val dir: String?,
    method: Int,
    url: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) :
    StringRequest(method, url, listener, errorListener) {

    /**
     * Replaces any default headers with just the Auth token.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val params = HashMap<String, String>()
        params["Auth"] = token
        return params
    }

    override fun getParams(): MutableMap<String, String> {
        val map: MutableMap<String, String> = HashMap()
        map["id_toko"] = idToko
        map["nama_toko"] = namaToko
        map["email_toko"] = emailToko
        map["no_telp"] = noTlpToko
        map["diskon"] = diskon
        // Requires the activity's transaction code and time to be set; the !! throws otherwise.
        map["kode_transaksi"] = activity.kode_transaksi!!
        map["total"] = total.toString()
        map["tanggal_transaksi"] = activity.waktu_transaksi!!
        map["email"] = email

        // Items become indexed form fields; for example, two items give nama_item[0] and
        // nama_item[1], with matching harga, jumlah and subtotal keys.
        var x = 0
        activity.TransaksiDBHelper.allTransaksi().forEach {
            map["nama_item[" + x + "]"] = it.nama_item!!
            map["harga[" + x + "]"] = it.harga!!
            map["jumlah[" + x + "]"] = it.jumlah.toString()
            map["subtotal[" + x + "]"] = it.subtotal.toString()
            x++
        }

        var y = 0
        // Payments are indexed separately from items, starting again at zero.
        activity.TransaksiDBHelper.allMetodePembayaran().forEach {
            map["metode_pembayaran[" + y + "]"] = it.metode_pembayaran!!
            map["jumlah_dibayar[" + y + "]"] = it.jumlah_pembayaran!!
            y++
        }
        return map
    }

    /**
     * When the server sent a body, the new error carries only that body text as its message,
     * dropping the network response.
     */
    override fun parseNetworkError(volleyError: VolleyError): VolleyError {
        var volleyError = volleyError
        if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            volleyError = VolleyError(String(volleyError.networkResponse.data))
        }
        return volleyError
    }
}
