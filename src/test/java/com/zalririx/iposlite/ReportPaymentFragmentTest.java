/*
 * Robolectric tests of the payment report screen, built on the static helpers of
 * ReportSalesFragmentTest. Each test starts its own backend and seeds cashiers and sales through
 * TestBackend.post. It then opens the report from the drawer as a logged-in employee and checks
 * the totals, the per-method summary, the per-day detail rows and the .xls export. The helpers
 * wait for the loading animation to hide, so each check reads the server's answer.
 */
package com.zalririx.iposlite;

import android.os.Environment;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.LocalDate;
import java.util.Arrays;

import jxl.Sheet;

import static com.zalririx.iposlite.ReportSalesFragmentTest.TODAY;
import static com.zalririx.iposlite.ReportSalesFragmentTest.admin;
import static com.zalririx.iposlite.ReportSalesFragmentTest.export;
import static com.zalririx.iposlite.ReportSalesFragmentTest.filter;
import static com.zalririx.iposlite.ReportSalesFragmentTest.kasir;
import static com.zalririx.iposlite.ReportSalesFragmentTest.notification;
import static com.zalririx.iposlite.ReportSalesFragmentTest.open;
import static com.zalririx.iposlite.ReportSalesFragmentTest.rows;
import static com.zalririx.iposlite.ReportSalesFragmentTest.sale;
import static com.zalririx.iposlite.ReportSalesFragmentTest.search;
import static com.zalririx.iposlite.ReportSalesFragmentTest.select;
import static com.zalririx.iposlite.ReportSalesFragmentTest.shown;
import static com.zalririx.iposlite.ReportSalesFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The payment report and its export to .xls. */
@RunWith(RobolectricTestRunner.class)
public class ReportPaymentFragmentTest {
    private String direktori;

    /**
     * Runs before every test, so each test gets a fresh backend; the returned string addresses the
     * store in later posts and in the stored preferences.
     */
    @Before
    public void server() {
        direktori = TestBackend.start();
    }

    @Test
    public void aCashierSeesOwnPaymentsForTodayThenForAPresetPeriod() {
        String[] kasir = kasir(direktori, "lapbayar1");
        // Today's two sales are Kopi 2 × 10000 = 20000 less 2000 discount, paid 20000 cash, and
        // Teh 5000, paid 10000 by QRIS. That gives payments 30000, bill 25000 − 2000 = 23000 and
        // change 30000 − 23000 = 7000.
        sale(kasir, TODAY + " 09:00:00", "2000", "Kopi", "10000", "2", "Tunai", "20000");
        sale(kasir, TODAY + " 10:00:00", "0", "Teh", "5000", "1", "QRIS", "10000");
        String yesterday = LocalDate.now().minusDays(1).toString();
        // Yesterday's sale is outside the default period, and it is what the Kemarin search must
        // find.
        sale(kasir, yesterday + " 10:00:00", "0", "Teh", "5000", "1", "Debit", "5000");

        View view = open(R.id.laporan_pembayaran, "kasir", kasir);
        // A cashier gets no employee picker, so the report is limited to the logged-in cashier.
        assertEquals(View.GONE, view.findViewById(R.id.spinner_user).getVisibility());
        assertEquals("Rp 30,000", text(view, R.id.text_total_payment));
        assertEquals("Rp 23,000", text(view, R.id.text_total_bill));
        assertEquals("Rp 7,000", text(view, R.id.text_total_kembalian));
        assertEquals(Arrays.asList("QRIS|Rp 10,000", "Tunai|Rp 20,000"), rows(view, R.id.list_payment_summary));
        // Both of today's sales fold into one detail row for the date and cashier: each method and
        // amount, then the combined subtotal, discount, total, paid and change.
        assertEquals(Arrays.asList(TODAY + "|lapbayar1|Tunai|Rp 20,000|QRIS|Rp 10,000|Subtotal|Rp 25,000|Diskon|Rp 2,000"
                + "|Total|Rp 23,000|Dibayar|Rp 30,000|Kembalian|Rp 7,000"), rows(view, R.id.list_payment_details));

        select(view.findViewById(R.id.spinner_date), "Kemarin");
        view.findViewById(R.id.button_search).performClick();
        // The search answers asynchronously, so the test waits for the new total before reading
        // the summary.
        TestBackend.await(() -> text(view, R.id.text_total_payment).equals("Rp 5,000"));
        assertEquals(Arrays.asList("Debit|Rp 5,000"), rows(view, R.id.list_payment_summary));
    }

