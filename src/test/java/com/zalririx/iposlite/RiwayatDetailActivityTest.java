/*
 * Drives the sale-detail screen end to end against the running backend, in two tests. The first
 * posts a sale, finds it through the history search, checks its header figures and line list, then
 * backs out of a void once and carries it out once, returning to the main screen where the sale
 * shows as Void. The second starts the screen directly with hand-built extras and checks the error
 * dialogs for a sale the server refuses and for an address nothing listens on. The helpers share
 * the application's started-activity queue and Robolectric's dialog list, so the order of their
 * calls matters.
 */
package com.zalririx.iposlite;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One sale's lines, payments and totals, opened from the history; voiding it after a confirmation. */
@RunWith(RobolectricTestRunner.class)
public class RiwayatDetailActivityTest {
    /**
     * Kept so the second test can point the store's API address somewhere unreachable.
     */
    private SharedPreferences prefs;
    private String direktori;
    private String token;

    @Before
    public void employeeLoggedIn() {
        // The direktori and token are kept so sale() can post a sale straight to the server before
        // the screen is opened.
        direktori = KategoriFragmentTest.loggedIn("admin", "admin123");
        token = KategoriFragmentTest.token();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(AppURLs.INSTANCE.getNAMA_SHARED_PREF(), 0);
    }

    /** Finds the sale in the history by its code and taps its row; returns the detail screen it opens. */
    private static RiwayatDetailActivity openFromHistory(ListView list, String kode) {
        ((SearchView) list.getRootView().findViewById(R.id.searchHistory)).setQuery(kode, true);
        // Two rows means one date header plus the single matching sale, so index 1 below is the
        // sale's own row.
        TestBackend.await(() -> list.getAdapter().getCount() == 2);
        list.getAdapter().getView(1, null, list).performClick();
        // Tapping the row only queues an intent; the detail activity is built from it by hand,
        // because Robolectric starts nothing on its own.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        RiwayatDetailActivity detail = Robolectric.buildActivity(RiwayatDetailActivity.class, started).setup().get();
        ListView lines = detail.findViewById(R.id.listDetail);
        // Six rows are the "Pesanan" header, two item lines, the "Pembayaran" header and two
        // payments, as the first test asserts.
        TestBackend.await(() -> lines.getAdapter() != null && lines.getAdapter().getCount() == 6);
        return detail;
    }

    private static String text(RiwayatDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    /** The detail list as shown, one row's texts joined by spaces. */
    private static List<String> lines(RiwayatDetailActivity detail) {
        ListView list = detail.findViewById(R.id.listDetail);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            StringBuilder shown = new StringBuilder();
            // Each row type inflates only some of these ids; a missing view is skipped, so a
            // header row yields one word and an item row yields name, quantity and price.
            for (int id : new int[]{R.id.jenisdetail, R.id.namaItemDetail, R.id.jumlahItemDetail, R.id.hargaItemDetail,
                    R.id.jenisPembayaranDetail, R.id.jumlahPembayaranDetail}) {
                TextView view = row.findViewById(id);
                if (view != null) shown.append(shown.length() > 0 ? " " : "").append(view.getText());
            }
            rows.add(shown.toString());
        }
        return rows;
    }

    @Test
    public void aSaleShowsItsLinesPaymentsAndTotalsAndVoidingItMarksItVoid() {
        // Worked figures: line subtotals 2 × 15000 = 30000 and 10000 give 40000, less the 5000
        // discount gives 35000, which the payments 30000 + 5000 also cover.
        RiwayatFragmentTest.sale(direktori, token, "DET4101", "2098-06-15 12:30:00", "5000",
                "nama_item[0]", "Kopi", "harga[0]", "15000", "jumlah[0]", "2", "subtotal[0]", "30000",
                "nama_item[1]", "Roti", "harga[1]", "10000", "jumlah[1]", "1", "subtotal[1]", "10000",
                "metode_pembayaran[0]", "Tunai", "jumlah_dibayar[0]", "30000",
                "metode_pembayaran[1]", "Debit", "jumlah_dibayar[1]", "5000");
        RiwayatDetailActivity detail = openFromHistory(RiwayatFragmentTest.openHistory(), "DET4101");

        assertEquals("Detail Riwayat Transaksi", String.valueOf(detail.getSupportActionBar().getTitle()));
        assertEquals("DET4101", text(detail, R.id.notaDetail));
        assertEquals("Admin Toko", text(detail, R.id.namaPegawaiDetail));
        // Only hours and minutes of the 12:30:00 time are shown.
        assertEquals("12:30", text(detail, R.id.jamDetail));
        // The header totals use comma grouping ("40,000"), while the rows in the list use dot
        // grouping ("30.000").
        assertEquals("40,000", text(detail, R.id.subtotalDetailRiwayat));
        assertEquals("5,000", text(detail, R.id.diskonDetailRiwayat));
        assertEquals("35,000", text(detail, R.id.totalDetailRiwayat));
        assertEquals("[Pesanan, Kopi 2 30.000, Roti 1 10.000, Pembayaran, Tunai 30.000, Debit 5.000]", lines(detail).toString());

        // voiding asks first; "Batal" leaves the sale as it is
        Button batalkan = detail.findViewById(R.id.batalkanTransaksiDetail);
        batalkan.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Apakah anda yakin untuk membatalkan Transaksi ?", LoginTokoActivityTest.message(confirm));
        // The negative button is "Batal"; the sale must stay as it is and no screen may start.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(confirm.isShowing());
        // Also empties the queue, so the intent checked after the confirmed void is the one it
        // started.
        assertFalse(startedMain());

        batalkan.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The void request goes to the server; the screen only moves on once the answer arrives,
        // so the test waits for the queued intent.
        TestBackend.await(() -> shadowOf(detail).peekNextStartedActivity() != null);
        assertEquals("Transaksi Berhasil Dibatalkan", ShadowToast.getTextOfLatestToast());
        Intent back = shadowOf(detail).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());

