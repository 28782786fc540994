/*
 * Saves and reads one printer configuration (name, target, model, language and two brand flags) in
 * the app's default shared preferences. Each getter fetches the preferences again on every access,
 * so it reflects the latest write. write() stores every field in one edit, and a mix of old and
 * new values is never seen.
 */
package com.zalririx.iposlite.printer

import android.content.Context
import android.preference.PreferenceManager

class PrinterEpsonSetting(private val mContext: Context) {
    /**
     * Gives an empty string, not null, when nothing is stored; the nullable type comes from
     * getString's signature.
     */
    val target: String? get() {
        val pref = PreferenceManager.getDefaultSharedPreferences(mContext)
        return pref.getString(PREF_KEY_TARGET, "")
    }

    val printname: String? get() {
        val pref = PreferenceManager.getDefaultSharedPreferences(mContext)
        return pref.getString(PREF_PRINTER_NAME, "")
    }

    /**
     * Gives -1 until write() has stored a model; lang does the same.
     */
    val model: Int get() {
        val pref = PreferenceManager.getDefaultSharedPreferences(mContext)
        return pref.getInt(
            PREF_KEY_MODEL,
            -1
        )
    }

    val lang: Int get() {
        val pref = PreferenceManager.getDefaultSharedPreferences(mContext)
        return pref.getInt(
            PREF_KEY_LANG,
            -1
        )
    }

    /**
     * Stays false after write(), because write() always stores false for this key.
     */
    val star: Boolean get() {
        val pref = PreferenceManager.getDefaultSharedPreferences(mContext)
        return pref.getBoolean(PREF_KEY_STAR, false)
    }

    val epson: Boolean get() {
        val pref = PreferenceManager.getDefaultSharedPreferences(mContext)
        return pref.getBoolean(PREF_KEY_EPSON, false)
    }

    /**
     * apply() updates the in-memory preferences at once and saves to disk in the background, so
     * the getters see the new values immediately.
     */
    fun write(model: Int, printername: String, target: String, lang: Int) {
        val pref = PreferenceManager.getDefaultSharedPreferences(mContext)
        pref.edit()
            .putString(PREF_PRINTER_NAME, printername)
            .putString(PREF_KEY_TARGET, target)
            .putInt(PREF_KEY_MODEL, model)
            .putInt(PREF_KEY_LANG, lang)
            .putBoolean(PREF_KEY_STAR, false)
            .putBoolean(PREF_KEY_EPSON, true)
            .apply()
    }

    companion object {
        val PREF_KEY_TARGET = "pref_key_target"
        val PREF_KEY_MODEL = "pref_key_model"
        val PREF_KEY_LANG = "pref_key_lang"
        val PREF_KEY_STAR = "pref_key_star"
        val PREF_PRINTER_NAME = "pref_print_name"
        /**
         * This is a var, so reassigning it changes the key that both write() and epson use.
         */
        var PREF_KEY_EPSON = "pref_key_epson"
    }
}
