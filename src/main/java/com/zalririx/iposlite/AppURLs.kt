/*
 * Holds the app's string constants: server endpoint paths, keys for stored store and employee
 * login data, transaction field keys and login failure messages. Only the store login entry is a
 * full URL built from API; every other endpoint is a bare path segment with no host.
 */
package com.zalririx.iposlite

object AppURLs {
    // The system property "iposlite.api" points the app at another server (the replacement in stubs/backend).
    val API=System.getProperty("iposlite.api", "https://pos-backend.example")
    val URL_TAMBAH_HAPUS_ITEM= "tambahdelitem"
    val URL_EDIT_ITEM= "edititem"
    val URL_LIHAT_ITEM= "listitem"
    val URL_LOGIN_PEGAWAI="loginpegawai"
    val URL_LIHAT_PEGAWAI="listpegawai"
    val URL_TAMBAH_HAPUS_PEGAWAI="tambahdelpegawai"
    val URL_EDIT_PEGAWAI="editpegawai"
    /**
     * Built from API at initialization, so it follows the same override.
     */
    val URL_LOGIN_TOKO="$API/iposlite/index.php/api/logintoko"
    val URL_LIST_KATEGORI="listkategori"
    val URL_EDIT_KATEGORI="editkategori"
    /**
     * Holds the same path as URL_DEL_KATEGORI, so adding and deleting a category share one
     * endpoint.
     */
    val URL_TAMBAH_KATEGORI="tambahdelkategori"
    val URL_DEL_KATEGORI="tambahdelkategori"
    val URL_LIST_TRANSAKSI="listtransaksi"
    val URL_TRANSAKSI="transaksi"
    val URL_EDIT_TRANSAKSI="edittransaksi"
    val URL_LIST_METODE_PEMBAYARAN="metodepembayaran"
    /**
     * Holds the same path as URL_TRANSAKSI.
     */
    val URL_SIMPAN_TRANSAKSI_SERVER="transaksi"
    val URL_KIRIM_STRUK_VIA_EMAIL="sendmail"
    val URL_SEARCH_TRANSAKSI="searchtransaksi"
    val URL_REPORT_SALE="laporantransaksi"
    val URL_REPORT_PAYMENT="laporanpembayaran"

    val NAMA_SHARED_PREF="IPOSLite"
    val STATUS_LOGIN_TOKO="loginToko"
    val DIREKTORI_TOKO="direktori"
    val ID_TOKO="idtoko"
    val NAMA_TOKO="namatoko"
    val EMAIL_TOKO="emailtoko"
    val TELPON_TOKO="telpuntoko"
    val PESAN_GAGAL_LOGIN_TOKO="Login Toko Gagal"
    val STATUS_LOGIN_PEGAWAI="loginPegawai"
    val TOKEN_PEGAWAI="tokenpegawai"
    val PREVILLAGE_PEGAWAI="previllagepegawai"
    val ID_PEGAWAI="id_pegawai"
    val NAMA_PEGAWAI="namapegawai"
    val USERNAME_PEGAWAI="unamepegawai"
    val PESAN_GAGAL_LOGIN_PEGAWAI="Login Pegawai Gagal"

    /**
     * Keys for transaction values.
     */
    val METODE_PEMBAYARAN="metodePembayaran"
    val TOTAL_HARGA="totalHarga"
    val JUMLAH_DISKON="jumlahDiskon"
    val STATUS_TRANSAKSI="status"
    val TOTAL_PEMBAYARAN="totalPembayaran"
    val TANGGAL_TRANSAKSI="tanggalTransaksi"
    val KODE_TRANSAKSI="kodeTransaksi"

}
