/*
 * Stand-in for the ASN.1 runtime's OCTET STRING type.
 */
package com.objsys.asn1j.runtime;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;

public class Asn1OctetString extends Asn1Type {

    public byte[] value;

    public Asn1OctetString() {
    }

    public Asn1OctetString(byte[] value) {
        this.value = value;
    }

    protected DERObject toAsn1() {
        return new DEROctetString(value);
    }

    protected void fromAsn1(DERObject obj) {
        value = ASN1OctetString.getInstance(obj).getOctets();
    }
}
