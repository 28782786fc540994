/*
 * Fills the employee list with one row per PegawaiModel, showing username, name and role plus edit
 * and delete buttons, and asks the server to delete an employee. Which buttons show depends on the
 * signed-in user's id and privilege, read from shared preferences for each row. A delete is first
 * confirmed in a dialog and then sent as a Volley POST that carries the stored token in an Auth
 * header. On a "success" status the user sees a toast and MainActivity opens on the Pegawai menu;
 * every other outcome shows the same retry dialog.
 */
package com.zalririx.iposlite.adapter

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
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
import com.zalririx.iposlite.EditPegawaiActivity
import com.zalririx.iposlite.MainActivity
import com.zalririx.iposlite.R
import com.zalririx.iposlite.model.PegawaiModel
import de.hdodenhof.circleimageview.CircleImageView
import org.json.JSONException
import org.json.JSONObject

class PegawaiListAdapter(private val context: Activity, private val pegawaiList: List<PegawaiModel>) :
    ArrayAdapter<PegawaiModel>(
        context,
        R.layout.item_list_pegawai,
        pegawaiList
    ){
    lateinit var arrayList: ArrayList<PegawaiModel>
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val inflater: LayoutInflater = context.layoutInflater
        val listViewItem: View = inflater.inflate(R.layout.item_list_pegawai, null, true)

        // If a key has not been stored, the defaults "id" and "prev" are used; with "prev" the
        // user counts as a non-admin.
        val sharedPreferences = context.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        val id_user = sharedPreferences.getString(AppURLs.ID_PEGAWAI,"id")
        val previlage = sharedPreferences.getString(AppURLs.PREVILLAGE_PEGAWAI,"prev")

        val UsernameList = listViewItem.findViewById(R.id.usernameList) as TextView
        val NamaList = listViewItem.findViewById(R.id.namaList) as TextView
        val Role = listViewItem.findViewById(R.id.prev) as TextView
        val fotoUser = listViewItem.findViewById(R.id.fotoUser) as CircleImageView
        val edit = listViewItem.findViewById(R.id.edit) as ImageButton
        val delete = listViewItem.findViewById(R.id.delete) as ImageButton

        val t = pegawaiList[position]
        UsernameList.text = t.username
        NamaList.text = t.nama
        Role.text = t.prev
        val idPegawai = t.id

        // An admin sees both buttons on every row. A non-admin never sees delete, and sees edit
        // only on their own row. For example, a non-admin with id "5" gets edit on row id "5" and
        // no buttons on row id "7". Since each row is newly inflated, hidden buttons do not leak
        // into other rows.
        if(previlage != "admin") {
            delete.visibility = View.GONE
            if(idPegawai != id_user) {
                edit.visibility = View.GONE
            }
        }
        listViewItem.setOnClickListener {
        }
        edit.setOnClickListener {
            // EditPegawaiActivity receives this row's username, nama and id as extras.
            val intent = Intent(context,EditPegawaiActivity::class.java)
            intent.putExtra("username",t.username)
            intent.putExtra("nama",t.nama)
            intent.putExtra("id",t.id)
            context.startActivity(intent)
        }
        delete.setOnClickListener {
            val alert_dialog_builder = AlertDialog.Builder(context)
            alert_dialog_builder.setTitle("Hapus Pegawai")
            alert_dialog_builder.setMessage("Yakin Menghapus " + t.nama + " ?")
            alert_dialog_builder.setNegativeButton("Batal", null)
            alert_dialog_builder.setPositiveButton("Yakin", object : DialogInterface.OnClickListener {
                override fun onClick(arg0: DialogInterface, arg1: Int) {
                    // t.id must be non-null here, or the !! throws when the user confirms.
                    hapusPegawai(t.id!!)
                }
            })
            alert_dialog_builder.show()
        }
        return listViewItem
    }


    /**
     * Sends the delete for the given employee id and reports the result through a toast or a
     * dialog; nothing is changed in this adapter's list.
     */
    private fun hapusPegawai(id:String) {
        val sharedPreferences = context.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        val tokenPegawai = sharedPreferences.getString(AppURLs.TOKEN_PEGAWAI, "token")
        // If nothing is stored, "token" and "-" are used; the request URL is the stored directory
        // followed by URL_TAMBAH_HAPUS_PEGAWAI.
        val direktori = sharedPreferences.getString(AppURLs.DIREKTORI_TOKO, "-")
        val stringRequest = object : StringRequest(Request.Method.POST, direktori + AppURLs.URL_TAMBAH_HAPUS_PEGAWAI,
            Response.Listener { s ->
                try {

                    val obj = JSONObject(s)
                    // Only the status "success" counts as deleted; any other status, or a body
                    // that isn't JSON or has no "status", shows the retry dialog.
                    if (obj.getString("status") == "success") {
                        //  Sukses
                        Toast.makeText(context,"Hapus Pegawai Berhasil",Toast.LENGTH_LONG).show()
                        val intent = Intent(context, MainActivity::class.java)
                        intent.putExtra("menuFragment", "Pegawai")
                        // MainActivity opens on the Pegawai menu through the menuFragment extra,
                        // and the current activity is not finished.
                        context.startActivity(intent)
                    } else {
                        //  gagal
                        val alert_dialog_builder = AlertDialog.Builder(context)
                        alert_dialog_builder.setTitle("Gagal")
                        alert_dialog_builder.setMessage("Silahkan coba beberapa saat lagi ")
                        alert_dialog_builder.setNegativeButton("Lanjutkan", null)
                        alert_dialog_builder.show()
                    }
                }catch (e: JSONException) {
                    e.printStackTrace()
                    val alert_dialog_builder = AlertDialog.Builder(context)
                    alert_dialog_builder.setTitle("Gagal")
                    alert_dialog_builder.setMessage("Silahkan coba beberapa saat lagi ")
                    alert_dialog_builder.setNegativeButton("Lanjutkan", null)
                    alert_dialog_builder.show()
                }
            },
            Response.ErrorListener { volleyError ->
                val alert_dialog_builder = AlertDialog.Builder(context)
                alert_dialog_builder.setTitle("Gagal")
                alert_dialog_builder.setMessage("Silahkan coba beberapa saat lagi ")
                alert_dialog_builder.setNegativeButton("Lanjutkan", null)
                alert_dialog_builder.show()
            }) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                // The stored token is sent under the header name "Auth".
                params["Auth"] = tokenPegawai
                return params
            }

            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                // The employee id is sent as the form field id_pegawai.
                params["id_pegawai"] = id
                return params
            }

            // If the server replied with a body, the error is replaced by one whose message is
            // that body's text, decoded with the platform's default charset.
            override fun parseNetworkError(volleyError: VolleyError): VolleyError {
                var volleyError = volleyError
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    volleyError = VolleyError(String(volleyError.networkResponse.data))
                }
                return volleyError
            }
        }
        // All deletes share one request queue, created on first use.
        val requestQueue = sharedQueue ?: Volley.newRequestQueue(context.applicationContext).also { sharedQueue = it }
        requestQueue.add(stringRequest)
    }

    companion object {
        /**
         * The queue is built from the application context, so it keeps no reference to the
         * activity that first used it.
         */
        private var sharedQueue: RequestQueue? = null
    }
}
