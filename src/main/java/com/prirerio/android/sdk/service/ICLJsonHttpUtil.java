package com.prirerio.android.sdk.service;

import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.model.CLKeyJCE;

/**
 * Posts to the payment host off the main thread.
 */
public interface ICLJsonHttpUtil {

    /**
     * Posts content as it is; the receiver gets the reply body as a String.
     */
    <T> void postAsStringAsync(String url, String content, ICLJsonHttpReceiver<T> receiver);

    /**
     * Posts the DTO with the session key inside the SDK's RSA/AES envelope; the receiver gets the
     * decrypted reply as a JSONServiceDTO.
     */
    <T> void postAsObjectAsync(String sessionKey, String url, JSONServiceDTO content, CLKeyJCE keyJCE, ICLJsonHttpReceiver<T> receiver);
}
