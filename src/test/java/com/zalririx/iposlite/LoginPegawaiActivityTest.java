/*
 * Exercises the employee login screen against a fresh test backend, with a store login for store 1
 * already in preferences. Tests fill the username and password fields, press login, then wait for
 * a started activity or a dialog. Success is checked in the saved preferences and in the offline
 * catalogue that TransaksiDBHelper holds, which the screen refreshes once it stops. Other tests
 * cover the refusal dialogs, the empty-field error, the Back dialog that forgets the store login,
 * and skipping the screen when an employee login is already stored.
 */
package com.zalririx.iposlite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Employee login, the Back dialog, skipping a login already made, and the catalogue sync. */
@RunWith(RobolectricTestRunner.class)
public class LoginPegawaiActivityTest {
    /**
     * The app's shared preferences file; tests read it after acting to see what the screen stored.
     */
    private SharedPreferences prefs;
    private String direktori;

    @Before
    public void storeLoggedIn() {
        direktori = TestBackend.start();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(AppURLs.INSTANCE.getNAMA_SHARED_PREF(), 0);
        // Only the store login keys are set; the employee keys stay empty until a login succeeds.
        prefs.edit().putBoolean(AppURLs.INSTANCE.getSTATUS_LOGIN_TOKO(), true)
                .putString(AppURLs.INSTANCE.getDIREKTORI_TOKO(), direktori)
                .putString(AppURLs.INSTANCE.getID_TOKO(), "1").commit();
    }

    /**
     * Fills both fields and presses login; validation runs on the click.
     */
    private static void login(LoginPegawaiActivity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.inputUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.inputPassword)).setText(password);
        ((Button) activity.findViewById(R.id.tombolLogin)).performClick();
    }

    @Test
    public void employeeLoginKeepsTheSessionOpensTheMainScreenAndSyncsTheCatalogue() {
        // a category and an item on the server, added as the app's own screens would
        TestBackend.post(direktori, "tambahdelkategori", adminToken(), "nama_kategori", "Minuman");
        ActivityController<LoginPegawaiActivity> controller = Robolectric.buildActivity(LoginPegawaiActivity.class).setup();
        LoginPegawaiActivity activity = controller.get();
        login(activity, "admin", "admin123");
        TestBackend.await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(prefs.getBoolean(AppURLs.INSTANCE.getSTATUS_LOGIN_PEGAWAI(), false));
        assertEquals("admin", prefs.getString(AppURLs.INSTANCE.getPREVILLAGE_PEGAWAI(), null));
        // The display name comes from the login reply, alongside the privilege.
        assertEquals("Admin Toko", prefs.getString(AppURLs.INSTANCE.getNAMA_PEGAWAI(), null));

        // leaving the screen refreshes the offline catalogue with the new session's token
        controller.pause().stop();
        TransaksiDBHelper db = new TransaksiDBHelper(activity);
        // Both tables fill asynchronously; the wait expects five payment methods and at least one
        // category.
        TestBackend.await(() -> db.showMetodePembayaranOffline().size() == 5 && !db.showListKategori().isEmpty());
        assertEquals("Tunai", db.showMetodePembayaranOffline().get(0));
    }

    @Test
    public void leavingBeforeAnyLoginKeepsTheStoredCatalogue() {
        // Seeds the local catalogue so an unchanged result shows that the refused syncs left it in
        // place.
        TransaksiDBHelper db = new TransaksiDBHelper(RuntimeEnvironment.getApplication());
        db.simpanKategoriItemsOffline("1", "Minuman");
        db.simpanMetodePembayaranOffline("Tunai");
        // without an employee token the syncs send the placeholder, and the server answers "Invalid Token"
        Robolectric.buildActivity(LoginPegawaiActivity.class).setup().pause().stop();
        // No callback signals the server's refusal, so the test waits a little over a second
        // before checking.
        long answered = System.currentTimeMillis() + 1000;
        TestBackend.await(() -> System.currentTimeMillis() > answered);
        assertEquals("Minuman", db.showListKategori().get(0).getNama_kategori());
        assertEquals("[Tunai]", String.valueOf(db.showMetodePembayaranOffline()));
    }

    @Test
    public void refusedLoginsShowTheirOwnDialogAndStoreNothing() {
        LoginPegawaiActivity activity = Robolectric.buildActivity(LoginPegawaiActivity.class).setup().get();
        // A known user with the wrong password.
        login(activity, "admin", "salah");
        TestBackend.await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Password yang dimasukan salah.", LoginTokoActivityTest.message(ShadowDialog.getLatestDialog()));

        // the server knows the employee, but not as one of this store's
        ShadowDialog.getLatestDialog().dismiss();
        // Store 9 does not match the employee's store on the server, so the same credentials are
        // refused.
        prefs.edit().putString(AppURLs.INSTANCE.getID_TOKO(), "9").commit();
        login(activity, "admin", "admin123");
        TestBackend.await(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Anda bukan bagian dari pegawai toko ini.", LoginTokoActivityTest.message(ShadowDialog.getLatestDialog()));
        // A refused login stores no employee session and opens no screen.
        assertFalse(prefs.getBoolean(AppURLs.INSTANCE.getSTATUS_LOGIN_PEGAWAI(), false));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anEmptyUsernameIsRefusedOnItsField() {
        LoginPegawaiActivity activity = Robolectric.buildActivity(LoginPegawaiActivity.class).setup().get();
        // Both fields are empty, but only the username field gets an error.
        login(activity, "", "");
        assertEquals("Username Tidak Boleh Kosong!",
                String.valueOf(((EditText) activity.findViewById(R.id.inputUsername)).getError()));
        assertNull(((EditText) activity.findViewById(R.id.inputPassword)).getError());
    }

    @Test
    public void backOffersToSwitchStoreWhichForgetsTheStoreLogin() {
        LoginPegawaiActivity activity = Robolectric.buildActivity(LoginPegawaiActivity.class).setup().get();
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pilih aksi yang diinginkan", String.valueOf(shadowOf(dialog).getMessage()));
        // The positive button switches store: it clears the store login and opens the store login
        // screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(prefs.getBoolean(AppURLs.INSTANCE.getSTATUS_LOGIN_TOKO(), true));
        assertEquals(LoginTokoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aStoredEmployeeLoginSkipsThisScreen() {
        // A stored employee login makes the screen forward itself during setup, with no input.
        prefs.edit().putBoolean(AppURLs.INSTANCE.getSTATUS_LOGIN_PEGAWAI(), true).commit();
        LoginPegawaiActivity activity = Robolectric.buildActivity(LoginPegawaiActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Logs the admin in directly at the server (as the employee login screen does) for the setup. */
    private String adminToken() {
        // Same direct login as KategoriFragmentTest.loggedIn, used only to obtain an admin token
        // for seeding.
        String body = TestBackend.post(direktori, "loginpegawai", null, "username", "admin", "password", "admin123", "id_toko", "1");
        // Keeps only the quoted token value; if the reply has no "token" key the whole body is
        // returned unchanged.
        return body.replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
    }
}
