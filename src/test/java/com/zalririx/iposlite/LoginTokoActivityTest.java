/*
 * Covers the store login screen: that the launcher opens it, the empty-email error, a successful
 * login against the test backend, the server's two refusals, skipping the screen when a store
 * login is stored, and the double-Back exit. Each test builds the activity from the package's
 * launch intent. The static message helper reads a dialog's standard message view and is also used
 * by the other login and category tests.
 */
package com.zalririx.iposlite;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Store login, skipping a login already made, and the double-Back exit. */
@RunWith(RobolectricTestRunner.class)
public class LoginTokoActivityTest {

    /**
     * Builds the screen from the package's launch intent; the assert confirms that this activity
     * is the launcher entry.
     */
    private LoginTokoActivity open() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoginTokoActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(LoginTokoActivity.class, launch).setup().get();
    }

    private static void login(LoginTokoActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.inputEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.inputPassword)).setText(password);
        ((Button) activity.findViewById(R.id.tombolLogin)).performClick();
    }

    @Test
    public void launcherOpensStoreLoginAndAnEmptyEmailIsRefusedOnItsField() {
        LoginTokoActivity activity = open();
        // An empty email with a password filled in must be caught before any request is sent.
        login(activity, "", "rahasia");

        EditText email = activity.findViewById(R.id.inputEmail);
        assertEquals("Email Tidak Boleh Kosong!", String.valueOf(email.getError()));
        assertNull(((EditText) activity.findViewById(R.id.inputPassword)).getError());
        // nothing was sent: the loading overlay that a request shows stays hidden, no next screen opened
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.loadingAnimation).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storeLoginSavesTheStoreAndOpensEmployeeLogin() {
        // The returned base URL is what the successful login must store as the store's directory.
        String direktori = TestBackend.start();
        LoginTokoActivity activity = open();
        // Credentials the test backend accepts; their store has id 1, as the asserts below expect.
        login(activity, "toko@example.com", "toko123");
        TestBackend.await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(LoginPegawaiActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The store login screen finishes itself once the employee login screen is started.
        assertTrue(activity.isFinishing());
        SharedPreferences prefs = activity.getSharedPreferences(AppURLs.INSTANCE.getNAMA_SHARED_PREF(), 0);
        assertEquals(direktori, prefs.getString(AppURLs.INSTANCE.getDIREKTORI_TOKO(), null));
        assertEquals("1", prefs.getString(AppURLs.INSTANCE.getID_TOKO(), null));
        assertTrue(prefs.getBoolean(AppURLs.INSTANCE.getSTATUS_LOGIN_TOKO(), false));
    }

    @Test
    public void wrongPasswordOrUnknownEmailShowTheirOwnDialog() {
        // Only the running server is needed here, so the returned URL is ignored.
        TestBackend.start();
        LoginTokoActivity activity = open();
        login(activity, "toko@example.com", "salah");
        TestBackend.await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Password yang anda masukan salah", message(ShadowDialog.getLatestDialog()));

        // Dismissed so that the isShowing wait below succeeds only when the second answer's dialog
        // appears.
        ShadowDialog.getLatestDialog().dismiss();
        login(activity, "tidakada@example.com", "toko123");
        TestBackend.await(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Email yang anda masukan tidak terdaftar.", message(ShadowDialog.getLatestDialog()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aStoredStoreLoginSkipsThisScreen() {
        RuntimeEnvironment.getApplication().getSharedPreferences(AppURLs.INSTANCE.getNAMA_SHARED_PREF(), 0).edit()
                .putBoolean(AppURLs.INSTANCE.getSTATUS_LOGIN_TOKO(), true).commit();
        LoginTokoActivity activity = open();

        // With a stored store login, the next screen is started during setup itself.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginPegawaiActivity.class.getName(), next.getComponent().getClassName());
        // The forwarding intent carries "dashboard" under the "activity" extra.
        assertEquals("dashboard", next.getStringExtra("activity"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backLeavesOnlyWhenPressedTwice() {
        LoginTokoActivity activity = open();
        // The first Back only shows a toast and keeps the screen open.
        activity.onBackPressed();
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Reads the platform android.R.id.message view, so it works for framework and support-library
     * AlertDialogs alike.
     */
    static String message(Dialog dialog) {
        return String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }
}
