/*
 * Stand-in for the vendor's JCP Base64 encoder (one line, no wrapping).
 */
package ru.ZalteVio.JCP.tools;

import java.util.Base64;

public class Encoder {

    public String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
