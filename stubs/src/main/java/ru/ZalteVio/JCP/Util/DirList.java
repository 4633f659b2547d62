/*
 * Stand-in for the vendor's JCP stream and Base64 helpers.
 */
package ru.ZalteVio.JCP.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DirList {

    private DirList() {
    }

    public static byte[] convertInputStreamToByteArray(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** True when every byte is a Base64 letter, padding or white space. */
    public static boolean isBase64(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            final char c = (char) (data[i] & 0xff);
            if (!(Character.isLetterOrDigit(c) && c < 128) && c != '+' && c != '/' && c != '='
                    && !Character.isWhitespace(c)) {
                return false;
            }
        }
        return true;
    }
}
