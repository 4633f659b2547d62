/*
 * Stand-in for the vendor's JCP Base64 decoder (MIME-tolerant: line breaks are skipped).
 */
package ru.ZalteVio.JCP.tools;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import ru.ZalteVio.JCP.Util.DirList;

public class Decoder {

    public byte[] decodeBuffer(String text) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(text.trim());
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    public byte[] decodeBuffer(InputStream in) throws IOException {
        return decodeBuffer(new String(DirList.convertInputStreamToByteArray(in), "ISO-8859-1"));
    }
}
