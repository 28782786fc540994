/*
 * Builds the Volley request that sends an edited item's fields to the server as form parameters,
 * with an Auth token header. If the server answers with an error, the response body becomes the
 * error message passed to the error listener.
 */
package com.zalririx.iposlite

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest

class TambahEditItemActivityEditItemStringRequestClosure internal constructor(private val activity: TambahEditItemActivity, private val token: String,
                            private val idItem: String, private val nama: String,
                            private val kategori: String, private val harga: String,
                            private val image: String?, private val dir: String?,
                            method : Int, url : String, listener : Response.Listener<String>, listener1 : Response.ErrorListener)
    : StringRequest(method, url, listener, listener1){

    @Throws(AuthFailureError::class)
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String,String>()
        headers.put("Auth", token)
        return headers
    }

    /**
     * Volley calls this to encode the form body; id_item, nama_item, id_kategori and harga are
     * always sent.
     */
    override fun getParams() : MutableMap<String,String>{
        val map = HashMap<String,String>()
        map["id_item"] = idItem
        map["nama_item"] = nama
        map["id_kategori"] = kategori
        map["harga"] = harga

        // When no image is given, the image key is left out entirely rather than sent empty.
        if (image != null) {
            map["image"] = image
        }

        return map
    }

    override fun parseNetworkError(volleyError: VolleyError): VolleyError {
        var volleyError = volleyError
        // isi respons server dipakai sebagai pesan error
        if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            // The replacement error carries only the body text, decoded with the platform default
            // charset, so the response's status code and headers are no longer attached.
            volleyError = VolleyError(String(volleyError.networkResponse.data))
        }
        return volleyError
    }
}
