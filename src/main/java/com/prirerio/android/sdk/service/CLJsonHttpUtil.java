/*
 * Sends JSON requests over HttpURLConnection on background AsyncTasks and hands each result back
 * to a receiver. Both async entry points build a JsonAsyncTask whose getResult runs either a plain
 * string POST or the encrypted object POST, and exceptions become results with status 503 or 500
 * rather than being thrown. The object path encrypts the serialized DTO, posts it, splits the
 * pipe-separated reply, unwraps the AES key with RSA and decrypts the body into a JSONServiceDTO.
 * Every POST stores the value of any Set-Cookie header in the static CLReusableHttpClient.cookie,
 * which all requests share.
 */
package com.prirerio.android.sdk.service;

import android.os.AsyncTask;
import android.os.Build;

import com.prirerio.android.sdk.bean.JSONFactory;
import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.bean.JSONServiceError;
import com.prirerio.android.sdk.bean.ServiceName;
import com.prirerio.android.sdk.model.CLKeyJCE;
import com.prirerio.android.sdk.util.CLLoggingHelper;
import com.prirerio.android.sdk.util.CLStringUtil;
import com.prirerio.android.sdk.util.encryption.CLEncryptionUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * @see ICLJsonHttpUtil
 */
public class CLJsonHttpUtil implements ICLJsonHttpUtil {

    /**
     * Chooses one of four connection factories by URL scheme and request method; any url not
     * starting with "https" takes the plain HTTP factories, and any method other than "POST" is
     * treated as a GET.
     */
    private HttpURLConnection getConnectionInstance(String url, String requestType) {
        HttpURLConnection connection;
        if (url.startsWith("https")) {
            if (requestType.equals("POST")) {
                connection = CLReusableHttpClient.postHttpsInstance(url);
            } else {
                connection = CLReusableHttpClient.getHttpsInstance(url);
            }
        } else {
            if (requestType.equals("POST")) {
                connection = CLReusableHttpClient.postHttpInstance(url);
            } else {
                connection = CLReusableHttpClient.getHttpInstance(url);
            }
        }
        return connection;
    }

    /**
     * Payment initiation and signature confirmation get dedicated HTTPS POST connections whatever
     * the URL scheme or requested method; every other service name falls through to the scheme and
     * method choice.
     */
    private HttpURLConnection getConnectionInstance(String url, String requestType, String serviceName) {

        HttpURLConnection connection;
        if (serviceName.equals(ServiceName.INIT_PAYMENT.name())) {
            connection = CLReusableHttpClient.postHttpsInstanceInitPayment(url);

        } else if (serviceName.equals(ServiceName.CONFIRM_SIGNATURE.name())) {
            connection = CLReusableHttpClient.postHttpsInstanceConfirmPayment(url);
        } else {
            // The overload above picks the connection by scheme and method.
            connection = getConnectionInstance(url, requestType);
        }
        return connection;
    }


