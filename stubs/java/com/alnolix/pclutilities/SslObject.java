// A stand-in for the vendor's PCL utilities class com.alnolix.pclutilities.SslObject (a keystore name and password), which can't be had here.
package com.alnolix.pclutilities;

public class SslObject {
    private final String filename;
    private final String password;

    public SslObject(String filename, String password) {
        this.filename = filename;
        this.password = password;
    }

    public String getFilename() {
        return filename;
    }

    public String getPassword() {
        return password;
    }
}
