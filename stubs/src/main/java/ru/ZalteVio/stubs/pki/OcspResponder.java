/*
 * Stand-in for the OCSP responder (RFC 6960) of the local test CA: answers with basic
 * responses signed with GOST R 34.10-2001, built with BouncyCastle's ASN.1 classes because
 * BouncyCastle 1.46's BasicOCSPRespGenerator knows no GOST signature name.
 */
package ru.ZalteVio.stubs.pki;

import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.CertID;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPRequest;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import org.bouncycastle.asn1.ocsp.Request;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.asn1.ocsp.ResponseBytes;
import org.bouncycastle.asn1.ocsp.ResponseData;
import org.bouncycastle.asn1.ocsp.SingleResponse;
import org.bouncycastle.asn1.ocsp.TBSRequest;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;

/**
 * Answers OCSP requests from the CA's state, signed by the responder's key.
 */
final class OcspResponder {

    /** Signature algorithm OID of the responses: GOST R 34.11-94 with GOST R 34.10-2001. */
    static final String SIGNATURE_OID = "1.2.643.2.2.3";

    private final LocalCa ca;
    private final Credential responder;

    OcspResponder(LocalCa ca, Credential responder) {
        this.ca = ca;
        this.responder = responder;
    }

    /**
     * @param request DER OCSPRequest
     * @return DER OCSPResponse: successful with one SingleResponse per request, echoing its
     *         CertID, with thisUpdate and producedAt rounded up to the next second, nextUpdate a
     *         day later and the request nonce; malformedRequest if the request does not parse
     */
    byte[] respond(byte[] request) throws Exception {
        TBSRequest tbs;
        try {
            // Any optionalSignature in the request is ignored. RFC 6960 lets a responder demand
            // signed requests, but this one never does.
            tbs = OCSPRequest.getInstance(ASN1Object.fromByteArray(request)).getTbsRequest();
        } catch (Exception e) {
            return new OCSPResponse(new OCSPResponseStatus(OCSPResponseStatus.MALFORMED_REQUEST),
                    null).getEncoded();
        }
        Date now = LocalCa.nextSecond();
        DERGeneralizedTime thisUpdate = new DERGeneralizedTime(now);
        DERGeneralizedTime nextUpdate = new DERGeneralizedTime(new Date(now.getTime() + LocalCa.DAY));

        ASN1EncodableVector responses = new ASN1EncodableVector();
        ASN1Sequence requests = tbs.getRequestList();
        for (int i = 0; i < requests.size(); i++) {
            CertID id = Request.getInstance(requests.getObjectAt(i)).getReqCert();
            responses.add(new SingleResponse(id, ca.status(id), thisUpdate, nextUpdate, null));
        }

        X509Extensions extensions = null;
        X509Extension nonce = tbs.getRequestExtensions() == null ? null
                : tbs.getRequestExtensions().getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null) {
            Vector<Object> oids = new Vector<Object>();
            Vector<Object> values = new Vector<Object>();
            oids.add(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
            values.add(new X509Extension(false, nonce.getValue()));
            extensions = new X509Extensions(oids, values);
        }

        X509Certificate cert = responder.getCertificate();
        ResponseData data = new ResponseData(
                new ResponderID(X500Name.getInstance(cert.getSubjectX500Principal().getEncoded())),
                thisUpdate, new DERSequence(responses), extensions);
        Signature signer = Signature.getInstance(LocalCa.SIGNATURE_ALGORITHM, LocalCa.BC);
        signer.initSign(responder.getPrivateKey());
        signer.update(data.getDEREncoded());
        BasicOCSPResponse basic = new BasicOCSPResponse(data,
                new AlgorithmIdentifier(new DERObjectIdentifier(SIGNATURE_OID)),
                new DERBitString(signer.sign()),
                new DERSequence(ASN1Object.fromByteArray(cert.getEncoded())));
        return new OCSPResponse(new OCSPResponseStatus(OCSPResponseStatus.SUCCESSFUL),
                new ResponseBytes(OCSPObjectIdentifiers.id_pkix_ocsp_basic,
                        new DEROctetString(basic))).getEncoded();
    }
}
