/*
 * Stand-in for the ASN.1 runtime's OBJECT IDENTIFIER type.
 */
package com.objsys.asn1j.runtime;

import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;

public class Asn1ObjectIdentifier extends Asn1Type {

    /** The arcs of the identifier. */
    public int[] value;

    public Asn1ObjectIdentifier() {
    }

    public Asn1ObjectIdentifier(int[] value) {
        this.value = value;
    }

    protected DERObject toAsn1() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(value[i]);
        }
        return new DERObjectIdentifier(sb.toString());
    }

    protected void fromAsn1(DERObject obj) {
        String[] arcs = DERObjectIdentifier.getInstance(obj).getId().split("\\.");
        value = new int[arcs.length];
        for (int i = 0; i < arcs.length; i++) {
            value[i] = Integer.parseInt(arcs[i]);
        }
    }
}
