// Stand-in for the code the Kotlin Android Extensions plugin generates for layout activity_login_pegawai (the plugin can't be had with Kotlin 2.2).
package kotlinx.android.synthetic.main.activity_login_pegawai

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import com.zalririx.iposlite.R

inline val Activity.tombolLogin: Button get() = findViewById(R.id.tombolLogin)
inline val Activity.inputUsername: EditText get() = findViewById(R.id.inputUsername)
inline val Activity.inputPassword: EditText get() = findViewById(R.id.inputPassword)
inline val Activity.loadingAnimation: FrameLayout get() = findViewById(R.id.loadingAnimation)
