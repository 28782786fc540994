/*
 * Robolectric tests of the item screens against the test backend, each starting from a category
 * freshly created on the server. The tests drive MainActivity's Item section, the per-category
 * tabs of its ViewPager, the TambahEditItemActivity form and its dialogs. Results are checked on
 * screen and, through server, by reading the backend's list endpoints directly. Saving from the
 * form or confirming a dialog reopens MainActivity, so later list checks reopen the tab from the
 * intent that KategoriFragmentTest.reopened returns.
 */
package com.zalririx.iposlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Items by category tab, added and edited with a photo from the gallery or the camera, marked favourite, deleted. */
@RunWith(RobolectricTestRunner.class)
public class ItemFragmentTest {
    /**
     * direktori is the API base and token is the login token, both from KategoriFragmentTest;
     * kategori and idKategori name the category created for the current test.
     */
    private String direktori, token, kategori, idKategori;

    @Before
    public void categoryOnTheServer() throws Exception {
        direktori = KategoriFragmentTest.loggedIn("admin", "admin123");
        token = KategoriFragmentTest.token();
        // A suffix of System.nanoTime() % 100000, from 0 to 99999 (for example Snack4217), keeps
        // category names apart across runs against the same server.
        kategori = "Snack" + System.nanoTime() % 100000;
        TestBackend.post(direktori, "tambahdelkategori", token, "nama_kategori", kategori);
        // The create call's reply is not used; the id is read back by finding the category's name
        // in listkategori.
        idKategori = server("listkategori", "nama_kategori", kategori).getString("id_kategori");
    }

