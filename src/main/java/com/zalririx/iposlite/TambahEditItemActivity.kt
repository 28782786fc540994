/*
 * Runs a form for creating or editing an item with a name, a price, a category spinner and an
 * optional photo, chosen by the "task" extra. Both modes call listKategori, which downloads the
 * categories, stores them through transaksiDBHelper, fills the spinner and selects the category
 * whose id is in idCategorySelected. The save button validates the fields and calls editItem or
 * tambahItem; each sends a Volley request carrying the token and store directory from shared
 * preferences, and on success returns to MainActivity's Item menu. Picking a photo goes through
 * checkAndRequestPermissions, showPictureDialog and onActivityResult, which turns the photo into a
 * base64 JPEG data URI and swaps in a save listener that sends it.
 */
package com.zalririx.iposlite

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Base64
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import java.io.ByteArrayOutputStream

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TambahEditItemActivity : AppCompatActivity() {

    /**
     * Backing list for the spinner adapter; showListKategori only ever appends to it.
     */
    private var kategoriList : ArrayList<String>? = null
    /**
     * Set in onCreate only in the "edit" and "tambah" branches, which are also the only places
     * that start listKategori, so it is assigned before listKategori's response reads it.
     */
    private lateinit var idCategorySelected:String
    /**
     * Matches a whole string made only of spaces, ASCII letters and digits: "Kopi Susu 2" passes
     * and "Kopi-Susu" fails. Only the save listener set up in onCreate applies it.
     */
    private var sRegex = Regex( "^[ a-zA-Z0-9]+$" )
    /**
     * Built during field initialisation, before onCreate runs, with this activity as its context.
     */
    var transaksiDBHelper: TransaksiDBHelper = TransaksiDBHelper(this)
    private val requestQueueLazy = lazy { Volley.newRequestQueue(this) }
    private val requestQueue by requestQueueLazy

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tambah_edit_item)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true);
        supportActionBar!!.setDisplayShowHomeEnabled(true);
        kategoriList = ArrayList()

        //mendapatkan data popup action dari halaman item
        val extras = intent.extras
        // The double bang throws if the activity is started without extras. A task other than
        // "edit" or "tambah" sets no title, starts no category load and leaves idCategorySelected
        // unassigned.
        val task = extras!!.getString("task")
        val imageView = findViewById<View>(R.id.imageItem) as ImageView
        val namaItemEdit = findViewById<View>(R.id.namaItem) as EditText
        val hargaItemEdit = findViewById<View>(R.id.hargaItem) as EditText
        val spinner = findViewById<View>(R.id.kategori) as Spinner
        val editPhotoItem = findViewById<View>(R.id.editPhotoItem) as TextView
        if(task=="edit"){
            supportActionBar!!.setTitle("Edit Item")
            val nama_item = intent.extras!!.getString("nama_item")
            val harga = intent.extras!!.getString("harga")
            // Holds a category id, not a name; listKategori's response later maps it to a name so
            // the spinner can select it.
            idCategorySelected = intent.extras!!.getString("kategori")
            val image = intent.extras!!.getString("image")
            // The request is asynchronous, so the spinner stays empty until the category response
            // arrives.
            listKategori()
            namaItemEdit.setText(nama_item)
            hargaItemEdit.setText(harga)
            // Loading is skipped only when the extra is the text "null". Glide's memory and disk
            // caches are both turned off, so every load fetches the image again.
            if(image!="null"){
                Glide.with(this@TambahEditItemActivity)
                    .load(image)
                    .apply(RequestOptions.skipMemoryCacheOf(true))
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                    .into(imageView)
            }


        }else if(task=="tambah"){
            supportActionBar!!.setTitle("Tambah Item")
            val katTambah = intent.extras!!.getString("katTambah")
            // The category passed in by the caller becomes the spinner's initial selection for a
            // new item.
            idCategorySelected = katTambah
            listKategori()
        }


        //proses utk tombol simpan
        val Simpan = findViewById<Button>(R.id.tombolSimpan)
        // Handles saves while no photo has been picked; a successful pick in onActivityResult
        // replaces this listener with one that also sends the image.
        Simpan.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val nama = findViewById<View>(R.id.namaItem) as EditText
                val namaItem = nama.text.toString()

                val harga = findViewById<View>(R.id.hargaItem) as EditText
                val hargaItem = harga.text.toString()

                val kategoriTerpilih = spinner.getSelectedItem()
                if (kategoriTerpilih == null) {
                    Toast.makeText(this@TambahEditItemActivity, "Kategori belum tersedia, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show()
                    return
                }
                val kategori = kategoriTerpilih.toString()
                // The chosen category name is turned back into the value sent to the server by
                // looking it up in the table that listKategori filled.
                val idKategori = transaksiDBHelper.cekKateogribyNama(kategori)

                // Both fields must be non-blank and the name must match sRegex. The image argument
                // is null because no new photo has been picked in this state.
                if (!namaItem.trim().isEmpty() && namaItem.matches(sRegex)) {
                    if (!hargaItem.trim().isEmpty()) {

                        //fungsi tombol simpan untuk edit item tanpa foto baru
                        if (task == "edit") {
                            val id = intent.extras!!.getString("id")//edit
                            editItem(id,namaItem,idKategori, hargaItem,null)

                        } else {
                            //fungsi tombol simpan untuk tambah item tanpa foto baru
                            tambahItem(namaItem ,idKategori, hargaItem,null)
                        }
                        // Returning here skips the error messages below once a request has been
                        // sent.
                        return
                    }
                }

                // Empty fields are reported before the pattern check. For example, a name of
                // "Teh@" with a price of "5000" passes both emptiness tests and reaches the last
                // branch, which shows the letters-and-digits message.
                if (namaItem.isEmpty()){
                    nama.error = "Nama Tidak Boleh Kosong!"
                    nama.requestFocus()
                }else if (hargaItem.isEmpty()){
                    harga.error = "Harga Tidak Boleh Kosong!"
                    harga.requestFocus()
                }else {
                    nama.error = "Nama item hanya bisa terdiri dari huruf dan angka!"
                    nama.requestFocus()
                }
            }
        })

        //dialog button unutk choose action
        editPhotoItem.setOnClickListener { view ->
            checkAndRequestPermissions()
        }

    }

    /**
     * Each dialog item's index selects the action: 0 opens the gallery picker and 1 opens the
     * camera.
     */
    private fun showPictureDialog() {
        val pictureDialog = AlertDialog.Builder(this)
        pictureDialog.setTitle("Select Action")
        val pictureDialogItems = arrayOf("Pilih dari galeri", "Foto langsung")
        pictureDialog.setItems(pictureDialogItems
        ) { dialog, which ->
            when (which) {
                0 -> selectImageInAlbum()
                1 -> takePhotoFromCamera()
            }
        }
        pictureDialog.show()
    }

    //utk pilih foto dari kamera
    private fun takePhotoFromCamera() {
        val intent = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
        // No output Uri is given, so the camera app returns only a small bitmap under the "data"
        // extra, which onActivityResult reads.
        startActivityForResult(intent, CAMERA)
    }

    //utk pilih foto dari galeri
    fun selectImageInAlbum() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.setType("image/*")
        // The picker is started only when some app can handle the intent; otherwise the tap does
        // nothing.
        if (intent.resolveActivity(packageManager) != null) {
            startActivityForResult(intent, GALLERY)
        }
    }

    //menampilkan atau merubah image
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or capture leaves the preview and the current save listener unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == GALLERY) {
                //setelah memilih, akan menampilkan image Item
                    val extras = data!!.data
                // The full image is decoded from the content Uri and then scaled so its longer
                // side is 500 pixels.
                val result = this.contentResolver.openInputStream(extras!!).use { BitmapFactory.decodeStream(it) }
                val newBitmap = getResizedBitmap(result, 500)
                // Base64.DEFAULT inserts line breaks into the encoded text, and the whole string
                // is prefixed so it forms a JPEG data URI.
                val bitmap_baru = "data:image/jpeg;base64," + encodeImage(newBitmap)

                // The preview shows the picked Uri itself, while the upload uses the resized and
                // re-encoded copy.
                Glide.with(this@TambahEditItemActivity)
                    .load(extras)
                    .apply(RequestOptions.skipMemoryCacheOf(true))
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                    .into(findViewById<View>(R.id.imageItem) as ImageView)

                val Simpan = findViewById<Button>(R.id.tombolSimpan)
                // This listener captures bitmap_baru, so every later save sends this photo;
                // picking again installs a new listener with the newer photo. Its validation
                // checks only that the name and price are non-blank.
                Simpan.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // Id and task are read again from the intent because this listener is
                        // created outside onCreate's local scope.
                        val id = intent.extras!!.getString("id")//edit
                        val task = intent.extras!!.getString("task")


                        val spinner = findViewById<View>(R.id.kategori) as Spinner
                        val nama = findViewById<View>(R.id.namaItem) as EditText
                        val namaItem = nama.text.toString()

                        val harga = findViewById<View>(R.id.hargaItem) as EditText
                        val hargaItem = harga.text.toString()

                        val kategoriTerpilih = spinner.getSelectedItem()
                        if (kategoriTerpilih == null) {
                            Toast.makeText(this@TambahEditItemActivity, "Kategori belum tersedia, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show()
                            return
                        }
                        val kategori = kategoriTerpilih.toString()
                        val idKategori = transaksiDBHelper.cekKateogribyNama(kategori)

                        if (!namaItem.trim().isEmpty()) {
                            if (!hargaItem.trim().isEmpty()) {

                                //fungsi tombol simpan jika memakai foto galeri diedit
                                if (task == "edit") {
                                    editItem(id,namaItem,idKategori, hargaItem,bitmap_baru)

                                } else {
                                    //fungsi tombol simpan jika memakai foto galeri diisi
                                    tambahItem(namaItem ,idKategori, hargaItem,bitmap_baru)
                                }
                                return
                            }
                        }

                        if (namaItem.isEmpty()) {
                            nama.error = "Nama Tidak Boleh Kosong!"
                        } else if (hargaItem.isEmpty()) {
                            harga.error = "Harga Tidak Boleh Kosong!"
                        }

                    }
                })

            } else if (requestCode == CAMERA) {
                // setelah foto akan menampilkan image Item
                val thumbnail = data!!.extras!!.get("data") as Bitmap
                // getResizedBitmap always sets the longer side to exactly maxSize, so a small
                // thumbnail is enlarged: a 160x120 thumbnail becomes 500x375.
                val newBitmap = getResizedBitmap(thumbnail, 500)
                val bitmap_baru = "data:image/jpeg;base64," + encodeImage(newBitmap)
                // Unlike the gallery path, the preview here shows the resized bitmap.
                Glide.with(this@TambahEditItemActivity)
                    .load(newBitmap)
                    .apply(RequestOptions.skipMemoryCacheOf(true))
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                    .into(findViewById<View>(R.id.imageItem) as ImageView)

                val Simpan = findViewById<Button>(R.id.tombolSimpan)
                // Same flow as the gallery save listener, but it captures the encoded camera
                // photo.
                Simpan.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        val id = intent.extras!!.getString("id")//edit
                        val task = intent.extras!!.getString("task")

                        val spinner = findViewById<View>(R.id.kategori) as Spinner
                        val nama = findViewById<View>(R.id.namaItem) as EditText
                        val namaItem = nama.text.toString()

                        val harga = findViewById<View>(R.id.hargaItem) as EditText
                        val hargaItem = harga.text.toString()

                        val kategoriTerpilih = spinner.getSelectedItem()
                        if (kategoriTerpilih == null) {
                            Toast.makeText(this@TambahEditItemActivity, "Kategori belum tersedia, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show()
                            return
                        }
                        val kategori = kategoriTerpilih.toString()
                        val idKategori = transaksiDBHelper.cekKateogribyNama(kategori)

                        if (!namaItem.trim().isEmpty()) {
                            if (!hargaItem.trim().isEmpty()) {

                                //fungsi tombol simpan jika memakai foto kamera diedit
                                if (task == "edit") {
                                    editItem(id,namaItem,idKategori, hargaItem,bitmap_baru)

                                } else {
                                    //fungsi tombol simpan jika memakai foto kamera diisi
                                    tambahItem(namaItem ,idKategori, hargaItem,bitmap_baru)
                                }
                                return
                            }
                        }

                        if (namaItem.isEmpty()) {
                            nama.error = "Nama Tidak Boleh Kosong!"
                        } else if (hargaItem.isEmpty()) {
                            harga.error = "Harga Tidak Boleh Kosong!"
                        }

                    }
                })

            }
        }
    }

    /**
     * Shows the loading overlay, then sends EditItemStringRequest as a PUT with the item id and
     * fields; a null image is passed through unchanged. The overlay is hidden in both the response
     * and error listeners.
     */
    private fun editItem (id_item:String,nama:String,kategori:String,harga:String,image:String?){
        //animation show loading
        val anim = AlphaAnimation(0.0f, 1.0f)
        anim.duration = 200
        val loadingAnimation = findViewById<FrameLayout>(R.id.loadingAnimation)
        loadingAnimation.setAnimation(anim)
        loadingAnimation.visibility = View.VISIBLE

        //get token
        val sharedPref = this.getSharedPreferences(AppURLs.NAMA_SHARED_PREF,Context.MODE_PRIVATE)
        // Missing preferences fall back to the text "token" and "-", so the request is still sent
        // with those values.
        val token = sharedPref.getString(AppURLs.TOKEN_PEGAWAI,"token")
        val direktori_toko = sharedPref.getString(AppURLs.DIREKTORI_TOKO,"-")

        // The endpoint is the store directory from preferences joined directly to the edit path.
        val stringRequest =  TambahEditItemActivityEditItemStringRequestClosure(this,token,id_item,nama,kategori,harga,image,direktori_toko,Request.Method.PUT,direktori_toko+AppURLs.URL_EDIT_ITEM,
            Response.Listener<String> { response ->

                //animation hide loading
                val anim = AlphaAnimation(1.0f, 0.0f)
                anim.duration = 200
                val loadingAnimation = findViewById<FrameLayout>(R.id.loadingAnimation)
                loadingAnimation.setAnimation(anim)
                loadingAnimation.visibility = View.GONE

                try {
                    var jsObj: JSONObject? = null
                    jsObj = JSONObject(response)
                    // The "status" field of the JSON reply decides the outcome: success, duplicate
                    // name, or a generic failure dialog.
                    val status = jsObj.getString("status")

                    if (status == "success") {
                        Toast.makeText(this, "Edit Berhasil", Toast.LENGTH_LONG).show()
                        // CLEAR_TOP removes the activities above an existing MainActivity, the
                        // extra tells it to show the Item menu, and finish closes this form.
                        val i = Intent(this@TambahEditItemActivity, MainActivity::class.java)
                        i.putExtra("menuFragment", "Item")
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        startActivity(i)
                        finish()
                    } else if (status == "nama item sudah ada") {
                        val builder = android.app.AlertDialog.Builder(this)
                        builder.setCancelable(false)
                        builder.setMessage("Nama item sudah ada, silahkan gunakan nama yang berbeda.")
                        builder.setNegativeButton("Lanjutkan", null)
                        builder.show()
                    } else {
                        val builder = AlertDialog.Builder(this)
                        builder.setTitle("Update Item Gagal")
                        builder.setMessage("Silahkan coba beberapa saat lagi ")
                        builder.setNegativeButton("Lanjutkan", null)
                        builder.show()
                    }
                } catch (e: JSONException) {
                    // A reply that is not valid JSON logs the stack trace; the overlay is
                    // already hidden and a failure message is shown.
                    e.printStackTrace()
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Update Item Gagal")
                    builder.setMessage("Silahkan coba beberapa saat lagi ")
                    builder.setNegativeButton("Lanjutkan", null)
                    builder.show()
                }
            }, Response.ErrorListener { volleyError ->
                //animation hide loading
                val anim = AlphaAnimation(1.0f, 0.0f)
                // Runs on network or HTTP errors, hiding the overlay that editItem showed before
                // offering a retry message.
                anim.duration = 200
                val loadingAnimation = findViewById<FrameLayout>(R.id.loadingAnimation)
                loadingAnimation.setAnimation(anim)
                loadingAnimation.visibility = View.GONE

                val builder = AlertDialog.Builder(this)
                builder.setTitle("Update Item Gagal")
                builder.setMessage("Silahkan coba beberapa saat lagi ")
                builder.setNegativeButton("Lanjutkan", null)
                builder.show()
            })
        // Each call adds to the activity's shared request queue.
        val rq = requestQueue
        rq.add(stringRequest)
    }

    /**
     * Follows the same overlay, preferences and status handling as editItem, but sends a POST
     * without an item id to the add endpoint.
     */
    private fun tambahItem (nama:String,kategori:String,harga:String,image: String?){
        //animation show loading
        val anim = AlphaAnimation(0.0f, 1.0f)
        anim.duration = 200
        val loadingAnimation = findViewById<FrameLayout>(R.id.loadingAnimation)
        loadingAnimation.setAnimation(anim)
        loadingAnimation.visibility = View.VISIBLE

        //get token
        val sharedPref = this.getSharedPreferences(AppURLs.NAMA_SHARED_PREF,Context.MODE_PRIVATE)
        val token = sharedPref.getString(AppURLs.TOKEN_PEGAWAI,"token")
        val direktori_toko = sharedPref.getString(AppURLs.DIREKTORI_TOKO,"-")

        // The store directory is joined directly to the add path to form the URL.
        val stringRequest =  TambahEditItemActivityTambahItemStringRequestClosure(this,token,nama,kategori,harga,image,direktori_toko,Request.Method.POST,direktori_toko+AppURLs.URL_TAMBAH_HAPUS_ITEM,
            Response.Listener<String> { response ->

                //animation hide loading
                val anim = AlphaAnimation(1.0f, 0.0f)
                anim.duration = 200
                val loadingAnimation = findViewById<FrameLayout>(R.id.loadingAnimation)
                loadingAnimation.setAnimation(anim)
                loadingAnimation.visibility = View.GONE

                try {
                    var jsObj: JSONObject? = null
                    jsObj = JSONObject(response)
                    val status = jsObj.getString("status")

                    // On success the same MainActivity navigation as editItem is used, returning
                    // to the Item menu.
                    if (status == "success") {
                        Toast.makeText(this, "Tambah Item Berhasil", Toast.LENGTH_LONG).show()
                        val i = Intent(this@TambahEditItemActivity, MainActivity::class.java)
                        i.putExtra("menuFragment", "Item")
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        startActivity(i)
                        finish()
                    } else if (status == "nama item sudah ada") {
                        // A duplicate name keeps the form open behind a dialog that cannot be
                        // cancelled.
                        val builder = android.app.AlertDialog.Builder(this)
                        builder.setCancelable(false)
                        builder.setMessage("Nama item sudah ada, silahkan gunakan nama yang berbeda.")
                        builder.setNegativeButton("Lanjutkan", null)
                        builder.show()
                    } else {
                        val builder = AlertDialog.Builder(this)
                        builder.setTitle("Tambah Item Gagal")
                        builder.setMessage("Silahkan coba beberapa saat lagi ")
                        builder.setNegativeButton("Lanjutkan", null)
                        builder.show()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }, Response.ErrorListener { volleyError ->
                //animation hide loading
                val anim = AlphaAnimation(1.0f, 0.0f)
                // Hides the overlay on network or HTTP errors before showing the failure dialog.
                anim.duration = 200
                val loadingAnimation = findViewById<FrameLayout>(R.id.loadingAnimation)
                loadingAnimation.setAnimation(anim)
                loadingAnimation.visibility = View.GONE

                val builder = AlertDialog.Builder(this)
                builder.setTitle("Tambah Item Gagal")
                builder.setMessage("Silahkan coba beberapa saat lagi ")
                builder.setNegativeButton("Lanjutkan", null)
                builder.show()
            })
        val rq = requestQueue
        rq.add(stringRequest)
    }

    /**
     * Replaces the local category table with the server's list, then finds the name for
     * idCategorySelected and passes it to showListKategori so the spinner can be filled and
     * preselected.
     */
    private fun listKategori() {
        //get token
        val sharedPref = this.getSharedPreferences(AppURLs.NAMA_SHARED_PREF,Context.MODE_PRIVATE)
        val token = sharedPref.getString(AppURLs.TOKEN_PEGAWAI,"token")
        val direktori_toko = sharedPref.getString(AppURLs.DIREKTORI_TOKO,"-")

        val stringRequest = TambahEditItemActivityListKategoriStringRequestClosure(this,token,direktori_toko,Request.Method.GET,direktori_toko+AppURLs.URL_LIST_KATEGORI,
            Response.Listener { response ->
                try {
                    // The response is parsed before the table is cleared, so a reply that is not a
                    // JSON array keeps the stored categories and leaves the spinner unfilled.
                    val jsonArray = JSONArray(response)
                    transaksiDBHelper.truncateKategoriItemOffline()

                    // An empty array gives the range 0..-1, so the loop body never runs.
                    for (i in 0..jsonArray.length() - 1) {
                        val `object` = jsonArray.getJSONObject(i)

                        val idKategori = `object`.getString("id_kategori")
                        val nama_kategori = `object`.getString("nama_kategori")

                        transaksiDBHelper.simpanKategoriItemsOffline(idKategori, nama_kategori)
                    }
                    // This must run after every row is saved, because the name lookup reads the
                    // table that was just refilled.
                    val kategori = transaksiDBHelper.cekKateogribyID(idCategorySelected)

                    //menampilkan model item per kategori
                    showListKategori(kategori)

                } catch (e: JSONException) {
                    e.printStackTrace()
                    val builder = AlertDialog.Builder(this)
                    builder.setMessage("Gagal menampilkan data. Silahkan coba beberapa saat lagi ")
                    builder.setNegativeButton("Lanjutkan", null)
                    builder.show()
                }
            }, Response.ErrorListener { error ->
                val toast = Toast.makeText(applicationContext, error.message, Toast.LENGTH_LONG)
                // The error toast is followed by a dialog; the spinner stays empty in this case.
                toast.show()

                val builder = AlertDialog.Builder(this)
                builder.setMessage("Gagal menampilkan data. Silahkan coba beberapa saat lagi ")
                builder.setNegativeButton("Lanjutkan", null)
                builder.show()
            })
        val rq = requestQueue
        rq.add(stringRequest)
    }

    /**
     * Appends every stored category name to kategoriList and selects kat. The adapter is rebuilt
     * on each pass, and the final pass leaves the full list selected at kat; for names [A, B, C]
     * and kat "B", getPosition gives 1. With no stored rows the spinner gets no adapter.
     */
    private fun showListKategori(kat: String) {
        val participants = transaksiDBHelper.showListKategori()
        for (kategoriModel in participants) {
            kategoriList!!.add(kategoriModel.nama_kategori)
            val adapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, kategoriList)
            findViewById<Spinner>(R.id.kategori).adapter = adapter
            val position = adapter.getPosition(kat)
            findViewById<Spinner>(R.id.kategori).setSelection(position)
        }
    }


    //fungsi image selain dari ponsel harus di encode ke base 64
    private fun encodeImage(bm: Bitmap?): String {
        // JPEG quality 100 is used, so the size of the upload depends mainly on the 500-pixel
        // resize that happens before this call.
        val baos = ByteArrayOutputStream()
        // The double bang throws if decoding or scaling produced no bitmap.
        bm!!.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val b = baos.toByteArray()
        return Base64.encodeToString(b, Base64.DEFAULT)
    }


    /**
     * Scales so the longer side equals maxSize while keeping the aspect ratio; dimensions are
     * truncated to Int. For 1000x800 the ratio is 1.25, giving 500x400; for 800x1200 the ratio is
     * about 0.667, giving 333x500; a square image takes the else branch and becomes 500x500.
     */
    fun getResizedBitmap(image: Bitmap?, maxSize: Int): Bitmap? {
        var width = image!!.getWidth()
        var height = image.getHeight()

        val bitmapRatio = width.toFloat() / height.toFloat()
        if (bitmapRatio > 1) {
            width = maxSize
            height = (width / bitmapRatio).toInt()
        } else {
            height = maxSize
            width = (height * bitmapRatio).toInt()
        }
        return Bitmap.createScaledBitmap(image, width, height, true)
    }

    //Request Permission
    private fun doRequestPermission() {
        // On Lollipop and below, runtime permissions do not exist, so the dialog opens directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            // Each nested request is made only when the previous permission is missing, and the
            // picture dialog opens only when all three checks find the permission missing.
            // requestPermissions is asynchronous, so the checks that follow still see the old
            // state.
            if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE), 100)
                if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 100)
                    if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(arrayOf(android.Manifest.permission.CAMERA), 100)
                        showPictureDialog()
                    }
                }
            }
        } else {
            showPictureDialog()
        }
    }

    /* requests camera and write external storage permissions, opens the picture dialog when both are granted */
    private fun checkAndRequestPermissions(): Boolean {
        val camerapermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
        val WExternalStorage = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val listPermissionsNeeded = ArrayList<String>()

        if (camerapermission != PackageManager.PERMISSION_GRANTED) {
            //if camera permission is not granted then adding this permission to array
            listPermissionsNeeded.add(android.Manifest.permission.CAMERA)
        }
        if (WExternalStorage != PackageManager.PERMISSION_GRANTED) {
            //if write external storage is not granted then adding this permission to array
            listPermissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (!listPermissionsNeeded.isEmpty()) {
            //Requesting permission : if there is more than one permission in array then they will be requested
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toTypedArray(), REQUEST_ID_MULTIPLE_PERMISSIONS)
            return false
        }
        // Reaching this line means nothing was missing, so this condition is always true here.
        if (camerapermission == PackageManager.PERMISSION_GRANTED && WExternalStorage == PackageManager.PERMISSION_GRANTED) {
            //if all permission is granted the open dialog
            showPictureDialog()
        }

        return true
    }


    /**
     * The map is seeded as granted, so a permission that was not part of this request counts as
     * granted. For example, if only CAMERA was requested and the user allowed it,
     * WRITE_EXTERNAL_STORAGE keeps its seeded value and the picture dialog opens. Empty
     * grantResults, which come from an interrupted request, do nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS) {

            val perms = HashMap<String, Int>()
            // Initialize the map with both permissions
            perms[android.Manifest.permission.CAMERA] = PackageManager.PERMISSION_GRANTED
            perms[android.Manifest.permission.WRITE_EXTERNAL_STORAGE] = PackageManager.PERMISSION_GRANTED
            // Fill with actual results from user
            if (grantResults.size > 0) {
                for (i in permissions.indices)
                    perms[permissions[i]] = grantResults[i]
                // Check for both permissions
                if (perms[android.Manifest.permission.CAMERA] == PackageManager.PERMISSION_GRANTED && perms[android.Manifest.permission.WRITE_EXTERNAL_STORAGE] == PackageManager.PERMISSION_GRANTED) {
                    // process the normal flow
                    showPictureDialog()
                    //else any one or both the permissions are not granted
                } else {
                    //permission is denied (this is the first time, when "never ask again" is not checked) so ask again explaining the usage of permission
                    // shouldShowRequestPermissionRationale will return true
                    //show the dialog or snackbar saying its necessary and try again otherwise proceed with setup.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA) || ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Runs while the system still shows rationale for either permission: OK
                        // runs the request again, and Cancel closes the activity.
                        showDialogOK("Aplikasi membutuhkan izin untuk mengases beberapa service yang dibutuhkan",
                            DialogInterface.OnClickListener { dialog, which ->
                                when (which) {
                                    DialogInterface.BUTTON_POSITIVE -> checkAndRequestPermissions()
                                    DialogInterface.BUTTON_NEGATIVE ->
                                        // proceed with logic by disabling the related features or quit the app.
                                        finish()
                                }
                            })
                    } else {
                        // Reached when neither permission shows rationale, as after "never ask
                        // again", so the only remaining route is the system settings screen.
                        explain("You need to give some mandatory permissions to continue. Do you want to go to app settings?")
                        //proceed with logic by disabling the related features or quit the app.
                    }
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private fun showDialogOK(message: String, okListener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton("OK", okListener)
            .setNegativeButton("Cancel", okListener)
            .create()
            .show()
    }

    private fun explain(msg: String) {
        // Yes opens this app's details page in system settings and keeps the form open;
        // permissions are not checked again on return until the photo text is tapped. Cancel
        // closes the activity.
        val dialog = AlertDialog.Builder(this).setMessage(msg)
            .setPositiveButton("Yes",
                DialogInterface.OnClickListener { dialog, which ->
                    startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + packageName)
                        ))
                })
            .setNegativeButton("Cancel",
                DialogInterface.OnClickListener { dialog, which -> finish() })

        dialog.show()
    }

    /**
     * Always goes to MainActivity's Item menu with the same flags used after a successful save,
     * instead of the default back behavior.
     */
    override fun onBackPressed() {
        val i = Intent(this@TambahEditItemActivity, MainActivity::class.java)
        i.putExtra("menuFragment", "Item")
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        startActivity(i)
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The action bar's up arrow uses the same navigation as the back button.
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        if (requestQueueLazy.isInitialized()) requestQueue.stop()
        super.onDestroy()
    }

    /**
     * GALLERY and CAMERA are the request codes that onActivityResult compares against.
     * REQUEST_ID_MULTIPLE_PERMISSIONS also equals 1, but permission results arrive through their
     * own callback, so it does not clash with CAMERA.
     */
    companion object {
        private val SPLASH_TIME_OUT = 2000
        //pick image
        private val GALLERY = 0
        private var CAMERA = 1
        var REQUEST_ID_MULTIPLE_PERMISSIONS = 1
            private set
    }

}
