/*
 * Builds the authenticated request that marks one transaction as void. The Auth header carries the
 * token, and the form body names the transaction together with a fixed status of Void. The caller
 * supplies the method, URL and both listeners. Server error bodies become the error message before
 * the error listener sees them.
 */
package com.zalririx.iposlite

import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest

import java.util.HashMap
import java.util.concurrent.atomic.AtomicReference

class RiwayatDetailActivityEditTransaksiStringRequestClosure(val activity: RiwayatDetailActivity, private val token: String,
                                 private val idTransaksi: String, private val dir: AtomicReference<String?>, method: Int,
                                 url: String, listener: Response.Listener<String>,
                                 errorListener: Response.ErrorListener
                                 ) : StringRequest(method, url, listener, errorListener){
    /**
     * Auth is the only header this request sets, and its value is the token exactly as given.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val mapHeader = HashMap<String, String>()
        mapHeader["Auth"] = this.token
        return mapHeader
    }
    override fun getParams(): MutableMap<String, String> {
        val mapRequest = HashMap<String, String>()
        mapRequest["id_transaksi"] = this.idTransaksi
        mapRequest["status"] = "Void"
        return mapRequest
    }

    override fun parseNetworkError(volleyError: VolleyError): VolleyError {
        if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            // The new error's message is the body decoded as UTF-8; it has no networkResponse, so
            // the HTTP status code does not reach the error listener.
            return VolleyError(String(volleyError.networkResponse.data))
        }
        return volleyError
    }
}
