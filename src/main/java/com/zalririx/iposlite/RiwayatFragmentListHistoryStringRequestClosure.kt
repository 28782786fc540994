/*
 * Volley request for one page of history. It adds the Auth header from the token and turns server
 * error bodies into the error message, while the URL that listHistory builds carries the page and
 * filter. The token must not be null, because getHeaders asserts it with !!.
 */
package com.zalririx.iposlite

import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest

import java.util.HashMap
import java.util.concurrent.atomic.AtomicReference

class RiwayatFragmentListHistoryStringRequestClosure(private val fragment: RiwayatFragment, private val token: String?,
                               private val urlRef: AtomicReference<String?>,
                               private val status:String, method:Int, url:String?,listener: com.android.volley.Response.Listener<String>,
                               errorListener: com.android.volley.Response.ErrorListener): StringRequest(method, url, listener, errorListener) {
    override fun getHeaders(): MutableMap<String, String> {
        val mapHeader = HashMap<String, String>()
        mapHeader["Auth"] = this.token!!
        return mapHeader
    }
    override fun parseNetworkError(volleyError: VolleyError): VolleyError {
        if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            // The body, decoded as UTF-8, becomes the message of a new error that has no
            // networkResponse.
            val jsonError = String(volleyError.networkResponse.data)
            return VolleyError(jsonError)
        }
        return volleyError
    }

}
