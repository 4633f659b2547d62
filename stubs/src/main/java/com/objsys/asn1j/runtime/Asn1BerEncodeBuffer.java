/*
 * Stand-in for the ASN.1 runtime's BER/DER encode buffer.
 */
package com.objsys.asn1j.runtime;

import java.io.ByteArrayOutputStream;

public class Asn1BerEncodeBuffer {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public Asn1BerEncodeBuffer() {
    }

    void write(byte[] der) {
        out.write(der, 0, der.length);
    }

    /** Returns a copy of everything encoded into this buffer. */
    public byte[] getMsgCopy() {
        return out.toByteArray();
    }
}
