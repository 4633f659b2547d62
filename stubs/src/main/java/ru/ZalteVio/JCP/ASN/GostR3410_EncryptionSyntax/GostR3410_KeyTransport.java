/*
 * Stand-in for the vendor's generated ASN.1 class GostR3410-KeyTransport (RFC 4490):
 * SEQUENCE { sessionEncryptedKey Gost28147-89-EncryptedKey,
 * transportParameters [0] IMPLICIT GostR3410-TransportParameters OPTIONAL }.
 */
package ru.ZalteVio.JCP.ASN.GostR3410_EncryptionSyntax;

import com.objsys.asn1j.runtime.Asn1Type;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

import ru.ZalteVio.JCP.ASN.Gost28147_89_EncryptionSyntax.Gost28147_89_EncryptedKey;

public class GostR3410_KeyTransport extends Asn1Type {

    public Gost28147_89_EncryptedKey sessionEncryptedKey;
    /** Optional; null when absent. */
    public GostR3410_TransportParameters transportParameters;

    public GostR3410_KeyTransport() {
    }

    protected DERObject toAsn1() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(toAsn1(sessionEncryptedKey));
        if (transportParameters != null) {
            v.add(new DERTaggedObject(false, 0, toAsn1(transportParameters)));
        }
        return new DERSequence(v);
    }

    protected void fromAsn1(DERObject obj) {
        ASN1Sequence seq = ASN1Sequence.getInstance(obj);
        sessionEncryptedKey = new Gost28147_89_EncryptedKey();
        fromAsn1(sessionEncryptedKey, seq.getObjectAt(0).getDERObject());
        transportParameters = null;
        if (seq.size() > 1) {
            transportParameters = new GostR3410_TransportParameters();
            fromAsn1(transportParameters,
                    ASN1Sequence.getInstance((ASN1TaggedObject) seq.getObjectAt(1), false).getDERObject());
        }
    }
}
