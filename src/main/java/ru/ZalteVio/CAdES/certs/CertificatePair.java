/*
 * Bundles a certificate to be checked with the certificate of its issuer. Both are set in the
 * constructor and returned singly or as a two-element list. OcspClient reads both of them to build
 * a status request.
 */
package ru.ZalteVio.CAdES.certs;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;

import ru.ZalteVio.JCP.tools.JCPLogger;

public class CertificatePair {

    protected X509Certificate verifiableCertificate = null;
    private X509Certificate issuerCertificate = null;

    public CertificatePair(X509Certificate verifiableCert, X509Certificate issuerCert) {
        JCPLogger.subEnter();
        verifiableCertificate = verifiableCert;
        issuerCertificate = issuerCert;
        JCPLogger.subExit();
    }

    public final X509Certificate getVerifiableCertificate() {
        return verifiableCertificate;
    }

    public final X509Certificate getIssuerCertificate() {
        return issuerCertificate;

    }

    /**
     * Returns a new two-element list with the checked certificate first and the issuer second; a
     * null field is added as a null entry, not skipped.
     */
    public final Collection getCertificates() {
        Collection result = new ArrayList();
        result.add(verifiableCertificate);
        result.add(issuerCertificate);
        return result;
    }

}
