package com.zalririx.iposlite.printer

import android.app.Activity
import android.content.Context
import android.support.v7.app.AlertDialog
import android.widget.Toast

import com.epson.epos2.Epos2Exception

/**
 * Tells the user about printer errors: in a dialog when given an activity, else (e.g. the
 * application context) as a toast.
 */
object ShowMsg {

    fun showException(e: Exception, method: String, context: Context) {
        val detail = if (e is Epos2Exception) "error status " + e.errorStatus else e.toString()
        show("$method: $detail", context)
    }

    fun showResult(code: Int, errMsg: String, context: Context) {
        show(if (errMsg.isEmpty()) "Result: $code" else "Result: $code\n$errMsg", context)
    }

    fun showMsg(msg: String, context: Context) {
        show(msg, context)
    }

    private fun show(msg: String, context: Context) {
        if (context is Activity) {
            AlertDialog.Builder(context).setMessage(msg).setPositiveButton("OK", null).show()
        } else {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        }
    }
}
