/*
 * Base class that holds one protected field for subclasses and same-package classes.
 */
package com.prirerio.android.sdk.bean;

public class InterfaceOfModule
{
    protected JSONServiceDTO serviceDTO;
}
