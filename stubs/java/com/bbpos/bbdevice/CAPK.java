// A stand-in for the vendor's BBPOS reader SDK class com.bbpos.bbdevice.CAPK (a CA public key held by the reader), which can't be had here.
package com.bbpos.bbdevice;

public class CAPK {
}
