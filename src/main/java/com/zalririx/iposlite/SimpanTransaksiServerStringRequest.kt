/*
 * Builds a Volley request that sends one locally stored transaction to the server. The token goes
 * in the header, and the form body combines the constructor values with rows read from
 * activity.TransaksiDBHelper for the same kode. Volley asks for the body when it sends the
 * request, so the detail and payment rows must already exist at that moment. Server error bodies
 * are turned into readable error messages.
 */
package com.zalririx.iposlite

import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest

class SimpanTransaksiServerStringRequest(
    private val activity: MainActivity,
    private val token: String,
    private val waktu: String,
    private val nama: String,
    private val diskon: String,
    private val status_trans: String,
    private val kode: String,
    private val dir: String?,
    private val id: String,
    method: Int,
    url: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener): StringRequest(method, url,listener, errorListener){
    /**
     * Returns a new map on every call, so the token is the only header this request sends.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val map: HashMap<String, String> = HashMap<String, String>()
        map["Auth"] = token
        return map
    }

    /**
     * Volley encodes this map as the form body, using array-style keys so that rows with the same
     * field name do not overwrite each other.
     */
    override fun getParams(): MutableMap<String, String>{
        val map: HashMap<String, String> = HashMap<String, String>()

        map["waktu_transaksi"] = waktu
        map["nama_pegawai"] = nama
        map["diskon"] = diskon
        map["status_transaksi"] = status_trans
        map["kode_transaksi"] = kode

        // Detail rows and payment rows keep separate counters, so both start at zero. For example,
        // two details and one payment give nama_item[0], nama_item[1] and metode_pembayaran[0].
        var k = 0
        var i = 0
        for (detail in activity.TransaksiDBHelper.allDetTransaksiGagal(kode)){
            map["nama_item["+k+"]"] = detail.nama_item
            map["harga["+k+"]"] = detail.harga
            map["jumlah["+k+"]"] = detail.jumlah_item
            map["subtotal["+k+"]"] = detail.subtotal_harga
            k++
        }

        for (payment in activity.TransaksiDBHelper.allMetodePembayaranGagal(kode)){
            map["metode_pembayaran["+i+"]"] = payment.metode_pembayaran!!
            map["jumlah_dibayar["+i+"]"] = payment.jumlah_pembayaran!!
            i++
        }

        return map
    }

    /**
     * When the server sent a body, the UTF-8 text becomes the message of a new VolleyError.
     * Otherwise the original error is passed on unchanged.
     */
    override fun parseNetworkError(volleyError: VolleyError?): VolleyError {
        return if (volleyError!!.networkResponse != null && volleyError!!.networkResponse.data != null) {
            val errorString = String(volleyError.networkResponse.data, Charsets.UTF_8)
            VolleyError(errorString)
        } else {
            volleyError
        }
    }
}
