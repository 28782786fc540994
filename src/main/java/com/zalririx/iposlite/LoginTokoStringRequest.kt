/*
 * Posts a store login as form fields: the entered email goes under "email" and the password under
 * "password". The response and any error go straight to the listeners given by LoginTokoActivity.
 */
package com.zalririx.iposlite

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import kotlin.jvm.internal.Ref

class LoginTokoStringRequest(private val activity: LoginTokoActivity, private val username: String, private val password: String, private val message: Ref.ObjectRef<*>, method:Int, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(method, url, listener, errorListener) {

    /**
     * Volley sends these values form-encoded in the POST body.
     */
    override fun getParams(): MutableMap<String, String> {
        val parameters = HashMap<String,String>()
        parameters.put("email",username)
        parameters.put("password",password)

        return parameters
    }
}
