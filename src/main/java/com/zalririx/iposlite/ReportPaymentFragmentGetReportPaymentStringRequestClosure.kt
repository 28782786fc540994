/*
 * Volley string request that sends the caller's token in an "Auth" header and turns an HTTP error
 * body into the error's message, which the caller's error listener then receives.
 */
package com.zalririx.iposlite

import android.util.Log
import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import java.util.concurrent.atomic.AtomicReference

class ReportPaymentFragmentGetReportPaymentStringRequestClosure(
    private val fragment: ReportPaymentFragment,
    private val token: String,
    private val urlRef: AtomicReference<String?>,
    method: Int,
    url: String?,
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
        // Volley asks for the headers when the request is sent, and a new map holding only the
        // token is built on each call.
        val headers = HashMap<String, String>()
        headers["Auth"] = token
        Log.d(fragment.TAG, "Get category response error --->>  ");
        return headers
    }

    override fun parseNetworkError(volleyError: VolleyError): VolleyError {
        // If the server sent a response body, the error becomes a new VolleyError whose message is
        // that body decoded as UTF-8. The status code is not carried into the new error.
        return if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            VolleyError(String(volleyError.networkResponse.data))
        } else volleyError
    }
}
