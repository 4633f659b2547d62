/*
 * Joins an OCSP checker (CertificateKind) and a CRL checker around a shared ChainValidator to
 * verify the signature's stored revocation values and to judge one certificate's revocation status
 * under a RevocationPolicy. verifyTimeStamps checks the OCSP evidences against both timestamps,
 * then the CRL evidences against the archive timestamp, using the references held by the chain
 * validator. checkRevocation asks OCSP, CRL or both about a certificate pair, throws when a source
 * the policy requires has no answer, and combines the two results by policy.
 */
package ru.ZalteVio.CAdES.revocation2;

import java.util.Date;

import org.bouncycastle.asn1.esf.CrlOcspRef;
import org.bouncycastle.tsp.TimeStampToken;

import ru.ZalteVio.CAdES.certs.CertificatePair;
import ru.ZalteVio.CAdES.certchain.ChainValidator;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.context.SignatureContext;
import ru.ZalteVio.CAdES.revocation.CrlEvidenceVerifier;
import ru.ZalteVio.CAdES.revocation.ocsp.CertificateKind;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Выполняет верификацию значения атрибута RevocationValues.
 */
public final class RevocationChecker 
    extends RevocationBase
{
    /** OCSP. */
    private CertificateKind ocspVerifier = null;

    /** CRL. */
    private CrlEvidenceVerifier crlVerifier = null;

    /** Контекст верификации отозванности. */
    private ChainValidator revocationContext = null;
    
    /**
     * aRevocationContext must be non-null, since its root certificate is read here for the CRL
     * verifier; the verifiers are created after super because they use the inherited providerName.
     */
    public RevocationChecker(
        String aProvider,
        SignatureContext aSignatureContext,
        ChainValidator aRevocationContext)
    {
        super(aProvider, aSignatureContext);
        
        revocationContext = aRevocationContext;
        ocspVerifier = new CertificateKind(providerName, aSignatureContext);
        crlVerifier = new CrlEvidenceVerifier(
            providerName, 
            aSignatureContext, 
            revocationContext.getRootCertificate());
    }
    
    /**
     * Верификация списков отзыва и ответов OCSP.
     * 
     * @param aTimeStampToken - маркер "начала" подписи 
     * @param aArchiveTimeStamp - архивный маркер
     * @throws CAdESException
     */
    public final void verifyTimeStamps(
        TimeStampToken aTimeStampToken,
        TimeStampToken aArchiveTimeStamp)
        throws CAdESException
    {
        JCPLogger.subEnter();

        // Missing revocation values fail early with ecUnknown, before either verifier runs.
        if (certificateInfo.getRevocationValues() == null)
        {
            throw new CAdESException("RevocationValues is null. You need set this value using constructor.", CAdESException.ecUnknown);
        }

        // OCSP evidences are verified first, so an exception there stops the call before any CRL
        // is checked.
        ocspVerifier.verifyOcspEvidences(aTimeStampToken, aArchiveTimeStamp, revocationContext.getRevocationRefs());
        crlVerifier.verifyEvidences(aArchiveTimeStamp, revocationContext);
        
        JCPLogger.subExit();
    }
    
    /**
     * Проверка статуса сертификата по OCSP и CRL.
     * 
     * @param aCrlOcspRef - ссылки
     * @param aCertificatePair - пара сертификатов
     * @param aSignatureTime - время подписи
     * @param aPolicy - политика
     * 
     * @return для политики RP_ALL - true, если статус подтверждён и по OCSP, и по CRL;
     * для остальных политик - true, если статус подтверждён хотя бы одним способом
     * 
     * @throws CAdESException
     */
    public final boolean checkRevocation(
        CrlOcspRef aCrlOcspRef,
        CertificatePair aCertificatePair,
        Date aSignatureTime,
        RevocationPolicy aPolicy)
        throws CAdESException
    {
        // Both results stay false when aCrlOcspRef is null, so the method then returns false for
        // every policy without consulting either source.
        boolean ocspVerificationResult = false, crlVerificationResult = false;
            
        if (aCrlOcspRef != null)
        {
            // OCSP.
            if (aPolicy != RevocationPolicy.RP_CRL)
            {
                JCPLogger.subTrace("Verify certificate using OCSP evidences...");
                // OCSP runs for every policy except RP_CRL; revoked or unknown statuses throw
                // inside checkCertificateStatus, so false here means no matching response.
                ocspVerificationResult = ocspVerifier.checkCertificateStatus(aCrlOcspRef.getOcspids(), aCertificatePair);

                // Under RP_OCSP and RP_ALL a missing OCSP answer is fatal; under other policies
                // false is kept and CRL may still confirm the status.
                if ((aPolicy == RevocationPolicy.RP_OCSP) || (aPolicy == RevocationPolicy.RP_ALL))
                {
                    if (!ocspVerificationResult)
                    {
                        throw new CAdESException(
                            "Certificate Sn " + aCertificatePair.getVerifiableCertificate().getSerialNumber().toString(16) +
                                ", subject " + aCertificatePair.getVerifiableCertificate().getSubjectDN() + " MUST be among the OCSP responses.",
                            CAdESException.ecRevocationCertificateStatusIsUnknown);
                    }
                }
                JCPLogger.subTrace("Certificate is verified using OCSP evidences.");
            }
            
            // CRL.
            if (aPolicy != RevocationPolicy.RP_OCSP)
            {
                JCPLogger.subTrace("Verify a certificate using CRL evidences...");
                // The signature time reaches the CRL check only under RP_SIGNER; every other
                // policy passes null.
                crlVerificationResult = crlVerifier.checkRevocationStatus(
                    aCrlOcspRef.getCrlids(), 
                    aCertificatePair, 
                    (aPolicy == RevocationPolicy.RP_SIGNER ? aSignatureTime : null));

                // Mirrors the OCSP rule: RP_CRL and RP_ALL require a CRL answer.
                if ((aPolicy == RevocationPolicy.RP_CRL) || (aPolicy == RevocationPolicy.RP_ALL))
                {
                    if (!crlVerificationResult)
                    {
                        throw new CAdESException(
                            "Certificate Sn " + aCertificatePair.getVerifiableCertificate().getSerialNumber().toString(16) +
                            ", subject " + aCertificatePair.getVerifiableCertificate().getSubjectDN() + " MUST be among the CRLs.",
                            CAdESException.ecRevocationCertificateStatusIsUnknown);
                    }
                }
                JCPLogger.subTrace("Certificate is verified using CRL evidence.");
            }
        }

        // Under RP_SIGNER, OCSP false with CRL true gives true; under RP_ALL both must be true,
        // which after the throws above fails only when aCrlOcspRef is null.
        if (aPolicy == RevocationPolicy.RP_ALL)
        {
            if (ocspVerificationResult && crlVerificationResult)
                return true;
            
            return false;
        }
        else
        {
            if (ocspVerificationResult || crlVerificationResult)
                return true;

            return false;
        }
    }
}
