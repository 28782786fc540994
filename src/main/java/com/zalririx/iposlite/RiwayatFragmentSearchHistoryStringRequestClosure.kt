/*
 * Request used by searchHistory. The form body sends the search text as kode_transaksi, and the
 * Auth header carries the token. Volley calls getParams to build the body of the POST that
 * searchHistory creates. A null token makes getHeaders throw.
 */
package com.zalririx.iposlite

import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest

import java.util.HashMap
import java.util.concurrent.atomic.AtomicReference

class RiwayatFragmentSearchHistoryStringRequestClosure(private val fragment: RiwayatFragment, private val token: String?,
                                 private val kode: String, private val dir: AtomicReference<String?>,
                                 method:Int, url:String,listener: com.android.volley.Response.Listener<String>,
                                 errorListener: com.android.volley.Response.ErrorListener) : StringRequest(method, url, listener, errorListener){
    override fun getHeaders(): MutableMap<String, String> {
        val mapHeader = HashMap<String, String>()
        mapHeader["Auth"] = this.token!!
        return mapHeader
    }
    override fun getParams(): MutableMap<String, String> {
        val mapRequest = HashMap<String, String>()
        mapRequest["kode_transaksi"] = this.kode
        return mapRequest
    }
    override fun parseNetworkError(volleyError: VolleyError): VolleyError {
        // The server's error body, decoded as UTF-8, becomes the message, and the status code is
        // not carried over.
        if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            val jsonError = String(volleyError.networkResponse.data)
            return VolleyError(jsonError)
        }
        return volleyError
    }
}
