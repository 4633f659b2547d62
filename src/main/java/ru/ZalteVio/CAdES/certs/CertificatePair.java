package ru.ZalteVio.CAdES.certs;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;

import ru.ZalteVio.JCP.tools.JCPLogger;

public class CertificatePair {

    protected X509Certificate verifiableCertificate = null;
    private X509Certificate rootCertificate = null;

    public CertificatePair(X509Certificate verifiableCert, X509Certificate rootCert) {
        JCPLogger.subEnter();
        verifiableCertificate = verifiableCert;
        rootCertificate = rootCert;
        JCPLogger.subExit();
    }

    public final X509Certificate getVerifiableCertificate() {
        return verifiableCertificate;
    }

    public final X509Certificate getRootCertificate() {
        return rootCertificate;

    }

    public final Collection getCertificates() {
        Collection result = new ArrayList();
        result.add(verifiableCertificate);
        result.add(rootCertificate);
        return result;
    }

}
