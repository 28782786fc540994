/*
 * Volley error callback for an item sync whose handler takes no action.
 */
package com.zalririx.iposlite

import com.android.volley.Response
import com.android.volley.VolleyError

class SinkronItemErrorListener : Response.ErrorListener {
    override fun onErrorResponse(volleyError: VolleyError) {

    }
}
