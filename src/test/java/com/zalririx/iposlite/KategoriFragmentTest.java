/*
 * Drives the category screens through MainActivity against the server started by
 * TestBackend.start, with an admin session stored before each test. The static helpers log an
 * employee in with a direct post to loginpegawai and copy the token, privilege and id from the
 * reply into the app's shared preferences. They also open MainActivity on a drawer section or a
 * given intent, wait for list rows, fill the category dialog, and wait for the screen to start
 * MainActivity again. After every add, rename or delete the screen starts MainActivity on
 * "Kategori", so each step opens that intent before it looks at the list again.
 */
package com.zalririx.iposlite;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Categories listed, added, renamed and deleted from the drawer's Kategori screen, and ItemFragment's add dialog. */
@RunWith(RobolectricTestRunner.class)
public class KategoriFragmentTest {
    /**
     * Base URL of this test's server, the same value loggedIn stores under DIREKTORI_TOKO; used to
     * seed categories directly.
     */
    private String direktori;

    @Before
    public void adminLoggedIn() {
        // Runs before each test, so each test gets a freshly started backend and an admin session
        // in preferences.
        direktori = loggedIn("admin", "admin123");
    }

    /** Logs the employee in at the server (permissions granted) and keeps the session as LoginPegawaiActivity does; returns the direktori. */
    static String loggedIn(String username, String password) {
        // Starts the backend first: the login post below and the URL written to preferences both
        // need its base address.
        String direktori = TestBackend.start();
        // Grants location, storage and camera permissions on the Robolectric application before
        // any activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Logs in over HTTP for store 1; the reply is read with field below rather than parsed as
        // JSON.
        String body = TestBackend.post(direktori, "loginpegawai", null, "username", username, "password", password, "id_toko", "1");
        // commit writes synchronously, so the session keys are in place before the caller builds
        // MainActivity.
        RuntimeEnvironment.getApplication().getSharedPreferences(AppURLs.INSTANCE.getNAMA_SHARED_PREF(), 0).edit()
                .putBoolean(AppURLs.INSTANCE.getSTATUS_LOGIN_PEGAWAI(), true)
                .putString(AppURLs.INSTANCE.getDIREKTORI_TOKO(), direktori)
                .putString(AppURLs.INSTANCE.getID_TOKO(), "1")
                .putString(AppURLs.INSTANCE.getTOKEN_PEGAWAI(), field(body, "token"))
                .putString(AppURLs.INSTANCE.getPREVILLAGE_PEGAWAI(), field(body, "previllege"))
                .putString(AppURLs.INSTANCE.getID_PEGAWAI(), field(body, "id_pegawai")).commit();
        return direktori;
    }

