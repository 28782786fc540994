package com.zalririx.iposlite;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;

import com.zalririx.iposlite.model.RiwayatModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The history list from the drawer, paged and grouped by date, refresh, all / void filter, search by code. */
@RunWith(RobolectricTestRunner.class)
public class RiwayatFragmentTest {
    private SharedPreferences prefs;
    private String direktori;
    private String token;

    @Before
    public void employeeLoggedIn() {
        direktori = KategoriFragmentTest.loggedIn("admin", "admin123");
        token = KategoriFragmentTest.token();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(AppURLs.INSTANCE.getNAMA_SHARED_PREF(), 0);
    }

    /** Saves a sale at the server with the fields PembayaranActivity sends, plus line / payment rows; returns its id_transaksi. */
    static String sale(String direktori, String token, String kode, String waktu, String diskon, String... linesAndPayments) {
        String[] form = new String[10 + linesAndPayments.length];
        String[] head = {"token", token, "waktu_transaksi", waktu, "nama_pegawai", "Admin Toko", "diskon", diskon, "kode_transaksi", kode};
        System.arraycopy(head, 0, form, 0, head.length);
        System.arraycopy(linesAndPayments, 0, form, head.length, linesAndPayments.length);
        return TestBackend.post(direktori, "transaksi", null, form).replaceAll(".*\"id_transaksi\":\"?([0-9]+).*", "$1");
    }

    /** Opens the history from the drawer, as the user does, and waits for its first page. */
    static ListView openHistory() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.riwayat));
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(R.id.listHistory);
        TestBackend.await(() -> list.getCount() > 0);
        return list;
    }

    /** The list as shown: "# date count" for a header, else "code status". */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            RiwayatModel m = (RiwayatModel) list.getAdapter().getItem(i);
            rows.add(m.isSectionHeader() ? "# " + m.getJumlahtransaksi() : m.getKode_transaksi() + " " + m.getStatus_transaksi());
        }
        return rows;
    }

    @Test
    public void historyPagesByDateRefreshesFiltersVoidAndSearchesByCode() {
        for (int i = 0; i < 11; i++) sale(direktori, token, "HIS" + (20 + i), "2099-12-31 10:" + (20 + i) + ":00", "0",
                "nama_item[0]", "Kopi", "harga[0]", "15000", "jumlah[0]", "1", "subtotal[0]", "15000");
        String older = sale(direktori, token, "HIS10", "2099-12-30 09:00:00", "2000",
                "nama_item[0]", "Teh", "harga[0]", "5000", "jumlah[0]", "2", "subtotal[0]", "10000");
        TestBackend.post(direktori, "edittransaksi", null, "token", token, "id_transaksi", older);

        ListView list = openHistory();
        List<String> shown = rows(list);
        assertEquals("# 11", shown.get(0));
        assertEquals("HIS30 Sukses", shown.get(1));
        assertEquals("HIS21 Sukses", shown.get(10));

        // scrolling to the end loads the next page: the rest of that day, then the older day's header
        list.setSelection(list.getCount() - 1);
        TestBackend.await(() -> rows(list).contains("HIS10 Void"));
        shown = rows(list);
        assertEquals("HIS20 Sukses", shown.get(11));
        assertEquals("# 1", shown.get(12));
        assertEquals("HIS10 Void", shown.get(13));

        // pull to refresh shows a sale made meanwhile
        sale(direktori, token, "HIS31", "2099-12-31 10:31:00", "0");
        list.setSelection(0);
        pullDown(list);
        TestBackend.await(() -> rows(list).contains("HIS31 Sukses"));
        assertEquals("# 12", rows(list).get(0));
        assertEquals("HIS31 Sukses", rows(list).get(1));

        // the void filter lists only voided sales
        ((RadioButton) list.getRootView().findViewById(R.id.voidStatus)).performClick();
        TestBackend.await(() -> rows(list).contains("HIS10 Void") && !rows(list).contains("HIS31 Sukses"));
        assertEquals("HIS10 Void", rows(list).get(1));
        for (String row : rows(list)) assertTrue(row, row.startsWith("#") || row.endsWith(" Void"));
        ((RadioButton) list.getRootView().findViewById(R.id.semuaStatus)).performClick();
        TestBackend.await(() -> rows(list).contains("HIS31 Sukses"));

        // search by code, then an emptied query brings the full list back
        SearchView search = list.getRootView().findViewById(R.id.searchHistory);
        search.setQuery("HIS25", true);
        TestBackend.await(() -> rows(list).size() == 2);
        assertEquals("[# 1, HIS25 Sukses]", rows(list).toString());
        search.setQuery("", false);
        TestBackend.await(() -> rows(list).size() > 2);
        assertEquals("[# 12, HIS31 Sukses]", rows(list).subList(0, 2).toString());
        // and scrolling pages on again from there
        ShadowLooper.idleMainLooper();
        list.setSelection(list.getCount() - 1);
        TestBackend.await(() -> rows(list).contains("HIS10 Void"));
    }

    @Test
    public void aServerThatCannotBeReachedShowsTheLoadError() {
        prefs.edit().putString(AppURLs.INSTANCE.getDIREKTORI_TOKO(), "http://127.0.0.1:1/iposlite/index.php/api/").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.riwayat));
        TestBackend.await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Gagal memuat data. Silahkan coba beberapa saat lagi ", LoginTokoActivityTest.message(ShadowDialog.getLatestDialog()));
    }

    /** Pulls the list down; Robolectric draws no frames, so the spinner's animation is ended as a drawn frame would end it. */
    private static void pullDown(ListView list) {
        ViewGroup swipe = list.getRootView().findViewById(R.id.swipeRiwayat);
        ShadowLooper.idleMainLooper();
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 400; y += 20) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 400, 0));
        for (int i = 0; i < swipe.getChildCount(); i++)
            if (swipe.getChildAt(i) != list) ReflectionHelpers.callInstanceMethod(View.class, swipe.getChildAt(i), "onAnimationEnd");
    }
}
