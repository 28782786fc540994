/*
 * Keeps one lazily created instance per process; getInstance creates it on first use and makes the
 * caller's context the current one on every call. The HTTP, key and properties helpers are built
 * with the instance and never replaced. Session key, user, transaction type and name, card
 * processing mode, merchant, storage token, companions and payment capability start null and
 * change only through their setters. Play services availability is checked against the current
 * context, and isGpn is worked out from the payment capability rather than stored.
 */
package com.prirerio.android.sdk;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.prirerio.android.sdk.bean.TransactionType;
import com.prirerio.android.sdk.companion.printer.CLPrinterCompanion;
import com.prirerio.android.sdk.companion.reader.CLReaderCompanion;
import com.prirerio.android.sdk.model.CLAWSS3Token;
import com.prirerio.android.sdk.model.CLKeyJCE;
import com.prirerio.android.sdk.model.CLTransactionNameEnum;
import com.prirerio.android.sdk.model.CLUser;
import com.prirerio.android.sdk.service.CLJsonHttpUtil;
import com.prirerio.android.sdk.service.ICLJsonHttpUtil;

/**
 * The one state of the SDK in a process: every handler takes it, so a session opened by the login
 * handler is the one later handlers send.
 */
public class CLApplicationState implements ICLApplicationState {

    /**
     * Created only inside the synchronized getInstance, so concurrent first calls still yield a
     * single instance.
     */
    private static CLApplicationState instance;

    /**
     * A later getInstance caller replaces it, so code that keeps the instance sees the newest
     * caller's context, not its own.
     */
    private Context currentContext;
    /**
     * Final and built with the instance, so every caller gets the same HTTP helper, key holder and
     * properties holder.
     */
    private final ICLJsonHttpUtil jsonHttpUtil = new CLJsonHttpUtil();
    private final CLKeyJCE keyJCE = new CLKeyJCE();
    private final CLPropertiesHolder propertyHolder = new CLPropertiesHolder();
    /**
     * Null until setSessionKey is called, and it stays until setSessionKey stores another value,
     * which may be null.
     */
    private String sessionKey;
    private CLUser user;
    private TransactionType transactionType;
    private CLTransactionNameEnum transactionName;
    private CLCardProcessingMode cardProcessingMode;
    private CLMerchant merchant;
    private CLAWSS3Token awsS3Token;
    private CLReaderCompanion readerCompanion;
    private CLPrinterCompanion printerCompanion;
    private CLPaymentCapability paymentCapability;

    /**
     * Returns the shared state with the context of the handler now being created as its current one.
     */
    public static synchronized CLApplicationState getInstance(Context context) {
        if (instance == null) {
            instance = new CLApplicationState();
        }
        // Assigned on every call, not only when the instance is created.
        instance.currentContext = context;
        return instance;
    }

    @Override
    public Context getCurrentContext() {
        return currentContext;
    }

    @Override
    public ICLJsonHttpUtil getJsonHttpUtil() {
        return jsonHttpUtil;
    }

    @Override
    public String getSessionKey() {
        return sessionKey;
    }

    @Override
    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    @Override
    public CLKeyJCE getKeyJCE() {
        return keyJCE;
    }

    @Override
    public CLUser getUser() {
        return user;
    }

    @Override
    public void setUser(CLUser user) {
        this.user = user;
    }

    @Override
    public CLPropertiesHolder getPropertyHolder() {
        return propertyHolder;
    }

    @Override
    public boolean isPlayServiceAvailable() {
        // Uses the context of the most recent getInstance call, and any result other than SUCCESS,
        // such as a missing or outdated service, gives false.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(currentContext) == ConnectionResult.SUCCESS;
    }

    @Override
    public TransactionType getTransactionType() {
        return transactionType;
    }

    @Override
    public void setTransactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    @Override
    public void setTransactionName(CLTransactionNameEnum transactionName) {
        this.transactionName = transactionName;
    }

    @Override
    public void setCardProcessingMode(CLCardProcessingMode cardProcessingMode) {
        this.cardProcessingMode = cardProcessingMode;
    }

    @Override
    public CLMerchant getMerchant() {
        return merchant;
    }

    @Override
    public void setMerchant(CLMerchant merchant) {
        this.merchant = merchant;
    }

    @Override
    public CLAWSS3Token getAWSS3Token() {
        return awsS3Token;
    }

    @Override
    public void setAWSS3Token(CLAWSS3Token awsS3Token) {
        this.awsS3Token = awsS3Token;
    }

    @Override
    public CLReaderCompanion getReaderCompanion() {
        return readerCompanion;
    }

    @Override
    public void setReaderCompanion(CLReaderCompanion readerCompanion) {
        this.readerCompanion = readerCompanion;
    }

    @Override
    public CLPrinterCompanion getPrinterCompanion() {
        return printerCompanion;
    }

    @Override
    public void setPrinterCompanion(CLPrinterCompanion printerCompanion) {
        this.printerCompanion = printerCompanion;
    }

    @Override
    public CLPaymentCapability getPaymentCapability() {
        return paymentCapability;
    }

    @Override
    public void setPaymentCapability(CLPaymentCapability paymentCapability) {
        this.paymentCapability = paymentCapability;
    }

    /**
     * GPN card processing is on when the payment capability the host gave at login offers one of
     * its card options (CLRegularGpnPay: local or international card).
     */
    @Override
    public boolean isGpn() {
        // Example: a capability whose getLocalCardPay is non-null and getInternationalCardPay is
        // null gives true; a null capability, or one with both null, gives false.
        return paymentCapability != null
                && (paymentCapability.getLocalCardPay() != null || paymentCapability.getInternationalCardPay() != null);
    }
}
