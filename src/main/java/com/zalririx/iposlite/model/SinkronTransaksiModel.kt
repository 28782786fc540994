/*
 * Holds one transaction header to sync; each field is a non-null string.
 */
package com.zalririx.iposlite.model

class SinkronTransaksiModel(
    var id_trans: String,

    var kode_tran: String,

    var nama_pegawai: String,

    val waktu: String,

    val diskon: String,

    val status_transaksi: String
)
