/*
 * Receives errors from the transaction-saving request and does nothing with them.
 */
package com.zalririx.iposlite

import com.android.volley.Response
import com.android.volley.VolleyError

class SimpanTransaksiServerErrorListener : Response.ErrorListener{
    override fun onErrorResponse(volleyError: VolleyError?) {
    }
}
