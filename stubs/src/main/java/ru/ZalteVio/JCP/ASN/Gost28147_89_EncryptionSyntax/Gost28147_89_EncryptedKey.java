/*
 * Stand-in for the vendor's generated ASN.1 class Gost28147-89-EncryptedKey (RFC 4490):
 * SEQUENCE { encryptedKey OCTET STRING, maskKey [0] IMPLICIT OCTET STRING OPTIONAL,
 * macKey OCTET STRING }.
 */
package ru.ZalteVio.JCP.ASN.Gost28147_89_EncryptionSyntax;

import com.objsys.asn1j.runtime.Asn1OctetString;
import com.objsys.asn1j.runtime.Asn1Type;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

public class Gost28147_89_EncryptedKey extends Asn1Type {

    public Asn1OctetString encryptedKey;
    /** Optional; null when absent. */
    public Asn1OctetString maskKey;
    public Asn1OctetString macKey;

    public Gost28147_89_EncryptedKey() {
    }

    protected DERObject toAsn1() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(toAsn1(encryptedKey));
        if (maskKey != null) {
            v.add(new DERTaggedObject(false, 0, toAsn1(maskKey)));
        }
        v.add(toAsn1(macKey));
        return new DERSequence(v);
    }

    protected void fromAsn1(DERObject obj) {
        ASN1Sequence seq = ASN1Sequence.getInstance(obj);
        encryptedKey = new Asn1OctetString();
        fromAsn1(encryptedKey, seq.getObjectAt(0).getDERObject());
        maskKey = null;
        int i = 1;
        DEREncodable next = seq.getObjectAt(i);
        if (next instanceof ASN1TaggedObject) {
            maskKey = new Asn1OctetString();
            fromAsn1(maskKey, ASN1OctetString.getInstance((ASN1TaggedObject) next, false).getDERObject());
            i++;
        }
        macKey = new Asn1OctetString();
        fromAsn1(macKey, seq.getObjectAt(i).getDERObject());
    }
}
