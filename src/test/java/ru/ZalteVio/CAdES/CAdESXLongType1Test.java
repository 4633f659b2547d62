/*
 * Tests CAdES-X Long Type 1 signatures made against the local PKI's TSA: creation, verification
 * after a later revocation, the order of the two time-stamps, and failures when embedded evidence
 * is changed. signXLongType1 is shared with CAdESEnhanceTest. replaceAttribute rewrites one
 * unsigned attribute of the first signer, decodes again and asserts the type is unchanged, so a
 * later failure comes from verify and not from type detection. A throwaway HTTP server on a free
 * loopback port records the Authorization header that the online TimeStampClient sends.
 */
package ru.ZalteVio.CAdES;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Collections;
import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.esf.RevocationValues;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSAttributeTableGenerationException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.junit.Test;

import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.tools.AttributeUtility;
import ru.ZalteVio.stubs.pki.Credential;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class CAdESXLongType1Test {

    private static final byte[] DATA = "CAdES-X Long Type 1 content".getBytes();

    /**
     * Package-private, so CAdESEnhanceTest can get a signer that is already X-Long Type 1; the TSA
     * URL is required for this type, as refusesWithoutTsaUrl shows.
     */
    static byte[] signXLongType1(Credential signer) throws Exception {
        CAdESSignature signature = new CAdESSignature(false);
        signature.addSigner(signer.getPrivateKey(), signer.getChain(),
                CAdESType.CAdES_X_Long_Type_1, TestPki.PKI.getTsaUrl());
        return signature.sign(DATA);
    }

    @Test
    public void createsDecodesAndVerifiesOfflineWithBothTimeStamps() throws Exception {
        Credential signer = TestPki.PKI.issueSigner("X-L signer");
        byte[] cms = signXLongType1(signer);

        // The revocation evidence is carried inside: a later revocation does not change the result.
        TestPki.PKI.revoke(signer.getCertificate());
        CAdESSignature decoded = new CAdESSignature(cms, null, null);
        CAdESSigner signerInfo = decoded.getCAdESSignerInfo(0);
        assertEquals(CAdESType.CAdES_X_Long_Type_1, signerInfo.getSignatureType());
        decoded.verify(signer.getChain());

        assertEquals(signer.getCertificate(), signerInfo.getSignerCertificate());
        assertNotNull(signerInfo.getSignatureTimestampToken());
        // An attribute OID equal in value to the library's constant finds the same attribute.
        assertNotNull(AttributeUtility.getFirstAttributeValue(
                signerInfo.getSignerInfo().getUnsignedAttributes(), new ASN1ObjectIdentifier(
                        PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId())));
        // The CAdES-C time-stamp must not be earlier than the signature time-stamp; because the
        // check is !before, equal generation times pass.
        assertNotNull(signerInfo.getCAdESCTimestampToken());
        assertTrue(!signerInfo.getCAdESCTimestampToken().getTimeStampInfo().getGenTime().before(
                signerInfo.getSignatureTimestampToken().getTimeStampInfo().getGenTime()));
    }

    @Test
    public void refusesWithoutTsaUrl() throws Exception {
        Credential signer = TestPki.PKI.issueSigner("X-L without TSA");
        try {
            // A null TSA URL is refused inside addSigner with the generic ecUnknown code, before
            // any signing.
            new CAdESSignature(false).addSigner(signer.getPrivateKey(), signer.getChain(),
                    CAdESType.CAdES_X_Long_Type_1, null);
            fail();
        } catch (CAdESException e) {
            assertEquals(CAdESException.ecUnknown, e.getErrorCode());
        }
    }

    @Test
    public void timeStampClientSendsItsCredentials() throws Exception {
        // A one-element array lets the anonymous handler store the header through a final local
        // variable.
        final String[] authorization = new String[1];
        // Port 0 makes the OS choose a free port, and backlog 0 selects the system default.
        HttpServer tsa = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        tsa.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                authorization[0] = exchange.getRequestHeaders().getFirst("Authorization");
                // A 401 with length -1 (no body) makes the client fail, so the test reaches the
                // catch with the header already recorded.
                exchange.sendResponseHeaders(401, -1);
                exchange.close();
            }
        });
        tsa.start();
        try {
            // This is the TimeStampClient from the online package, not the http-package client
            // used in CAdESEnhanceTest.
            new ru.ZalteVio.CAdES.online.TimeStampClient("http://127.0.0.1:"
                    + tsa.getAddress().getPort() + "/tsa", "user", "password")
                    .requestTimeStampToken(new byte[32], "JCP", "1.2.643.2.2.9");
            fail();
        } catch (CAdESException e) {
            // HTTP Basic form: the word Basic followed by the Base64 of user:password.
            assertEquals("Basic " + Base64.getEncoder().encodeToString("user:password".getBytes()),
                    authorization[0]);
        } finally {
            // Stopped with no delay in finally, so the server goes down whether or not the request
            // failed as expected.
            tsa.stop(0);
        }
    }

    @Test
    public void refusesSignerRevokedAtOcspResponder() throws Exception {
        Credential signer = TestPki.PKI.issueSigner("Revoked X-L signer");
        // Unlike the BES case, the revoked status shows up while Bouncy Castle generates the
        // unsigned attributes, so the CAdESException arrives as the cause of a
        // CMSAttributeTableGenerationException.
        TestPki.PKI.revoke(signer.getCertificate());
        try {
            signXLongType1(signer);
            fail();
        } catch (CMSAttributeTableGenerationException e) {
            assertEquals(CAdESException.ecRevocationCertificateStatusIsRevoked,
                    ((CAdESException) e.getCause()).getErrorCode());
        }
    }

    /** The signature with one unsigned attribute of its signer replaced. */
    private static CAdESSignature replaceAttribute(byte[] cms, Attribute attribute)
            throws Exception {
        CMSSignedData signedData = new CMSSignedData(cms);
        SignerInformation signerInfo =
                (SignerInformation) signedData.getSignerInfos().getSigners().iterator().next();
        // Putting under the attribute's own type replaces the existing entry for that OID and
        // keeps all the others.
        Hashtable attributes = signerInfo.getUnsignedAttributes().toHashtable();
        attributes.put(attribute.getAttrType(), attribute);
        // Only signed attributes are covered by the signature value, so changing unsigned ones
        // still leaves a signer that decodes.
        signerInfo = SignerInformation.replaceUnsignedAttributes(signerInfo,
                new AttributeTable(attributes));
        CAdESSignature altered = new CAdESSignature(CMSSignedData.replaceSigners(signedData,
                new SignerInformationStore(Collections.singleton(signerInfo))).getEncoded(), null, null);
        assertEquals(CAdESType.CAdES_X_Long_Type_1, altered.getCAdESSignerInfo(0).getSignatureType());
        return altered;
    }

    private static void assertVerifyFails(CAdESSignature signature, Credential signer,
            Integer errorCode) {
        try {
            signature.verify(signer.getChain());
            fail();
        } catch (CAdESException e) {
            assertEquals(errorCode, e.getErrorCode());
        }
    }

    @Test
    public void alteredRevocationValuesFailVerify() throws Exception {
        Credential signer = TestPki.PKI.issueSigner("X-L altered values");
        CAdESSignature altered = replaceAttribute(signXLongType1(signer),
                new Attribute(PKCSObjectIdentifiers.id_aa_ets_revocationValues,
                        new DERSet(new RevocationValues(null, null, null))));
        assertVerifyFails(altered, signer, CAdESException.ecRevocationCertificateStatusIsUnknown);
    }

    @Test
    public void signatureTimeStampOfAnotherSignatureFailsVerify() throws Exception {
        Credential signer = TestPki.PKI.issueSigner("X-L foreign time-stamp");
        // A second, separate signing produces a signature time-stamp that is valid in itself but
        // covers that signer's own signature value, not the one of the signature it is moved into.
        SignerInformation other = (SignerInformation) new CMSSignedData(signXLongType1(signer))
                .getSignerInfos().getSigners().iterator().next();
        CAdESSignature altered = replaceAttribute(signXLongType1(signer), other
                .getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
        assertVerifyFails(altered, signer, CAdESException.ecTimestampInvalid);
    }
}
