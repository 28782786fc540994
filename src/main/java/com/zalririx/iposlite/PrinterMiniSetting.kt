/*
 * Reads and writes the mini Bluetooth printer's settings in the app's default shared preferences.
 * Each property reads preferences afresh on every access, so values follow the latest write
 * without caching. Besides storing this printer's target, model and language, write sets the mini
 * flag and clears the Star and Epson flags, so the saved selection points at this printer alone.
 */
package com.zalririx.iposlite

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.preference.PreferenceManager

class PrinterMiniSetting(private val mContext: Context) {
    val target: String?
        get() {
            val pref = PreferenceManager.getDefaultSharedPreferences(mContext)
            // An empty string means no target was saved.
            return pref.getString(PREF_KEY_TARGET, "")
        }

    val model: String
        get() {
            val pref = PreferenceManager.getDefaultSharedPreferences(mContext)
            return pref.getString(PREF_KEY_MODEL, "-") ?: "-"
        }

    val lang: Int
        get() {
            val pref = PreferenceManager.getDefaultSharedPreferences(mContext)
            // Returns -1 when no language was saved.
            return pref.getInt(PREF_KEY_LANG, -1)
        }

    val mini: Boolean
        get() {
            val pref = PreferenceManager.getDefaultSharedPreferences(mContext)
            return pref.getBoolean(PREF_KEY_MINI, false)
        }

    /**
     * True when the saved target is a Bluetooth Low Energy-only device, which has no serial port
     * to connect to; false also when the target is no Bluetooth address.
     */
    fun getIsBle(): Boolean {
        val address = target
        // The && order matters: getRemoteDevice throws on an invalid address, so the address check
        // must come first.
        return BluetoothAdapter.checkBluetoothAddress(address)
                && BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).type == BluetoothDevice.DEVICE_TYPE_LE
    }

    fun write(model: String, target: String, lang: Int) {
        val pref = PreferenceManager.getDefaultSharedPreferences(mContext)
        pref.edit()
                .putString(PREF_KEY_TARGET, target)
                .putString(PREF_KEY_MODEL, model)
                .putInt(PREF_KEY_LANG, lang)
                .putBoolean(PREF_KEY_STAR, false)
                .putBoolean(PREF_KEY_EPSON, false)
                .putBoolean(PREF_KEY_MINI, true)
                .apply()
    }

    companion object {
        /**
         * Key names are plain strings; renaming one orphans values already saved under the old
         * name.
         */
        val PREF_KEY_TARGET = "pref_key_target"
        val PREF_KEY_MODEL = "pref_key_model"
        val PREF_KEY_LANG = "pref_key_lang"
        val PREF_KEY_STAR = "pref_key_star"
        val PREF_KEY_EPSON = "pref_key_epson"
        val PREF_KEY_MINI = "pref_key_mini"
    }
}
