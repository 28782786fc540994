/*
 * Drives the employee screen end to end through Robolectric, reusing KategoriFragmentTest's
 * helpers to log in against the test backend, open a drawer section and find list rows by their
 * text. Each add or edit form is built from the intent that the previous screen started, and after
 * a save the helper reopened yields the intent that brings the employee list back, so every step
 * depends on the one before it. Usernames get a nanoTime suffix so that repeated runs against the
 * same backend do not collide with accounts left by earlier runs.
 */
package com.zalririx.iposlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Employees listed, added and deleted by an admin, edited; a cashier sees only their own edit button. */
@RunWith(RobolectricTestRunner.class)
public class PegawaiFragmentTest {

    /**
     * Opens the fragment for the given drawer item from that intent through
     * KategoriFragmentTest.open and returns its employee ListView; the tests pass 0 as the item
     * when the intent comes from reopened.
     */
    private static ListView list(Intent intent, int drawerItem) {
        Fragment screen = KategoriFragmentTest.open(intent, drawerItem);
        return screen.getView().findViewById(R.id.listviewPegawai);
    }

    /**
     * Replaces the whole text of the field with that id; the form's own click handler reads it
     * when save is tapped.
     */
    private static void type(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    @Test
    public void anAdminAddsEditsAndDeletesAnEmployee() {
        KategoriFragmentTest.loggedIn("admin", "admin123");
        // The nanoTime remainder keeps the suffix to at most five digits, and renamed appends "b"
        // so that the edit changes the username as well as the name.
        String user = "kasir" + System.nanoTime() % 100000, renamed = user + "b";
        ListView list = list(new Intent(), R.id.pegawai);
        // Looking up the admin row checks that the list shows the logged-in admin before anything
        // is added.
        KategoriFragmentTest.row(list, R.id.usernameList, "admin");
        Activity main = (Activity) list.getContext();
        main.findViewById(R.id.tambahPegawai).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TambahPegawaiActivity.class.getName(), started.getComponent().getClassName());

        // The add form is built from the very intent the list started, so any extras the list put
        // on it reach the form.
        TambahPegawaiActivity add = Robolectric.buildActivity(TambahPegawaiActivity.class, started).setup().get();
        type(add, R.id.usernamePegawai, user);
        type(add, R.id.namaPegawai, "Budi Santoso");
        type(add, R.id.passwordPegawai, "rahasia1");
        ((Spinner) add.findViewById(R.id.Prev)).setSelection(1);
        add.findViewById(R.id.simpanPegawai).performClick();
        // reopened yields the intent leading back to the employee list, which the next list call
        // opens with drawer item 0.
        Intent next = KategoriFragmentTest.reopened(add, "Pegawai");
        assertEquals("Tambah Pegawai Berhasil", ShadowToast.getTextOfLatestToast());

        list = list(next, 0);
        View row = KategoriFragmentTest.row(list, R.id.usernameList, user);
        assertEquals("kasir", ((android.widget.TextView) row.findViewById(R.id.prev)).getText().toString());
        // The new row's edit button starts the edit form, which must arrive pre-filled with the
        // current username.
        row.findViewById(R.id.edit).performClick();
        started = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        EditPegawaiActivity edit = Robolectric.buildActivity(EditPegawaiActivity.class, started).setup().get();
        assertEquals(user, ((EditText) edit.findViewById(R.id.usernamePegawai)).getText().toString());
        type(edit, R.id.usernamePegawai, renamed);
        type(edit, R.id.namaPegawai, "Budi Setiawan");
        // The edit form saves through a button whose id differs from the add form's.
        edit.findViewById(R.id.btnTambahPegawai).performClick();
        next = KategoriFragmentTest.reopened(edit, "Pegawai");
        assertEquals("Edit Berhasil", ShadowToast.getTextOfLatestToast());

        list = list(next, 0);
        // After the edit the row is found by its new full name, because the username changed as
        // well.
        row = KategoriFragmentTest.row(list, R.id.namaList, "Budi Setiawan");
        assertEquals(renamed, ((android.widget.TextView) row.findViewById(R.id.usernameList)).getText().toString());
        row.findViewById(R.id.delete).performClick();
        // Deleting first asks for confirmation in a support-library AlertDialog, and only its
        // positive button goes on with the delete.
        android.support.v7.app.AlertDialog sure = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        KategoriFragmentTest.reopened((Activity) list.getContext(), "Pegawai");
        assertEquals("Hapus Pegawai Berhasil", ShadowToast.getTextOfLatestToast());
        // the employee can no longer log in
        assertTrue(TestBackend.post(KategoriFragmentTest.loggedIn("admin", "admin123"), "loginpegawai", null,
                "username", renamed, "password", "rahasia1", "id_toko", "1").contains("Username tidak terdaftar"));
    }

