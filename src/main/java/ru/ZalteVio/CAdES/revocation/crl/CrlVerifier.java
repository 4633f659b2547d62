/*
 * Checks a certificate's revocation status against CRLs carried in a signature's revocation
 * values, and also checks those CRLs themselves. checkRevocation picks the CRLs that match a
 * CrlListID and accepts the first one that passes a PKIX path check anchored at the stored issuer
 * certificate. It then requires that CRL's thisUpdate to be no earlier than the timestamp time and
 * rejects revoked certificates by exception. verifyCrlEvidences walks the CRL references of an
 * AuthorityInfoAccess, finds each referenced CRL's signer among the context certificates, checks
 * the CRL signature and then the signer's chain as of the timestamp time. Both methods use the
 * providerName and certificateInfo set by the base constructor.
 */
package ru.ZalteVio.CAdES.revocation.crl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.CertStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.bouncycastle.asn1.esf.CrlListID;
import org.bouncycastle.asn1.esf.RevocationValues;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.x509.ExtendedPKIXParameters;

import ru.ZalteVio.CAdES.certs.CertificatePair;
import ru.ZalteVio.CAdES.revocation2.RevocationBase;
import ru.ZalteVio.CAdES.revocation.CrlPathValidator;
import ru.ZalteVio.CAdES.revocation.cert.AuthorityInfoAccess;
import ru.ZalteVio.CAdES.revocation.cert.RevocationDataType;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.context.SignatureContext;
import ru.ZalteVio.CAdES.finder.CertificateSelector;
import ru.ZalteVio.CAdES.finder.CrlListFilter;
import ru.ZalteVio.CAdES.tools.AttributeUtility;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.JCP.Util.GetProperty;
import ru.ZalteVio.JCP.tools.JCPLogger;

