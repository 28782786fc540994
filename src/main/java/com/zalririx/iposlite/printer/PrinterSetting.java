package com.zalririx.iposlite.printer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.starmicronics.starioextension.StarIoExt;

/**
 * The saved Star printer. Values live in default shared preferences beside those of
 * PrinterEpsonSetting and PrinterMiniSetting, which share the printer-type flags: write() marks
 * Star as the active printer type and clears the Epson and mini flags.
 */
public class PrinterSetting {
    /** StarIO port name prefixes, as taken by StarIOPort.searchPrinter. */
    public static final String IF_TYPE_ETHERNET = "TCP:";
    public static final String IF_TYPE_BLUETOOTH = "BT:";
    public static final String IF_TYPE_USB = "USB:";

    /** Paper sizes are the printable width in dots, which is also the width of a raster image. */
    public static final int PAPER_SIZE_TWO_INCH = 384;
    public static final int PAPER_SIZE_THREE_INCH = 576;
    public static final int PAPER_SIZE_FOUR_INCH = 832;
    public static final int PAPER_SIZE_ESCPOS_THREE_INCH = 512;
    public static final int PAPER_SIZE_DOT_THREE_INCH = 210;

    public static final int LANGUAGE_ENGLISH = 0;
    public static final int LANGUAGE_CJK_UNIFIED_IDEOGRAPH = 1;

    private static final String PREF_KEY_MODEL_NAME = "pref_key_star_model_name";
    private static final String PREF_KEY_PORT_NAME = "pref_key_star_port_name";
    private static final String PREF_KEY_MAC_ADDRESS = "pref_key_star_mac_address";
    private static final String PREF_KEY_PORT_SETTINGS = "pref_key_star_port_settings";
    private static final String PREF_KEY_EMULATION = "pref_key_star_emulation";
    private static final String PREF_KEY_DRAWER_OPEN_STATUS = "pref_key_star_drawer_open_status";
    private static final String PREF_KEY_STAR = "pref_key_star";
    private static final String PREF_KEY_EPSON = "pref_key_epson";
    private static final String PREF_KEY_MINI = "pref_key_mini";

    private final Context mContext;

    public PrinterSetting(Context context) {
        mContext = context;
    }

    public static PrinterSetting getSharedPreferencesModel(Context context) {
        return new PrinterSetting(context);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /** Empty until write() has stored a printer; so are the port name, MAC and port settings. */
    public String getModelName() {
        return prefs().getString(PREF_KEY_MODEL_NAME, "");
    }

    public String getPortName() {
        return prefs().getString(PREF_KEY_PORT_NAME, "");
    }

    public String getMacAddress() {
        return prefs().getString(PREF_KEY_MAC_ADDRESS, "");
    }

    public String getPortSettings() {
        return prefs().getString(PREF_KEY_PORT_SETTINGS, "");
    }

    public StarIoExt.Emulation getEmulation() {
        return StarIoExt.Emulation.valueOf(prefs().getString(PREF_KEY_EMULATION, StarIoExt.Emulation.StarLine.name()));
    }

    public boolean getStar() {
        return prefs().getBoolean(PREF_KEY_STAR, false);
    }

    /** A null drawer-open status is saved as true, the value used for models that have no choice. */
    public void write(String modelName, String portName, String macAddress, String portSettings,
                      StarIoExt.Emulation emulation, Boolean drawerOpenStatus) {
        prefs().edit()
                .putString(PREF_KEY_MODEL_NAME, modelName)
                .putString(PREF_KEY_PORT_NAME, portName)
                .putString(PREF_KEY_MAC_ADDRESS, macAddress)
                .putString(PREF_KEY_PORT_SETTINGS, portSettings)
                .putString(PREF_KEY_EMULATION, emulation.name())
                .putBoolean(PREF_KEY_DRAWER_OPEN_STATUS, drawerOpenStatus == null || drawerOpenStatus)
                .putBoolean(PREF_KEY_STAR, true)
                .putBoolean(PREF_KEY_EPSON, false)
                .putBoolean(PREF_KEY_MINI, false)
                .apply();
    }
}