    @Override
    public <T> void postAsStringAsync(String url, final String content, final ICLJsonHttpReceiver<T> receiver) {

        // Posts content unencrypted through the two-argument postAsString, so the receiver gets
        // the raw response text as content.
        JsonAsyncTask<T> task = new JsonAsyncTask<T>(receiver) {
            @Override
            protected CLJsonHttpResult<T> getResult(String url) throws Exception {
                return postAsString(url, content);
            }
        };

        // From API level 11 the task runs on the shared thread pool so several requests can
        // proceed at once; on older levels plain execute() is used.
        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            task.execute(url);
        }
    }

    /**
     * @see ICLJsonHttpUtil
     */
    @Override
    public <T> void postAsObjectAsync(final String sessionKey, String url, final JSONServiceDTO content, final CLKeyJCE keyJCE, final ICLJsonHttpReceiver<T> receiver) {

        // Runs the encrypted object round trip in the background; exceptions thrown by getResult
        // are caught in doInBackground.
        JsonAsyncTask<T> task = new JsonAsyncTask<T>(receiver) {
            @Override
            protected CLJsonHttpResult<T> getResult(String url) throws Exception {
                return postAsObject(sessionKey, url, content, keyJCE);
            }
        };

        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            task.execute(url);
        }
    }

    /**
     * Returns the HTTP result of the post with its content replaced by either the decrypted
     * response DTO or a DTO carrying the server's error; crypto failures during encryption or
     * decryption are rethrown as IOException, which the task reports with status 500.
     */
    private CLJsonHttpResult postAsObject(String sessionKey,
            String url,
            JSONServiceDTO content,
            CLKeyJCE keyJCE) throws IOException {

        // A null session key leaves whatever key the DTO already carries.
        if (sessionKey != null) content.setSessionKey(sessionKey);
        String request = JSONFactory.toJson(content);
        String encryptedContent = null;

        try {
            // The serialized request is encrypted with the key material's RSA public key and
            // aggregator id before it is posted.
            encryptedContent = CLEncryptionUtil.doAESEncryptPOST(request, keyJCE.getRsaPublicKey(), keyJCE.getAggregatorId());
        } catch ( NoSuchAlgorithmException
                | NoSuchPaddingException
                | InvalidKeyException
                | IllegalBlockSizeException
                | BadPaddingException
                | InvalidAlgorithmParameterException e) {

            e.printStackTrace();
            throw new IOException(e);
        }

        CLJsonHttpResult jsonHttpResult = postAsString(url, encryptedContent, content.getServiceName());
        String responseContent = (String) jsonHttpResult.getContent();
        // The character class matches a literal pipe, whereas a bare "|" would be an empty
        // alternation that splits between every character. A reply "K|B" gives ["K", "B"]; a reply
        // with no pipe gives a one-element array holding the whole text.
        String[] dataArray = responseContent.split("[|]");
         String encryptedAESKey = dataArray[0];
        String encryptedBody = "";
        // handle if response error
        if (dataArray.length < 2) {
            // Without a second field the whole reply is read as JSON holding an "error" object,
            // whose code and message become the result's JSONServiceError.
            String errorResponse = new Gson().fromJson(encryptedAESKey, JsonObject.class).get("error").toString();
            JsonObject errorObject = new Gson().fromJson(errorResponse, JsonObject.class);
            int errorCode = errorObject.get("code").getAsInt();
            String errorMessage = errorObject.get("message").toString();

            // Codes from 2001 to 3999 are reported as 408, which CLRequestObjectTask routes to
            // onUnauthorized; any other code, such as 1500 or 4000, becomes status 0 and reaches
            // onFailed there.
            if (errorCode > 2000 && errorCode < 4000)
                jsonHttpResult.setHttpStatusCode(HttpURLConnection.HTTP_CLIENT_TIMEOUT);
            else
                jsonHttpResult.setHttpStatusCode(0);

            JSONServiceDTO errorResponseDto = new JSONServiceDTO();
            errorResponseDto.setError(new JSONServiceError(errorCode, errorMessage));
            jsonHttpResult.setContent(errorResponseDto);
            return jsonHttpResult;
        }
        else { encryptedBody = dataArray[1];}


        // The first field is the RSA-wrapped AES key; the second field is passed to doAESDecrypt
        // with that key to get the plain JSON reply.
        String plainTextAESKey = CLEncryptionUtil.decryptRSA(encryptedAESKey, keyJCE);

       String plainTextResponse = null;
        try {
            plainTextResponse = CLEncryptionUtil.doAESDecrypt(plainTextAESKey, encryptedBody);
        } catch ( NoSuchAlgorithmException
                | NoSuchPaddingException
                | InvalidKeyException
                | IllegalBlockSizeException
                | BadPaddingException
                | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            throw new IOException(e);
        }

        // The HTTP status code from the post is left unchanged, so the receiver sees the original
        // status together with the parsed DTO.
        JSONServiceDTO responseDto = (JSONServiceDTO) JSONFactory.fromJSON(plainTextResponse, JSONServiceDTO.class);

        jsonHttpResult.setContent(responseDto);

        return jsonHttpResult;
    }

    /**
     * Writes content as UTF-8 to a POST connection chosen by scheme, then reads the reply; the
     * result holds the status code and the body text, or null content when no stream is available.
     */
    private CLJsonHttpResult postAsString(String url
                                          , String content) throws IOException {
        CLJsonHttpResult jsonHttpResult = new CLJsonHttpResult();
        HttpURLConnection connection = getConnectionInstance(url, "POST");

        byte[] outputInBytes = content.getBytes("UTF-8");
        OutputStream os = connection.getOutputStream();
        try {
            os.write(outputInBytes);
        } finally {
            os.close();
        }

        String cookie = connection.getHeaderField("Set-Cookie");
        if (cookie != null) {

            // only the cookie value is kept, without its name and attributes
            int end = cookie.indexOf(";");
            // For "SID=abc; Path=/", indexOf("=") is 3 and end is 7, giving "abc". Without ";" the
            // value runs to the end of the header; without "=" the start index is 0, so the header
            // is kept from its first character up to ";".
            cookie = cookie.substring(cookie.indexOf("=") + 1, end < 0 ? cookie.length() : end);

            if (cookie != null) {
                // The value lives in a static field, so the most recent Set-Cookie from any
                // request overwrites the previous one.
                CLReusableHttpClient.cookie = cookie;
            }
        }

        InputStream in;
        // Codes 200 to 399 read the normal stream and anything else reads the error stream, so
        // error bodies still reach the caller as content.
        int statusCode = connection.getResponseCode();
        if (statusCode >= 200 && statusCode < 400) {
            in = connection.getInputStream();
        } else {
            in = connection.getErrorStream();
        }

        String result = null;
        // getErrorStream can return null when the server sent no body, which leaves the content
        // null.
        if (in != null) {
            result = CLStringUtil.convertInputStreamToString(in);
        }

        jsonHttpResult.setHttpStatusCode(statusCode);
        jsonHttpResult.setContent(result);

        return jsonHttpResult;
    }

    /**
     * Behaves like the two-argument version except that the connection is picked by service name,
     * which is how the payment calls get their dedicated connections.
     */
    private CLJsonHttpResult postAsString(String url,
                                          String content,
                                          String serviceName) throws IOException {

        CLJsonHttpResult jsonHttpResult = new CLJsonHttpResult();

        HttpURLConnection connection = getConnectionInstance(url, "POST", serviceName);

        byte[] outputInBytes = content.getBytes("UTF-8");
        OutputStream os = connection.getOutputStream();
        try {
            os.write(outputInBytes);
        } finally {
            os.close();
        }

        String cookie = connection.getHeaderField("Set-Cookie");
        if (cookie != null) {

            // only the cookie value is kept, without its name and attributes
            int end = cookie.indexOf(";");
            cookie = cookie.substring(cookie.indexOf("=") + 1, end < 0 ? cookie.length() : end);

            if (cookie != null) {
                CLReusableHttpClient.cookie = cookie;
            }
        }

        InputStream in;
        int statusCode = connection.getResponseCode();
        if (statusCode >= 200 && statusCode < 400) {
            in = connection.getInputStream();
        } else {
            in = connection.getErrorStream();
        }

        String result = null;
        if (in != null) {
            result = CLStringUtil.convertInputStreamToString(in);
        }

        jsonHttpResult.setHttpStatusCode(statusCode);
        jsonHttpResult.setContent(result);


        return jsonHttpResult;
    }

    /**
     * A refused connection becomes status 503 with the exception message as content, and
     * CLRequestObjectTask treats that status as a failed URL.
     */
    private <T> CLJsonHttpResult<T> parseConnectionException(ConnectException e) {

        CLJsonHttpResult<T> jsonHttpResult = new CLJsonHttpResult<>();
        jsonHttpResult.setHttpStatusCode(HttpURLConnection.HTTP_UNAVAILABLE);
        jsonHttpResult.setContent((T) e.getMessage());
        return jsonHttpResult;
    }

    /**
     * Base for one background request: subclasses supply getResult, and the result, whether
     * success or failure, is handed to the receiver when the background work ends.
     */
    private abstract class JsonAsyncTask<T> extends AsyncTask<String, Void, CLJsonHttpResult<T>> {

        private ICLJsonHttpReceiver<T> receiver;

        JsonAsyncTask(ICLJsonHttpReceiver<T> receiver) {
            this.receiver = receiver;
        }

        @Override
        protected CLJsonHttpResult<T> doInBackground(String... params) {

            CLJsonHttpResult<T> jsonHttpResult;
            try {
                // A task already cancelled skips the request and returns null.
                jsonHttpResult = isCancelled() ? null : getResult(params[0]);
            } catch (ConnectException e) {
                jsonHttpResult = parseConnectionException(e);
            } catch (Exception e) {
                CLLoggingHelper.verbose("CLJsonHttpUtil", e.getMessage());
                // Any other failure, including the IOException that wraps crypto errors, becomes a
                // 500 result.
                jsonHttpResult = parseException(e);
            }
            return jsonHttpResult;
        }

        @Override
        protected void onPostExecute(CLJsonHttpResult<T> tHttpResult) {
            // AsyncTask calls onPostExecute on the main thread, so the receiver is invoked there.
            receiver.onJsonHttpResult(tHttpResult);
        }

        /**
         * wraps any other exception of the request into a result with status 500
         */
        CLJsonHttpResult<T> parseException(Exception e) {
            // The message is stored as content through an unchecked cast, so receivers can get a
            // String where T is expected.
            CLJsonHttpResult<T> jsonHttpResult = new CLJsonHttpResult<>();
            jsonHttpResult.setHttpStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
            jsonHttpResult.setContent((T) e.getMessage());

            return jsonHttpResult;
        }

        /**
         * Performs the blocking request on the background thread.
         */
        protected abstract CLJsonHttpResult<T> getResult(String url) throws Exception;

    }

}
