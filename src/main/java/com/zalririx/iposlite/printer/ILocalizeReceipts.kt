/*
 * Subclasses render the same receipt either as printer command text or as bitmaps, for each paper
 * width and for several printer families. The companion factory fills a concrete instance with the
 * transaction or report data and the chosen paper size. createBitmapFromText is the helper they
 * share for raster output.
 */
package com.zalririx.iposlite.printer

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import com.zalririx.iposlite.model.ReportPaymentSummary
import com.zalririx.iposlite.model.ReportSalesSummary
import com.zalririx.iposlite.model.RiwayatDetailModel
import com.starmicronics.starioextension.ICommandBuilder
import com.starmicronics.starioextension.StarIoExt

import java.util.ArrayList

/**
 * A receipt in one language, laid out for each paper size; PrinterFunctions picks the layout by
 * paperSize.
 */
abstract class ILocalizeReceipts {
    var mLanguageCode: String? = null
    var mCharacterCode: StarIoExt.CharacterCode? = null
    /**
     * Defaults to three inch; createLocalizeReceipts always overwrites it with its own paperSize
     * argument.
     */
    var paperSize: Int = PrinterSetting.PAPER_SIZE_THREE_INCH

    abstract fun append2inchTextReceiptData(builder: ICommandBuilder, utf8: Boolean)
    abstract fun append3inchTextReceiptData(builder: ICommandBuilder, utf8: Boolean)
    abstract fun append4inchTextReceiptData(builder: ICommandBuilder, utf8: Boolean)
    abstract fun create2inchRasterReceiptImage(): Bitmap
    abstract fun create3inchRasterReceiptImage(): Bitmap
    abstract fun create4inchRasterReceiptImage(): Bitmap
    abstract fun createCouponImage(resources: Resources): Bitmap
    abstract fun createEscPos3inchRasterReceiptImage(): Bitmap
    abstract fun appendEscPos3inchTextReceiptData(builder: ICommandBuilder, utf8: Boolean)
    abstract fun appendDotImpact3inchTextReceiptData(builder: ICommandBuilder, utf8: Boolean)
    abstract fun appendTextLabelData(builder: ICommandBuilder, utf8: Boolean)
    abstract fun appendPasteTextLabelData(builder: ICommandBuilder, pasteText: String, utf8: Boolean)
    abstract fun createPasteTextLabelString(): String

    /**
     * Draws the text black on white, wrapped to printWidth dots (a PrinterSetting paper size).
     */
    fun createBitmapFromText(printText: String, textSize: Int, printWidth: Int, typeface: Typeface): Bitmap {
        // textSize is taken as pixels, the unit TextPaint uses.
        val paint = TextPaint()
        paint.color = Color.BLACK
        paint.textSize = textSize.toFloat()
        paint.typeface = typeface
        // StaticLayout wraps at printWidth pixels with no extra line spacing (multiplier 1.0, add
        // 0.0) and no font padding, so the bitmap is exactly as tall as the wrapped lines.
        val layout = StaticLayout(printText, paint, printWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        val bitmap = Bitmap.createBitmap(printWidth, layout.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // A new ARGB_8888 bitmap starts fully transparent, so it is filled white before the text
        // is drawn on top.
        canvas.drawColor(Color.WHITE)
        layout.draw(canvas)
        return bitmap
    }

    companion object {
        /**
         * English is the only language there is, so every language gets EnglishReceiptsImpl.
         */
        fun createLocalizeReceipts(
            language: Int,
            paperSize: Int,
            company_logo: Bitmap,
            email: String,
            company: String,
            phone: String,
            waktu: String,
            nama_kasir: String,
            kode_transaksi: String,
            status: String,
            subtotal: String,
            diskon: String,
            detailListPesanan: ArrayList<RiwayatDetailModel>?,
            detailListPembayaran: ArrayList<RiwayatDetailModel>?,
            typePrint: Int,
            summaryReportSale: ArrayList<ReportSalesSummary>?,
            summaryReportPayment: ArrayList<ReportPaymentSummary>?
        ): ILocalizeReceipts {
            // typePrint and the summary lists are passed straight through; which lists a receipt
            // actually uses is decided inside the receipt class, not here.
            val receipts = EnglishReceiptsImpl(company_logo, email, company, phone, waktu, nama_kasir,
                kode_transaksi, status, subtotal, diskon, detailListPesanan, detailListPembayaran,
                typePrint, summaryReportSale, summaryReportPayment)
            // paperSize is set only after construction, so during the constructor it still holds
            // the three-inch default. Anything the receipt derives from paper size has to read it
            // later.
            receipts.paperSize = paperSize
            return receipts
        }
    }
}
