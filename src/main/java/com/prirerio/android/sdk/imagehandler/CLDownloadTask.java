/*
 * Fetches one image URL on a background thread and decodes it into a Bitmap. Back on the main
 * thread, it wraps the result in a CLDownloadImageResponse and passes it to every registered
 * ICLGetPhoto listener. A null Bitmap, whether from an IOException or from data BitmapFactory
 * cannot decode, is reported as a failure.
 */
package com.prirerio.android.sdk.imagehandler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class CLDownloadTask extends AsyncTask<String, Void, Bitmap> {



    private List<ICLGetPhoto> listeners = new ArrayList<>();
    private Bitmap bmp;
    private String imageUrl;

    public void registerListener(ICLGetPhoto getPhoto) {
        listeners.add(getPhoto);
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Bitmap doInBackground(String... params) {

        // Only the first argument given to execute is used; any further URLs are ignored.
        imageUrl = params[0];
        URLConnection connection = null;
        try {

            URL url = new URL(imageUrl);
            connection = url.openConnection();
            InputStream in = connection.getInputStream();
            try {
                bmp = BitmapFactory.decodeStream(in);
            } finally {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }

        } catch (IOException e) {
            bmp = null;
        } finally {
            // disconnect releases the HTTP connection; the instanceof check lets non-HTTP URL
            // schemes skip it.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }

        return bmp;
    }

    @Override
    protected void onPostExecute(Bitmap result) {


        CLDownloadImageResponse response = new CLDownloadImageResponse();
        response.setPhoto(result);

        // All listeners share one response object, so each sees the same photo and message.
        if(result !=null){
            for (ICLGetPhoto startListener : this.listeners) {

                response.setMessage("Download success.");
                startListener.onDownloaded(response);

            }
        }else {

            for (ICLGetPhoto startListener : this.listeners) {

                response.setMessage("Download failed.");
                startListener.onDownloadFailed(response);

            }
        }

    }

    @Override
    protected void onProgressUpdate(Void... values) {

        for (ICLGetPhoto startListener : this.listeners) {

            startListener.onDownloading(values);

        }

    }
}
