/*
 * Holds the store details, discount, date, total, transaction code and recipient address used to
 * email a receipt.
 */
package com.zalririx.iposlite.model

class KirimStrukViaEmailModel(
    var nama_toko: String,
    var email_toko: String,
    var no_tlp_toko: String,
    var diskon: String,
    var tanggal: String,
    var total: String,
    var kode_transaksi: String,
    var email_penerima: String)
