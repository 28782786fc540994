package com.prirerio.android.sdk.companion.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bbpos.bbdevice.BBDeviceController;
import com.prirerio.android.sdk.CLMiniAtmTransferPay;
import com.prirerio.android.sdk.bean.CLReceiptHeaderLogo;
import com.prirerio.android.sdk.model.CLPrintObject;
import com.prirerio.android.sdk.payment.CLPaymentResponse;
import com.prirerio.android.sdk.payment.CLVerificationMode;
import com.prirerio.android.sdk.service.CLPrintAlignEnum;
import com.prirerio.android.sdk.service.CLPrintEnum;
import com.prirerio.android.sdk.util.CLDateUtil;
import com.prirerio.android.sdk.util.CLNumberUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Holder of static generators only; each public method builds and returns its own byte array, or
 * null on failure, and the calls share nothing but the command constants below.
 */
public class CLReceiptUtility {
    /**
     * Command byte sequences shared by all generators; the shown code only reads them and writes
     * each one whole into a stream. Every generator writes INIT and then POWER_ON first and
     * POWER_OFF last.
     */
    private static byte[] INIT = {0x1b, 0x40};
    /**
     * POWER_ON is written right after INIT at the start of each job and POWER_OFF right before
     * toByteArray, so anything added to a receipt belongs between them.
     */
    private static byte[] POWER_ON = {0x1b, 0x3d, 1};
    private static byte[] POWER_OFF = {0x1b, 0x3d, 2};
    /**
     * Each printed line is ended by writing this byte separately; runs of it at the end of a job
     * add blank lines. The footer and free-text code split their text on "\n" and write this byte
     * between the pieces.
     */
    private static byte[] NEW_LINE = {0x0A};
    /**
     * Alignment selectors; a section that needs a different alignment writes one before its text,
     * and the right-aligned time zone lines write ALIGN_LEFT again straight after.
     */
    private static byte[] ALIGN_LEFT = {0x1b, 0x61, 0x00};
    private static byte[] ALIGN_CENTER = {0x1b, 0x61, 0x01};
    private static byte[] ALIGN_RIGHT = {0x1b, 0x61, 0x02};
    /**
     * Each EMPHASIZE_ON written by the generators is followed by an EMPHASIZE_OFF before the
     * stream is closed; headings, card numbers and amounts are the text placed between such pairs.
     */
    private static byte[] EMPHASIZE_ON = {0x1b, 0x45, 1};
    private static byte[] EMPHASIZE_OFF = {0x1b, 0x45, 0};
    /**
     * Font selectors: receipts switch to FONT_8X12 for headings, card numbers and amounts and back
     * to FONT_5X12 for body text, while FONT_10X18 is used for merchant footers and free-text
     * titles. A font stays selected until another of these is written.
     */
    private static byte[] FONT_5X8 = {0x1b, 0x4d, 0};
    private static byte[] FONT_5X12 = {0x1b, 0x4d, 1};
    private static byte[] FONT_8X12 = {0x1b, 0x4d, 2};
    private static byte[] FONT_10X18 = {0x1B, 0x4D, 3};
    /**
     * FONT_SIZE_1 is written before merchant headers and once at the start of a free-text job;
     * FONT_SIZE_0 is written before agreement and footer text.
     */
    private static byte[] FONT_SIZE_0 = {0x1d, 0x21, 0};
    private static byte[] FONT_SIZE_1 = {0x1d, 0x21, (byte) 0b00010001};
    /**
     * CHAR_SPACING_0 is written at the start of every merchant header and agreement block, and
     * once at the start of a free-text job.
     */
    private static byte[] CHAR_SPACING_0 = {0x1b, 0x20, 00};
    private static byte[] CHAR_SPACING_1 = {0x1b, 0x20, 01};
    private static byte[] KANJI_FONT_24X24 = {0x1c, 0x28, 0x41, 0x02, 0x00, 0x30, 0x00};
    private static byte[] KANJI_FONT_16X16 = {0x1c, 0x28, 0x41, 0x02, 0x00, 0x30, 0x01};

    //============================================================================================//
    //============================NON CASH WITHOUT SIGN MANDIRI===================================//
    //============================================================================================//
    public static byte[] genReceiptNonCashMandiri(Context context, String bin, CLPaymentResponse requestResult, boolean isVoid){
        // Receipt for a card sale or void with no signature area; the line after the no-signature
        // notice depends on the verification mode. isVoid switches the title, the date and time
        // source and the amount sign. Any exception below, such as a null field passed to getBytes
        // or a non-numeric amount, ends in the catch with a null return, so callers must check for
        // null before sending the bytes.
        try{
            // A new stream per call keeps concurrent calls from sharing output; its contents are
            // only returned if every write succeeds.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );

            // INIT comes before POWER_ON here as in every generator, so the job starts from the
            // same command sequence whatever was printed before.
            outputStream.write(INIT);
            outputStream.write(POWER_ON);

            /* Header Logo ================================================================================================================================*/
            {
                // ALIGN_CENTER set here is what centers the logo image produced by either branch
                // below.
                outputStream.write(ALIGN_CENTER);
                // A MERCHANT_LOGO setting prints the bitmap carried in the response; any other
                // value loads the asset named by bin, so bin must name a decodable image asset
                // whenever the merchant logo is not chosen.
                if(requestResult.getReceiptHeaderLogo() == CLReceiptHeaderLogo.MERCHANT_LOGO){
                    printFromBitmap(requestResult.getMerchantLogo(), outputStream);
                }else{
                    printFromAsset(context, bin, outputStream);
                }
                // Both logo helpers already end with a line feed, so these two add blank space
                // between the logo and the merchant name.
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
            }

            /* Merchant Detail ============================================================================================================================*/
            {
                outputStream.write(ALIGN_CENTER);

                outputStream.write(CHAR_SPACING_0);
                // The merchant block uses FONT_SIZE_1 with FONT_5X12; FONT_SIZE_0 is only written
                // again in the agreement block, so all text in between keeps this size.
                outputStream.write(FONT_SIZE_1);
                outputStream.write(FONT_5X12);

                //Merchant Name
                outputStream.write(requestResult.getMerchant().getName().getBytes());
                outputStream.write(NEW_LINE);

                //Address Line 1
                if (requestResult.getMerchant().getAddressSecond() != null) {
                    outputStream.write(requestResult.getMerchant().getAddressSecond().getBytes());
                    outputStream.write(NEW_LINE);
                }

                //Address Line 2
                if (requestResult.getMerchant().getAddressFirst() != null) {
                    outputStream.write(requestResult.getMerchant().getAddressFirst().getBytes());
                    outputStream.write(NEW_LINE);
                }

                //City Name
                if (requestResult.getMerchant().getCity() != null) {
                    outputStream.write(requestResult.getMerchant().getCity().getBytes());
                    outputStream.write(NEW_LINE);
                }

                // A blank line separates the centered merchant block from the left-aligned
                // terminal data.
                outputStream.write(NEW_LINE);
            }

            /* TID, Credit Card Type, Credit Credit Card No ===============================================================================================*/
            {
                //Left Alignment
                outputStream.write(ALIGN_LEFT);

                //TID, MID
                String tid = "TID: " + requestResult.getTid();
                // TID and MID are printed in full in this layout, with no masking.
                String mid = "MID: " + requestResult.getMid();
                // The column widths 18 and 13 are passed as strings to
                // CLMessageBuilder.paddingFormat, and the line it returns is written as-is; the
                // NEW_LINE after it is written separately.
                String resultTidMid = CLMessageBuilder.paddingFormat("18", tid, "13", mid);
                outputStream.write(resultTidMid.getBytes());
                outputStream.write(NEW_LINE);

                //Card Type
                if(requestResult.getCardType() != null){
                    outputStream.write("CARD TYPE ".getBytes());
                    outputStream.write(requestResult.getCardType().getBytes());
                }else{
                    outputStream.write("CARD TYPE DEBIT".getBytes());
                }
                outputStream.write(NEW_LINE);

                //Credit card No
                outputStream.write(FONT_8X12);
                outputStream.write(EMPHASIZE_ON);
                outputStream.write(requestResult.getCardNo().getBytes());

                //Font Reset
                outputStream.write(EMPHASIZE_OFF);
                outputStream.write(FONT_5X12);
                outputStream.write(NEW_LINE);

                //Credit Card Holder Name
                outputStream.write(requestResult.getCardHolderName().getBytes());
                outputStream.write(NEW_LINE);
            }

            /* SALE, INVOICE NO, DATE, TIME, GMT ==========================================================================================================*/
            {
                // A blank line separates the card block from the transaction title.
                outputStream.write(NEW_LINE);

                //SALE
                outputStream.write(FONT_8X12);
                outputStream.write(EMPHASIZE_ON);
                // isVoid chooses this title and, further down, the voided date and time instead of
                // the transaction ones and a minus prefix on the amount.
                if(isVoid) {
                    outputStream.write("VOID SALE".getBytes());
                }else{
                    outputStream.write("SALE".getBytes());
                }
                outputStream.write(EMPHASIZE_OFF);

                outputStream.write(NEW_LINE);
                // The body font is restored after the title's line feed so the batch and invoice
                // line prints in FONT_5X12.
                outputStream.write(FONT_5X12);

                //BATCH, INVOICE NO
                String batchNo = "BATCH: " + requestResult.getBatchNo();
                String invoiceNo = "INVOICE NO: " + requestResult.getInvoiceNo();
                // Batch and invoice share one line with widths 19 and 19, which add up to the 38
                // used for description wrapping below.
                String resultBatchInvoice = CLMessageBuilder.paddingFormat("19", batchNo, "19", invoiceNo);
                outputStream.write(resultBatchInvoice.getBytes());
                outputStream.write(NEW_LINE);

                //DATE, TIME
                if(isVoid){
                    String date = "DATE : " + CLDateUtil.getPrintedDate(requestResult.getVoidedDate());
                    String time = "TIME:  " + requestResult.getVoidedTime();
                    String resultDateTime = CLMessageBuilder.paddingFormat("19", date, "19", time);
                    outputStream.write(resultDateTime.getBytes());
                }else{
                    String date = "DATE : " + CLDateUtil.getPrintedDate(requestResult.getTransDate());
                    String time = "TIME:  " + requestResult.getTransTime();
                    String resultDateTime = CLMessageBuilder.paddingFormat("19", date, "19", time);
                    outputStream.write(resultDateTime.getBytes());
                }

                //GMT ALIGN RiGHT
                outputStream.write(NEW_LINE);
                outputStream.write(ALIGN_RIGHT);
                String gmtFix = "(GMT";
                outputStream.write(gmtFix.getBytes());

                String gmtTimeZone = requestResult.getClientTransactionTimeZone();
                outputStream.write(gmtTimeZone.getBytes());

                String gmtCloseBracket = ")";
                outputStream.write(gmtCloseBracket.getBytes());

                // Alignment goes back to left right after the zone text so the reference line and
                // everything after it is not right-aligned.
                outputStream.write(ALIGN_LEFT);
                outputStream.write(NEW_LINE);

                //REF NO, APPROVAL CODE
                String refNo = "REF. NO: " + requestResult.getRefNo();
                String apprCode = "APPR.CODE:" + requestResult.getApprovalCode();
                // Widths 19 and 17 are used here instead of the 19/19 of the batch line, so the
                // approval column is two characters narrower.
                String resultrefNoAprvCode = CLMessageBuilder.paddingFormat("19", refNo, "17", apprCode);
                outputStream.write(resultrefNoAprvCode.getBytes());
                outputStream.write(NEW_LINE);
                // The second line feed leaves a blank line before the emphasized total.
                outputStream.write(NEW_LINE);
            }

            /* AMOUNT, TC =================================================================================================================================*/
            {
                //RUPIAH, AMOUNT=
                outputStream.write(FONT_8X12);
                outputStream.write(EMPHASIZE_ON);

                String rupiahAmount;
                // The amount must be a plain integer string. A value with separators or decimals,
                // or one beyond int range, makes parseInt throw, and the method returns null.
                int amountInt = Integer.parseInt(requestResult.getAmount());
                if (isVoid) {
                    // A void prefixes the formatted amount with "- Rp. ", a sale with "Rp. ", so a
                    // void's amount text is two characters longer and gets two fewer padding
                    // spaces.
                    rupiahAmount = "- Rp. " + CLNumberUtil.commaFormatter(amountInt);
                } else {
                    rupiahAmount = "Rp. " + CLNumberUtil.commaFormatter(amountInt);
                }

                //TOTAL
                String title = "TOTAL";
                // The TOTAL label and amount are padded to 21 characters in FONT_8X12. With a
                // 12-character amount text the loop adds 21 - (5 + 12) = 4 spaces. When the two
                // parts already reach or exceed 21 characters the loop adds nothing, and the
                // amount follows the label directly.
                int totalTextLength = title.length() + rupiahAmount.length();
                int totalPadding = 21 - totalTextLength;
                StringBuilder paddedTotal = new StringBuilder(title);
                for (int i = 0; i < totalPadding; i++) {
                    paddedTotal.append(" ");
                }
                paddedTotal.append(rupiahAmount);
                outputStream.write(paddedTotal.toString().getBytes());

                //FONT RESET
                outputStream.write(EMPHASIZE_OFF);

                outputStream.write(NEW_LINE);
                // The body font and left alignment are written again after the emphasized total so
                // the TC line prints as normal text.
                outputStream.write(FONT_5X12);
                outputStream.write(ALIGN_LEFT);

                String appCrypto = "TC: ";
                outputStream.write(appCrypto.getBytes());
                // A cryptogram of "-" prints as "-", and any other value prints unchanged, so the
                // TC line always appears. A null cryptogram throws at equals.
                if(!requestResult.getApplicationCryptogram().equals("-"))
                    appCrypto = requestResult.getApplicationCryptogram();
                else
                    appCrypto = "-";
                outputStream.write(appCrypto.getBytes());
                outputStream.write(NEW_LINE);


                //TRANS DESC
                if(!requestResult.getTransDesc().equals("-"))
                {
                    String desc = "DESC: ";
                    outputStream.write(desc.getBytes());
                    outputStream.write(NEW_LINE);
                    outputStream.write(CLMessageBuilder.formatting(requestResult.getTransDesc(), 38).getBytes());
                    outputStream.write(NEW_LINE);
                }
                outputStream.write(NEW_LINE);

                // The no-signature notice is always printed, centered, in this variant.
                String noSign = "NO SIGNATURE REQUIRED";
                outputStream.write(NEW_LINE);
                outputStream.write(ALIGN_CENTER);
                outputStream.write(noSign.getBytes());
                outputStream.write(NEW_LINE);

                // Only PIN and NO_PIN modes add a verification line; any other mode, including
                // null, leaves just the two line feeds that follow.
                if(requestResult.getVerificationMode() == CLVerificationMode.PIN){
                    String verificationPIN = "*** PIN VERIFICATION SUCCESS ***";
                    outputStream.write(verificationPIN.getBytes());
                }else if(requestResult.getVerificationMode() == CLVerificationMode.NO_PIN) {
                    String verificationOK = "*** VERIFICATION SUCCESS ***";
                    outputStream.write(verificationOK.getBytes());
                }

                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
            }

            /* AGREEMENT FOOT TEXT ========================================================================================================================*/
            {
                // The agreement text is fixed and written line by line, centered in FONT_8X12 at
                // FONT_SIZE_0. Each line is kept short enough to be written as one piece without
                // wrapping.
                outputStream.write(ALIGN_CENTER);
                outputStream.write(CHAR_SPACING_0);
                outputStream.write(FONT_SIZE_0);
                outputStream.write(FONT_8X12);

                String agreement = "I Agree to Pay the Total Amount Above and I Have";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                agreement = "Received The Goods or/and Services Accordingly.";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                agreement = "All sales are Final. Any Warranty, Cancellation";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                agreement = "or/and Exchange Policy of Goods or/and Services";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                agreement = "are Set in the Terms and Conditions Apply from";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                agreement = "the Respective Merchant. Any Merchant Credit";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                agreement = "shall Not be Refunded Back to";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                agreement = "Card Originally Charged";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                // Three trailing line feeds push the agreement text out before POWER_OFF is sent.
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
            }

            // POWER_OFF is the last command written, so the returned array always ends with it.
            outputStream.write(POWER_OFF);

            return outputStream.toByteArray();
        }catch(Exception e){
            // Any failure anywhere above is only printed to the stack trace; the caller receives
            // null, not a partial receipt.
            e.printStackTrace();
            return null;
        }
    }
    //============================================================================================//
    //============================================================================================//
    //============================================================================================//

