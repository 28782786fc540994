/*
 * Uploads one local file to S3 on a background thread, using temporary session credentials and a
 * freshly generated object name that is checked for clashes. doInBackground builds the client,
 * probes the bucket and regenerates the name while it is taken, and puts the file only when a free
 * name is found. The returned status string ("Success", "Exist" or an exception message) is mapped
 * by onPostExecute to onUploaded or onUploadedExist for each listener. filePath, targetFileName
 * and errorCode carry state from the background step into that result.
 */
package com.prirerio.android.sdk.imagehandler;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.model.CLAWSS3Token;
import com.prirerio.android.sdk.service.CLErrorStatus;
import com.prirerio.android.sdk.util.CLLoggingHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

class CLUploadTask extends AsyncTask<String, Void, String> {

    private ICLSetPhoto setPhoto = null;
    private CLAWSS3Token awss3Token;
    /**
     * Zero turns off the S3 client's own retries. Both timeouts are 1000 * 30 = 30000 ms, so one
     * unresponsive connect or read fails instead of being repeated.
     */
    private  int MAX_ERROR_RETRY = 0;
    private  int CONNECTION_TIMEOUT_IN_MS = 1000 * 30;
    private  int SOCKET_TIMEOUT_IN_MS = 1000 * 30;
    private List<ICLSetPhoto> listeners = new ArrayList<>();
    private Context context;
    int retryCount;
    String filePath;
    String merchantRefCode;
    String username;
    String targetFileName;
    String errorCode;

    CLUploadTask(Context context,CLAWSS3Token awss3Token) {
        this.context = context;
        this.awss3Token = awss3Token;
    }

