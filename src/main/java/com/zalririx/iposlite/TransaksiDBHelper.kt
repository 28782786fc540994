/*
 * Stores the point-of-sale data for this package in one SQLite database: the per-item lines and
 * entered payments of the current sale, saved transaction headers with their detail and payment
 * rows, cached categories, items and payment method names, and queued receipt records that carry
 * store and recipient email fields. The helper creates nine tables on first open, and on any
 * version change it drops them all and recreates them, so every stored row is discarded. Most
 * methods open the database through writableDatabase or readableDatabase, run one statement and
 * map the cursor rows into model objects. Saved headers, details and payments are linked only by
 * the shared KODE_TRANSAKSI text, not by foreign keys, so the same code must be passed to every
 * save call for one transaction.
 */
package com.zalririx.iposlite

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

import com.zalririx.iposlite.SQLiteTransaksi.ItemOffline
import com.zalririx.iposlite.SQLiteTransaksi.KategoriItemOffline
import com.zalririx.iposlite.SQLiteTransaksi.MetodePembayaranOffline
import com.zalririx.iposlite.SQLiteTransaksi.MetodePembayaranTemp
import com.zalririx.iposlite.SQLiteTransaksi.SimpanKirimStruk
import com.zalririx.iposlite.SQLiteTransaksi.SimpanMetodePembayaran
import com.zalririx.iposlite.SQLiteTransaksi.SimpanTransaksi
import com.zalririx.iposlite.SQLiteTransaksi.TransaksiEntry
import com.zalririx.iposlite.model.ItemModel
import com.zalririx.iposlite.model.KirimStrukViaEmailModel
import com.zalririx.iposlite.model.OfflineKategoriModel
import com.zalririx.iposlite.model.RiwayatDetailModel
import com.zalririx.iposlite.model.SinkronDetTransaksiModel
import com.zalririx.iposlite.model.SinkronTransaksiModel

import java.util.ArrayList

/**
 * Passes DATABASE_NAME and DATABASE_VERSION from the companion to SQLiteOpenHelper, along with the
 * context as given. The file is opened on the first writableDatabase or readableDatabase call, and
 * that is when onCreate or onUpgrade runs.
 */
