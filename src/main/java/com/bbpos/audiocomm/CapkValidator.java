/*
 * Static helpers that check and convert the arguments of reader requests before they reach the
 * vendor device. They cover hex and length rules for CAPK fields and locations, text forms of
 * amounts and terminal time, a fraction-digit table for currency codes, and name-based enum
 * mapping. The only shared state is the currency table, filled once when the class loads. Most
 * conversions fail soft: a mapping with no match gives null, and a checksum that can't be computed
 * gives an empty string.
 */
package com.bbpos.audiocomm;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Input checks and conversions for the request methods: hex strings, CAPKs, currencies, and the
 * listener's enums turned into the vendor device's.
 */
final class CapkValidator {

    /** ISO 4217 numeric code, padded to four digits, to the number of fraction digits. */
    static final Hashtable<String, Integer> currencyExponents = new Hashtable<String, Integer>();

    static {
        // Codes are stored padded to four digits, so a lookup must pad too: "0392" is found with 0
        // fraction digits, while "392" is not found.
        String[][] table = {
                {"0036", "2"}, {"0124", "2"}, {"0156", "2"}, {"0344", "2"}, {"0356", "2"},
                {"0360", "2"}, {"0392", "0"}, {"0410", "0"}, {"0458", "2"}, {"0554", "2"},
                {"0608", "2"}, {"0643", "2"}, {"0682", "2"}, {"0702", "2"}, {"0704", "0"},
                {"0764", "2"}, {"0784", "2"}, {"0826", "2"}, {"0840", "2"}, {"0901", "2"},
                {"0949", "2"}, {"0978", "2"}, {"0986", "2"}};
        for (String[] row : table) {
            currencyExponents.put(row[0], Integer.valueOf(row[1]));
        }
    }

    /**
     * The empty string passes because * allows zero characters, so callers that need content check
     * the length themselves, as isValidCapk does for the modulus.
     */
    static boolean isHexString(String s) {
        return s != null && s.matches("[0-9A-Fa-f]*");
    }