    @Test
    public void anAdminFiltersByCashierAndADateRangeFromThePicker() {
        String[] kasir = kasir(direktori, "lapbayar2"), other = kasir(direktori, "lapbayar3");
        // filter counts months from 0, so 4 means May and the range is 1 to 31 May. Only the 2 May
        // sale remains: 2 × 8000 = 16000 less 1000 is the 15000 bill, paid 20000.
        sale(kasir, "2021-05-02 09:00:00", "1000", "Roti", "8000", "2", "Tunai", "20000");
        sale(kasir, "2021-06-15 09:00:00", "0", "Roti", "8000", "1", "Tunai", "8000"); // after the range
        sale(other, "2021-05-03 09:00:00", "0", "Susu", "7000", "1", "Debit", "7000"); // another cashier's

        View view = open(R.id.laporan_pembayaran, "admin", admin(direktori));
        filter(view, "lapbayar2", 2021, 4, 1, 2021, 4, 31);
        assertEquals("Rp 20,000", text(view, R.id.text_total_payment));
        assertEquals("Rp 15,000", text(view, R.id.text_total_bill));
        assertEquals(Arrays.asList("Tunai|Rp 20,000"), rows(view, R.id.list_payment_summary));
    }

    @Test
    public void anEmptyPeriodClearsTheEarlierFiguresAndADownServerShowsItsMessage() {
        String[] kasir = kasir(direktori, "lapbayar5");
        sale(kasir, TODAY + " 09:00:00", "0", "Kopi", "10000", "1", "Tunai", "10000");
        View view = open(R.id.laporan_pembayaran, "kasir", kasir);
        // One summary row plus one detail row before the empty search.
        assertEquals(2, shown(view, R.id.list_payment_summary, R.id.list_payment_details));
        search(view, "Kemarin");
        assertEquals(0, shown(view, R.id.list_payment_summary, R.id.list_payment_details));
        assertEquals("Tidak ada data laporan", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals("Rp 0", text(view, R.id.text_total_payment));

        // The fourth element is stored as the store directory, so pointing it at port 1 on the
        // local host makes the report request fail and shows the connection toast.
        open(R.id.laporan_pembayaran, "kasir", new String[]{"token", "9", "x", "http://127.0.0.1:1/"});
        assertEquals("Tidak dapat terhubung ke server, silahkan coba beberapa saat lagi", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theReportExportsToAnXlsFileWithANotificationPointingAtIt() throws Exception {
        String[] kasir = kasir(direktori, "lapbayar4");
        // 4 × 3000 = 12000 less 500 is a bill of 11500; with 12000 paid, the change is 500.
        sale(kasir, TODAY + " 11:00:00", "500", "Kue", "3000", "4", "Kredit", "12000");
        View view = open(R.id.laporan_pembayaran, "kasir", kasir);

        Sheet sheet = export(view, "Laporan Pembayaran " + TODAY + " - " + TODAY + ".xls");
        // jxl cells are (column, row): column 1, rows 4 to 6 hold payment, bill and change; row 9
        // lists the method with its amount as a plain number.
        assertEquals("Rp 12,000|Rp 11,500|Rp 500", sheet.getCell(1, 4).getContents() + "|" + sheet.getCell(1, 5).getContents()
                + "|" + sheet.getCell(1, 6).getContents());
        assertEquals("Kredit|12000", sheet.getCell(0, 9).getContents() + "|" + sheet.getCell(1, 9).getContents());
        assertEquals("Laporan pembayaran berhasil di ekspor", notification().extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());

        // a file that can't be written: a folder already holds yesterday's file name
        String yesterday = LocalDate.now().minusDays(1).toString();
        // mkdirs must succeed for this check to mean anything: the export then finds a directory
        // at its target path and cannot write the file.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Laporan Pembayaran " + yesterday + " - " + yesterday + ".xls").mkdirs());
        select(view.findViewById(R.id.spinner_date), "Kemarin");
        // Export runs without a new search, so it uses the newly selected period and targets
        // yesterday's file name, where the folder now sits.
        view.findViewById(R.id.button_export).performClick();
        TestBackend.await(() -> "Gagal menyimpan data".equals(ShadowToast.getTextOfLatestToast()));
    }
}
