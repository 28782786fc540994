/*
 * Holds one transaction detail row that sorts by jenisdet and can be flagged as a section header.
 */
package com.zalririx.iposlite.model

class RiwayatDetailModel(
    var id_detail_transaksi: String?,
    var id_transaksi: String?,
    var id_item: String?,
    var nama_item: String?,
    var harga: String?,
    var jumlah: Int?,
    var subtotal: Int?,
    var metode_pembayaran: String?,
    var jumlah_pembayaran: String?,
    var jenisdet: String?
) : Comparable<RiwayatDetailModel> {
    var isSectionHeader: Boolean = false
        private set

    /**
     * Plain string order, so case matters; a null jenisdet on either side throws
     * NullPointerException.
     */
    override fun compareTo(itemModel: RiwayatDetailModel): Int {
        return jenisdet!!.compareTo(itemModel.jenisdet!!)
    }


    fun setToSectionHeader() {
        isSectionHeader = true
    }
}
