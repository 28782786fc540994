package com.zalririx.iposlite.helper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter

/**
 * Draws text as a QR code: a square bitmap, black modules on white, as wide as the shorter side of
 * the screen.
 */
object QRGenerator {
    fun encodeAsBitmap(context: Context, content: String): Bitmap {
        val metrics = context.resources.displayMetrics
        val size = Math.min(metrics.widthPixels, metrics.heightPixels)
        val matrix = MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
        val pixels = IntArray(matrix.width * matrix.height)
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                pixels[y * matrix.width + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }
}
