/*
 * UI-thread task that closes the progress dialog once a Bluetooth connection attempt ends.
 */
package com.zalririx.iposlite

class ConnectDoneDismissRunnable(private val task: ConnectThreadRunnable) : Runnable {
    override fun run() {
        task.activity.mProgressDialog!!.dismiss()
    }
}
