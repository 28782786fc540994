/*
 * Exercises MainActivity with an admin employee session stored before each test. select calls
 * onNavigationItemSelected directly, as a drawer tap does, and shown idles the looper before
 * reading the fragment in content_frame, so each check sees the committed section. Tests cover the
 * SDK login toast raised during setup, each drawer item's fragment and title, a home button that
 * opens history, the logout confirmation, and the double-Back exit.
 */
package com.zalririx.iposlite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: the drawer and home buttons open each section, log out, double-Back exit. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Rebuilt before every test, so the drawer and fragment state never carry over between tests.
     */
    private MainActivity activity;

    @Before
    public void open() {
        // An admin employee login is stored before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences(AppURLs.INSTANCE.getNAMA_SHARED_PREF(), 0).edit()
                .putBoolean(AppURLs.INSTANCE.getSTATUS_LOGIN_PEGAWAI(), true)
                .putString(AppURLs.INSTANCE.getPREVILLAGE_PEGAWAI(), "admin").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Fragment shown() {
        // Fragment switches are posted to the main looper; idling commits them before the lookup.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void select(int id) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        activity.onNavigationItemSelected(menu.findItem(id));
    }

    /** With no SDK user ID and PIN set, the SDK's own check refuses the app's login. */
    @Test
    public void withoutTheSdkSettingsTheSdkLoginIsRefused() {
        // The SDK login ran during setup, so its error toast is already recorded when the test
        // starts.
        assertTrue(ShadowToast.showedToast("onLoginError " + activity.getString(R.string.username_and_pin_required)));
    }

    @Test
    public void drawerItemsAndHomeButtonsOpenTheirSections() {
        assertTrue(shown() instanceof HomeFragment);
        // Each row holds a drawer item, the fragment class it must show and the title it must set;
        // home expects a null title.
        Object[][] sections = {
                {R.id.item, ItemFragment.class, "Item"},
                {R.id.kategori, KategoriFragment.class, "Kategori"},
                {R.id.pegawai, PegawaiFragment.class, "Pegawai"},
                {R.id.transaksi, TransaksiFragment.class, "Transaksi Baru"},
                {R.id.riwayat, RiwayatFragment.class, "Riwayat Transaksi"},
                {R.id.laporan_transaksi, ReportSalesFragment.class, "Laporan Transaksi"},
                {R.id.laporan_pembayaran, ReportPaymentFragment.class, "Laporan Pembayaran"},
                {R.id.printer, PrinterSettingFragment.class, "Printer Setting"},
                {R.id.home, HomeFragment.class, null},
        };
        for (Object[] section : sections) {
            select((Integer) section[0]);
            assertEquals(section[1], shown().getClass());
            // Both sides are reduced to a string or null, so home's null title compares without a
            // NullPointerException.
            assertEquals(section[2] == null ? null : section[2], activity.getTitle() == null ? null : activity.getTitle().toString());
        }
        ((Button) shown().getView().findViewById(R.id.menuRiwayat)).performClick();
        assertEquals(RiwayatFragment.class, shown().getClass());
        assertTrue(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.riwayat).isChecked());
    }

    @Test
    public void logoutAsksFirstAndThenEndsTheEmployeeSession() {
        // Logout first asks for confirmation; nothing is cleared until the positive button is
        // pressed.
        select(R.id.logout);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Yakin ingin logout?", String.valueOf(shadowOf(dialog).getMessage()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the looper so the work queued by the button finishes before the checks.
        ShadowLooper.idleMainLooper();

        assertFalse(activity.getSharedPreferences(AppURLs.INSTANCE.getNAMA_SHARED_PREF(), 0)
                .getBoolean(AppURLs.INSTANCE.getSTATUS_LOGIN_PEGAWAI(), true));
        assertEquals(LoginPegawaiActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backLeavesOnlyWhenPressedTwice() {
        // The first Back only shows a toast, and a second press finishes the activity.
        activity.onBackPressed();
        assertEquals("Tekan sekali lagi untuk keluar", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
