package ru.ZalteVio.CAdES.revocation2;

import java.util.Date;

import org.bouncycastle.asn1.esf.CrlOcspRef;
import org.bouncycastle.tsp.TimeStampToken;

import ru.ZalteVio.CAdES.certs.CertificatePair;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.context.SignatureContext;
import ru.ZalteVio.CAdES.revocation.cert.AuthorityInfoAccess;
import ru.ZalteVio.CAdES.revocation.crl.CrlVerifier;
import ru.ZalteVio.CAdES.revocation.ocsp.CertificateKind;
import ru.ZalteVio.JCP.tools.JCPLogger;

/** 
 * Class {@link RevocationVerifier } verifies revocation data
 * (OCSP responses and CRLs) of a CMS signature by use of
 * {@link ru.ZalteVio.CAdES.revocation.ocsp.CertificateKind} and
 * {@link ru.ZalteVio.CAdES.revocation.crl.CrlVerifier}.
 */
public final class RevocationVerifier 
    extends  RevocationBase
{
    /**
     * OCSP response verifier.
     */
    private CertificateKind ocspVerifier = null;
    /**
     * CRL verifier.
     */
    private CrlVerifier crlVerifier = null;
    /**
     * Revocation values, that may contain CRLs and OCSP responses.
     */
    private AuthorityInfoAccess values = null;

    /**
     * @param providerName a name of the cryptographic provider.
     * @param certificateInfo  an instance of
     *            {@link SignatureContext}.
     * @param values   - revocation values that may contain CRLs and OCSP responses
     */
    public RevocationVerifier(
            String providerName,
            SignatureContext certificateInfo,
            AuthorityInfoAccess values 
    ) {
        super(providerName, certificateInfo);
        this.values = values;
        this.ocspVerifier = new CertificateKind(providerName, certificateInfo);
        // values must be non-null here: its root certificate is read at once, so a null values throws
        // NullPointerException before any verification runs.
        this.crlVerifier =  new CrlVerifier(providerName, certificateInfo, this.values.getRootCertificate());
    }
    /**
     * Verifies revocation data.
     * @param signerPlusTS  signature time-stamp token.
     * @param sigAndHashTS  time-stamp token used for CRL verification.
     * @throws CAdESException
     */
    public final void verifyRevocationValues(TimeStampToken signerPlusTS, TimeStampToken sigAndHashTS) 
            throws CAdESException {
        JCPLogger.subEnter();
        JCPLogger.subTrace("Verifying all revocation values...");
        // The null check is on certificateInfo's revocation values, not on this.values; OCSP
        // evidences are verified before CRL evidences, so an OCSP failure stops the CRL pass.
        if (certificateInfo.getRevocationValues() == null) {
            throw new CAdESException("Revocation values are null." +
                    " You need set this value by use of constructor",
                    CAdESException.ecUnknown
            );
        }

        ocspVerifier.verifyOcspEvidences(signerPlusTS, sigAndHashTS, this.values.getRevocationReferences());
        crlVerifier.verifyCrlEvidences(sigAndHashTS, this.values);
        JCPLogger.subTrace("All revocation values are verified");
        JCPLogger.subExit();
    }
    
    /**
     * Revocation information on a certificate are either OCSP-response or CRL.
     * strict - it means that an appropriate OCSP-response or CRL must be.  
     * @param refs                  references to OCSP responses and CRLs.
     * @param pair                  verifiable certificate.
     * @param SignerTime            signer's time, used for CRLs on policy RP_SIGNER.
     * @param rpPolicy              policy of cms-signature.
     *                      
     * @return   is revocation good?
     * 
     * @throws CAdESException
     */
    public final boolean checkCertificateStatus(
            CrlOcspRef refs, 
            CertificatePair pair,
            Date SignerTime,
            RevocationPolicy rpPolicy 
     ) throws CAdESException {
        JCPLogger.subSubTrace("Initializing check of the certificate status...");
        boolean isOcspOnRevocationRefGood = false;
        boolean isCrlOnRevocationRefGood = false;
        
        // With no references both flags are still false, so this always returns false, whatever
        // the policy.
        if (refs == null) {
            //extraordinary
            return isOcspOnRevocationRefGood || isCrlOnRevocationRefGood;
        }
     
        // OCSP is consulted for every policy except RP_CRL, including RP_IGNORE and RP_SIGNER,
        // where a bad result only lowers the flag.
        if (     rpPolicy == RevocationPolicy.RP_CRL
          ) {
            // do nothing for Ocsp-evidences
        } else {
            JCPLogger.subTrace("Verifying a certificate by use of OCSP evidences...");
            isOcspOnRevocationRefGood = ocspVerifier.checkCertificateStatus( 
                    refs.getOcspids(),
                    pair
            );

            // Only RP_OCSP and RP_ALL turn a missing or bad OCSP status into an exception; the
            // message carries the serial number in hex and the subject.
            if (   (rpPolicy == RevocationPolicy.RP_OCSP )
                    ||(rpPolicy == RevocationPolicy.RP_ALL)
             ) {
                if (!isOcspOnRevocationRefGood ) {
                    
                    throw new CAdESException("Certificate: " + "sn "
                            + pair.getVerifiableCertificate().getSerialNumber().toString(16)
                            + ", subject " 
                            + pair.getVerifiableCertificate().getSubjectDN() 
                            +" MUST be among the OCSP responses",
                            CAdESException.ecRevocationCertificateStatusIsUnknown          
                    );
                }   // if (!isOcspOnRevocationRefGood )
            }   // if (   (rpPolicy == RevocationPolicy.RP_OCSP )
            JCPLogger.subTrace("Certificate is verified by use of OCSP evidences.");
        }

        // CRLs are consulted for every policy except RP_OCSP.
        if (rpPolicy == RevocationPolicy.RP_OCSP
         ) {
            // do nothing for CRL-evidences
        } else {
            JCPLogger.subTrace("Verifying a certificate by use of CRL evidences...");
            // The signer's time is passed only under RP_SIGNER; every other policy passes null, so
            // SignerTime is ignored there.
            isCrlOnRevocationRefGood = crlVerifier.checkRevocation( 
                    refs.getCrlids(),
                    pair,
                    (rpPolicy == RevocationPolicy.RP_SIGNER)
                        ? SignerTime 
                        : null
            );
           
            // Only RP_CRL and RP_ALL throw on a missing or bad CRL status.
            if (   (rpPolicy == RevocationPolicy.RP_CRL  )
                 ||(rpPolicy == RevocationPolicy.RP_ALL)
            ) {
                if (!isCrlOnRevocationRefGood) {
                
                    throw new CAdESException("Certificate: " + "sn "
                            + pair.getVerifiableCertificate().getSerialNumber().toString(16)
                            + ", subject " 
                            + pair.getVerifiableCertificate().getSubjectDN() 
                            + " MUST be among the CRLs",
                            CAdESException.ecRevocationCertificateStatusIsUnknown          
                    );
                }
            }   // if (rpPolicy == RevocationPolicy.RP_CRL )
            JCPLogger.subTrace("Certificate is verified by use of CRL evidence.");
            
        }
        // RP_ALL requires both OCSP and CRL evidences.
        if (  rpPolicy == RevocationPolicy.RP_ALL ){
            // Under RP_ALL both flags are already true here, since either false value would have
            // thrown above, so this branch returns true in practice.
            if (isOcspOnRevocationRefGood && isCrlOnRevocationRefGood ) {
                return true;
            } else {
                return false;
            }
        }
        // For other policies one of the evidences is enough.
        if (   (!isOcspOnRevocationRefGood && !isCrlOnRevocationRefGood )) 
        {               
            return false;
        }
        return true;

    }


}
