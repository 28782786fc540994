/*
 * Defines the table and column name strings for the app's local SQLite store. The names are
 * grouped by table into nested classes, each with a companion object holding the strings. Each
 * group implements BaseColumns. Several groups reuse the same column string, such as nama_item,
 * harga, nama_metode or kode_transaksi, so that name can be read from any group that declares it.
 */
package com.zalririx.iposlite

import android.provider.BaseColumns

object SQLiteTransaksi{
     class TransaksiEntry : BaseColumns {
        companion object {
            /**
             * These are plain val properties, not const val, so they are read through the
             * companion at run time. They cannot be used where Kotlin needs a compile-time
             * constant, such as annotation arguments.
             */
            val TABEL_TRANSAKSI_ENTRY = "transaksi_entry"

            val ID_ITEM = "id_item"
            val NAMA_ITEM = "nama_item"
            val HARGA = "harga"
            val JUMLAH = "jumlah"
            val SUBTOTAL = "subtotal"
        }
    }


     /**
      * This companion names two tables, simpan_transaksi and simpan_det_transaksi, and does not
      * mark which of the two tables each column below belongs to.
      */
     class SimpanTransaksi : BaseColumns {
        companion object {
            val TABEL_SIMPAN_TRANSAKSI = "simpan_transaksi"
            val TABEL_SIMPAN_DET_TRANSAKSI = "simpan_det_transaksi"
            val ID_TRANSAKSI = "id_transaksi"
            val ID_DET_TRANSAKSI = "id_det_transaksi"
            val KODE_TRANSAKSI = "kode_transaksi"
            val NAMA_PEGAWAI = "nama_pegawai"
            val WAKTU_TRANSAKSI = "waktu_transaksi"
            val NAMA_ITEM = "nama_item"
            val HARGA = "harga"
            val JUMLAH_ITEM = "jumlah_item"
            val SUBTOTAL_HARGA = "subtotal_harga"
            val DISKON = "diskon"
            val STATUS_TRANSAKSI = "status_transaksi"
            /**
             * The constant is spelled STATUS_SIKRON while its column string is status_sinkron, so
             * callers must use the constant name as it stands.
             */
            val STATUS_SIKRON = "status_sinkron"
        }
    }

     class SimpanKirimStruk : BaseColumns {
        companion object {
            val TABEL_SIMPAN_KIRIM_STRUK = "simpan_kirimstruk"

            val NAMA_TOKO = "nama_toko"
            val EMAIL_TOKO = "email_toko"
            val NO_TELP_TOKO = "no_telp_toko"
            val DISKON = "diskon"
            val TANGGAL = "tanggal"
            val TOTAL = "total"
            val KODE_TRANSAKSI = "kode_transaksi"
            val EMAIL_PENERIMA = "email_penerima"
        }
    }

     class MetodePembayaranTemp : BaseColumns {
        companion object {
            val TABEL_METODE_PEMBAYARAN_TEMP = "metodepembayaran_temp"
            val NAMA_METODE = "nama_metode"
            val JUMLAH_BAYAR ="jumlah_bayar"
        }
    }

     class MetodePembayaranOffline : BaseColumns {
        companion object {
            val TABEL_METODE_PEMBAYARAN_OFFLINE = "metodepembayaran_offline"
            val NAMA_METODE = "nama_metode"
        }
    }

     class KategoriItemOffline : BaseColumns {
        companion object {
            val TABEL_KATEGORI_ITEM_OFFLINE = "kategori_offline"

            val ID_KATEGORI = "id_kategori"
            val NAMA_KATEGORI = "nama_kategori"
        }
    }

     class ItemOffline : BaseColumns {
        companion object {
            val TABEL_ITEM_OFFLINE = "item_offline"

            val ID_ITEM = "id_item"
            val NAMA_ITEM = "nama_item"
            val ID_KATEGORI = "id_kategori"
            val HARGA = "harga"
            /**
             * The column string is url_image although the constant is named IMAGE.
             */
            val IMAGE = "url_image"
            val STATUS_FAV = "status_favorit"
        }
    }

     class SimpanMetodePembayaran : BaseColumns {
        companion object {
            val TABEL_SIMPAN_METODE_PEMBAYARAN = "simpan_metode_pembayaran"

            val KODE_TRANSAKSI = "kode_transaksi"
            val NAMA_METODE = "nama_metode"
            val JUMLAH_BAYAR = "jumlah_bayar"
        }
    }

}
