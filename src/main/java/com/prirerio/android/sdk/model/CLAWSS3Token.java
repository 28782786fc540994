package com.prirerio.android.sdk.model;

/**
 * Short-lived storage credentials the payment host hands out at login, with the bucket that
 * signature and item images go to.
 */
public class CLAWSS3Token {
    private String accessKey;
    private String secretKey;
    private String sessionToken;
    private String merchantRefNo;
    private String userId;
    private String s3BucketName;
    private String s3BucketUrl;

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getMerchantRefNo() {
        return merchantRefNo;
    }

    public String getUserId() {
        return userId;
    }

    public String getS3BucketName() {
        return s3BucketName;
    }

    public String getS3BucketUrl() {
        return s3BucketUrl;
    }
}
