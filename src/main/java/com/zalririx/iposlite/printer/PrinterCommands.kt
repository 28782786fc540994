package com.zalririx.iposlite.printer

/**
 * ESC/POS command bytes written straight to a Bluetooth printer.
 */
object PrinterCommands {
    val LF = byteArrayOf(0x0A)
    val FEED_LINE = byteArrayOf(0x0A)
    val ESC_ALIGN_LEFT = byteArrayOf(0x1B, 0x61, 0)
    val ESC_ALIGN_CENTER = byteArrayOf(0x1B, 0x61, 1)
    val ESC_ALIGN_RIGHT = byteArrayOf(0x1B, 0x61, 2)
}
