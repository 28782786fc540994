package com.alnolix.pclservice;

/*
 *
 * The outputs of a terminal transaction.
 *
 */

public class TransactionOut {
}
