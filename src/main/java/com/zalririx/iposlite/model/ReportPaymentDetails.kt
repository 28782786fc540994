/*
 * Holds one cashier's report line for a date, with total, discount and amount paid as doubles.
 */
package com.zalririx.iposlite.model

class ReportPaymentDetails(
    var date: String,
    var id_cashier: String,
    var name_cashier: String,
    var total: Double,
    var discount: Double,
    var total_pay: Double
)
