/*
 * Checks one certificate, paired with its issuer, against the revocation data stored with a
 * signature, and checks the certificate's private key usage period. getRevocationRef finds the
 * certificate's position in the context's complete-certificate references and takes the revocation
 * reference at the same position. It then hands that reference, this pair and the chain validator
 * from the constructor to a RevocationChecker. isRevocationExempt is a static test that callers
 * use to skip certificates needing no revocation data, and checkPrivateKeyUsagePeriod works on its
 * own.
 */
package ru.ZalteVio.CAdES.certchain;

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
import ru.ZalteVio.CAdES.revocation2.RevocationPolicy;
import ru.ZalteVio.CAdES.revocation2.RevocationChecker;
import ru.ZalteVio.CAdES.revocation.ocsp.CertificateKind;
import ru.ZalteVio.CAdES.certificates.CertificateFinder;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.context.SignatureContext;
import ru.ZalteVio.CAdES.tools.AttributeUtility;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Builds on CertificatePair, whose verifiableCertificate is the certificate checked here; the
 * whole pair is passed to RevocationChecker so that it can use the issuer as well.
 */
public final class RevocationRefBuilder extends CertificatePair {
	
    /**
     * A revocation chain validator.
     */
    private ChainValidator revocationSource = null;    

    public RevocationRefBuilder(X509Certificate cert, X509Certificate issuer, ChainValidator revSource) {
        super(cert, issuer);
        this.revocationSource = revSource;
    }    
   
    /* Finds the CrlOcspRef of the certificate and checks its revocation values. */
    public final CrlOcspRef getRevocationRef(
    		SignatureContext     context, 
    		Date                 validationTime, 
    		RevocationPolicy certChainPolicy)
    throws CAdESException {

        final CertificateFinder certFinder = new CertificateFinder(context.getCertificateReferences());
        // The position in the complete-certificate-references selects the matching entry of the revocation
        // references, so both lists must keep the same order.
        final int index = certFinder.indexOfCertificate(context.getProviderName(), verifiableCertificate);

        JCPLogger.subTrace("[REF] Certificate\n"
                           + "\tserial number: " + verifiableCertificate.getSerialNumber().toString(16) + "\n" 
                           + "\tsubject " + verifiableCertificate.getSubjectDN() + "\n"                           
                           + "\treference index: " + index);
        
        // A result of -1 means the certificate has no entry in the complete-certificate
        // references; throwing here keeps the -1 from reaching the positional lookup below.
        if (index == -1)
            throw new CAdESException("Certificate Sn " 
                                     + verifiableCertificate.getSerialNumber().toString(16) + ", "
                                     + "subject " + verifiableCertificate.getSubjectDN() 
                                     + " hasn't a valid reference into the complete-certificate-references attribute.",
                                     CAdESException.ecRevocationWrongCertRef);

        final Collection refCollection = context.getRevocationReferences();
        // Copying into an ArrayList gives access by position in the collection's iteration order,
        // so the revocation references must hold at least index + 1 entries.
        CrlOcspRef revocationValuesRef = (CrlOcspRef) new ArrayList(refCollection).get(index);

        // A false result means the referenced revocation values could not establish the
        // certificate's status, which is reported with the status-unknown error code.
        if (!new RevocationChecker(context.getProviderName(), context, revocationSource).checkRevocation(revocationValuesRef, this,
                                                                                                     validationTime, certChainPolicy)
           )
            throw new CAdESException("Not enough revocation values for the certificate Sn " 
                                     + verifiableCertificate.getSerialNumber().toString(16) + ", "
                                     + "subject " + verifiableCertificate.getSubjectDN(),
                                     CAdESException.ecRevocationCertificateStatusIsUnknown);

        return revocationValuesRef;
    }   
    
    /* Is the revocation data for this certificate has been exempted. */
    public static boolean isRevocationExempt(final X509Certificate certificate, String providerName)
    {
            // Any one condition exempts the certificate: the no-check extension, the well-known
            // time-stamping extended key usage, or a self-signed certificate. The checks run in
            // this order and stop at the first true one.
            return CertificateKind.hasNoCheckExtension(certificate) 
                             || Utility.hasExtendedKeyUsage(certificate, "1.3.6.1.5.5.7.3.8")
                             || CertificateFinder.isSelfSigned(certificate, providerName);
    }    
    
    public final void checkPrivateKeyUsagePeriod(Date validationTime)
    throws CAdESException {
        JCPLogger.subEnter();
        try {
            // The extension is looked up by its OID; a null result is handled as "extension
            // absent" below.
            DERObject oUsagePeriod = AttributeUtility.getExtensionObject(verifiableCertificate, X509Extension.privateKeyUsagePeriod.getId());
            // Without the extension the usage period is not checked.
            if (oUsagePeriod != null) {
                PrivateKeyUsagePeriod usagePeriod = PrivateKeyUsagePeriod.getInstance(oUsagePeriod);
                // Either bound may be absent; only the bounds present are checked.
                Date notBefore = usagePeriod.getNotBefore() == null ? null : usagePeriod.getNotBefore().getDate();
                Date notAfter = usagePeriod.getNotAfter() == null ? null : usagePeriod.getNotAfter().getDate();
                // Both bounds are inclusive, so the valid window is [notBefore, notAfter]. For
                // example, with notBefore 10:00:00.000, a validationTime of exactly 10:00:00.000
                // passes, but 09:59:59.999 fails. Likewise, a time equal to notAfter passes and
                // one millisecond later fails.
                if ((notBefore != null && !validationTime.after(notBefore) && !validationTime.equals(notBefore))
                    || (notAfter != null && !validationTime.before(notAfter) && !validationTime.equals(notAfter)) )
                    throw new CAdESException("Private key usage period of the certificate Sn " 
                                             + verifiableCertificate.getSerialNumber().toString(16) + ", "
                                             + "subject " + verifiableCertificate.getSubjectDN() 
                                             + " expired or not yet valid.",
                                             CAdESException.ecSignaturePrivateKeyUsagePeriodExpiredOrNotYetValid);

                JCPLogger.subTrace("Private key has a valid usage period.");
            }
        }
        catch (ParseException e) {
            // Both a date that cannot be parsed and an extension that cannot be decoded are turned
            // into an internal-error CAdESException, so callers only need to handle
            // CAdESException.
            throw new CAdESException(e, CAdESException.ecInternal);
        }
        catch (IOException e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        }
        JCPLogger.subExit();
    }           
}
