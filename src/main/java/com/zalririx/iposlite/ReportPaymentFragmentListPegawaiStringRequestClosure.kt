/*
 * Volley string request for the employee list, sent with the caller's token in an "Auth" header,
 * with server error bodies turned into error messages.
 */
package com.zalririx.iposlite

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import java.util.concurrent.atomic.AtomicReference

class ReportPaymentFragmentListPegawaiStringRequestClosure(
    private val fragment: ReportPaymentFragment,
    private val token: String,
    private val dirRef: AtomicReference<String?>,
    method: Int,
    url: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener?
) : StringRequest(
    method,
    url,
    listener,
    errorListener
) {
    @Throws(AuthFailureError::class)
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        // This is the only header sent, and the map is rebuilt on every call.
        headers["Auth"] = token
        return headers
    }

    override fun parseNetworkError(volleyError: VolleyError): VolleyError {
        // For example, a failed call whose body is a JSON error text reaches the error listener
        // with that text as its message. With no body, Volley's error passes through unchanged.
        return if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            VolleyError(String(volleyError.networkResponse.data))
        } else volleyError
    }
}