class TransaksiDBHelper(context: Context?) : SQLiteOpenHelper(context, DATABASE_NAME, null,
    DATABASE_VERSION
) {
    /**
     * Runs all nine CREATE TABLE IF NOT EXISTS statements. Because of the IF NOT EXISTS form, the
     * list methods' catch blocks and onUpgrade can reuse the same constants without failing on a
     * table that already exists.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(CREATE_TABEL_TRANSAKSI_ENTRY)
        db.execSQL(CREATE_TABEL_METODE_PEMBAYARAN_TEMP)
        db.execSQL(CREATE_TABEL_SIMPAN_TRANSAKSI)
        db.execSQL(CREATE_TABEL_SIMPAN_DET_TRANSAKSI)
        db.execSQL(CREATE_TABEL_SIMPAN_METODE_PEMBAYARAN)
        db.execSQL(CREATE_TABEL_KATEGORI_ITEM_OFFLINE)
        db.execSQL(CREATE_TABEL_ITEM_OFFLINE)
        db.execSQL(CREATE_TABEL_METODE_PEMBAYARAN_OFFLINE)
        db.execSQL(CREATE_TABEL_SIMPAN_KIRIM_STRUK)
    }

    /**
     * Ignores both version numbers and simply drops every table, so saved 'gagal' headers and
     * queued receipts are lost. A table that has a CREATE constant in onCreate but no DROP here
     * would survive a version change with its old schema.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL(DELETE_TABEL_TRANSAKSI_ENTRY)
        db.execSQL(DELETE_TABEL_METODE_PEMBAYARAN_TEMP)
        db.execSQL(DELETE_TABEL_SIMPAN_TRANSAKSI)
        db.execSQL(DELETE_TABEL_SIMPAN_DET_TRANSAKSI)
        db.execSQL(DELETE_TABEL_SIMPAN_METODE_PEMBAYARAN)
        db.execSQL(DELETE_TABEL_KATEGORI_ITEM_OFFLINE)
        db.execSQL(DELETE_TABEL_METODE_PEMBAYARAN_OFFLINE)
        db.execSQL(DELETE_TABEL_ITEM_OFFLINE)
        db.execSQL(DELETE_TABEL_SIMPAN_KIRIM_STRUK)
        // Rebuilds the schema after the drops. Without this call, a table would only come back if
        // one of the list methods hit the exception in its catch block and recreated it.
        onCreate(db)
    }

    /**
     * Handles a lower version the same way as a higher one: wipe everything and rebuild.
     * SQLiteOpenHelper's default onDowngrade throws instead.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }

    //transaksi entry
    @Throws(SQLiteConstraintException::class)
    fun insertTransaksi(transaksi: RiwayatDetailModel): Boolean {
        // Adds one line to the current-sale table. ID_ITEM is that table's TEXT PRIMARY KEY.
        // SQLiteDatabase.insert reports a conflict by returning -1 rather than throwing, so a
        // second insert for the same item leaves the first row as it was. This method returns true
        // whether or not the row was written. To change an existing line, use updateTransaksi;
        // cekTransaksi shows whether a line exists.
        val db = writableDatabase
        val contentValues = ContentValues()
        contentValues.put(TransaksiEntry.ID_ITEM, transaksi.id_item)
        contentValues.put(TransaksiEntry.NAMA_ITEM, transaksi.nama_item)
        contentValues.put(TransaksiEntry.HARGA, transaksi.harga)
        contentValues.put(TransaksiEntry.SUBTOTAL, transaksi.subtotal)
        contentValues.put(TransaksiEntry.JUMLAH, transaksi.jumlah)
        db.insert(TransaksiEntry.TABEL_TRANSAKSI_ENTRY, null, contentValues)
        return true
    }

    /**
     * Removes the sale line whose ID_ITEM matches the argument. Because the match uses LIKE rather
     * than =, ASCII letters compare case-insensitively, and any % or _ in the argument acts as a
     * wildcard that can match more than one row. The result is true even when no row was removed.
     */
    @Throws(SQLiteConstraintException::class)
    fun deleteTransaksi(userid: String?): Boolean {
        val db = writableDatabase
        val whereClause: String = TransaksiEntry.ID_ITEM + " LIKE ?"
        val where = arrayOf(userid)
        db.delete(TransaksiEntry.TABEL_TRANSAKSI_ENTRY, whereClause, where)
        return true
    }

    /**
     * A delete with no where clause empties the table but keeps it, unlike the DROP used in
     * onUpgrade.
     */
    fun truncateTransaksiTemp(): Boolean {
        val db = writableDatabase
        db.delete(TransaksiEntry.TABEL_TRANSAKSI_ENTRY, null, null)
        return true
    }

    /**
     * Reads every sale line. The query has no ORDER BY, so the list follows SQLite's scan order
     * rather than the order of insertion.
     */
    fun allTransaksi(): ArrayList<RiwayatDetailModel> {
        val transaksi = ArrayList<RiwayatDetailModel>()
        val db = writableDatabase
        var res: Cursor? = null
        // A SQLiteException from the query, for example when the table does not exist, leads to
        // the table being created and an empty list being returned. No rows are read in that case.
        try {
            res = db.rawQuery("select * from " + TransaksiEntry.TABEL_TRANSAKSI_ENTRY, null)
        } catch (e: SQLiteException) {
            // if table not yet present, create it
            db.execSQL(CREATE_TABEL_TRANSAKSI_ENTRY)
            return ArrayList()
        }
        // On an empty table moveToFirst returns false, so the loop is skipped and the empty list
        // is returned.
        if (res!!.moveToFirst()) {
            while (!res.isAfterLast) {
                val id_item =
                    res.getString(res.getColumnIndex(TransaksiEntry.ID_ITEM))
                val namaitem =
                    res.getString(res.getColumnIndex(TransaksiEntry.NAMA_ITEM))
                val harga =
                    res.getString(res.getColumnIndex(TransaksiEntry.HARGA))
                // JUMLAH and SUBTOTAL are INTEGER columns and are read with getInt. HARGA is a
                // TEXT column and is read back as a string.
                val jumlah = res.getInt(res.getColumnIndex(TransaksiEntry.JUMLAH))
                val subtotal = res.getInt(res.getColumnIndex(TransaksiEntry.SUBTOTAL))
                // Fills only the item id, name, price, quantity and subtotal slots of
                // RiwayatDetailModel; the other five constructor arguments are null.
                transaksi.add(
                    RiwayatDetailModel(
                        null, null, id_item, namaitem, harga, jumlah,
                        subtotal, null, null, null
                    )
                )
                res.moveToNext()
            }
        }
        res.close()
        return transaksi
    }

    /**
     * Returns the stored quantity for one item, or 0 when the item has no line. Because ID_ITEM is
     * the primary key, there is at most one row. For example, an item stored with JUMLAH 3 gives 3
     * and an unknown id gives 0, so a line saved with quantity 0 looks the same as a missing line.
     */
    fun cekTransaksi(id_item: String): Int {
        var jumlah = 0
        val query =
            "select jumlah from " + TransaksiEntry.TABEL_TRANSAKSI_ENTRY + " WHERE " + TransaksiEntry.ID_ITEM + "=?"
        val cursor = readableDatabase.rawQuery(query, arrayOf(id_item))
        if (cursor.moveToFirst()) {
            jumlah = cursor.getInt(0)
        }
        cursor.close()
        return jumlah
    }

    /**
     * Counts lines, not units. Two items with quantities 3 and 5 give 2. The count comes from
     * cursor.count over a select of every row.
     */
    fun totalJumlahTransaksi(): Int {
        val query =
            "select * from " + TransaksiEntry.TABEL_TRANSAKSI_ENTRY
        val cursor = writableDatabase.rawQuery(query, null)
        val jumlah = cursor.count
        cursor.close()
        return jumlah
    }

    /**
     * Overwrites all five columns of the line whose ID_ITEM equals transaksi.id_item. If no such
     * line exists, nothing is inserted. The key is written back to its own value, so it never
     * changes here.
     */
    fun updateTransaksi(transaksi: RiwayatDetailModel) {
        val db = writableDatabase
        val values = ContentValues()
        values.put(TransaksiEntry.ID_ITEM, transaksi.id_item)
        values.put(TransaksiEntry.NAMA_ITEM, transaksi.nama_item)
        values.put(TransaksiEntry.HARGA, transaksi.harga)
        values.put(TransaksiEntry.JUMLAH, transaksi.jumlah)
        values.put(TransaksiEntry.SUBTOTAL, transaksi.subtotal)
        db.update(
            TransaksiEntry.TABEL_TRANSAKSI_ENTRY,
            values,
            TransaksiEntry.ID_ITEM + " = ?",
            arrayOf(transaksi.id_item)
        )
        // Closes the database held by this helper. The next writableDatabase or readableDatabase
        // call opens it again.
        db.close()
    }

    /**
     * Sums SUBTOTAL over all lines; for example, lines with 15000 and 7000 give 22000. An
     * aggregate query always returns one row, so the -1 start value is not what an empty table
     * produces. SUM over no rows is NULL, and what getInt returns for NULL is up to the cursor
     * implementation.
     */
    fun TotalHargaTransaksi(): Int {
        var totalharga = -1
        val selectQuery =
            "select sum(" + TransaksiEntry.SUBTOTAL + ") from " + TransaksiEntry.TABEL_TRANSAKSI_ENTRY
        val cursor = readableDatabase.rawQuery(selectQuery, null)
        if (cursor.moveToFirst()) {
            totalharga = cursor.getInt(0)
        }
        cursor.close()
        return totalharga
    }

    //simpan transaksi
    @Throws(SQLiteConstraintException::class)
    fun simpanTransaksi(
        kode_transaksi: String,
        nama_pegawai: String,
        waktu: String,
        diskon: String,
        status_sinkron: String
    ): Boolean {
        // Writes one transaction header. STATUS_TRANSAKSI is always stored as 'sukses', while
        // STATUS_SIKRON takes status_sinkron. Passing 'gagal' there is what makes the row show up
        // in cekJumlahTransaksiGagal and allTransaksiGagal. ID_TRANSAKSI is not set here, so
        // SQLite assigns the next AUTOINCREMENT value.
        val db = writableDatabase
        val contentValues = ContentValues()
        contentValues.put(SimpanTransaksi.KODE_TRANSAKSI, kode_transaksi)
        contentValues.put(SimpanTransaksi.NAMA_PEGAWAI, nama_pegawai)
        contentValues.put(SimpanTransaksi.WAKTU_TRANSAKSI, waktu)
        contentValues.put(SimpanTransaksi.DISKON, diskon)
        contentValues.put(SimpanTransaksi.STATUS_TRANSAKSI, "sukses")
        contentValues.put(SimpanTransaksi.STATUS_SIKRON, status_sinkron)
        db.insert(SimpanTransaksi.TABEL_SIMPAN_TRANSAKSI, null, contentValues)
        return true
    }

    @Throws(SQLiteConstraintException::class)
    fun simpanDetailsTransaksi(
        kode_transaksi: String,
        nama_item: String,
        harga: String,
        jumlah: String,
        subtotal: String
    ): Boolean {
        // Adds one detail row under a transaction code; call it once per item, using the same
        // kode_transaksi that was passed to simpanTransaksi. allDetTransaksiGagal finds detail
        // rows only by that code. Quantity and subtotal arrive as strings and are stored in TEXT
        // columns.
        val db = writableDatabase
        val contentValues = ContentValues()
        contentValues.put(SimpanTransaksi.KODE_TRANSAKSI, kode_transaksi)
        contentValues.put(SimpanTransaksi.NAMA_ITEM, nama_item)
        contentValues.put(SimpanTransaksi.HARGA, harga)
        contentValues.put(SimpanTransaksi.JUMLAH_ITEM, jumlah)
        contentValues.put(SimpanTransaksi.SUBTOTAL_HARGA, subtotal)
        db.insert(SimpanTransaksi.TABEL_SIMPAN_DET_TRANSAKSI, null, contentValues)
        return true
    }

    /**
     * Returns the number of saved transaction headers, for example 4 after four simpanTransaksi
     * calls. No method here deletes from that table, so apart from onUpgrade the count only grows.
     */
    fun KodeTransaksi(): Int {
        val query =
            "select * from " + SimpanTransaksi.TABEL_SIMPAN_TRANSAKSI
        val cursor = writableDatabase.rawQuery(query, null)
        val jumlah = cursor.count
        cursor.close()
        return jumlah
    }

    //metode pembayaran
    @Throws(SQLiteConstraintException::class)
    fun simpanPembayaran(
        nama: String,
        jumlah_bayar: String
    ): Boolean {
        // Adds a payment method and its amount to the temporary payment table. That table has no
        // key, so inserting the same name twice leaves two rows, and totalDibayar adds up both.
        // cekMetodePembayaran and updateMetodePembayaranTemp let a caller find and change an
        // existing name instead.
        val db = writableDatabase
        val contentValues = ContentValues()
        contentValues.put(MetodePembayaranTemp.NAMA_METODE, nama)
        contentValues.put(MetodePembayaranTemp.JUMLAH_BAYAR, jumlah_bayar)
        db.insert(MetodePembayaranTemp.TABEL_METODE_PEMBAYARAN_TEMP, null, contentValues)
        return true
    }

    fun updateMetodePembayaranTemp(
        nama: String,
        jumlah_bayar: String
    ) {
        // Sets JUMLAH_BAYAR on every temporary row whose NAMA_METODE equals nama, and rewrites the
        // name with the same value. Nothing is added when no row matches, and the database is
        // closed afterwards.
        val db = writableDatabase
        val values = ContentValues()
        values.put(MetodePembayaranTemp.NAMA_METODE, nama)
        values.put(MetodePembayaranTemp.JUMLAH_BAYAR, jumlah_bayar)
        db.update(
            MetodePembayaranTemp.TABEL_METODE_PEMBAYARAN_TEMP,
            values,
            MetodePembayaranTemp.NAMA_METODE + " = ?",
            arrayOf(nama)
        )
        db.close()
    }

    @Throws(SQLiteConstraintException::class)
    fun simpanMetodePembayaran(
        kode_transaksi: String,
        nama_metode: String,
        jumlah_bayar: String
    ): Boolean {
        // Stores one payment in the permanent table under kode_transaksi; allMetodePembayaranGagal
        // reads these rows back by the same code. Unlike the temporary table, JUMLAH_BAYAR here is
        // a TEXT column.
        val db = writableDatabase
        val contentValues = ContentValues()
        contentValues.put(SimpanMetodePembayaran.KODE_TRANSAKSI, kode_transaksi)
        contentValues.put(SimpanMetodePembayaran.NAMA_METODE, nama_metode)
        contentValues.put(SimpanMetodePembayaran.JUMLAH_BAYAR, jumlah_bayar)
        db.insert(
            SimpanMetodePembayaran.TABEL_SIMPAN_METODE_PEMBAYARAN,
            null,
            contentValues
        )
        return true
    }

    /**
     * Counts temporary payment rows with exactly this name. Here = compares case-sensitively,
     * unlike the LIKE used by deleteMetodePembayaranTemp. The result can be above 1 because the
     * table has no key.
     */
    fun cekMetodePembayaran(nama_metode: String): Int {
        val query =
            "select * from " + MetodePembayaranTemp.TABEL_METODE_PEMBAYARAN_TEMP + " WHERE " + MetodePembayaranTemp.NAMA_METODE + "=?"
        val cursor = readableDatabase.rawQuery(query, arrayOf(nama_metode))
        val jumlah = cursor.count
        cursor.close()
        return jumlah
    }

    /**
     * Returns the amount stored for one method, or -1 when no row exists, so a stored amount of 0
     * can be told apart from a missing method. If the name is duplicated, the value comes from
     * whichever row SQLite returns first.
     */
    fun subtotalPembayaran(nama_metode: String): Int {
        var subtotal = -1
        val query =
            "select " + MetodePembayaranTemp.JUMLAH_BAYAR + " from " + MetodePembayaranTemp.TABEL_METODE_PEMBAYARAN_TEMP + " WHERE " + MetodePembayaranTemp.NAMA_METODE + "=?"
        val cursor = readableDatabase.rawQuery(query, arrayOf(nama_metode))
        if (cursor.moveToFirst()) {
            subtotal = cursor.getInt(0)
        }
        cursor.close()
        return subtotal
    }

    /**
     * Sums the temporary payments. JUMLAH_BAYAR has INTEGER affinity, so numeric strings passed to
     * simpanPembayaran are stored as integers and add up numerically: '50000' and '20000' give
     * 70000. On an empty table the same single-row NULL result as in TotalHargaTransaksi applies.
     */
    fun totalDibayar(): Int {
        var total = -1
        val selectQuery =
            "select sum(" + MetodePembayaranTemp.JUMLAH_BAYAR + ") from " + MetodePembayaranTemp.TABEL_METODE_PEMBAYARAN_TEMP
        val cursor = readableDatabase.rawQuery(selectQuery, null)
        if (cursor.moveToFirst()) {
            total = cursor.getInt(0)
        }
        cursor.close()
        return total
    }

    /**
     * Removes every temporary payment row whose name matches nama under LIKE rules, so duplicate
     * rows for that name are removed together.
     */
    @Throws(SQLiteConstraintException::class)
    fun deleteMetodePembayaranTemp(nama: String): Boolean {
        val db = writableDatabase
        val whereClause: String = MetodePembayaranTemp.NAMA_METODE + " LIKE ?"
        val where = arrayOf(nama)
        db.delete(MetodePembayaranTemp.TABEL_METODE_PEMBAYARAN_TEMP, whereClause, where)
        return true
    }

    /**
     * Clears all temporary payments. The sale lines are cleared separately by
     * truncateTransaksiTemp.
     */
    fun truncateMetodePembayaranTemp(): Boolean {
        val db = writableDatabase
        db.delete(MetodePembayaranTemp.TABEL_METODE_PEMBAYARAN_TEMP, null, null)
        return true
    }

    /**
     * Lists the temporary payments, putting the method name and amount into the eighth and ninth
     * RiwayatDetailModel slots and null everywhere else. JUMLAH_BAYAR is read with getString, so
     * an integer amount comes back as its decimal text.
     */
    fun allMetodePembayaran(): ArrayList<RiwayatDetailModel> {
        val metodepembayaran = ArrayList<RiwayatDetailModel>()
        val db = writableDatabase
        var res: Cursor? = null
        try {
            res =
                db.rawQuery("select * from " + MetodePembayaranTemp.TABEL_METODE_PEMBAYARAN_TEMP, null)
        } catch (e: SQLiteException) {
            // if table not yet present, create it
            db.execSQL(CREATE_TABEL_METODE_PEMBAYARAN_TEMP)
            return ArrayList()
        }
        if (res!!.moveToFirst()) {
            while (!res.isAfterLast) {
                val nama_metode =
                    res.getString(res.getColumnIndex(MetodePembayaranTemp.NAMA_METODE))
                val jumlah_bayar =
                    res.getString(res.getColumnIndex(MetodePembayaranTemp.JUMLAH_BAYAR))
                metodepembayaran.add(
                    RiwayatDetailModel(
                        null, null, null, null, null, null,
                        null, nama_metode, jumlah_bayar, null
                    )
                )
                res.moveToNext()
            }
        }
        res.close()
        return metodepembayaran
    }

    //update status transaksi sinkronisaasi
    fun cekJumlahTransaksiGagal(): Int {
        // Counts headers whose STATUS_SIKRON is the literal 'gagal'. Headers saved with any other
        // status, or changed by updateStatusSinkronSukses, are not counted.
        val query =
            "select * from " + SimpanTransaksi.TABEL_SIMPAN_TRANSAKSI + " WHERE " + SimpanTransaksi.STATUS_SIKRON + "='gagal'"
        val cursor = readableDatabase.rawQuery(query, null)
        val jumlah = cursor.count
        cursor.close()
        return jumlah
    }

    /**
     * Marks one header as 'sukses' by its ID_TRANSAKSI, which takes it out of the 'gagal' queries.
     * The id goes into the where clause as a quoted literal such as '7'; SQLite applies the
     * INTEGER column's affinity to that literal, so it still matches row 7. An id with no matching
     * row changes nothing. The database is closed afterwards.
     */
    fun updateStatusSinkronSukses(id: Int) {
        val db = writableDatabase
        val values = ContentValues()
        values.put(SimpanTransaksi.STATUS_SIKRON, "sukses")
        db.update(
            SimpanTransaksi.TABEL_SIMPAN_TRANSAKSI,
            values,
            SimpanTransaksi.ID_TRANSAKSI + " = '" + id + "'",
            null
        )
        db.close()
    }

    /**
     * Returns every header whose STATUS_SIKRON is 'gagal' as a SinkronTransaksiModel, with
     * ID_TRANSAKSI read as text. The sync status itself is not copied into the model, and the
     * query sets no order.
     */
    fun allTransaksiGagal(): ArrayList<SinkronTransaksiModel> {
        val sinkron = ArrayList<SinkronTransaksiModel>()
        val db = writableDatabase
        var res: Cursor? = null
        try {
            res = db.rawQuery(
                "select * from " + SimpanTransaksi.TABEL_SIMPAN_TRANSAKSI + " WHERE " + SimpanTransaksi.STATUS_SIKRON + "='gagal'",
                null
            )
        } catch (e: SQLiteException) {
            // if table not yet present, create it
            db.execSQL(CREATE_TABEL_SIMPAN_TRANSAKSI)
            return ArrayList()
        }
        if (res!!.moveToFirst()) {
            while (!res.isAfterLast) {
                val id_transaksi =
                    res.getString(res.getColumnIndex(SimpanTransaksi.ID_TRANSAKSI))
                val kode_transaksi =
                    res.getString(res.getColumnIndex(SimpanTransaksi.KODE_TRANSAKSI))
                val nama_pegawai =
                    res.getString(res.getColumnIndex(SimpanTransaksi.NAMA_PEGAWAI))
                val waktu_transaksi =
                    res.getString(res.getColumnIndex(SimpanTransaksi.WAKTU_TRANSAKSI))
                val diskon =
                    res.getString(res.getColumnIndex(SimpanTransaksi.DISKON))
                val status_transaksi =
                    res.getString(res.getColumnIndex(SimpanTransaksi.STATUS_TRANSAKSI))
                sinkron.add(
                    SinkronTransaksiModel(
                        id_transaksi,
                        kode_transaksi,
                        nama_pegawai,
                        waktu_transaksi,
                        diskon,
                        status_transaksi
                    )
                )
                res.moveToNext()
            }
        }
        res.close()
        return sinkron
    }

    /**
     * Returns the detail rows stored under one transaction code. It filters only by kode and not
     * by sync status, so it returns the same rows after the header has been marked 'sukses'. Each
     * model gets the code, name, price, quantity and subtotal, all as text.
     */
    fun allDetTransaksiGagal(kode: String): ArrayList<SinkronDetTransaksiModel> {
        val sinkron = ArrayList<SinkronDetTransaksiModel>()
        val db = writableDatabase
        var res: Cursor? = null
        try {
            res = db.rawQuery(
                "select * from " + SimpanTransaksi.TABEL_SIMPAN_DET_TRANSAKSI + " WHERE " + SimpanTransaksi.KODE_TRANSAKSI + " = ?",
                arrayOf(kode)
            )
        } catch (e: SQLiteException) {
            // if table not yet present, create it
            db.execSQL(CREATE_TABEL_SIMPAN_DET_TRANSAKSI)
            return ArrayList()
        }
        if (res!!.moveToFirst()) {
            while (!res.isAfterLast) {
                val id_transaksi: String =
                    res.getString(res.getColumnIndex(SimpanTransaksi.ID_DET_TRANSAKSI))
                val kode_transaksi =
                    res.getString(res.getColumnIndex(SimpanTransaksi.KODE_TRANSAKSI))
                val nama_item =
                    res.getString(res.getColumnIndex(SimpanTransaksi.NAMA_ITEM))
                val harga =
                    res.getString(res.getColumnIndex(SimpanTransaksi.HARGA))
                val jumlah_item =
                    res.getString(res.getColumnIndex(SimpanTransaksi.JUMLAH_ITEM))
                val subtotal =
                    res.getString(res.getColumnIndex(SimpanTransaksi.SUBTOTAL_HARGA))
                sinkron.add(
                    SinkronDetTransaksiModel(
                        kode_transaksi, nama_item, harga, jumlah_item, subtotal
                    )
                )
                res.moveToNext()
            }
        }
        res.close()
        return sinkron
    }

    /**
     * Returns the permanent payment rows that simpanMetodePembayaran saved for one transaction
     * code. As in allMetodePembayaran, only the eighth and ninth RiwayatDetailModel slots are set.
     */
    fun allMetodePembayaranGagal(kode: String): ArrayList<RiwayatDetailModel> {
        val metodepembayaran = ArrayList<RiwayatDetailModel>()
        val db = writableDatabase
        var res: Cursor? = null
        try {
            res = db.rawQuery(
                "select * from " + SimpanMetodePembayaran.TABEL_SIMPAN_METODE_PEMBAYARAN + " WHERE " + SimpanMetodePembayaran.KODE_TRANSAKSI + " = ?",
                arrayOf(kode)
            )
        } catch (e: SQLiteException) {
            // if table not yet present, create it
            db.execSQL(CREATE_TABEL_SIMPAN_METODE_PEMBAYARAN)
            return ArrayList()
        }
        if (res!!.moveToFirst()) {
            while (!res.isAfterLast) {
                val nama_metode =
                    res.getString(res.getColumnIndex(MetodePembayaranTemp.NAMA_METODE))
                val jumlah_bayar =
                    res.getString(res.getColumnIndex(MetodePembayaranTemp.JUMLAH_BAYAR))
                metodepembayaran.add(
                    RiwayatDetailModel(
                        null, null, null, null, null, null,
                        null, nama_metode, jumlah_bayar, null
                    )
                )
                res.moveToNext()
            }
        }
        res.close()
        return metodepembayaran
    }

    //offline
    //kategori
    @Throws(SQLiteConstraintException::class)
    fun simpanKategoriItemsOffline(
        id_kategori: String,
        nama_kategori: String
    ): Boolean {
        // Caches one category id and name. The table has no key, so saving the same id twice
        // stores two rows; calling truncateKategoriItemOffline before reloading the list avoids
        // duplicates.
        val db = writableDatabase
        val contentValues = ContentValues()
        contentValues.put(KategoriItemOffline.ID_KATEGORI, id_kategori)
        contentValues.put(KategoriItemOffline.NAMA_KATEGORI, nama_kategori)
        db.insert(KategoriItemOffline.TABEL_KATEGORI_ITEM_OFFLINE, null, contentValues)
        return true
    }

    //tampilkan data kategori
    fun showListKategori(): ArrayList<OfflineKategoriModel> {
        // Reads all cached categories through readableDatabase. On a SQLiteException it creates
        // the table on that same handle and returns an empty list.
        val items = ArrayList<OfflineKategoriModel>()
        val db = this.readableDatabase
        var res: Cursor? = null
        try {
            res = db.rawQuery(
                "select * from " + KategoriItemOffline.TABEL_KATEGORI_ITEM_OFFLINE,
                null
            )
        } catch (e: SQLiteException) {
            // if table not yet present, create it
            db.execSQL(CREATE_TABEL_KATEGORI_ITEM_OFFLINE)
            return ArrayList()
        }
        if (res!!.moveToFirst()) {
            while (!res.isAfterLast) {
                val id_kategori =
                    res.getString(res.getColumnIndex(KategoriItemOffline.ID_KATEGORI))
                val nama_kateogri =
                    res.getString(res.getColumnIndex(KategoriItemOffline.NAMA_KATEGORI))
                items.add(OfflineKategoriModel(id_kategori, nama_kateogri))
                res.moveToNext()
            }
        }
        res.close()
        return items
    }

    fun truncateKategoriItemOffline(): Boolean {
        val db = writableDatabase
        db.delete(KategoriItemOffline.TABEL_KATEGORI_ITEM_OFFLINE, null, null)
        return true
    }

    /**
     * Looks up a category name by id and returns an empty string rather than null when nothing
     * matches. With duplicate ids, the first row returned wins.
     */
    fun cekKateogribyID(id: String): String {
        val query =
            "select " + KategoriItemOffline.NAMA_KATEGORI + " from " + KategoriItemOffline.TABEL_KATEGORI_ITEM_OFFLINE + " WHERE " + KategoriItemOffline.ID_KATEGORI + " = ?"
        val cursor = readableDatabase.rawQuery(query, arrayOf(id))
        val nama_kategori: String
        nama_kategori = if (cursor.moveToFirst()) {
            cursor.getString(0)
        } else {
            ""
        }
        cursor.close()
        return nama_kategori
    }

    /**
     * Reverse lookup: returns the id for an exact, case-sensitive name, with the same empty-string
     * result when there is no match.
     */
    fun cekKateogribyNama(nama: String): String {
        val query =
            "select " + KategoriItemOffline.ID_KATEGORI + " from " + KategoriItemOffline.TABEL_KATEGORI_ITEM_OFFLINE + " WHERE " + KategoriItemOffline.NAMA_KATEGORI + " = ?"
        val cursor = readableDatabase.rawQuery(query, arrayOf(nama))
        val id_kategori: String
        id_kategori = if (cursor.moveToFirst()) {
            cursor.getString(0)
        } else {
            ""
        }
        cursor.close()
        return id_kategori
    }

    //item
    fun cekJumlahFavoriteItem(): Int {
        // Counts cached items whose STATUS_FAV is exactly 'fav'. Any other value, including null,
        // is not counted.
        val query =
            "select * from " + ItemOffline.TABEL_ITEM_OFFLINE + " WHERE " + ItemOffline.STATUS_FAV + "='fav'"
        val cursor = readableDatabase.rawQuery(query, null)
        val jumlah = cursor.count
        cursor.close()
        return jumlah
    }

    @Throws(SQLiteConstraintException::class)
    fun simpanItemsOffline(items: ItemModel): Boolean {
        // Caches one item. ItemModel.kategori is written to the ID_KATEGORI column, which
        // cekKateogribyID can resolve against the category cache. The table has no key, so
        // repeated saves of the same id add more rows.
        val db = writableDatabase
        val contentValues = ContentValues()
        contentValues.put(ItemOffline.ID_ITEM, items.id)
        contentValues.put(ItemOffline.NAMA_ITEM, items.namaitem)
        contentValues.put(ItemOffline.HARGA, items.harga)
        contentValues.put(ItemOffline.ID_KATEGORI, items.kategori)
        contentValues.put(ItemOffline.IMAGE, items.image)
        contentValues.put(ItemOffline.STATUS_FAV, items.status_fav)
        db.insert(ItemOffline.TABEL_ITEM_OFFLINE, null, contentValues)
        return true
    }

    //tampilkan data item
    fun showListItem(): ArrayList<ItemModel> {
        // Returns all cached items. The columns are passed to ItemModel by position in the order
        // id, name, category id, price, image, favourite status.
        val items = ArrayList<ItemModel>()
        val db = writableDatabase
        var res: Cursor? = null
        try {
            res = db.rawQuery("select * from " + ItemOffline.TABEL_ITEM_OFFLINE, null)
        } catch (e: SQLiteException) {
            // if table not yet present, create it
            db.execSQL(CREATE_TABEL_ITEM_OFFLINE)
            return ArrayList()
        }
        if (res!!.moveToFirst()) {
            while (!res.isAfterLast) {
                val id_item = res.getString(res.getColumnIndex(ItemOffline.ID_ITEM))
                val nama_item = res.getString(res.getColumnIndex(ItemOffline.NAMA_ITEM))
                val id_kategori =
                    res.getString(res.getColumnIndex(ItemOffline.ID_KATEGORI))
                val harga = res.getString(res.getColumnIndex(ItemOffline.HARGA))
                val url_image = res.getString(res.getColumnIndex(ItemOffline.IMAGE))
                val status_fav = res.getString(res.getColumnIndex(ItemOffline.STATUS_FAV))
                items.add(
                    ItemModel(
                        id_item, nama_item, id_kategori,
                        harga, url_image, status_fav
                    )
                )
                res.moveToNext()
            }
        }
        res.close()
        return items
    }

    fun updateItemOffline(
        id_item: String,
        nama_item: String,
        id_kategori: String,
        harga: String,
        url_image: String?
    ) {
        // Rewrites one cached item matched by ID_ITEM. A null url_image leaves the stored IMAGE as
        // it was, while a non-null one replaces it; STATUS_FAV is never changed here. No row is
        // added when the id is not cached, and the database is closed afterwards.
        val db = writableDatabase
        if (url_image == null) {
            val values = ContentValues()
            values.put(ItemOffline.ID_ITEM, id_item)
            values.put(ItemOffline.NAMA_ITEM, nama_item)
            values.put(ItemOffline.ID_KATEGORI, id_kategori)
            values.put(ItemOffline.HARGA, harga)
            db.update(
                ItemOffline.TABEL_ITEM_OFFLINE,
                values,
                ItemOffline.ID_ITEM + " = ?",
                arrayOf(id_item)
            )
        } else {
            val values = ContentValues()
            values.put(ItemOffline.ID_ITEM, id_item)
            values.put(ItemOffline.NAMA_ITEM, nama_item)
            values.put(ItemOffline.ID_KATEGORI, id_kategori)
            values.put(ItemOffline.HARGA, harga)
            values.put(ItemOffline.IMAGE, url_image)
            db.update(
                ItemOffline.TABEL_ITEM_OFFLINE,
                values,
                ItemOffline.ID_ITEM + " = ?",
                arrayOf(id_item)
            )
        }
        db.close()
    }

    /**
     * Empties the item cache without dropping the table, so showListItem then returns an empty
     * list.
     */
    fun truncateItemOffline(): Boolean {
        val db = writableDatabase
        db.delete(ItemOffline.TABEL_ITEM_OFFLINE, null, null)
        return true
    }

    //metode pembayaran
    @Throws(SQLiteConstraintException::class)
    fun simpanMetodePembayaranOffline(nama: String): Boolean {
        // Caches one payment method name. Like the other cache tables it has no key, so a repeated
        // name is kept as a separate row and appears twice in showMetodePembayaranOffline.
        val db = writableDatabase
        val contentValues = ContentValues()
        contentValues.put(MetodePembayaranOffline.NAMA_METODE, nama)
        db.insert(MetodePembayaranOffline.TABEL_METODE_PEMBAYARAN_OFFLINE, null, contentValues)
        return true
    }

    //tampilkan data
    fun showMetodePembayaranOffline(): ArrayList<String> {
        // Returns only the cached names, as plain strings, with no sorting applied.
        val metode = ArrayList<String>()
        val db = writableDatabase
        var res: Cursor? = null
        try {
            res = db.rawQuery(
                "select * from " + MetodePembayaranOffline.TABEL_METODE_PEMBAYARAN_OFFLINE,
                null
            )
        } catch (e: SQLiteException) {
            // if table not yet present, create it
            db.execSQL(CREATE_TABEL_METODE_PEMBAYARAN_OFFLINE)
            return ArrayList()
        }
        if (res!!.moveToFirst()) {
            while (!res.isAfterLast) {
                val nama = res.getString(res.getColumnIndex(MetodePembayaranOffline.NAMA_METODE))
                metode.add(nama)
                res.moveToNext()
            }
        }
        res.close()
        return metode
    }

    /**
     * Empties the cached payment method names; the table stays in place for the next
     * simpanMetodePembayaranOffline calls.
     */
    fun truncateMetodePembayaranOffline(): Boolean {
        val db = writableDatabase
        db.delete(MetodePembayaranOffline.TABEL_METODE_PEMBAYARAN_OFFLINE, null, null)
        return true
    }

    //kirim struk
    @Throws(SQLiteConstraintException::class)
    fun simpanDataKirimStruk(data: KirimStrukViaEmailModel): Boolean {
        // Queues one receipt record: store name, email and phone, discount, date, total,
        // transaction code and recipient email. The table has no key, so the same code can be
        // queued twice; deleteDataStruk removes every row for a code at once.
        val db = writableDatabase
        val contentValues = ContentValues()
        contentValues.put(SimpanKirimStruk.NAMA_TOKO, data.nama_toko)
        contentValues.put(SimpanKirimStruk.EMAIL_TOKO, data.email_toko)
        contentValues.put(SimpanKirimStruk.NO_TELP_TOKO, data.no_tlp_toko)
        contentValues.put(SimpanKirimStruk.DISKON, data.diskon)
        contentValues.put(SimpanKirimStruk.TANGGAL, data.tanggal)
        contentValues.put(SimpanKirimStruk.TOTAL, data.total)
        contentValues.put(SimpanKirimStruk.KODE_TRANSAKSI, data.kode_transaksi)
        contentValues.put(SimpanKirimStruk.EMAIL_PENERIMA, data.email_penerima)
        db.insert(SimpanKirimStruk.TABEL_SIMPAN_KIRIM_STRUK, null, contentValues)
        return true
    }

    /**
     * Returns every queued receipt. All eight columns are read as text and passed to
     * KirimStrukViaEmailModel by position, in the same field order that simpanDataKirimStruk
     * writes them.
     */
    fun allDataStruk(): ArrayList<KirimStrukViaEmailModel> {
        val mStruk = ArrayList<KirimStrukViaEmailModel>()
        val db = writableDatabase
        var res: Cursor? = null
        try {
            res = db.rawQuery(
                "select * from " + SimpanKirimStruk.TABEL_SIMPAN_KIRIM_STRUK,
                null
            )
        } catch (e: SQLiteException) {
            // if table not yet present, create it
            db.execSQL(CREATE_TABEL_SIMPAN_KIRIM_STRUK)
            return ArrayList()
        }
        if (res!!.moveToFirst()) {
            while (!res.isAfterLast) {
                val nama_toko =
                    res.getString(res.getColumnIndex(SimpanKirimStruk.NAMA_TOKO))
                val email_toko =
                    res.getString(res.getColumnIndex(SimpanKirimStruk.EMAIL_TOKO))
                val no_tlp_toko =
                    res.getString(res.getColumnIndex(SimpanKirimStruk.NO_TELP_TOKO))
                val diskon =
                    res.getString(res.getColumnIndex(SimpanKirimStruk.DISKON))
                val tanggal =
                    res.getString(res.getColumnIndex(SimpanKirimStruk.TANGGAL))
                val total =
                    res.getString(res.getColumnIndex(SimpanKirimStruk.TOTAL))
                val kode_transaksi =
                    res.getString(res.getColumnIndex(SimpanKirimStruk.KODE_TRANSAKSI))
                val email_penerima =
                    res.getString(res.getColumnIndex(SimpanKirimStruk.EMAIL_PENERIMA))
                mStruk.add(
                    KirimStrukViaEmailModel(
                        nama_toko, email_toko, no_tlp_toko, diskon, tanggal,
                        total, kode_transaksi, email_penerima
                    )
                )
                res.moveToNext()
            }
        }
        res.close()
        return mStruk
    }

    /**
     * Removes queued receipts whose code matches under LIKE, so every row sharing that code is
     * removed. Returns true even when nothing was removed.
     */
    @Throws(SQLiteConstraintException::class)
    fun deleteDataStruk(kode_transaksi: String): Boolean {
        val db = writableDatabase
        val whereClause: String = SimpanKirimStruk.KODE_TRANSAKSI + " LIKE ?"
        val where = arrayOf(kode_transaksi)
        db.delete(SimpanKirimStruk.TABEL_SIMPAN_KIRIM_STRUK, whereClause, where)
        return true
    }

    /**
     * Number of queued receipts. It drops to 0 once deleteDataStruk has removed them all.
     */
    fun cekJumlahKirimStruk(): Int {
        val query =
            "select * from " + SimpanKirimStruk.TABEL_SIMPAN_KIRIM_STRUK
        val cursor = readableDatabase.rawQuery(query, null)
        val jumlah = cursor.count
        cursor.close()
        return jumlah
    }

    /**
     * Holds the database name, the version and the DDL strings used by onCreate, onUpgrade and the
     * list methods' catch blocks. Only three tables declare a key: the current-sale table keys on
     * ID_ITEM, and the saved header and detail tables use AUTOINCREMENT integer ids. Every other
     * table accepts duplicate rows.
     */
    companion object {
        /**
         * Raising this value makes SQLiteOpenHelper call onUpgrade on the next open, which drops
         * and recreates every table. Lowering it calls onDowngrade, which does the same.
         */
        val DATABASE_VERSION = 1
        /**
         * File name inside the app's database directory. Changing it opens a new, empty database
         * and leaves the old file where it was.
         */
        val DATABASE_NAME = "iposlite.db"

        //buat table transaksi
        private val CREATE_TABEL_TRANSAKSI_ENTRY =
            "CREATE TABLE IF NOT EXISTS " + TransaksiEntry.TABEL_TRANSAKSI_ENTRY + " (" + TransaksiEntry.ID_ITEM + " TEXT PRIMARY KEY," +
                    TransaksiEntry.NAMA_ITEM + " TEXT," +
                    TransaksiEntry.HARGA + " TEXT," + TransaksiEntry.JUMLAH + " INTEGER," + TransaksiEntry.SUBTOTAL + " INTEGER" +
                    ")"

        //buat table simpan transaksi offline
        private val CREATE_TABEL_SIMPAN_TRANSAKSI =
            "CREATE TABLE IF NOT EXISTS " + SimpanTransaksi.TABEL_SIMPAN_TRANSAKSI + " (" + SimpanTransaksi.ID_TRANSAKSI + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + SimpanTransaksi.KODE_TRANSAKSI + " TEXT," +
                    SimpanTransaksi.NAMA_PEGAWAI + " TEXT," +
                    SimpanTransaksi.WAKTU_TRANSAKSI + " TEXT," + SimpanTransaksi.DISKON + " TEXT," + SimpanTransaksi.STATUS_TRANSAKSI + " TEXT," + SimpanTransaksi.STATUS_SIKRON + " TEXT" +
                    ")"

        //buat table simpan detail transaksi offline
        private val CREATE_TABEL_SIMPAN_DET_TRANSAKSI =
            "CREATE TABLE IF NOT EXISTS " + SimpanTransaksi.TABEL_SIMPAN_DET_TRANSAKSI + " (" + SimpanTransaksi.ID_DET_TRANSAKSI + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + SimpanTransaksi.KODE_TRANSAKSI + " TEXT," +
                    SimpanTransaksi.NAMA_ITEM + " TEXT," +
                    SimpanTransaksi.HARGA + " TEXT," + SimpanTransaksi.JUMLAH_ITEM + " TEXT," + SimpanTransaksi.SUBTOTAL_HARGA + " TEXT" +
                    ")"
        /**
         * All eight receipt columns are TEXT and there is no id column, so rows can only be told
         * apart by their content, such as KODE_TRANSAKSI.
         */
        private val CREATE_TABEL_SIMPAN_KIRIM_STRUK =
            "CREATE TABLE IF NOT EXISTS " + SimpanKirimStruk.TABEL_SIMPAN_KIRIM_STRUK + " (" + SimpanKirimStruk.NAMA_TOKO + " TEXT," + SimpanKirimStruk.EMAIL_TOKO + " TEXT," + SimpanKirimStruk.NO_TELP_TOKO + " TEXT," + SimpanKirimStruk.DISKON + " TEXT," + SimpanKirimStruk.TANGGAL + " TEXT," +
                    SimpanKirimStruk.TOTAL + " TEXT," + SimpanKirimStruk.KODE_TRANSAKSI + " TEXT," +
                    SimpanKirimStruk.EMAIL_PENERIMA + " TEXT" +
                    ")"

        //metode pembayaran temp
        private val CREATE_TABEL_METODE_PEMBAYARAN_TEMP =
            "CREATE TABLE IF NOT EXISTS " + MetodePembayaranTemp.TABEL_METODE_PEMBAYARAN_TEMP + " (" + MetodePembayaranTemp.NAMA_METODE + " TEXT," +
                    MetodePembayaranTemp.JUMLAH_BAYAR + " INTEGER" +
                    ")"

        //metode pembayaran offline
        private val CREATE_TABEL_METODE_PEMBAYARAN_OFFLINE =
            "CREATE TABLE IF NOT EXISTS " + MetodePembayaranOffline.TABEL_METODE_PEMBAYARAN_OFFLINE + " (" + MetodePembayaranOffline.NAMA_METODE + " TEXT" +
                    ")"

        //simpan metode pembayaran offline
        private val CREATE_TABEL_SIMPAN_METODE_PEMBAYARAN =
            "CREATE TABLE IF NOT EXISTS " + SimpanMetodePembayaran.TABEL_SIMPAN_METODE_PEMBAYARAN + " (" + SimpanMetodePembayaran.KODE_TRANSAKSI + " TEXT," +
                    SimpanMetodePembayaran.NAMA_METODE + " TEXT," + SimpanMetodePembayaran.JUMLAH_BAYAR + " TEXT" +
                    ")"

        //offline
        private val CREATE_TABEL_KATEGORI_ITEM_OFFLINE =
            "CREATE TABLE IF NOT EXISTS " + KategoriItemOffline.TABEL_KATEGORI_ITEM_OFFLINE + " (" + KategoriItemOffline.ID_KATEGORI + " TEXT," +
                    KategoriItemOffline.NAMA_KATEGORI + " TEXT" +
                    ")"

        //table item simpan offline
        private val CREATE_TABEL_ITEM_OFFLINE =
            "CREATE TABLE IF NOT EXISTS " + ItemOffline.TABEL_ITEM_OFFLINE + " (" + ItemOffline.ID_ITEM + " TEXT," +
                    ItemOffline.NAMA_ITEM + " TEXT," +
                    ItemOffline.ID_KATEGORI + " TEXT," +
                    ItemOffline.HARGA + " TEXT," + ItemOffline.IMAGE + " TEXT," + ItemOffline.STATUS_FAV + " TEXT" +
                    ")"

        //hapus table
        private val DELETE_TABEL_TRANSAKSI_ENTRY =
            "DROP TABLE IF EXISTS " + TransaksiEntry.TABEL_TRANSAKSI_ENTRY
        /**
         * Each drop uses IF EXISTS, so onUpgrade still runs when a table was never created. Since
         * no table references another, the order of the drops does not matter.
         */
        private val DELETE_TABEL_SIMPAN_TRANSAKSI =
            "DROP TABLE IF EXISTS " + SimpanTransaksi.TABEL_SIMPAN_TRANSAKSI
        private val DELETE_TABEL_SIMPAN_KIRIM_STRUK =
            "DROP TABLE IF EXISTS " + SimpanKirimStruk.TABEL_SIMPAN_KIRIM_STRUK
        private val DELETE_TABEL_METODE_PEMBAYARAN_TEMP =
            "DROP TABLE IF EXISTS " + MetodePembayaranTemp.TABEL_METODE_PEMBAYARAN_TEMP
        private val DELETE_TABEL_SIMPAN_DET_TRANSAKSI =
            "DROP TABLE IF EXISTS " + SimpanTransaksi.TABEL_SIMPAN_DET_TRANSAKSI
        private val DELETE_TABEL_METODE_PEMBAYARAN_OFFLINE =
            "DROP TABLE IF EXISTS " + MetodePembayaranOffline.TABEL_METODE_PEMBAYARAN_OFFLINE
        private val DELETE_TABEL_KATEGORI_ITEM_OFFLINE =
            "DROP TABLE IF EXISTS " + KategoriItemOffline.TABEL_KATEGORI_ITEM_OFFLINE
        private val DELETE_TABEL_SIMPAN_METODE_PEMBAYARAN =
            "DROP TABLE IF EXISTS " + SimpanMetodePembayaran.TABEL_SIMPAN_METODE_PEMBAYARAN
        private val DELETE_TABEL_ITEM_OFFLINE =
            "DROP TABLE IF EXISTS " + ItemOffline.TABEL_ITEM_OFFLINE
    }
}
