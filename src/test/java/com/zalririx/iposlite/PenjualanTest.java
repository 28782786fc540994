/*
 * Exercises a sale across the catalogue tabs, cart review, payment and success screens, against a
 * local test backend and the on-device TransaksiDBHelper database. Before each test the shared
 * preferences are filled as if an admin were logged in, using a token taken from a real
 * loginpegawai call, and u gives every item name and e-mail address a unique nanoTime suffix. Most
 * tests seed the local cart and payment methods directly, then walk from screen to screen, with
 * Robolectric building each screen from the intent that the previous one started. Outcomes are
 * read from the local database, from the server's search and detail endpoints, and from the mail
 * log the backend writes.
 */
package com.zalririx.iposlite;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.zalririx.iposlite.model.RiwayatDetailModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A sale from the drawer's Transaksi section to the success screen and its e-mailed receipt. */
@RunWith(RobolectricTestRunner.class)
public class PenjualanTest {
    /** A store directory where nothing listens: the server is down. */
    private static final String DOWN = "http://127.0.0.1:1/iposlite/index.php/api/";
    /**
     * direktori is the backend's store directory, token the admin session and u the per-test
     * suffix; loggedIn sets all three before each test.
     */
    private String direktori, token, u;
    private SharedPreferences prefs;
    private TransaksiDBHelper db;

