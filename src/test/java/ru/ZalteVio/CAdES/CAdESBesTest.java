/*
 * Round-trips CAdES-BES signatures through CAdESSignature: it signs attached and detached, decodes
 * the DER bytes, checks the detected type and content, and verifies against the signer's chain. A
 * second test builds a plain PKCS#7 with Bouncy Castle's CMSSignedDataGenerator to show that the
 * decoder accepts a signer without CAdES attributes and types it PKCS7.
 */
package ru.ZalteVio.CAdES;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.junit.Test;

import ru.ZalteVio.stubs.pki.Credential;

public class CAdESBesTest {

    private static final byte[] DATA = "CAdES-BES content".getBytes();

    @Test
    public void signsAttachedAndDetachedThenDecodesAndVerifies() throws Exception {
        Credential signer = TestPki.PKI.issueSigner("BES signer");

        CAdESSignature attached = new CAdESSignature(false);
        attached.addSigner(signer.getPrivateKey(), signer.getChain(), CAdESType.CAdES_BES, null);
        byte[] cms = attached.sign(DATA);
        // The signing instance can be verified straight after sign, before any decoding.
        attached.verify(signer.getChain());
        CAdESSignature decoded = new CAdESSignature(cms, null, null);
        assertEquals(CAdESType.CAdES_BES, decoded.getCAdESSignerInfo(0).getSignatureType());
        // Byte equality with DATA shows that the attached content was embedded unchanged.
        assertArrayEquals(DATA, (byte[]) decoded.getSignedData().getSignedContent().getContent());
        decoded.verify(signer.getChain());
        assertEquals(signer.getCertificate(), decoded.getCAdESSignerInfo(0).getSignerCertificate());

        CAdESSignature detached = new CAdESSignature(true);
        // The long addSigner overload names the provider and both algorithm OIDs explicitly;
        // because the result is detached, DATA must be passed as the second constructor argument
        // to decode and verify it.
        detached.addSigner("JCP", "1.2.643.2.2.9", "1.2.643.2.2.19", signer.getPrivateKey(),
                signer.getChain(), CAdESType.CAdES_BES, null, true);
        decoded = new CAdESSignature(detached.sign(DATA), DATA, null);
        // This verify overload is also given the CA's current CRL, fetched from its distribution
        // point.
        decoded.verify(signer.getChain(), Collections.singleton(TestPki.currentCrl()));
        assertEquals(signer.getCertificate(), decoded.getCAdESSignerInfo(0).getSignerCertificate());
    }

    @Test
    public void decodesAndVerifiesPlainPkcs7Signer() throws Exception {
        Credential signer = TestPki.PKI.issueSigner("PKCS7 signer");
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // Bouncy Castle's addSigner takes the encryption algorithm OID first and the digest OID
        // second.
        generator.addSigner(signer.getPrivateKey(), signer.getCertificate(), "1.2.643.2.2.19",
                "1.2.643.2.2.9");
        // The true argument embeds DATA, so the decoder below needs no separate content.
        byte[] pkcs7 = generator.generate(new CMSProcessableByteArray(DATA), true, "JCP").getEncoded();

        CAdESSignature decoded = new CAdESSignature(pkcs7, null, null);
        assertEquals(CAdESType.PKCS7, decoded.getCAdESSignerInfo(0).getSignatureType());
        decoded.verify(signer.getChain());
        assertEquals(signer.getCertificate(), decoded.getCAdESSignerInfo(0).getSignerCertificate());
    }
}
