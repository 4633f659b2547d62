package ru.ZalteVio.CAdES.revocation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import org.junit.Test;

import ru.ZalteVio.CAdES.TestPki;
import ru.ZalteVio.CAdES.certs.CertificatePair;
import ru.ZalteVio.stubs.pki.Credential;

/**
 * A CRL serves as revocation evidence for a certificate when it chains to the given anchor;
 * listing the certificate does not make it invalid.
 */
public class CrlEvidenceVerifierTest {

    @Test
    public void crlIsValidForACertificateOfItsIssuerOnly() throws Exception {
        Credential signer = TestPki.PKI.issueSigner("CRL evidence signer");
        TestPki.PKI.revoke(signer.getCertificate());
        // Read after the revocation, so the CRL lists the signer.
        X509CRL crl = TestPki.currentCrl();
        X509Certificate root = TestPki.PKI.getRootCertificate();
        CertificatePair pair = new CertificatePair(signer.getCertificate(), root);

        assertTrue(crl.isRevoked(signer.getCertificate()));
        // Listing the certificate does not stop the CRL being valid evidence for it.
        assertTrue(CrlEvidenceVerifier.isCrlValidFor(crl, root, pair));
        // The CRL does not chain to the TSA certificate, so it is no evidence under that anchor.
        assertFalse(CrlEvidenceVerifier.isCrlValidFor(crl,
                TestPki.PKI.getTsa().getCertificate(), pair));
    }
}
