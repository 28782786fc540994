/*
 * Tests printer setup and printing against simulated printers, StarTcpPrinter and
 * BluetoothPrinter, whose received output the tests read through text(). Before each test the
 * coarse-location permission is granted, DeviceList's shared socket is cleared and the preferences
 * are filled as for a logged-in admin of the test backend. Setup goes through
 * PrinterSearchActivity's chooser and dialog fragments, and the saved choice is checked on the
 * printer screen, while some tests write the settings directly with PrinterSetting or
 * PrinterMiniSetting instead. Printing is checked by awaiting text on the simulated printer, since
 * output arrives asynchronously.
 */
package com.zalririx.iposlite;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Printer setup (Star, plain Bluetooth, ePOS2) and printing on the saved printer. */
@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
    /**
     * The store directory of the backend started before each test.
     */
    private String direktori;

    @Before
    public void loggedIn() {
        direktori = TestBackend.start();
        // The permission is granted before any screen asks for it.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // Clearing DeviceList's shared socket keeps a connection from one test from carrying over
        // into the next.
        DeviceList.Companion.setSocket(null);
        // admin is called here and again below, where element 0 of its result is stored as the
        // token.
        ReportSalesFragmentTest.admin(direktori);
        RuntimeEnvironment.getApplication().getSharedPreferences(AppURLs.INSTANCE.getNAMA_SHARED_PREF(), 0).edit()
                .putBoolean(AppURLs.INSTANCE.getSTATUS_LOGIN_TOKO(), true)
                .putBoolean(AppURLs.INSTANCE.getSTATUS_LOGIN_PEGAWAI(), true)
                .putString(AppURLs.INSTANCE.getDIREKTORI_TOKO(), direktori)
                .putString(AppURLs.INSTANCE.getID_TOKO(), "1")
                .putString(AppURLs.INSTANCE.getTOKEN_PEGAWAI(), ReportSalesFragmentTest.admin(direktori)[0])
                .putString(AppURLs.INSTANCE.getID_PEGAWAI(), "1")
                .putString(AppURLs.INSTANCE.getNAMA_PEGAWAI(), "Admin Toko")
                .putString(AppURLs.INSTANCE.getPREVILLAGE_PEGAWAI(), "admin").commit();
    }

    @Test
    public void aStarPrinterIsSavedByHandAndPrintsTheTestPage() throws Exception {
        // try-with-resources closes the simulated printer at the end, even when an assertion
        // fails.
        try (StarTcpPrinter printer = new StarTcpPrinter()) {
            org.robolectric.android.controller.ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = app.get();
            View screen = printerScreen(main);
            FragmentActivity search = search(main, screen, 0);
            // The manual path then asks, in order, for port name, port settings, model and drawer
            // option, and the search screen finishes after the last dialog.
            item(ShadowAlertDialog.getLatestAlertDialog(), 1); // Manual
            type(search, "PortNameInputDialog", "TCP:127.0.0.1");
            type(search, "PortSettingsInputDialog", printer.portSettings());
            item(dialog(search, "ModelSelectDialog1"), 3); // TSP650II
            item(dialog(search, "DrawerOpenSelectDialog"), 0);
            assertTrue(search.isFinishing());

            // Pausing and resuming the main activity makes the open printer screen reload the
            // settings just saved.
            app.pause().resume(); // back from the search, the open screen shows the printer just saved
            assertEquals("TSP650II|TCP:127.0.0.1", text(screen, R.id.printerNameSave) + "|" + text(screen, R.id.printerPortSave));
            screen.findViewById(R.id.testPrinter).performClick();
            // The paper-size dialog belongs to the printer fragment's child manager, not the
            // activity's, and a size must be picked before the test page prints.
            item(dialog(main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getChildFragmentManager(),
                    "PrinterPaperSizeSelectDialog"), 1);
            TestBackend.await(() -> printer.text().contains("TEST PRINT STAR"));
        }
    }

    @Test
    public void aBluetoothPrinterIsPickedFromThePairedDevicesAndPrintsTheReceiptAfterPayment() throws Exception {
        // This printer is created before DeviceList opens, and the test then taps list position 0
        // to pick it.
        BluetoothPrinter printer = new BluetoothPrinter("MTP-II", "00:11:22:33:44:55");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentActivity search = search(main, printerScreen(main), 1);
        Activity devices = Robolectric.buildActivity(DeviceList.class, shadowOf(search).getNextStartedActivity()).setup().get();
        // DeviceList's list has no id here, so it is taken as the first child of the content view.
        ListView list = (ListView) ((android.view.ViewGroup) devices.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(devices.isFinishing());
        // Robolectric does not deliver activity results by itself, so the search screen is handed
        // RESULT_OK for the intent it started for a result.
        shadowOf(search).receiveResult(shadowOf(search).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(search.isFinishing());
        View screen = printerScreen(main);
        assertEquals("MTP-II|00:11:22:33:44:55", text(screen, R.id.printerNameSave) + "|" + text(screen, R.id.printerPortSave));

        // The receipt printed after payment must include the change and the line "2 x 15.000".
        PembayaranSuksesActivity done = paidInCash("Bolu" + System.nanoTime());
        done.findViewById(R.id.btnPrint).performClick();
        TestBackend.await(() -> printer.text().contains("Kembalian"));
        assertTrue(printer.text().contains("2 x 15.000"));
    }

    @Test
    public void anEpsonPrinterIsFoundByDiscoveryAndReprintsASaleFromHistory() throws Exception {
        BluetoothPrinter printer = new BluetoothPrinter("TM-m30", "00:11:22:33:44:66");
        String item = "Kopi" + System.nanoTime();
        // The past sale is posted straight to the backend, so history has an entry to reprint.
        ReportSalesFragmentTest.sale(ReportSalesFragmentTest.admin(direktori), "2021-05-06 07:08:09", "0", item, "12000", "1", "Tunai", "12000");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentActivity search = search(main, printerScreen(main), 1);
        ListView epson = search.findViewById(R.id.listDeviceEpson);
        // Discovery fills the list asynchronously; once it holds exactly one device, tapping it
        // saves that printer with a BT: port and closes the search.
        TestBackend.await(() -> epson.getAdapter().getCount() == 1);
        epson.performItemClick(epson.getAdapter().getView(0, null, epson), 0, 0);
        assertTrue(search.isFinishing());
        View screen = printerScreen(main);
        assertEquals("TM-m30|BT:00:11:22:33:44:66", text(screen, R.id.printerNameSave) + "|" + text(screen, R.id.printerPortSave));

        // historyDetail searches for the sale by this code string.
        RiwayatDetailActivity detail = historyDetail(main, "001202105060708091");
        detail.findViewById(R.id.cetakStrukDetail).performClick();
        TestBackend.await(() -> printer.text().contains(item));
    }

    @Test
    public void aStarGraphicPrinterReprintsASaleWhoseItemNameNearlyFillsALine() throws Exception {
        // Ten of an item with a long name at 15.000 each, sold in one sale.
        ReportSalesFragmentTest.sale(ReportSalesFragmentTest.admin(direktori), "2021-05-07 08:09:10", "0",
                "Nasi Goreng Kampung Spesial Telur Dua", "15000", "10", "Tunai", "150000");
        try (StarTcpPrinter star = new StarTcpPrinter()) {
            // Written directly with StarGraphic emulation, the output is not checked as text, so
            // the test waits only for any data to arrive.
            new com.zalririx.iposlite.printer.PrinterSetting(RuntimeEnvironment.getApplication()).write("TSP650II", "TCP:127.0.0.1", "",
                    star.portSettings(), com.starmicronics.starioextension.StarIoExt.Emulation.StarGraphic, true);
            RiwayatDetailActivity detail = historyDetail(Robolectric.buildActivity(MainActivity.class).setup().get(), "001202105070809101");
            detail.findViewById(R.id.cetakStrukDetail).performClick();
            item(dialog(detail, "PrinterPaperSizeSelectDialog"), 1); // 3 inch: 37 characters and "(x10)" take two lines
            TestBackend.await(() -> star.received.size() > 0);
        }
    }

    @Test
    public void withoutAPrinterOrWithBluetoothOffEachPrintButtonSaysSo() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no printer saved, the test button and the receipt's print button show different
        // messages, and only the receipt's offers to open the settings.
        printerScreen(main).findViewById(R.id.testPrinter).performClick();
        assertEquals("Tidak ada printer yang terhubung", message());
        PembayaranSuksesActivity done = paidInCash("Teh" + System.nanoTime());
        done.findViewById(R.id.btnPrint).performClick();
        assertEquals("Tidak ada printer yang terhubung, pilih sekarang?", message());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(started(done, PrinterSettingActivity.class));

        // A Bluetooth printer is now saved, but with the adapter switched off both the receipt and
        // the report print buttons stop at the message asking to turn Bluetooth on.
        new BluetoothPrinter("MTP-II", "00:11:22:33:44:77");
        new PrinterMiniSetting(RuntimeEnvironment.getApplication()).write("MTP-II", "00:11:22:33:44:77", 0);
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        done.findViewById(R.id.btnPrint).performClick();
        assertEquals("Hidupkan bluetooth anda terlebih dahulu", message());
        View report = ReportSalesFragmentTest.open(R.id.laporan_transaksi, "admin", ReportSalesFragmentTest.admin(direktori));
        report.findViewById(R.id.button_print_report).performClick();
        assertEquals("Hidupkan bluetooth anda terlebih dahulu", message());
    }

    @Test
    public void bothReportsPrint() throws Exception {
        // The sale is paid with 15.000 by QRIS for 3 x 4.000 = 12.000, which the payment report
        // totals below.
        String[] kasir = ReportSalesFragmentTest.kasir(direktori, "cetak" + System.nanoTime());
        ReportSalesFragmentTest.sale(kasir, ReportSalesFragmentTest.TODAY + " 09:00:00", "0", "Donat", "4000", "3", "QRIS", "15000");
        BluetoothPrinter printer = new BluetoothPrinter("MTP-II", "00:11:22:33:44:88");
        new PrinterMiniSetting(RuntimeEnvironment.getApplication()).write("MTP-II", "00:11:22:33:44:88", 0);
        View sales = ReportSalesFragmentTest.open(R.id.laporan_transaksi, "kasir", kasir);
        sales.findViewById(R.id.button_print_report).performClick();
        TestBackend.await(() -> printer.text().contains("Donat"));
        View payments = ReportSalesFragmentTest.open(R.id.laporan_pembayaran, "kasir", kasir);
        payments.findViewById(R.id.button_print_report).performClick();
        TestBackend.await(() -> printer.text().contains("Total Kembalian"));
        // (?s) lets .* span line breaks, so the regex checks that the report title comes before
        // the payment total.
        assertTrue(printer.text().matches("(?s).*Laporan Pembayaran.*Total Pembayaran +Rp 15,000.*"));

        // A Star printer is then saved over the Bluetooth one, and printing the same report now
        // asks for a paper size first.
        try (StarTcpPrinter star = new StarTcpPrinter()) {
            new com.zalririx.iposlite.printer.PrinterSetting(RuntimeEnvironment.getApplication()).write("TSP650II", "TCP:127.0.0.1", "",
                    star.portSettings(), com.starmicronics.starioextension.StarIoExt.Emulation.StarLine, true);
            payments.findViewById(R.id.button_print_report).performClick();
            android.support.v4.app.Fragment fragment = ((FragmentActivity) payments.getContext()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
            item(dialog(fragment.getChildFragmentManager(), "PrinterPaperSizeSelectDialog"), 1);
            TestBackend.await(() -> star.text().contains("Total Kembalian"));
            assertTrue(star.text().matches("(?s).*Total Pembayaran +Rp 15,000.*"));
        }
    }

    /** Whether the activity has started that screen (among other intents, e.g. permission requests). */
    private static boolean started(Activity activity, Class<?> screen) {
        ShadowLooper.idleMainLooper();
        // Each intent read is consumed, so a later call does not see intents that an earlier one
        // has already passed over; intents without a component are skipped.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) return true;
        }
        return false;
    }

    private static String message() {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Framework AlertDialogs expose their message through their shadow, while other dialogs
        // are read from the android.R.id.message view.
        return String.valueOf(dialog instanceof android.app.AlertDialog ? shadowOf((android.app.AlertDialog) dialog).getMessage()
                : ((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    /** A cart of 2 x item at 15.000, paid in cash with the exact amount; returns the success screen. */
    private PembayaranSuksesActivity paidInCash(String item) {
        TransaksiDBHelper db = new TransaksiDBHelper(RuntimeEnvironment.getApplication());
        // Only Tunai is seeded here, and the first bound method button is the one tapped.
        db.simpanMetodePembayaranOffline("Tunai");
        db.insertTransaksi(new com.zalririx.iposlite.model.RiwayatDetailModel(null, null, "i" + item, item, "15000", 2, 30000, null, null, null));
        DetailTransaksiActivity detail = Robolectric.buildActivity(DetailTransaksiActivity.class).setup().get();
        detail.findViewById(R.id.tombolBayar).performClick();
        PembayaranActivity pay = Robolectric.buildActivity(PembayaranActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        android.support.v7.widget.RecyclerView methods = pay.findViewById(R.id.ListMetodepembayaran);
        ShadowLooper.idleMainLooper();
        methods.getChildAt(0).findViewById(R.id.MetodePembayaranList).performClick();
        pay = Robolectric.buildActivity(PembayaranActivity.class, shadowOf(pay).getNextStartedActivity()).setup().get();
        pay.findViewById(R.id.nominalUangPas).performClick();
        // As in PenjualanTest.pay, the helper waits for the count from KodeTransaksi to rise by
        // one before opening the success screen.
        int before = db.KodeTransaksi();
        pay.findViewById(R.id.tombolBayar).performClick();
        Intent sukses = shadowOf(pay).getNextStartedActivity();
        TestBackend.await(() -> db.KodeTransaksi() == before + 1);
        return Robolectric.buildActivity(PembayaranSuksesActivity.class, sukses).setup().get();
    }

    /** Opens history from the drawer, searches the sale's code once the full list is in and opens its detail, with its lines loaded. */
    private static RiwayatDetailActivity historyDetail(MainActivity main, String kode) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.riwayat));
        ShadowLooper.idleMainLooper();
        ListView history = main.findViewById(R.id.listHistory);
        // the full list loads first, so its answer can't land after the search's and replace it
        TestBackend.await(() -> history.getAdapter() != null && history.getAdapter().getCount() > 0);
        ((android.widget.SearchView) main.findViewById(R.id.searchHistory)).setQuery(kode, true);
        // The search is treated as done when the adapter holds two entries, and the entry at
        // position 1 is the one opened.
        TestBackend.await(() -> history.getAdapter() != null && history.getAdapter().getCount() == 2);
        history.getAdapter().getView(1, null, history).performClick();
        RiwayatDetailActivity detail = Robolectric.buildActivity(RiwayatDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView lines = detail.findViewById(R.id.listDetail);
        // Waiting for the detail lines makes sure the reprint has items to print.
        TestBackend.await(() -> lines.getAdapter() != null && lines.getAdapter().getCount() > 0);
        return detail;
    }

    /** Opens the printer screen from the drawer; returns its view. */
    static View printerScreen(MainActivity main) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.printer));
        ShadowLooper.idleMainLooper();
        // Returns the view of whatever fragment now fills content_frame.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    /** Taps "search printer" on the printer screen, starts the search screen and picks a printer type. */
    static FragmentActivity search(Activity from, View screen, int type) {
        screen.findViewById(R.id.searchPrinter).performClick();
        Intent started = shadowOf(from).getNextStartedActivity();
        FragmentActivity search = Robolectric.buildActivity(PrinterSearchActivity.class, started).setup().get();
        // type is the chooser's list position: the tests use 0 for the manual Star path and 1 for
        // the Bluetooth and discovery path.
        item(ShadowAlertDialog.getLatestAlertDialog(), type);
        return search;
    }

    static Dialog dialog(FragmentActivity activity, String tag) {
        return dialog(activity.getSupportFragmentManager(), tag);
    }

    static Dialog dialog(android.support.v4.app.FragmentManager fragments, String tag) {
        // Idling and executing pending transactions attach a just-shown DialogFragment before it
        // is looked up by tag.
        ShadowLooper.idleMainLooper();
        fragments.executePendingTransactions();
        return ((DialogFragment) fragments.findFragmentByTag(tag)).getDialog();
    }

    /** Taps the item at position of a list dialog (framework or support). */
    static void item(Dialog dialog, int position) {
        // Dialogs may be framework or support AlertDialogs, and each is cast to its own type to
        // reach getListView.
        ListView list = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getListView()
                : ((android.support.v7.app.AlertDialog) dialog).getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Types into a text-input dialog fragment and taps OK. */
    static void type(FragmentActivity activity, String tag, String text) {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) dialog(activity, tag);
        // The input has no known id, so it is found by walking the dialog's view tree.
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        input.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first and returns the first view of that type, or null when there is
        // none.
        if (type.isInstance(view)) return (T) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String text(View view, int id) {
        // Reads the TextView with that id inside the view as a String.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
