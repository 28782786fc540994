/*
 * Binds a list of ItemModel records to list rows and lets each row send changes to the server.
 * getView builds a fresh row for a position and fills in the name, the formatted price, the
 * favorite label and the photo. It then wires four listeners: a tap shows a hint toast, a long
 * press asks to flip the favorite status, the edit button opens TambahEditItemActivity with the
 * item's fields, and the delete button asks for confirmation. Confirmed actions go to hapusItem or
 * FavoritItem, which read the token and store directory from shared preferences and send a Volley
 * request through the queue from antrian. On success they start MainActivity on the Item menu.
 */
package com.zalririx.iposlite.adapter

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.android.volley.AuthFailureError
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.zalririx.iposlite.AppURLs
import com.zalririx.iposlite.MainActivity
import com.zalririx.iposlite.R
import com.zalririx.iposlite.TambahEditItemActivity
import com.zalririx.iposlite.model.ItemModel
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import org.json.JSONException
import org.json.JSONObject

/**
 * itemList is the same list handed to ArrayAdapter; getView reads it by position, and nothing in
 * this class adds to or removes from it.
 */
class ItemListAdapter(private val context: Activity, private val itemList: List<ItemModel>) :
    ArrayAdapter<ItemModel>(context, R.layout.item_list_item, itemList) {
    /**
     * Holds the last hint toast so a new tap can cancel it before showing another; one field
     * serves every row of this adapter.
     */
    private var mToast: Toast? = null
    lateinit var arrayList: ArrayList<ItemModel>
    private val TAG = ItemListAdapter::class.java.simpleName
    /**
     * A new row is inflated on every call, so each listener captures this position's item and its
     * favorit value as they are read now.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = context.layoutInflater
        val listViewItem = inflater.inflate(R.layout.item_list_item, null, true)
        val fotoItem = listViewItem.findViewById(R.id.fotoItem) as ImageView
        val namaItem = listViewItem.findViewById(R.id.namaitemList) as TextView
        val hargaItem = listViewItem.findViewById(R.id.hargaList) as TextView
        val statusFavorit = listViewItem.findViewById(R.id.text_status_favorite) as TextView
        val editButton = listViewItem.findViewById(R.id.edit) as ImageButton
        val deleteButton = listViewItem.findViewById(R.id.delete) as ImageButton
        val item = itemList[position]
        namaItem.text = item.namaitem
        // harga must be a whole-number string within Int range, or parseInt throws
        // NumberFormatException and the row is not built. Example: "1500000" formats with comma
        // grouping to "1,500,000", and the replace gives "1.500.000". The grouping character comes
        // from the default locale, so the replace only changes anything where that character is a
        // comma.
        val hargaDefault = Integer.parseInt(item.harga)
        val output = String.format("%,d", hargaDefault)
        val penulisanangka = output.replace(',', '.')
        hargaItem.text = penulisanangka
        val image = item.image
        val favorit = item.status_fav
        // Only the exact value "fav" shows the label; INVISIBLE keeps its space so the row layout
        // does not shift.
        if (favorit == "fav"){
            statusFavorit.visibility = View.VISIBLE
        }else{
            statusFavorit.visibility = View.INVISIBLE
        }
        // The photo then loads through Glide with memory caching and full disk caching, showing
        // ic_imageitem until the image arrives.
        Log.e(TAG, "Link Image Item " + image)
        //loading the image
        Glide.with(context).load(image)
            .apply(RequestOptions.skipMemoryCacheOf(false))
            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
            .apply(RequestOptions().placeholder(R.drawable.ic_imageitem))
            .into(fotoItem)


        listViewItem.setOnLongClickListener(object : View.OnLongClickListener {

            // Returning true consumes the long press, so the tap listener's toast does not also
            // fire. Any status other than "fav" counts as not favorite, so the dialog offers to
            // add it.
            override fun onLongClick(v: View?): Boolean {
                if (favorit == "fav")
                {
                    val alert = AlertDialog.Builder(context)
                    // Non-cancelable: the dialog closes only through Tidak, which does nothing, or
                    // Ya, which sends the new status.
                    alert.setCancelable(false)
                    alert.setMessage("Hapus Item dari Favorit ?")
                    alert.setNegativeButton("Tidak", null)
                    alert.setPositiveButton("Ya", object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            // Sends the opposite of the current status; the row is not changed
                            // here, and any refresh comes from FavoritItem's success handler.
                            FavoritItem(item.id,"non_fav")
                        }
                    })
                    alert.show()
                }else{
                    val alert = AlertDialog.Builder(context)
                    alert.setCancelable(false)
                    alert.setMessage("Tambahkan Item ke Favorit ?")
                    alert.setNegativeButton("Tidak", null)
                    alert.setPositiveButton("Ya", object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            FavoritItem(item.id,"fav")
                        }
                    })
                    alert.show()
                }

                return true
            }

        })
        listViewItem.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                //menampilkan toast
                if (mToast != null) mToast!!.cancel()
                // A status that is neither "fav" nor "non_fav" cancels the old toast without
                // showing a new one.
                if (favorit == "fav"){
                    mToast = Toast.makeText(context, "Tahan pada item untuk menghapus favorit", Toast.LENGTH_SHORT)
                    mToast!!.show()
                }else if (favorit == "non_fav"){
                    mToast = Toast.makeText(context, "Tahan pada item untuk menambah favorit", Toast.LENGTH_SHORT)
                    mToast!!.show()
                }
            }

        })
        editButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Passes the item's fields as extras plus task "edit"; harga goes as the raw
                // string, not the dot-grouped text shown in the row.
                val intent = Intent(context, TambahEditItemActivity::class.java)
                intent.putExtra("id", item.id)
                intent.putExtra("nama_item", item.namaitem)
                intent.putExtra("harga", item.harga)
                intent.putExtra("kategori", item.kategori)
                intent.putExtra("image", item.image)
                intent.putExtra("task", "edit")
                context.startActivity(intent)
            }

        })
        deleteButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Only Yakin calls hapusItem; Batal just closes the dialog.
                val alert = AlertDialog.Builder(context)
                alert.setTitle("Hapus Item")
                alert.setMessage("Yakin Menghapus " + item.namaitem + " ?")
                alert.setNegativeButton("Batal", null)
                alert.setPositiveButton("Yakin", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        hapusItem(item.id)
                    }
                })
                alert.show()
            }

        })
        return listViewItem
    }

    /**
     * Posts id_item to the saved store directory plus URL_TAMBAH_HAPUS_ITEM, with the saved token
     * in the Auth header. Volley delivers the listeners on the main thread, so the toasts and the
     * activity start run there.
     */
    private fun hapusItem(id: String) {
        //mengambil token yang di simpan ke shared preferences
        val sharedPreferences = context.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        // Missing preferences fall back to "token" and "-", and the request is still sent with
        // those values.
        val token = sharedPreferences.getString(AppURLs.TOKEN_PEGAWAI, "token")
        val link = sharedPreferences.getString(AppURLs.DIREKTORI_TOKO, "-")
        val stringRequest = object : StringRequest(Method.POST, link + AppURLs.URL_TAMBAH_HAPUS_ITEM,
            Response.Listener { response ->
                try {
                    val jsonObject = JSONObject(response)
                    // A missing "status" key throws JSONException, which is printed and shown
                    // to the user as an error toast.
                    if (jsonObject.getString("status") == "success") {
                        Toast.makeText(
                            context, "Hapus Item Berhasil",
                            Toast.LENGTH_LONG
                        ).show()
                        // itemList is not edited in place; on success MainActivity is started with
                        // menuFragment set to Item.
                        val intent = Intent(context, MainActivity::class.java)
                        intent.putExtra("menuFragment", "Item")
                        context.startActivity(intent)
                    } else {
                        Toast.makeText(
                            context, "Error",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Toast.makeText(
                        context, "Error",
                        Toast.LENGTH_LONG
                    ).show()
                }
            },
            Response.ErrorListener {
                //jika error pada volley dan server tidak merespon
                //menyiapkan alert
                val alert = AlertDialog.Builder(context)
                // Any Volley failure, including a reply with a status outside 2xx, ends here; the
                // error's text is not shown to the user.
                alert.setTitle("Gagal")
                alert.setMessage("Silahkan coba beberapa saat lagi ")
                alert.setNegativeButton("Lanjutkan", null)
                alert.show()
            }) {

            // The only header this request adds is Auth, carrying the token read when the request
            // was built.
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["Auth"] = token
                return headers
            }

            // Volley form-encodes these params as the request body.
            override fun getParams(): Map<String, String> {
                //Creating parameters
                val params = HashMap<String, String>()
                //Adding parameters
                params["id_item"] = id
                //returning parameters
                return params
            }

            // When the server sent a body, the error is rewrapped with that body as its message,
            // decoded with the platform default charset; otherwise the original error is returned.
            override fun parseNetworkError(volleyError: VolleyError): VolleyError {
                var volleyError = volleyError
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    val newError = VolleyError(String(volleyError.networkResponse.data))
                    volleyError = newError
                }
                return volleyError
            }
        }
        //memasukan request ke dalam volley
        antrian().add(stringRequest)
    }

    /**
     * One queue is shared by every adapter instance in the process and created on first use.
     */
    companion object {
        private var requestQueue: RequestQueue? = null
    }

    private fun antrian(): RequestQueue {
        // Built from the application context so the shared queue does not hold on to this
        // activity.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context.applicationContext)
        return requestQueue!!
    }

    /**
     * Follows the same flow as hapusItem, but as a PUT to URL_EDIT_ITEM carrying id_item and
     * status_favorit, where status is "fav" or "non_fav" from the long-press dialog.
     */
    private fun FavoritItem(id: String,status: String) {
        //mengambil token yang di simpan ke shared preferences
        val sharedPreferences = context.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        val token = sharedPreferences.getString(AppURLs.TOKEN_PEGAWAI, "token")
        val link = sharedPreferences.getString(AppURLs.DIREKTORI_TOKO, "-")
        val stringRequest = object : StringRequest(Method.PUT, link + AppURLs.URL_EDIT_ITEM,
            Response.Listener { response ->
                try {
                    val jsonObject = JSONObject(response)
                    if (jsonObject.getString("status") == "success") {
                        Toast.makeText(
                            context, if (status == "fav") "Item berhasil ditambahkan ke favorit" else "Item berhasil dihapus dari favorit",
                            Toast.LENGTH_LONG
                        ).show()
                        // The toast follows the requested status; success then reopens the Item
                        // menu.
                        val intent = Intent(context, MainActivity::class.java)
                        intent.putExtra("menuFragment", "Item")
                        context.startActivity(intent)
                    } else {
                        Toast.makeText(
                            context, "Error",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } catch (e: JSONException) {
                    // Here a malformed reply only prints the stack trace; no toast is shown.
                    e.printStackTrace()
                }
            },
            Response.ErrorListener {
                //jika error pada volley dan server tidak merespon
                //menyiapkan alert
                val alert = AlertDialog.Builder(context)
                // Same failure dialog as in hapusItem, shown for any Volley error on this request.
                alert.setTitle("Gagal")
                alert.setMessage("Silahkan coba beberapa saat lagi ")
                alert.setNegativeButton("Lanjutkan", null)
                alert.show()
            }) {

            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["Auth"] = token
                return headers
            }

            override fun getParams(): Map<String, String> {
                //Creating parameters
                val params = HashMap<String, String>()
                //Adding parameters
                params["id_item"] = id
                params["status_favorit"] = status
                //returning parameters
                return params
            }

            // Same body-to-message wrapping as in hapusItem.
            override fun parseNetworkError(volleyError: VolleyError): VolleyError {
                var volleyError = volleyError
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    val newError = VolleyError(String(volleyError.networkResponse.data))
                    volleyError = newError
                }
                return volleyError
            }
        }
        //memasukan request ke dalam volley
        antrian().add(stringRequest)
    }
}