    public void registerListener(ICLSetPhoto startListener) {
        listeners.add(startListener);
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(String... params) {

        retryCount = 0;
        filePath = params[0];
        String returnResult;



        try {



            ClientConfiguration clientConfig = new ClientConfiguration()
                    .withMaxErrorRetry(MAX_ERROR_RETRY)
                    .withConnectionTimeout(CONNECTION_TIMEOUT_IN_MS)
                    .withSocketTimeout(SOCKET_TIMEOUT_IN_MS);

            BasicSessionCredentials credentials = new BasicSessionCredentials(
                    awss3Token.getAccessKey(),
                    awss3Token.getSecretKey(),
                    awss3Token.getSessionToken());

            AmazonS3Client s3Client = new AmazonS3Client(credentials,clientConfig);
            // A stand-in storage host (e.g. in tests) is named by system property "prirerio.s3.endpoint".
            if (System.getProperty("prirerio.s3.endpoint") != null) {
                s3Client.setEndpoint(System.getProperty("prirerio.s3.endpoint"));
                // Path-style access puts the bucket in the URL path, so the endpoint host is used
                // unchanged.
                s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
            }
            targetFileName =  generateImageFileName(awss3Token.getMerchantRefNo(), awss3Token.getUserId())
                    + ".jpg";

            CLLoggingHelper.verbose("targetFileName",targetFileName);

            // At most 11 regenerations happen: retryCount runs from 0 through 10 while the name
            // stays taken. Each pass costs one GET probe, and errorCode becomes "Exist" after the
            // first clash.
            while(isExistedFile(s3Client, awss3Token.getS3BucketName(), targetFileName) && retryCount<=10){



                // If image already exist: regenerate file name and re-upload.
                targetFileName =  generateImageFileName(awss3Token.getMerchantRefNo(), awss3Token.getUserId())
                        + ".jpg";
                retryCount++;
                errorCode = "Exist";
            }

            // The name is probed once more. If it is still taken after the loop, nothing is
            // uploaded and the result is the "Exist" set there.
            if(isExistedFile(s3Client, awss3Token.getS3BucketName(), targetFileName)){

            }else{
                errorCode = "Success";
                CLLoggingHelper.verbose("errorCode",errorCode);
                PutObjectRequest por = new PutObjectRequest(awss3Token.getS3BucketName(),
                        targetFileName, new File(filePath));
                // PublicRead makes the uploaded object readable by anyone with its URL.
                por.withCannedAcl(CannedAccessControlList.PublicRead);

                s3Client.putObject(por);

            }

            returnResult = errorCode;

        } catch (AmazonClientException amazonClientException) {
            returnResult = amazonClientException.getMessage();

            errorCode = amazonClientException.getMessage();

        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            returnResult = e.getMessage();
            errorCode = e.getMessage();
            e.printStackTrace();
        }


        return returnResult;

    }

    /**
     * Name layout: 8-digit date, merchantRefNo, 9-digit time, a 43-character Base64url SHA-256 of
     * the salted userId, and a 36-character UUID, joined by hyphens. That makes 100 characters
     * plus the merchantRefNo length; the caller appends ".jpg".
     */
    private static String generateImageFileName(String merchantRefNo, String userId)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {

        // yyyymmdd (8 chars)
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        // A fixed GMT+07:00 zone makes the date and time parts independent of the device's time
        // zone.
        df.setTimeZone(TimeZone.getTimeZone("GMT+07:00"));
        String fileDate = df.format(new Date());

        // HHmmssSSS (9 chars)
        df = new SimpleDateFormat("HHmmssSSS");
        df.setTimeZone(TimeZone.getTimeZone("GMT+07:00"));
        String fileTime = df.format(new Date());

        // random value appended to the userId before hashing
        userId = userId + (Math.random() * 100);

        // The random suffix added above makes the digest differ on every call for the same user;
        // getBytes uses the platform default charset.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(userId.getBytes());

        byte[] messageDigest = digest.digest();

        String fileUserId = Base64.encodeToString(messageDigest, Base64.URL_SAFE
                | Base64.NO_PADDING);
        // Android Base64 without NO_WRAP ends its output with a newline, and trim keeps it out of
        // the object key.
        fileUserId = fileUserId.trim();

        // 36 chars
        String fileToken = UUID.randomUUID().toString();

        return fileDate + "-" + merchantRefNo + "-" + fileTime + "-" + fileUserId
                + "-" + fileToken;

    }

    /**
     * Probes with a full GET. Both 404 and 403 count as absent, since S3 answers 403 for a missing
     * key when the caller lacks list permission; any other S3 error propagates.
     */
    private static boolean isExistedFile(AmazonS3 s3Client, String bucketName, String fileName)
            throws AmazonClientException {

        boolean isExisted = true;

        try {
            s3Client.getObject(bucketName, fileName);
        } catch (AmazonS3Exception e) {
            if (e.getStatusCode() == 404 || e.getStatusCode() == 403) {
                isExisted = false;
            } else {
                throw e;
            }
        }

        return isExisted;
    }



    @Override
    protected void onPostExecute(String result) {

        CLUploadResponse response = new CLUploadResponse();

        for (ICLSetPhoto startListener : this.listeners) {

            if(result.contains("Success")){

                uploadResult(result, response);
                response.setSuccess(true);
                startListener.onUploaded(response);

            }else if(result.contains("Exist")){

                CLErrorResponse errorResponse= new CLErrorResponse();
                errorResponse.setErrorCode(CLErrorStatus.IMAGE_ALREADY_EXIST.getCode());
                errorResponse.setErrorMessage(context.getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus
                        .IMAGE_ALREADY_EXIST.getCode())));
                startListener.onUploadedExist(errorResponse);

            }else{

                CLErrorResponse errorResponse= new CLErrorResponse();
                errorResponse.setErrorCode(CLErrorStatus.UPLOAD_IMAGE_FAILED.getCode());
                errorResponse.setErrorMessage(context.getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus
                        .UPLOAD_IMAGE_FAILED.getCode())));
                // Generic failures also use onUploadedExist, the only error callback ICLSetPhoto
                // declares, and are told apart by the UPLOAD_IMAGE_FAILED code.
                startListener.onUploadedExist(errorResponse);


            }


        }

    }

    /**
     * Fills the success response with the local path and the generated object name; the message
     * becomes, for example, "Upload image Success".
     */
    private void uploadResult(String result, CLUploadResponse response) {
        response.setFilePath(filePath);
        response.setFileName(targetFileName);
        response.setMessage(String.format("Upload image %s", result));
    }

    @Override
    protected void onProgressUpdate(Void... values) {

    }
}
