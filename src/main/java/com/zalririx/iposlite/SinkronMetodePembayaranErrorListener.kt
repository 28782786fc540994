/*
 * Volley error callback for a payment-method sync; its handler takes no action.
 */
package com.zalririx.iposlite

import com.android.volley.Response
import com.android.volley.VolleyError

class SinkronMetodePembayaranErrorListener : Response.ErrorListener {
    override fun onErrorResponse(volleyError: VolleyError) {

    }
}
