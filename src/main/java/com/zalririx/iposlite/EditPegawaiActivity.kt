/*
 * Lets the user change the username and nama of an existing record and send the change to the
 * server. onCreate fills the two fields from the "username", "nama" and "id" intent extras. When
 * Submit is tapped, the input is checked, and only input that passes every check reaches
 * editPegawai. editPegawai sends a Volley PUT and handles the reply on the main thread. A
 * "success" status may update the cached login data and then reopens MainActivity. Back, Up and a
 * successful save all leave the screen the same way: MainActivity with menuFragment "Pegawai".
 */
package com.zalririx.iposlite

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import org.json.JSONException
import org.json.JSONObject

class EditPegawaiActivity : AppCompatActivity() {
    /**
     * The pattern is anchored, so the whole username must be ASCII letters or digits. "budi01"
     * matches, while "budi 01" or "budi_01" do not.
     */
    private var sRegexUname = "^[a-zA-Z0-9]+$".toRegex()
    /**
     * Only ASCII letters and spaces are accepted. "Budi Santoso" matches and "Budi2" does not.
     */
    private var sRegexNama = "^[a-zA-Z ]+$".toRegex()
    private var requestQueue: RequestQueue? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_pegawai)
        supportActionBar!!.setTitle("Edit Pegawai")
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        val usernameET = findViewById<EditText>(R.id.usernamePegawai)
        val namaET = findViewById<EditText>(R.id.namaPegawai)
        val btnSubmit = findViewById<Button>(R.id.btnTambahPegawai)

        val bundle = this.intent.extras
        // The `!!` throws if the activity starts without extras, so callers must always pass the
        // username, nama and id keys.
        val usernameValue = bundle!!.getString("username")
        val namaValue = bundle.getString("nama")
        val idUP = bundle.getString("id")
        usernameET.setText(usernameValue)
        namaET.setText(namaValue)

        btnSubmit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val nama: String = namaET.text.toString()
                val username: String = usernameET.text.toString()
                // The checks run in a fixed order, and only the first failure sets an error and
                // moves focus, so one message shows at a time. For example, username "ab" with an
                // empty nama reports the empty nama first.
                if (username.isEmpty()) {
                    findViewById<EditText>(R.id.usernamePegawai).error = "Username Tidak Boleh Kosong!"
                    findViewById<EditText>(R.id.usernamePegawai).requestFocus()

                } else if (username.startsWith(" ") == true) {
                    findViewById<EditText>(R.id.usernamePegawai).error = "Username Tidak Boleh Kosong!"
                    findViewById<EditText>(R.id.usernamePegawai).requestFocus()
                } else if (nama.isEmpty()) {
                    findViewById<EditText>(R.id.namaPegawai).error = "Nama Tidak Boleh Kosong!"
                    findViewById<EditText>(R.id.namaPegawai).requestFocus()
                } else if (username.trim().length < 5) {
                    findViewById<EditText>(R.id.usernamePegawai).error = "Username minimal terdiri dari 5 karakter!"
                    findViewById<EditText>(R.id.usernamePegawai).requestFocus()
                } else if (!sRegexUname.matches(username)){
                    findViewById<EditText>(R.id.usernamePegawai).error = "Username hanya bisa berisi huruf atau angka"
                    findViewById<EditText>(R.id.usernamePegawai).requestFocus()
                } else if (nama.trim().length < 5) {
                    findViewById<EditText>(R.id.namaPegawai).error = "Nama minimal terdiri dari 5 karakter!"
                    findViewById<EditText>(R.id.namaPegawai).requestFocus()
                } else if (!sRegexNama.matches(nama)){
                    findViewById<EditText>(R.id.namaPegawai).error = "Nama hanya bisa berisi huruf"
                    findViewById<EditText>(R.id.namaPegawai).requestFocus()
                } else if (nama.trim().length < 5 || username.trim().length < 5 || !sRegexUname.matches(username) || !sRegexNama.matches(nama)) {

                } else {

                    // This is reached only when every check above has passed.
                    editPegawai(idUP, nama, username)
                }
            }
        })

    }
    /**
     * Shows the loading overlay, reads the token, the logged-in id and the store directory from
     * shared preferences, then queues a PUT request. The result arrives later in the listeners
     * below, not as a return value.
     */
    private fun editPegawai(id: String, nama: String, username: String) {

        // The overlay fades in over 200 ms, and each listener reverses the fade.
        val animation = AlphaAnimation(0f, 1f)
        animation.duration = 200
        findViewById<FrameLayout>(R.id.loadingAnimation).animation = animation
        findViewById<FrameLayout>(R.id.loadingAnimation).visibility = View.VISIBLE

        val prefs = getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        val token = prefs.getString(AppURLs.TOKEN_PEGAWAI, "token")
        val idakunLogin: String? = prefs.getString(AppURLs.ID_PEGAWAI, "id")
        // The request URL is this directory with URL_EDIT_PEGAWAI appended. "-" is used when no
        // directory is stored.
        var dir: String? = prefs.getString(AppURLs.DIREKTORI_TOKO, "-")

        val stringRequest = object : StringRequest(Method.PUT, dir + AppURLs.URL_EDIT_PEGAWAI,
            Response.Listener { response ->
                val animation = AlphaAnimation(1f, 0f)
                // The overlay is hidden before parsing, so it goes away whatever status comes
                // back.
                animation.duration = 200
                findViewById<FrameLayout>(R.id.loadingAnimation).animation = animation
                findViewById<FrameLayout>(R.id.loadingAnimation).visibility = View.GONE
                try {
                    val jsonObject = JSONObject(response)
                    // A reply that is not JSON or has no "status" key goes to the catch at the
                    // end, which prints the stack trace and shows a failure dialog.
                    val success = jsonObject.getString("status")
                    if (success == "success") {
                        // When the edited record is the logged-in account, the cached username and
                        // nama are overwritten. commit writes them synchronously before
                        // MainActivity starts.
                        if (id == idakunLogin){
                            val sharedPreferences = getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
                            val editor = sharedPreferences.edit()
                            editor.putString(AppURLs.USERNAME_PEGAWAI, username)
                            editor.putString(AppURLs.NAMA_PEGAWAI, nama)
                            editor.commit()
                        }

                        Toast.makeText(this@EditPegawaiActivity, "Edit Berhasil", Toast.LENGTH_LONG).show()
                        val intent = Intent(this@EditPegawaiActivity, MainActivity::class.java)
                        // The same flags and extra are used in onBackPressed, so saving and
                        // backing out land on MainActivity the same way.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.putExtra("menuFragment", "Pegawai")
                        startActivity(intent)
                        finish()
                    } else if (success == "username sudah ada") {
                        val builder = AlertDialog.Builder(this@EditPegawaiActivity)
                        builder.setMessage("Username sudah terdaftar. Silahkan coba username yang lain.")
                        builder.setNegativeButton("Lanjutkan", null)
                        builder.show()
                    } else {
                        val builder = android.app.AlertDialog.Builder(this@EditPegawaiActivity)
                        // Tapping outside cannot dismiss this dialog; only the "Lanjutkan" button
                        // closes it.
                        builder.setCancelable(false)
                        builder.setTitle("Update Profil Gagal")
                        builder.setMessage("Silahkan coba beberapa saat lagi ")
                        builder.setNegativeButton("Lanjutkan", null)
                        builder.show()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    val builder = AlertDialog.Builder(this@EditPegawaiActivity)
                    builder.setTitle("Update Profil Gagal")
                    builder.setMessage("Silahkan coba beberapa saat lagi ")
                    builder.setNegativeButton("Lanjutkan", null)
                    builder.show()
                }
            },
            Response.ErrorListener { error ->
                val animation = AlphaAnimation(1f, 0f)
                animation.duration = 200
                findViewById<FrameLayout>(R.id.loadingAnimation).animation = animation
                findViewById<FrameLayout>(R.id.loadingAnimation).visibility = View.GONE
                val builder = AlertDialog.Builder(this@EditPegawaiActivity)
                builder.setTitle("Update Profil Gagal")
                builder.setMessage("Silahkan coba beberapa saat lagi ")
                builder.setNegativeButton("Lanjutkan", null)
                builder.show()
            }) {

            // The stored token is sent in an "Auth" header on every call.
            override fun getHeaders(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params.put("Auth", token)
                return params
            }

            // Volley encodes these three values as a form body for the PUT.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params.put("id_pegawai", id)
                params.put("nama_pegawai", nama)
                params.put("username", username)
                return params
            }

            // When the server sent a body, the error is replaced by a new VolleyError whose
            // message is that body, decoded with the platform default charset. With no body, the
            // original error is returned.
            override fun parseNetworkError(volleyError: VolleyError): VolleyError {
                var volleyError = volleyError
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    volleyError = VolleyError(String(volleyError.networkResponse.data))
                }
                return volleyError
            }
        }
        // One request queue is created on first use and reused for later calls.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this)
        requestQueue!!.add(stringRequest)
    }

    override fun onDestroy() {
        requestQueue?.stop()
        super.onDestroy()
    }

    /**
     * Back does not pop this activity. It starts MainActivity with the "Pegawai" extra and
     * finishes this one.
     */
    override fun onBackPressed() {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("menuFragment", "Pegawai")
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent)
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar Up arrow goes through onBackPressed, so both exits behave alike.
        onBackPressed()
        return true
    }
}
