/*
 * The contract for the SDK-wide state object. CLBaseRequestHandler gets its implementation from
 * CLApplicationState.getInstance(context) and calls getSessionKey before any request it checks
 * with isRequestValid. CLLoginHandler checks only the network before it logs in.
 */
package com.prirerio.android.sdk;

import android.content.Context;

import com.prirerio.android.sdk.bean.TransactionType;
import com.prirerio.android.sdk.companion.printer.CLPrinterCompanion;
import com.prirerio.android.sdk.companion.reader.CLReaderCompanion;
import com.prirerio.android.sdk.model.CLAWSS3Token;
import com.prirerio.android.sdk.model.CLKeyJCE;
import com.prirerio.android.sdk.model.CLTransactionNameEnum;
import com.prirerio.android.sdk.model.CLUser;
import com.prirerio.android.sdk.service.ICLJsonHttpUtil;

/**
 * What every handler and presenter shares while the SDK runs: the context, the HTTP utility, the
 * session key and keys from the handshake, the logged-in user and the merchant's settings.
 */
public interface ICLApplicationState {

    Context getCurrentContext();

    ICLJsonHttpUtil getJsonHttpUtil();

    /**
     * A null or empty key means there is no session. isRequestValid then calls
     * onHandleSessionNotValid and nothing is sent.
     */
    String getSessionKey();

    void setSessionKey(String sessionKey);

    CLKeyJCE getKeyJCE();

    CLUser getUser();

    void setUser(CLUser user);

    CLPropertiesHolder getPropertyHolder();

    boolean isPlayServiceAvailable();

    TransactionType getTransactionType();

    void setTransactionType(TransactionType transactionType);

    void setTransactionName(CLTransactionNameEnum transactionName);

    void setCardProcessingMode(CLCardProcessingMode cardProcessingMode);

    CLMerchant getMerchant();

    void setMerchant(CLMerchant merchant);

    CLAWSS3Token getAWSS3Token();

    void setAWSS3Token(CLAWSS3Token awsS3Token);

    /**
     * The reader and printer companions kept here carry their own connected flag and last message.
     * Code that shares this state reads one companion object rather than separate copies.
     */
    CLReaderCompanion getReaderCompanion();

    void setReaderCompanion(CLReaderCompanion readerCompanion);

    CLPrinterCompanion getPrinterCompanion();

    void setPrinterCompanion(CLPrinterCompanion printerCompanion);

    CLPaymentCapability getPaymentCapability();

    void setPaymentCapability(CLPaymentCapability paymentCapability);

    boolean isGpn();
}
