package com.zalririx.iposlite.helper

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.widget.ImageView
import java.io.IOException
import java.net.URL

/**
 * Downloads the image at the URL given to execute off the main thread, then shows it in the view.
 * An image that cannot be fetched or decoded leaves the view empty.
 */
class DownloadImageTask(private val imageView: ImageView) : AsyncTask<String, Void, Bitmap?>() {
    override fun doInBackground(vararg urls: String?): Bitmap? {
        return try {
            URL(urls[0]).openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            null
        }
    }

    override fun onPostExecute(result: Bitmap?) {
        imageView.setImageBitmap(result)
    }
}
