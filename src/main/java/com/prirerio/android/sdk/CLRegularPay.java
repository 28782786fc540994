package com.prirerio.android.sdk;

import com.prirerio.android.sdk.bean.TransactionType;
import com.prirerio.android.sdk.payment.CLVerificationMode;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Base for card payments: optional card scheme filter, private label names and verification modes.
 */
public abstract class CLRegularPay extends CLBasePayment {
    /**
     * Null means no scheme filter; protected so subclasses can assign it in their constructors.
     */
    protected Set<CLCardScheme> validCardSchemes;
    protected Set<String> privateLabels;
    /**
     * Never initialised here, so it stays null until setVerificationModes is called.
     */
    private Set<CLVerificationMode> verificationModes;

    public CLRegularPay(TransactionType transactionType) {
        this(transactionType, null, null);
    }

    /**
     * Set validCardSchemes with null if you want all cards available
     */
    public CLRegularPay(TransactionType transactionType, Set<CLCardScheme> validCardSchemes) {
        this(transactionType, validCardSchemes, null);
    }

    /**
     * Set validCardSchemes with null if you want all cards available
     */
    public CLRegularPay(TransactionType transactionType, Set<CLCardScheme> validCardSchemes, Set<String> privateLabels) {
        super(transactionType);
        this.validCardSchemes = validCardSchemes;
        this.privateLabels = privateLabels;
    }

    public Set<CLCardScheme> getValidCardSchemes() {
        return validCardSchemes;
    }

    public void setValidCardSchemes(Set<CLCardScheme> validCardSchemes) {
        this.validCardSchemes = validCardSchemes;
    }

    /**
     * @return private label card names.
     */
    public Set<String> getPrivateLabels() {
        return privateLabels;
    }

    /**
     * @param privateLabels private label card names.
     */
    public void setPrivateLabels(Set<String> privateLabels) {
        this.privateLabels = privateLabels;
    }

    /**
     * Add one card scheme, creating the set if needed.
     *
     * @param cardScheme
     */
    public void addCardScheme(CLCardScheme cardScheme) {
        // Creating the set lazily means a null filter, which allows all cards, becomes a
        // one-element filter after the first add.
        if (this.validCardSchemes == null)
            this.validCardSchemes = new HashSet<>();

        this.validCardSchemes.add(cardScheme);
    }

    /**
     * Add several card schemes, creating the set if needed.
     *
     * @param cardSchemes
     */
    public void addCardScheme(Collection<CLCardScheme> cardSchemes) {
        // Throws NullPointerException if cardSchemes is null, after the empty set may already have
        // been created.
        if (this.validCardSchemes == null)
            this.validCardSchemes = new HashSet<>();

        this.validCardSchemes.addAll(cardSchemes);
    }

    /**
     * @param privateLabel private label name.
     */
    public void addPrivateLabel(String privateLabel) {
        if (this.privateLabels == null)
            this.privateLabels = new HashSet<>();

        this.privateLabels.add(privateLabel);
    }

    /**
     * @param privateLabels private label names.
     */
    public void addPrivateLabel(Collection<String> privateLabels) {
        if (this.privateLabels == null)
            this.privateLabels = new HashSet<>();

        // Duplicates are dropped because the target is a Set.
        this.privateLabels.addAll(privateLabels);
    }

    public Set<CLVerificationMode> getVerificationModes() {
        return verificationModes;
    }

    public void setVerificationModes(Set<CLVerificationMode> verificationModes) {
        this.verificationModes = verificationModes;
    }
}