public final class CrlVerifier
        extends RevocationBase {

    /**
     * Use the following property to disable verification of the CRL's ThisUpdate value.
     * <p>
     * By default verification is enabled.
     */
    private static boolean disableEvidenceDate =
            GetProperty.getBooleanProperty("ru.ZalteVio.disableCRLEvidenceDate", false);

    /**
     * Serves as the sole trust anchor when checkRevocation calls isCrlValidFor; it is fixed at
     * construction and not checked for null here.
     */
    private X509Certificate issuerCertificate = null;

    /**
     * Set the provider name, the certificate info and the issuer certificate
     * to process the CRL validation.
     */
    public CrlVerifier(String aProviderName, SignatureContext cInfo, X509Certificate issuerCertificate) {
        // The base class keeps the provider name and signature context, which are read later as
        // providerName and certificateInfo.
        super(aProviderName, cInfo);
        this.issuerCertificate = issuerCertificate;
    }

    /**
     * Validates every CRL referenced by certRev rather than any certificate's status. It returns
     * normally only if each matching CRL has a known signer, a valid signature, and a signer chain
     * that passes the date and status checks at the timestamp's generation time. Any failure ends
     * the whole run with CAdESException.
     */
    public final void verifyCrlEvidences(TimeStampToken timestamp, AuthorityInfoAccess certRev)
            throws CAdESException {

        JCPLogger.subEnter();

        JCPLogger.subTrace("%%% Verifying CRL evidences... %%%");

        // This raw collection of the context's certificates is the pool searched for each CRL's
        // signer.
        Collection certificates = certificateInfo.getCertificates();
        Collection<org.bouncycastle.asn1.esf.CrlOcspRef> crlRefs = certRev.getRevocationReferences();

        for (org.bouncycastle.asn1.esf.CrlOcspRef crlOcspRef : crlRefs) {

            CrlListID crlListID = crlOcspRef.getCrlids();

            // Get CRLs.
            RevocationValues revocationValues = certificateInfo.getRevocationValues();
            CertificateList[] crlList = revocationValues.getCrlVals();

            // Both the reference's CRL identifiers and the stored CRL values must be present;
            // otherwise this reference is passed over without raising an error.
            if (crlListID != null && crlList != null) {

                // Only stored CRLs that match the identifiers in this reference are checked, and
                // the filter works through the provider name.
                Collection<CertificateList> crlListFromFilter
                        = (new CrlListFilter(Arrays.asList(crlList)))
                        .findCrls(providerName, crlListID);

                for (CertificateList certList : crlListFromFilter) {

                    JCPLogger.subSubTrace("Verifying a CRL evidence...");

                    // Parse CRL.

                    X509CRL crl;
                    X509Certificate signercert = null;
                    byte[] crlAKI = null;

                    try {

                        // Re-encodes the ASN.1 CRL and parses it with the default X.509 factory,
                        // so the JCA X509CRL API can be used on it.
                        crl = (X509CRL) CertificateFactory.getInstance("X.509")
                                .generateCRL(new ByteArrayInputStream(certList.getDEREncoded()));

                        // The signer is found by the CRL issuer name together with the CRL's
                        // authority key identifier extension, so certificates that share a subject
                        // but hold different keys can be told apart.
                        crlAKI = AttributeUtility.getAuthorityKeyIdentifier(crl.getExtensionValue(
                                X509Extension.authorityKeyIdentifier.getId()));

                        signercert = (new CertificateSelector(certificates))
                                .findByIssuerAndKeyId(PrincipalUtil.getIssuerX509Principal(crl), crlAKI);

                    } catch (Exception ex) {
                        // A CAdESException from the helpers passes through unchanged; any other
                        // parse or lookup failure is wrapped as an internal error.
                        if (ex instanceof CAdESException)
                            throw (CAdESException) ex;

                        throw new CAdESException(ex, CAdESException.ecInternal);
                    }

                    // A CRL whose signer is not among the context certificates cannot be checked,
                    // so the whole evidence check fails.
                    if (signercert == null) {

                        throw new CAdESException(
                                "Issuer certificate of CRL issued by " + crl.getIssuerDN() +
                                        " is not found", CAdESException.ecSignerCertificateIsNull);
                    }

                    // Verify CRL signature.
                    {

                        // The verifying provider is chosen by the signer key's algorithm, not read
                        // from the CRL.
                        String sigProvider = Utility.getSignatureProvider(providerName,
                                signercert.getPublicKey().getAlgorithm());

                        try {

                            // Any failure here, including a provider error, is reported as an
                            // invalid signature along with the signer's hex serial number and
                            // subject.
                            crl.verify(signercert.getPublicKey(), sigProvider);
                        } catch (Exception ex) {

                            throw new CAdESException(
                                    "CRL issued by " + crl.getIssuerDN() +
                                            " has invalid signature (verified by certificate: " +
                                            "sn " + signercert.getSerialNumber().toString(16) +
                                            ", subject " + signercert.getSubjectDN() +
                                            "), " + ex.getMessage(),
                                    CAdESException.ecSignatureInvalid);
                        }
                    }

                    AuthorityInfoAccess crlAia;
                    {

                        // Get CertID.
                        IssuerSerial issuerSerial;
                        try {

                            // Takes the CRL signer's issuer name and serial number, so that the
                            // signer's own chain can be built from the context certificates.
                            issuerSerial = Utility.getIssuerSerial(signercert);
                        } catch (CertificateEncodingException ex) {

                            throw new CAdESException(ex, CAdESException.ecInternal);
                        } catch (IOException ex) {
                            throw new CAdESException(ex, CAdESException.ecInternal);
                        }

                        // Get a CRL status.
                        crlAia = new AuthorityInfoAccess(certificateInfo);
                        // The signer's chain and status are judged at the timestamp's generation
                        // time, not at the current time.
                        crlAia.setValidationDate(timestamp.getTimeStampInfo().getGenTime());

                        crlAia.buildChain(
                                issuerSerial,
                                certificateInfo.getCertificates(),
                                false);

                        // Only the CA validity date and CA revocation status checks are requested
                        // for the CRL signer's chain.
                        crlAia.verify(
                                Arrays.asList(RevocationDataType.caDates, RevocationDataType.caStatus),
                                null);
                    }

                    JCPLogger.subSubTrace("CRL is verified.");
                }
            }
        }

        JCPLogger.subTrace("%%% CRL evidences are verified %%%");
        JCPLogger.subExit();
    }

    /**
     * Returns true as soon as one matching CRL is accepted by isCrlValidFor, is recent enough and
     * does not list the certificate; returns false if no CRL is accepted. It throws instead when
     * the certificate is revoked, when thisUpdate is too early, when the context or revocation
     * values are missing, or when a CRL cannot be parsed.
     */
    public final boolean checkRevocation(CrlListID crlListID, CertificatePair certPair, Date tsgenTime) throws CAdESException {

        if (certificateInfo == null)
            throw new CAdESException(CAdESException.ecParserIsNull);

        X509Certificate cert = certPair.getVerifiableCertificate();

        JCPLogger.subTrace("Verify revocation status of the certificate by using CRL" +
                "\n\tserial number: " + cert.getSerialNumber().toString(16) +
                "\n\tsubject: " + cert.getSubjectDN());

        RevocationValues revocationValues = certificateInfo.getRevocationValues();

        if (revocationValues == null) {

            throw new CAdESException(
                    "Revocation values are null. You need set this value by use of constructor",
                    CAdESException.ecRevocationIsNull);
        }

        CrlListFilter crlListFilter = new CrlListFilter(Arrays.asList(revocationValues.getCrlVals()));
        Collection<CertificateList> crlList = crlListFilter.findCrls(providerName, crlListID);

        // isVerified becomes true only for an accepted CRL. containsParsedCRL tells "no CRLs
        // matched" apart from "CRLs matched but none applied" for the UNKNOWN log below.
        boolean isVerified = false;
        boolean containsParsedCRL = false;
        BigInteger certSerialNumber = cert.getSerialNumber();
        X509CRL targetCRL = null;

        for (CertificateList certList : crlList) {

            X509CRL crl;

            try {

                crl = (X509CRL) CertificateFactory
                        .getInstance("X.509")
                        .generateCRL(new ByteArrayInputStream(certList.getDEREncoded()));

            } catch (CRLException ex) {
                throw new CAdESException(ex, CAdESException.ecInternal);
            } catch (CertificateException ex) {
                throw new CAdESException(ex, CAdESException.ecInternal);
            }

            containsParsedCRL = true;

            // A CRL that fails the PKIX check for this certificate is skipped rather than treated
            // as an error, so a later CRL in the list can still decide.
            if (!isCrlValidFor(crl, issuerCertificate, certPair))
                continue;

            targetCRL = crl;

            // Compare times.
            if (tsgenTime != null) {

                JCPLogger.subSubTrace("Compare CRL thisUpdate and signature-timestamp.");
                if (!disableEvidenceDate) {

                    // The CRL must be issued at or after the signature timestamp. With thisUpdate
                    // at 10:00 and tsgenTime at 10:05 this throws with status unknown, while equal
                    // times pass because before is strict.
                    if (targetCRL.getThisUpdate().before(tsgenTime))
                        throw new CAdESException(
                                "CRL issued by " + targetCRL.getIssuerDN()
                                        + ", has wrong thisUpdate " + targetCRL.getThisUpdate()
                                        + " if compare to " + tsgenTime
                                        + " (CRL)", CAdESException.ecRevocationCertificateStatusIsUnknown);
                } else {
                    // With the property set, the time check is skipped and only this error is
                    // logged, once for each accepted CRL that comes with a timestamp time.
                    JCPLogger.error("CAUTION! YOU HAVE DISABLED THE VERIFICATION OF CRL'S ThisUpdate VALUE ('ru.ZalteVio.disableCRLEvidenceDate' is set 'true'). IT MUST BE USE FOR TEST ONLY!");
                }
            }

            // Verify if the certificate is revoked.
            if (targetCRL.isRevoked(cert)) {

                // isRevoked has just returned true, so the entry's revocation date is put into the
                // message.
                X509CRLEntry crlEntry = targetCRL.getRevokedCertificate(cert);

                throw new CAdESException("Certificate: sn " + certSerialNumber.toString(16) +
                        ", subject " + cert.getSubjectDN() + " status on REVOKED at " +
                        crlEntry.getRevocationDate() + " (CRL)",
                        CAdESException.ecRevocationCertificateStatusIsRevoked);
            }

            // The first accepted CRL decides the result; any later matching CRLs are not examined.
            isVerified = true;

            JCPLogger.subTrace("[STA] Certificate (CRL)" +
                    "\n\tserial number: " + certSerialNumber.toString(16) +
                    "\n\tsubject: " + cert.getSubjectDN() + "\n\tstatus: GOOD");
            break;
        }

        // This is logged only when at least one CRL parsed but none passed isCrlValidFor; an empty
        // match list returns false with no status log.
        if (containsParsedCRL && !isVerified) {

            JCPLogger.subTrace("[STA] Certificate (CRL)" +
                    "\n\tserial number: " + certSerialNumber.toString(16) +
                    "\n\tsubject: " + cert.getSubjectDN() + "\n\tstatus: UNKNOWN");
        }

        return isVerified;

    }

    /* Verification of CRL using PKIX-specific CRL validation algorithm.*/
    public static boolean isCrlValidFor(X509CRL crl,
                                        X509Certificate issuerCertificate,
                                        CertificatePair certPair) {

        // Returns true only if CrlPathValidator accepts the pair's certificate with the given CRL,
        // using issuerCertificate as the single trust anchor; every exception is logged and yields
        // false.
        JCPLogger.subSubTrace("Check if CRL is valid for this certificate.");
        boolean isValid = false;

        try {

            Set<TrustAnchor> anchors = Collections.singleton(Utility.createTrustAnchor(issuerCertificate));

            ExtendedPKIXParameters params = new ExtendedPKIXParameters(anchors);

            Collection certs = certPair.getCertificates();
            certs.remove(issuerCertificate);

            // The cert store gets the pair's certificates other than the anchor, plus the CRL when
            // one is given.
            Collection all = new ArrayList<>();
            all.addAll(certs);

            if (crl != null) {
                all.addAll(Collections.singletonList(crl));
            }

            // The Collection store is requested from the BC provider by name; if that lookup
            // fails, the exception lands in the catch below and the result is false.
            CertStore store = CertStore.getInstance("Collection",
                    new CollectionCertStoreParameters(all), "BC");

            params.addCertStore(store);

            // Validates the pair's verifiable certificate together with its issuer certificate
            // against these parameters and store.
            isValid = (new CrlPathValidator(
                    certPair.getVerifiableCertificate(),
                    certPair.getIssuerCertificate(),
                    params)).validate();

        } catch (Exception ex) {

            JCPLogger.error(ex);
        }

        JCPLogger.subSubTrace("Verification of the CRL finished (" + isValid + ").");
        return isValid;
    }
}
