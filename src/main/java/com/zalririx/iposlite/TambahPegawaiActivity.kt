/*
 * Lets the user add a new employee through a form with username, name, password and a privilege
 * spinner. The save button runs a chain of checks that reports only the first failure, on its own
 * field. When every check passes, tambahPegawai shows a loading overlay and POSTs the fields with
 * Volley. The URL comes from the store directory saved in shared preferences, and the saved token
 * goes in an Auth header. The status string in the JSON reply decides between returning to
 * MainActivity's employee menu, a duplicate-username dialog or a forced re-login, and Back and Up
 * both return to that same MainActivity screen.
 */
package com.zalririx.iposlite

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.Toast

import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import org.json.JSONException
import org.json.JSONObject

class TambahPegawaiActivity : AppCompatActivity() {
    /**
     * Options for the privilege spinner, filled in onCreate; the chosen string is sent unchanged
     * as the previllege form field.
     */
    var listPrev: java.util.ArrayList<String> = java.util.ArrayList()
    /**
     * Whole-string match of one or more ASCII letters or digits, used for both username and
     * password, so spaces, symbols, accented letters and empty text all fail.
     */
    private var sRegexUname = Regex("^[a-zA-Z0-9]+\$")
    /**
     * Accepts ASCII letters and spaces only, so a name made only of spaces passes this check and
     * is rejected later by the trimmed length check.
     */
    private var sRegexNama = Regex("^[a-zA-Z ]+\$")
    /**
     * Request queue shared by every submission from this screen, built on first use and stopped
     * when the activity is destroyed.
     */
    private var requestQueue: RequestQueue? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tambah_pegawai)
        val actionBar = supportActionBar
        actionBar!!.title = "Tambah Pegawai"
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowHomeEnabled(true)

        val usernameET: EditText = findViewById<EditText>(R.id.usernamePegawai)
        val namaET: EditText = findViewById<EditText>(R.id.namaPegawai)
        val passwordET: EditText = findViewById<EditText>(R.id.passwordPegawai)
        val button = findViewById<Button>(R.id.simpanPegawai)

        // The list order sets the spinner order, and a spinner starts on position 0, so admin is
        // preselected until the user changes it.
        listPrev.add("admin")
        listPrev.add("kasir")

        val prevAdapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, listPrev)
        findViewById<Spinner>(R.id.Prev).adapter = prevAdapter


        button.setOnClickListener {
            val nama = namaET.text.toString()
            val username = usernameET.text.toString()
            val password = passwordET.text.toString()
            // Read at click time so the current choice is used; the adapter always holds two
            // items, so a selection is present.
            val prev = findViewById<Spinner>(R.id.Prev).selectedItem.toString()

            // The checks run top to bottom and stop at the first failure, which sets that field's
            // error text and focus. For example, username "ab 12" fails the letters-or-digits
            // regex before the name is looked at.
            if (username.isEmpty()) {
                findViewById<EditText>(R.id.usernamePegawai).error = "Username Tidak Boleh Kosong!"
                findViewById<EditText>(R.id.usernamePegawai).requestFocus()
            } else if (username.startsWith(" ")) {
                findViewById<EditText>(R.id.usernamePegawai).error = "Username Tidak Boleh Kosong!"
                findViewById<EditText>(R.id.usernamePegawai).requestFocus()
            } else if (!sRegexUname.matches(username)) {
                findViewById<EditText>(R.id.usernamePegawai).error = "Username hanya bisa berisi huruf atau angka"
                findViewById<EditText>(R.id.usernamePegawai).requestFocus()
            } else if (nama.isEmpty()) {
                findViewById<EditText>(R.id.namaPegawai).error = "Nama Tidak Boleh Kosong!"
                findViewById<EditText>(R.id.namaPegawai).requestFocus()
            } else if (!sRegexNama.matches(nama)) {
                findViewById<EditText>(R.id.namaPegawai).error = "Nama hanya bisa berisi huruf"
                findViewById<EditText>(R.id.namaPegawai).requestFocus()
            } else if (password.isEmpty()) {
                findViewById<EditText>(R.id.passwordPegawai).error = "Password Tidak Boleh Kosong!"
                findViewById<EditText>(R.id.passwordPegawai).requestFocus()
            } else if (nama.trim().length < 5) {
                findViewById<EditText>(R.id.namaPegawai).error = "Nama minimal terdiri dari 5 karakter!"
                findViewById<EditText>(R.id.namaPegawai).requestFocus()
            } else if (username.trim().length < 5) {
                findViewById<EditText>(R.id.usernamePegawai).error = "Username minimal terdiri dari 5 karakter!"
                findViewById<EditText>(R.id.usernamePegawai).requestFocus()
            } else if (password.trim().length < 5) {
                findViewById<EditText>(R.id.passwordPegawai).error = "Password minimal terdiri dari 5 karakter!"
                findViewById<EditText>(R.id.passwordPegawai).requestFocus()
            } else if (!sRegexUname.matches(password)) {
                findViewById<EditText>(R.id.passwordPegawai).error = "Password hanya bisa berisi huruf atau angka"
                findViewById<EditText>(R.id.passwordPegawai).requestFocus()
            } else if (nama.trim().length > 4 && username.trim().length > 4 && password.trim().length > 4) {
                // Reached only after every earlier check has passed, so the server receives raw
                // field values that already match the regexes and length limits.
                tambahPegawai(nama, prev, username, password)
            }
        }
    }

    private fun tambahPegawai(nama: String, prev: String, username: String, password: String) {
        // Fades the full-screen loading overlay in over 200 ms; both response listeners hide it
        // again before showing any result.
        val fadeInAnimation = AlphaAnimation(0.0f, 1.0f)
        fadeInAnimation.duration = 200
        findViewById<FrameLayout>(R.id.loadingAnimation).animation = fadeInAnimation
        findViewById<FrameLayout>(R.id.loadingAnimation).visibility = View.VISIBLE

        // If a key is missing, the literal defaults are used as-is: the default directory becomes
        // the prefix of the request URL, and the default token is sent in the header.
        val preferences = getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        val token = preferences.getString(AppURLs.TOKEN_PEGAWAI, "token")
        val direktori = preferences.getString(AppURLs.DIREKTORI_TOKO, "-")

        // An anonymous StringRequest subclass, so headers, form parameters and error parsing can
        // be overridden while the captured form values and token stay in scope.
        val stringRequest: StringRequest = object : StringRequest(
                Request.Method.POST, direktori + AppURLs.URL_TAMBAH_HAPUS_PEGAWAI,
                Response.Listener { response ->
                    val fadeOutAnimation = AlphaAnimation(1.0f, 0.0f)
                    fadeOutAnimation.duration = 200
                    // Set to GONE first, so the overlay never covers the toast or dialogs shown
                    // below, even when parsing fails.
                    findViewById<FrameLayout>(R.id.loadingAnimation).animation = fadeOutAnimation
                    findViewById<FrameLayout>(R.id.loadingAnimation).visibility = View.GONE
                    try {
                        val obj = JSONObject(response)

                        val status = obj.getString("status")
                        // Only these three status strings lead to any action. Any other status
                        // leaves the user on the form with the overlay hidden; a reply that cannot
                        // be read shows the generic retry message.
                        if (status == "success") {
                            Toast.makeText(this, "Tambah Pegawai Berhasil", Toast.LENGTH_LONG).show()
                            val mainActivity = Intent(this, MainActivity::class.java)
                            mainActivity.putExtra("menuFragment", "Pegawai")
                            // The flags make MainActivity come back as the task's top, and the
                            // extra tells it which menu to open; finish then removes this form.
                            mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            mainActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                            startActivity(mainActivity)
                            finish()
                        } else if (status == "username sudah ada") {
                            val builder = AlertDialog.Builder(this)
                            builder.setTitle("Tambah pegawai gagal")
                            builder.setMessage("Username sudah terdaftar. Silahkan coba username yang lain")
                            builder.setNegativeButton("Lanjutkan", null)
                            builder.show()
                        } else if (status == "Invalid Token") {
                            // Not cancelable, so the only way out is the button, which opens the
                            // employee login screen with the same navigation flags.
                            val builder = android.app.AlertDialog.Builder(this)
                            builder.setCancelable(false)
                            builder.setMessage("Silahkan login kembali untuk melanjutkan")
                            builder.setNegativeButton("Lanjutkan") { _, _ ->
                                preferences.edit().putBoolean(AppURLs.STATUS_LOGIN_PEGAWAI, false).commit()
                                val mainActivity = Intent(this, LoginPegawaiActivity::class.java)
                                mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                mainActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                                startActivity(mainActivity)
                            }
                            builder.show()
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        val builder = AlertDialog.Builder(this)
                        builder.setTitle("Tambah pegawai gagal")
                        builder.setMessage("Silahkan coba beberapa saat lagi ")
                        builder.setNegativeButton("Lanjutkan", null)
                        builder.show()
                    }
                },
                Response.ErrorListener { error ->
                    val fadeOutAnimation = AlphaAnimation(1.0f, 0.0f)
                    fadeOutAnimation.duration = 200
                    findViewById<FrameLayout>(R.id.loadingAnimation).animation = fadeOutAnimation
                    findViewById<FrameLayout>(R.id.loadingAnimation).visibility = View.GONE
                    // The error passed in is not read, so every network or HTTP failure shows the
                    // same generic retry message.
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Tambah pegawai gagal")
                    builder.setMessage("Silahkan coba beberapa saat lagi ")
                    builder.setNegativeButton("Lanjutkan", null)
                    builder.show()
                }) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val params = HashMap<String, String>()
                // The stored token is sent in a custom Auth header on every add request.
                params["Auth"] = token!!
                return params
            }

            override fun getParams(): Map<String, String> {
                // For a POST, Volley encodes this map as the form body; the key names must match
                // what the server expects, including the spelling previllege.
                val params = HashMap<String, String>()
                params["nama_pegawai"] = nama
                params["previllege"] = prev
                params["username"] = username
                params["password"] = password

                return params
            }

            override fun parseNetworkError(volleyError: VolleyError): VolleyError {
                var error = volleyError
                // When the server sent a body with an error status, that body becomes the error's
                // message; otherwise the original error passes through.
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    val `val` = String(volleyError.networkResponse.data)
                    error = VolleyError(`val`)
                }
                return error
            }
        }

        // The request queue is built once for this screen, on the application context.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(applicationContext)
        }
        requestQueue!!.add(stringRequest)
    }

    override fun onBackPressed() {
        // Back does not pop this activity; it restarts MainActivity on its employee menu with the
        // same flags as a successful save, then closes this form.
        val mainActivity = Intent(this, MainActivity::class.java)
        mainActivity.putExtra("menuFragment", "Pegawai")
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        startActivity(mainActivity)
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The action bar Up arrow takes the same route as Back, and returning true reports that
        // the navigation was handled.
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        requestQueue?.stop()
        requestQueue = null
        super.onDestroy()
    }
}
