/*
 * UI-thread task that closes the progress dialog after a failed Bluetooth connection.
 */
package com.zalririx.iposlite

class ConnectFailureDismissRunnable(private val task: ConnectThreadRunnable) : Runnable {
    override fun run() {
        task.activity.mProgressDialog!!.dismiss()
    }
}
