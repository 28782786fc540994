/*
 * Builds a Volley string request that puts the token in an "Auth" header. When an error response
 * carries a body, the request turns that body into the message of the error passed to the error
 * listener.
 */
package com.zalririx.iposlite

import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest

import kotlin.jvm.internal.Ref

class SinkronMetodePembayaranStringRequest (private val activity : LoginPegawaiActivity, private val token: String, private val dir: Ref.ObjectRef<*>, method: Int, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener): StringRequest(method,url,listener,errorListener) {

    /**
     * Returns a map with only the Auth header, built again on every call.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val parameters = HashMap<String,String>()
        parameters.put("Auth", token)
        return parameters
    }

    override fun parseNetworkError(volleyError: VolleyError): VolleyError {
        var parsedError = volleyError
        // If there is no response or no body, the original error is kept. Otherwise the body
        // bytes, decoded as UTF-8, become the message of a fresh error that no longer holds the
        // network response.
        if(parsedError.networkResponse != null && parsedError.networkResponse.data != null){
            parsedError = VolleyError(String(parsedError.networkResponse.data))
        }

        return parsedError
    }
}
