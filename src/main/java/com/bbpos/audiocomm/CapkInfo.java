package com.bbpos.audiocomm;

/**
 * A certification authority public key as the reader stores it; all fields are hex strings.
 */
public class CapkInfo {
    public String location;
    public String rid;
    public String index;
    public String exponent;
    public String modulus;
    public String checksum;
    public String size;

    @Override
    public String toString() {
        return "CapkInfo{location=" + location + ", rid=" + rid + ", index=" + index + "}";
    }
}
