/*
 * Stand-in for the ASN.1 runtime's open type (ANY): keeps the value as it was decoded.
 */
package com.objsys.asn1j.runtime;

import org.bouncycastle.asn1.DERObject;

public class Asn1OpenType extends Asn1Type {

    private DERObject value;

    public Asn1OpenType() {
    }

    protected DERObject toAsn1() {
        return value;
    }

    protected void fromAsn1(DERObject obj) {
        value = obj;
    }
}
