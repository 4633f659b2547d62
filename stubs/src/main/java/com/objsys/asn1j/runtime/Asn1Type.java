/*
 * Stand-in for the ASN.1 runtime's base type of generated classes; encodes and decodes
 * through BouncyCastle's ASN.1 objects.
 */
package com.objsys.asn1j.runtime;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERObject;

public abstract class Asn1Type {

    /**
     * Decodes the next value in the buffer into this object.
     */
    public void decode(Asn1BerDecodeBuffer buffer) throws IOException {
        fromAsn1(buffer.readObject());
    }

    /**
     * Appends the DER encoding of this value to the buffer.
     *
     * @return the number of bytes written
     */
    public int encode(Asn1BerEncodeBuffer buffer) throws IOException {
        byte[] der = toAsn1().getEncoded(ASN1Encodable.DER);
        buffer.write(der);
        return der.length;
    }

    /** Returns this value as a BouncyCastle ASN.1 object. */
    protected abstract DERObject toAsn1();

    /** Sets this value from a BouncyCastle ASN.1 object. */
    protected abstract void fromAsn1(DERObject obj);

    /** Converts a nested value (lets subclasses in other packages reach {@link #toAsn1()}). */
    protected static DERObject toAsn1(Asn1Type value) {
        return value.toAsn1();
    }

    /** Sets a nested value (lets subclasses in other packages reach {@link #fromAsn1(DERObject)}). */
    protected static void fromAsn1(Asn1Type value, DERObject obj) {
        value.fromAsn1(obj);
    }
}
