/*
 * Holds one cashier's subtotal for a single payment method on a date.
 */
package com.zalririx.iposlite.model

class ReportPaymentSummary(
    var date: String,
    var id_cashier: String,
    var payment_method: String,
    var subtotal:Double
    )
