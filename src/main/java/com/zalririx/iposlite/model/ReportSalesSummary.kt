/*
 * Holds one report summary row: item name, quantity and subtotal per date.
 */
package com.zalririx.iposlite.model

class ReportSalesSummary(var date: String, var id_pegawai: String, var nama_item: String, var qty: Double, var subtotal: Double)