    static String toStringValue(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * An amount given as a String or a number, as plain decimal text.
     */
    static String toAmountString(Object value) {
        // Going through toString and then BigDecimal removes exponent notation: the Double 1.5
        // gives "1.5", and the Double 1e7 prints as "1.0E7" and comes back as "10000000".
        if (value instanceof Number) {
            return new java.math.BigDecimal(value.toString()).toPlainString();
        }
        return toStringValue(value);
    }

    /**
     * The terminal time as "yyMMddHHmmss"; a Date is formatted, anything else taken as text.
     */
    static String toTerminalTime(Object value) {
        if (value instanceof Date) {
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
            // It uses the default time zone and a two-digit year followed by month, day and
            // 24-hour time.
            return new SimpleDateFormat("yyMMddHHmmss", Locale.ENGLISH).format((Date) value);
        }
        return toStringValue(value);
    }

    static BaseController.TransactionType2 toTransactionType(Object value) {
        // Null and a constant pass through as they are. Text must match a constant name exactly,
        // so "goods" throws IllegalArgumentException instead of returning null, unlike the device
        // mappings below.
        if (value == null || value instanceof BaseController.TransactionType2) {
            return (BaseController.TransactionType2) value;
        }
        return BaseController.TransactionType2.valueOf(value.toString());
    }

    static com.bbpos.bbdevice.DeviceController.TransactionType toDeviceTransactionType(BaseController.TransactionType2 type) {
        // The catch covers a null type, where name() throws, and a name the vendor enum lacks,
        // where valueOf throws; both give null. The three mappings below work the same way.
        try {
            return com.bbpos.bbdevice.DeviceController.TransactionType.valueOf(type.name());
        } catch (Exception e) {
            return null;
        }
    }

    static com.bbpos.bbdevice.DeviceController.CheckCardMode toDeviceCheckMode(BaseController.CheckCardMode mode) {
        try {
            return com.bbpos.bbdevice.DeviceController.CheckCardMode.valueOf(mode.name());
        } catch (Exception e) {
            return null;
        }
    }

    static com.bbpos.bbdevice.DeviceController.EmvOption toEmvOption(BaseController.EmvOption option) {
        try {
            return com.bbpos.bbdevice.DeviceController.EmvOption.valueOf(option.name());
        } catch (Exception e) {
            return null;
        }
    }

    static com.bbpos.bbdevice001.DeviceController.VasTerminalMode convertVasTerminalMode(BaseController.VasTerminalMode mode) {
        try {
            return com.bbpos.bbdevice001.DeviceController.VasTerminalMode.valueOf(mode.name());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unlike the enum mappings above, these pass the constant's name on as plain text and do no
     * lookup.
     */
    static Object convertNdefRecord(BaseController.NdefRecord record) {
        return record == null ? null : record.name();
    }

    static Object encryptionMethodToValue(BaseController.EncryptionMethod value) {
        return value == null ? null : value.name();
    }

    static Object keySourceToValue(BaseController.KeySource value) {
        return value == null ? null : value.name();
    }

    static Object encryptionPaddingToValue(BaseController.EncryptionPadding value) {
        return value == null ? null : value.name();
    }

    static Object keyUsageToValue(BaseController.KeyUsage value) {
        return value == null ? null : value.name();
    }

    /**
     * The CAPK as the vendor device takes it: its fields by name.
     */
    static Hashtable<String, String> toDeviceCapk(CapkInfo capk) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        String[][] fields = {{"location", capk.location}, {"rid", capk.rid}, {"index", capk.index},
                {"exponent", capk.exponent}, {"modulus", capk.modulus}, {"checksum", capk.checksum},
                {"size", capk.size}};
        // Null fields are left out because Hashtable rejects null values, so a CapkInfo with only
        // location set gives a one-entry table.
        for (String[] field : fields) {
            if (field[1] != null) {
                table.put(field[0], field[1]);
            }
        }
        return table;
    }

    /**
     * A location of one or two bytes in hex.
     */
    static boolean isValidLocation(String location) {
        // One to four hex characters, so "A" and "00FF" pass and "10000" and "" fail; odd lengths
        // are accepted.
        return location != null && location.length() >= 1 && location.length() <= 4 && isHexString(location);
    }

    static boolean validateLocationTable(Hashtable<String, String> table) {
        return isValidLocation(table.get("location"));
    }

    /**
     * A 5-byte RID and a 1-byte index, in hex.
     */
    static boolean isValidCapkLocationInput(Hashtable<String, String> params) {
        String rid = params.get("rid");
        String index = params.get("index");
        // The RID must be exactly ten hex characters and the index one or two, so "5" and "05"
        // both pass.
        return rid != null && rid.length() == 10 && isHexString(rid)
                && index != null && index.length() >= 1 && index.length() <= 2 && isHexString(index);
    }

    /**
     * Location, RID, index, exponent and modulus in hex, with a 20-byte checksum.
     */
    static boolean isValidCapk(CapkInfo capk) {
        // The exponent takes one to six hex characters. The size field is never checked, and the
        // checksum is checked only for its form here, not against computeCapkChecksum.
        return isValidLocation(capk.location) && capk.rid != null && capk.rid.length() == 10
                && isHexString(capk.rid) && capk.index != null && capk.index.length() >= 1
                && capk.index.length() <= 2 && isHexString(capk.index) && capk.exponent != null
                && capk.exponent.length() >= 1 && capk.exponent.length() <= 6
                && isHexString(capk.exponent) && capk.modulus != null && capk.modulus.length() > 0
                && isHexString(capk.modulus) && capk.checksum != null
                && capk.checksum.length() == 40 && isHexString(capk.checksum);
    }

    /**
     * The EMV CAPK check value: SHA-1 over RID, index, modulus and exponent, in hex.
     */
    static String computeCapkChecksum(CapkInfo capk) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            for (String field : new String[] {capk.rid, capk.index, capk.modulus, capk.exponent}) {
                // An odd-length field gets a leading zero so hexToBytes accepts it; for example,
                // the exponent "3" is hashed as the single byte 03.
                digest.update(ByteUtil.hexToBytes(field.length() % 2 != 0 ? "0" + field : field));
            }
            return ByteUtil.toHexString(digest.digest());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Splits concatenated BER tags ("9F335F2A") into single tags; a tag cut short ends the list.
     */
    static List<String> splitTlvTags(String tags) {
        List<String> list = new ArrayList<String>();
        int i = 0;
        // Each pass reads one tag starting at i. A first byte whose low five bits are all set
        // marks a tag that runs past one byte. For "9F335F2A", 9F and then 5F each start a
        // two-byte tag.
        while (i + 2 <= tags.length()) {
            int end = i + 2;
            if ((Integer.parseInt(tags.substring(i, i + 2), 16) & 0x1F) == 0x1F) {
                // Bytes with the high bit set continue the tag, and the first byte without it ends
                // the tag; the following end += 2 takes that byte in, so "9F33" ends at the byte
                // 33.
                while (end + 2 <= tags.length() && (Integer.parseInt(tags.substring(end, end + 2), 16) & 0x80) != 0) {
                    end += 2;
                }
                end += 2;
            }
            // A long tag missing its last byte runs past the end and stops the loop, so "9F" alone
            // gives an empty list. A single trailing character fails the while test and is
            // dropped, and non-hex text throws NumberFormatException.
            if (end > tags.length()) {
                break;
            }
            list.add(tags.substring(i, end).toUpperCase(Locale.ENGLISH));
            i = end;
        }
        return list;
    }
}
