package ru.ZalteVio.CAdES.revocation.cert;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.esf.CrlOcspRef;
import org.bouncycastle.asn1.x509.PrivateKeyUsagePeriod;
import org.bouncycastle.asn1.x509.X509Extension;

import ru.ZalteVio.CAdES.certs.CertificatePair;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.finder.CertificateSelector;
import ru.ZalteVio.CAdES.context.SignatureContext;
import ru.ZalteVio.CAdES.revocation2.RevocationPolicy;
import ru.ZalteVio.CAdES.revocation2.RevocationVerifier;
import ru.ZalteVio.CAdES.revocation.ocsp.CertificateKind;
import ru.ZalteVio.CAdES.tools.AttributeUtility;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * This class is used to make certificate-specific checks:<br>
 * <p>
 * 1. Check private key usage period;<br>
 * 2. Revocation status of the certificate.
 *
 */
public final class CertificateRevocationCheck extends CertificatePair {

    // Chain.
    private AuthorityInfoAccess chain = null;

    /**
     * Create verifier for certificate.
     *
     * @param verifiableCert Certificate to be verified.
     * @param issuer         Issuer certificate.
     * @param chain          Chain builder.
     */
    public CertificateRevocationCheck(X509Certificate verifiableCert, X509Certificate issuer, AuthorityInfoAccess chain) {
        // issuer may be null; verifyAt creates one before it knows the next certificate.
        super(verifiableCert, issuer);
        this.chain = chain;
    }

    /**
     * Perform revocation data check of the certificate by its revocation reference.
     *
     * @param config SignatureContext from signature.
     * @param at     Date for verification.
     * @param policy Additional policy settings.
     * @return Revocation reference of the certificate.
     * @throws CAdESException
     */
    public final CrlOcspRef checkRevocation(SignatureContext config, Date at, RevocationPolicy policy)
            throws CAdESException {

        JCPLogger.subTrace("Verifying revocation status of the certificate\n\tserial number: " + verifiableCertificate.getSerialNumber().toString(16) + "\n\tsubject: " + verifiableCertificate.getSubjectDN());

        // crls and ocsps
        CertificateSelector certSelector = new CertificateSelector(config.getCertificateReferences());
        // The position in complete-certificate-references is reused as the index into the
        // revocation references, so both lists must be in the same order. -1 means the certificate
        // is not referenced.
        int index = certSelector.indexOf(config.getProviderName(), verifiableCertificate);
        JCPLogger.subSubTrace("Certificate reference index: " + index);

        if (index == -1)
            throw new CAdESException("Certificate: sn " + verifiableCertificate.getSerialNumber().toString(16) + ", subject " + verifiableCertificate.getSubjectDN() + " hasn't a valid reference " + "in complete-certificate-references attribute", CAdESException.ecRevocationWrongCertRef);
        // get reference at position and look for reference
        Collection crlOrOcspList = new ArrayList(config.getRevocationReferences());
        // If the revocation list is shorter than the index, get throws IndexOutOfBoundsException
        // instead of a CAdESException.
        CrlOcspRef ref = (CrlOcspRef) ((ArrayList) crlOrOcspList).get(index);

        // perform revocation data check.
        RevocationVerifier revocationVerifier = new RevocationVerifier(config.getProviderName(), config, this.chain);
        // false means the available revocation values could not confirm the status. It is reported
        // as ecRevocationCertificateStatusIsUnknown.
        boolean verified = revocationVerifier.checkCertificateStatus(ref, this, at, policy);
        if (!verified)
            throw new CAdESException("Not enough revocation values for the certificate: sn " + verifiableCertificate.getSerialNumber().toString(16) + ", subject " + verifiableCertificate.getSubjectDN(), CAdESException.ecRevocationCertificateStatusIsUnknown);
        // The matched reference is returned so that verifyAt can record it.
        return ref;
    }

    /**
     * Check if revocation check of the certificate should be skipped.
     *
     * @param target       certificate to check.
     * @param providerName name of provider.
     * @return true for pkix-ocsp-nocheck, id-kp-timeStamping or root certificate.
     */
    public static boolean isRevocationCheckSkipped(X509Certificate target, String providerName) {
        // 1.3.6.1.5.5.7.3.8 - id-kp-timeStamping
        if (CertificateKind.hasNoCheckExtension(target)
                || Utility.hasExtendedKeyUsage(target, "1.3.6.1.5.5.7.3.8")
                || CertificateSelector.isSelfSigned(target, providerName))
            return true;
        // This is reached only when none of the three exemptions apply; verifyAt then requires a
        // next certificate as issuer.
        return false;
    }

    /**
     * Check if private key usage period of the certificate is correct.
     *
     * @throws CAdESException
     */
    public final void checkPrivateKeyUsage(Date docTime)
            throws CAdESException {

        JCPLogger.subEnter();
        JCPLogger.subSubTrace("Check PKUP of the certificate: sn " + verifiableCertificate.getSerialNumber().toString(16) + " issued by " + verifiableCertificate.getIssuerDN());
        try {
            // With no PKUP extension, obj is null and the check passes without error.
            DERObject obj = AttributeUtility.getExtensionObject(verifiableCertificate, X509Extension.privateKeyUsagePeriod.getId());

            if (obj != null) {
                PrivateKeyUsagePeriod pkup = PrivateKeyUsagePeriod.getInstance(obj);
                // Either bound may be absent; only the bounds present are checked.
                Date notBefore = pkup.getNotBefore() == null ? null : pkup.getNotBefore().getDate();
                Date notAfter = pkup.getNotAfter() == null ? null : pkup.getNotAfter().getDate();

                // Both bounds are inclusive, so a time equal to notBefore or notAfter is accepted.
                if ((notBefore == null || docTime.after(notBefore) || docTime.equals(notBefore))
                        && (notAfter == null || docTime.before(notAfter) || docTime.equals(notAfter))) {
                    JCPLogger.subSubTrace(
                            "PKUP status of the certificate\n\t" +
                                    "serial number: " + verifiableCertificate.getSerialNumber().toString(16) + "\n\t" +
                                    "subject: " + verifiableCertificate.getSubjectDN() + "\n\t" +
                                    "issuer: " + verifiableCertificate.getIssuerDN() + "\n\t" +
                                    "status: valid usage period.");
                } else
                    throw new CAdESException("PKUP of the certificate: sn " + verifiableCertificate.getSerialNumber().toString(16) + ", subject " + verifiableCertificate.getSubjectDN() + " expired or not yet valid", CAdESException.ecSignaturePrivateKeyUsagePeriodExpiredOrNotYetValid);
            }
        } catch (ParseException e) {
            // Malformed dates or encoding are reported as ecInternal.
            throw new CAdESException(e, CAdESException.ecInternal);
        } catch (IOException e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        }
        JCPLogger.subExit();
    }
}
