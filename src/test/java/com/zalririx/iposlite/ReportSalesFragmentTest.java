/*
 * Robolectric tests of the sales report screen, plus static helpers that the payment report tests
 * reuse. Seeding helpers post employees and sales to a TestBackend server, and a login helper
 * writes the preferences and opens a report through the drawer. Further helpers drive the period
 * controls, read texts from the lists and open the exported workbook. Helpers that start server
 * work wait through TestBackend.await, mostly until the loading animation is gone, before
 * returning.
 */
package com.zalririx.iposlite;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sales report and its export to .xls. */
@RunWith(RobolectricTestRunner.class)
public class ReportSalesFragmentTest {
    /**
     * ISO date (yyyy-MM-dd) taken when the class loads; it matches the date part of seeded sales
     * and the period in export file names.
     */
    static final String TODAY = LocalDate.now().toString();
    private String direktori;

    @Before
    public void server() {
        direktori = TestBackend.start();
    }

    @Test
    public void aCashierSeesTodaysOwnSalesByDefault() {
        String[] kasir = kasir(direktori, "lapjual1");
        // Kopi 2 × 10000 = 20000 and Teh 1 × 5000 give quantity 3 and subtotal 25000; less the
        // 2000 discount, the grand total is 23000.
        sale(kasir, TODAY + " 09:00:00", "2000", "Kopi", "10000", "2", "Tunai", "20000");
        sale(kasir, TODAY + " 10:00:00", "0", "Teh", "5000", "1", "Debit", "5000");

        View view = open(R.id.laporan_transaksi, "kasir", kasir);
        assertEquals(View.GONE, view.findViewById(R.id.spinner_user).getVisibility());
        assertEquals("3", text(view, R.id.text_total_qty));
        assertEquals("Rp 23,000", text(view, R.id.text_grand_total));
        assertEquals(Arrays.asList("Kopi|2|Rp 20,000", "Teh|1|Rp 5,000"), rows(view, R.id.list_sale_summary));
        // Both sales share a date and cashier, so they appear as one detail row.
        assertEquals(Arrays.asList(TODAY + "|lapjual1|Kopi|2|Rp 20,000|Teh|1|Rp 5,000|Subtotal|Rp 25,000|Diskon|Rp 2,000|Total|Rp 23,000"),
                rows(view, R.id.list_sale_details));
    }

    @Test
    public void anAdminFiltersByCashierAndADateRangeFromThePicker() {
        String[] kasir = kasir(direktori, "lapjual2"), other = kasir(direktori, "lapjual3");
        // The filter range 2021,2,1 to 2021,2,31 is March, because months count from 0. The 5 and
        // 20 March sales give quantity 3 and subtotal 24000, which the summary shows. The 1000
        // discount brings the grand total to 23000, and the two dates make two detail rows.
        sale(kasir, "2021-03-05 09:00:00", "0", "Roti", "8000", "2", "Tunai", "20000");
        sale(kasir, "2021-03-20 09:00:00", "1000", "Roti", "8000", "1", "Tunai", "10000");
        sale(kasir, "2021-04-10 09:00:00", "0", "Roti", "8000", "5", "Tunai", "40000"); // after the range
        sale(other, "2021-03-06 09:00:00", "0", "Susu", "7000", "1", "Tunai", "7000"); // another cashier's

        View view = open(R.id.laporan_transaksi, "admin", admin(direktori));
        filter(view, "lapjual2", 2021, 2, 1, 2021, 2, 31);
        assertEquals("3", text(view, R.id.text_total_qty));
        assertEquals("Rp 23,000", text(view, R.id.text_grand_total));
        assertEquals(Arrays.asList("Roti|3|Rp 24,000"), rows(view, R.id.list_sale_summary));
        assertEquals(2, rows(view, R.id.list_sale_details).size());
    }

