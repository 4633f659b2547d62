/*
 * Checks the error codes that CAdES-BES signing, certificate lookup and verification report on bad
 * input. Each test catches CAdESException and compares getErrorCode() with a CAdESException
 * constant. Signers come from the shared TestPki.PKI, and its revoke call makes a newly issued
 * certificate revoked before it is used. assertVerifyFails serves both tampering cases of the last
 * test.
 */
package ru.ZalteVio.CAdES;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.security.cert.X509Certificate;
import java.util.Collections;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cms.SignerId;
import org.junit.Test;

import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.finder.CertificateSelector;
import ru.ZalteVio.stubs.pki.Credential;

public class CAdESBesErrorsTest {

    private static final byte[] DATA = "content that is signed".getBytes();

    @Test
    public void refusesEmptyChain() throws Exception {
        Credential signer = TestPki.PKI.issueSigner("No chain");
        try {
            // An empty chain, not a null one, is enough to get the chain-is-null code, and
            // addSigner throws it before any sign call.
            new CAdESSignature(false).addSigner(signer.getPrivateKey(),
                    Collections.emptyList(), CAdESType.CAdES_BES, null);
            fail();
        } catch (CAdESException e) {
            assertEquals(CAdESException.ecCertificateChainIsNull, e.getErrorCode());
        }
    }

    @Test
    public void refusesToCreatePkcs7() throws Exception {
        Credential signer = TestPki.PKI.issueSigner("PKCS7 creator");
        try {
            // PKCS7 is a type the decoder can report for a plain signer, but addSigner refuses to
            // create it.
            new CAdESSignature(false).addSigner(signer.getPrivateKey(), signer.getChain(),
                    CAdESType.PKCS7, null);
            fail();
        } catch (CAdESException e) {
            assertEquals(CAdESException.ecSignatureUnsupported, e.getErrorCode());
        }
    }

    @Test
    public void refusesRevokedSigner() throws Exception {
        Credential signer = TestPki.PKI.issueSigner("Revoked BES signer");
        // The revocation is recorded before addSigner, and the test expects the revoked status to
        // be reported by addSigner itself, not by sign.
        TestPki.PKI.revoke(signer.getCertificate());
        try {
            new CAdESSignature(false).addSigner(signer.getPrivateKey(), signer.getChain(),
                    CAdESType.CAdES_BES, null);
            fail();
        } catch (CAdESException e) {
            assertEquals(CAdESException.ecRevocationCertificateStatusIsRevoked, e.getErrorCode());
        }
    }

    @Test
    public void reportsSignerCertificateNotFound() throws Exception {
        X509Certificate absent = TestPki.PKI.issueSigner("Absent signer").getCertificate();
        try {
            // The selector holds only the root certificate, so a SignerId built from the absent
            // certificate's issuer name and serial number matches nothing.
            new CertificateSelector(Collections.singleton(TestPki.PKI.getRootCertificate()))
                    .findBySignerId(new SignerId(X500Name.getInstance(
                            absent.getIssuerX500Principal().getEncoded()), absent.getSerialNumber()));
            fail();
        } catch (CAdESException e) {
            assertEquals(CAdESException.ecFinderCertificateIsNull, e.getErrorCode());
        }
    }

    @Test
    public void contentChangedAfterSigningFailsVerify() throws Exception {
        Credential signer = TestPki.PKI.issueSigner("Changed content");
        CAdESSignature signature = new CAdESSignature(false);
        signature.addSigner(signer.getPrivateKey(), signer.getChain(), CAdESType.CAdES_BES, null);
        byte[] cms = signature.sign(DATA);
        // ISO-8859-1 maps each byte to one char and back, so replace swaps every ASCII "signed"
        // for "SIGNED" at equal length; DER lengths still hold and the bytes decode, but the
        // embedded content no longer matches its signature.
        String text = new String(cms, "ISO-8859-1");
        byte[] changed = text.replace("signed", "SIGNED").getBytes("ISO-8859-1");
        assertVerifyFails(new CAdESSignature(changed, null, null), signer);

        // The detached case leaves the signature bytes intact and hands the decoder different
        // content instead.
        CAdESSignature detached = new CAdESSignature(true);
        detached.addSigner(signer.getPrivateKey(), signer.getChain(), CAdESType.CAdES_BES, null);
        assertVerifyFails(new CAdESSignature(detached.sign(DATA), "other content".getBytes(), null),
                signer);
    }

    /**
     * The test fails if verify returns normally or throws any code other than ecSignatureInvalid.
     */
    private static void assertVerifyFails(CAdESSignature signature, Credential signer) {
        try {
            signature.verify(signer.getChain());
            fail();
        } catch (CAdESException e) {
            assertEquals(CAdESException.ecSignatureInvalid, e.getErrorCode());
        }
    }
}
