/*
 * Turns one sale, or a sales or payment summary, into printer output for 2, 3 and 4 inch paper.
 * The output is either text commands appended to an ICommandBuilder or a single monospace text
 * bitmap. Every value arrives through the constructor. typePrint picks the layout for the text
 * methods, while the raster methods always draw the transaction receipt. Columns are lined up by
 * counting characters against a fixed width for each paper and padding with spaces, so each
 * character has to take one cell. The sumbayar field is zeroed and refilled by every layout that
 * prints payments, and the remaining overrides emit fixed sample receipts and labels that ignore
 * the constructor data.
 */
package com.zalririx.iposlite.printer

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import com.zalririx.iposlite.R
import com.zalririx.iposlite.model.ReportPaymentSummary
import com.zalririx.iposlite.model.ReportSalesSummary
import com.zalririx.iposlite.model.RiwayatDetailModel
import com.starmicronics.starioextension.ICommandBuilder
import com.starmicronics.starioextension.StarIoExt
import java.nio.charset.Charset
import java.text.DecimalFormat
import java.util.ArrayList

/**
 * Holds every value a receipt needs. In the transaction layout, subtotal and diskon are parsed as
 * doubles and waktu is sliced into date and time, so their contents must fit those uses or the
 * call throws partway through building output. In typePrint 2 and 3, status, subtotal and diskon
 * are printed verbatim as report totals instead of being parsed. The list the chosen layout reads
 * must be non-null, because each loop dereferences it with !!.
 */
