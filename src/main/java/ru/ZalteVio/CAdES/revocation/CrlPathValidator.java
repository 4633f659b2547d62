package ru.ZalteVio.CAdES.revocation;

import java.security.PublicKey;
import java.security.cert.CertStore;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.x509.ExtendedPKIXParameters;

/**
 * Checks whether the single CRL held by the "Collection" CertStore of the
 * parameters may be used for the status of a certificate: the CRL is issued
 * and signed by the certificate's issuer, the issuer chains to the only trust
 * anchor of the parameters, the CRL is current at the parameters' date (now
 * when it is not set) and it has no unknown critical extension.
 * <p>
 * Whether the certificate is listed in the CRL is not checked here; callers
 * test <code>isRevoked</code> afterwards.
 */
public final class CrlPathValidator {

    /** CRL extensions defined by RFC 5280, 5.2. */
    private static final Set KNOWN_EXTENSIONS = new HashSet(Arrays.asList(new String[] {
        X509Extension.authorityKeyIdentifier.getId(),
        X509Extension.issuerAlternativeName.getId(),
        X509Extension.cRLNumber.getId(),
        X509Extension.deltaCRLIndicator.getId(),
        X509Extension.issuingDistributionPoint.getId(),
        X509Extension.freshestCRL.getId(),
        X509Extension.authorityInfoAccess.getId()
    }));

    private final X509Certificate certificate;
    private final X509Certificate issuer;
    private final ExtendedPKIXParameters params;

    /**
     * @param certificate certificate whose status the CRL must cover
     * @param issuer      issuer of the certificate and of the CRL
     * @param params      one trust anchor and a CertStore holding the CRL
     */
    public CrlPathValidator(X509Certificate certificate, X509Certificate issuer,
        ExtendedPKIXParameters params) {
        this.certificate = certificate;
        this.issuer = issuer;
        this.params = params;
    }

    /**
     * @return true if the CRL is valid for the certificate
     * @throws Exception on a failed signature check or a provider error
     */
    public boolean validate() throws Exception {
        List crls = new ArrayList();
        for (Iterator it = params.getCertStores().iterator(); it.hasNext(); ) {
            crls.addAll(((CertStore) it.next()).getCRLs(new X509CRLSelector()));
        }
        // All stores are pooled with an empty selector. An empty store, or the same CRL found in
        // two stores, gives false instead of picking one.
        if (crls.size() != 1 || params.getTrustAnchors().size() != 1) {
            return false;
        }
        X509CRL crl = (X509CRL) crls.get(0);

        // The CRL is issued by the certificate's issuer.
        if (!crl.getIssuerX500Principal().equals(certificate.getIssuerX500Principal())
            || !crl.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
            return false;
        }

        // The CRL is signed by the issuer, and the issuer chains to the anchor.
        String provider = params.getSigProvider() != null ? params.getSigProvider() : "BC";
        // A bad signature throws instead of returning false. This runs before the date check, so a
        // stale CRL with a bad signature still throws.
        crl.verify(issuer.getPublicKey(), provider);
        TrustAnchor anchor = (TrustAnchor) params.getTrustAnchors().iterator().next();
        // Only one step is checked. An issuer other than the anchor's own certificate must be
        // signed directly by the anchor key, with no intermediate certificate allowed.
        if (!issuer.equals(anchor.getTrustedCert())) {
            PublicKey anchorKey = anchor.getTrustedCert() != null
                ? anchor.getTrustedCert().getPublicKey() : anchor.getCAPublicKey();
            issuer.verify(anchorKey, provider);
        }

        // The CRL is current at the date.
        Date date = params.getDate() != null ? params.getDate() : new Date();
        // Both bounds are inclusive, so a thisUpdate or nextUpdate equal to the date still passes.
        // A CRL without nextUpdate has no upper bound.
        if (crl.getThisUpdate().after(date)
            || (crl.getNextUpdate() != null && crl.getNextUpdate().before(date))) {
            return false;
        }

        // No critical extension unknown to RFC 5280.
        Set critical = crl.getCriticalExtensionOIDs();
        // Null means the CRL has no critical extensions, which passes.
        if (critical != null) {
            for (Iterator it = critical.iterator(); it.hasNext(); ) {
                if (!KNOWN_EXTENSIONS.contains(it.next())) {
                    return false;
                }
            }
        }
        return true;
    }
}
