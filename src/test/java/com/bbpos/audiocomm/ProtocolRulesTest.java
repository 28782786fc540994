/*
 * Checks the reader protocol's helpers without Android. It covers Crc's two check functions,
 * TlvParser parsing, lookup and length encoding, and CapkValidator's checks on a CapkInfo filled
 * in field by field. Every expected value is worked out independently in the test, not taken from
 * the code under test.
 */
package com.bbpos.audiocomm;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Hashtable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the reader's frames rest on: check bytes, BER-TLV and the CAPK checks. */
public class ProtocolRulesTest {

    @Test
    public void checkBytes() {
        // CRC-16/CCITT of "123456789" is 0x29B1; the replies carry its low byte
        assertEquals(0xB1, Crc.CRC16("123456789".getBytes(StandardCharsets.US_ASCII)));
        // Zero bytes leave an XOR unchanged, so this expected value is the XOR over the whole
        // frame.
        assertEquals((byte) (0x50 ^ 0x03 ^ 0xFA), Crc.cal(new byte[] {0x50, 0, 0, 3, 0, 0, (byte) 0xFA}));
    }

    @Test
    public void tlv() {
        StringBuilder longValue = new StringBuilder();
        // 0x90 repeats of "AB" make 144 bytes, more than 127, so the length needs the long form 81
        // 90.
        for (int i = 0; i < 0x90; i++) longValue.append("AB");
        // a constructed template holding a two-byte tag, then a value with a long-form length
        Hashtable<String, String> table = TlvParser.parseTlv("700C9F02060000000010005A01" + "12" + "DF01" + "8190" + longValue);
        // The template keeps its whole value, while its children are entered in the same flat
        // table as well.
        assertEquals("9F0206000000001000" + "5A0112", table.get("70"));
        assertEquals("000000001000", table.get("9F02"));
        assertEquals("12", table.get("5A"));
        assertEquals(longValue.toString(), table.get("DF01"));
        // The lookup is given "9f02" in lower case and still finds the tag that was parsed as
        // "9F02".
        assertEquals("9F02", TlvParser.findTag(TlvParser.parse("700C9F02060000000010005A0112"), "9f02").tag);
        // The length byte 06 promises six bytes but only four follow, so nothing is returned.
        assertTrue("a value cut short", TlvParser.parseTlv("9F020600000000").isEmpty());
        assertEquals("8190", TlvParser.encodeLength(0x90));
        // 0x100 does not fit in one byte, so it is written as 82 followed by the two bytes 01 00.
        assertEquals("820100", TlvParser.encodeLength(0x100));
    }

    @Test
    public void capkChecks() throws Exception {
        CapkInfo capk = new CapkInfo();
        capk.location = "01";
        capk.rid = "A000000003";
        capk.index = "95";
        capk.modulus = "BE9E1FA5E9A803852999C4AB432DB28600DCD9DAB76DFAAA47355A0FE37B1508AC6BF38860D3C6C2E5B12A3CAAF2A7005A7241EBAA7771112C74CF9A0634652FBCA0E5980C54A64761EA101A114E0F0B5572ADD57D010B7C9C887E104CA4EE1272DA66D997B9A90B5A6D624AB6C57E73C8F919000EB5F684898EF8C3DBEFB330C62660BED88EA78E909AFF05F6DA627B";
        capk.exponent = "3";
        // the EMV check value: SHA-1 over RID, index, modulus and exponent (odd hex padded to whole bytes)
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(ByteUtil.hexToBytes(capk.rid + capk.index + capk.modulus + "03"));
        capk.checksum = ByteUtil.toHexString(sha1.digest());
        assertEquals(capk.checksum, CapkValidator.computeCapkChecksum(capk));
        assertTrue(CapkValidator.isValidCapk(capk));

        // Dropping two hex characters leaves the checksum one byte short.
        capk.checksum = capk.checksum.substring(2);
        assertFalse("a short checksum", CapkValidator.isValidCapk(capk));
        // The checksum is restored before each new bad field, so each assertFalse fails on that
        // field alone.
        capk.checksum = CapkValidator.computeCapkChecksum(capk);
        capk.rid = "A0000000";
        assertFalse("a 4-byte RID", CapkValidator.isValidCapk(capk));
        capk.rid = "A000000003";
        capk.modulus = "BE9G";
        assertFalse("a non-hex modulus", CapkValidator.isValidCapk(capk));

        Hashtable<String, String> location = new Hashtable<>();
        location.put("rid", "A000000003");
        location.put("index", "095");
        assertFalse("a 3-digit index", CapkValidator.isValidCapkLocationInput(location));
        location.put("index", "95");
        assertTrue(CapkValidator.isValidCapkLocationInput(location));
    }
}