class EnglishReceiptsImpl(
    private val company_logo: Bitmap,
    private val email: String,
    private val company: String,
    private val phone: String,
    private val waktu: String,
    private val nama_kasir: String,
    private val kode_transaksi: String,
    private val status: String,
    private val subtotal: String,
    private val diskon: String,
    private var detailListPesanan: ArrayList<RiwayatDetailModel>?,
    private var detailListPembayaran: ArrayList<RiwayatDetailModel>?,
    private var typePrint: Int,
    private var summaryReportSale: ArrayList<ReportSalesSummary>?,
    private var summaryReportPayment: ArrayList<ReportPaymentSummary>?
) : ILocalizeReceipts() {
    /**
     * Running sum of payment amounts. Each transaction layout zeroes it before its payment loop
     * and reads it once to work out change. After a call it holds only the payments of the last
     * receipt built.
     */
    private var sumbayar = 0.0
    /**
     * Characters per line for text-mode output on 2, 3 and 4 inch paper. Company, email and item
     * names longer than these are cut once, and all space padding in the text methods is counted
     * against them.
     */
    private val panjang2 = 32
    private val panjang3 = 46
    private val panjang4 = 69
    /**
     * Characters per line for the raster bitmaps, each narrower than the text-mode width for the
     * same paper. Only the create…RasterReceiptImage methods use these.
     */
    private val panjang2R = 29
    private val panjang3R = 38
    private val panjang4R = 57

    /**
     * Fills the inherited language and character-code fields with English and the standard
     * character set.
     */
    init {
        mLanguageCode = "En"
        mCharacterCode = StarIoExt.CharacterCode.Standard
    }

    // Pads the gap between left and right with spaces up to the given line width
    private fun leftRightAlign(length: Int, left: String, right: String): String {
        var text = left + right
        if (text.length < length) {
            // A new CharArray is filled with NUL characters, and the replace turns each one into a
            // space. For example, width 32 with "Total" (5) and "90,000" (6) gives 21 spaces. When
            // left and right together already reach the width, nothing is padded or trimmed, and
            // the line can run past the paper width.
            val cbuf = CharArray(length - (left.length + right.length))
            text = left + String(cbuf).replace("\u0000", " ") + right
        }
        // The newline is added on both paths, so each call's result can be appended as one
        // complete line.
        return text + "\n"
    }

    /**
     * Builds the 2-inch text layout. It picks the encoding, centers the logo and shop header, then
     * appends the transaction receipt, sales report or payment report according to typePrint. Any
     * other typePrint value leaves only the header and the divider.
     */
    override fun append2inchTextReceiptData(
        builder: ICommandBuilder,
        utf8: Boolean
    ) {
        // The printer code page and the Java charset are chosen as a pair, so the bytes sent match
        // how the printer decodes them. With US-ASCII, String.toByteArray replaces every non-ASCII
        // character with a question mark.
        val encoding = if (utf8) {
            builder.appendCodePage(ICommandBuilder.CodePageType.UTF8)
            Charset.forName("UTF-8")
        } else {
            builder.appendCodePage(ICommandBuilder.CodePageType.CP998)
            Charset.forName("US-ASCII")
        }
        builder.appendInternational(ICommandBuilder.InternationalType.USA)
        builder.appendCharacterSpace(0)
        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center)
        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center)
        // The logo is printed only in the 2 and 3 inch text layouts, and they differ only in the
        // second appendBitmap argument.
        builder.appendBitmap(company_logo, false, 125, true)
        builder.append("\n".toByteArray(encoding))
        // Company and email are each cut only once, at panjang2. A 40-character company name
        // prints as 32 characters and then 8. A remainder longer than the width is not cut again,
        // and the phone is never split.
        if (company.length > panjang2) {
            val company_1 = company.substring(0, panjang2)
            val company_2 = company.substring(panjang2, company.length)
            if (email.length > panjang2) {
                val email_1 = email.substring(0, panjang2)
                val email_2 = email.substring(panjang2, email.length)
                builder.append(("$company_1\n$company_2\n$email_1\n$email_2\n$phone\n\n").toByteArray(encoding))
            } else {
                builder.append(("$company_1\n$company_2\n$email\n$phone\n\n").toByteArray(encoding))
            }
        } else if (email.length > panjang2) {
            val email_1 = email.substring(0, panjang2)
            val email_2 = email.substring(panjang2, email.length)
            builder.append(("$company\n$email_1\n$email_2\n$phone\n\n").toByteArray(encoding))
        } else {
            builder.append(("$company\n$email\n$phone\n\n").toByteArray(encoding))
        }
        builder.append("--------------------------------\n".toByteArray(encoding))
        // typePrint 1 is the per-sale receipt. It is the only branch that parses amounts and reads
        // detailListPesanan and detailListPembayaran.
        if (typePrint == 1) {
            builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left)
            // waktu needs at least 19 characters. The first ten print as the date and indices 11
            // through 18 as the time, skipping index 10. A shorter string throws
            // StringIndexOutOfBoundsException before anything below is appended.
            val tgl = waktu.substring(0, 10)
            val waktu_1 = waktu.substring(11, 19)
            // Both branches print the same date, cashier and number lines. Any status other than
            // "Sukses" only adds a Status line under them.
            if (status.equals("Sukses")) {
                builder.append(tgl.toByteArray(encoding))
                // "Kasir" starts in the column where the name below it starts; a name shorter than
                // the label puts the label against the right margin instead.
                for (i in 0 until panjang2 - (tgl.length + maxOf(nama_kasir.length, "Kasir".length))) {
                    builder.append(" ".toByteArray(encoding))
                }
                builder.append("Kasir\n".toByteArray(encoding))
                builder.append(waktu_1.toByteArray(encoding))
                // Pads so the cashier name ends at column 32. When the time and name together
                // already exceed the width, the range is empty and the name follows the time
                // directly.
                for (i in 0 until panjang2 - (waktu_1.length+ nama_kasir.length)) {
                    builder.append(" ".toByteArray(encoding))
                }
                builder.append((nama_kasir + "\n").toByteArray(encoding))
                builder.append(("No: ${kode_transaksi}\n").toByteArray(encoding))
            } else {
                builder.append(tgl.toByteArray(encoding))
                for (i in 0 until panjang2 - (tgl.length + maxOf(nama_kasir.length, "Kasir".length))) {
                    builder.append(" ".toByteArray(encoding))
                }
                builder.append("Kasir\n".toByteArray(encoding))
                builder.append(waktu_1.toByteArray(encoding))
                for (i in 0 until panjang2 - (waktu_1.length + nama_kasir.length)) {
                    builder.append(" ".toByteArray(encoding))
                }
                builder.append((nama_kasir + "\n").toByteArray(encoding))
                builder.append(("No: ${kode_transaksi}\n").toByteArray(encoding))
                builder.append(("Status: ${status}\n").toByteArray(encoding))
            }
            builder.append("--------------------------------\n".toByteArray(encoding))
            // Each item prints its name, cut once at the line width, then a row with quantity
            // times unit price on the left and the line subtotal flush right. nama_item, harga and
            // subtotal must be non-null, and the two amounts must parse as doubles.
            for (detailPesanan in detailListPesanan!!) {
                val nama_item = detailPesanan.nama_item
                val harga_jual = detailPesanan.harga
                val jumlah_beli = detailPesanan.jumlah
                val subTotal = detailPesanan.subtotal
                val hargas = harga_jual!!.toDouble()
                // "#,###" drops the fraction, rounding half-even, and uses the default locale's
                // grouping separator. Under an English locale, 15000.0 prints as 15,000.
                val numberFormat = DecimalFormat("#,###")
                val harga = numberFormat.format(hargas)
                val temp = jumlah_beli.toString() + " x " + harga
                val val1 = subTotal!!.toDouble()
                val subtotals = numberFormat.format(val1)
                if (nama_item!!.length > panjang2) {
                    val nama_item_1 = nama_item.substring(0, panjang2)
                    val nama_item_2 = nama_item.substring(panjang2, nama_item.length)
                    builder.append((nama_item_1 + "\n").toByteArray(encoding))
                    builder.append((nama_item_2 + "\n").toByteArray(encoding))
                } else {
                    builder.append((nama_item + "\n").toByteArray(encoding))
                }
                builder.append(temp.toByteArray(encoding))
                // With "2 x 15,000" (10 characters) and "30,000" (6), this adds 32 - 16 = 16
                // spaces, so the subtotal ends at the right margin.
                for (i in 0 until panjang2 - (temp.length + subtotals.length)) {
                    builder.append(" ".toByteArray(encoding))
                }
                builder.append((subtotals + "\n").toByteArray(encoding))
            }
            builder.append("--------------------------------\n".toByteArray(encoding))
            builder.append("\n".toByteArray(encoding))
            val numberFormat = DecimalFormat("#,###")
            // TOTAL is subtotal minus diskon, both parsed from the constructor strings rather than
            // summed from the item lines. Text that is not a number throws NumberFormatException
            // here.
            val grosss = subtotal.toDouble()
            val gross = numberFormat.format(grosss)
            val discount = diskon.toDouble()
            val diskon_value = numberFormat.format(discount)
            val totals = grosss - discount
            val total_value = numberFormat.format(totals)
            // The 8, 6 and 5 are the lengths of the labels Subtotal, Diskon and TOTAL, so each
            // amount ends at column 32. Gross "150,000" leaves 32 - (7 + 8) = 17 spaces; a
            // negative count prints no padding.
            val jmlGross = panjang2 - (gross.length + 8)
            val jmlDiskon = panjang2 - (diskon_value.length + 6)
            val jmlTotal = panjang2 - (total_value.length + 5)
            //Print Subtotal
            builder.append("Subtotal".toByteArray(encoding))
            for (i in 0 until jmlGross) {
                builder.append(" ".toByteArray(encoding))
            }
            builder.append((gross + "\n").toByteArray(encoding))
            //Print diskon
            builder.append("Diskon".toByteArray(encoding))
            for (i in 0 until jmlDiskon) {
                builder.append(" ".toByteArray(encoding))
            }
            builder.append((diskon_value + "\n").toByteArray(encoding))
            //Print TOTAL
            builder.append("TOTAL".toByteArray(encoding))
            for (i in 0 until jmlTotal) {
                builder.append(" ".toByteArray(encoding))
            }
            // Only the total amount is sent with emphasis, while its label stays plain.
            builder.appendEmphasis((total_value + "\n").toByteArray(encoding))
            // This reset must stay before the loop because sumbayar is a field. Without it, a
            // second call on the same object would count earlier payments again.
            sumbayar = 0.0
            for (detailBayar in detailListPembayaran!!) {
                val metode_bayar = detailBayar.metode_pembayaran
                val jumlah_bayar = detailBayar.jumlah_pembayaran
                sumbayar += jumlah_bayar!!.toDouble()
                val value = jumlah_bayar.toDouble()
                val jumlahbayars = numberFormat.format(value)
                // Payment rows put the method name on the left and the amount on the right.
                // metode_pembayaran and jumlah_pembayaran must be non-null, and the amount must
                // parse as a double.
                val jmlBayar = panjang2 - (jumlahbayars.length + metode_bayar!!.length)
                builder.append(metode_bayar.toString().toByteArray(encoding))
                for (i in 0 until jmlBayar) {
                    builder.append(" ".toByteArray(encoding))
                }
                builder.append((jumlahbayars + "\n").toByteArray(encoding))
            }
            // Change is the total paid minus TOTAL. Subtotal 100,000, diskon 10,000 and payments
            // 50,000 + 60,000 give 110,000 - 90,000 = 20,000. An underpayment gives a negative
            // value, which prints with a leading minus sign.
            val kembalian = sumbayar - totals
            val kembalians = numberFormat.format(kembalian)
            // 9 is the length of the label Kembalian.
            val jmlKembalian = panjang2 - (kembalians.length + 9)

            builder.append("Kembalian".toByteArray(encoding))
            for (i in 0 until jmlKembalian) {
                builder.append(" ".toByteArray(encoding))
            }
            builder.append((kembalians + "\n").toByteArray(encoding))
            builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center)
            builder.append("\n--------------------------------".toByteArray(encoding))
            builder.append(("\n").toByteArray(encoding))
            builder.append("Powered by receipt-app.example".toByteArray(encoding))
        } else if (typePrint == 2) {
            builder.append("Laporan Penjualan\n".toByteArray(encoding))
            builder.append(("$waktu\n").toByteArray(encoding))
            // kode_transaksi equal to "0" leaves out the cashier name line.
            if (!kode_transaksi.equals("0")) builder.append(("$nama_kasir\n").toByteArray(encoding))
            builder.append("--------------------------------\n".toByteArray(encoding))
            for (summarys in summaryReportSale!!) {
                // An empty right side pads the item name with trailing spaces to the full width. A
                // name longer than the width prints uncut on one line.
                builder.append(leftRightAlign(panjang2, summarys.nama_item, "").toByteArray(encoding))
                // Quantity goes left and the amount right, with "Rp " before the amount. For
                // example, 3 and 45000 become "3", then 21 spaces, then "Rp 45,000".
                builder.append(leftRightAlign(panjang2, summarys.qty.toInt().toString(), "Rp " + DecimalFormat("#,###").format(summarys.subtotal)).toByteArray(encoding))
            }
            builder.append(("\n").toByteArray(encoding))
            builder.append(leftRightAlign(panjang2, "Jumlah Item", status).toByteArray(encoding))
            builder.append(leftRightAlign(panjang2, "Total", subtotal).toByteArray(encoding))
            builder.append(("--------------------------------\n" + "Powered by receipt-app.example").toByteArray(encoding))
        } else if (typePrint == 3) {
            builder.append("Laporan Pembayaran\n".toByteArray(encoding))
            builder.append(("$waktu\n").toByteArray(encoding))
            if (!kode_transaksi.equals("0")) builder.append(("$nama_kasir\n").toByteArray(encoding))
            builder.append("--------------------------------\n".toByteArray(encoding))
            for (summaryPayment in summaryReportPayment!!) {
                // One line per payment method, with the method on the left and the amount with "Rp
                // " on the right; each line ends in a newline from leftRightAlign.
                builder.append(leftRightAlign(panjang2, summaryPayment.payment_method, "Rp " + DecimalFormat("#,###").format(summaryPayment.subtotal)).toByteArray(encoding))
            }
            builder.append(("\n").toByteArray(encoding))
            builder.append(leftRightAlign(panjang2, "Total Pembayaran", status).toByteArray(encoding))
            builder.append(leftRightAlign(panjang2, "Total Tagihan", subtotal).toByteArray(encoding))
            builder.append(leftRightAlign(panjang2, "Total Kembalian", diskon).toByteArray(encoding))
            builder.append(("--------------------------------\n" + "Powered by receipt-app.example").toByteArray(encoding))
        }
    }

    /**
     * Builds the 3-inch text layout. It follows the 2-inch layout at a width of 46, with three
     * differences: the second logo argument is true, the header ends with one newline instead of
     * two, and the receipt closes with two blank lines instead of a divider.
     */
    override fun append3inchTextReceiptData(
        builder: ICommandBuilder,
        utf8: Boolean
    ) {
        val encoding = if (utf8) {
            builder.appendCodePage(ICommandBuilder.CodePageType.UTF8)
            Charset.forName("UTF-8")
        } else {
            builder.appendCodePage(ICommandBuilder.CodePageType.CP998)
            Charset.forName("US-ASCII")
        }
        builder.appendInternational(ICommandBuilder.InternationalType.USA)
        builder.appendCharacterSpace(0)
        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center)
        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center)
        builder.appendBitmap(company_logo, true, 125, true)
        builder.append("\n".toByteArray(encoding))
        // Same single cut as the 2-inch header, at 46 characters. A 50-character email prints as
        // 46 characters and then 4.
        if (company.length > panjang3) {
            val company_1 = company.substring(0, panjang3)
            val company_2 = company.substring(panjang3, company.length)
            if (email.length > panjang3) {
                val email_1 = email.substring(0, panjang3)
                val email_2 = email.substring(panjang3, email.length)
                builder.append(("$company_1\n$company_2\n$email_1\n$email_2\n$phone\n").toByteArray(encoding))
            } else {
                builder.append(("$company_1\n$company_2\n$email\n$phone\n").toByteArray(encoding))
            }
        } else if (email.length > panjang3) {
            val email_1 = email.substring(0, panjang3)
            val email_2 = email.substring(panjang3, email.length)
            builder.append(("$company\n$email_1\n$email_2\n$phone\n").toByteArray(encoding))
        } else {
            builder.append(("$company\n$email\n$phone\n").toByteArray(encoding))
        }
        builder.append("----------------------------------------------\n".toByteArray(encoding))
        if (typePrint == 1) {
            builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left)
            // The same 19-character precondition on waktu as the 2-inch receipt applies here.
            val tgl = waktu.substring(0, 10)
            val waktu_1 = waktu.substring(11, 19)
            if (status.equals("Sukses")) {
                builder.append(tgl.toByteArray(encoding))
                for (i in 0 until panjang3 - (tgl.length + maxOf(nama_kasir.length, "Kasir".length))) {
                    builder.append(" ".toByteArray(encoding))
                }
                builder.append("Kasir\n".toByteArray(encoding))
                builder.append(waktu_1.toByteArray(encoding))
                // The time sits at the left and the cashier name ends at column 46. "14:05:33" (8)
                // with "Andi" (4) leaves 34 spaces.
                for (i in 0 until panjang3 - (waktu_1.length+ nama_kasir.length)) {
                    builder.append(" ".toByteArray(encoding))
                }
                builder.append((nama_kasir + "\n").toByteArray(encoding))
                builder.append(("No: ${kode_transaksi}\n").toByteArray(encoding))
            } else {
                builder.append(tgl.toByteArray(encoding))
                for (i in 0 until panjang3 - (tgl.length + maxOf(nama_kasir.length, "Kasir".length))) {
                    builder.append(" ".toByteArray(encoding))
                }
                builder.append("Kasir\n".toByteArray(encoding))
                builder.append(waktu_1.toByteArray(encoding))
                for (i in 0 until panjang3 - (waktu_1.length + nama_kasir.length)) {
                    builder.append(" ".toByteArray(encoding))
                }
                builder.append((nama_kasir + "\n").toByteArray(encoding))
                builder.append(("No: ${kode_transaksi}\n").toByteArray(encoding))
                builder.append(("Status: ${status}\n").toByteArray(encoding))
            }
            builder.append("----------------------------------------------\n".toByteArray(encoding))
            // Items use the same two-row format, measured against panjang3. A new DecimalFormat is
            // created for every item, which gives the same output as a shared one.
            for (detailPesanan in detailListPesanan!!) {
                val nama_item = detailPesanan.nama_item
                val harga_jual = detailPesanan.harga
                val jumlah_beli = detailPesanan.jumlah
                val subTotal = detailPesanan.subtotal
                val hargas = harga_jual!!.toDouble()
                val numberFormat = DecimalFormat("#,###")
                val harga = numberFormat.format(hargas)
                val temp = jumlah_beli.toString() + " x " + harga
                val val1 = subTotal!!.toDouble()
                val subtotals = numberFormat.format(val1)
                if (nama_item!!.length > panjang3) {
                    val nama_item_1 = nama_item.substring(0, panjang3)
                    val nama_item_2 = nama_item.substring(panjang3, nama_item.length)
                    builder.append((nama_item_1 + "\n").toByteArray(encoding))
                    builder.append((nama_item_2 + "\n").toByteArray(encoding))
                } else {
                    builder.append((nama_item + "\n").toByteArray(encoding))
                }
                builder.append(temp.toByteArray(encoding))
                // "1 x 250,000" (11 characters) and "250,000" (7) leave 46 - 18 = 28 spaces.
                for (i in 0 until panjang3 - (temp.length + subtotals.length)) {
                    builder.append(" ".toByteArray(encoding))
                }
                builder.append((subtotals + "\n").toByteArray(encoding))
            }
            builder.append("----------------------------------------------\n".toByteArray(encoding))
            builder.append("\n".toByteArray(encoding))
            val numberFormat = DecimalFormat("#,###")
            val grosss = subtotal.toDouble()
            val gross = numberFormat.format(grosss)
            val discount = diskon.toDouble()
            val diskon_value = numberFormat.format(discount)
            val totals = grosss - discount
            val total_value = numberFormat.format(totals)
            // A gross of "1,250,000" (9 characters) leaves 46 - (9 + 8) = 29 spaces after
            // Subtotal.
            val jmlGross = panjang3 - (gross.length + 8)
            val jmlDiskon = panjang3 - (diskon_value.length + 6)
            val jmlTotal = panjang3 - (total_value.length + 5)
            //Print Subtotal
            builder.append("Subtotal".toByteArray(encoding))
            for (i in 0 until jmlGross) {
                builder.append(" ".toByteArray(encoding))
            }
            builder.append((gross + "\n").toByteArray(encoding))
            //Print diskon
            builder.append("Diskon".toByteArray(encoding))
            for (i in 0 until jmlDiskon) {
                builder.append(" ".toByteArray(encoding))
            }
            builder.append((diskon_value + "\n").toByteArray(encoding))
            //Print TOTAL
            builder.append("TOTAL".toByteArray(encoding))
            for (i in 0 until jmlTotal) {
                builder.append(" ".toByteArray(encoding))
            }
            builder.appendEmphasis((total_value + "\n").toByteArray(encoding))
            // Zeroed again so this layout's change covers only this receipt's payments.
            sumbayar = 0.0
            for (detailBayar in detailListPembayaran!!) {
                val metode_bayar = detailBayar.metode_pembayaran
                val jumlah_bayar = detailBayar.jumlah_pembayaran
                sumbayar += jumlah_bayar!!.toDouble()
                val value = jumlah_bayar.toDouble()
                val jumlahbayars = numberFormat.format(value)
                val jmlBayar = panjang3 - (jumlahbayars.length + metode_bayar!!.length)
                builder.append(metode_bayar.toString().toByteArray(encoding))
                for (i in 0 until jmlBayar) {
                    builder.append(" ".toByteArray(encoding))
                }
                builder.append((jumlahbayars + "\n").toByteArray(encoding))
            }
            // Same change rule: payments of 200,000 against a TOTAL of 185,000 print 15,000.
            val kembalian = sumbayar - totals
            val kembalians = numberFormat.format(kembalian)
            val jmlKembalian = panjang3 - (kembalians.length + 9)

            builder.append("Kembalian".toByteArray(encoding))
            for (i in 0 until jmlKembalian) {
                builder.append(" ".toByteArray(encoding))
            }
            builder.append((kembalians + "\n").toByteArray(encoding))
            // The closing line is centered, and the alignment stays centered for whatever the
            // builder receives next.
            builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center)
            builder.append(("\n\nPowered by receipt-app.example").toByteArray(encoding))
        } else if (typePrint == 2) {
            builder.append("Laporan Penjualan\n".toByteArray(encoding))
            builder.append(("$waktu\n").toByteArray(encoding))
            if (!kode_transaksi.equals("0")) builder.append(("$nama_kasir\n").toByteArray(encoding))
            builder.append("----------------------------------------------\n".toByteArray(encoding))
            for (summarys in summaryReportSale!!) {
                builder.append(leftRightAlign(panjang3, summarys.nama_item, "").toByteArray(encoding))
                builder.append(leftRightAlign(panjang3, summarys.qty.toInt().toString(), "Rp " + DecimalFormat("#,###").format(summarys.subtotal)).toByteArray(encoding))
            }
            builder.append(("\n").toByteArray(encoding))
            builder.append(leftRightAlign(panjang3, "Jumlah Item", status).toByteArray(encoding))
            builder.append(leftRightAlign(panjang3, "Total", subtotal).toByteArray(encoding))
            builder.append(("----------------------------------------------\n" + "Powered by receipt-app.example").toByteArray(encoding))
        } else if (typePrint == 3) {
            builder.append("Laporan Pembayaran\n".toByteArray(encoding))
            builder.append(("$waktu\n").toByteArray(encoding))
            if (!kode_transaksi.equals("0")) builder.append(("$nama_kasir\n").toByteArray(encoding))
            builder.append("----------------------------------------------\n".toByteArray(encoding))
            for (summaryPayment in summaryReportPayment!!) {
                builder.append(leftRightAlign(panjang3, summaryPayment.payment_method, "Rp " + DecimalFormat("#,###").format(summaryPayment.subtotal)).toByteArray(encoding))
            }
            builder.append(("\n").toByteArray(encoding))
            builder.append(leftRightAlign(panjang3, "Total Pembayaran", status).toByteArray(encoding))
            builder.append(leftRightAlign(panjang3, "Total Tagihan", subtotal).toByteArray(encoding))
            builder.append(leftRightAlign(panjang3, "Total Kembalian", diskon).toByteArray(encoding))
            builder.append(("----------------------------------------------\n" + "Powered by receipt-app.example").toByteArray(encoding))
        }
    }

    /**
     * Builds the 4-inch text layout. It prints no logo, centers the header, then switches to left
     * alignment for everything else. The receipt prints the whole of waktu on one Date line, so
     * waktu has no length precondition here, and the quantity follows the item name as (xN).
     */
    override fun append4inchTextReceiptData(
        builder: ICommandBuilder,
        utf8: Boolean
    ) {
        val encoding = if (utf8) {
            builder.appendCodePage(ICommandBuilder.CodePageType.UTF8)
            Charset.forName("UTF-8")
        } else {
            builder.appendCodePage(ICommandBuilder.CodePageType.CP998)
            Charset.forName("US-ASCII")
        }
        builder.appendInternational(ICommandBuilder.InternationalType.USA)
        builder.appendCharacterSpace(0)
        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center)
        // Single cut at 69 characters, the widest text-mode line.
        if (company.length > panjang4) {
            val company_1 = company.substring(0, panjang4)
            val company_2 = company.substring(panjang4, company.length)
            if (email.length > panjang4) {
                val email_1 = email.substring(0, panjang4)
                val email_2 = email.substring(panjang4, email.length)
                builder.append(("$company_1\n$company_2\n$email_1\n$email_2\n$phone\n\n").toByteArray(encoding))
            } else {
                builder.append(("$company_1\n$company_2\n$email\n$phone\n\n").toByteArray(encoding))
            }
        } else if (email.length > panjang4) {
            val email_1 = email.substring(0, panjang4)
            val email_2 = email.substring(panjang4, email.length)
            builder.append(("$company\n$email_1\n$email_2\n$phone\n\n").toByteArray(encoding))
        } else {
            builder.append(("$company\n$email\n$phone\n\n").toByteArray(encoding))
        }
        // Alignment switches to left before typePrint is tested. Unlike the 2 and 3 inch paths,
        // the 4-inch reports are therefore left-aligned.
        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left)
        if (typePrint == 1) {
            if (status.equals("Sukses")) {
                // No cashier name is printed in this layout. The divider and a blank line follow
                // the number, or the status when it is not "Sukses".
                builder.append(("Date: ${waktu}\nNo: ${kode_transaksi}\n---------------------------------------------------------------------\n\n").toByteArray(
                    encoding
                ))
            } else {
                builder.append(("Date: ${waktu}\nNo: ${kode_transaksi}\nStatus: ${status}\n---------------------------------------------------------------------\n\n").toByteArray(
                    encoding
                ))
            }
            // The SALE heading is the only emphasized line above the totals.
            builder.appendEmphasis("SALE\n".toByteArray(encoding))
            for (detailPesanan in detailListPesanan!!) {
                val nama_item = detailPesanan.nama_item
                val harga_jual = detailPesanan.harga
                val jumlah_beli = detailPesanan.jumlah
                val subTotal = detailPesanan.subtotal
                val hargas = harga_jual!!.toDouble()
                val numberFormat = DecimalFormat("#,###")
                val harga = numberFormat.format(hargas)
                val val1 = subTotal!!.toDouble()
                val subtotals = numberFormat.format(val1)
                // The second row holds only the unit price and the line subtotal, since the
                // quantity is already on the name line. "15,000" and "30,000" leave 69 - 12 = 57
                // spaces.
                val jmlSubtotal = panjang4 - (harga.length + subtotals.length)
                // The test counts the quantity digits together with the name, but the cut is made
                // at panjang4 with take and drop. Those never throw when the name is shorter than
                // the cut point.
                if (nama_item!!.length + jumlah_beli.toString().length > panjang4) {
                    val nama_item_1 = nama_item.take(panjang4)
                    val nama_item_2 = nama_item.drop(panjang4)
                    builder.append((nama_item_1 + "\n").toByteArray(encoding))
                    builder.append((nama_item_2 + " (x" + jumlah_beli + ") " + "\n").toByteArray(encoding))
                } else {
                    builder.append((nama_item + " (x" + jumlah_beli + ") " + "\n").toByteArray(encoding))
                }
                builder.append(("" + harga).toByteArray(encoding))
                for (i in 0 until jmlSubtotal) {
                    builder.append(" ".toByteArray(encoding))
                }
                builder.append((subtotals + "\n").toByteArray(encoding))
            }
            builder.append("\n".toByteArray(encoding))
            val numberFormat = DecimalFormat("#,###")
            val grosss = subtotal.toDouble()

            val gross = numberFormat.format(grosss)
            val discount = diskon.toDouble()
            val diskon_value = numberFormat.format(discount)
            val totals = grosss - discount
            val total_value = numberFormat.format(totals)
            // Same label-length offsets as the narrower layouts. "90,000" after TOTAL leaves 69 -
            // (6 + 5) = 58 spaces.
            val jmlGross = panjang4 - (gross.length + 8)
            val jmlDiskon = panjang4 - (diskon_value.length + 6)
            val jmlTotal = panjang4 - (total_value.length + 5)
            //Print Subtotal
            builder.append("Subtotal".toByteArray(encoding))
            for (i in 0 until jmlGross) {
                builder.append(" ".toByteArray(encoding))
            }
            builder.append((gross + "\n").toByteArray(encoding))
            //Print diskon
            builder.append("Diskon".toByteArray(encoding))
            for (i in 0 until jmlDiskon) {
                builder.append(" ".toByteArray(encoding))
            }
            builder.append((diskon_value + "\n").toByteArray(encoding))
            // Dividers above and below the TOTAL line set it apart here; the 2 and 3 inch text
            // receipts have no such dividers.
            builder.append("---------------------------------------------------------------------\n".toByteArray(encoding))
            //Print TOTAL
            builder.append("TOTAL".toByteArray(encoding))
            for (i in 0 until jmlTotal) {
                builder.append(" ".toByteArray(encoding))
            }
            builder.appendEmphasis((total_value + "\n").toByteArray(encoding))
            builder.append("---------------------------------------------------------------------\n".toByteArray(encoding))
            // Reset before summing so repeated calls on the same object start from zero.
            sumbayar = 0.0
            for (detailBayar in detailListPembayaran!!) {
                val metode_bayar = detailBayar.metode_pembayaran
                val jumlah_bayar = detailBayar.jumlah_pembayaran
                sumbayar += jumlah_bayar!!.toDouble()
                val value = jumlah_bayar.toDouble()
                val jumlahbayars = numberFormat.format(value)
                val jmlBayar = panjang4 - (jumlahbayars.length + metode_bayar!!.length)
                builder.append(metode_bayar.toString().toByteArray(encoding))
                for (i in 0 until jmlBayar) {
                    builder.append(" ".toByteArray(encoding))
                }
                builder.append((jumlahbayars + "\n").toByteArray(encoding))
            }
            // Change here uses the same subtraction as the other layouts, with 69-column padding
            // for the Kembalian line.
            val kembalian = sumbayar - totals
            val kembalians = numberFormat.format(kembalian)
            val jmlKembalian = panjang4 - (kembalians.length + 9)
            builder.append("Kembalian".toByteArray(encoding))
            for (i in 0 until jmlKembalian) {
                builder.append(" ".toByteArray(encoding))
            }
            builder.append((kembalians + "\n").toByteArray(encoding))
            builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center)
            builder.append(("---------------------------------------------------------------------\nPowered by iPosLite").toByteArray(
                encoding
            ))
        } else if (typePrint == 2) {
            builder.append("Laporan Penjualan\n".toByteArray(encoding))
            builder.append(("$waktu\n").toByteArray(encoding))
            if (!kode_transaksi.equals("0")) builder.append(("$nama_kasir\n").toByteArray(encoding))
            builder.append("---------------------------------------------------------------------\n".toByteArray(encoding))
            for (summarys in summaryReportSale!!) {
                builder.append(leftRightAlign(panjang4, summarys.nama_item, "").toByteArray(encoding))
                builder.append(leftRightAlign(panjang4, summarys.qty.toInt().toString(), "Rp " + DecimalFormat("#,###").format(summarys.subtotal)).toByteArray(encoding))
            }
            builder.append(("\n").toByteArray(encoding))
            builder.append(leftRightAlign(panjang4, "Jumlah Item", status).toByteArray(encoding))
            builder.append(leftRightAlign(panjang4, "Total", subtotal).toByteArray(encoding))
            builder.append(("---------------------------------------------------------------------\n" + "Powered by receipt-app.example").toByteArray(encoding))
        } else if (typePrint == 3) {
            builder.append("Laporan Pembayaran\n".toByteArray(encoding))
            builder.append(("$waktu\n").toByteArray(encoding))
            if (!kode_transaksi.equals("0")) builder.append(("$nama_kasir\n").toByteArray(encoding))
            builder.append("---------------------------------------------------------------------\n".toByteArray(encoding))
            for (summaryPayment in summaryReportPayment!!) {
                builder.append(leftRightAlign(panjang4, summaryPayment.payment_method, "Rp " + DecimalFormat("#,###").format(summaryPayment.subtotal)).toByteArray(encoding))
            }
            builder.append(("\n").toByteArray(encoding))
            builder.append(leftRightAlign(panjang4, "Total Pembayaran", status).toByteArray(encoding))
            builder.append(leftRightAlign(panjang4, "Total Tagihan", subtotal).toByteArray(encoding))
            builder.append(leftRightAlign(panjang4, "Total Kembalian", diskon).toByteArray(encoding))
            builder.append(("---------------------------------------------------------------------\n" + "Powered by receipt-app.example").toByteArray(encoding))
        }
    }

    /**
     * Builds the 2-inch transaction receipt as one string and returns the bitmap from
     * createBitmapFromText. It ignores typePrint, so detailListPesanan and detailListPembayaran
     * must always be non-null. The text follows the 4-inch text layout, measured with panjang2R.
     */
    override fun create2inchRasterReceiptImage(): Bitmap {
        val textToPrint = StringBuilder()
        // Header cut at 29 characters. A 35-character company name becomes lines of 29 and 6.
        if (company.length > panjang2R) {
            val company_1 = company.substring(0, panjang2R)
            val company_2 = company.substring(panjang2R, company.length)
            if (email.length > panjang2R) {
                val email_1 = email.substring(0, panjang2R)
                val email_2 = email.substring(panjang2R, email.length)
                textToPrint.append("$company_1\n$company_2\n$email_1\n$email_2\n$phone\n\n")
            } else {
                textToPrint.append("$company_1\n$company_2\n$email\n$phone\n\n")
            }
        } else if (email.length > panjang2R) {
            val email_1 = email.substring(0, panjang2R)
            val email_2 = email.substring(panjang2R, email.length)
            textToPrint.append("$company\n$email_1\n$email_2\n$phone\n\n")
        } else {
            textToPrint.append("$company\n$email\n$phone\n\n")
        }
        // waktu is copied whole onto the Date line, so this layout has no length requirement on
        // it.
        if (status.equals("Sukses")) {
            textToPrint.append("Date: ${waktu}\nNo: ${kode_transaksi}\n-----------------------------\n\n")
        } else {
            textToPrint.append("Date: ${waktu}\nNo: ${kode_transaksi}\nStatus: ${status}\n-----------------------------\n\n")
        }
        textToPrint.append("SALE\n")
        for (detailPesanan in detailListPesanan!!) {
            val nama_item = detailPesanan.nama_item
            val harga_jual = detailPesanan.harga
            val jumlah_beli = detailPesanan.jumlah
            val subTotal = detailPesanan.subtotal
            val hargas = harga_jual!!.toDouble()
            val numberFormat = DecimalFormat("#,###")
            val harga = numberFormat.format(hargas)
            val val1 = subTotal!!.toDouble()
            val subtotals = numberFormat.format(val1)
            // With "15,000" and "30,000" the row gets 29 - 12 = 17 spaces between price and
            // subtotal.
            val jmlSubtotal = panjang2R - (harga.length + subtotals.length)
            // Name and quantity share one line unless together they exceed 29 characters. In that
            // case the quantity goes after the rest of the name on a second line.
            if (nama_item!!.length + jumlah_beli.toString().length > panjang2R) {
                val nama_item_1 = nama_item.take(panjang2R)
                val nama_item_2 = nama_item.drop(panjang2R)
                textToPrint.append("$nama_item_1\n")
                textToPrint.append("$nama_item_2 (x$jumlah_beli) " + "\n")
            } else {
                textToPrint.append("$nama_item (x$jumlah_beli) " + "\n")
            }
            textToPrint.append("" + harga)
            for (i in 0 until jmlSubtotal) {
                textToPrint.append(" ")
            }
            textToPrint.append(subtotals + "\n")
        }
        textToPrint.append("\n")
        val numberFormat = DecimalFormat("#,###")
        val grosss = subtotal.toDouble()
        val gross = numberFormat.format(grosss)
        val discount = diskon.toDouble()
        val diskon_value = numberFormat.format(discount)
        val totals = grosss - discount
        val total_value = numberFormat.format(totals)
        // Gross "90,000" leaves 29 - (6 + 8) = 15 spaces after Subtotal.
        val jmlGross = panjang2R - (gross.length + 8)
        val jmlDiskon = panjang2R - (diskon_value.length + 6)
        val jmlTotal = panjang2R - (total_value.length + 5)
        //Print Subtotal
        textToPrint.append("Subtotal")
        for (i in 0 until jmlGross) {
            textToPrint.append(" ")
        }
        textToPrint.append("$gross\n")
        //Print diskon
        textToPrint.append("Diskon")
        for (i in 0 until jmlDiskon) {
            textToPrint.append(" ")
        }
        textToPrint.append("$diskon_value\n")
        textToPrint.append("-----------------------------\n")
        //Print TOTAL
        textToPrint.append("TOTAL")
        for (i in 0 until jmlTotal) {
            textToPrint.append(" ")
        }
        // The bitmap carries no emphasis, so TOTAL is set apart only by the dividers around it.
        textToPrint.append("$total_value\n")
        textToPrint.append("-----------------------------\n")
        // Zeroed before the loop because the text methods may already have filled sumbayar on this
        // object.
        sumbayar = 0.0
        for (detailBayar in detailListPembayaran!!) {
            val metode_bayar = detailBayar.metode_pembayaran
            val jumlah_bayar = detailBayar.jumlah_pembayaran
            sumbayar += jumlah_bayar!!.toDouble()
            val value = jumlah_bayar.toDouble()
            val jumlahbayars = numberFormat.format(value)
            val jmlBayar = panjang2R - (jumlahbayars.length + metode_bayar!!.length)
            textToPrint.append(metode_bayar.toString())
            for (i in 0 until jmlBayar) {
                textToPrint.append(" ")
            }
            textToPrint.append("$jumlahbayars\n")
        }
        // Change is paid minus TOTAL: payments of 100,000 against 90,000 give 10,000.
        val kembalian = sumbayar - totals
        val kembalians = numberFormat.format(kembalian)
        val jmlKembalian = panjang2R - (kembalians.length + 9)
        textToPrint.append("Kembalian")
        for (i in 0 until jmlKembalian) {
            textToPrint.append(" ")
        }
        textToPrint.append(kembalians + "\n")
        textToPrint.append("-----------------------------\nPowered by iPosLite")
        // A monospace face keeps every character the same width, which the space padding relies on
        // to form columns.
        val typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
        // The text, a size argument of 22 and the 2-inch paper constant go to the inherited
        // createBitmapFromText.
        return createBitmapFromText(
            textToPrint.toString(),
            22,
            PrinterSetting.PAPER_SIZE_TWO_INCH,
            typeface
        )
    }

    /**
     * 3-inch raster version of the same receipt, measured with panjang3R (38) and drawn with a
     * size argument of 25.
     */
    override fun create3inchRasterReceiptImage(): Bitmap {
        val textToPrint = StringBuilder()
        // Cut at 38 characters. A 45-character email becomes 38 and 7.
        if (company.length > panjang3R) {
            val company_1 = company.substring(0, panjang3R)
            val company_2 = company.substring(panjang3R, company.length)
            if (email.length > panjang3R) {
                val email_1 = email.substring(0, panjang3R)
                val email_2 = email.substring(panjang3R, email.length)
                textToPrint.append("$company_1\n$company_2\n$email_1\n$email_2\n$phone\n\n")
            } else {
                textToPrint.append("$company_1\n$company_2\n$email\n$phone\n\n")
            }
        } else if (email.length > panjang3R) {
            val email_1 = email.substring(0, panjang3R)
            val email_2 = email.substring(panjang3R, email.length)
            textToPrint.append("$company\n$email_1\n$email_2\n$phone\n\n")
        } else {
            textToPrint.append("$company\n$email\n$phone\n\n")
        }
        if (status.equals("Sukses")) {
            textToPrint.append("Date: ${waktu}\nNo: ${kode_transaksi}\n--------------------------------------\n\n")
        } else {
            textToPrint.append("Date: ${waktu}\nNo: ${kode_transaksi}\nStatus: ${status}\n--------------------------------------\n\n")
        }
        textToPrint.append("SALE\n")
        for (detailPesanan in detailListPesanan!!) {
            val nama_item = detailPesanan.nama_item
            val harga_jual = detailPesanan.harga
            val jumlah_beli = detailPesanan.jumlah
            val subTotal = detailPesanan.subtotal
            val hargas = harga_jual!!.toDouble()
            val numberFormat = DecimalFormat("#,###")
            val harga = numberFormat.format(hargas)
            val val1 = subTotal!!.toDouble()
            val subtotals = numberFormat.format(val1)
            // "125,000" and "250,000" leave 38 - 14 = 24 spaces.
            val jmlSubtotal = panjang3R - (harga.length + subtotals.length)
            if (nama_item!!.length + jumlah_beli.toString().length > panjang3R) {
                val nama_item_1 = nama_item.take(panjang3R)
                val nama_item_2 = nama_item.drop(panjang3R)
                textToPrint.append("$nama_item_1\n")
                textToPrint.append("$nama_item_2 (x$jumlah_beli) " + "\n")
            } else {
                textToPrint.append("$nama_item (x$jumlah_beli) " + "\n")
            }
            textToPrint.append("" + harga)
            for (i in 0 until jmlSubtotal) {
                textToPrint.append(" ")
            }
            textToPrint.append(subtotals + "\n")
        }
        textToPrint.append("\n")
        val numberFormat = DecimalFormat("#,###")
        val grosss = subtotal.toDouble()
        val gross = numberFormat.format(grosss)
        val discount = diskon.toDouble()
        val diskon_value = numberFormat.format(discount)
        val totals = grosss - discount
        val total_value = numberFormat.format(totals)
        // "1,500,000" after Subtotal leaves 38 - (9 + 8) = 21 spaces.
        val jmlGross = panjang3R - (gross.length + 8)
        val jmlDiskon = panjang3R - (diskon_value.length + 6)
        val jmlTotal = panjang3R - (total_value.length + 5)
        //Print Subtotal
        textToPrint.append("Subtotal")
        for (i in 0 until jmlGross) {
            textToPrint.append(" ")
        }
        textToPrint.append("$gross\n")
        //Print diskon
        textToPrint.append("Diskon")
        for (i in 0 until jmlDiskon) {
            textToPrint.append(" ")
        }
        textToPrint.append("$diskon_value\n")
        textToPrint.append("--------------------------------------\n")
        //Print TOTAL
        textToPrint.append("TOTAL")
        for (i in 0 until jmlTotal) {
            textToPrint.append(" ")
        }
        textToPrint.append("$total_value\n")
        textToPrint.append("--------------------------------------\n")
        // Reset so only this receipt's payments count toward change.
        sumbayar = 0.0
        for (detailBayar in detailListPembayaran!!) {
            val metode_bayar = detailBayar.metode_pembayaran
            val jumlah_bayar = detailBayar.jumlah_pembayaran
            sumbayar += jumlah_bayar!!.toDouble()
            val value = jumlah_bayar.toDouble()
            val jumlahbayars = numberFormat.format(value)
            val jmlBayar = panjang3R - (jumlahbayars.length + metode_bayar!!.length)
            textToPrint.append(metode_bayar.toString())
            for (i in 0 until jmlBayar) {
                textToPrint.append(" ")
            }
            textToPrint.append("$jumlahbayars\n")
        }
        // Payments of 300,000 against a TOTAL of 275,000 print 25,000 as change.
        val kembalian = sumbayar - totals
        val kembalians = numberFormat.format(kembalian)
        val jmlKembalian = panjang3R - (kembalians.length + 9)
        textToPrint.append("Kembalian")
        for (i in 0 until jmlKembalian) {
            textToPrint.append(" ")
        }
        textToPrint.append(kembalians + "\n")
        textToPrint.append("--------------------------------------\nPowered by iPosLite")
        val typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
        // Same monospace face, with the 3-inch paper constant and a size argument of 25.
        return createBitmapFromText(
            textToPrint.toString(),
            25,
            PrinterSetting.PAPER_SIZE_THREE_INCH,
            typeface
        )
    }

    /**
     * 4-inch raster version, measured with panjang4R (57) and drawn with a size argument of 23.
     */
    override fun create4inchRasterReceiptImage(): Bitmap {
        val textToPrint = StringBuilder()
        // Cut at 57 characters, so a 60-character company name becomes 57 and 3.
        if (company.length > panjang4R) {
            val company_1 = company.substring(0, panjang4R)
            val company_2 = company.substring(panjang4R, company.length)
            if (email.length > panjang4R) {
                val email_1 = email.substring(0, panjang4R)
                val email_2 = email.substring(panjang4R, email.length)
                textToPrint.append("$company_1\n$company_2\n$email_1\n$email_2\n$phone\n\n")
            } else {
                textToPrint.append("$company_1\n$company_2\n$email\n$phone\n\n")
            }
        } else if (email.length > panjang4R) {
            val email_1 = email.substring(0, panjang4R)
            val email_2 = email.substring(panjang4R, email.length)
            textToPrint.append("$company\n$email_1\n$email_2\n$phone\n\n")
        } else {
            textToPrint.append("$company\n$email\n$phone\n\n")
        }
        if (status.equals("Sukses")) {
            textToPrint.append("Date: ${waktu}\nNo: ${kode_transaksi}\n---------------------------------------------------------\n\n")
        } else {
            textToPrint.append("Date: ${waktu}\nNo: ${kode_transaksi}\nStatus: ${status}\n---------------------------------------------------------\n\n")
        }
        textToPrint.append("SALE\n")
        for (detailPesanan in detailListPesanan!!) {
            val nama_item = detailPesanan.nama_item
            val harga_jual = detailPesanan.harga
            val jumlah_beli = detailPesanan.jumlah
            val subTotal = detailPesanan.subtotal
            val hargas = harga_jual!!.toDouble()
            val numberFormat = DecimalFormat("#,###")
            val harga = numberFormat.format(hargas)
            val val1 = subTotal!!.toDouble()
            val subtotals = numberFormat.format(val1)
            // "15,000" and "30,000" leave 57 - 12 = 45 spaces.
            val jmlSubtotal = panjang4R - (harga.length + subtotals.length)
            if (nama_item!!.length + jumlah_beli.toString().length > panjang4R) {
                val nama_item_1 = nama_item.take(panjang4R)
                val nama_item_2 = nama_item.drop(panjang4R)
                textToPrint.append("$nama_item_1\n")
                textToPrint.append("$nama_item_2 (x$jumlah_beli) " + "\n")
            } else {
                textToPrint.append("$nama_item (x$jumlah_beli) " + "\n")
            }
            textToPrint.append("" + harga)
            for (i in 0 until jmlSubtotal) {
                textToPrint.append(" ")
            }
            textToPrint.append(subtotals + "\n")
        }
        textToPrint.append("\n")
        val numberFormat = DecimalFormat("#,###")
        val grosss = subtotal.toDouble()
        val gross = numberFormat.format(grosss)
        val discount = diskon.toDouble()
        val diskon_value = numberFormat.format(discount)
        val totals = grosss - discount
        val total_value = numberFormat.format(totals)
        // "2,000,000" after Subtotal leaves 57 - (9 + 8) = 40 spaces.
        val jmlGross = panjang4R - (gross.length + 8)
        val jmlDiskon = panjang4R - (diskon_value.length + 6)
        val jmlTotal = panjang4R - (total_value.length + 5)
        //Print Subtotal
        textToPrint.append("Subtotal")
        for (i in 0 until jmlGross) {
            textToPrint.append(" ")
        }
        textToPrint.append("$gross\n")
        //Print diskon
        textToPrint.append("Diskon")
        for (i in 0 until jmlDiskon) {
            textToPrint.append(" ")
        }
        textToPrint.append("$diskon_value\n")
        textToPrint.append("---------------------------------------------------------\n")
        //Print TOTAL
        textToPrint.append("TOTAL")
        for (i in 0 until jmlTotal) {
            textToPrint.append(" ")
        }
        textToPrint.append("$total_value\n")
        textToPrint.append("---------------------------------------------------------\n")
        // Zeroed again for the same reason as the other layouts, since sumbayar is shared across
        // calls.
        sumbayar = 0.0
        for (detailBayar in detailListPembayaran!!) {
            val metode_bayar = detailBayar.metode_pembayaran
            val jumlah_bayar = detailBayar.jumlah_pembayaran
            sumbayar += jumlah_bayar!!.toDouble()
            val value = jumlah_bayar.toDouble()
            val jumlahbayars = numberFormat.format(value)
            val jmlBayar = panjang4R - (jumlahbayars.length + metode_bayar!!.length)
            textToPrint.append(metode_bayar.toString())
            for (i in 0 until jmlBayar) {
                textToPrint.append(" ")
            }
            textToPrint.append("$jumlahbayars\n")
        }
        // Change follows the same subtraction; "Kembalian" (9) with "5,000" (5) leaves 43 spaces.
        val kembalian = sumbayar - totals
        val kembalians = numberFormat.format(kembalian)
        val jmlKembalian = panjang4R - (kembalians.length + 9)
        textToPrint.append("Kembalian")
        for (i in 0 until jmlKembalian) {
            textToPrint.append(" ")
        }
        textToPrint.append(kembalians + "\n")
        textToPrint.append("---------------------------------------------------------\nPowered by iPosLite")
        val typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
        // Same monospace face, with the 4-inch paper constant and a size argument of 23.
        return createBitmapFromText(
            textToPrint.toString(),
            23,
            PrinterSetting.PAPER_SIZE_FOUR_INCH,
            typeface
        )
    }

    /**
     * Decodes a bundled drawable from the given resources and returns it; no receipt data is used.
     */
    override fun createCouponImage(resources: Resources): Bitmap {
        return BitmapFactory.decodeResource(
            resources,
            R.drawable.checked_icon
        )
    }

    /**
     * Draws a fixed sample receipt for the ESC/POS 3-inch paper constant, independent of every
     * constructor field. Its columns are spaced by hand for a monospace face.
     */
    override fun createEscPos3inchRasterReceiptImage(): Bitmap {
        val typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
        return createBitmapFromText(
            "\n      Star Clothing Boutique\n" +
                    "           123 Star Road\n" +
                    "         City, State 12345\n\n" +
                    "Date:MM/DD/YYYY       Time:HH:MM PM\n" +
                    "-----------------------------------\n" +
                    "SALE\n" +
                    "SKU          Description      Total\n" +
                    "300678566    PLAIN T-SHIRT    10.99\n" +
                    "300692003    BLACK DENIM      29.99\n" +
                    "300651148    BLUE DENIM       29.99\n" +
                    "300642980    STRIPED DRESS    49.99\n" +
                    "30063847     BLACK BOOTS      35.99\n\n" +
                    "Subtotal                     156.95\n" +
                    "Tax                            0.00\n" +
                    "-----------------------------------\n" +
                    "Total                       $156.95\n" +
                    "-----------------------------------\n\n" +
                    "Charge\n" +
                    "156.95\n" +
                    "Visa XXXX-XXXX-XXXX-0123\n" +
                    "Refunds and Exchanges\n" +
                    "Within 30 days with receipt\n" +
                    "And tags attached\n",
            24,
            PrinterSetting.PAPER_SIZE_ESCPOS_THREE_INCH,
            typeface
        )
    }

    /**
     * Sends a fixed sample receipt as text commands, using emphasis, enlarged, inverted and
     * underlined text and a Code128 barcode. None of the constructor fields are read.
     */
    override fun appendEscPos3inchTextReceiptData(builder: ICommandBuilder, utf8: Boolean) {
        val encoding = if (utf8) {
            builder.appendCodePage(ICommandBuilder.CodePageType.UTF8)
            Charset.forName("UTF-8")
        } else {
            builder.appendCodePage(ICommandBuilder.CodePageType.CP998)
            Charset.forName("US-ASCII")
        }
        builder.appendInternational(ICommandBuilder.InternationalType.USA)
        builder.appendCharacterSpace(0)
        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center)
        builder.append(
            ("\nStar Clothing Boutique\n" +
                    "123 Star Road\n" +
                    "City, State 12345\n\n").toByteArray(encoding)
        )
        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left)
        builder.append(
            ("Date:MM/DD/YYYY              Time:HH:MM PM\n" +
                    "------------------------------------------\n\n").toByteArray(encoding)
        )
        builder.appendEmphasis("SALE \n".toByteArray(encoding))
        builder.append(
            ("SKU            Description           Total\n" +
                    "300678566      PLAIN T-SHIRT         10.99\n" +
                    "300692003      BLACK DENIM           29.99\n" +
                    "300651148      BLUE DENIM            29.99\n" +
                    "300642980      STRIPED DRESS         49.99\n" +
                    "300638471      BLACK BOOTS           35.99\n\n" +
                    "Subtotal                            156.95\n" +
                    "Tax                                   0.00\n" +
                    "------------------------------------------\n").toByteArray(encoding)
        )
        // The label is sent plain and its trailing spaces place the amount. Only the amount goes
        // through appendMultiple with 2 and 2, so only it is enlarged.
        builder.append("Total                 ".toByteArray(encoding))
        builder.appendMultiple("   $156.95\n".toByteArray(encoding), 2, 2)
        builder.append(
            ("------------------------------------------\n\n" +
                    "Charge\n156.95\n" +
                    "Visa XXXX-XXXX-XXXX-0123\n\n").toByteArray(encoding)
        )
        // Inverted and underlined runs are appended as separate calls, so each style covers only
        // its own bytes.
        builder.appendInvert("Refunds and Exchanges\n".toByteArray(encoding))
        builder.append("Within ".toByteArray(encoding))
        builder.appendUnderLine("30 days".toByteArray(encoding))
        builder.append(" with receipt\n".toByteArray(encoding))
        builder.append("And tags attached\n\n".toByteArray(encoding))
        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center)
        // The barcode data is always encoded as US-ASCII, whatever the utf8 flag selected for the
        // text.
        builder.appendBarcode(
            "{BStar.".toByteArray(Charset.forName("US-ASCII")),
            ICommandBuilder.BarcodeSymbology.Code128,
            ICommandBuilder.BarcodeWidth.Mode2,
            40,
            true
        )
    }

    /**
     * Dot-impact sample with the same content as the ESC/POS text sample. The total is normal
     * size, there is no barcode, and output stops after the underlined returns line.
     */
    override fun appendDotImpact3inchTextReceiptData(builder: ICommandBuilder, utf8: Boolean) {
        val encoding = if (utf8) {
            builder.appendCodePage(ICommandBuilder.CodePageType.UTF8)
            Charset.forName("UTF-8")
        } else {
            builder.appendCodePage(ICommandBuilder.CodePageType.CP998)
            Charset.forName("US-ASCII")
        }
        builder.appendInternational(ICommandBuilder.InternationalType.USA)
        builder.appendCharacterSpace(0)
        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center)
        builder.append(
            ("Star Clothing Boutique\n" +
                    "123 Star Road\n" +
                    "City, State 12345\n\n").toByteArray(encoding)
        )
        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left)
        builder.append(
            ("Date:MM/DD/YYYY              Time:HH:MM PM\n" +
                    "------------------------------------------\n\n").toByteArray(encoding)
        )
        builder.appendEmphasis("SALE \n".toByteArray(encoding))
        builder.append(
            ("SKU             Description          Total\n" +
                    "300678566       PLAIN T-SHIRT        10.99\n" +
                    "300692003       BLACK DENIM          29.99\n" +
                    "300651148       BLUE DENIM           29.99\n" +
                    "300642980       STRIPED DRESS        49.99\n" +
                    "300638471       BLACK BOOTS          35.99\n\n" +
                    "Subtotal                            156.95\n" +
                    "Tax                                   0.00\n" +
                    "------------------------------------------\n" +
                    "Total                              $156.95\n" +
                    "------------------------------------------\n\n" +
                    "Charge\n" +
                    "156.95\n" +
                    "Visa XXXX-XXXX-XXXX-0123\n\n").toByteArray(encoding)
        )
        builder.appendInvert("Refunds and Exchanges\n".toByteArray(encoding))
        builder.append("Within ".toByteArray(encoding))
        builder.appendUnderLine("30 days".toByteArray(encoding))
        builder.append(" with receipt\n".toByteArray(encoding))
    }

    /**
     * Prints a fixed three-line label, feeding vertical space with appendUnitFeed before the first
     * line and after each line.
     */
    override fun appendTextLabelData(builder: ICommandBuilder, utf8: Boolean) {
        val encoding = if (utf8) {
            builder.appendCodePage(ICommandBuilder.CodePageType.UTF8)
            Charset.forName("UTF-8")
        } else {
            builder.appendCodePage(ICommandBuilder.CodePageType.CP998)
            Charset.forName("US-ASCII")
        }
        builder.appendInternational(ICommandBuilder.InternationalType.USA)
        builder.appendCharacterSpace(0)
        builder.appendUnitFeed(40)
        // Height stays doubled for all three lines. The reset afterwards keeps later commands on
        // the same builder from being enlarged.
        builder.appendMultipleHeight(2)
        builder.append("Star Micronics America, Inc.".toByteArray(encoding))
        builder.appendUnitFeed(64)
        builder.append("65 Clyde Road Suite G".toByteArray(encoding))
        builder.appendUnitFeed(64)
        builder.append("Somerset, NJ 08873-9997 U.S.A".toByteArray(encoding))
        builder.appendUnitFeed(64)
        builder.appendMultipleHeight(1)
    }

    /**
     * Sends caller-supplied text unchanged after choosing the code page, with no wrapping or width
     * handling. Non-ASCII characters become question marks when utf8 is false.
     */
    override fun appendPasteTextLabelData(builder: ICommandBuilder, pasteText: String, utf8: Boolean) {
        val encoding = if (utf8) {
            builder.appendCodePage(ICommandBuilder.CodePageType.UTF8)
            Charset.forName("UTF-8")
        } else {
            builder.appendCodePage(ICommandBuilder.CodePageType.CP998)
            Charset.forName("US-ASCII")
        }
        builder.appendInternational(ICommandBuilder.InternationalType.USA)
        builder.appendCharacterSpace(0)
        builder.append(pasteText.toByteArray(encoding))
    }

    /**
     * Returns the same three lines appendTextLabelData prints, joined by newlines with none after
     * the last.
     */
    override fun createPasteTextLabelString(): String {
        return "Star Micronics America, Inc.\n" +
                "65 Clyde Road Suite G\n" +
                "Somerset, NJ 08873-9997 U.S.A"
    }


}