    /**
     * Returns the employee token stored in preferences, or null when none was stored.
     */
    static String token() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(AppURLs.INSTANCE.getNAMA_SHARED_PREF(), 0)
                .getString(AppURLs.INSTANCE.getTOKEN_PEGAWAI(), null);
    }

    /**
     * Replaces the whole body with the first capture group. For {"token":"abc","id_pegawai":7} and
     * "id_pegawai" it returns 7, because the quotes around the value are optional. The leading
     * greedy .* makes a repeated key yield its last value. When the key is absent nothing matches
     * and the body comes back unchanged.
     */
    static String field(String json, String name) {
        return json.replaceAll(".*\"" + name + "\":\"?([^\",}]+)\"?.*", "$1");
    }

    /** Opens MainActivity as the given intent (or the drawer) does and returns the section it shows. */
    static Fragment open(Intent intent, int drawerItem) {
        // setup takes the activity through create, start and resume with the given intent, so a
        // menuFragment extra takes effect as it would from another screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Zero means no drawer choice, and the intent alone decides the section.
        if (drawerItem != 0)
            main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(drawerItem));
        // Idles the main looper so the pending fragment transaction commits before content_frame
        // is read.
        ShadowLooper.idleMainLooper();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Waits for the list to show a row with this text and returns that row. */
    static View row(ListView list, int textId, String text) {
        // A one-element array lets the lambda pass the row back out, because locals a lambda
        // captures must be effectively final.
        View[] found = new View[1];
        // The list fills asynchronously from the server, so await keeps polling until a matching
        // row exists.
        TestBackend.await(() -> (found[0] = find(list, textId, text)) != null);
        return found[0];
    }

    static View find(ListView list, int textId, String text) {
        // Rows are built from the adapter rather than read from on-screen children, so rows
        // outside the visible area are found too. A null adapter, meaning the list has not loaded,
        // yields null.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View v = adapter.getView(i, null, list);
            if (text.equals(((TextView) v.findViewById(textId)).getText().toString())) return v;
        }
        return null;
    }

    /** Types the name into the open category dialog and presses its save button. */
    static void typeInDialog(String name) {
        // The latest dialog is the one just opened; adding and editing use the same
        // inputTambahKategori and simpanKategori views.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputTambahKategori)).setText(name);
        dialog.findViewById(R.id.simpanKategori).performClick();
    }

    /** Waits for the screen to reopen MainActivity on a section and returns that intent. */
    static Intent reopened(android.app.Activity from, String section) {
        // peek leaves the intent queued so that the get below can still take it.
        TestBackend.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        // get removes the intent from the queue, so a later get returns null unless another
        // activity is started.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(section, next.getStringExtra("menuFragment"));
        return next;
    }

    @Test
    public void categoriesAreAddedRenamedAndDeleted() {
        // nanoTime modulo 100000 adds a suffix between 0 and 99999, such as "Kopi 4217" and "Kopi
        // 4217 Susu", so repeated runs against one server are unlikely to hit names left from
        // earlier runs.
        String name = "Kopi " + System.nanoTime() % 100000, renamed = name + " Susu";
        Fragment screen = open(new Intent(), R.id.kategori);
        ((Button) screen.getView().findViewById(R.id.tambahKategori)).performClick();
        typeInDialog(name);
        // Saving restarts MainActivity on "Kategori"; the returned intent is what opens the next
        // screen.
        Intent next = reopened(screen.getActivity(), "Kategori");

        screen = open(next, 0);
        ListView list = screen.getView().findViewById(R.id.listviewKategori);
        // Waits for the new name to be listed, then presses that row's edit button.
        row(list, R.id.namaKategoriList, name).findViewById(R.id.edit).performClick();
        typeInDialog(renamed);
        next = reopened(screen.getActivity(), "Kategori");

        screen = open(next, 0);
        list = screen.getView().findViewById(R.id.listviewKategori);
        row(list, R.id.namaKategoriList, renamed).findViewById(R.id.delete).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next = reopened(screen.getActivity(), "Kategori");

        screen = open(next, 0);
        ListView after = screen.getView().findViewById(R.id.listviewKategori);
        SwipeRefreshLayout swipe = screen.getView().findViewById(R.id.swipe);
        // Waits for the refresh to finish so that an absent row means the category is gone, not
        // that the list has yet to load.
        TestBackend.await(() -> !swipe.isRefreshing());
        assertNull(find(after, R.id.namaKategoriList, renamed));
    }

    @Test
    public void emptyAndTakenNamesAreRefusedWhenAddingAndRenaming() {
        // Seeded at the server with an admin token, so both add dialogs below meet a name that is
        // already taken.
        String name = "Teh" + System.nanoTime() % 100000;
        TestBackend.post(direktori, "tambahdelkategori", token(), "nama_kategori", name);
        // Each pair holds a drawer item and the button on that screen that opens the add dialog:
        // the Kategori screen, then ItemFragment's own add button.
        for (int[] screen : new int[][]{{R.id.kategori, R.id.tambahKategori}, {R.id.item, R.id.addKategori}}) {
            Fragment shown = open(new Intent(), screen[0]);
            ((Button) shown.getView().findViewById(screen[1])).performClick();
            // Kept so the wait below can tell when the server's answer replaces this dialog.
            Dialog dialog = ShadowDialog.getLatestDialog();
            // An empty name only sets an error on the field, and the dialog stays open.
            typeInDialog("");
            assertEquals("Masukan nama kategori", String.valueOf(((EditText) dialog.findViewById(R.id.inputTambahKategori)).getError()));

            typeInDialog(name);
            // The refusal arrives as a new AlertDialog, so the test waits until the latest dialog
            // is no longer the input dialog.
            TestBackend.await(() -> ShadowDialog.getLatestDialog() != dialog);
            assertEquals("Nama kategori sudah ada, silahkan coba nama yang berbeda.",
                    String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
            // A refused name starts no activity, so the queue of started activities is empty.
            assertNull(shadowOf(shown.getActivity()).getNextStartedActivity());
        }

        // renaming another category to the taken name gets the edit dialog's own answer
        String other = name + "x";
        // A second category whose name differs from the taken one only by a trailing "x"; renaming
        // it to the taken name must be refused.
        TestBackend.post(direktori, "tambahdelkategori", token(), "nama_kategori", other);
        Fragment shown = open(new Intent(), R.id.kategori);
        row(shown.getView().findViewById(R.id.listviewKategori), R.id.namaKategoriList, other).findViewById(R.id.edit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        typeInDialog(name);
        // As with adding, the server's answer replaces the input dialog, but the message wording
        // differs from the add dialogs'.
        TestBackend.await(() -> ShadowDialog.getLatestDialog() != dialog);
        assertEquals("Nama kategori sudah terdaftar. Silahkan coba nama yang lain.",
                String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
    }

    @Test
    public void aListThatFailsToLoadAfterItsScreenWasLeftStillShowsItsMessage() {
        // Repoints the store URL at port 1 on localhost, where the list loads are expected to
        // fail.
        RuntimeEnvironment.getApplication().getSharedPreferences(AppURLs.INSTANCE.getNAMA_SHARED_PREF(), 0).edit()
                .putString(AppURLs.INSTANCE.getDIREKTORI_TOKO(), "http://127.0.0.1:1/api/").commit();
        // Runs for both the category list and the employee list.
        for (int section : new int[]{R.id.kategori, R.id.pegawai}) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            NavigationView drawer = main.findViewById(R.id.nav_view);
            // Opens the section, then switches to home at once; executePendingTransactions commits
            // each switch synchronously, so the section has been left by the time its load fails.
            main.onNavigationItemSelected(drawer.getMenu().findItem(section));
            main.getSupportFragmentManager().executePendingTransactions();
            main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.home));
            main.getSupportFragmentManager().executePendingTransactions();
            // The failure message must still be shown although its fragment is no longer on
            // screen.
            TestBackend.await(() -> ShadowDialog.getLatestDialog() != null);
            assertEquals("Gagal memuat data. Silahkan coba beberapa saat lagi ", LoginTokoActivityTest.message(ShadowDialog.getLatestDialog()));
            // Clears the latest dialog so the second pass waits for its own message, not the first
            // pass's.
            ShadowDialog.reset();
        }
    }
}
