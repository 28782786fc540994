/*
 * Same authenticated request shape as the void request, but the form body holds only id_transaksi,
 * so it asks about one transaction without changing its status. Volley builds the body from
 * getParams only for methods that carry a body, such as POST. With GET the id would not be sent at
 * all.
 */
package com.zalririx.iposlite

import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest

import java.util.HashMap
import java.util.concurrent.atomic.AtomicReference

class RiwayatDetailActivityListPesananStringRequestClosure(val activity: RiwayatDetailActivity, private val token: String,
                               private val idTransaksi: String, private val dir: AtomicReference<String?>, method: Int,
                               url: String, listener: Response.Listener<String>,
                               errorListener: Response.ErrorListener
                               ) : StringRequest(method, url, listener, errorListener){
    override fun getHeaders(): MutableMap<String, String> {
        val mapHeader = HashMap<String, String>()
        mapHeader["Auth"] = this.token
        return mapHeader
    }
    override fun getParams(): MutableMap<String, String> {
        val mapRequest = HashMap<String, String>()
        mapRequest["id_transaksi"] = this.idTransaksi
        return mapRequest
    }

    override fun parseNetworkError(volleyError: VolleyError): VolleyError {
        // The server's error body, decoded as UTF-8, becomes the whole message, and the original
        // status code is dropped.
        if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            return VolleyError(String(volleyError.networkResponse.data))
        }
        return volleyError
    }
}
