/*
 * Holds one transaction history row, sorted by waktu_transaksi, with most values kept as nullable
 * strings.
 */
package com.zalririx.iposlite.model

import java.util.Date

class RiwayatModel(
    var id_transaksi: String?,
    var kode_transaksi: String?,
    var waktu_transaksi: Date?,
    var waktu: String?,
    var nama_pegawai: String?,
    var diskon: String?,
    var status_transaksi: String?,
    var nama_toko: String?,
    var no_telp_toko: String?,
    var email_toko: String?,
    var subtotal: String?,
    var jam: String?,
    var jumlahtransaksi: String?
) : Comparable<RiwayatModel> {
    /**
     * Starts false and can only be set true, through setToSectionHeader; nothing here resets it.
     */
    var isSectionHeader: Boolean = false
        private set

    override fun compareTo(itemModel: RiwayatModel): Int {
        // Ascending by date; a null waktu_transaksi on either side throws NullPointerException.
        return waktu_transaksi!!.compareTo(itemModel.waktu_transaksi!!)
    }


    fun setToSectionHeader() {
        isSectionHeader = true
    }
}
