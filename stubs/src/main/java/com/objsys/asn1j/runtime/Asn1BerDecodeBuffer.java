/*
 * Stand-in for the ASN.1 runtime's BER/DER decode buffer.
 */
package com.objsys.asn1j.runtime;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERObject;

public class Asn1BerDecodeBuffer {

    private final ByteArrayInputStream in;

    public Asn1BerDecodeBuffer(byte[] data) {
        in = new ByteArrayInputStream(data);
    }

    /** Rewinds the buffer to its start. */
    public void reset() {
        in.reset();
    }

    DERObject readObject() throws IOException {
        DERObject obj = new ASN1InputStream(in).readObject();
        if (obj == null) {
            throw new EOFException("no ASN.1 value left in buffer");
        }
        return obj;
    }
}
