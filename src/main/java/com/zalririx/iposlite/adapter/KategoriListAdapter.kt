/*
 * Shows categories as list rows with edit and delete buttons, and sends the matching changes to
 * the store's server with Volley. getView builds each row and wires its buttons: delete asks for
 * confirmation and then calls hapusKategori, while edit opens a dialog whose save button checks
 * the name and then calls editKategori. Both requests read the staff token and the store's base
 * path from shared preferences and go through one queue kept in the companion object. On success
 * they restart MainActivity with the "Kategori" menu extra so the list is shown again, and
 * editDialog links the edit dialog to the later response that closes it.
 */
package com.zalririx.iposlite.adapter

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.zalririx.iposlite.AppURLs
import com.zalririx.iposlite.MainActivity
import com.zalririx.iposlite.R
import com.zalririx.iposlite.model.KategoriModel
import org.json.JSONException
import org.json.JSONObject

class KategoriListAdapter(private val context: Activity, private val kategoriList: List<KategoriModel>)
    : ArrayAdapter<KategoriModel>(context, R.layout.item_list_pegawai, kategoriList) {
    lateinit var arrayList: ArrayList<KategoriModel>
    /**
     * Accepts one or more ASCII letters, digits or spaces and nothing else: "Minuman 2" passes,
     * while "Kopi-Susu" or "Es Teh!" fails.
     */
    private var sRegex = "^[ a-zA-Z0-9]+\$".toRegex()
    /**
     * Set each time an edit dialog opens so the asynchronous success callback in editKategori can
     * dismiss it; when several dialogs have been opened, only the latest is held here.
     */
    private var editDialog: Dialog? = null

    private companion object {
        /**
         * Lives on the class rather than on each adapter, so every adapter instance reuses the
         * same queue once it exists.
         */
        private var sharedQueue: RequestQueue? = null
    }

    /**
     * Creates the queue lazily on first use from the application context, so the stored queue does
     * not keep the Activity that built the first adapter alive.
     */
    private fun requestQueue(): RequestQueue {
        val queue = sharedQueue ?: Volley.newRequestQueue(context.applicationContext)
        sharedQueue = queue
        return queue
    }

    /**
     * Each call inflates a new row instead of reusing convertView, then fills it from kategoriList
     * at the same position.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = context.layoutInflater
        val view = inflater.inflate(R.layout.item_list_kategori, null, true)
        val namaKategori = view.findViewById(R.id.namaKategoriList) as TextView
        val buttonEdit = view.findViewById(R.id.edit) as ImageButton
        val buttonDel = view.findViewById(R.id.delete) as ImageButton
        val kategori = kategoriList[position]
        namaKategori.text = kategori.nama_kategori
        // Captured so the delete confirmation, which runs later, sends the id of this row's
        // category.
        val id = kategori.id

        buttonEdit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                editKategoriDialog(kategori.nama_kategori, kategori.id)
            }
        })

        buttonDel.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The category is deleted only after the user taps "Yakin"; "Batal" just closes
                // the dialog.
                val alertDialog = android.support.v7.app.AlertDialog.Builder(context)
                alertDialog.setTitle("Hapus kategori")
                alertDialog.setMessage("Apakah anda yakin untuk menghapus kategori " + kategori.nama_kategori + " ?")
                alertDialog.setNegativeButton("Batal", null)
                alertDialog.setPositiveButton("Yakin", object : DialogInterface.OnClickListener{
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        hapusKategori(id)
                    }
                })
                alertDialog.show()
            }
        })
        return view
    }

    /**
     * Sends a POST to the store path plus the delete endpoint, with the category id as form field
     * id_kategori; the reply is read as JSON carrying a "status" field.
     */
    fun hapusKategori(id: String){
        val sharedPreferences = context.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        // Without saved values the defaults are used as they are, so for example the URL then
        // starts with "-".
        val tokenPegawai = sharedPreferences.getString(AppURLs.TOKEN_PEGAWAI, "token")
        val direktori = sharedPreferences.getString(AppURLs.DIREKTORI_TOKO,"-")
        val responseDel = object : Response.Listener<String> {
            override fun onResponse(s: String) {
                try {
                    val jObj = JSONObject(s)
                    val status = jObj.getString("status")
                    // Only the exact status "success" counts; any other status shows a generic
                    // error toast and leaves the list unchanged.
                    if (status == "success") {
                        Toast.makeText(context, "Hapus Kategori Berhasil", Toast.LENGTH_LONG).show()
                        // Restarting MainActivity with menuFragment "Kategori" is how the list is
                        // redrawn without the deleted row.
                        val intent = Intent(context, MainActivity::class.java)
                        intent.putExtra("menuFragment", "Kategori")
                        context.startActivity(intent)
                    } else {Toast.makeText(context, "Error", Toast.LENGTH_LONG).show()}
                } catch (e: JSONException) {
                    // A reply body that is not JSON, or that has no "status" field, lands here.
                    e.printStackTrace()
                    Toast.makeText(context, "Terjadi kesalahan pada server, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show()
                }
            }
        }
        val errorListenerDel = object : Response.ErrorListener {
            // Called for connection failures and for HTTP error replies alike, and both show the
            // same toast.
            override fun onErrorResponse(volleyError: VolleyError) {
                Toast.makeText(context, "Tidak dapat terhubung ke server, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show()
            }
        }
        val strReq = object : StringRequest(
            Request.Method.POST, direktori+AppURLs.URL_DEL_KATEGORI, responseDel, errorListenerDel
        ) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                // The staff token travels in a custom "Auth" header.
                headers["Auth"] = tokenPegawai
                return headers
            }
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                // Volley builds the POST body from getParams, so the id goes out as a form-encoded
                // field.
                params["id_kategori"] = id
                return params
            }

            //Response dari server jika error akan diparsing sebagai berikut :
            override fun parseNetworkError(volleyError: VolleyError): VolleyError {
                // When the server answered with an error body, the new error carries that body,
                // decoded as UTF-8 text, as its message; otherwise the original error is passed
                // on.
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    val errorStr = String(volleyError.networkResponse.data)
                    return VolleyError(errorStr)
                }
                return volleyError
            }
        }

        // All calls share one request queue bound to the application context.
        val requestDel = requestQueue()
        requestDel.add(strReq)
    }

    /**
     * Reuses the add-category layout with the current name filled in; the save button checks the
     * input in this order: empty, then allowed characters, then unchanged.
     */
    private fun editKategoriDialog(namaKategori: String, id: String){
        val dialog = Dialog(context)
        editDialog = dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_tambah_kategori)
        val inputKategori = dialog.findViewById(R.id.inputTambahKategori) as EditText
        val simpanKategori = dialog.findViewById(R.id.simpanKategori) as Button
        inputKategori.hint = "Edit Kategori"
        inputKategori.setText(namaKategori)

        simpanKategori.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val kategori = inputKategori.text.toString()
                if (kategori.length == 0) {
                    inputKategori.error = "Masukan nama kategori"
                    inputKategori.requestFocus()
                    return
                } else if (!sRegex.matches(kategori)) {
                    inputKategori.error = "Nama kategori hanya bisa terdiri dari huruf atau angka"
                    inputKategori.requestFocus()
                    return
                } else if (namaKategori == kategori) {
                    Toast.makeText(context, "Edit Berhasil", Toast.LENGTH_LONG).show()
                    dialog.dismiss()
                    return
                } else if(kategori.length > 0 && sRegex.matches(kategori)) {
                    // The dialog stays open at this point; it is closed from editKategori's
                    // success callback through editDialog.
                    editKategori(id, kategori)
                }
            }
        })
        dialog.show()
        // Runs after show() so the shown window takes the full width and wraps its height.
        dialog.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Sends a PUT to the store path plus the edit endpoint with id_kategori and nama_kategori,
     * using the same header, defaults and error parsing as hapusKategori.
     */
    private fun editKategori(id: String, kategori: String){
        val sharedPreferences = context.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        val tokenPegawai = sharedPreferences.getString(AppURLs.TOKEN_PEGAWAI, "token")
        val direktori = sharedPreferences.getString(AppURLs.DIREKTORI_TOKO,"-")
        val responseEdit = object : Response.Listener<String> {
            override fun onResponse(s: String) {
                try {
                    val jObj = JSONObject(s)
                    val status = jObj.getString("status")
                    if (status == "success") {
                        Toast.makeText(context, "Edit Berhasil", Toast.LENGTH_LONG).show()
                        // Closes the dialog that started this edit.
                        editDialog?.dismiss()
                        val intent = Intent(context, MainActivity::class.java)
                        intent.putExtra("menuFragment", "Kategori")
                        context.startActivity(intent)
                    } else if(status == "nama kategori sudah ada") {
                        val alertDialog = AlertDialog.Builder(context)
                        alertDialog.setTitle("Edit Kategori gagal")
                        alertDialog.setMessage("Nama kategori sudah terdaftar. Silahkan coba nama yang lain.")
                        alertDialog.setNegativeButton("Lanjutkan", null)
                        alertDialog.show()

                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Toast.makeText(context, "Terjadi kesalahan pada server, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show()
                }
            }
        }
        val errorListenerEdit = object : Response.ErrorListener {
            override fun onErrorResponse(volleyError: VolleyError) {
                Toast.makeText(context, "Tidak dapat terhubung ke server, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show()
            }
        }
        val strReq = object : StringRequest(
            Request.Method.PUT, direktori+AppURLs.URL_EDIT_KATEGORI, responseEdit, errorListenerEdit
        ) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["Auth"] = tokenPegawai
                return headers
            }
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["id_kategori"] = id
                // Volley also builds the PUT body from getParams, so both fields go out
                // form-encoded.
                params["nama_kategori"] = kategori
                return params
            }

            //Response dari server jika error akan diparsing sebagai berikut :
            override fun parseNetworkError(volleyError: VolleyError): VolleyError {
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    val errorStr = String(volleyError.networkResponse.data)
                    return VolleyError(errorStr)
                }
                return volleyError
            }
        }

        val requestEdit = requestQueue()
        requestEdit.add(strReq)
    }
}
