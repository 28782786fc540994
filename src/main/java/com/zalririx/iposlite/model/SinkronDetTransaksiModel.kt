/*
 * Holds one detail line to sync, with price, quantity and subtotal as strings.
 */
package com.zalririx.iposlite.model

class SinkronDetTransaksiModel(
    var kode: String,
    var nama_item: String,
    var harga: String,
    val jumlah_item: String,
    val subtotal_harga: String
)