    //============================================================================================//
    //============================NON CASH WITH SIGN MANDIRI======================================//
    //============================================================================================//
    public static byte[] genReceiptNonCashWithSignMandiri(Context context, String bin, CLPaymentResponse requestResult, boolean isVoid){
        // Same layout as the unsigned variant above, except that the verification lines are
        // replaced by the customer signature image and a SIGN line. The response must carry a
        // signature bitmap, otherwise getWidth throws and null is returned.
        try{
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );

            outputStream.write(INIT);
            outputStream.write(POWER_ON);

            /* Header Logo ================================================================================================================================*/
            {
                outputStream.write(ALIGN_CENTER);
                // Logo selection works as in the unsigned variant: the response bitmap for
                // MERCHANT_LOGO, otherwise the asset named by bin.
                if(requestResult.getReceiptHeaderLogo() == CLReceiptHeaderLogo.MERCHANT_LOGO){
                    printFromBitmap(requestResult.getMerchantLogo(), outputStream);
                }else{
                    printFromAsset(context, bin, outputStream);
                }
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
            }

            /* Merchant Detail ============================================================================================================================*/
            {
                // Unlike the sibling, no ALIGN_CENTER is written at the start of this block, so
                // the merchant lines stay centered only because the logo block wrote ALIGN_CENTER
                // just before. Moving or removing that write would change the alignment here.
                outputStream.write(CHAR_SPACING_0);
                outputStream.write(FONT_SIZE_1);
                outputStream.write(FONT_5X12);

                //Merchant Name
                outputStream.write(requestResult.getMerchant().getName().getBytes());
                outputStream.write(NEW_LINE);

                //Address Line 1
                if(requestResult.getMerchant().getAddressSecond() != null) {
                    outputStream.write(requestResult.getMerchant().getAddressSecond().getBytes());
                    outputStream.write(NEW_LINE);
                }

                //Address Line 2
                if(requestResult.getMerchant().getAddressFirst() != null) {
                    outputStream.write(requestResult.getMerchant().getAddressFirst().getBytes());
                    outputStream.write(NEW_LINE);
                }

                //City Name
                if(requestResult.getMerchant().getCity() != null) {
                    outputStream.write(requestResult.getMerchant().getCity().getBytes());
                    outputStream.write(NEW_LINE);
                }

                outputStream.write(NEW_LINE);
            }

            /* TID, Credit Card Type, Credit Credit Card No ===============================================================================================*/
            {
                //Left Alignment
                outputStream.write(ALIGN_LEFT);

                //TID, MID
                {
                    String tid = "TID: " + requestResult.getTid();
                    String mid = "MID: " + requestResult.getMid();
                    // TID and MID are unmasked, in columns of 18 and 13 as in the unsigned
                    // variant.
                    String resultTidMid = CLMessageBuilder.paddingFormat("18", tid, "13", mid);
                    outputStream.write(resultTidMid.getBytes());
                    outputStream.write(NEW_LINE);
                }

                //Card Type
                if(requestResult.getCardType() != null){
                    outputStream.write("CARD TYPE ".getBytes());
                    outputStream.write(requestResult.getCardType().getBytes());
                }else{
                    outputStream.write("CARD TYPE DEBIT".getBytes());
                }
                outputStream.write(NEW_LINE);

                //Credit card No
                outputStream.write(FONT_8X12);
                outputStream.write(EMPHASIZE_ON);
                outputStream.write(requestResult.getCardNo().getBytes());

                //Font Reset
                outputStream.write(EMPHASIZE_OFF);
                outputStream.write(FONT_5X12);
                outputStream.write(NEW_LINE);

                //Credit Card Holder Name
                outputStream.write(requestResult.getCardHolderName().getBytes());
                outputStream.write(NEW_LINE);
            }

            /* SALE, INVOICE NO, DATE, TIME, GMT ==========================================================================================================*/
            {
                outputStream.write(NEW_LINE);

                //SALE
                outputStream.write(FONT_8X12);

                outputStream.write(EMPHASIZE_ON);
                // The title switches between SALE and VOID SALE; the same flag later picks the
                // voided date and time and the signed amount.
                if(isVoid) {
                    outputStream.write("VOID SALE".getBytes());
                }else{
                    outputStream.write("SALE".getBytes());
                }
                outputStream.write(EMPHASIZE_OFF);

                outputStream.write(NEW_LINE);

                outputStream.write(FONT_5X12);

                //BATCH, INVOICE NO
                {
                    String batchNo = "BATCH: " + requestResult.getBatchNo();
                    String invoiceNo = "INVOICE NO: " + requestResult.getInvoiceNo();
                    String resultBatchInvoice = CLMessageBuilder.paddingFormat("19", batchNo, "19", invoiceNo);
                    outputStream.write(resultBatchInvoice.getBytes());
                    outputStream.write(NEW_LINE);
                }

                //DATE, TIME
                if(isVoid){
                    String date = "DATE : " + CLDateUtil.getPrintedDate(requestResult.getVoidedDate());
                    String time = "TIME:  " + requestResult.getVoidedTime();
                    String resultDateTime = CLMessageBuilder.paddingFormat("19", date, "19", time);
                    outputStream.write(resultDateTime.getBytes());
                }else{
                    String date = "DATE : " + CLDateUtil.getPrintedDate(requestResult.getTransDate());
                    String time = "TIME:  " + requestResult.getTransTime();
                    String resultDateTime = CLMessageBuilder.paddingFormat("19", date, "19", time);
                    outputStream.write(resultDateTime.getBytes());
                }

                //GMT ALIGN RiGHT
                {
                    // The right-aligned "(GMT...)" line is closed by ALIGN_LEFT, which the
                    // reference and amount lines rely on.
                    outputStream.write(NEW_LINE);
                    outputStream.write(ALIGN_RIGHT);
                    String gmtFix = "(GMT";
                    outputStream.write(gmtFix.getBytes());

                    String gmtTimeZone = requestResult.getClientTransactionTimeZone();
                    outputStream.write(gmtTimeZone.getBytes());

                    String gmtCloseBracket = ")";
                    outputStream.write(gmtCloseBracket.getBytes());

                    outputStream.write(ALIGN_LEFT);
                    outputStream.write(NEW_LINE);
                }

                //REF NO, APPROVAL CODE
                {
                    String refNo = "REF. NO: " + requestResult.getRefNo();
                    String apprCode = "APPR.CODE:" + requestResult.getApprovalCode();
                    // Reference and approval code use widths 19 and 17, followed by a blank line
                    // before the total.
                    String resultrefNoAprvCode = CLMessageBuilder.paddingFormat("19", refNo, "17", apprCode);
                    outputStream.write(resultrefNoAprvCode.getBytes());
                    outputStream.write(NEW_LINE);
                    outputStream.write(NEW_LINE);
                }
            }

            /* AMOUNT, APPLICATION CRYPTOGRAM, TRANSACTION DESCRIPTION, SIGNATURE ========================================================================*/
            {
                //RUPIAH, AMOUNT=
                outputStream.write(FONT_8X12);
                outputStream.write(EMPHASIZE_ON);

                String rupiahAmount;
                // A non-integer or out-of-range amount string throws here, and the method returns
                // null.
                int amountInt = Integer.parseInt(requestResult.getAmount());
                if(isVoid){
                    rupiahAmount = "- Rp. " + CLNumberUtil.commaFormatter(amountInt);
                }else{
                    rupiahAmount = "Rp. " + CLNumberUtil.commaFormatter(amountInt);
                }

                //TOTAL
                String title = "TOTAL";
                // Padding to 21 characters: with a 14-character amount text the loop adds 21 - 19
                // = 2 spaces, and with a longer one none.
                int totalTextLength = title.length() + rupiahAmount.length();
                int totalPadding = 21 - totalTextLength;
                StringBuilder paddedTotal = new StringBuilder(title);
                for(int i=0; i<totalPadding; i++){
                    paddedTotal.append(" ");
                }
                paddedTotal.append(rupiahAmount);
                outputStream.write(paddedTotal.toString().getBytes());

                //FONT RESET
                outputStream.write(EMPHASIZE_OFF);

                outputStream.write(NEW_LINE);
                outputStream.write(FONT_5X12);
                outputStream.write(ALIGN_LEFT);

                String appCrypto = "TC: ";
                outputStream.write(appCrypto.getBytes());
                // "-" and any real cryptogram are both printed after the "TC: " label.
                if(!requestResult.getApplicationCryptogram().equals("-"))
                    appCrypto = requestResult.getApplicationCryptogram();
                else
                    appCrypto = "-";
                outputStream.write(appCrypto.getBytes());
                outputStream.write(NEW_LINE);

                //TRANS DESC
                {
                    // Only a description other than "-" is printed, after formatting to width 38.
                    if(!requestResult.getTransDesc().equals("-"))
                    {
                        String desc = "DESC: ";
                        outputStream.write(desc.getBytes());
                        outputStream.write(NEW_LINE);
                        outputStream.write(CLMessageBuilder.formatting(requestResult.getTransDesc(), 38).getBytes());
                        outputStream.write(NEW_LINE);
                    }
                }
                outputStream.write(NEW_LINE);

                //SIGN
                {
                    //align center
                    outputStream.write(ALIGN_CENTER);

                    //SIGNATURE
                    {
                        // The signature is scaled to a fixed 128-pixel width. Its height is first
                        // computed for a 384-pixel width, rounded, then divided by 3 with integer
                        // division, which keeps the aspect ratio because 128 is a third of 384. A
                        // 600 x 300 signature gives 384 / 600 * 300 = 192, then 192 / 3 = 64, so
                        // it prints as 128 x 64.
                        Bitmap sign = requestResult.getSignature();
                        double scaleSignInt = (double) 384 / sign.getWidth();
                        double scaleSingHasil = scaleSignInt * sign.getHeight();
                        int signHeight = (int) Math.round(scaleSingHasil);
                        // If the height computed for width 384 is below 3, the division leaves 0;
                        // createScaledBitmap rejects a zero height, and the exception ends in the
                        // catch with a null receipt.
                        signHeight = signHeight / 3;
                        Bitmap s = Bitmap.createScaledBitmap(sign,128,signHeight,false);
                        // The bytes returned by BBDeviceController.getImageCommand for the scaled
                        // bitmap, with a fixed second argument of 150, are appended whole,
                        // followed by a line feed.
                        byte[] command = BBDeviceController.getImageCommand(s, 150);
                        outputStream.write(command, 0, command.length);
                        outputStream.write(NEW_LINE);
                    }

                    //SIGN text
                    {
                        //align left
                        outputStream.write(ALIGN_LEFT);

                        // The emphasized SIGN line is printed left-aligned under the image in
                        // FONT_8X12, followed by a blank line before the agreement.
                        String thankYou = "SIGN ________________";
                        outputStream.write(FONT_8X12);
                        outputStream.write(EMPHASIZE_ON);
                        outputStream.write(thankYou.getBytes());
                        outputStream.write(EMPHASIZE_OFF);
                        outputStream.write(NEW_LINE);
                        outputStream.write(NEW_LINE);
                    }
                }
            }

            /* AGREEMENT FOOT TEXT ========================================================================================================================*/
            {
                // The agreement block resets spacing, size and font itself, so it does not depend
                // on the emphasized FONT_8X12 left by the SIGN line except that emphasis was
                // already turned off.
                outputStream.write(ALIGN_CENTER);
                outputStream.write(CHAR_SPACING_0);
                outputStream.write(FONT_SIZE_0);
                outputStream.write(FONT_8X12);

                String agreement = "I Agree to Pay the Total Amount Above and I Have";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                agreement = "Received The Goods or/and Services Accordingly.";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                agreement = "All sales are Final. Any Warranty, Cancellation";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                agreement = "or/and Exchange Policy of Goods or/and Services";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                agreement = "are Set in the Terms and Conditions Apply from";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                agreement = "the Respective Merchant. Any Merchant Credit";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                agreement = "shall Not be Refunded Back to";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                agreement = "Card Originally Charged";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
            }

            // As in every generator, POWER_OFF ends the job before the bytes are taken.
            outputStream.write(POWER_OFF);

            return outputStream.toByteArray();
        }catch(Exception e){
            // Failures print a stack trace and yield null, including a missing signature bitmap.
            e.printStackTrace();
            return null;
        }
    }
    //============================================================================================//
    //============================================================================================//
    //============================================================================================//

    //============================================================================================//
    //============================NON CASH WITHOUT SIGN MAYBANK===================================//
    //============================================================================================//
    public static byte[] genReceiptNonCashMaybank(Context context, String bin, CLPaymentResponse requestResult, boolean isVoid){
        // Unsigned card receipt with masked terminal and merchant IDs and the card number in
        // groups of four with a Swipe or Chip tag. It prints EMV application data for chip reads
        // and separate amount, tip and total lines, and its dates go through
        // CLDateUtil.getPrintedDateMaybank rather than getPrintedDate.
        try{
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );

            outputStream.write(INIT);
            outputStream.write(POWER_ON);

            /* Header Logo ================================================================================================================================*/
            {
                outputStream.write(ALIGN_CENTER);
                // The header logo follows the same rule as the other card receipts: the response
                // bitmap for MERCHANT_LOGO, otherwise the asset named by bin.
                if(requestResult.getReceiptHeaderLogo() == CLReceiptHeaderLogo.MERCHANT_LOGO){
                    printFromBitmap(requestResult.getMerchantLogo(), outputStream);
                }else{
                    printFromAsset(context, bin, outputStream);
                }
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
            }

            /* Merchant Detail ============================================================================================================================*/
            {
                outputStream.write(ALIGN_CENTER);

                outputStream.write(CHAR_SPACING_0);
                outputStream.write(FONT_SIZE_1);
                // The merchant header is centered at FONT_SIZE_1 in FONT_5X12, and FONT_5X12 stays
                // active until the title section, which the card number below relies on.
                outputStream.write(FONT_5X12);


                //Merchant Name
                outputStream.write(requestResult.getMerchant().getName().getBytes());
                outputStream.write(NEW_LINE);

                //Address Line 1
                if (requestResult.getMerchant().getAddressSecond() != null) {
                    outputStream.write(requestResult.getMerchant().getAddressSecond().getBytes());
                    outputStream.write(NEW_LINE);
                }

                //Address Line 2
                if (requestResult.getMerchant().getAddressFirst() != null) {
                    outputStream.write(requestResult.getMerchant().getAddressFirst().getBytes());
                    outputStream.write(NEW_LINE);
                }

                //City Name
                if (requestResult.getMerchant().getCity() != null) {
                    outputStream.write(requestResult.getMerchant().getCity().getBytes());
                    outputStream.write(NEW_LINE);
                }

                outputStream.write(NEW_LINE);
            }

            /* TID, Credit Card Type, Credit Credit Card No ===============================================================================================*/
            {
                //Left Alignment
                outputStream.write(ALIGN_LEFT);
                //MASK TID & MID
                {
                    // The TID keeps its last four characters and the MID its last five, and every
                    // earlier character becomes an asterisk, so an eight-character TID prints as
                    // "****" plus its last four. The value "-" has a negative mask length, which
                    // skips the star loop, and the else branch appends it whole.
                    int tidLen = requestResult.getTid().length();
                    int maskTidLen = tidLen - 4;
                    StringBuffer tid = new StringBuffer();
                    for(int a=0;a<maskTidLen;a++) tid = tid.append("*");
                    // The "-" test keeps the one-character placeholder out of the substring
                    // append, whose start index would be negative for it.
                    if(!requestResult.getTid().equals("-"))
                        tid.append(requestResult.getTid(),maskTidLen,tidLen);
                    else
                        tid.append(requestResult.getTid());
                    String tidAll = tid.toString();

                    int midLen = requestResult.getMid().length();
                    // The MID mask works like the TID one but keeps five trailing characters: a
                    // 15-character MID prints ten asterisks then its last five.
                    int maskMidLen = midLen - 5;
                    StringBuffer mid = new StringBuffer();
                    for(int a=0;a<maskMidLen;a++) mid = mid.append("*");
                    if(!requestResult.getMid().equals("-"))
                        mid.append(requestResult.getMid(),maskMidLen,midLen);
                    else
                        mid.append(requestResult.getMid());
                    String midAll = mid.toString();
                    //TID & MID
                    {
                        // Labels and masked values are laid out with widths 18 and 18, unlike the
                        // 19/19 used by later lines, and a blank line follows the MID.
                        outputStream.write(CLMessageBuilder.paddingFormat("18", "TERMINAL ID: ", "18", tidAll).getBytes());
                        outputStream.write(NEW_LINE);
                        outputStream.write(CLMessageBuilder.paddingFormat("18", "MERCHANT ID: ", "18", midAll).getBytes());
                        outputStream.write(NEW_LINE);
                        outputStream.write(NEW_LINE);
                    }
                    //Card Type
                    if (requestResult.getCardType() != null) {
                        outputStream.write("CARD TYPE : ".getBytes());
                        outputStream.write(requestResult.getCardType().getBytes());
                    }
                    outputStream.write(NEW_LINE);
                }
                //Credit card No
                {
                    // A cryptogram of "-" marks the card as swiped and any other value as chip;
                    // the same test below decides whether the application data block prints.
                    String entryType = requestResult.getApplicationCryptogram().equals("-") ? " (Swipe)" : " (Chip)";

                    outputStream.write(EMPHASIZE_ON);
                    // Spaces are inserted from the right every four characters, moving leftwards
                    // so earlier indices stay valid. Sixteen digits become four groups of four,
                    // and fifteen digits become a group of three followed by three groups of four.
                    // The loop stops at position 0, so no leading space is added.
                    StringBuilder cardNumber = new StringBuilder(requestResult.getCardNo());
                    int position = cardNumber.length() - 4;
                    while (position > 0) {
                        cardNumber.insert(position, " ");
                        position -= 4;
                    }
                    // The grouped number and entry tag are emphasized but stay in FONT_5X12 from
                    // the merchant block, because no FONT_8X12 is written before them.
                    outputStream.write(cardNumber.toString().getBytes());
                    outputStream.write(entryType.getBytes());
                    //Font Reset
                    outputStream.write(EMPHASIZE_OFF);
                    outputStream.write(FONT_5X12);
                }

                // This line feed ends the card number line after the font has been reset, and the
                // holder name follows on the next line.
                outputStream.write(NEW_LINE);
                //Credit Card Holder Name
                outputStream.write(requestResult.getCardHolderName().getBytes());
                outputStream.write(NEW_LINE);
            }

            /* SALE, INVOICE NO, DATE, TIME, GMT ==========================================================================================================*/
            {
                // A blank line separates the card block from the title.
                outputStream.write(NEW_LINE);

                //SALE
                {
                    // The title is emphasized in FONT_8X12; the body font is restored right after
                    // it without a line break, so the expiry text that follows shares the title's
                    // line.
                    outputStream.write(FONT_8X12);

                    outputStream.write(EMPHASIZE_ON);
                    if(isVoid) {
                        outputStream.write("VOID SALE".getBytes());
                    }else{
                        outputStream.write("SALE".getBytes());
                    }
                    outputStream.write(EMPHASIZE_OFF);

                    outputStream.write(FONT_5X12);
                }
                //EXP DATE
                {
                    // The masked expiry is appended on the same line as the title, with no line
                    // break between them. The empty left column has width 2, and the right column
                    // has width 20 after "VOID SALE" and 29 after "SALE".
                    if(isVoid) {
                        String expDate =  CLMessageBuilder.paddingFormat("2", "", "20","EXP  :    **/**");
                        outputStream.write(expDate.getBytes());
                    }else{
                        String expDate =  CLMessageBuilder.paddingFormat("2", "", "29","EXP  :    **/**");
                        outputStream.write(expDate.getBytes());
                    }
                    outputStream.write(NEW_LINE);
                }
                //DATE, TIME
                {
                    if(isVoid){
                        // Dates use CLDateUtil.getPrintedDateMaybank, and the time label has a
                        // single space after "TIME:", unlike the two in the other card layouts.
                        String date = "DATE : " + CLDateUtil.getPrintedDateMaybank(requestResult.getVoidedDate());
                        String time = "TIME: " + requestResult.getVoidedTime();
                        String resultDateTime = CLMessageBuilder.paddingFormat("19", date, "19", time);
                        outputStream.write(resultDateTime.getBytes());
                    }else{
                        String date = "DATE : " + CLDateUtil.getPrintedDateMaybank(requestResult.getTransDate());
                        String time = "TIME: " + requestResult.getTransTime();
                        String resultDateTime = CLMessageBuilder.paddingFormat("19", date, "19", time);
                        outputStream.write(resultDateTime.getBytes());
                    }
                }
                //GMT ALIGN RiGHT
                {
                    // The right-aligned time zone line is built from "(GMT", the response's zone
                    // text and ")", then alignment returns to left.
                    outputStream.write(NEW_LINE);
                    outputStream.write(ALIGN_RIGHT);
                    String gmtFix = "(GMT";
                    outputStream.write(gmtFix.getBytes());

                    String gmtTimeZone = requestResult.getClientTransactionTimeZone();
                    outputStream.write(gmtTimeZone.getBytes());

                    String gmtCloseBracket = ")";
                    outputStream.write(gmtCloseBracket.getBytes());

                    outputStream.write(ALIGN_LEFT);
                    outputStream.write(NEW_LINE);
                }

                //BATCH,Trace
                {
                    // The invoice number from the response is printed under a TRACE label in this
                    // layout, next to the batch number with widths 19 and 19.
                    String batchNo = "BATCH: " + requestResult.getBatchNo();
                    String invoiceNo = "TRACE:   " + requestResult.getInvoiceNo();
                    String resultBatchInvoice = CLMessageBuilder.paddingFormat("19", batchNo, "19", invoiceNo);
                    outputStream.write(resultBatchInvoice.getBytes());
                    outputStream.write(NEW_LINE);
                }
                //REF NO, APPROVAL CODE
                {
                    // The reference and approval lines use 19/19 widths with RREF# and APPR.
                    // labels.
                    String refNo = "RREF#: " + requestResult.getRefNo();
                    String apprCode = "APPR.:   " + requestResult.getApprovalCode();
                    String resultrefNoAprvCode = CLMessageBuilder.paddingFormat("19", refNo, "19", apprCode);
                    outputStream.write(resultrefNoAprvCode.getBytes());
                    outputStream.write(NEW_LINE);
                }
                //Printing AID APPNAME appCrypto TVR
                {
                    // A blank line comes before the optional application block, whether or not the
                    // block prints.
                    outputStream.write(NEW_LINE);
                    outputStream.write(ALIGN_LEFT);
                    // The application block prints only for chip reads. getAIDICC,
                    // getApplicationLabel and getTerminalVerificationResults must then all be
                    // non-null, since each is passed to getBytes.
                    if(!requestResult.getApplicationCryptogram().equals("-")) {
                        String aid = "APPL ID  : ";
                        outputStream.write(aid.getBytes());
                        String appID = requestResult.getAIDICC();
                        outputStream.write(appID.getBytes());
                        outputStream.write(NEW_LINE);

                        String appName = "APP NAME : ";
                        outputStream.write(appName.getBytes());
                        outputStream.write(requestResult.getApplicationLabel().getBytes());
                        outputStream.write(NEW_LINE);

                        String cryptoString = "APP CRYPT: ";
                        outputStream.write(cryptoString.getBytes());
                        String appCrypto = requestResult.getApplicationCryptogram();
                        outputStream.write(appCrypto.getBytes());
                        outputStream.write(NEW_LINE);

                        String tvrString = "TVR VALUE: ";
                        outputStream.write(tvrString.getBytes());
                        String tvr = requestResult.getTerminalVerificationResults();
                        outputStream.write(tvr.getBytes());
                        outputStream.write(NEW_LINE);
                        // The block ends with a blank line, so a chip read has one more blank line
                        // before the amount than a swipe.
                        outputStream.write(NEW_LINE);

                    }
                }
            }

            /* AMOUNT =====================================================================================================================================*/
            {
                //RUPIAH, AMOUNT=
                outputStream.write(FONT_8X12);
                outputStream.write(EMPHASIZE_ON);

                String rupiahAmount;
                // The amount must parse as an int, otherwise the whole receipt is null.
                int amountInt = Integer.parseInt(requestResult.getAmount());
                if (isVoid) {
                    rupiahAmount = "- Rp. " + CLNumberUtil.commaFormatter(amountInt);
                } else {
                    rupiahAmount = "Rp. " + CLNumberUtil.commaFormatter(amountInt);
                }

                //AMOUNT
                String title = "AMOUNT";
                int totalTextLength = title.length() + rupiahAmount.length();
                int totalPadding = 21 - totalTextLength;
                StringBuilder paddedTotal = new StringBuilder(title);
                for (int i = 0; i < totalPadding; i++) {
                    paddedTotal.append(" ");
                }
                paddedTotal.append(rupiahAmount);
                outputStream.write(paddedTotal.toString().getBytes());

                //FONT RESET
                outputStream.write(EMPHASIZE_OFF);
            }
            //Tip Amount
            {
                // The line feed ends the amount line, and the body font is restored for the tip
                // label.
                outputStream.write(NEW_LINE);
                outputStream.write(FONT_5X12);

                String tipTitle = "TIP AMOUNT ";
                outputStream.write(tipTitle.getBytes());
                outputStream.write(NEW_LINE);

                // The tip value is a fixed row of dashes placed in the right column of a 19/19
                // layout, and nothing from the response feeds it.
                String tipValue = "----------------";
                outputStream.write(CLMessageBuilder.paddingFormat("19", "", "19", tipValue).getBytes());
                outputStream.write(NEW_LINE);
            }
            //Total Amount
            {
                outputStream.write(FONT_8X12);
                outputStream.write(EMPHASIZE_ON);

                // The Total Amount line carries an empty value, so only the label and the padding
                // from paddingFormat with widths 15 and 16 are printed, emphasized in FONT_8X12.
                String totalTitle = "Total Amount ";
                String totalAmount = "";

                outputStream.write(CLMessageBuilder.paddingFormat("15", totalTitle, "16", totalAmount).getBytes());
                outputStream.write(NEW_LINE);
                //FONT RESET
                outputStream.write(EMPHASIZE_OFF);
            }

            //TRANS DESC
            {
                // FONT_5X12 is restored before the description because the total line left
                // FONT_8X12 active.
                outputStream.write(FONT_5X12);
                // A description of "-" is skipped, and any other is formatted to width 38 under
                // the DESC label.
                if(!requestResult.getTransDesc().equals("-"))
                {
                    String desc = "DESC: ";
                    outputStream.write(desc.getBytes());
                    outputStream.write(NEW_LINE);
                    outputStream.write(CLMessageBuilder.formatting(requestResult.getTransDesc(), 38).getBytes());
                    outputStream.write(NEW_LINE);
                }
            }
            outputStream.write(NEW_LINE);
            //=NO SIGNATURE REQUIRED=
            {
                // The centered notice has equals signs around it in this layout.
                outputStream.write(ALIGN_CENTER);

                String noSign =  "=NO SIGNATURE REQUIRED=";
                outputStream.write(noSign.getBytes());
                outputStream.write(NEW_LINE);
            }
            outputStream.write(NEW_LINE);
            //Agreement Texts
            {
                // The agreement block writes its own alignment, spacing, size and font, then the
                // fixed lines, then three line feeds.
                outputStream.write(ALIGN_CENTER);
                outputStream.write(CHAR_SPACING_0);
                outputStream.write(FONT_SIZE_0);
                outputStream.write(FONT_8X12);

                String agreement = "I Agree to Pay the Total Amount Above and I Have";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                agreement = "Received The Goods or/and Services Accordingly.";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                agreement = "All sales are Final. Any Warranty, Cancellation";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                agreement = "or/and Exchange Policy of Goods or/and Services";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                agreement = "are Set in the Terms and Conditions Apply from";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                agreement = "the Respective Merchant. Any Merchant Credit";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                agreement = "shall Not be Refunded Back to";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                agreement = "Card Originally Charged";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
            }

            // POWER_OFF closes the job, and the stream's bytes are returned.
            outputStream.write(POWER_OFF);
            return outputStream.toByteArray();
        }catch(Exception e){
            // Any failure, such as a short TID or MID or a null field, ends here with a null
            // result.
            e.printStackTrace();
            return null;
        }
    }
    //============================================================================================//
    //============================================================================================//
    //============================================================================================//

    //============================================================================================//
    //============================NON CASH WITH SIGN MAYBANK======================================//
    //============================================================================================//
    public static byte[] genReceiptNonCashWithSignMaybank(Context context, String bin, CLPaymentResponse requestResult, boolean isVoid){
        // Signed counterpart of the previous method: same logo, merchant, masked ID, grouped card
        // number, title, expiry, date, reference, application, amount, tip, total and description
        // sections. The no-signature notice is replaced by the signature image and a SIGN line,
        // and no blank line separates the description from the signature.
        try{
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );

            outputStream.write(INIT);
            outputStream.write(POWER_ON);

            /* Header Logo ================================================================================================================================*/
            {
                outputStream.write(ALIGN_CENTER);
                // The logo is chosen as in the unsigned variant, from the response bitmap or from
                // the asset named by bin.
                if(requestResult.getReceiptHeaderLogo() == CLReceiptHeaderLogo.MERCHANT_LOGO){
                    printFromBitmap(requestResult.getMerchantLogo(), outputStream);
                }else{
                    printFromAsset(context, bin, outputStream);
                }
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
            }

            /* Merchant Detail ============================================================================================================================*/
            {
                outputStream.write(ALIGN_CENTER);

                outputStream.write(CHAR_SPACING_0);
                // Header text is centered at FONT_SIZE_1 in FONT_5X12, and the null checks skip
                // absent address or city lines.
                outputStream.write(FONT_SIZE_1);
                outputStream.write(FONT_5X12);

                //Merchant Name
                outputStream.write(requestResult.getMerchant().getName().getBytes());
                outputStream.write(NEW_LINE);

                //Address Line 1
                if(requestResult.getMerchant().getAddressSecond() != null) {
                    outputStream.write(requestResult.getMerchant().getAddressSecond().getBytes());
                    outputStream.write(NEW_LINE);
                }

                //Address Line 2
                if(requestResult.getMerchant().getAddressFirst() != null) {
                    outputStream.write(requestResult.getMerchant().getAddressFirst().getBytes());
                    outputStream.write(NEW_LINE);
                }

                //City Name
                if(requestResult.getMerchant().getCity() != null) {
                    outputStream.write(requestResult.getMerchant().getCity().getBytes());
                    outputStream.write(NEW_LINE);
                }

                outputStream.write(NEW_LINE);
            }

            /* TID, Credit Card Type, Credit Credit Card No ===============================================================================================*/
            {
                //Left Alignment
                outputStream.write(ALIGN_LEFT);

                //MASK TID & MID
                {
                    // TID and MID are masked as in the unsigned variant: the last four and the
                    // last five characters kept, with "-" passed through whole.
                    int tidLen = requestResult.getTid().length();
                    int maskTidLen = tidLen - 4;
                    StringBuffer tid = new StringBuffer();
                    for(int a=0;a<maskTidLen;a++) tid = tid.append("*");
                    if(!requestResult.getTid().equals("-"))
                        tid.append(requestResult.getTid(),maskTidLen,tidLen);
                    else
                        tid.append(requestResult.getTid());
                    String tidAll = tid.toString();

                    int midLen = requestResult.getMid().length();
                    int maskMidLen = midLen - 5;
                    StringBuffer mid = new StringBuffer();
                    for(int a=0;a<maskMidLen;a++) mid = mid.append("*");
                    if(!requestResult.getMid().equals("-"))
                        mid.append(requestResult.getMid(),maskMidLen,midLen);
                    else
                        mid.append(requestResult.getMid());
                    String midAll = mid.toString();
                    //TID & MID
                    {
                        // Masked IDs are written with 18/18 widths, followed by a blank line.
                        outputStream.write(CLMessageBuilder.paddingFormat("18", "TERMINAL ID: ", "18", tidAll).getBytes());
                        outputStream.write(NEW_LINE);
                        outputStream.write(CLMessageBuilder.paddingFormat("18", "MERCHANT ID: ", "18", midAll).getBytes());
                        outputStream.write(NEW_LINE);
                        outputStream.write(NEW_LINE);

                    }
                    //Card Type
                    if(requestResult.getCardType() != null){
                        outputStream.write("CARD TYPE : ".getBytes());
                        outputStream.write(requestResult.getCardType().getBytes());
                    }
                    outputStream.write(NEW_LINE);
                }
                //Credit card No
                {
                    // The swipe or chip tag comes from whether the cryptogram equals "-".
                    String entryType = requestResult.getApplicationCryptogram().equals("-") ? " (Swipe)" : " (Chip)";

                    outputStream.write(EMPHASIZE_ON);
                    // The card number is grouped in fours from the right, for example 16 digits as
                    // four groups, with no leading space.
                    StringBuilder cardNumber = new StringBuilder(requestResult.getCardNo());
                    int position = cardNumber.length() - 4;
                    while (position > 0) {
                        cardNumber.insert(position, " ");
                        position -= 4;
                    }
                    outputStream.write(cardNumber.toString().getBytes());
                    outputStream.write(entryType.getBytes());
                    //Font Reset
                    outputStream.write(EMPHASIZE_OFF);
                    // The body font is restored before the holder name, though the card number was
                    // already printed in FONT_5X12.
                    outputStream.write(FONT_5X12);
                }

                outputStream.write(NEW_LINE);
                //Credit Card Holder Name
                outputStream.write(requestResult.getCardHolderName().getBytes());
                outputStream.write(NEW_LINE);
            }

            /* SALE, INVOICE NO, DATE, TIME, GMT ==========================================================================================================*/
            {
                outputStream.write(NEW_LINE);

                //SALE
                outputStream.write(FONT_8X12);

                outputStream.write(EMPHASIZE_ON);
                // The title is emphasized FONT_8X12 text, and the expiry below is appended on the
                // same line after switching back to FONT_5X12.
                if(isVoid){
                    outputStream.write("VOID SALE".getBytes());
                }else{
                    outputStream.write("SALE".getBytes());
                }
                outputStream.write(EMPHASIZE_OFF);

                outputStream.write(FONT_5X12);
                // Here the expiry follows the title directly rather than in its own block, but the
                // widths (2 and 20 after a void, 2 and 29 after a sale) and the same-line
                // placement match the unsigned variant.
                if(isVoid){
                    String expDate =  CLMessageBuilder.paddingFormat("2", "", "20","EXP  :    **/**");
                    outputStream.write(expDate.getBytes());
                }else{
                    String expDate =  CLMessageBuilder.paddingFormat("2", "", "29","EXP  :    **/**");
                    outputStream.write(expDate.getBytes());
                }

                outputStream.write(NEW_LINE);

                //DATE, TIME
                if(isVoid){
                    String date = "DATE : " + CLDateUtil.getPrintedDateMaybank(requestResult.getVoidedDate());
                    String time = "TIME: " + requestResult.getVoidedTime();
                    String resultDateTime = CLMessageBuilder.paddingFormat("19", date, "19", time);
                    outputStream.write(resultDateTime.getBytes());
                }else{
                    String date = "DATE : " + CLDateUtil.getPrintedDateMaybank(requestResult.getTransDate());
                    String time = "TIME: " + requestResult.getTransTime();
                    String resultDateTime = CLMessageBuilder.paddingFormat("19", date, "19", time);
                    outputStream.write(resultDateTime.getBytes());
                }


                //GMT ALIGN RiGHT
                outputStream.write(NEW_LINE);
                // The zone line is right-aligned between "(GMT" and ")", and alignment returns to
                // left after it.
                outputStream.write(ALIGN_RIGHT);
                String gmtFix = "(GMT";
                outputStream.write(gmtFix.getBytes());

                String gmtTimeZone = requestResult.getClientTransactionTimeZone();
                outputStream.write(gmtTimeZone.getBytes());

                String gmtCloseBracket = ")";
                outputStream.write(gmtCloseBracket.getBytes());

                outputStream.write(ALIGN_LEFT);
                outputStream.write(NEW_LINE);

                //BATCH,Trace
                String batchNo = "BATCH: " + requestResult.getBatchNo();
                String invoiceNo = "TRACE:   " + requestResult.getInvoiceNo();
                String resultBatchInvoice = CLMessageBuilder.paddingFormat("19", batchNo, "19", invoiceNo);
                outputStream.write(resultBatchInvoice.getBytes());
                outputStream.write(NEW_LINE);

                //REF NO, APPROVAL CODE
                String refNo = "RREF#: " + requestResult.getRefNo();
                String apprCode = "APPR.:   " + requestResult.getApprovalCode();
                String resultrefNoAprvCode = CLMessageBuilder.paddingFormat("19", refNo, "19", apprCode);
                outputStream.write(resultrefNoAprvCode.getBytes());
                outputStream.write(NEW_LINE);

                //Printing AID APPNAME appCrypto TVR
                outputStream.write(NEW_LINE);
                outputStream.write(ALIGN_LEFT);
                // Chip reads add the application ID, label, cryptogram and TVR lines, each value
                // required to be non-null.
                if(!requestResult.getApplicationCryptogram().equals("-")) {
                    String aid = "APPL ID  : ";
                    outputStream.write(aid.getBytes());
                    String appID = requestResult.getAIDICC();
                    outputStream.write(appID.getBytes());
                    outputStream.write(NEW_LINE);

                    String appName = "APP NAME : ";
                    outputStream.write(appName.getBytes());
                    outputStream.write(requestResult.getApplicationLabel().getBytes());
                    outputStream.write(NEW_LINE);

                    String cryptoString = "APP CRYPT: ";
                    outputStream.write(cryptoString.getBytes());
                    String appCrypto = requestResult.getApplicationCryptogram();
                    outputStream.write(appCrypto.getBytes());
                    outputStream.write(NEW_LINE);

                    String tvrString = "TVR VALUE: ";
                    outputStream.write(tvrString.getBytes());
                    String tvr = requestResult.getTerminalVerificationResults();
                    outputStream.write(tvr.getBytes());
                    outputStream.write(NEW_LINE);
                    outputStream.write(NEW_LINE);

                }
            }

            /* AMOUNT =====================================================================================================================================*/
            {
                //RUPIAH, AMOUNT=
                outputStream.write(FONT_8X12);
                outputStream.write(EMPHASIZE_ON);

                String rupiahAmount;
                // A non-integer amount throws, so the signature section is never reached and null
                // is returned.
                int amountInt = Integer.parseInt(requestResult.getAmount());
                if(isVoid){
                    rupiahAmount = "- Rp. " + CLNumberUtil.commaFormatter(amountInt);
                }else{
                    rupiahAmount = "Rp. " + CLNumberUtil.commaFormatter(amountInt);
                }

                //AMOUNT
                String title = "AMOUNT";
                // The AMOUNT line is padded to 21 characters; a void's "- Rp. " prefix takes two
                // more characters than "Rp. ".
                int totalTextLength = title.length() + rupiahAmount.length();
                int totalPadding = 21 - totalTextLength;
                StringBuilder paddedTotal = new StringBuilder(title);
                for(int i=0; i<totalPadding; i++){
                    paddedTotal.append(" ");
                }
                paddedTotal.append(rupiahAmount);
                outputStream.write(paddedTotal.toString().getBytes());

                //FONT RESET
                outputStream.write(EMPHASIZE_OFF);
            }
            //Tip Amount
            {
                outputStream.write(NEW_LINE);
                outputStream.write(FONT_5X12);

                String tipTitle = "TIP AMOUNT ";
                outputStream.write(tipTitle.getBytes());
                outputStream.write(NEW_LINE);

                // The tip placeholder is the same fixed dash row in a 19/19 layout as in the
                // unsigned variant.
                String tipValue = "----------------";
                outputStream.write(CLMessageBuilder.paddingFormat("19", "", "19", tipValue).getBytes());
                outputStream.write(NEW_LINE);
            }
            //Total Amount
            {
                outputStream.write(FONT_8X12);
                outputStream.write(EMPHASIZE_ON);

                String totalTitle = "Total Amount ";
                String totalAmount = "";

                // The total line carries an empty value with widths 15 and 16, emphasized.
                outputStream.write(CLMessageBuilder.paddingFormat("15", totalTitle, "16", totalAmount).getBytes());
                outputStream.write(NEW_LINE);

                //FONT RESET
                outputStream.write(EMPHASIZE_OFF);
            }
            //TRANS DESC
            {
                // The body font is restored before the optional description.
                outputStream.write(FONT_5X12);

                if(!requestResult.getTransDesc().equals("-"))
                {
                    String desc = "DESC: ";
                    outputStream.write(desc.getBytes());
                    outputStream.write(NEW_LINE);
                    outputStream.write(CLMessageBuilder.formatting(requestResult.getTransDesc(), 38).getBytes());
                    outputStream.write(NEW_LINE);
                }
            }

            //SIGN
            {
                //align center
                outputStream.write(ALIGN_CENTER);

                //SIGNATURE
                {
                    // The signature is scaled to 128 pixels wide with the height a third of its
                    // height at width 384: a 400 x 200 signature gives 192 / 3 = 64, so 128 x 64.
                    Bitmap sign = requestResult.getSignature();
                    double scaleSignInt = (double) 384 / sign.getWidth();
                    double scaleSingHasil = scaleSignInt * sign.getHeight();
                    int signHeight = (int) Math.round(scaleSingHasil);
                    signHeight = signHeight / 3;
                    Bitmap s = Bitmap.createScaledBitmap(sign,128,signHeight,false);
                    // The image command bytes from BBDeviceController.getImageCommand are appended
                    // whole and followed by a line feed so the SIGN text starts below the image.
                    byte[] command = BBDeviceController.getImageCommand(s, 150);
                    outputStream.write(command, 0, command.length);
                    outputStream.write(NEW_LINE);
                }

                //SIGN text
                {
                    //align left
                    outputStream.write(ALIGN_LEFT);

                    // The SIGN line is left-aligned and emphasized in FONT_8X12, followed by a
                    // blank line.
                    String thankYou = "SIGN ________________";
                    outputStream.write(FONT_8X12);
                    outputStream.write(EMPHASIZE_ON);
                    outputStream.write(thankYou.getBytes());
                    outputStream.write(EMPHASIZE_OFF);
                    outputStream.write(NEW_LINE);
                    outputStream.write(NEW_LINE);
                }
            }

            //Agreement Texts
            {
                // The agreement text is centered at FONT_SIZE_0 in FONT_8X12, with three line
                // feeds after the last line.
                outputStream.write(ALIGN_CENTER);
                outputStream.write(CHAR_SPACING_0);
                outputStream.write(FONT_SIZE_0);
                outputStream.write(FONT_8X12);

                String agreement = "I Agree to Pay the Total Amount Above and I Have";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                agreement = "Received The Goods or/and Services Accordingly.";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                agreement = "All sales are Final. Any Warranty, Cancellation";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                agreement = "or/and Exchange Policy of Goods or/and Services";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                agreement = "are Set in the Terms and Conditions Apply from";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                agreement = "the Respective Merchant. Any Merchant Credit";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                agreement = "shall Not be Refunded Back to";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                agreement = "Card Originally Charged";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
            }

            outputStream.write(POWER_OFF);
            return outputStream.toByteArray();
        }catch(Exception e){
            // Failures such as a null signature print a stack trace and give null.
            e.printStackTrace();
            return null;
        }
    }
    //============================================================================================//
    //============================================================================================//
    //============================================================================================//

    //============================================================================================//
    //============================NON CASH WITHOUT SIGN BNI=======================================//
    //============================================================================================//
    public static byte[] genReceiptNonCashBNI(Context context, String bin, CLPaymentResponse requestResult, boolean isVoid){
        // Unsigned card receipt that differs from the first layout in several places: its merchant
        // block ends without a blank line, and the card type carries a DIP tag for chip reads.
        // TVR, TC and AID follow the reference line, the amount is formatted with
        // CLNumberUtil.commaFormatterBNI, and the agreement comes before the verification lines.
        try{
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );

            outputStream.write(INIT);
            outputStream.write(POWER_ON);

            /* Header Logo ================================================================================================================================*/
            {
                outputStream.write(ALIGN_CENTER);
                // The header logo uses the response bitmap for MERCHANT_LOGO, otherwise the asset
                // named by bin.
                if(requestResult.getReceiptHeaderLogo() == CLReceiptHeaderLogo.MERCHANT_LOGO){
                    printFromBitmap(requestResult.getMerchantLogo(), outputStream);
                }else{
                    printFromAsset(context, bin, outputStream);
                }
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
            }

            /* Merchant Detail ============================================================================================================================*/
            {
                outputStream.write(ALIGN_CENTER);

                outputStream.write(CHAR_SPACING_0);
                outputStream.write(FONT_SIZE_1);
                // The merchant header is centered at FONT_SIZE_1; this size stays in force through
                // the amount section until the agreement writes FONT_SIZE_0.
                outputStream.write(FONT_5X12);


                //Merchant Name
                outputStream.write(requestResult.getMerchant().getName().getBytes());
                outputStream.write(NEW_LINE);

                //Address Line 1
                if(requestResult.getMerchant().getAddressSecond() != null) {
                    outputStream.write(requestResult.getMerchant().getAddressSecond().getBytes());
                    outputStream.write(NEW_LINE);
                }

                //Address Line 2
                if(requestResult.getMerchant().getAddressFirst() != null) {
                    outputStream.write(requestResult.getMerchant().getAddressFirst().getBytes());
                    outputStream.write(NEW_LINE);
                }

                //City Name
                if(requestResult.getMerchant().getCity() != null) {
                    outputStream.write(requestResult.getMerchant().getCity().getBytes());
                    outputStream.write(NEW_LINE);
                }
            }

            /* TID, Credit Card Type, Credit Credit Card No ===============================================================================================*/
            {
                //Left Alignment
                outputStream.write(ALIGN_LEFT);

                //TID, MID
                {
                    String tid = "TID: " + requestResult.getTid();
                    String mid = "MID: " + requestResult.getMid();
                    // TID and MID are unmasked, at widths 18 and 13.
                    String resultTidMid = CLMessageBuilder.paddingFormat("18", tid, "13", mid);
                    outputStream.write(resultTidMid.getBytes());
                    outputStream.write(NEW_LINE);
                }

                //Card Type
                if(requestResult.getCardType() != null){
                    // When the card type is present and the cryptogram is not "-", the type prints
                    // without its label and with " (DIP)" appended, while a swiped card keeps the
                    // "CARD TYPE " label. A null type prints "CARD TYPE DEBIT" either way.
                    if(!requestResult.getApplicationCryptogram().equals("-")) {
                        outputStream.write(requestResult.getCardType().getBytes());
                        String dip = " (DIP)";
                        outputStream.write(dip.getBytes());
                    }else {
                        outputStream.write("CARD TYPE ".getBytes());
                        outputStream.write(requestResult.getCardType().getBytes());
                    }
                }else{
                    outputStream.write("CARD TYPE DEBIT".getBytes());
                }
                outputStream.write(NEW_LINE);

                //Credit card No
                outputStream.write(FONT_8X12);
                outputStream.write(EMPHASIZE_ON);
                // The card number is printed as stored, emphasized in FONT_8X12.
                outputStream.write(requestResult.getCardNo().getBytes());

                //Font Reset
                outputStream.write(EMPHASIZE_OFF);
                outputStream.write(FONT_5X12);
                outputStream.write(NEW_LINE);

                //Credit Card Holder Name
                outputStream.write(requestResult.getCardHolderName().getBytes());
                outputStream.write(NEW_LINE);
            }

            /* SALE, INVOICE NO, DATE, TIME, GMT ==========================================================================================================*/
            {
                outputStream.write(NEW_LINE);

                //SALE
                outputStream.write(FONT_8X12);
                outputStream.write(EMPHASIZE_ON);
                // The void title here is "VOID" alone rather than "VOID SALE".
                if(isVoid) {
                    outputStream.write("VOID".getBytes());
                }else{
                    outputStream.write("SALE".getBytes());
                }
                outputStream.write(EMPHASIZE_OFF);

                outputStream.write(NEW_LINE);
                outputStream.write(FONT_5X12);

                // The expiry is always shown masked, on its own line after the title.
                outputStream.write("EXP DATE : **/**".getBytes());
                outputStream.write(NEW_LINE);

                //BATCH, INVOICE NO
                String batchNo = "BATCH NO : " + requestResult.getBatchNo();
                String invoiceNo = "TRACE NO : " + requestResult.getInvoiceNo();
                // Batch and invoice numbers share a line at widths 19 and 19, with the invoice
                // number labelled TRACE NO.
                String resultBatchInvoice = CLMessageBuilder.paddingFormat("19", batchNo, "19", invoiceNo);
                outputStream.write(resultBatchInvoice.getBytes());
                outputStream.write(NEW_LINE);

                //DATE, TIME
                if(isVoid){
                    String date = "DATE : " + CLDateUtil.getPrintedDate(requestResult.getVoidedDate());
                    String time = "TIME:  " + requestResult.getVoidedTime();
                    String resultDateTime = CLMessageBuilder.paddingFormat("19", date, "19", time);
                    outputStream.write(resultDateTime.getBytes());
                }else{
                    String date = "DATE : " + CLDateUtil.getPrintedDate(requestResult.getTransDate());
                    String time = "TIME:  " + requestResult.getTransTime();
                    String resultDateTime = CLMessageBuilder.paddingFormat("19", date, "19", time);
                    outputStream.write(resultDateTime.getBytes());
                }

                //GMT ALIGN RiGHT
                outputStream.write(NEW_LINE);
                // The time zone is printed right-aligned as "(GMT" + zone + ")", then alignment
                // returns to left.
                outputStream.write(ALIGN_RIGHT);
                String gmtFix = "(GMT";
                outputStream.write(gmtFix.getBytes());

                String gmtTimeZone = requestResult.getClientTransactionTimeZone();
                outputStream.write(gmtTimeZone.getBytes());

                String gmtCloseBracket = ")";
                outputStream.write(gmtCloseBracket.getBytes());

                outputStream.write(ALIGN_LEFT);
                outputStream.write(NEW_LINE);

                //REF NO, APPROVAL CODE
                String refNo = "REF.NO : " + requestResult.getRefNo();
                String apprCode = "APPR.CODE:" + requestResult.getApprovalCode();
                // Reference and approval code use widths 19 and 17; no blank line follows, unlike
                // the first layout.
                String resultrefNoAprvCode = CLMessageBuilder.paddingFormat("19", refNo, "17", apprCode);
                outputStream.write(resultrefNoAprvCode.getBytes());
                outputStream.write(NEW_LINE);

                //Printing card type, TVR, TC, AID
                outputStream.write(ALIGN_LEFT);
                // For chip reads the card type is printed again above the TVR, TC and AID lines.
                // The AID line ends without a line feed, which the first of the two line feeds
                // opening the amount section supplies.
                if(!requestResult.getApplicationCryptogram().equals("-")){
                    outputStream.write(NEW_LINE);
                    outputStream.write(requestResult.getCardType().getBytes());
                    outputStream.write(NEW_LINE);

                    String tvrString = "TVR   : ";
                    outputStream.write(tvrString.getBytes());
                    String tvr = requestResult.getTerminalVerificationResults();
                    outputStream.write(tvr.getBytes());

                    outputStream.write(NEW_LINE);

                    String cryptoString = "TC    : ";
                    outputStream.write(cryptoString.getBytes());
                    String appCrypto = requestResult.getApplicationCryptogram();
                    outputStream.write(appCrypto.getBytes());

                    outputStream.write(NEW_LINE);

                    String aid = "AID   : ";
                    outputStream.write(aid.getBytes());
                    String appID = requestResult.getAIDICC();
                    outputStream.write(appID.getBytes());

                }
            }

            /* AMOUNT, TRANSACTION DESCRIPTION, AGREEMENT, VERIFICATION ===================================================================================*/
            {
                // These two line feeds leave one blank line after a chip block, or two blank lines
                // after the reference line when the block was skipped.
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
                //RUPIAH, AMOUNT=
                outputStream.write(FONT_8X12);
                outputStream.write(EMPHASIZE_ON);

                String rupiahAmount;
                int amountInt = Integer.parseInt(requestResult.getAmount());
                if (isVoid) {
                    // The amount is grouped by CLNumberUtil.commaFormatterBNI here, not
                    // commaFormatter, and gets the same "- Rp. " or "Rp. " prefix.
                    rupiahAmount = "- Rp. " + CLNumberUtil.commaFormatterBNI(amountInt);
                } else {
                    rupiahAmount = "Rp. " + CLNumberUtil.commaFormatterBNI(amountInt);
                }

                //TOTAL
                String title = "TOTAL";
                // The TOTAL line is padded to 21 characters: an 11-character amount text gets 21 -
                // 16 = 5 spaces.
                int totalTextLength = title.length() + rupiahAmount.length();
                int totalPadding = 21 - totalTextLength;
                StringBuilder paddedTotal = new StringBuilder(title);
                for (int i = 0; i < totalPadding; i++) {
                    paddedTotal.append(" ");
                }
                paddedTotal.append(rupiahAmount);
                outputStream.write(paddedTotal.toString().getBytes());

                //FONT RESET
                outputStream.write(EMPHASIZE_OFF);

                outputStream.write(NEW_LINE);
                outputStream.write(FONT_5X12);

                //TRANS DESC
                if(!requestResult.getTransDesc().equals("-"))
                {
                    String desc = "DESC: ";
                    outputStream.write(desc.getBytes());
                    outputStream.write(NEW_LINE);
                    outputStream.write(CLMessageBuilder.formatting(requestResult.getTransDesc(), 38).getBytes());
                    outputStream.write(NEW_LINE);
                }
                outputStream.write(NEW_LINE);
                //Agreement Texts
                {
                    // The agreement is centered at FONT_SIZE_0 in FONT_8X12 and placed before the
                    // verification text, with one blank line after it.
                    outputStream.write(ALIGN_CENTER);
                    outputStream.write(CHAR_SPACING_0);
                    outputStream.write(FONT_SIZE_0);
                    outputStream.write(FONT_8X12);

                    String agreement = "I Agree to Pay the Total Amount Above and I Have";
                    outputStream.write(agreement.getBytes());
                    outputStream.write(NEW_LINE);

                    agreement = "Received The Goods or/and Services Accordingly.";
                    outputStream.write(agreement.getBytes());
                    outputStream.write(NEW_LINE);

                    agreement = "All sales are Final. Any Warranty, Cancellation";
                    outputStream.write(agreement.getBytes());
                    outputStream.write(NEW_LINE);

                    agreement = "or/and Exchange Policy of Goods or/and Services";
                    outputStream.write(agreement.getBytes());
                    outputStream.write(NEW_LINE);

                    agreement = "are Set in the Terms and Conditions Apply from";
                    outputStream.write(agreement.getBytes());
                    outputStream.write(NEW_LINE);

                    agreement = "the Respective Merchant. Any Merchant Credit";
                    outputStream.write(agreement.getBytes());
                    outputStream.write(NEW_LINE);

                    agreement = "shall Not be Refunded Back to";
                    outputStream.write(agreement.getBytes());
                    outputStream.write(NEW_LINE);

                    agreement = "Card Originally Charged";
                    outputStream.write(agreement.getBytes());
                    outputStream.write(NEW_LINE);

                    outputStream.write(NEW_LINE);
                }

                //SIGN TEXT
                {
                    // The verification and notice text return to FONT_SIZE_1 with FONT_5X12 after
                    // the agreement's FONT_SIZE_0, and stay centered from the agreement block.
                    outputStream.write(CHAR_SPACING_0);
                    outputStream.write(FONT_SIZE_1);
                    outputStream.write(FONT_5X12);

                    // The PIN text here is the shorter "*** PIN SUCCESS ***"; a mode other than
                    // PIN or NO_PIN prints nothing before the line feed.
                    if(requestResult.getVerificationMode() == CLVerificationMode.PIN){
                        String verificationPIN = "*** PIN SUCCESS ***";
                        outputStream.write(verificationPIN.getBytes());
                    }else if(requestResult.getVerificationMode() == CLVerificationMode.NO_PIN) {
                        String verificationOK = "*** VERIFICATION SUCCESS ***";
                        outputStream.write(verificationOK.getBytes());
                    }

                    outputStream.write(NEW_LINE);

                    // The no-signature notice comes after the verification line, unlike the first
                    // layout, which prints it before.
                    String noSign = "*** SIGNATURE NOT REQUIRED ***";
                    outputStream.write(noSign.getBytes());
                    outputStream.write(NEW_LINE);
                }
                // Four line feeds end this layout instead of the three used after the agreement
                // elsewhere.
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
            }

            outputStream.write(POWER_OFF);


            return outputStream.toByteArray();
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }
    //============================================================================================//
    //============================================================================================//
    //============================================================================================//

    //============================================================================================//
    //============================NON CASH WITH SIGN BNI==========================================//
    //============================================================================================//
    public static byte[] genReceiptNonCashWithSignBNI(Context context, String bin, CLPaymentResponse requestResult, boolean isVoid){
        // Signed counterpart of the previous method: same header, card, transaction and amount
        // sections, then the signature image, a "SIGN X" line and the agreement, with no
        // verification lines.
        try{
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );

            outputStream.write(INIT);
            outputStream.write(POWER_ON);

            /* Header Logo ================================================================================================================================*/
            {
                outputStream.write(ALIGN_CENTER);
                // The logo comes from the response bitmap for MERCHANT_LOGO and otherwise from the
                // asset named by bin.
                if(requestResult.getReceiptHeaderLogo() == CLReceiptHeaderLogo.MERCHANT_LOGO){
                    printFromBitmap(requestResult.getMerchantLogo(), outputStream);
                }else{
                    printFromAsset(context, bin, outputStream);
                }
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
            }

            /* Merchant Detail ============================================================================================================================*/
            {
                outputStream.write(ALIGN_CENTER);

                outputStream.write(CHAR_SPACING_0);
                outputStream.write(FONT_SIZE_1);
                // The merchant header is centered at FONT_SIZE_1, and no blank line follows the
                // city.
                outputStream.write(FONT_5X12);


                //Merchant Name
                outputStream.write(requestResult.getMerchant().getName().getBytes());
                outputStream.write(NEW_LINE);

                //Address Line 1
                if(requestResult.getMerchant().getAddressSecond() != null) {
                    outputStream.write(requestResult.getMerchant().getAddressSecond().getBytes());
                    outputStream.write(NEW_LINE);
                }

                //Address Line 2
                if(requestResult.getMerchant().getAddressFirst() != null) {
                    outputStream.write(requestResult.getMerchant().getAddressFirst().getBytes());
                    outputStream.write(NEW_LINE);
                }

                //City Name
                if(requestResult.getMerchant().getCity() != null) {
                    outputStream.write(requestResult.getMerchant().getCity().getBytes());
                    outputStream.write(NEW_LINE);
                }
            }

            /* TID, Credit Card Type, Credit Credit Card No ===============================================================================================*/
            {
                //Left Alignment
                outputStream.write(ALIGN_LEFT);

                //TID, MID
                {
                    String tid = "TID: " + requestResult.getTid();
                    String mid = "MID: " + requestResult.getMid();
                    String resultTidMid = CLMessageBuilder.paddingFormat("18", tid, "13", mid);
                    outputStream.write(resultTidMid.getBytes());
                    outputStream.write(NEW_LINE);
                }

                //Card Type
                if(requestResult.getCardType() != null){
                    if(!requestResult.getApplicationCryptogram().equals("-")) {
                        outputStream.write(requestResult.getCardType().getBytes());
                        String dip = " (DIP)";
                        outputStream.write(dip.getBytes());
                    }else {
                        outputStream.write("CARD TYPE ".getBytes());
                        outputStream.write(requestResult.getCardType().getBytes());
                    }
                }else{
                    outputStream.write("CARD TYPE DEBIT".getBytes());
                }
                outputStream.write(NEW_LINE);

                //Credit card No
                outputStream.write(FONT_8X12);
                outputStream.write(EMPHASIZE_ON);
                outputStream.write(requestResult.getCardNo().getBytes());

                //Font Reset
                outputStream.write(EMPHASIZE_OFF);
                outputStream.write(FONT_5X12);
                outputStream.write(NEW_LINE);

                //Credit Card Holder Name
                outputStream.write(requestResult.getCardHolderName().getBytes());
                outputStream.write(NEW_LINE);
            }

            /* SALE, INVOICE NO, DATE, TIME, GMT ==========================================================================================================*/
            {
                outputStream.write(NEW_LINE);

                //SALE
                outputStream.write(FONT_8X12);
                outputStream.write(EMPHASIZE_ON);
                // A void is titled "VOID", a sale "SALE".
                if(isVoid) {
                    outputStream.write("VOID".getBytes());
                }else{
                    outputStream.write("SALE".getBytes());
                }
                outputStream.write(EMPHASIZE_OFF);

                outputStream.write(NEW_LINE);
                outputStream.write(FONT_5X12);

                // The expiry is always masked, on its own line.
                outputStream.write("EXP DATE : **/**".getBytes());
                outputStream.write(NEW_LINE);

                //BATCH, INVOICE NO
                String batchNo = "BATCH NO : " + requestResult.getBatchNo();
                String invoiceNo = "TRACE NO : " + requestResult.getInvoiceNo();
                String resultBatchInvoice = CLMessageBuilder.paddingFormat("19", batchNo, "19", invoiceNo);
                outputStream.write(resultBatchInvoice.getBytes());
                outputStream.write(NEW_LINE);

                //DATE, TIME
                if(isVoid){
                    String date = "DATE : " + CLDateUtil.getPrintedDate(requestResult.getVoidedDate());
                    String time = "TIME:  " + requestResult.getVoidedTime();
                    String resultDateTime = CLMessageBuilder.paddingFormat("19", date, "19", time);
                    outputStream.write(resultDateTime.getBytes());
                }else{
                    String date = "DATE : " + CLDateUtil.getPrintedDate(requestResult.getTransDate());
                    String time = "TIME:  " + requestResult.getTransTime();
                    String resultDateTime = CLMessageBuilder.paddingFormat("19", date, "19", time);
                    outputStream.write(resultDateTime.getBytes());
                }

                //GMT ALIGN RiGHT
                outputStream.write(NEW_LINE);
                // The zone line is right-aligned and closed by ALIGN_LEFT.
                outputStream.write(ALIGN_RIGHT);
                String gmtFix = "(GMT";
                outputStream.write(gmtFix.getBytes());

                String gmtTimeZone = requestResult.getClientTransactionTimeZone();
                outputStream.write(gmtTimeZone.getBytes());

                String gmtCloseBracket = ")";
                outputStream.write(gmtCloseBracket.getBytes());

                outputStream.write(ALIGN_LEFT);
                outputStream.write(NEW_LINE);

                //REF NO, APPROVAL CODE
                String refNo = "REF.NO : " + requestResult.getRefNo();
                String apprCode = "APPR.CODE:" + requestResult.getApprovalCode();
                String resultrefNoAprvCode = CLMessageBuilder.paddingFormat("19", refNo, "17", apprCode);
                outputStream.write(resultrefNoAprvCode.getBytes());
                outputStream.write(NEW_LINE);

                //Printing card type, TVR, TC, AID
                outputStream.write(ALIGN_LEFT);
                // Chip reads repeat the card type and add TVR, TC and AID lines, the last without
                // its own line feed.
                if(!requestResult.getApplicationCryptogram().equals("-")){
                    outputStream.write(NEW_LINE);
                    outputStream.write(requestResult.getCardType().getBytes());
                    outputStream.write(NEW_LINE);

                    String tvrString = "TVR   : ";
                    outputStream.write(tvrString.getBytes());
                    String tvr = requestResult.getTerminalVerificationResults();
                    outputStream.write(tvr.getBytes());

                    outputStream.write(NEW_LINE);

                    String cryptoString = "TC    : ";
                    outputStream.write(cryptoString.getBytes());
                    String appCrypto = requestResult.getApplicationCryptogram();
                    outputStream.write(appCrypto.getBytes());

                    outputStream.write(NEW_LINE);

                    String aid = "AID   : ";
                    outputStream.write(aid.getBytes());
                    String appID = requestResult.getAIDICC();
                    outputStream.write(appID.getBytes());

                }
            }

            /* AMOUNT, TRANSACTION DESCRIPTION ============================================================================================================*/
            {
                // The two opening line feeds end the AID line or add blank space after the
                // reference line.
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
                //RUPIAH, AMOUNT=
                outputStream.write(FONT_8X12);
                outputStream.write(EMPHASIZE_ON);

                String rupiahAmount;
                int amountInt = Integer.parseInt(requestResult.getAmount());
                if (isVoid) {
                    // The amount is grouped with commaFormatterBNI and prefixed with "- Rp. " for
                    // a void.
                    rupiahAmount = "- Rp. " + CLNumberUtil.commaFormatterBNI(amountInt);
                } else {
                    rupiahAmount = "Rp. " + CLNumberUtil.commaFormatterBNI(amountInt);
                }

                //TOTAL
                String title = "TOTAL";
                // The padding brings the TOTAL line to 21 characters when the amount text is 16
                // characters or shorter.
                int totalTextLength = title.length() + rupiahAmount.length();
                int totalPadding = 21 - totalTextLength;
                StringBuilder paddedTotal = new StringBuilder(title);
                for (int i = 0; i < totalPadding; i++) {
                    paddedTotal.append(" ");
                }
                paddedTotal.append(rupiahAmount);
                outputStream.write(paddedTotal.toString().getBytes());

                //FONT RESET
                outputStream.write(EMPHASIZE_OFF);

                outputStream.write(NEW_LINE);
                outputStream.write(FONT_5X12);

                //TRANS DESC
                if(!requestResult.getTransDesc().equals("-"))
                {
                    String desc = "DESC: ";
                    outputStream.write(desc.getBytes());
                    outputStream.write(NEW_LINE);
                    outputStream.write(CLMessageBuilder.formatting(requestResult.getTransDesc(), 38).getBytes());
                    outputStream.write(NEW_LINE);
                }
                // A blank line separates the description, or the total when no description prints,
                // from the signature image.
                outputStream.write(NEW_LINE);
            }

            //SignImage
            {
                // The signature is scaled to 128 pixels wide and a third of its height at width
                // 384, as in the other signed layouts. Unlike them, no line feed follows the
                // image, so the SIGN X line is written directly after the image command bytes.
                outputStream.write(ALIGN_CENTER);
                Bitmap sign = requestResult.getSignature();
                double scaleSignInt = (double) 384 / sign.getWidth();
                double scaleSingHasil = scaleSignInt * sign.getHeight();
                int signHeight = (int) Math.round(scaleSingHasil);
                // A computed height under 3 becomes 0 after the division, which createScaledBitmap
                // rejects; the receipt is then null.
                signHeight = signHeight / 3;
                Bitmap s = Bitmap.createScaledBitmap(sign,128,signHeight,false);
                byte[] command = BBDeviceController.getImageCommand(s, 150);
                outputStream.write(command, 0, command.length);
            }

            //SIGN ________________
            {
                outputStream.write(ALIGN_LEFT);
                outputStream.write(FONT_8X12);
                outputStream.write(EMPHASIZE_ON);
                // The signature line here reads "SIGN X" followed by underscores, emphasized in
                // left-aligned FONT_8X12.
                String sign = "SIGN X ______________";
                outputStream.write(sign.getBytes());
                outputStream.write(EMPHASIZE_OFF);
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
            }

            //Agreement Texts
            {
                // The fixed agreement text follows the signature, centered at FONT_SIZE_0, with
                // three line feeds at the end.
                outputStream.write(ALIGN_CENTER);
                outputStream.write(CHAR_SPACING_0);
                outputStream.write(FONT_SIZE_0);
                outputStream.write(FONT_8X12);

                String agreement = "I Agree to Pay the Total Amount Above and I Have";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                agreement = "Received The Goods or/and Services Accordingly.";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                agreement = "All sales are Final. Any Warranty, Cancellation";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                agreement = "or/and Exchange Policy of Goods or/and Services";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                agreement = "are Set in the Terms and Conditions Apply from";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                agreement = "the Respective Merchant. Any Merchant Credit";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                agreement = "shall Not be Refunded Back to";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                agreement = "Card Originally Charged";
                outputStream.write(agreement.getBytes());
                outputStream.write(NEW_LINE);

                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
            }

            outputStream.write(POWER_OFF);

            return outputStream.toByteArray();
        }catch(Exception e){
            // Any failure, such as a null signature or card type on a chip read, prints a stack
            // trace and returns null.
            e.printStackTrace();
            return null;
        }
    }
    //============================================================================================//
    //============================================================================================//
    //============================================================================================//

    //============================================================================================//
    //===========================DEBITTRANSFER BTPN===============================================//
    //============================================================================================//
    public static byte[] genReceiptBtpnDebitTransfer(Context context, String bin, CLPaymentResponse requestResult){
        // Receipt for a transfer paid by card. It has no isVoid parameter, so the title is always
        // TRANSFER and the amount is never signed. It adds sender and recipient details for manual
        // transfers, a fixed fee notice, the merchant footer, a footer image from a fixed asset
        // name and registration text.
        try{
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );

            outputStream.write(INIT);
            outputStream.write(POWER_ON);

            /* Header Logo ================================================================================================================================*/
            {
                outputStream.write(ALIGN_CENTER);
                // The header logo comes from the response bitmap for MERCHANT_LOGO and otherwise
                // from the asset named by bin.
                if(requestResult.getReceiptHeaderLogo() == CLReceiptHeaderLogo.MERCHANT_LOGO){
                    printFromBitmap(requestResult.getMerchantLogo(), outputStream);
                }else{
                    printFromAsset(context, bin, outputStream);
                }
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
            }

            /* Merchant Detail ============================================================================================================================*/
            {
                outputStream.write(ALIGN_CENTER);

                outputStream.write(CHAR_SPACING_0);
                outputStream.write(FONT_SIZE_1);
                outputStream.write(FONT_5X12);


                //Merchant Name
                outputStream.write(requestResult.getMerchant().getName().getBytes());
                outputStream.write(NEW_LINE);

                //Address Line 1
                if(requestResult.getMerchant().getAddressSecond() != null) {
                    outputStream.write(requestResult.getMerchant().getAddressSecond().getBytes());
                    outputStream.write(NEW_LINE);
                }

                //Address Line 2
                if(requestResult.getMerchant().getAddressFirst() != null) {
                    outputStream.write(requestResult.getMerchant().getAddressFirst().getBytes());
                    outputStream.write(NEW_LINE);
                }

                //City Name
                if(requestResult.getMerchant().getCity() != null) {
                    outputStream.write(requestResult.getMerchant().getCity().getBytes());
                    outputStream.write(NEW_LINE);
                }

                outputStream.write(NEW_LINE);
            }

            /* TID, Credit Card Type, Credit Credit Card No ===============================================================================================*/
            {
                //Left Alignment
                outputStream.write(ALIGN_LEFT);

                //TID, MID
                {
                    String tid = "TID: " + requestResult.getTid();
                    String mid = "MID: " + requestResult.getMid();
                    // TID and MID use equal widths of 16 here, followed by a blank line.
                    String resultTidMid = CLMessageBuilder.paddingFormat("16", tid, "16", mid);
                    outputStream.write(resultTidMid.getBytes());
                    outputStream.write(NEW_LINE);
                }

                outputStream.write(NEW_LINE);

                //Card Type
                if(requestResult.getCardType() != null){
                    outputStream.write("CARD TYPE ".getBytes());
                    outputStream.write(requestResult.getCardType().getBytes());
                }else{
                    outputStream.write("CARD TYPE DEBIT".getBytes());
                }
                outputStream.write(NEW_LINE);

                //Credit card No
                outputStream.write(FONT_8X12);
                outputStream.write(EMPHASIZE_ON);
                // The card number is printed as stored, emphasized in FONT_8X12, then the body
                // font is restored.
                outputStream.write(requestResult.getCardNo().getBytes());

                //Font Reset
                outputStream.write(EMPHASIZE_OFF);
                outputStream.write(FONT_5X12);
                outputStream.write(NEW_LINE);

                //Credit Card Holder Name
                outputStream.write(requestResult.getCardHolderName().getBytes());
                outputStream.write(NEW_LINE);
            }

            /* TRANSFER, REF NO, INVOICE NO, DATE, TIME, GMT ==============================================================================================*/
            {
                outputStream.write(NEW_LINE);

                //TRANSFER
                outputStream.write(FONT_8X12);
                outputStream.write(EMPHASIZE_ON);
                // The title is fixed, because this layout has no void case.
                outputStream.write("TRANSFER".getBytes());
                outputStream.write(EMPHASIZE_OFF);

                outputStream.write(NEW_LINE);
                outputStream.write(FONT_5X12);

                //REF NO,EXPDATE
                {
                    String refNo = "REF.NO: " + requestResult.getRefNo();
                    // The expiry shares a line with the reference number at widths 20 and 17; the
                    // leading space in its text is part of the printed value.
                    String expDate = " EXP      : **/**";
                    String resultrefNoExp = CLMessageBuilder.paddingFormat("20", refNo, "17", expDate);
                    outputStream.write(resultrefNoExp.getBytes());
                    outputStream.write(NEW_LINE);
                }

                //BATCH, INVOICE NO
                {
                    String batchNo = "BATCH : " + requestResult.getBatchNo();
                    String invoiceNo = "INVOICE NO:" + requestResult.getInvoiceNo();
                    // The batch and invoice line uses the same 20/17 widths as the reference line
                    // above it.
                    String resultBatchInvoice = CLMessageBuilder.paddingFormat("20", batchNo, "17", invoiceNo);
                    outputStream.write(resultBatchInvoice.getBytes());
                    outputStream.write(NEW_LINE);
                }

                //APPROVAL CODE
                {
                    // The approval code is printed on its own line without column padding.
                    String apprCode = "APPR  : " + requestResult.getApprovalCode();
                    outputStream.write(apprCode.getBytes());
                    outputStream.write(NEW_LINE);
                }

                //DATE, TIME, GMT
                {
                    // Date and time have separate lines, the time zone follows the time on the
                    // same line, and the time is always the transaction time.
                    String date = "DATE  : " + CLDateUtil.getPrintedDate(requestResult.getTransDate());
                    outputStream.write(date.getBytes());
                    outputStream.write(NEW_LINE);

                    String time = "TIME  : " + requestResult.getTransTime();
                    outputStream.write(time.getBytes());

                    String gmt = " (GMT";
                    outputStream.write(gmt.getBytes());

                    String timeZone = requestResult.getClientTransactionTimeZone();
                    outputStream.write(timeZone.getBytes());

                    String gmtClose = ")";
                    outputStream.write(gmtClose.getBytes());
                    outputStream.write(NEW_LINE);
                    outputStream.write(NEW_LINE);
                }

                // Sender and recipient blocks print only when transfer details exist and the type
                // is CLTransferType.MANUAL. The null test comes first, so getTransferType is never
                // called on a null detail. Every getter used inside must then return non-null
                // text.
                if(requestResult.getTransferDetail() != null && requestResult.getTransferDetail().getTransferType() == CLMiniAtmTransferPay.CLTransferType.MANUAL){
                    //Detail Transfer Manual, sender
                    {
                        String bankPengirimKey = "Bank Pengirim: ";
                        outputStream.write(bankPengirimKey.getBytes());
                        String bankPengirim = requestResult.getTransferDetail().getSourceBankName();
                        outputStream.write(bankPengirim.getBytes());
                        outputStream.write(NEW_LINE);

                        String aktifPengirimKey = "Nama Pengirim: ";
                        outputStream.write(aktifPengirimKey.getBytes());
                        String aktifPengirim = requestResult.getTransferDetail().getSourceAccHolderName();
                        outputStream.write(aktifPengirim.getBytes());
                        outputStream.write(NEW_LINE);
                        outputStream.write(NEW_LINE);
                    }

                    //Recipient
                    {
                        // The recipient block prints bank, holder name and account number, then a
                        // blank line before the total.
                        String bankPenerimaKey = "Bank Penerima: ";
                        outputStream.write(bankPenerimaKey.getBytes());
                        String bankPenerima = requestResult.getTransferDetail().getDestBankName();
                        outputStream.write(bankPenerima.getBytes());
                        outputStream.write(NEW_LINE);

                        String namaPenerimaKey = "Nama Penerima: ";
                        outputStream.write(namaPenerimaKey.getBytes());
                        String namaPenerima = requestResult.getTransferDetail().getDestAccHolderName();
                        outputStream.write(namaPenerima.getBytes());
                        outputStream.write(NEW_LINE);

                        String idPenerimaKey = "No.  Penerima: ";
                        outputStream.write(idPenerimaKey.getBytes());
                        String idPenerima = requestResult.getTransferDetail().getDestBankAccount();
                        outputStream.write(idPenerima.getBytes());
                        outputStream.write(NEW_LINE);
                        outputStream.write(NEW_LINE);
                    }
                }
            }

            /* AMOUNT, TC, TRANSACTION DESCRIPTION ================================================*/
            {
                //RUPIAH, AMOUNT=
                outputStream.write(FONT_8X12);
                outputStream.write(EMPHASIZE_ON);

                String rupiahAmount;
                int amountInt = Integer.parseInt(requestResult.getAmount());
                // The amount always gets the plain "Rp. " prefix, since there is no void case.
                rupiahAmount = "Rp. " + CLNumberUtil.commaFormatter(amountInt);

                //TOTAL
                String title = "TOTAL";
                // The TOTAL line is padded to 21 characters: a 13-character amount text gets 3
                // spaces.
                int totalTextLength = title.length() + rupiahAmount.length();
                int totalPadding = 21 - totalTextLength;
                StringBuilder paddedTotal = new StringBuilder(title);
                for (int i = 0; i < totalPadding; i++) {
                    paddedTotal.append(" ");
                }
                paddedTotal.append(rupiahAmount);
                outputStream.write(paddedTotal.toString().getBytes());

                //FONT RESET
                outputStream.write(EMPHASIZE_OFF);

                outputStream.write(NEW_LINE);
                outputStream.write(FONT_5X12);
                outputStream.write(ALIGN_LEFT);

                String appCrypto = "TC: ";
                outputStream.write(appCrypto.getBytes());
                // The TC line always prints, either with the cryptogram or with "-".
                if(!requestResult.getApplicationCryptogram().equals("-"))
                    appCrypto = requestResult.getApplicationCryptogram();
                else
                    appCrypto = "-";
                outputStream.write(appCrypto.getBytes());
                outputStream.write(NEW_LINE);

                //TRANS DESC
                if(!requestResult.getTransDesc().equals("-"))
                {
                    String desc = "DESC: ";
                    outputStream.write(desc.getBytes());
                    outputStream.write(NEW_LINE);
                    outputStream.write(CLMessageBuilder.formatting(requestResult.getTransDesc(), 38).getBytes());
                    outputStream.write(NEW_LINE);
                }
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);

                ////NO SIGNATURE REQUIRED
                {
                    outputStream.write(ALIGN_CENTER);

                    // Both the notice and the PIN success line print unconditionally;
                    // getVerificationMode is not consulted in this layout.
                    String noSign =  "NO SIGNATURE REQUIRED";
                    outputStream.write(noSign.getBytes());
                    outputStream.write(NEW_LINE);

                    String verificationPIN = "*** PIN VERIFICATION SUCCESS ***";
                    outputStream.write(verificationPIN.getBytes());
                    outputStream.write(NEW_LINE);
                }
                outputStream.write(NEW_LINE);

                //Agreement Texts
                {
                    // Only the first two agreement lines are printed in this layout, centered at
                    // FONT_SIZE_0 in FONT_8X12.
                    outputStream.write(ALIGN_CENTER);
                    outputStream.write(CHAR_SPACING_0);
                    outputStream.write(FONT_SIZE_0);
                    outputStream.write(FONT_8X12);

                    String agreement = "I Agree to Pay the Total Amount Above and I Have";
                    outputStream.write(agreement.getBytes());
                    outputStream.write(NEW_LINE);

                    agreement = "Received The Goods or/and Services Accordingly.";
                    outputStream.write(agreement.getBytes());
                    outputStream.write(NEW_LINE);
                }
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);

                //BiayaTransaksiSesuaiKetentuan
                {
                    // The fee notice is fixed text, written in the agreement's centered FONT_8X12
                    // mode.
                    String biaya = "BIAYA TRANSAKSI SESUAI KETENTUAN";
                    outputStream.write(biaya.getBytes());
                    outputStream.write(NEW_LINE);

                    biaya = "BANK PENERBIT KARTU";
                    outputStream.write(biaya.getBytes());
                    outputStream.write(NEW_LINE);
                    outputStream.write(NEW_LINE);
                }
            }

            // Centered FONT_10X18 at FONT_SIZE_0 is set once for the footer, the footer image and
            // the closing text, which all follow in this mode.
            outputStream.write(ALIGN_CENTER);
            outputStream.write(FONT_SIZE_0);
            outputStream.write(FONT_10X18);

            //footerReceiptMerchant
            {
                // The footer goes through CLMessageBuilder.formatting with width 38 and is then
                // cut at each "\n", so every piece is written with a NEW_LINE after it. The text
                // after the last "\n" is written too: a formatted "AB\nCD" prints "AB" then "CD",
                // and one ending in "\n" prints an empty last line.
                if(requestResult.getFooterReceiptMerchant() != null) {
                    String footerText = CLMessageBuilder.formatting(requestResult.getFooterReceiptMerchant(), 38);
                    int nextIndex = 0;
                    int newLineIndex = footerText.indexOf("\n");
                    while (newLineIndex != -1) {
                        String line = footerText.substring(nextIndex, newLineIndex);
                        outputStream.write(line.getBytes());
                        outputStream.write(NEW_LINE);
                        // Starting the next search one past the found newline keeps the newline
                        // character itself out of the printed pieces.
                        nextIndex = newLineIndex + 1;
                        newLineIndex = footerText.indexOf("\n", nextIndex);
                    }

                    String lastLine = footerText.substring(nextIndex);
                    outputStream.write(lastLine.getBytes());
                    outputStream.write(NEW_LINE);
                    // The extra line feed leaves a blank line between the footer text and the
                    // footer image; with a null footer nothing at all is written here.
                    outputStream.write(NEW_LINE);
                }
            }

            /* Footer Logo ================================================================================================================================*/
            {
                // The footer image is always read from a fixed asset name, independent of bin and
                // of the merchant-logo setting; a missing asset throws and the receipt is null.
                printFromAsset(context, "btpn_footer_print.png", outputStream);
            }

            //BTPNterdaftar
            {
                // The closing registration lines are fixed text, followed by six line feeds before
                // POWER_OFF.
                String terdaftarOleh = "BTPN terdaftar dan diawasi oleh";
                outputStream.write(terdaftarOleh.getBytes());
                outputStream.write(NEW_LINE);

                String ojk = "Otoritas Jasa Keuangan (OJK)";
                outputStream.write(ojk.getBytes());
                outputStream.write(NEW_LINE);

                String penjamin = "serta dijamin oleh Lembaga";
                outputStream.write(penjamin.getBytes());
                outputStream.write(NEW_LINE);

                String pengawas = "Penjamin Simpanan (LPS)";
                outputStream.write(pengawas.getBytes());
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
            }

            outputStream.write(POWER_OFF);
            return outputStream.toByteArray();
        }catch(Exception e){
            // Failures, including missing transfer fields on a manual transfer, print a stack
            // trace and give null.
            e.printStackTrace();
            return null;
        }
    }
    //============================================================================================//
    //============================================================================================//
    //============================================================================================//

    //============================================================================================//
    //============================DIMO RECEIPT====================================================//
    //============================================================================================//
    public static byte[] genReceiptDimo(CLPaymentResponse response, boolean isVoid){
        // QR payment receipt without logo or card data. It prints the merchant header with an
        // emphasized name, TID, MID, date, time zone, bank reference and issuer. Then come a title
        // between two underscore rules with the merchant transaction ID, the bill amount, an
        // optional coupon or discount line, and the paid amount net of that discount.
        try{
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );

            outputStream.write(INIT);
            outputStream.write(POWER_ON);

            /* Merchant Detail ============================================================================================================================*/
            {
                // The merchant name is emphasized in FONT_8X12 at FONT_SIZE_1, and the font drops
                // to FONT_5X12 before the address lines.
                outputStream.write(ALIGN_CENTER);

                outputStream.write(CHAR_SPACING_0);
                outputStream.write(FONT_SIZE_1);
                outputStream.write(FONT_8X12);
                outputStream.write(EMPHASIZE_ON);

                //Merchant Name
                outputStream.write(response.getMerchant().getName().getBytes());

                //Font Reset
                outputStream.write(EMPHASIZE_OFF);
                outputStream.write(FONT_5X12);
                outputStream.write(NEW_LINE);

                //Address Line 1
                if (response.getMerchant().getAddressSecond() != null) {
                    outputStream.write(response.getMerchant().getAddressSecond().getBytes());
                    outputStream.write(NEW_LINE);
                }

                //Address Line 2
                if (response.getMerchant().getAddressFirst() != null) {
                    outputStream.write(response.getMerchant().getAddressFirst().getBytes());
                    outputStream.write(NEW_LINE);
                }

                //City Name
                if (response.getMerchant().getCity() != null) {
                    outputStream.write(response.getMerchant().getCity().getBytes());
                    outputStream.write(NEW_LINE);
                }

                outputStream.write(NEW_LINE);
            }

            /* TID, and data ===============================================================================================*/
            {
                //Left Alignment
                outputStream.write(ALIGN_LEFT);

                //TID, MID
                {
                    // TID and MID get their own lines, without column padding.
                    String tid = "TID : " + response.getTid();
                    outputStream.write(tid.getBytes());
                    outputStream.write(NEW_LINE);

                    String mid = "MID : " + response.getMid();
                    outputStream.write(mid.getBytes());
                    outputStream.write(NEW_LINE);
                }

                //DATE, TIME
                {
                    // Only the transaction date and time are used; isVoid affects nothing here but
                    // the amount signs below.
                    String date = "DATE : " + CLDateUtil.getPrintedDate(response.getTransDate());
                    String time = "TIME : " + response.getTransTime();
                    String resultDateTime = CLMessageBuilder.paddingFormat("19", date, "19", time);
                    outputStream.write(resultDateTime.getBytes());
                }


                //GMT ALIGN RiGHT
                {
                    outputStream.write(NEW_LINE);
                    // The time zone line is right-aligned as "(GMT" + zone + ")"; alignment is set
                    // back to left in the next block rather than here.
                    outputStream.write(ALIGN_RIGHT);
                    String gmtFix = "(GMT";
                    outputStream.write(gmtFix.getBytes());

                    String gmtTimeZone = response.getClientTransactionTimeZone();
                    outputStream.write(gmtTimeZone.getBytes());

                    String gmtCloseBracket = ")";
                    outputStream.write(gmtCloseBracket.getBytes());

                    outputStream.write(NEW_LINE);
                }

                //REF NO
                {
                    outputStream.write(ALIGN_LEFT);
                    // The reference printed is getAppBankRefId, not getRefNo.
                    String invoiceNo = "REF. NO : " + response.getAppBankRefId();
                    outputStream.write(invoiceNo.getBytes());
                    outputStream.write(NEW_LINE);
                }

                //Issuer Name
                {
                    // The issuer name from getAppBankName ends the data block, followed by two
                    // blank lines.
                    String issNme = "ISSUER NAME : " + response.getAppBankName();
                    outputStream.write(issNme.getBytes());
                    outputStream.write(NEW_LINE);

                    outputStream.write(NEW_LINE);
                    outputStream.write(NEW_LINE);

                    // The centered title area is framed by two rows of underscores in FONT_8X12,
                    // with the invoice ID between them in emphasized FONT_5X12.
                    outputStream.write(ALIGN_CENTER);
                    outputStream.write(FONT_8X12);

                    String garis = "________________________";
                    outputStream.write(garis.getBytes());
                    outputStream.write(NEW_LINE);
                    outputStream.write(NEW_LINE);

                    outputStream.write(EMPHASIZE_ON);
                    String BuktiPembayaran = "BUKTI PEMBAYARAN";
                    outputStream.write(BuktiPembayaran.getBytes());
                    outputStream.write(EMPHASIZE_OFF);
                    outputStream.write(NEW_LINE);

                    outputStream.write(FONT_5X12);

                    outputStream.write(EMPHASIZE_ON);
                    // The invoice ID shown is getMerchantTransactionId, not getInvoiceNo.
                    String invoiceID = "Invoice ID : " + response.getMerchantTransactionId();
                    outputStream.write(invoiceID.getBytes());
                    outputStream.write(EMPHASIZE_OFF);
                    outputStream.write(NEW_LINE);

                    outputStream.write(FONT_8X12);

                    garis = "________________________";
                    outputStream.write(garis.getBytes());
                    outputStream.write(NEW_LINE);
                    outputStream.write(NEW_LINE);

                    // Left alignment and FONT_5X12 are restored for the amount lines.
                    outputStream.write(ALIGN_LEFT);
                    outputStream.write(FONT_5X12);

                    // Bill Amount and Discount
                    {
                        String rupiahAmount;
                        // A non-integer amount throws and makes the receipt null.
                        int amountInt = Integer.parseInt(response.getAmount());
                        if (isVoid) {
                            rupiahAmount = "- IDR " + CLNumberUtil.commaFormatter(amountInt);
                        } else {
                            rupiahAmount = "IDR " + CLNumberUtil.commaFormatter(amountInt);
                        }

                        //TOTAL
                        String title = "Bill Amount : ";
                        // Bill and discount lines are padded to 38 characters in FONT_5X12. "Bill
                        // Amount : " is 14 characters, so a 12-character amount text leaves 38 -
                        // 26 = 12 spaces.
                        int totalTextLength = title.length() + rupiahAmount.length();
                        int totalPadding = 38 - totalTextLength;
                        StringBuilder paddedTotal = new StringBuilder(title);
                        for (int i = 0; i < totalPadding; i++) {
                            paddedTotal.append(" ");
                        }
                        paddedTotal.append(rupiahAmount);
                        outputStream.write(paddedTotal.toString().getBytes());

                        outputStream.write(NEW_LINE);
                    }

                    // discount stays 0 unless a case below parses one, so with the default case
                    // the paid amount equals the bill amount.
                    int discount = 0;

                    // getAppBankCode selects the discount line: the four coupon or cash codes
                    // print it as Coupon, PERMANENT_PERCENTAGE prints it as Discount, and any
                    // other code prints only a line feed. A null code makes the string switch
                    // throw, so the receipt comes back null.
                    switch (response.getAppBankCode()){
                        case "PERCENTAGE":
                        case "COUPON_CASH":
                        case "COUPON_PERCENTAGE":
                        case "CASH":
                        {
                            // getAppDiscountAmount must be an integer string whenever one of these
                            // codes is set, or parseInt throws.
                            discount = Integer.parseInt(response.getAppDiscountAmount());
                            // The discount is always shown with "(-) IDR ", even on a void.
                            String rupiahAmount = "(-) IDR " + CLNumberUtil.commaFormatter(discount);

                            String title = "Coupon : ";
                            int totalTextLength = title.length() + rupiahAmount.length();
                            int totalPadding = 38 - totalTextLength;
                            StringBuilder paddedTotal = new StringBuilder(title);
                            for (int i = 0; i < totalPadding; i++) {
                                paddedTotal.append(" ");
                            }
                            paddedTotal.append(rupiahAmount);
                            outputStream.write(paddedTotal.toString().getBytes());

                            outputStream.write(NEW_LINE);
                            break;
                        }
                        case "PERMANENT_PERCENTAGE":
                        {
                            // This case formats and pads the same way as the coupon case, under a
                            // Discount label; only the label differs.
                            discount = Integer.parseInt(response.getAppDiscountAmount());
                            String rupiahAmount = "(-) IDR " + CLNumberUtil.commaFormatter(discount);

                            String title = "Discount : ";
                            int totalTextLength = title.length() + rupiahAmount.length();
                            int totalPadding = 38 - totalTextLength;
                            StringBuilder paddedTotal = new StringBuilder(title);
                            for (int i = 0; i < totalPadding; i++) {
                                paddedTotal.append(" ");
                            }
                            paddedTotal.append(rupiahAmount);
                            outputStream.write(paddedTotal.toString().getBytes());

                            outputStream.write(NEW_LINE);
                            break;
                        }
                        default:
                        {
                            // Without a discount the line feed still keeps the paid amount two
                            // lines below the bill amount, as with a discount line.
                            outputStream.write(NEW_LINE);
                            break;
                        }
                    }

                    // Paid Amount
                    {
                        outputStream.write(NEW_LINE);

                        outputStream.write(EMPHASIZE_ON);

                        // The paid amount is the parsed amount minus the discount: 50000 with a
                        // 5000 discount gives 45000, which goes through commaFormatter. For a void
                        // the minus prefix is added to this net value.
                        int netAmount = Integer.parseInt(response.getAmount()) - discount;
                        String rupiahAmount;
                        if (isVoid) {
                            rupiahAmount = "- IDR " + CLNumberUtil.commaFormatter(netAmount);
                        } else {
                            rupiahAmount = "IDR " + CLNumberUtil.commaFormatter(netAmount);
                        }

                        //TOTAL
                        String title = "Paid Amount : ";
                        int totalTextLength = title.length() + rupiahAmount.length();
                        // The paid line is padded to 32 rather than 38 characters and is
                        // emphasized; "Paid Amount : " is 14 characters, so a 10-character amount
                        // text gets 8 spaces.
                        int totalPadding = 32 - totalTextLength;
                        StringBuilder paddedTotal = new StringBuilder(title);
                        for (int i = 0; i < totalPadding; i++) {
                            paddedTotal.append(" ");
                        }
                        paddedTotal.append(rupiahAmount);
                        outputStream.write(paddedTotal.toString().getBytes());

                        outputStream.write(EMPHASIZE_OFF);
                        outputStream.write(NEW_LINE);
                    }
                }
            }

            /* PAYMEN BY QR ================================================================================================================================*/
            {
                // The closing lines are fixed, centered text, followed by five line feeds before
                // POWER_OFF.
                outputStream.write(NEW_LINE);
                outputStream.write(ALIGN_CENTER);

                outputStream.write("PAY BY QR".getBytes());
                outputStream.write(NEW_LINE);

                outputStream.write("A SERVICE BY DIMO".getBytes());
                outputStream.write(NEW_LINE);

                outputStream.write("*** PROVIDED BY PRIRERIO ***".getBytes());
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
            }

            outputStream.write(POWER_OFF);
            return outputStream.toByteArray();
        }catch(Exception e){
            // Failures such as a null bank code or a non-numeric discount print a stack trace and
            // return null.
            e.printStackTrace();
            return null;
        }
    }

    //============================================================================================//
    //============================================================================================//
    //============================================================================================//

    //============================================================================================//
    //============================CASH RECEIPT====================================================//
    //============================================================================================//
    public static byte[] genReceiptCash(CLPaymentResponse response){
        // Cash receipt with no logo, card data, void flag or image. It prints the merchant header,
        // a CASH RECEIPT title, transaction ID, invoice number, date, time, TOTAL, description,
        // the receiving user name and the merchant footer.
        try{
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );

            outputStream.write(INIT);
            outputStream.write(POWER_ON);
            // ALIGN_CENTER is written once here, before the header, and the header block does not
            // write it again.
            outputStream.write(ALIGN_CENTER);

            {
                outputStream.write(CHAR_SPACING_0);
                outputStream.write(FONT_SIZE_1);
                outputStream.write(FONT_5X12);

                //Merchant Name
                outputStream.write(response.getMerchant().getName().getBytes());
                outputStream.write(NEW_LINE);

                //Address Line 1
                if (response.getMerchant().getAddressSecond() != null) {
                    outputStream.write(response.getMerchant().getAddressSecond().getBytes());
                    outputStream.write(NEW_LINE);
                }

                //Address Line 2
                if (response.getMerchant().getAddressFirst() != null) {
                    outputStream.write(response.getMerchant().getAddressFirst().getBytes());
                    outputStream.write(NEW_LINE);
                }

                //City Name
                if (response.getMerchant().getCity() != null) {
                    outputStream.write(response.getMerchant().getCity().getBytes());
                    outputStream.write(NEW_LINE);
                }

                outputStream.write(NEW_LINE);
            }

            //Cash receipt title
            {
                // The title switches to left alignment and emphasized FONT_8X12, with a blank line
                // after it.
                outputStream.write(FONT_8X12);
                outputStream.write(ALIGN_LEFT);

                outputStream.write(EMPHASIZE_ON);
                String cashReceipt = "CASH RECEIPT";
                outputStream.write(cashReceipt.getBytes());
                outputStream.write(EMPHASIZE_OFF);
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
            }

            //Transaction Details
            {
                outputStream.write(FONT_5X12);
                // Label and value widths vary per line: 18/19 for transaction ID and time, 19/19
                // for invoice and date.
                String txid = CLMessageBuilder.paddingFormat("18", "TRANSACTION ID:", "19", response.getTransactionId());
                outputStream.write(txid.getBytes());
                outputStream.write(NEW_LINE);
                //inv
                {
                    String inv = CLMessageBuilder.paddingFormat("19", "INVOICE NO:", "19", response.getInvoiceNo());
                    outputStream.write(inv.getBytes());
                    outputStream.write(NEW_LINE);
                }
                //date
                {
                    // The date here comes from CLDateUtil.getReversePrintedDate rather than
                    // getPrintedDate.
                    String dt = CLMessageBuilder.paddingFormat("19", "DATE:", "19", CLDateUtil.getReversePrintedDate(response.getTransDate()));
                    outputStream.write(dt.getBytes());
                    outputStream.write(NEW_LINE);
                }
                //time
                {
                    String trtime = CLMessageBuilder.paddingFormat("18", "TIME:", "19", response.getTransTime());
                    outputStream.write(trtime.getBytes());
                    outputStream.write(NEW_LINE);
                    outputStream.write(NEW_LINE);
                }
            }

            //Amount
            {
                outputStream.write(FONT_8X12);
                outputStream.write(EMPHASIZE_ON);
                String rupiahAmount;
                // A non-integer amount throws, and the receipt is null.
                int amountInt = Integer.parseInt(response.getAmount());
                rupiahAmount = "Rp. " + CLNumberUtil.commaFormatter(amountInt);

                //TOTAL
                String title = "TOTAL";
                // The TOTAL line is padded to 21 characters in emphasized FONT_8X12; a
                // 10-character amount text gets 6 spaces.
                int totalTextLength = title.length() + rupiahAmount.length();
                int totalPadding = 21 - totalTextLength;
                StringBuilder paddedTotal = new StringBuilder(title);
                for(int i=0; i<totalPadding; i++){
                    paddedTotal.append(" ");
                }
                paddedTotal.append(rupiahAmount);
                outputStream.write(paddedTotal.toString().getBytes());

                //FONT RESET
                outputStream.write(EMPHASIZE_OFF);
            }
            //TRANS DESC
            {
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
                outputStream.write(FONT_5X12);
                outputStream.write(ALIGN_LEFT);

                // A description of "-" is skipped, and any other is formatted to width 38 with a
                // blank line after it.
                if(!response.getTransDesc().equals("-"))
                {
                    String desc = "DESC: ";
                    outputStream.write(desc.getBytes());
                    outputStream.write(NEW_LINE);
                    outputStream.write(CLMessageBuilder.formatting(response.getTransDesc(), 38).getBytes());
                    outputStream.write(NEW_LINE);
                    outputStream.write(NEW_LINE);
                }


                // getUserName must not be null. Its text ends the line without a line feed, which
                // the footer block's first line feed supplies.
                String reveived = "RECEIVED BY :  ";
                outputStream.write(reveived.getBytes());
                outputStream.write(response.getUserName().getBytes());
            }

            //footerReceiptMerchant
            {
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
                // The footer is centered in FONT_10X18 at FONT_SIZE_0 and cut into lines at each
                // "\n" of the formatted text, as in the transfer receipt.
                outputStream.write(ALIGN_CENTER);
                outputStream.write(FONT_SIZE_0);
                outputStream.write(FONT_10X18);

                // A null footer skips the block, leaving only the two line feeds above and the
                // four below.
                if(response.getFooterReceiptMerchant() != null) {
                    String footerText = CLMessageBuilder.formatting(response.getFooterReceiptMerchant(), 38);
                    int nextIndex = 0;
                    int newLineIndex = footerText.indexOf("\n");
                    while (newLineIndex != -1) {
                        String line = footerText.substring(nextIndex, newLineIndex);
                        outputStream.write(line.getBytes());
                        outputStream.write(NEW_LINE);
                        nextIndex = newLineIndex + 1;
                        newLineIndex = footerText.indexOf("\n", nextIndex);
                    }

                    String lastLine = footerText.substring(nextIndex);
                    outputStream.write(lastLine.getBytes());
                    outputStream.write(NEW_LINE);
                    outputStream.write(NEW_LINE);
                }
            }

            // Four line feeds advance the paper before POWER_OFF.
            outputStream.write(NEW_LINE);
            outputStream.write(NEW_LINE);
            outputStream.write(NEW_LINE);
            outputStream.write(NEW_LINE);

            outputStream.write(POWER_OFF);

            return outputStream.toByteArray();
        }catch(Exception e){
            // Any exception prints a stack trace and returns null.
            e.printStackTrace();
            return null;
        }
    }
    //============================================================================================//
    //============================================================================================//
    //============================================================================================//

    //============================================================================================//
    //============================================================================================//
    //============================================================================================//
    public static byte[] genReceiptOvo(Context context, String bin, CLPaymentResponse requestResult, boolean isVoid){
        // Wallet payment receipt. The header logo always comes from the asset named by bin,
        // ignoring the merchant-logo setting, and the account from getCardNo is shown in
        // parentheses after a fixed label. The title, amount and notices follow in the style of
        // the unsigned card receipts.
        try{
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );

            outputStream.write(INIT);
            outputStream.write(POWER_ON);

            /* Header Logo ================================================================================================================================*/
            {
                outputStream.write(ALIGN_CENTER);

                // Unlike the card receipts, getReceiptHeaderLogo is not consulted; bin must always
                // name a decodable image asset.
                printFromAsset(context, bin, outputStream);

                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
            }

            /* Merchant Detail ============================================================================================================================*/
            {
                outputStream.write(ALIGN_CENTER);

                outputStream.write(CHAR_SPACING_0);
                outputStream.write(FONT_SIZE_1);
                // The merchant header is centered at FONT_SIZE_1 in FONT_5X12, and null address or
                // city lines are skipped.
                outputStream.write(FONT_5X12);

                //Merchant Name
                outputStream.write(requestResult.getMerchant().getName().getBytes());
                outputStream.write(NEW_LINE);

                //Address Line 1
                if (requestResult.getMerchant().getAddressSecond() != null) {
                    outputStream.write(requestResult.getMerchant().getAddressSecond().getBytes());
                    outputStream.write(NEW_LINE);
                }

                //Address Line 2
                if (requestResult.getMerchant().getAddressFirst() != null) {
                    outputStream.write(requestResult.getMerchant().getAddressFirst().getBytes());
                    outputStream.write(NEW_LINE);
                }

                //City Name
                if (requestResult.getMerchant().getCity() != null) {
                    outputStream.write(requestResult.getMerchant().getCity().getBytes());
                    outputStream.write(NEW_LINE);
                }

                outputStream.write(NEW_LINE);
            }

            /* TID, MID, OVO account ======================================================================================================================*/
            {
                //Left Alignment
                outputStream.write(ALIGN_LEFT);

                //TID, MID
                String tid = "TID: " + requestResult.getTid();
                // TID and MID are printed on separate lines without padding, followed by a blank
                // line.
                outputStream.write(tid.getBytes());
                outputStream.write(NEW_LINE);

                String mid = "MID: " + requestResult.getMid();
                outputStream.write(mid.getBytes());
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);

                //OVO account
                outputStream.write(FONT_8X12);
                outputStream.write(EMPHASIZE_ON);
                String debit = "OVO";
                outputStream.write(debit.getBytes());

                // The account text from getCardNo is wrapped in parentheses after the fixed label,
                // in emphasized FONT_8X12.
                String debit2 = " (" + requestResult.getCardNo()+ ")";
                outputStream.write(debit2.getBytes());

                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
            }

            /* SALE, INVOICE NO, DATE, TIME, GMT ==========================================================================================================*/
            {
                //SALE
                if(isVoid) {
                    // The title is written while FONT_8X12 and emphasis from the account line are
                    // still active; both are reset only after the two line feeds that follow.
                    outputStream.write("VOID SALE".getBytes());
                }else{
                    outputStream.write("SALE".getBytes());
                }
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);

                //Font Reset
                outputStream.write(FONT_5X12);

                outputStream.write(EMPHASIZE_OFF);

                //REF NO,EXPDATE
                {
                    // The reference shares a line with a masked expiry at widths 19 and 19.
                    String refNo = "RREF#: " + requestResult.getRefNo();
                    String expDate = "EXP  :  **/**";
                    String resultrefNoExp = CLMessageBuilder.paddingFormat("19", refNo, "19", expDate);
                    outputStream.write(resultrefNoExp.getBytes());
                    outputStream.write(NEW_LINE);
                }

                //BATCH, INVOICE NO
                {
                    String batchNo = "BATCH: " + requestResult.getBatchNo();
                    // The TRACE value here is getTraceNo, not getInvoiceNo.
                    String invoiceNo = "TRACE: " + requestResult.getTraceNo();
                    String resultBatchInvoice = CLMessageBuilder.paddingFormat("19", batchNo, "19", invoiceNo);
                    outputStream.write(resultBatchInvoice.getBytes());
                    outputStream.write(NEW_LINE);
                }

                //DATE, APPROVAL CODE
                {
                    // The approval code shares the date line. A void shows the voided date, while
                    // the approval code comes from the same getter in both branches.
                    if(isVoid){
                        String date = "DATE : " + CLDateUtil.getPrintedDate(requestResult.getVoidedDate());
                        String time = "APPR : " + requestResult.getApprovalCode();
                        String resultDateTime = CLMessageBuilder.paddingFormat("19", date, "19", time);
                        outputStream.write(resultDateTime.getBytes());
                    }else{
                        String date = "DATE : " + CLDateUtil.getPrintedDate(requestResult.getTransDate());
                        String time = "APPR : " + requestResult.getApprovalCode();
                        String resultDateTime = CLMessageBuilder.paddingFormat("19", date, "19", time);
                        outputStream.write(resultDateTime.getBytes());
                    }
                    outputStream.write(NEW_LINE);
                }

                //TIME, GMT
                {
                    // The time line picks the voided or transaction time and adds the time zone on
                    // the same line, not right-aligned.
                    if(isVoid){
                        String time = "TIME : " + requestResult.getVoidedTime();
                        outputStream.write(time.getBytes());
                    }else{
                        String time = "TIME : " + requestResult.getTransTime();
                        outputStream.write(time.getBytes());
                    }

                    String gmtFix = " (GMT";
                    outputStream.write(gmtFix.getBytes());

                    String gmtTimeZone = requestResult.getClientTransactionTimeZone();
                    outputStream.write(gmtTimeZone.getBytes());

                    String gmtCloseBracket = ")";
                    outputStream.write(gmtCloseBracket.getBytes());

                    outputStream.write(NEW_LINE);
                    outputStream.write(NEW_LINE);
                }
            }

            /* AMOUNT, TRANSACTION DESCRIPTION ====================================================*/
            {
                //RUPIAH, AMOUNT=
                outputStream.write(FONT_8X12);
                outputStream.write(EMPHASIZE_ON);

                String rupiahAmount;
                // A non-integer amount throws, and the receipt is null.
                int amountInt = Integer.parseInt(requestResult.getAmount());
                if(isVoid){
                    rupiahAmount = "- Rp. " + CLNumberUtil.commaFormatter(amountInt);
                }else{
                    rupiahAmount = "Rp. " + CLNumberUtil.commaFormatter(amountInt);
                }

                //TOTAL
                String title = "TOTAL";
                // The TOTAL line is padded to 21 characters; a void's "- Rp. " prefix leaves two
                // fewer spaces than a sale.
                int totalTextLength = title.length() + rupiahAmount.length();
                int totalPadding = 21 - totalTextLength;
                StringBuilder paddedTotal = new StringBuilder(title);
                for (int i = 0; i < totalPadding; i++) {
                    paddedTotal.append(" ");
                }
                paddedTotal.append(rupiahAmount);
                outputStream.write(paddedTotal.toString().getBytes());

                //FONT RESET
                outputStream.write(EMPHASIZE_OFF);

                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
                outputStream.write(FONT_5X12);
                outputStream.write(ALIGN_LEFT);

                //TRANS DESC
                if(!requestResult.getTransDesc().equals("-"))
                {
                    String desc = "DESC: ";
                    outputStream.write(desc.getBytes());
                    outputStream.write(NEW_LINE);
                    outputStream.write(CLMessageBuilder.formatting(requestResult.getTransDesc(), 38).getBytes());
                    outputStream.write(NEW_LINE);
                }

                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);

                ////NO SIGNATURE REQUIRED
                {
                    // Both centered notices always print, whatever the verification mode.
                    outputStream.write(ALIGN_CENTER);

                    String verificationPIN = "*** OVO SUCCESS ***";
                    outputStream.write(verificationPIN.getBytes());
                    outputStream.write(NEW_LINE);

                    String noSign =  "*** SIGNATURE NOT REQUIRED ***";
                    outputStream.write(noSign.getBytes());
                    outputStream.write(NEW_LINE);
                }
                outputStream.write(NEW_LINE);

                //Agreement Texts
                {
                    // The agreement text is centered at FONT_SIZE_0 in FONT_8X12, followed by
                    // three line feeds.
                    outputStream.write(ALIGN_CENTER);
                    outputStream.write(CHAR_SPACING_0);
                    outputStream.write(FONT_SIZE_0);
                    outputStream.write(FONT_8X12);

                    String agreement = "I Agree to Pay the Total Amount Above and I Have";
                    outputStream.write(agreement.getBytes());
                    outputStream.write(NEW_LINE);

                    agreement = "Received The Goods or/and Services Accordingly.";
                    outputStream.write(agreement.getBytes());
                    outputStream.write(NEW_LINE);

                    agreement = "All sales are Final. Any Warranty, Cancellation";
                    outputStream.write(agreement.getBytes());
                    outputStream.write(NEW_LINE);

                    agreement = "or/and Exchange Policy of Goods or/and Services";
                    outputStream.write(agreement.getBytes());
                    outputStream.write(NEW_LINE);

                    agreement = "are Set in the Terms and Conditions Apply from";
                    outputStream.write(agreement.getBytes());
                    outputStream.write(NEW_LINE);

                    agreement = "the Respective Merchant. Any Merchant Credit";
                    outputStream.write(agreement.getBytes());
                    outputStream.write(NEW_LINE);

                    agreement = "shall Not be Refunded Back to";
                    outputStream.write(agreement.getBytes());
                    outputStream.write(NEW_LINE);

                    agreement = "Card Originally Charged";
                    outputStream.write(agreement.getBytes());
                    outputStream.write(NEW_LINE);
                }
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
            }

            outputStream.write(POWER_OFF);

            return outputStream.toByteArray();
        }catch(Exception e){
            // Failures print a stack trace and return null.
            e.printStackTrace();
            return null;
        }
    }
    //============================================================================================//
    //============================================================================================//
    //============================================================================================//

    //============================================================================================//
    //============================================================================================//
    //============================================================================================//
    public static byte[] genReceiptGoPay(Context context, String bin, CLPaymentResponse requestResult, boolean isVoid){
        // Wallet receipt laid out as label and value rows with widths 16 and 22: an optional VOID
        // SALE title, transaction ID, invoice number, date and time, a TOTAL line, the description
        // and the merchant footer. Its logo is read inline from the asset named by bin and scaled
        // to width 225 with an extra blank line, instead of going through printFromAsset.
        try{
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );

            outputStream.write(INIT);
            outputStream.write(POWER_ON);
            outputStream.write(ALIGN_CENTER);

            //Logo
            {
                // The asset is read into a buffer sized by available() with a single read, then
                // decoded. decodeByteArray returns null for bytes it cannot decode, and the
                // getWidth call that follows then throws.
                InputStream inputStream = context.getAssets().open(bin);
                int size = inputStream.available();
                byte[] buffer = new byte[size];
                inputStream.read(buffer);
                inputStream.close();

                // convert byte into bitmap
                Bitmap bMap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                // The logo is scaled to width 225 with its height kept in proportion and rounded:
                // a 300 x 120 image becomes 225 x 90.
                int width = 225;
                double scaleSignInt = (double) width / bMap.getWidth();
                double scaleSingHasil = scaleSignInt * bMap.getHeight();
                int signHeight = (int) Math.round(scaleSingHasil);
                Bitmap s = Bitmap.createScaledBitmap(bMap, width, signHeight, false);

                byte[] command = BBDeviceController.getImageCommand(s, 150);
                outputStream.write(command, 0, command.length);

                // Three line feeds follow the logo image here, one more than printFromAsset plus
                // the two written by the card receipts.
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
            }

            {
                outputStream.write(ALIGN_CENTER);
                outputStream.write(CHAR_SPACING_0);
                outputStream.write(FONT_SIZE_1);
                // The merchant header is centered at FONT_SIZE_1 in FONT_5X12, and absent address
                // or city lines are skipped.
                outputStream.write(FONT_5X12);

                //Merchant Name
                outputStream.write(requestResult.getMerchant().getName().getBytes());
                outputStream.write(NEW_LINE);

                //Address Line 1
                if (requestResult.getMerchant().getAddressSecond() != null) {
                    outputStream.write(requestResult.getMerchant().getAddressSecond().getBytes());
                    outputStream.write(NEW_LINE);
                }

                //Address Line 2
                if (requestResult.getMerchant().getAddressFirst() != null) {
                    outputStream.write(requestResult.getMerchant().getAddressFirst().getBytes());
                    outputStream.write(NEW_LINE);
                }

                //City Name
                if (requestResult.getMerchant().getCity() != null) {
                    outputStream.write(requestResult.getMerchant().getCity().getBytes());
                    outputStream.write(NEW_LINE);
                }

                outputStream.write(NEW_LINE);
            }

            //GoPay
            {
                outputStream.write(FONT_8X12);
                // The section starts left-aligned in FONT_8X12, which only the void title uses.
                outputStream.write(ALIGN_LEFT);

                //VOID SALE
                if(isVoid){
                    outputStream.write(EMPHASIZE_ON);
                    String cashReceipt = "VOID SALE";
                    outputStream.write(cashReceipt.getBytes());
                    outputStream.write(EMPHASIZE_OFF);
                    outputStream.write(NEW_LINE);
                }
                outputStream.write(FONT_5X12);

                //TRANSID
                String trID = CLMessageBuilder.paddingFormat("16", "TXID:", "22", requestResult.getTransactionId());
                outputStream.write(trID.getBytes());
                outputStream.write(NEW_LINE);

                //INVOICE NO
                String inv = CLMessageBuilder.paddingFormat("16", "INVOICE NO:", "22", requestResult.getInvoiceNo());
                outputStream.write(inv.getBytes());
                outputStream.write(NEW_LINE);

                //DATE
                if(isVoid) {
                    String trDate = CLMessageBuilder.paddingFormat("16", "DATE:", "22", CLDateUtil.getPrintedDate(requestResult.getVoidedDate()));
                    outputStream.write(trDate.getBytes());
                    outputStream.write(NEW_LINE);
                }else{
                    String trDate = CLMessageBuilder.paddingFormat("16", "DATE:", "22", CLDateUtil.getPrintedDate(requestResult.getTransDate()));
                    outputStream.write(trDate.getBytes());
                    outputStream.write(NEW_LINE);
                }
                //TIME
                if(isVoid) {
                    String trTime = CLMessageBuilder.paddingFormat("16", "TIME:", "22", requestResult.getVoidedTime());
                    outputStream.write(trTime.getBytes());
                    outputStream.write(NEW_LINE);
                }else{
                    String trTime = CLMessageBuilder.paddingFormat("16", "TIME:", "22", requestResult.getTransTime());
                    outputStream.write(trTime.getBytes());
                    outputStream.write(NEW_LINE);
                }
                outputStream.write(NEW_LINE);
            }

            //Amount
            {
                outputStream.write(FONT_8X12);
                outputStream.write(EMPHASIZE_ON);
                // The void sign is a bare "-" placed directly before "Rp. ", unlike the "- Rp. "
                // prefix of the card receipts.
                String amountSign = "";
                if(isVoid){
                    amountSign = "-";
                }
                String amount = amountSign + "Rp. " + CLNumberUtil.commaFormatter(Integer.parseInt(requestResult.getAmount()));
                String down = "TOTAL";
                // The loop limit 21 - 5 - amount.length() does not depend on down, so exactly that
                // many spaces are added, none when it is zero or negative; a 12-character amount
                // text gets 4.
                for(int i = 0 ; i < 21 - "TOTAL".length() - amount.length() ; i++){
                    down = down + " ";
                }
                down = down + amount;
                outputStream.write(down.getBytes());
                outputStream.write(EMPHASIZE_OFF);
                outputStream.write(NEW_LINE);
            }
            outputStream.write(NEW_LINE);
            //TRANS DESC
            {
                // FONT_5X12 and left alignment are restored after the emphasized total, before the
                // optional description.
                outputStream.write(FONT_5X12);
                outputStream.write(ALIGN_LEFT);

                // A description of "-" is skipped; any other is formatted to width 38 and followed
                // by a blank line.
                if(!requestResult.getTransDesc().equals("-"))
                {
                    String desc = "DESC: ";
                    outputStream.write(desc.getBytes());
                    outputStream.write(NEW_LINE);
                    outputStream.write(CLMessageBuilder.formatting(requestResult.getTransDesc(), 38).getBytes());
                    outputStream.write(NEW_LINE);
                    outputStream.write(NEW_LINE);
                }
            }

            //footerReceiptMerchant
            {
                outputStream.write(ALIGN_CENTER);
                outputStream.write(FONT_SIZE_0);
                outputStream.write(FONT_10X18);

                // The footer is formatted to width 38, split at each "\n" and printed centered in
                // FONT_10X18; a null footer skips it.
                if(requestResult.getFooterReceiptMerchant() != null) {
                    String footerText = CLMessageBuilder.formatting(requestResult.getFooterReceiptMerchant(), 38);
                    int nextIndex = 0;
                    int newLineIndex = footerText.indexOf("\n");
                    while (newLineIndex != -1) {
                        String line = footerText.substring(nextIndex, newLineIndex);
                        outputStream.write(line.getBytes());
                        outputStream.write(NEW_LINE);
                        nextIndex = newLineIndex + 1;
                        newLineIndex = footerText.indexOf("\n", nextIndex);
                    }

                    String lastLine = footerText.substring(nextIndex, footerText.length());
                    outputStream.write(lastLine.getBytes());
                    outputStream.write(NEW_LINE);
                    outputStream.write(NEW_LINE);

                }
            }

            // Four line feeds advance the paper before POWER_OFF.
            outputStream.write(NEW_LINE);
            outputStream.write(NEW_LINE);
            outputStream.write(NEW_LINE);
            outputStream.write(NEW_LINE);

            outputStream.write(POWER_OFF);

            return outputStream.toByteArray();
        }catch(Exception e){
            // Any failure, including an undecodable logo asset, prints a stack trace and gives
            // null.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the same wallet-style receipt as the method above, adding a PAYMENT TYPE row from
     * getInstallmentName after the time. Every other section matches it, including the inline logo
     * load, the missing title for a sale and the "-Rp. " void prefix.
     */
    public static byte[] genReceiptKredivoPay(Context context, String bin, CLPaymentResponse requestResult, boolean isVoid){
        try{
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );
            outputStream.write(INIT);
            outputStream.write(POWER_ON);
            outputStream.write(ALIGN_CENTER);


            //Logo
            {
                // The logo bytes come from the asset named by bin in one read sized by
                // available(); an undecodable image leads to a null bitmap and an exception at
                // getWidth.
                InputStream inputStream = context.getAssets().open(bin);
                int size = inputStream.available();
                byte[] buffer = new byte[size];
                inputStream.read(buffer);
                inputStream.close();

                // convert byte into bitmap
                Bitmap bMap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                // Width 225 with proportional, rounded height: a 450 x 150 image becomes 225 x 75.
                int width = 225;
                double scaleSignInt = (double) width / bMap.getWidth();
                double scaleSingHasil = scaleSignInt * bMap.getHeight();
                int signHeight = (int) Math.round(scaleSingHasil);
                Bitmap s = Bitmap.createScaledBitmap(bMap, width, signHeight, false);

                byte[] command = BBDeviceController.getImageCommand(s, 150);
                outputStream.write(command, 0, command.length);

                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
            }

            {
                outputStream.write(ALIGN_CENTER);
                outputStream.write(CHAR_SPACING_0);
                outputStream.write(FONT_SIZE_1);
                // The header is centered at FONT_SIZE_1 in FONT_5X12, with null address or city
                // lines skipped.
                outputStream.write(FONT_5X12);

                //Merchant Name
                outputStream.write(requestResult.getMerchant().getName().getBytes());
                outputStream.write(NEW_LINE);

                //Address Line 1
                if (requestResult.getMerchant().getAddressSecond() != null) {
                    outputStream.write(requestResult.getMerchant().getAddressSecond().getBytes());
                    outputStream.write(NEW_LINE);
                }

                //Address Line 2
                if (requestResult.getMerchant().getAddressFirst() != null) {
                    outputStream.write(requestResult.getMerchant().getAddressFirst().getBytes());
                    outputStream.write(NEW_LINE);
                }

                //City Name
                if (requestResult.getMerchant().getCity() != null) {
                    outputStream.write(requestResult.getMerchant().getCity().getBytes());
                    outputStream.write(NEW_LINE);
                }

                outputStream.write(NEW_LINE);
            }

            //Kredivo
            {
                outputStream.write(FONT_8X12);
                outputStream.write(ALIGN_LEFT);

                //VOID SALE
                if(isVoid){
                    outputStream.write(EMPHASIZE_ON);
                    String cashReceipt = "VOID SALE";
                    outputStream.write(cashReceipt.getBytes());
                    outputStream.write(EMPHASIZE_OFF);
                    outputStream.write(NEW_LINE);
                }
                outputStream.write(FONT_5X12);

                //TRANSID
                String trID = CLMessageBuilder.paddingFormat("16", "TXID:", "22", requestResult.getTransactionId());
                outputStream.write(trID.getBytes());
                outputStream.write(NEW_LINE);

                //INVOICE NO
                String inv = CLMessageBuilder.paddingFormat("16", "INVOICE NO:", "22", requestResult.getInvoiceNo());
                outputStream.write(inv.getBytes());
                outputStream.write(NEW_LINE);

                //DATE
                if(isVoid) {
                    String trDate = CLMessageBuilder.paddingFormat("16", "DATE:", "22", CLDateUtil.getPrintedDate(requestResult.getVoidedDate()));
                    outputStream.write(trDate.getBytes());
                    outputStream.write(NEW_LINE);
                }else{
                    String trDate = CLMessageBuilder.paddingFormat("16", "DATE:", "22", CLDateUtil.getPrintedDate(requestResult.getTransDate()));
                    outputStream.write(trDate.getBytes());
                    outputStream.write(NEW_LINE);
                }
                //TIME
                if(isVoid) {
                    String trTime = CLMessageBuilder.paddingFormat("16", "TIME:", "22", requestResult.getVoidedTime());
                    outputStream.write(trTime.getBytes());
                    outputStream.write(NEW_LINE);
                }else{
                    String trTime = CLMessageBuilder.paddingFormat("16", "TIME:", "22", requestResult.getTransTime());
                    outputStream.write(trTime.getBytes());
                    outputStream.write(NEW_LINE);
                }

                // getInstallmentName is passed to paddingFormat like the other row values; a blank
                // line then separates the rows from the total.
                String paymentTypeString = CLMessageBuilder.paddingFormat("16", "PAYMENT TYPE:", "22", requestResult.getInstallmentName());
                outputStream.write(paymentTypeString.getBytes());
                outputStream.write(NEW_LINE);
                outputStream.write(NEW_LINE);
            }

            //Amount
            {
                outputStream.write(FONT_8X12);
                outputStream.write(EMPHASIZE_ON);
                String amountSign = "";
                if(isVoid){
                    amountSign = "-";
                }
                // The void sign is a bare "-" before "Rp. ", and a non-integer amount throws.
                String amount = amountSign + "Rp. " + CLNumberUtil.commaFormatter(Integer.parseInt(requestResult.getAmount()));
                String down = "TOTAL";
                // The space count is 21 - 5 - amount.length(), fixed before the loop's first
                // check; a 14-character amount text gets 2 spaces.
                for(int i = 0 ; i < 21 - "TOTAL".length() - amount.length() ; i++){
                    down = down + " ";
                }
                down = down + amount;
                outputStream.write(down.getBytes());
                outputStream.write(EMPHASIZE_OFF);
                outputStream.write(NEW_LINE);
            }
            outputStream.write(NEW_LINE);
            //TRANS DESC
            {
                outputStream.write(FONT_5X12);
                outputStream.write(ALIGN_LEFT);

                // A description other than "-" is formatted to width 38 and followed by a blank
                // line.
                if(!requestResult.getTransDesc().equals("-"))
                {
                    String desc = "DESC: ";
                    outputStream.write(desc.getBytes());
                    outputStream.write(NEW_LINE);
                    outputStream.write(CLMessageBuilder.formatting(requestResult.getTransDesc(), 38).getBytes());
                    outputStream.write(NEW_LINE);
                    outputStream.write(NEW_LINE);
                }
            }

            //footerReceiptMerchant
            {
                outputStream.write(ALIGN_CENTER);
                outputStream.write(FONT_SIZE_0);
                outputStream.write(FONT_10X18);

                // The footer is centered in FONT_10X18, split at each "\n" of the formatted text,
                // and skipped when null.
                if(requestResult.getFooterReceiptMerchant() != null) {
                    String footerText = CLMessageBuilder.formatting(requestResult.getFooterReceiptMerchant(), 38);
                    int nextIndex = 0;
                    int newLineIndex = footerText.indexOf("\n");
                    while (newLineIndex != -1) {
                        String line = footerText.substring(nextIndex, newLineIndex);
                        outputStream.write(line.getBytes());
                        outputStream.write(NEW_LINE);
                        nextIndex = newLineIndex + 1;
                        newLineIndex = footerText.indexOf("\n", nextIndex);
                    }

                    String lastLine = footerText.substring(nextIndex, footerText.length());
                    outputStream.write(lastLine.getBytes());
                    outputStream.write(NEW_LINE);
                    outputStream.write(NEW_LINE);

                }
            }

            outputStream.write(NEW_LINE);
            outputStream.write(NEW_LINE);
            outputStream.write(NEW_LINE);
            outputStream.write(NEW_LINE);

            outputStream.write(POWER_OFF);

            return outputStream.toByteArray();
        }catch(Exception e){
            // Failures print a stack trace and return null.
            e.printStackTrace();
            return null;
        }
    }
    //============================================================================================//
    //============================================================================================//
    //============================================================================================//

    //============================================================================================//
    //============================FREETEXT==========================================================//
    //============================================================================================//
    public static byte[] genReceiptFreeText(ArrayList<CLPrintObject> inputFreeText){
        // Prints a caller-supplied list of CLPrintObject entries in order, each with its own
        // alignment and format. Text entries may contain "\n" for extra lines and "[t]" to split a
        // line into left and right parts. An empty list yields only the start commands, three line
        // feeds and POWER_OFF.
        try{
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );

            outputStream.write(INIT);
            outputStream.write(POWER_ON);
            // This ALIGN_CENTER is replaced before any entry prints, because every entry writes
            // its own alignment.
            outputStream.write(ALIGN_CENTER);

            // CHAR_SPACING_0 and FONT_SIZE_1 are set once for the whole job, and no entry changes
            // them.
            outputStream.write(CHAR_SPACING_0);
            outputStream.write(FONT_SIZE_1);

            for(int i = 0; i < inputFreeText.size() ; i++){
                // Alignment defaults to left; only RIGHT and CENTER change it. A null align or
                // format makes equals throw, and the whole printout is null.
                byte[] alignment = ALIGN_LEFT;

                //Alignment
                if(inputFreeText.get(i).getAlign().equals(CLPrintAlignEnum.RIGHT)) {
                    alignment = ALIGN_RIGHT;
                } else if(inputFreeText.get(i).getAlign().equals(CLPrintAlignEnum.CENTER)) {
                    alignment = ALIGN_CENTER;
                }

                //Format
                if(inputFreeText.get(i).getFormat().equals(CLPrintEnum.TITLE)) {
                    // A TITLE starts with a line feed, so it is separated from whatever preceded
                    // it, then prints emphasized in FONT_10X18 and ends with its own line feed.
                    outputStream.write(NEW_LINE);

                    outputStream.write(alignment);
                    outputStream.write(EMPHASIZE_ON);
                    // FONT_10X18 stays active after a TITLE, so a following entry whose format is
                    // not NORMAL, NORMAL_BIG or BOLD prints in it; those three formats write their
                    // own font.
                    outputStream.write(FONT_10X18);

                    outputStream.write(inputFreeText.get(i).getFreeText().getBytes());

                    outputStream.write(EMPHASIZE_OFF);
                    outputStream.write(NEW_LINE);
                } else if(inputFreeText.get(i).getFormat().equals(CLPrintEnum.BARCODE)) {
                    outputStream.write(alignment);

                    Bitmap sign = inputFreeText.get(i).getBitmap();
                    // Images are stretched to fixed sizes regardless of their own aspect ratio:
                    // 256 x 84 for BARCODE, 96 x 96 for SMALL_LOGO and 384 x 384 for QR_CODE. No
                    // line feed follows any of them, and a null bitmap makes createScaledBitmap
                    // throw.
                    Bitmap s = Bitmap.createScaledBitmap(sign,256,84,false);
                    byte[] command = BBDeviceController.getImageCommand(s, 150);
                    outputStream.write(command, 0, command.length);
                } else if(inputFreeText.get(i).getFormat().equals(CLPrintEnum.SMALL_LOGO)) {
                    outputStream.write(alignment);

                    Bitmap sign = inputFreeText.get(i).getBitmap();
                    Bitmap s = Bitmap.createScaledBitmap(sign,96,96,false);
                    byte[] command = BBDeviceController.getImageCommand(s, 150);
                    outputStream.write(command, 0, command.length);
                } else if(inputFreeText.get(i).getFormat().equals(CLPrintEnum.QR_CODE)) {
                    // Only the QR code gets a line feed before its image, after the previous entry
                    // and before its alignment is written.
                    outputStream.write(NEW_LINE);
                    outputStream.write(alignment);

                    Bitmap sign = inputFreeText.get(i).getBitmap();
                    Bitmap s = Bitmap.createScaledBitmap(sign,384,384,false);
                    byte[] command = BBDeviceController.getImageCommand(s, 150);
                    outputStream.write(command, 0, command.length);
                } else{
                    outputStream.write(alignment);

                    // size is the line width used for "[t]" padding: 38 for NORMAL and NORMAL_BIG,
                    // 22 for BOLD, and 0 for any other format, which then prints in the current
                    // font with no padding.
                    int size = 0;
                    if(inputFreeText.get(i).getFormat().equals(CLPrintEnum.NORMAL)) {
                        outputStream.write(FONT_5X12);
                        size = 38;
                    } else if(inputFreeText.get(i).getFormat().equals(CLPrintEnum.NORMAL_BIG)) {
                        outputStream.write(FONT_8X12);
                        size = 38;
                    } else if(inputFreeText.get(i).getFormat().equals(CLPrintEnum.BOLD)) {
                        outputStream.write(FONT_8X12);

                        // Only BOLD turns emphasis on; EMPHASIZE_OFF after the lines clears it for
                        // the next entry.
                        outputStream.write(EMPHASIZE_ON);
                        size = 22;
                    }

                    // split drops trailing empty strings, so text ending in "\n" prints no extra
                    // blank line, while an empty text still prints one empty line. A null text
                    // throws.
                    String[] processSeperateSpace = inputFreeText.get(i).getFreeText().split("\\n");

                    for(int c = 0; c < processSeperateSpace.length; c++){

                        String printed = "";
                        // "[t]" splits a line into left and right parts padded to the line width
                        if(processSeperateSpace[c].contains("[t]")){
                            String[] oria =processSeperateSpace[c].split("\\[t]");

                            // The marker's three characters count in the length, so the padding is
                            // size - (left + right) - 1. With size 38, "Item[t]10" has length 9,
                            // which gives 31 spaces and a printed line of 37 characters; when the
                            // text is too long the loop adds no spaces.
                            int spaceLack = size - processSeperateSpace[c].length() + 2;
                            String space = "";
                            for (int q = 0; q < spaceLack; q++) {
                                space = space + " ";
                            }
                            printed = oria[0] + space + oria[1];
                            outputStream.write(printed.getBytes());

                        }else{
                            // Lines without the marker print as-is, whatever their length.
                            printed = processSeperateSpace[c];
                            outputStream.write(printed.getBytes());
                        }

                        // Each split line, padded or not, ends with the printer's line feed byte.
                        outputStream.write(NEW_LINE);
                    }

                    // EMPHASIZE_OFF is written after every text entry, which clears a BOLD entry's
                    // emphasis before the next entry.
                    outputStream.write(EMPHASIZE_OFF);
                }
            }

            // Three line feeds advance the paper after the last entry before POWER_OFF.
            outputStream.write(NEW_LINE);
            outputStream.write(NEW_LINE);
            outputStream.write(NEW_LINE);

            outputStream.write(POWER_OFF);

            return outputStream.toByteArray();
        }catch(Exception e){
            // Any failure in any entry discards the whole printout and returns null.
            e.printStackTrace();
            return null;
        }
    }
    //============================================================================================//
    //============================================================================================//
    //============================================================================================//

    //Generate Barcode ============================================================================================//
    public static byte[] generateBarcode(Bitmap barcodeBitmap){
        // Prints only the given bitmap, stretched to 256 x 256 and centered, with two line feeds
        // before it and six after. A null bitmap ends in the catch and returns null.
        try{
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );

            outputStream.write(INIT);
            outputStream.write(POWER_ON);

            outputStream.write(NEW_LINE);
            outputStream.write(NEW_LINE);

            //Barcode
            {
                outputStream.write(ALIGN_CENTER);
                // The fixed 256 x 256 size ignores the bitmap's own proportions, so a non-square
                // input is distorted.
                Bitmap s = Bitmap.createScaledBitmap(barcodeBitmap,256,256,false);
                // The image command bytes from BBDeviceController.getImageCommand, with the fixed
                // second argument 150, are appended whole.
                byte[] command = BBDeviceController.getImageCommand(s, 150);
                outputStream.write(command, 0, command.length);
            }

            outputStream.write(NEW_LINE);
            outputStream.write(NEW_LINE);
            outputStream.write(NEW_LINE);
            outputStream.write(NEW_LINE);
            outputStream.write(NEW_LINE);
            outputStream.write(NEW_LINE);

            outputStream.write(POWER_OFF);

            return outputStream.toByteArray();
        }catch(Exception e){
            // Failures print a stack trace and return null.
            e.printStackTrace();
            return null;
        }
    }
    //============================================================================================//
    //============================================================================================//
    //============================================================================================//

    private static void printFromBitmap(Bitmap logoBitmap, ByteArrayOutputStream outputStream ) throws IOException {
        {
            // Scales the given logo to a fixed width of 225 pixels with the height kept in
            // proportion and rounded, so a 450 x 100 bitmap becomes 225 x 50. The image bytes are
            // followed by one line feed. Any exception, including one from a null bitmap,
            // propagates to the calling generator, whose catch returns null.
            int width = 225;
            double scaleSignInt = (double) width / logoBitmap.getWidth();
            double scaleSingHasil = scaleSignInt * logoBitmap.getHeight();
            int signHeight = (int) Math.round(scaleSingHasil);
            Bitmap s = Bitmap.createScaledBitmap(logoBitmap, width, signHeight, false);

            // The same BBDeviceController.getImageCommand call with 150 as the second argument is
            // used for every image in this class.
            byte[] command = BBDeviceController.getImageCommand(s, 150);
            outputStream.write(command, 0, command.length);
            outputStream.write(NEW_LINE);
        }
    }

    /**
     * Loads an image from the app assets by name and appends it as printFromBitmap does: 225
     * pixels wide, proportional height, then a line feed. A missing asset makes open throw an
     * IOException, and bytes that BitmapFactory cannot decode give a null bitmap that fails at
     * getWidth; both reach the caller's catch.
     */
    private static void printFromAsset(Context context, String assetName, ByteArrayOutputStream outputStream ) throws IOException {
        {
            // The asset name is used as given, whether it is the caller's bin or the fixed footer
            // asset name.
            InputStream inputStream = context.getAssets().open(assetName);
            // The buffer is sized from available() and filled by one read call before the stream
            // is closed.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();

            // convert byte into bitmap
            Bitmap bMap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
            int width = 225;
            double scaleSignInt = (double) width / bMap.getWidth();
            double scaleSingHasil = scaleSignInt * bMap.getHeight();
            int signHeight = (int) Math.round(scaleSingHasil);
            Bitmap s = Bitmap.createScaledBitmap(bMap, width, signHeight, false);

            byte[] command = BBDeviceController.getImageCommand(s, 150);
            outputStream.write(command, 0, command.length);
            outputStream.write(NEW_LINE);
        }
    }
}
