/*
 * Provides the store login screen. A button click checks the email and password fields, then posts
 * them through LoginTokoStringRequest while a loading overlay fades in. Both response paths hide
 * the overlay first. A "success" status saves the store details and a logged-in flag to shared
 * preferences, then moves on to LoginPegawaiActivity. onResume reads that flag, so a stored login
 * skips this screen. Back must be pressed twice within two seconds to leave.
 */
package com.zalririx.iposlite

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.Volley

import kotlin.jvm.internal.Ref

import org.json.JSONException
import org.json.JSONObject

class LoginTokoActivity : AppCompatActivity() {

    //DOUBLE BACK TO EXIT//
    private var doubleBackToExitPressedOnce = false

    private var requestQueue: RequestQueue? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_toko)

        val tombolLogin = findViewById<Button>(R.id.tombolLogin)

        tombolLogin.setOnClickListener { view ->
            val inputEmail = findViewById<EditText>(R.id.inputEmail)
            val email = inputEmail.text.toString()
            val inputPassword = findViewById<EditText>(R.id.inputPassword)
            val password = inputPassword.text.toString()
            // Sends the request only when both fields hold non-blank text. If both fields are
            // empty, only the email field is marked with an error.
            if(email.trim().isNotEmpty() && password.trim().isNotEmpty()){
                loginToko(email,password)
            }else if(email.trim().isEmpty()){
                val inputEmail = findViewById<EditText>(R.id.inputEmail)
                inputEmail.setError("Email Tidak Boleh Kosong!")
            }else if(password.trim().isEmpty()){
                val inputPassword = findViewById<EditText>(R.id.inputPassword)
                inputPassword.setError("Password Tidak Boleh Kosong!")
            }
        }

    }

    override fun onDestroy() {
        requestQueue?.stop()
        requestQueue = null
        super.onDestroy()
    }

    /**
     * Fades in the overlay over 200 ms and queues the login request. Everything after that happens
     * in the two listeners below.
     */
    private fun loginToko(username: String, password: String){
        var anim = AlphaAnimation(0.0f, 1.0f)
        anim.run { duration = 200 }
        findViewById<FrameLayout>(R.id.loadingAnimation).setAnimation(anim)
        findViewById<FrameLayout>(R.id.loadingAnimation).setVisibility(View.VISIBLE)
        // An empty holder, filled in by the success listener with the server's failure message.
        val message = Ref.ObjectRef<String>()
        val request = LoginTokoStringRequest(
            this, username, password, message,
            Request.Method.POST, AppURLs.URL_LOGIN_TOKO,
            Response.Listener<String> { s ->
                var anim = AlphaAnimation(1.0f, 0.0f)
                anim.run { duration = 200 }
                findViewById<FrameLayout>(R.id.loadingAnimation).setAnimation(anim)
                findViewById<FrameLayout>(R.id.loadingAnimation).setVisibility(View.GONE)
                Log.d("CEK", "login: "+s.toString())
                try {
                    // Any missing key or response that is not JSON throws JSONException, which
                    // leads to the server-error dialog below.
                    val obj = JSONObject(s)
                    val status = obj.getString("status")
                    if (status == "success") {
                        val id_toko = obj.getString("id_toko")
                        val nama_toko = obj.getString("nama_toko")
                        val email = obj.getString("email")
                        val no_tlp = obj.getString("no_tlp")
                        val direktori = obj.getString("direktori")

                        //Menyimpan data ke Shared Preference
                        val sharedPreferences = getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
                        val editor = sharedPreferences.edit()
                        // onResume reads this flag to skip the login screen on later visits.
                        editor.putBoolean(AppURLs.STATUS_LOGIN_TOKO,true)
                        editor.putString(AppURLs.ID_TOKO,id_toko)
                        editor.putString(AppURLs.NAMA_TOKO,nama_toko)
                        editor.putString(AppURLs.EMAIL_TOKO,email)
                        editor.putString(AppURLs.TELPON_TOKO,no_tlp)
                        editor.putString(AppURLs.DIREKTORI_TOKO,direktori)
                        // apply() writes the values in the background, so the next activity starts
                        // without waiting for the disk.
                        editor.apply()

                        //Goto LoginPegawaiActivity
                        val intent = Intent(this, LoginPegawaiActivity::class.java)
                        startActivity(intent)
                        // Closes this screen so Back from LoginPegawaiActivity does not return
                        // here.
                        finish()
                    } else {
                        // Picks the dialog text by phrase. "Email tidak terdaftar" is searched in
                        // the message, and "Password salah" in the whole raw response. Any other
                        // text gets a generic retry message.
                        message.element = obj.getString("message")
                        if(message.element.toString().contains("Email tidak terdaftar")){
                            alertDialog(AppURLs.PESAN_GAGAL_LOGIN_TOKO,"Email yang anda masukan tidak terdaftar.")
                        }else if(s.contains("Password salah")){
                            alertDialog(AppURLs.PESAN_GAGAL_LOGIN_TOKO,"Password yang anda masukan salah")
                        }else{
                            alertDialog(AppURLs.PESAN_GAGAL_LOGIN_TOKO,"Gagal melakukan Login, silahkan coba beberapa saat lagi")
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    alertDialog(AppURLs.PESAN_GAGAL_LOGIN_TOKO,"Terjadi kesalahan pada server, silahkan coba beberapa saat lagi")
                }
            },
            Response.ErrorListener { volleyError ->
                var anim = AlphaAnimation(1.0f, 0.0f)
                anim.run { duration = 200 }
                findViewById<FrameLayout>(R.id.loadingAnimation).setAnimation(anim)
                findViewById<FrameLayout>(R.id.loadingAnimation).setVisibility(View.GONE)
                alertDialog(AppURLs.PESAN_GAGAL_LOGIN_TOKO,"Gagal terhubung ke server, silahkan coba beberapa saat lagi")
            })

        // Reuses one request queue for all login attempts.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this)
        requestQueue?.add(request)
    }

    /**
     * The "Tutup" button has a null listener, so it only closes the dialog.
     */
    fun alertDialog(title: String, message: String){
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setNegativeButton("Tutup",null)
        builder.show()
    }

    /**
     * Runs each time the screen comes to the front. Unlike the success path, it passes the extra
     * "activity" = "dashboard".
     */
    override fun onResume() {
        super.onResume()
        val sharedPreferences = getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        val status = sharedPreferences.getBoolean(AppURLs.STATUS_LOGIN_TOKO,false)
        if(status){
            val intent = Intent(this, LoginPegawaiActivity::class.java)
            intent.putExtra("activity","dashboard")
            startActivity(intent)
            finish()
        }
    }

    /**
     * The first press sets the flag and shows a toast. A second press within 2000 ms calls the
     * default handling and then moves the task to the background.
     */
    override fun onBackPressed() {
        if(doubleBackToExitPressedOnce){
            super.onBackPressed()
            moveTaskToBack(true)
        }else{
            doubleBackToExitPressedOnce = true
            Toast.makeText(this, "Press again to exit", Toast.LENGTH_SHORT).show()
            // Created on the main thread, so the reset also runs there, with no locking needed for
            // the flag.
            Handler().postDelayed({ doubleBackToExitPressedOnce = false },2000)
        }
    }

}
