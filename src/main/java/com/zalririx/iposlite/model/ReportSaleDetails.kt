/*
 * Holds one report row of a cashier's sale: date, total and discount.
 */
package com.zalririx.iposlite.model

class ReportSaleDetails(var date: String, var id_cashier: String, var name_cashier: String, var total: Double, var discount: Double)
