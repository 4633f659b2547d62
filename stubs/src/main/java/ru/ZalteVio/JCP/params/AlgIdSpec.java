/*
 * Stand-in for the vendor's GOST public key algorithm identifier class: reads the
 * GostR3410-2001-PublicKeyParameters (RFC 4357) of an AlgorithmIdentifier.
 */
package ru.ZalteVio.JCP.params;

import java.io.IOException;

import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.GOST3410PublicKeyAlgParameters;

import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.AlgorithmIdentifier;

public class AlgIdSpec implements AlgIdInterface {

    /** Default encryption parameter set (RFC 4357): id-Gost28147-89-CryptoPro-A-ParamSet. */
    private static final int[] DEFAULT_CRYPT_PARAMS = {1, 2, 643, 2, 2, 31, 1};

    private final OID oid;
    private final ParamsInterface cryptParams;

    /**
     * @param algId key algorithm identifier whose parameters are
     *              GostR3410-2001-PublicKeyParameters
     * @throws IOException if the parameters cannot be encoded
     * @throws IllegalArgumentException if the parameters are missing or malformed
     */
    public AlgIdSpec(AlgorithmIdentifier algId) throws IOException {
        oid = new OID(algId.algorithm.value);
        if (algId.parameters == null) {
            throw new IllegalArgumentException("GOST key parameters are missing");
        }
        Asn1BerEncodeBuffer buf = new Asn1BerEncodeBuffer();
        algId.parameters.encode(buf);
        DERObjectIdentifier crypt = GOST3410PublicKeyAlgParameters.getInstance(
                ASN1Object.fromByteArray(buf.getMsgCopy())).getEncryptionParamSet();
        final OID cryptOid = crypt == null ? new OID(DEFAULT_CRYPT_PARAMS) : toOid(crypt.getId());
        cryptParams = new ParamsInterface() {
            public OID getOID() {
                return cryptOid;
            }
        };
    }

    public OID getOID() {
        return oid;
    }

    public ParamsInterface getCryptParams() {
        return cryptParams;
    }

    private static OID toOid(String dotted) {
        String[] arcs = dotted.split("\\.");
        int[] value = new int[arcs.length];
        for (int i = 0; i < arcs.length; i++) {
            value[i] = Integer.parseInt(arcs[i]);
        }
        return new OID(value);
    }
}