    /** The row of a list endpoint whose field has this value, read straight from the server; null if none. */
    private JSONObject server(String endpoint, String field, String value) throws Exception {
        // Posts to the endpoint with the token and scans the returned JSON array. The first row
        // whose field equals the value wins, and getString throws if a row lacks the field.
        JSONArray rows = new JSONArray(TestBackend.post(direktori, endpoint, token));
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).getString(field).equals(value)) return rows.getJSONObject(i);
        return null;
    }

    /** Opens MainActivity on the Item section (by the drawer or a reopening intent) and shows this category's tab. */
    private ListView tab(Intent intent, int drawerItem) {
        Fragment screen = KategoriFragmentTest.open(intent, drawerItem);
        ViewPager pager = screen.getView().findViewById(R.id.viewpager_main);
        // The tabs come from categories that load asynchronously, so the test waits for the
        // adapter before matching titles. If no title matches, the current page stays selected and
        // the PAGE_NUM assertion below fails.
        TestBackend.await(() -> pager.getAdapter() != null);
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            if (kategori.equals(String.valueOf(pager.getAdapter().getPageTitle(i)))) pager.setCurrentItem(i);
        Fragment page = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        TestBackend.await(() -> page.getView() != null);
        // Each page carries its category's id under the PAGE_NUM argument key, which ties the
        // chosen tab to idKategori.
        assertEquals(idKategori, page.getArguments().getString(ItemListFragment.Companion.getPAGE_NUM()));
        return page.getView().findViewById(R.id.listviewItem);
    }

    /** Opens the form the way the list started it and waits for its category spinner. */
    private TambahEditItemActivity form(Intent started) {
        assertEquals(TambahEditItemActivity.class.getName(), started.getComponent().getClassName());
        TambahEditItemActivity form = Robolectric.buildActivity(TambahEditItemActivity.class, started).setup().get();
        Spinner spinner = form.findViewById(R.id.kategori);
        // The spinner is filled from the server, so the form is treated as ready only once it
        // shows this test's category as selected.
        TestBackend.await(() -> kategori.equals(String.valueOf(spinner.getSelectedItem())));
        return form;
    }

    private static void fill(Activity form, String nama, String harga) {
        ((EditText) form.findViewById(R.id.namaItem)).setText(nama);
        ((EditText) form.findViewById(R.id.hargaItem)).setText(harga);
    }

    /** Taps "ganti foto" and picks the given action (0 gallery, 1 camera) in the app's picture dialog; returns the intent it starts. */
    private static Intent pickPhoto(Activity form, int action) {
        form.findViewById(R.id.editPhotoItem).performClick();
        android.support.v7.app.AlertDialog choose = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        choose.getListView().performItemClick(null, action, action);
        // The for-result record is popped and discarded; the intent that is returned comes from
        // the plain started-activity queue.
        shadowOf(form).getNextStartedActivityForResult();
        return shadowOf(form).getNextStartedActivity();
    }

    private static void confirm(String button) {
        // Checking the positive button's label first makes the test fail on an unexpected dialog
        // instead of confirming it.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(button, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void anItemIsAddedWithAGalleryPhotoWhichComesBackInItsRow() throws Exception {
        String nama = "Keripik " + System.nanoTime() % 100000;
        ListView list = tab(new Intent(), R.id.item);
        ((View) list.getParent().getParent()).findViewById(R.id.tambahItem).performClick();
        TambahEditItemActivity form = form(shadowOf((Activity) list.getContext()).getNextStartedActivity());
        fill(form, nama, "15000");

        // a 800x600 photo from the gallery
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Worked numbers: this 800x600 JPEG reaches the server as 500x375, with the longer side
        // cut to 500 and the height scaled by the same factor, 0.625.
        Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(jpeg.toByteArray()));
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.Pick";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
        Intent pick = pickPhoto(form, 0);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Delivers RESULT_OK with the photo's URI as data, the way a gallery returns it.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));

        form.findViewById(R.id.tombolSimpan).performClick();
        KategoriFragmentTest.reopened(form, "Item");
        assertEquals("Tambah Item Berhasil", ShadowToast.getTextOfLatestToast());
        JSONObject item = server("listitem", "nama_item", nama);
        assertEquals(idKategori, item.getString("id_kategori"));
        // Fetches the uploaded image from the URL stored on the item's row and decodes it with
        // ImageIO on the JVM.
        try (InputStream image = new URL(item.getString("image")).openStream()) {
            java.awt.image.BufferedImage sent = javax.imageio.ImageIO.read(image); // the JPEG the form made, longer side 500
            assertEquals(500, sent.getWidth());
            assertEquals(375, sent.getHeight());
        }

        // the list shows it in its category's tab, with its price and the picture loaded by Glide
        ListView shown = tab(new Intent().putExtra("menuFragment", "Item"), 0);
        View row = KategoriFragmentTest.row(shown, R.id.namaitemList, nama);
        assertEquals("15.000", ((TextView) row.findViewById(R.id.hargaList)).getText().toString());
        // The picture loads asynchronously, so the rows are searched repeatedly until this item's
        // image view holds a BitmapDrawable.
        TestBackend.await(() -> {
            for (int i = 0; i < shown.getChildCount(); i++) {
                View child = shown.getChildAt(i);
                if (nama.equals(((TextView) child.findViewById(R.id.namaitemList)).getText().toString()))
                    return ((ImageView) child.findViewById(R.id.fotoItem)).getDrawable() instanceof BitmapDrawable;
            }
            return false;
        });
    }

    @Test
    public void anItemIsEditedWithACameraPhotoMarkedFavouriteUnmarkedAndDeleted() throws Exception {
        String nama = "Roti" + System.nanoTime() % 100000, baru = nama + " Bakar";
        // The item is created on the server directly, so the price 8000 that the edit form shows
        // must have come from there.
        TestBackend.post(direktori, "tambahdelitem", token, "nama_item", nama, "id_kategori", idKategori, "harga", "8000");
        ListView list = tab(new Intent(), R.id.item);
        KategoriFragmentTest.row(list, R.id.namaitemList, nama).findViewById(R.id.edit).performClick();
        TambahEditItemActivity form = form(shadowOf((Activity) list.getContext()).getNextStartedActivity());
        assertEquals("8000", ((EditText) form.findViewById(R.id.hargaItem)).getText().toString());
        fill(form, baru, "9500");
        Intent camera = pickPhoto(form, 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result carries a 160x120 bitmap in the data extra; after saving, the row's
        // image field holds an http URL.
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
        form.findViewById(R.id.tombolSimpan).performClick();
        Intent next = KategoriFragmentTest.reopened(form, "Item");
        assertEquals("Edit Berhasil", ShadowToast.getTextOfLatestToast());
        JSONObject item = server("listitem", "nama_item", baru);
        assertEquals("9500", item.getString("harga"));
        assertTrue(item.getString("image").startsWith("http"));

        // a long press marks it favourite, another one takes the mark away
        for (String[] step : new String[][]{{"Tambahkan Item ke Favorit ?", "fav"}, {"Hapus Item dari Favorit ?", "non_fav"}}) {
            // Every confirmation reopens MainActivity, so each step opens the tab from the latest
            // reopening intent. The favourite label is VISIBLE for fav and INVISIBLE for non_fav.
            list = tab(next, 0);
            KategoriFragmentTest.row(list, R.id.namaitemList, baru).performLongClick();
            assertEquals(step[0], LoginTokoActivityTest.message(ShadowDialog.getLatestDialog()));
            confirm("Ya");
            next = KategoriFragmentTest.reopened((Activity) list.getContext(), "Item");
            assertEquals(step[1], server("listitem", "nama_item", baru).getString("status_favorit"));
            assertEquals(step[1].equals("fav") ? View.VISIBLE : View.INVISIBLE, KategoriFragmentTest.row(tab(next, 0),
                    R.id.namaitemList, baru).findViewById(R.id.text_status_favorite).getVisibility());
        }

        list = tab(next, 0);
        KategoriFragmentTest.row(list, R.id.namaitemList, baru).findViewById(R.id.delete).performClick();
        // Deleting asks for "Yakin"; once it is confirmed, server finds no row with the new name
        // and returns null.
        confirm("Yakin");
        KategoriFragmentTest.reopened((Activity) list.getContext(), "Item");
        assertEquals("Hapus Item Berhasil", ShadowToast.getTextOfLatestToast());
        assertNull(server("listitem", "nama_item", baru));
    }

    @Test
    public void theFormRefusesAnEmptyNameAndAnswersADuplicateWithItsDialog() {
        String nama = "Kacang" + System.nanoTime() % 100000;
        TestBackend.post(direktori, "tambahdelitem", token, "nama_item", nama, "id_kategori", idKategori, "harga", "5000");
        // The form is opened directly, with the add task and this category's id, without going
        // through the list.
        TambahEditItemActivity form = form(new Intent(RuntimeEnvironment.getApplication(), TambahEditItemActivity.class)
                .putExtra("task", "tambah").putExtra("katTambah", idKategori));
        fill(form, "", "5000");
        form.findViewById(R.id.tombolSimpan).performClick();
        assertEquals("Nama Tidak Boleh Kosong!", String.valueOf(((EditText) form.findViewById(R.id.namaItem)).getError()));

        fill(form, nama, "5000");
        form.findViewById(R.id.tombolSimpan).performClick();
        // A name that already exists on the server is answered with a framework AlertDialog, not
        // the support-library dialog the other steps use, and the form starts nothing.
        TestBackend.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Nama item sudah ada, silahkan gunakan nama yang berbeda.",
                String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void savingBeforeTheCategoriesLoadSaysSoInsteadOfCrashing() {
        // The store directory is pointed where no category list arrives, so the form's category
        // spinner stays empty when the user saves.
        RuntimeEnvironment.getApplication().getSharedPreferences(AppURLs.INSTANCE.getNAMA_SHARED_PREF(), 0).edit()
                .putString(AppURLs.INSTANCE.getDIREKTORI_TOKO(), "http://127.0.0.1:1/api/").commit();
        // Unlike form(), this builds the form without waiting for its spinner, because the
        // categories never load.
        TambahEditItemActivity form = Robolectric.buildActivity(TambahEditItemActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                TambahEditItemActivity.class).putExtra("task", "tambah").putExtra("katTambah", idKategori)).setup().get();
        fill(form, "Keripik", "5000");
        form.findViewById(R.id.tombolSimpan).performClick();
        assertEquals("Kategori belum tersedia, silahkan coba beberapa saat lagi", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());
    }
}
