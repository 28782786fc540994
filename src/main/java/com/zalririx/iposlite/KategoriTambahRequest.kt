/*
 * Volley string request that adds a category. It sends the employee token in an Auth header and
 * the new name as the form field nama_kategori, and it reports HTTP errors with the response body
 * as the message.
 */
package com.zalririx.iposlite

import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest

open class KategoriTambahRequest(
    private val fragment: KategoriFragment,
    private val token: String,
    private val nama: String,
    private val dir: String?,
    method: Int,
    url: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
): StringRequest(method, url, listener, errorListener) {
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        headers["Auth"] = token
        return headers
    }

    /**
     * Volley form-encodes these params as the body of a POST or PUT request, and the fragment
     * sends this request as a POST.
     */
    override fun getParams(): MutableMap<String, String> {
        val params = HashMap<String, String>()
        params["nama_kategori"] = nama
        return params
    }

    /**
     * Applies the same conversion as the list request: an error with a body becomes a VolleyError
     * holding only the body's UTF-8 text, and any other error is returned as is.
     */
    override fun parseNetworkError(volleyError: VolleyError): VolleyError {

        if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            val errorString = String(volleyError.networkResponse.data)
            return VolleyError(errorString)
        } else return volleyError
    }
}
