package com.prirerio.android.sdk;

/**
 * One installment product an installment payment offers.
 */
public class CLInstallmentProductItem {
}