        // the history it returns to shows the sale as Void, and its detail no longer offers to void it
        MainActivity main = Robolectric.buildActivity(MainActivity.class, back).setup().visible().get();
        // A fresh main screen is built from the returned intent, and its history loads again from
        // the server.
        ListView list = main.findViewById(R.id.listHistory);
        TestBackend.await(() -> list.getAdapter().getCount() > 0);
        // The search left in place by openFromHistory narrows the list to this sale, which gives
        // the two-row list asserted next.
        RiwayatDetailActivity voided = openFromHistory(list, "DET4101");
        assertEquals("[# 1, DET4101 Void]", RiwayatFragmentTest.rows(list).toString());
        // A sale already voided keeps its void button disabled.
        assertFalse(voided.findViewById(R.id.batalkanTransaksiDetail).isEnabled());
    }

    @Test
    public void aRefusedVoidAndAnUnreachableServerShowTheirDialogs() {
        // The activity is launched directly instead of through the history, so the id can be one
        // the server has not issued.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RiwayatDetailActivity.class);
        String[] extras = {"id_transaksi", "999999", "kode_transaksi", "DET4102", "subtotal", "10000", "waktu_transaksi", "Jun 15, 2098",
                "waktu_noformat", "2098-06-15 12:30:00", "jam", "12:30", "nama_pegawai", "Admin Toko", "diskon", "0", "status", "Sukses",
                "nama_toko", "Toko", "no_telp", "0", "email", "toko@example.com"};
        // The array holds key, value pairs, so the index steps by two.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);

        // a sale the server does not know: loading its lines fails, and voiding it is refused
        RiwayatDetailActivity detail = Robolectric.buildActivity(RiwayatDetailActivity.class, intent).setup().get();
        TestBackend.await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Gagal memuat data. Silahkan coba beberapa saat lagi ", LoginTokoActivityTest.message(ShadowDialog.getLatestDialog()));
        voidConfirmed(detail);
        // Three dialogs are shown: the load failure, the void confirmation and then the refusal.
        TestBackend.await(() -> ShadowDialog.getShownDialogs().size() == 3);
        assertEquals("Error", LoginTokoActivityTest.message(ShadowDialog.getLatestDialog()));
        assertFalse(startedMain());

        // with the server down, loading the sale and voiding it both say so
        prefs.edit().putString(AppURLs.INSTANCE.getDIREKTORI_TOKO(), "http://127.0.0.1:1/iposlite/index.php/api/").commit();
        // Clears the dialogs shown so far, so the count of three below counts only this screen's
        // dialogs.
        ShadowDialog.reset();
        RiwayatDetailActivity offline = Robolectric.buildActivity(RiwayatDetailActivity.class, intent).setup().get();
        TestBackend.await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Gagal memuat data. Silahkan coba beberapa saat lagi ", LoginTokoActivityTest.message(ShadowDialog.getLatestDialog()));
        // The load error is dismissed before the void button is used on this screen.
        ShadowDialog.getLatestDialog().dismiss();
        voidConfirmed(offline);
        // With no server answering, the void shows the same load-failure text as the first load.
        TestBackend.await(() -> ShadowDialog.getShownDialogs().size() == 3);
        assertEquals("Gagal memuat data. Silahkan coba beberapa saat lagi ", LoginTokoActivityTest.message(ShadowDialog.getLatestDialog()));
    }

    /** Whether any screen started so far (since the last call) is the main screen. */
    private static boolean startedMain() {
        boolean main = false;
        // Keeps reading until the queue is empty, even after a match, so no intent is left over
        // for a later check.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            main |= i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName());
        return main;
    }

    /**
     * Confirms without waiting for the server's answer; each caller waits with TestBackend.await
     * for the dialog it expects.
     */
    private static void voidConfirmed(RiwayatDetailActivity detail) {
        detail.findViewById(R.id.batalkanTransaksiDetail).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