    @Test
    public void anEmptyPeriodClearsTheEarlierFiguresAndADownServerShowsItsMessage() throws Exception {
        String[] kasir = kasir(direktori, "lapjual5");
        sale(kasir, TODAY + " 09:00:00", "0", "Kopi", "10000", "8", "Tunai", "80000");
        View view = open(R.id.laporan_transaksi, "kasir", kasir);
        // One summary row and one detail row before switching to the empty period.
        assertEquals(2, shown(view, R.id.list_sale_summary, R.id.list_sale_details));
        search(view, "Kemarin");
        assertEquals("Tidak ada data laporan", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals("0|Rp 0", text(view, R.id.text_total_qty) + "|" + text(view, R.id.text_grand_total));
        assertEquals(0, shown(view, R.id.list_sale_summary, R.id.list_sale_details));
        String yesterday = LocalDate.now().minusDays(1).toString();
        // An empty period still exports, and its workbook holds quantity 0 and Rp 0.
        Sheet sheet = export(view, "Laporan Penjualan " + yesterday + " - " + yesterday + ".xls");
        assertEquals("0|Rp 0", sheet.getCell(1, 4).getContents() + "|" + sheet.getCell(1, 5).getContents());

        // The store directory points at port 1 on the local host, so the report request fails.
        View down = open(R.id.laporan_transaksi, "kasir", new String[]{"token", "9", "x", "http://127.0.0.1:1/"});
        assertEquals("Gagal terhubung ke server, silahkan coba beberapa saat lagi", ShadowToast.getTextOfLatestToast());
        // After a failed connection the quantity field stays empty rather than showing 0.
        assertEquals("", text(down, R.id.text_total_qty));
    }

    @Test
    public void theReportExportsToAnXlsFileWithANotificationPointingAtIt() throws Exception {
        String[] kasir = kasir(direktori, "lapjual4");
        sale(kasir, TODAY + " 11:00:00", "500", "Kue", "3000", "4", "Tunai", "12000");
        View view = open(R.id.laporan_transaksi, "kasir", kasir);

        Sheet sheet = export(view, "Laporan Penjualan " + TODAY + " - " + TODAY + ".xls");
        // Row 1 names the period. Column 1, rows 4 and 5 hold quantity and grand total (12000 −
        // 500 = 11500). Item rows start at row 8, with the amount as a plain number.
        assertEquals("Laporan : " + TODAY, sheet.getCell(0, 1).getContents());
        assertEquals("4", sheet.getCell(1, 4).getContents());
        assertEquals("Rp 11,500", sheet.getCell(1, 5).getContents());
        assertEquals("Kue|4|12000", sheet.getCell(0, 8).getContents() + "|" + sheet.getCell(1, 8).getContents()
                + "|" + sheet.getCell(2, 8).getContents());
        assertEquals("Laporan penjualan berhasil di ekspor", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // a file that can't be written: a folder already holds yesterday's file name
        String yesterday = LocalDate.now().minusDays(1).toString();
        // A directory at the export's target path makes the write fail, which shows the save-error
        // toast.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Laporan Penjualan " + yesterday + " - " + yesterday + ".xls").mkdirs());
        select(view.findViewById(R.id.spinner_date), "Kemarin");
        view.findViewById(R.id.button_export).performClick();
        TestBackend.await(() -> "Gagal menyimpan data".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Clicks export, waits for the notification and opens the .xls file the report names. */
    static Sheet export(View view, String name) throws Exception {
        // The wait ends once any notification exists. The file is then read from the external
        // storage root under the name the caller predicts, sheet Ringkasan.
        view.findViewById(R.id.button_export).performClick();
        TestBackend.await(() -> notifications().size() > 0);
        assertEquals("Laporan berhasil di ekspor.", ShadowToast.getTextOfLatestToast());
        return Workbook.getWorkbook(new File(Environment.getExternalStorageDirectory(), name)).getSheet("Ringkasan");
    }

    /** The export notification, checked to sit on an existing channel and to open the folder of the file. */
    static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = notifications().get(0);
        // On Android 8 and later a notification whose channel does not exist is not shown, so the
        // channel must be registered.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        // Tapping the notification opens an intent whose data is the external storage path, the
        // folder holding the exported file.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(),
                shadowOf(notification.contentIntent).getSavedIntent().getData().toString());
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        return notification;
    }

    static List<Notification> notifications() {
        // Reads the notifications posted so far from Robolectric's shadow of the system
        // notification manager.
        ShadowNotificationManager manager = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
        return manager.getAllNotifications();
    }

    /** Picks a cashier, "Rentang tanggal" and both dates through the picker (months from 0), then searches. */
    static void filter(View view, String cashier, int y1, int m1, int d1, int y2, int m2, int d2) {
        Spinner users = view.findViewById(R.id.spinner_user);
        // The cashier list arrives from the server after the screen opens, so wait for its
        // adapter; entry 0 is the all-cashiers choice.
        TestBackend.await(() -> users.getAdapter() != null);
        assertEquals("Semua", users.getItemAtPosition(0).toString());
        select(users, cashier);
        select(view.findViewById(R.id.spinner_date), "Rentang tanggal");
        pick(view, R.id.input_start_date, y1, m1, d1);
        DatePickerDialog end = pick(view, R.id.input_end_date, y2, m2, d2);
        // the end picker allows the start date up to 31 days after it
        assertEquals(new GregorianCalendar(y1, m1, d1).getTime(), end.getMinDate().getTime());
        // GregorianCalendar is lenient, so d1 + 31 rolls over. For 2021,2,1 the max is March 32,
        // which is 1 April 2021, 31 days after the start.
        assertEquals(new GregorianCalendar(y1, m1, d1 + 31).getTime(), end.getMaxDate().getTime());
        view.findViewById(R.id.button_search).performClick();
        // The search is asynchronous; the hidden loading animation marks its answer.
        TestBackend.await(() -> view.findViewById(R.id.loading_animation).getVisibility() == View.GONE);
    }

    /** Picks a preset period and searches. */
    static void search(View view, String period) {
        select(view.findViewById(R.id.spinner_date), period);
        view.findViewById(R.id.button_search).performClick();
        TestBackend.await(() -> view.findViewById(R.id.loading_animation).getVisibility() == View.GONE);
    }

    static void select(Spinner spinner, String entry) {
        // Each matching entry is selected in turn, so the last match wins; with no match the
        // spinner keeps its selection. Idling the main looper then runs what the selection posted.
        for (int i = 0; i < spinner.getCount(); i++) if (spinner.getItemAtPosition(i).toString().equals(entry)) spinner.setSelection(i, false);
        ShadowLooper.idleMainLooper();
    }

    /** Opens a date field's picker, taps a day and OK; returns the picker. */
    static DatePickerDialog pick(View view, int field, int year, int month, int day) {
        view.findViewById(field).performClick();
        // The picker is a framework dialog fragment, so it lives in the activity's android.app
        // FragmentManager; executing pending transactions makes it findable by tag right after the
        // click.
        android.app.FragmentManager fragments = ((android.app.Activity) view.getContext()).getFragmentManager();
        fragments.executePendingTransactions();
        DatePickerDialog picker = (DatePickerDialog) fragments.findFragmentByTag("Datepickerdialog");
        // Sets the date directly instead of tapping the calendar; OK then delivers it to the
        // screen.
        picker.onDayOfMonthSelected(year, month, day);
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        ShadowLooper.idleMainLooper();
        // Fields show yyyy-MM-dd with a 1-based month: 2021, 2, 5 becomes 2021-03-05.
        assertEquals(String.format("%d-%02d-%02d", year, month + 1, day), text(view, field));
        return picker;
    }

    /** Logs the employee in (prefs as the login screens store them), opens a report through the drawer, waits for its answer. */
    static View open(int item, String previllege, String[] pegawai) {
        // Sets both login flags, the store directory from pegawai[3], store id 1, token, employee
        // id, name and privilege. commit writes synchronously, so the activity created next reads
        // them.
        RuntimeEnvironment.getApplication().getSharedPreferences(AppURLs.INSTANCE.getNAMA_SHARED_PREF(), 0).edit()
                .putBoolean(AppURLs.INSTANCE.getSTATUS_LOGIN_TOKO(), true)
                .putBoolean(AppURLs.INSTANCE.getSTATUS_LOGIN_PEGAWAI(), true)
                .putString(AppURLs.INSTANCE.getDIREKTORI_TOKO(), pegawai[3])
                .putString(AppURLs.INSTANCE.getID_TOKO(), "1")
                .putString(AppURLs.INSTANCE.getTOKEN_PEGAWAI(), pegawai[0])
                .putString(AppURLs.INSTANCE.getID_PEGAWAI(), pegawai[1])
                .putString(AppURLs.INSTANCE.getNAMA_PEGAWAI(), pegawai[2])
                .putString(AppURLs.INSTANCE.getPREVILLAGE_PEGAWAI(), previllege).commit();
        // setup runs create, start and resume. Selecting the drawer item swaps the report fragment
        // into content_frame, and idling lets that transaction and the first request start.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(item));
        ShadowLooper.idleMainLooper();
        View view = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        TestBackend.await(() -> view.findViewById(R.id.loading_animation).getVisibility() == View.GONE);
        return view;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The texts of each row a list shows, joined by "|". */
    static List<String> rows(View view, int list) {
        RecyclerView recycler = view.findViewById(list);
        // Exact width 1080 and unspecified height let the list grow to fit, so the layout pass
        // binds a child for each row instead of only those a fixed height would show.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        recycler.layout(0, 0, 1080, recycler.getMeasuredHeight());
        List<String> out = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) out.add(texts(recycler.getChildAt(i)));
        return out;
    }

    /** How many rows the lists show as the screen last laid them out (no layout pass of its own, unlike rows). */
    static int shown(View view, int... lists) {
        int n = 0;
        // Counts children without a new layout pass, so an emptied list reads 0 only if the screen
        // itself cleared it.
        for (int list : lists) n += ((RecyclerView) view.findViewById(list)).getChildCount();
        return n;
    }

    private static String texts(View view) {
        // A TextView, buttons included, gives its text. A group joins its descendants' non-empty
        // texts with |, depth first, so empty labels add no separator; any other view gives an
        // empty string.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) out.append(out.length() > 0 ? "|" : "").append(text);
        }
        return out.toString();
    }

    /** A new cashier of store 1, added and logged in at the server: {token, id_pegawai, nama, direktori}. */
    static String[] kasir(String direktori, String name) {
        // The admin's token authorises adding the cashier; the name also serves as username, with
        // password rahasia.
        String[] admin = admin(direktori);
        TestBackend.post(direktori, "tambahdelpegawai", admin[0], "nama_pegawai", name, "previllege", "kasir",
                "username", name, "password", "rahasia");
        String login = TestBackend.post(direktori, "loginpegawai", null, "username", name, "password", "rahasia");
        // Logging in as the new cashier supplies its own token and id for later sales and for
        // open.
        return new String[]{field(login, "token"), field(login, "id_pegawai"), name, direktori};
    }

    static String[] admin(String direktori) {
        // The id 1 and the name Admin Toko are fixed here, not read from the login answer.
        String login = TestBackend.post(direktori, "loginpegawai", null, "username", "admin", "password", "admin123");
        return new String[]{field(login, "token"), "1", "Admin Toko", direktori};
    }

    /** A sale of one item line paid by one method, saved at the server with the employee's token. */
    static void sale(String[] kasir, String waktu, String diskon, String item, String harga, String jumlah, String metode, String dibayar) {
        // The token travels as a form field, with null as the third argument. The transaction code
        // joins 001, the digits of waktu and the employee id: 2021-03-05 09:00:00 with id 7 gives
        // 001202103050900007. subtotal[0] is harga × jumlah, e.g. 8000 × 2 = 16000; non-numeric
        // values throw NumberFormatException.
        TestBackend.post(kasir[3], "transaksi", null, "token", kasir[0], "waktu_transaksi", waktu, "nama_pegawai", kasir[2],
                "diskon", diskon, "kode_transaksi", "001" + waktu.replaceAll("\\D", "") + kasir[1], "direktori_toko", kasir[3],
                "nama_item[0]", item, "harga[0]", harga, "jumlah[0]", jumlah,
                "subtotal[0]", String.valueOf(Long.parseLong(harga) * Long.parseLong(jumlah)),
                "metode_pembayaran[0]", metode, "jumlah_dibayar[0]", dibayar);
    }

    private static String field(String json, String name) {
        // The greedy leading .* makes the last occurrence of the key win. The value runs up to a
        // quote, comma or brace, and optional quotes let numbers match:
        // {"token":"ab","id_pegawai":7} gives 7 for id_pegawai. Without the key the whole text
        // comes back unchanged.
        return json.replaceAll(".*\"" + name + "\":\"?([^\",}]*)\"?.*", "$1");
    }
}
