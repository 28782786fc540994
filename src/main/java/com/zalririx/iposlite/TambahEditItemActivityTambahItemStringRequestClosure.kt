/*
 * Builds the Volley request that creates a new item. It posts the name, category id and price as
 * form parameters with an Auth token header, and turns an error response's body into the error
 * message.
 */
package com.zalririx.iposlite

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest

class TambahEditItemActivityTambahItemStringRequestClosure internal constructor(private val activity: TambahEditItemActivity, private val token: String,
                              private val nama: String, private val kategori: String,
                              private val harga: String, private val image: String?, private val dir: String?,
                              method: Int, url: String, listener: Response.Listener<String>, listener1: Response.ErrorListener)
    : StringRequest(method, url, listener, listener1) {

    @Throws(AuthFailureError::class)
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        headers["Auth"] = token
        return headers
    }

    /**
     * Unlike the edit request, no id_item is sent here; image is added only when it is not null.
     */
    override fun getParams(): MutableMap<String, String> {
        val map = HashMap<String, String>()
        map["nama_item"] = nama
        map["id_kategori"] = kategori
        map["harga"] = harga

        if (image != null) {
            map["image"] = image
        }

        return map
    }

    override fun parseNetworkError(volleyError: VolleyError): VolleyError {
        var volleyError = volleyError
        // isi respons server dipakai sebagai pesan error
        if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            // Replacing the error drops its networkResponse, so listeners see the body text as the
            // message but not the status code.
            volleyError = VolleyError(String(volleyError.networkResponse.data))
        }
        return volleyError
    }
}
