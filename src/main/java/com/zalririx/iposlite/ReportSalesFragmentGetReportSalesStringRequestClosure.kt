/*
 * Volley string request for the sales report that sends the caller's token in an "Auth" header and
 * reports server error bodies as error messages.
 */
package com.zalririx.iposlite

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import java.util.concurrent.atomic.AtomicReference

class ReportSalesFragmentGetReportSalesStringRequestClosure(
    private val fragment: ReportSalesFragment,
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
        // Volley reads the headers when the request is sent. A new map holding only the token is
        // returned on each call.
        val headers = HashMap<String, String>()
        headers["Auth"] = token
        return headers
    }

    override fun parseNetworkError(volleyError: VolleyError): VolleyError {
        // If a body came back, it becomes the new error's message, decoded as UTF-8. The original
        // response object is not kept on that error.
        return if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            VolleyError(String(volleyError.networkResponse.data))
        } else volleyError
    }
}