    @Before
    public void loggedIn() {
        direktori = TestBackend.start();
        // The token is cut out of the raw login JSON by a regex that captures the quoted value
        // after "token"; if there is no match, replaceAll returns the whole response unchanged.
        token = TestBackend.post(direktori, "loginpegawai", null, "username", "admin", "password", "admin123", "id_toko", "1")
                .replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
        u = String.valueOf(System.nanoTime());
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(AppURLs.INSTANCE.getNAMA_SHARED_PREF(), 0);
        // The screens read the store, its directory and the logged-in employee from these keys,
        // and commit writes them synchronously so that activities built right afterwards see them.
        prefs.edit().putBoolean(AppURLs.INSTANCE.getSTATUS_LOGIN_PEGAWAI(), true)
                .putString(AppURLs.INSTANCE.getDIREKTORI_TOKO(), direktori).putString(AppURLs.INSTANCE.getID_TOKO(), "1")
                .putString(AppURLs.INSTANCE.getNAMA_TOKO(), "Toko Contoh").putString(AppURLs.INSTANCE.getEMAIL_TOKO(), "toko@example.com")
                .putString(AppURLs.INSTANCE.getTELPON_TOKO(), "081234567890").putString(AppURLs.INSTANCE.getTOKEN_PEGAWAI(), token)
                .putString(AppURLs.INSTANCE.getNAMA_PEGAWAI(), "Admin Toko").putString(AppURLs.INSTANCE.getID_PEGAWAI(), "1").commit();
        // A single helper is used both to seed the cart and to check the results.
        db = new TransaksiDBHelper(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aCartIsBuiltFromTheCatalogueTabsReviewedTrimmedAndDiscounted() {
        // The category and both items are created through the backend, and their ids are then
        // looked up by name from the list endpoints.
        String kategori = "Kue" + u;
        TestBackend.post(direktori, "tambahdelkategori", token, "nama_kategori", kategori);
        String idKategori = idOf(TestBackend.post(direktori, "listkategori", token), "nama_kategori", kategori, "id_kategori");
        TestBackend.post(direktori, "tambahdelitem", token, "nama_item", "Bolu" + u, "id_kategori", idKategori, "harga", "15000");
        TestBackend.post(direktori, "tambahdelitem", token, "nama_item", "Teh" + u, "id_kategori", idKategori, "harga", "5000");
        String idTeh = idOf(TestBackend.post(direktori, "listitem", token), "nama_item", "Teh" + u, "id_item");
        // Only Teh is marked as a favourite, so it appears on the Favorit tab, while Bolu appears
        // only in its category tab.
        TestBackend.post(direktori, "edititem", token, "id_item", idTeh, "status_favorit", "fav");

        // the section refreshes the offline catalogue and builds its tabs again from it
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = openTransaksi(main);
        // The tabs are rebuilt asynchronously after the catalogue refresh, so the test waits for
        // both titles before checking that Favorit comes first.
        TestBackend.await(() -> titles(pager).containsAll(Arrays.asList("★  Favorit", kategori)));
        assertEquals("★  Favorit", String.valueOf(pager.getAdapter().getPageTitle(0)));

        ListView kue = page(main, kategori);
        // Three taps add three Bolu and one minus tap removes one, leaving a quantity of 2.
        for (int i = 0; i < 3; i++) row(kue, "Bolu" + u).performClick();
        row(kue, "Bolu" + u).findViewById(R.id.tombolMinus).performClick();
        assertEquals("2", text(row(kue, "Bolu" + u), R.id.jumlahPesanan));
        ListView favorit = page(main, "★  Favorit");
        row(favorit, "Teh" + u).performClick();
        ((View) favorit.getParent().getParent()).findViewById(R.id.lihatTransaksi).performClick();

        // review: remove the tea, then 10 % off the rest
        DetailTransaksiActivity detail = Robolectric.buildActivity(DetailTransaksiActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The subtotal is 2 x 15.000 + 1 x 5.000 = 35.000, shown with dot thousands separators.
        assertEquals("35.000", text(detail, R.id.subtotal));
        // Tapping a cart row asks whether to cancel that item; after confirmation the detail
        // screen starts itself again, so a new one is built from the started intent.
        row(detail.findViewById(R.id.listviewItemTransaksi), "Teh" + u).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Teh" + u + " berhasil dibatalkan", ShadowToast.getTextOfLatestToast());
        detail = Robolectric.buildActivity(DetailTransaksiActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        // Without Teh the total is 2 x 15.000 = 30.000.
        assertEquals("30.000", text(detail, R.id.totalHarga));
        detail.findViewById(R.id.buttonTambahDiskon).performClick();
        Dialog diskon = ShadowDialog.getLatestDialog();
        ((Spinner) diskon.findViewById(R.id.jenisDiskon)).setSelection(1);
        ((EditText) diskon.findViewById(R.id.inputTambahDiskon)).setText("10");
        diskon.findViewById(R.id.simpanDiskon).performClick();
        assertEquals("3.000", text(detail, R.id.besardiskon));
        assertEquals("27.000", text(detail, R.id.totalHarga));

        detail.findViewById(R.id.tombolBayar).performClick();
        assertEquals(PembayaranActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        // The discounted total is stored in the preferences, where the payment screen reads it.
        assertEquals("27.000", prefs.getString(AppURLs.INSTANCE.getTOTAL_HARGA(), null));
    }

    @Test
    public void paymentsByTwoMethodsCompleteTheSaleAtTheServerAndLocallyAndShowTheChange() throws Exception {
        // Debit is chosen first and given 20.000 typed by hand; choosing Tunai then restarts the
        // screen with cash selected.
        PembayaranActivity pay = choose(toPayment(), "Debit");
        ((EditText) pay.findViewById(R.id.inputNominalLain)).setText("20000");
        pay.findViewById(R.id.nominalLain).performClick();
        pay = choose(pay, "Tunai");
        // With 35.000 due and 20.000 already paid, cash offers 40.000 as its second amount, and
        // tapping it records that sum.
        assertEquals("40.000", text(pay, R.id.nominalDua));
        pay.findViewById(R.id.nominalDua).performClick();
        // Both payments sit in the local table: 20.000 + 40.000 = 60.000.
        assertEquals(60000, db.totalDibayar());
        PembayaranSuksesActivity done = pay(pay);

        // The sale's code is read from the preferences, and it keys both the local rows and the
        // server lookup below.
        String kode = prefs.getString(AppURLs.INSTANCE.getKODE_TRANSAKSI(), null);
        // Nothing is left waiting to be resent, while the two cart lines and the two payments are
        // still stored locally under the code.
        assertEquals(0, db.cekJumlahTransaksiGagal());
        assertEquals(2, db.allDetTransaksiGagal(kode).size());
        assertEquals(2, db.allMetodePembayaranGagal(kode).size());
        JSONObject sale = saleAtServer(kode);
        assertEquals("Bolu" + u, sale.getJSONArray("pesanan").getJSONObject(0).getString("nama_item"));
        assertEquals(2, sale.getJSONArray("pesanan").getJSONObject(0).getInt("jumlah"));
        assertEquals(2, sale.getJSONArray("pembayaran").length());
        // The change is 60.000 - 35.000 = 25.000.
        assertEquals("25.000", text(done, R.id.nominalKembalian));
    }

    @Test
    public void aPaymentShortOfTheTotalIsRefusedUntilTheExactAmountIsRecorded() {
        // 10.000 typed by hand is below the 35.000 due, so Bayar only shows a refusal dialog and
        // starts no screen.
        PembayaranActivity pay = choose(toPayment(), "Tunai");
        ((EditText) pay.findViewById(R.id.inputNominalLain)).setText("10000");
        pay.findViewById(R.id.nominalLain).performClick();
        pay.findViewById(R.id.tombolBayar).performClick();
        assertEquals("Nominal yang dibayarkan belum mencukupi dengan jumlah yang harus dibayar.",
                LoginTokoActivityTest.message(ShadowDialog.getLatestDialog()));
        assertNull(shadowOf(pay).getNextStartedActivity());

        // Once the dialog is dismissed, the exact-amount button records 35.000, so the change
        // comes to 0.
        ShadowDialog.getLatestDialog().dismiss();
        pay.findViewById(R.id.nominalUangPas).performClick();
        assertEquals(35000, db.totalDibayar());
        assertEquals("0", text(pay(pay), R.id.nominalKembalian));
    }

    @Test
    public void aTotalJustUnderARoundMillionSuggestsTheNextMillionNotZero() {
        // A single line of 1.950.000 must give 2.000.000, the next million, as the second cash
        // suggestion rather than 0.
        db.simpanMetodePembayaranOffline("Tunai");
        db.insertTransaksi(new RiwayatDetailModel(null, null, "k" + u, "Kulkas" + u, "1950000", 1, 1950000, null, null, null));
        DetailTransaksiActivity detail = Robolectric.buildActivity(DetailTransaksiActivity.class).setup().get();
        detail.findViewById(R.id.tombolBayar).performClick();
        PembayaranActivity pay = choose(Robolectric.buildActivity(PembayaranActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get(), "Tunai");
        assertEquals("2.000.000", text(pay, R.id.nominalDua));
        pay.findViewById(R.id.nominalDua).performClick();
        assertEquals(2000000, db.totalDibayar());
    }

    @Test
    public void theReceiptIsMailedAtOnceWhenOnline() throws Exception {
        // The cash sale completes online; the toast is checked only after the success screen has
        // started its next screen.
        PembayaranSuksesActivity done = paidInCash();
        String kode = prefs.getString(AppURLs.INSTANCE.getKODE_TRANSAKSI(), null);
        mail(done, "pembeli" + u + "@example.com");
        TestBackend.await(() -> shadowOf(done).getNextStartedActivity() != null);
        assertEquals("Struk berhasil dikirim ke email", ShadowToast.getTextOfLatestToast());
        // The mailed receipt is read back from the backend's mail log, where its fields carry
        // indexed names such as nama_item[0].
        JSONObject receipt = mailTo("pembeli" + u + "@example.com");
        assertEquals(kode, receipt.getString("kode_transaksi"));
        assertEquals("Bolu" + u, receipt.getString("nama_item[0]"));
        // The local cart is empty once the sale has been sent successfully.
        assertEquals(0, db.totalJumlahTransaksi());
    }

    @Test
    public void whileTheServerIsDownTheSaleAndReceiptWaitAndTheMainScreenSendsThemOnResume() throws Exception {
        // Pointing the directory at DOWN and clearing the active network makes both the upload and
        // the mail fail; the old NetworkInfo is kept so it can be restored later.
        prefs.edit().putString(AppURLs.INSTANCE.getDIREKTORI_TOKO(), DOWN).commit();
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        PembayaranSuksesActivity done = paidInCash();
        String kode = prefs.getString(AppURLs.INSTANCE.getKODE_TRANSAKSI(), null);
        // The sale is kept locally as one failed transaction waiting to be resent.
        assertEquals(1, db.cekJumlahTransaksiGagal());

        // An address without a full domain is refused with an error on the field, while the valid
        // address that follows is queued as one receipt, and the screen returns to MainActivity.
        mail(done, "pembeli@example");
        assertEquals("Masukan email dengan benar", String.valueOf(((EditText) done.findViewById(R.id.inputEmail)).getError()));
        mail(done, "pembeli" + u + "@example.co.id");
        assertEquals(1, db.cekJumlahKirimStruk());
        assertEquals(MainActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());

        // back online, the main screen re-sends on resume
        prefs.edit().putString(AppURLs.INSTANCE.getDIREKTORI_TOKO(), direktori).commit();
        shadowOf(network).setActiveNetworkInfo(online);
        Robolectric.buildActivity(MainActivity.class).setup();
        TestBackend.await(() -> db.cekJumlahTransaksiGagal() == 0 && db.cekJumlahKirimStruk() == 0);
        // The resent sale carries both items, and the queued mail lists Teh second together with
        // the sale's code.
        assertEquals(2, saleAtServer(kode).getJSONArray("pesanan").length());
        JSONObject receipt = mailTo("pembeli" + u + "@example.co.id");
        assertEquals("Teh" + u + "|" + kode, receipt.getString("nama_item[1]") + "|" + receipt.optString("kode_transaksi"));
    }

    // ------------------------------------------------------------------ steps through the screens

    private ViewPager openTransaksi(MainActivity main) {
        // Calling the activity's drawer listener directly and idling the looper runs the fragment
        // transaction, so the pager exists when it is looked up.
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        main.onNavigationItemSelected(menu.findItem(R.id.transaksi));
        ShadowLooper.idleMainLooper();
        return main.findViewById(R.id.viewpager_main);
    }

    private static List<String> titles(ViewPager pager) {
        List<String> titles = new ArrayList<>();
        // Collects every page title from the pager's adapter, in page order.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) titles.add(String.valueOf(pager.getAdapter().getPageTitle(i)));
        return titles;
    }

    /** Selects the tab with that title and returns its item list. */
    private static ListView page(MainActivity main, String title) {
        TabLayout tabs = main.findViewById(R.id.tabs_main);
        ViewPager pager = main.findViewById(R.id.viewpager_main);
        // Tabs are matched by their shown text, and the page fragment is fetched from the
        // FragmentPagerAdapter at the same index, which relies on tabs and pages being in the same
        // order.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.equals(String.valueOf(tabs.getTabAt(i).getText()))) {
                tabs.getTabAt(i).select();
                ShadowLooper.idleMainLooper();
                return ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView()
                        .findViewById(R.id.listviewItemTransaksi);
            }
        }
        throw new AssertionError("no tab " + title);
    }

    /** The shown row whose namaitemList reads name (scrolled into view). */
    private static View row(ListView list, String name) {
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each position is bound into a throwaway view only to read its name; the list is then
            // scrolled there so that the returned child is the view actually shown, at index i
            // minus the first visible position.
            if (name.equals(text(list.getAdapter().getView(i, null, list), R.id.namaitemList))) {
                list.setSelection(i);
                ShadowLooper.idleMainLooper();
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** With Tunai and Debit in the offline catalogue, a cart of 2 x Bolu (15.000) and 1 x Teh (5.000) sent to payment. */
    private PembayaranActivity toPayment() {
        // Seeds two methods and a cart of 2 x 15.000 + 1 x 5.000 = 35.000.
        db.simpanMetodePembayaranOffline("Tunai");
        db.simpanMetodePembayaranOffline("Debit");
        db.insertTransaksi(new RiwayatDetailModel(null, null, "b" + u, "Bolu" + u, "15000", 2, 30000, null, null, null));
        db.insertTransaksi(new RiwayatDetailModel(null, null, "t" + u, "Teh" + u, "5000", 1, 5000, null, null, null));
        DetailTransaksiActivity detail = Robolectric.buildActivity(DetailTransaksiActivity.class).setup().get();
        detail.findViewById(R.id.tombolBayar).performClick();
        return Robolectric.buildActivity(PembayaranActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
    }

    /** Taps the method's button; the screen opens again with it chosen. */
    private static PembayaranActivity choose(PembayaranActivity pay, String metode) {
        RecyclerView methods = pay.findViewById(R.id.ListMetodepembayaran);
        // Idling first lets the RecyclerView bind its buttons, and each pick starts a fresh
        // payment screen, which is built and returned.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < methods.getChildCount(); i++) {
            Button b = methods.getChildAt(i).findViewById(R.id.MetodePembayaranList);
            if (metode.equals(b.getText().toString())) {
                b.performClick();
                return Robolectric.buildActivity(PembayaranActivity.class, shadowOf(pay).getNextStartedActivity()).setup().get();
            }
        }
        throw new AssertionError("no method " + metode);
    }

    /** Taps Bayar, waits for the server's answer (the local sale header) and opens the success screen. */
    private PembayaranSuksesActivity pay(PembayaranActivity pay) {
        // The count from KodeTransaksi goes up by one once the server's answer is stored locally,
        // which is what the await waits for.
        int before = db.KodeTransaksi();
        pay.findViewById(R.id.tombolBayar).performClick();
        Intent sukses = shadowOf(pay).getNextStartedActivity();
        assertEquals(PembayaranSuksesActivity.class.getName(), sukses.getComponent().getClassName());
        TestBackend.await(() -> db.KodeTransaksi() == before + 1);
        return Robolectric.buildActivity(PembayaranSuksesActivity.class, sukses).setup().get();
    }

    private PembayaranSuksesActivity paidInCash() {
        // Cash for the exact amount of 35.000 leaves no change.
        PembayaranActivity pay = choose(toPayment(), "Tunai");
        pay.findViewById(R.id.nominalUangPas).performClick();
        return pay(pay);
    }

    private static void mail(PembayaranSuksesActivity done, String email) {
        Switch option = done.findViewById(R.id.optionKirimEmail);
        // The switch is tapped only when it is off, so calling mail twice leaves it on.
        if (!option.isChecked()) option.performClick();
        ((EditText) done.findViewById(R.id.inputEmail)).setText(email);
        done.findViewById(R.id.selesai).performClick();
    }

    // ------------------------------------------------------------------ reading the outcome

    private JSONObject saleAtServer(String kode) throws JSONException {
        // The search finds the sale by its device code, and the id found there fetches the full
        // sale with its pesanan and pembayaran arrays.
        String id = idOf(TestBackend.post(direktori, "searchtransaksi", token, "kode_transaksi", kode),
                "kode_transaksi_device", kode, "id_transaksi");
        return new JSONObject(TestBackend.post(direktori, "transaksi", token, "id_transaksi", id));
    }

    private static JSONObject mailTo(String email) throws Exception {
        List<String> lines = Files.readAllLines(TestBackend.MAIL.toPath());
        // The log is read from the bottom up, so the newest mail to that address is the one
        // returned.
        for (int i = lines.size() - 1; i >= 0; i--) {
            JSONObject mail = new JSONObject(lines.get(i));
            if (email.equals(mail.optString("email"))) return mail;
        }
        throw new AssertionError("no mail to " + email);
    }

    /**
     * Returns idKey of the first object whose key equals value; malformed JSON or no match fails
     * the test and shows the raw text.
     */
    private static String idOf(String array, String key, String value, String idKey) {
        try {
            JSONArray rows = new JSONArray(array);
            for (int i = 0; i < rows.length(); i++)
                if (value.equals(rows.getJSONObject(i).getString(key))) return rows.getJSONObject(i).getString(idKey);
        } catch (JSONException e) {
            throw new AssertionError(array, e);
        }
        throw new AssertionError("no " + value + " in " + array);
    }

    private static String text(android.app.Activity activity, int id) {
        // Reads the TextView with that id in an activity, and the overload below does the same for
        // a view.
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private static String text(View view, int id) {
        return String.valueOf(((TextView) view.findViewById(id)).getText());
    }
}
