/*
 * Volley error callback for a category sync; its handler takes no action.
 */
package com.zalririx.iposlite

import com.android.volley.Response
import com.android.volley.VolleyError

class SinkronKategoriErrorListener : Response.ErrorListener {
    override fun onErrorResponse(volleyError: VolleyError) {

    }
}
