/*
 * Builds a Volley string request that sends a caller-supplied token in an "Auth" header. Before
 * the error listener runs, it replaces any HTTP error that has a body with a new error whose
 * message is that body text.
 */
package com.zalririx.iposlite

import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest

import kotlin.jvm.internal.Ref

class SinkronKategoriStringRequest (private val activity :LoginPegawaiActivity, private val token : String, private val dir : Ref.ObjectRef<*>, method: Int, url: String, listener :Response.Listener<String>, errorListener: Response.ErrorListener): StringRequest(method,url,listener,errorListener) {

    /**
     * Returns a new map holding only the Auth entry, so no other headers are added here.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val parameters = HashMap<String,String>()
        parameters.put("Auth", token)
        return parameters
    }

    override fun parseNetworkError(volleyError: VolleyError): VolleyError {
        var parsedError = volleyError
        // Rebuilds the error only when the server sent a body, decoded as UTF-8. The new error
        // carries no network response. Timeouts and other failures without a body pass through
        // unchanged.
        if(parsedError.networkResponse != null && parsedError.networkResponse.data != null){
            parsedError = VolleyError(String(parsedError.networkResponse.data))
        }

        return parsedError
    }
}
