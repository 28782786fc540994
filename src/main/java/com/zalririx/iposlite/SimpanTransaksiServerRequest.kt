/*
 * A Volley string request that sends one finished transaction to the server, with the token in an
 * Auth header. getParams builds the form fields from the constructor values and from the two
 * temporary tables read through PembayaranActivity's TransaksiDBHelper. As it does so, it saves
 * each ordered item as a detail row under the transaction code and stores the item list on the
 * activity. A network error that carries a body is replaced by a VolleyError whose message is that
 * body.
 */
package com.zalririx.iposlite

import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest

public class SimpanTransaksiServerRequest(
        private val activity: PembayaranActivity,
        private val token: String,
        private val waktu: String,
        private val nama: String,
        private val diskon: String,
        private val kode: String,
        method: Int,
        url: String,
        listener: com.android.volley.Response.Listener<String>,
        errorListener: com.android.volley.Response.ErrorListener
) : StringRequest(method, url, listener, errorListener) {

    private var detailsDisimpan = false

    override fun getHeaders(): MutableMap<String, String> {
        val params = HashMap<String, String>()
        params.put("Auth", token)
        return params
    }

    /**
     * Volley calls getParams when it builds the request body, so the local detail rows are written
     * at that point and not when the request is created.
     */
    override fun getParams(): MutableMap<String, String?> {
        val params = HashMap<String, String?>()

        params.put("waktu_transaksi", waktu)
        params.put("nama_pegawai", nama)
        params.put("diskon", diskon)
        // status_transaksi is always sent as "sukses".
        params.put("status_transaksi", "sukses")
        params.put("kode_transaksi", kode)

        // Each ordered item is stored locally as a transaction detail and sent as an indexed field
        var i = 0
        val list_orders = activity.TransaksiDBHelper.allTransaksi()
        activity.list_pesanan = list_orders
        for (model in list_orders) {
            // nama_item and harga are asserted non-null here, so a null in either one throws
            // before any field for that item is added.
            if (!detailsDisimpan) activity.TransaksiDBHelper.simpanDetailsTransaksi(kode, model.nama_item!!, model.harga!!, model.jumlah.toString(), model.subtotal.toString())
            params.put("nama_item" + "[" + i + "]", model.nama_item)
            params.put("harga" + "[" + i + "]", model.harga)
            params.put("jumlah" + "[" + i + "]", model.jumlah.toString())
            params.put("subtotal" + "[" + i + "]", model.subtotal.toString())
            i++
        }
        detailsDisimpan = true
        // Payment methods have their own counter, so their indexes also start at 0. For example,
        // two payments give metode_pembayaran[0] and [1] together with jumlah_dibayar[0] and [1].
        var b = 0
        val list_orders_metode = activity.TransaksiDBHelper.allMetodePembayaran()
        for (m in list_orders_metode) {
            params.put("metode_pembayaran" + "[" + b + "]", m.metode_pembayaran)
            params.put("jumlah_dibayar" + "[" + b + "]", m.jumlah_pembayaran)
            b++
        }
        return params
    }

    override fun parseNetworkError(volleyError: VolleyError): VolleyError {
        var volleyError = volleyError
        // A response body, when there is one, is decoded as UTF-8 and returned as a new
        // VolleyError whose message is that text. Otherwise the original error is returned
        // unchanged.
        if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            val errorString: String = String(volleyError.networkResponse.data, Charsets.UTF_8)
            volleyError = VolleyError(errorString)
        }
        return volleyError
    }
}
