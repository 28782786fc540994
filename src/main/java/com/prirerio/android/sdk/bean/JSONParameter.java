package com.prirerio.android.sdk.bean;

/**
 * One entry of a request's parameter list.
 */
public class JSONParameter {
}
