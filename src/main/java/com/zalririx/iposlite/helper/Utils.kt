package com.zalririx.iposlite.helper

import android.graphics.Bitmap
import android.graphics.Color

object Utils {
    /**
     * Turns the bitmap into an ESC/POS raster image command (GS v 0): one bit per pixel, set for
     * dark, opaque pixels, rows padded to whole bytes.
     */
    fun decodeBitmap(bmp: Bitmap): ByteArray {
        val width = bmp.width
        val height = bmp.height
        val bytesPerRow = (width + 7) / 8
        val command = ByteArray(8 + bytesPerRow * height)
        command[0] = 0x1D
        command[1] = 0x76
        command[2] = 0x30
        command[3] = 0
        command[4] = (bytesPerRow % 256).toByte()
        command[5] = (bytesPerRow / 256).toByte()
        command[6] = (height % 256).toByte()
        command[7] = (height / 256).toByte()
        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixel = bmp.getPixel(x, y)
                val luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000
                if (Color.alpha(pixel) >= 128 && luminance < 128) {
                    val index = 8 + y * bytesPerRow + x / 8
                    command[index] = (command[index].toInt() or (0x80 shr (x % 8))).toByte()
                }
            }
        }
        return command
    }
}
