/*
 * Lets a store employee log in against the store's own server and then opens MainActivity, keeping
 * the session in shared preferences. The login button checks the fields and sends a Volley POST;
 * the reply is parsed and, if its id_toko matches the store already saved, the employee fields and
 * STATUS_LOGIN_PEGAWAI are stored. onResume reads that flag and skips straight to MainActivity
 * when it is set. Every onStop sends three GET requests, each carrying the saved TOKEN_PEGAWAI in
 * an "Auth" header, and each refills one offline table in TransaksiDBHelper. The back button
 * offers returning to store login or sending the app to the background.
 */
package com.zalririx.iposlite

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.animation.AlphaAnimation

import com.android.volley.AuthFailureError
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.zalririx.iposlite.model.ItemModel

import kotlinx.android.synthetic.main.activity_login_pegawai.*

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LoginPegawaiActivity : AppCompatActivity() {

    /**
     * Built with this activity as its context and shared by the three sync callbacks, which empty
     * and refill the offline tables through it.
     */
    var TransaksiDBHelper: TransaksiDBHelper =
        TransaksiDBHelper(this)

    var isConnected: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_pegawai)

        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo

        isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting

        // Fields are read only when the button is tapped, so text typed after a request is sent
        // does not change that request.
        tombolLogin.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view:View?){
                val username:String = inputUsername.text.toString()
                val password:String = inputPassword.text.toString()

                // A request is sent only when both fields are non-blank after trimming; the return
                // skips the error messages below.
                if(username.trim().length > 0){
                    if(password.trim().length > 0){
                        loginPegawai(username, password)
                        return
                    }
                }

                // Username is checked first, so when both fields are empty only the username field
                // gets the error and the focus.
                if(username.length == 0){
                    inputUsername.setError("Username Tidak Boleh Kosong!")
                    inputUsername.requestFocus()
                }else if(password.length == 0){
                    inputPassword.setError("Password Tidak Boleh Kosong!")
                    inputPassword.requestFocus()
                }
            }
        })
    }

    /**
     * Replaces the default back behaviour with a dialog that cannot be cancelled by tapping
     * outside it, so the user must pick one of the three buttons.
     */
    override fun onBackPressed() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setMessage("Pilih aksi yang diinginkan")
        builder.setPositiveButton("Login Toko", object :DialogInterface.OnClickListener{
            override fun onClick(arg0: DialogInterface, arg1: Int) {
                // Clears the store-login flag before opening LoginTokoActivity, so the user has to
                // log in to a store again; this activity is not finished here.
                val sharedPreferences = applicationContext.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, 0)
                val editor = sharedPreferences.edit()
                editor.putBoolean(AppURLs.STATUS_LOGIN_TOKO, false)
                editor.apply()

                val intent = Intent(this@LoginPegawaiActivity, LoginTokoActivity::class.java)
                startActivity(intent)
            }
        })
        // A null listener makes "Batal" only close the dialog.
        builder.setNeutralButton("Batal", null)
        builder.setNegativeButton("Tutup Aplikasi",  object :DialogInterface.OnClickListener{
            override fun onClick(arg0: DialogInterface, arg1: Int) {
                // Moves the whole task to the background without finishing this activity.
                moveTaskToBack(true)
            }
        })
        builder.show()
    }

    /**
     * Runs every time the activity leaves the screen, including right after a successful login
     * starts MainActivity. The syncs share one request queue that outlives this screen, and the
     * three requests may finish in any order.
     */
    override fun onStop(){
        super.onStop()

        sinkronItem()
        sinkronMetodePembayaran()
        sinkronKategori()
    }

    override fun onResume(){
        super.onResume()

        // Reads the flag written by the success branch of loginPegawai. If it is already true,
        // MainActivity opens at once with the back stack cleared, and this screen is finished so
        // Back does not return to it.
        val sharedPreferences = getSharedPreferences(AppURLs.NAMA_SHARED_PREF, 0)
        val isLogedin = sharedPreferences.getBoolean(AppURLs.STATUS_LOGIN_PEGAWAI, false)
        if (isLogedin) {
            val intent = Intent(this, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            startActivity(intent)
            finish()
        }
    }

    private fun loginPegawai(username: String, password: String ) {

        // Fades the loading indicator in over 200 ms. Both the response listener and the error
        // listener fade it out again, so it is hidden whichever way the request ends.
        val in1 = AlphaAnimation(0.0f, 1.0f)
        in1.duration = 200
        loadingAnimation.setAnimation(in1)
        loadingAnimation.visibility = View.VISIBLE

        val sharedPreferences = getSharedPreferences(AppURLs.NAMA_SHARED_PREF, 0)
        // The stored store directory is used as the base, and the relative login path is appended
        // to it to form the URL.
        val direktori = sharedPreferences.getString(AppURLs.DIREKTORI_TOKO, "-")

        val stringRequest:StringRequest
            = object: StringRequest(
                Method.POST, direktori + AppURLs.URL_LOGIN_PEGAWAI,
                object: Response.Listener<String> {
                    override fun onResponse(s: String) {
                        Log.d("CEK", "login pegawai: response received");
                        val out = AlphaAnimation(1.0f, 0.0f)
                        out.duration = 200
                        loadingAnimation.setAnimation(out)
                        loadingAnimation.visibility = View.GONE

                        try {
                            val jsonObject = JSONObject(s)

                            // The status must equal the exact text "success". If the "status" key
                            // is missing, getString throws a JSONException, which is caught below
                            // and shows the server-error dialog.
                            if(jsonObject.getString("status") == "success"){

                                val token = jsonObject.getString("token")
                                val nama = jsonObject.getString("nama")
                                val previllege = jsonObject.getString("previllege")
                                val idtoko = jsonObject.getString("id_toko")
                                val idpegawai = jsonObject.getString("id_pegawai")

                                val sharedPreferences = getSharedPreferences(AppURLs.NAMA_SHARED_PREF, 0)
                                // The id_toko returned by the server must match the one saved at
                                // store login. For example, a saved "5" and a returned "7" show
                                // the dialog and store nothing. If no store id is saved, the
                                // default "tidak ada nilai" is compared, which also leads to the
                                // dialog.
                                if(idtoko == sharedPreferences.getString(AppURLs.ID_TOKO, "tidak ada nilai")){
                                    val editor = sharedPreferences.edit()
                                    editor.putBoolean(AppURLs.STATUS_LOGIN_PEGAWAI, true);
                                    editor.putString(AppURLs.NAMA_PEGAWAI, nama)
                                    editor.putString(AppURLs.TOKEN_PEGAWAI, token)
                                    editor.putString(AppURLs.PREVILLAGE_PEGAWAI, previllege)
                                    editor.putString(AppURLs.ID_PEGAWAI, idpegawai)
                                    // apply writes in the background; onResume later relies on
                                    // STATUS_LOGIN_PEGAWAI to skip this screen.
                                    editor.apply()

                                    val intent = Intent(this@LoginPegawaiActivity, MainActivity::class.java)
                                    startActivity(intent)
                                    finish()
                                } else{
                                    alertDialog(AppURLs.PESAN_GAGAL_LOGIN_PEGAWAI,  "Anda bukan bagian dari pegawai toko ini.")
                                }

                            } else{
                                // Only the first case checks the "message" field; the later cases
                                // search the whole raw body s. If the "message" key is missing,
                                // getString throws and the server-error dialog is shown instead.
                                val message = jsonObject.getString("message")

                                if(message.contains("Invalid Username Or Password")){
                                    alertDialog(AppURLs.PESAN_GAGAL_LOGIN_PEGAWAI,  "Username atau password yang anda masukan tidak terdaftar");
                                } else if(s.contains("Username tidak terdaftar")){
                                    alertDialog(AppURLs.PESAN_GAGAL_LOGIN_PEGAWAI, "Username yang anda masukan tidak terdaftar");
                                } else if(s.contains("Password salah")){
                                    alertDialog(AppURLs.PESAN_GAGAL_LOGIN_PEGAWAI, "Password yang dimasukan salah.");
                                } else{
                                    alertDialog(AppURLs.PESAN_GAGAL_LOGIN_PEGAWAI, "Gagal melakukan Login, silahkan coba beberapa saat lagi");
                                }
                            }

                        } catch (e: JSONException) {
                            e.printStackTrace()
                            alertDialog(AppURLs.PESAN_GAGAL_LOGIN_PEGAWAI, "Terjadi kesalahan pada server, silahkan coba beberapa saat lagi");
                        }

                    }
                },
                object: Response.ErrorListener {
                    // Runs on timeouts, connection failures and HTTP error statuses, none of which
                    // reach onResponse.
                    override fun onErrorResponse(volleyError: VolleyError) {
                        val out = AlphaAnimation(1.0f, 0.0f)
                        out.duration = 200
                        loadingAnimation.setAnimation(out)
                        loadingAnimation.visibility = View.GONE

                        alertDialog(AppURLs.PESAN_GAGAL_LOGIN_PEGAWAI, "Gagal terhubung ke server, silahkan coba beberapa saat lagi");
                    }
                }
            )
            {
                // These pairs are sent as a form-encoded POST body. id_toko falls back to "0" when
                // no store id is saved.
                @Throws(AuthFailureError::class)
                override fun getParams(): MutableMap<String, String> {

                    //Creating parameters
                    val params = HashMap<String, String>()

                    //Adding parameters
                    params.put("username", username)
                    params.put("password", password)
                    // Uses the sharedPreferences read at the start of loginPegawai, captured from
                    // the enclosing function.
                    params.put("id_toko", sharedPreferences.getString(AppURLs.ID_TOKO, "0"))

                    //returning parameters
                    return params
                }
            }


        //Adding request to the queue
        antrian(this).add(stringRequest)
    }

    /**
     * Shows a simple dialog whose only button closes it. It is called from the Volley callbacks,
     * which run on the main thread.
     */
    fun alertDialog(title:String, message:String){
        var alertDialog = android.support.v7.app.AlertDialog.Builder(this)
        alertDialog.setTitle(title)
        alertDialog.setMessage(message)
        alertDialog.setNegativeButton("Tutup", null)
        alertDialog.show()
    }

    fun sinkronItem(){
        val sharedPreferences = getSharedPreferences(AppURLs.NAMA_SHARED_PREF, 0)
        // Token and directory are read when the request is built, so the sync uses whatever
        // session is saved at the moment onStop runs.
        val token = sharedPreferences.getString(AppURLs.TOKEN_PEGAWAI, "token")
        val direktori = sharedPreferences.getString(AppURLs.DIREKTORI_TOKO, "-")

        val sinkronItemRequest: StringRequest
                = object : StringRequest(Method.GET, direktori + AppURLs.URL_LIHAT_ITEM, object: Response.Listener<String> {
            override fun onResponse(response: String) {

                try {
                    // The body is parsed as an array before the table is emptied, so a body that
                    // is not an array throws here and leaves the stored items unchanged.
                    val jsonArray = JSONArray(response)

                    TransaksiDBHelper.truncateItemOffline()

                    // An empty array runs zero iterations and leaves the item table empty after
                    // the truncate.
                    for (i in 0..jsonArray.length() - 1) {

                        val objItem = jsonArray.getJSONObject(i)

                        // Every field is read as a string. If a key is missing, getString throws
                        // and the loop stops, keeping only the rows saved before that element.
                        TransaksiDBHelper.simpanItemsOffline(ItemModel(
                            objItem.getString("id_item"),
                            objItem.getString("nama_item"),
                            objItem.getString("id_kategori"),
                            objItem.getString("harga"),
                            objItem.getString("image"),
                            objItem.getString("status_favorit")
                        ))
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        }, object : Response.ErrorListener {
            // A failed request changes nothing, so the offline items from the last successful sync
            // stay in place.
            override fun onErrorResponse(volleyError: VolleyError) {
            }
        })
                    {
                        @Throws(AuthFailureError::class)
                        override fun getHeaders(): MutableMap<String, String> {
                            val headers = HashMap<String, String>()
                            headers.put("Auth", token)
                            return headers
                        }

                        // When the server sent a body with the error, that body becomes the
                        // message of a new VolleyError; otherwise the original error is passed on.
                        // Either way it reaches the empty error listener.
                        override fun parseNetworkError(volleyError: VolleyError): VolleyError {
                            if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                                val errorString = String(volleyError.networkResponse.data)
                                return VolleyError(errorString)
                            }
                            return volleyError
                        }
                    }

            antrian(this).add(sinkronItemRequest)
    }

    private fun sinkronKategori(){
        val sharedPreferences = getSharedPreferences(AppURLs.NAMA_SHARED_PREF, 0)
        val token = sharedPreferences.getString(AppURLs.TOKEN_PEGAWAI, "token")
        val direktori = sharedPreferences.getString(AppURLs.DIREKTORI_TOKO, "-")

        val sinkronKategoriRequest: StringRequest
                = object : StringRequest(Method.GET, direktori + AppURLs.URL_LIST_KATEGORI, object : Response.Listener<String> {
                override fun onResponse(response: String) {
                    try {
                        // As with items, the body is parsed before the table is emptied, so a body
                        // that is not an array leaves the stored categories unchanged.
                        val jsonArray = JSONArray(response)

                        TransaksiDBHelper.truncateKategoriItemOffline()

                        for (i in 0..jsonArray.length() - 1) {

                            val objItem = jsonArray.getJSONObject(i)
                            val idKategori = objItem.getString("id_kategori")
                            val namaKategori = objItem.getString("nama_kategori")

                            // Each category is stored as an id and a name, which are the only two
                            // fields read from each object.
                            TransaksiDBHelper.simpanKategoriItemsOffline(idKategori, namaKategori)
                        }

                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }
            }, object : Response.ErrorListener {
                override fun onErrorResponse(volleyError: VolleyError) {
                }
            })
            {
                @Throws(AuthFailureError::class)
                override fun getHeaders(): MutableMap<String, String> {
                    val headers = HashMap<String, String>()
                    headers.put("Auth", token)
                    return headers
                }
            }

        antrian(this).add(sinkronKategoriRequest)
    }

    private fun sinkronMetodePembayaran(){
        val sharedPreferences = getSharedPreferences(AppURLs.NAMA_SHARED_PREF, 0)
        val lokasi = sharedPreferences.getString(AppURLs.ID_TOKO, "id")
        val token = sharedPreferences.getString(AppURLs.TOKEN_PEGAWAI, "token")
        val direktori = sharedPreferences.getString(AppURLs.DIREKTORI_TOKO, "-")

        val sinkronMetodePembayaranRequest: StringRequest
                = object : StringRequest(Method.GET, direktori + AppURLs.URL_LIST_METODE_PEMBAYARAN, object : Response.Listener<String> {
                override fun onResponse(response: String) {
                    try {
                        // As with categories, the body is parsed before the table is emptied, so a
                        // malformed body leaves the stored payment methods unchanged.
                        val jsonArray = JSONArray(response)

                        TransaksiDBHelper.truncateMetodePembayaranOffline()

                        for (i in 0..jsonArray.length() - 1) {
                            val objItem = jsonArray.getJSONObject(i)
                            val namaMetode = objItem.getString("nama_metode")
                            // Only the method name is stored; any other fields in each object are
                            // ignored.
                            TransaksiDBHelper.simpanMetodePembayaranOffline(namaMetode)
                        }

                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }
            }, object : Response.ErrorListener {
                override fun onErrorResponse(volleyError: VolleyError) {
                }
            })
            {
                @Throws(AuthFailureError::class)
                override fun getHeaders(): MutableMap<String, String> {
                    val headers = HashMap<String, String>()
                    headers.put("Auth", token)
                    return headers
                }
            }

        antrian(this).add(sinkronMetodePembayaranRequest)

    }

    companion object {
        private var antrianRequest: RequestQueue? = null

        private fun antrian(context: Context): RequestQueue {
            return antrianRequest ?: Volley.newRequestQueue(context.applicationContext).also { antrianRequest = it }
        }
    }
}
