/*
 * Volley request that fetches the category list with the Auth token header. It defines no form
 * parameters, and a failed response's body text becomes the error message.
 */
package com.zalririx.iposlite

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest

class TambahEditItemActivityListKategoriStringRequestClosure internal constructor(private val activity: TambahEditItemActivity, private val token: String,private val dir: String?,
                                method: Int, url: String, listener: Response.Listener<String>, listener1: Response.ErrorListener)
    : StringRequest(method, url, listener, listener1) {

    @Throws(AuthFailureError::class)
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        headers.put("Auth", token)
        return headers
    }

    override fun parseNetworkError(volleyError: VolleyError): VolleyError {
        var volleyError = volleyError
        // isi respons server dipakai sebagai pesan error
        if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            // When there is no response, as on a timeout or lost connection, the original error is
            // returned unchanged.
            volleyError = VolleyError(String(volleyError.networkResponse.data))
        }
        return volleyError
    }
}
