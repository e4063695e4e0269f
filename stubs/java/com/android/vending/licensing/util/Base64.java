// Stand-in for the licensing library's Base64 codec, which no registry serves. The app uses only
// encode(byte[]), for HTTP Basic authentication; it hands on to java.util.Base64.
package com.android.vending.licensing.util;

public class Base64 {

    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
