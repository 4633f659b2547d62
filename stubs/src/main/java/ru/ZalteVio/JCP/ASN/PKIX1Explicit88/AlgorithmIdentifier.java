/*
 * Stand-in for the vendor's generated ASN.1 class AlgorithmIdentifier (RFC 5280):
 * SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }.
 */
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1OpenType;
import com.objsys.asn1j.runtime.Asn1Type;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;

public class AlgorithmIdentifier extends Asn1Type {

    public Asn1ObjectIdentifier algorithm;
    /** The parameters, or null when absent. */
    public Asn1OpenType parameters;

    public AlgorithmIdentifier() {
    }

    protected DERObject toAsn1() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(toAsn1(algorithm));
        if (parameters != null) {
            v.add(toAsn1(parameters));
        }
        return new DERSequence(v);
    }

    protected void fromAsn1(DERObject obj) {
        ASN1Sequence seq = ASN1Sequence.getInstance(obj);
        algorithm = new Asn1ObjectIdentifier();
        fromAsn1(algorithm, seq.getObjectAt(0).getDERObject());
        parameters = null;
        if (seq.size() > 1) {
            parameters = new Asn1OpenType();
            fromAsn1(parameters, seq.getObjectAt(1).getDERObject());
        }
    }
}
