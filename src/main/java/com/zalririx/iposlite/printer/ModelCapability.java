/*
 * Each model index reads the same position in several parallel arrays: display title, name
 * prefixes, StarIO emulation, port settings string, and whether a drawer-open status applies.
 * Every array has sixteen entries, so adding a model means appending to all of them at the same
 * position.
 */
package com.zalririx.iposlite.printer;

import com.starmicronics.starioextension.StarIoExt.Emulation;

/**
 * The Star models this app knows, looked up by index. getModel matches a model name as StarIO
 * reports it (or a Bluetooth device name) by its leading characters.
 */
public class ModelCapability {
    /**
     * Returned by getModel when no prefix matches; passing it to the getters indexes -1 and
     * throws.
     */
    public static final int NONE = -1;

    private static final String[] TITLES = {
            "mPOP", "FVP10", "TSP100", "TSP650II", "TSP700II", "TSP800II", "SP700",
            "SM-S210i", "SM-S220i", "SM-S230i", "SM-T300i", "SM-T400i", "SM-L200",
            "BSC10", "mC-Print2", "mC-Print3"};
    private static final String[][] NAME_PREFIXES = {
            {"mPOP", "STAR mPOP"}, {"FVP10"}, {"TSP1"}, {"TSP65"}, {"TSP7"}, {"TSP8"}, {"SP7"},
            {"SM-S210"}, {"SM-S220"}, {"SM-S230"}, {"SM-T300"}, {"SM-T400"}, {"SM-L200"},
            {"BSC10"}, {"MCP2"}, {"MCP3"}};
    private static final Emulation[] EMULATIONS = {
            Emulation.StarPRNT, Emulation.StarLine, Emulation.StarGraphic, Emulation.StarLine,
            Emulation.StarLine, Emulation.StarLine, Emulation.StarDotImpact,
            Emulation.EscPosMobile, Emulation.EscPosMobile, Emulation.EscPosMobile,
            Emulation.EscPosMobile, Emulation.EscPosMobile, Emulation.StarPRNT,
            Emulation.EscPos, Emulation.StarPRNT, Emulation.StarPRNT};
    private static final String[] PORT_SETTINGS = {
            "", "", "", "", "", "", "",
            "mini", "mini", "mini", "mini", "mini", "Portable",
            "escpos", "", ""};
    /** Only the portable SM models have no cash drawer port, so no drawer-open status to choose. */
    private static final boolean[] DRAWER_OPEN_STATUS = {
            true, true, true, true, true, true, true,
            false, false, false, false, false, false,
            true, true, true};

    /**
     * Checks models in index order and returns the first hit, so order decides overlaps. For
     * example, "STAR mPOP" matches index 0 and "TSP650II" matches "TSP65" at index 3. Matching is
     * case-sensitive, and a null name throws.
     */
    public static int getModel(String modelName) {
        for (int model = 0; model < NAME_PREFIXES.length; model++) {
            for (String prefix : NAME_PREFIXES[model]) {
                if (modelName.startsWith(prefix)) {
                    return model;
                }
            }
        }
        return NONE;
    }

    /**
     * Returns the array itself, so a row index in a list built from it is the model index.
     */
    static String[] getModelTitles() {
        return TITLES;
    }

    public static String getModelTitle(int model) {
        return TITLES[model];
    }

    public static Emulation getEmulation(int model) {
        return EMULATIONS[model];
    }

    public static String getPortSettings(int model) {
        return PORT_SETTINGS[model];
    }

    public static boolean getDrawerOpenStatus(int model) {
        return DRAWER_OPEN_STATUS[model];
    }
}
