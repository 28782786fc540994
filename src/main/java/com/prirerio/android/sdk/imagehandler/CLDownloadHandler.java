/*
 * Starts an image download for a caller and reports the outcome to the ICLDownloadService given at
 * construction. doDownload builds the image URL, creates a CLDownloadTask, registers itself as
 * that task's listener and runs it. The task later calls onDownloaded or onDownloadFailed on the
 * main thread, and this class turns those into onDownloadImageSuccess or onDownloadImageError.
 * Session and network problems raised through the base class's hooks reach the caller through the
 * same error callback.
 */
package com.prirerio.android.sdk.imagehandler;

import android.content.Context;

import com.prirerio.android.sdk.CLBaseRequestHandler;
import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.service.CLErrorStatus;
import com.prirerio.android.sdk.util.CLLoggingHelper;

public class CLDownloadHandler extends CLBaseRequestHandler implements ICLDownloadHandler, ICLGetPhoto {

    private ICLDownloadService downloadService;
    private CLDownloadImageResponse response;

    public CLDownloadHandler(Context context, ICLDownloadService downloadService) {
        super(context);
        this.downloadService = downloadService;
    }

    /**
     *
     * @param awsUrlImage image path, or the full image url
     * @param isFullUrl where true = no need to concat the bucketurl
     *                  , false = need to concat the bucketurl
     */
    @Override
    public void doDownload(String awsUrlImage, boolean isFullUrl) {

        response = new CLDownloadImageResponse();

        if (isRequestValid()) {

            CLDownloadTask task = new CLDownloadTask();
            // Registering before execute ensures the listener is already in place when
            // onPostExecute runs.
            task.registerListener(this);
            // When isFullUrl is false, the S3 bucket URL from the shared application state is
            // joined with a slash. For example, bucket URL B and path "img/a.jpg" give
            // "B/img/a.jpg"; a leading slash in the path is not stripped, so "/img/a.jpg" yields
            // "B//img/a.jpg".
            String imageUrl = isFullUrl ? awsUrlImage : String.format("%s/%s",applicationState.getAWSS3Token().getS3BucketUrl(), awsUrlImage);
            task.execute(imageUrl);


        }


    }

    @Override
    protected void onHandleSessionNotValid() {
        downloadService.onDownloadImageError(sessionNotValidResponse());
    }

    @Override
    protected void onHandleNoNetwork() {
        downloadService.onDownloadImageError(noNetworkResponse());
    }

    @Override
    public void onDownloaded(CLDownloadImageResponse response) {
        downloadService.onDownloadImageSuccess(response);
    }

    @Override
    public void onDownloading(Void... values) {
        CLLoggingHelper.verbose("CLDownloadHandler", " Value: "+ (new double[0])[0] * 2+"%");
    }

    @Override
    public void onDownloadFailed(CLDownloadImageResponse response) {
        CLErrorResponse errorResponse = new CLErrorResponse();
        errorResponse.setErrorCode(CLErrorStatus.DOWNLOAD_IMAGE_FAILED.getCode());
        // The user-facing text is a string resource looked up from the status code, so it follows
        // the device locale.
        errorResponse.setErrorMessage(context.getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.DOWNLOAD_IMAGE_FAILED.getCode())));
        downloadService.onDownloadImageError(errorResponse);
    }
}
