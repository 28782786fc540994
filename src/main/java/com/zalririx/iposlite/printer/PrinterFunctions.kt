package com.zalririx.iposlite.printer

import android.content.res.Resources

import com.starmicronics.starioextension.ICommandBuilder
import com.starmicronics.starioextension.StarIoExt

/**
 * Builds the Star command bytes for a receipt, as text or as one raster image, in the layout
 * for the receipt's paper size, ending with a cut.
 */
object PrinterFunctions {

    fun createTextReceiptData(emulation: StarIoExt.Emulation, localizeReceipts: ILocalizeReceipts, utf8: Boolean): ByteArray {
        val builder = StarIoExt.createCommandBuilder(emulation)
        builder.beginDocument()
        when (localizeReceipts.paperSize) {
            PrinterSetting.PAPER_SIZE_TWO_INCH -> localizeReceipts.append2inchTextReceiptData(builder, utf8)
            PrinterSetting.PAPER_SIZE_FOUR_INCH -> localizeReceipts.append4inchTextReceiptData(builder, utf8)
            PrinterSetting.PAPER_SIZE_ESCPOS_THREE_INCH -> localizeReceipts.appendEscPos3inchTextReceiptData(builder, utf8)
            PrinterSetting.PAPER_SIZE_DOT_THREE_INCH -> localizeReceipts.appendDotImpact3inchTextReceiptData(builder, utf8)
            else -> localizeReceipts.append3inchTextReceiptData(builder, utf8)
        }
        builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed)
        builder.endDocument()
        return builder.commands
    }

    /**
     * Dot impact printers cannot print images, so their paper size falls to the 3-inch image like
     * any other size without an image of its own.
     */
    fun createRasterReceiptData(emulation: StarIoExt.Emulation, localizeReceipts: ILocalizeReceipts, resources: Resources): ByteArray {
        val image = when (localizeReceipts.paperSize) {
            PrinterSetting.PAPER_SIZE_TWO_INCH -> localizeReceipts.create2inchRasterReceiptImage()
            PrinterSetting.PAPER_SIZE_FOUR_INCH -> localizeReceipts.create4inchRasterReceiptImage()
            PrinterSetting.PAPER_SIZE_ESCPOS_THREE_INCH -> localizeReceipts.createEscPos3inchRasterReceiptImage()
            else -> localizeReceipts.create3inchRasterReceiptImage()
        }
        val builder = StarIoExt.createCommandBuilder(emulation)
        builder.beginDocument()
        builder.appendBitmap(image, false)
        builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed)
        builder.endDocument()
        return builder.commands
    }
}
