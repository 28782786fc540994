package com.zalririx.iposlite.printer

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.starmicronics.stario.StarIOPort
import com.starmicronics.stario.StarIOPortException

/**
 * Sends command bytes to a Star printer through StarIO on a worker thread and reports the outcome
 * on the main thread.
 */
object Communication {

    enum class Result {
        Success,
        ErrorOpenPort,
        ErrorBeginCheckedBlock,
        ErrorEndCheckedBlock,
        ErrorReadPort,
        ErrorWritePort
    }

    interface SendCallback {
        fun onStatus(result: Boolean, communicateResult: Result)
    }

    /**
     * Sends under a lock on [lock], so one sender's jobs do not interleave. The printer must be
     * online at the start and at the end of the checked block; the result names the step that
     * failed. timeout is the port open timeout in milliseconds.
     */
    fun sendCommands(lock: Any, commands: ByteArray, portName: String, portSettings: String, timeout: Int, context: Context, callback: SendCallback) {
        Thread {
            var result = Result.ErrorOpenPort
            synchronized(lock) {
                var port: StarIOPort? = null
                try {
                    port = StarIOPort.getPort(portName, portSettings, timeout, context)
                    result = Result.ErrorBeginCheckedBlock
                    if (!port.beginCheckedBlock().offline) {
                        result = Result.ErrorWritePort
                        port.writePort(commands, 0, commands.size)
                        result = Result.ErrorEndCheckedBlock
                        port.setEndCheckedBlockTimeoutMillis(30000)
                        if (!port.endCheckedBlock().offline) {
                            result = Result.Success
                        }
                    }
                } catch (e: StarIOPortException) {
                    // result names the step that failed
                } finally {
                    if (port != null) {
                        try {
                            StarIOPort.releasePort(port)
                        } catch (e: StarIOPortException) {
                        }
                    }
                }
            }
            val finalResult = result
            Handler(Looper.getMainLooper()).post { callback.onStatus(finalResult == Result.Success, finalResult) }
        }.start()
    }
}