    @Test
    public void aCashierMayEditOnlyThemselvesAndNeitherAddNorDelete() {
        // An admin login supplies the directory and token needed to create the cashier directly
        // through the backend, without using the form.
        String direktori = KategoriFragmentTest.loggedIn("admin", "admin123");
        String user = "kasir" + System.nanoTime() % 100000;
        // The cashier is created over HTTP with privilege "kasir", and the session then switches
        // to that account, so the list is seen as a cashier sees it.
        TestBackend.post(direktori, "tambahdelpegawai", KategoriFragmentTest.token(), "nama_pegawai", "Sari Kasir", "previllege", "kasir",
                "username", user, "password", "kasir123");
        KategoriFragmentTest.loggedIn(user, "kasir123");

        ListView list = list(new Intent(), R.id.pegawai);
        // A cashier gets no add button at all, rather than a disabled one.
        assertEquals(View.GONE, ((Activity) list.getContext()).findViewById(R.id.tambahPegawai).getVisibility());
        View admin = KategoriFragmentTest.row(list, R.id.usernameList, "admin"), self = KategoriFragmentTest.row(list, R.id.usernameList, user);
        assertEquals(View.GONE, admin.findViewById(R.id.edit).getVisibility());
        assertEquals(View.GONE, admin.findViewById(R.id.delete).getVisibility());
        // Only the cashier's own row keeps its edit button, while delete stays hidden on both rows
        // checked, including their own.
        assertEquals(View.VISIBLE, self.findViewById(R.id.edit).getVisibility());
        assertEquals(View.GONE, self.findViewById(R.id.delete).getVisibility());
    }

    @Test
    public void theAddFormRefusesEmptyAndTakenUsernamesAndSendsAnExpiredSessionToLogInAgain() {
        KategoriFragmentTest.loggedIn("admin", "admin123");
        // The form is built without an intent, straight after the admin login.
        TambahPegawaiActivity add = Robolectric.buildActivity(TambahPegawaiActivity.class).setup().get();
        // Saving with every field empty sets an error on the username field instead of sending
        // anything.
        add.findViewById(R.id.simpanPegawai).performClick();
        assertEquals("Username Tidak Boleh Kosong!", String.valueOf(((EditText) add.findViewById(R.id.usernamePegawai)).getError()));

        // "admin" already exists, so the refusal comes back asynchronously in a dialog, which
        // await polls for.
        type(add, R.id.usernamePegawai, "admin");
        type(add, R.id.namaPegawai, "Admin Kedua");
        type(add, R.id.passwordPegawai, "admin123");
        add.findViewById(R.id.simpanPegawai).performClick();
        TestBackend.await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Username sudah terdaftar. Silahkan coba username yang lain",
                LoginTokoActivityTest.message(ShadowDialog.getLatestDialog()));

        // Overwriting the stored token makes the next save fail its session check, and the form
        // answers with a request to log in again.
        RuntimeEnvironment.getApplication().getSharedPreferences(AppURLs.INSTANCE.getNAMA_SHARED_PREF(), 0).edit()
                .putString(AppURLs.INSTANCE.getTOKEN_PEGAWAI(), "kedaluwarsa").commit();
        // A fresh username keeps the duplicate-name refusal from being the answer this time.
        type(add, R.id.usernamePegawai, "admin" + System.nanoTime() % 100000);
        add.findViewById(R.id.simpanPegawai).performClick();
        // The await condition accepts only a framework AlertDialog, the type that is cast and read
        // just below.
        TestBackend.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog relogin = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Silahkan login kembali untuk melanjutkan", String.valueOf(shadowOf(relogin).getMessage()));
        // The negative button leads to the login screen; idling the looper runs the click's posted
        // work before the started intent is read.
        relogin.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent login = shadowOf(add).getNextStartedActivity();
        assertEquals(LoginPegawaiActivity.class.getName(), login.getComponent().getClassName());
        // the login screen stays to be logged in again instead of passing straight on
        LoginPegawaiActivity again = Robolectric.buildActivity(LoginPegawaiActivity.class, login).setup().get();
        // Built from that intent, the login screen must neither start another screen nor finish
        // itself.
        assertNull(shadowOf(again).getNextStartedActivity());
        assertFalse(again.isFinishing());
    }
}
