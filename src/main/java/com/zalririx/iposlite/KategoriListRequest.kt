/*
 * Volley string request for the category list. It sends the employee token in an Auth header and
 * turns HTTP error responses into errors whose message is the response body.
 */
package com.zalririx.iposlite

import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest

open class KategoriListRequest(
    private val fragment: KategoriFragment,
    private val token: String,
    private val dir: String?,
    method: Int,
    url: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(
    method,
    url,
    listener,
    errorListener
) {
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        headers["Auth"] = token
        return headers
    }

    /**
     * Only errors that carry a response body are rewritten. The body is decoded as UTF-8 and the
     * status code is dropped. Errors without a response, such as timeouts, pass through unchanged.
     */
    override fun parseNetworkError(volleyError: VolleyError): VolleyError {
        if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            val errorString = String(volleyError.networkResponse.data)
            return VolleyError(errorString)
        } else return volleyError
    }
}
