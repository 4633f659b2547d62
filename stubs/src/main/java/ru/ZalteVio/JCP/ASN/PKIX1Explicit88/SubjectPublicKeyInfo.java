/*
 * Stand-in for the vendor's generated ASN.1 class SubjectPublicKeyInfo (RFC 5280):
 * SEQUENCE { algorithm AlgorithmIdentifier, subjectPublicKey BIT STRING }.
 */
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1Type;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;

public class SubjectPublicKeyInfo extends Asn1Type {

    public AlgorithmIdentifier algorithm;
    private DERBitString subjectPublicKey;

    public SubjectPublicKeyInfo() {
    }

    protected DERObject toAsn1() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(toAsn1(algorithm));
        v.add(subjectPublicKey);
        return new DERSequence(v);
    }

    protected void fromAsn1(DERObject obj) {
        ASN1Sequence seq = ASN1Sequence.getInstance(obj);
        algorithm = new AlgorithmIdentifier();
        fromAsn1(algorithm, seq.getObjectAt(0).getDERObject());
        subjectPublicKey = DERBitString.getInstance(seq.getObjectAt(1));
    }
}
