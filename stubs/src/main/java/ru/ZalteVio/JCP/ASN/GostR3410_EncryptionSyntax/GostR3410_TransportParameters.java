/*
 * Stand-in for the vendor's generated ASN.1 class GostR3410-TransportParameters (RFC 4490):
 * SEQUENCE { encryptionParamSet OBJECT IDENTIFIER,
 * ephemeralPublicKey [0] IMPLICIT SubjectPublicKeyInfo OPTIONAL, ukm OCTET STRING }.
 */
package ru.ZalteVio.JCP.ASN.GostR3410_EncryptionSyntax;

import com.objsys.asn1j.runtime.Asn1OctetString;
import com.objsys.asn1j.runtime.Asn1Type;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

import ru.ZalteVio.JCP.ASN.Gost28147_89_EncryptionSyntax.Gost28147_89_ParamSet;
import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.SubjectPublicKeyInfo;

public class GostR3410_TransportParameters extends Asn1Type {

    public Gost28147_89_ParamSet encryptionParamSet;
    /** Optional; null when absent. */
    public SubjectPublicKeyInfo ephemeralPublicKey;
    public Asn1OctetString ukm;

    public GostR3410_TransportParameters() {
    }

    protected DERObject toAsn1() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(toAsn1(encryptionParamSet));
        if (ephemeralPublicKey != null) {
            v.add(new DERTaggedObject(false, 0, toAsn1(ephemeralPublicKey)));
        }
        v.add(toAsn1(ukm));
        return new DERSequence(v);
    }

    protected void fromAsn1(DERObject obj) {
        ASN1Sequence seq = ASN1Sequence.getInstance(obj);
        encryptionParamSet = new Gost28147_89_ParamSet();
        fromAsn1(encryptionParamSet, seq.getObjectAt(0).getDERObject());
        ephemeralPublicKey = null;
        int i = 1;
        DEREncodable next = seq.getObjectAt(i);
        if (next instanceof ASN1TaggedObject) {
            ephemeralPublicKey = new SubjectPublicKeyInfo();
            fromAsn1(ephemeralPublicKey, ASN1Sequence.getInstance((ASN1TaggedObject) next, false).getDERObject());
            i++;
        }
        ukm = new Asn1OctetString();
        fromAsn1(ukm, seq.getObjectAt(i).getDERObject());
    }
}
