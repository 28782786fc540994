/*
 * Calls the payment activity's printer disconnect, started on its own thread.
 */
package com.zalririx.iposlite

class PtrReceiveDisconnectRunnable(private val task: PtrReceiveRunnable) : Runnable {
    override fun run() {
        task.activity.disconnectPrinter()
    }
}
