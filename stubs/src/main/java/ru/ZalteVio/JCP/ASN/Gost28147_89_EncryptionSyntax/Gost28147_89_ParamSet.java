/*
 * Stand-in for the vendor's generated ASN.1 class Gost28147-89-ParamSet (RFC 4357):
 * an OBJECT IDENTIFIER naming a GOST 28147-89 parameter set.
 */
package ru.ZalteVio.JCP.ASN.Gost28147_89_EncryptionSyntax;

import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;

public class Gost28147_89_ParamSet extends Asn1ObjectIdentifier {

    public Gost28147_89_ParamSet() {
    }

    public Gost28147_89_ParamSet(int[] value) {
        super(value);
    }
}
