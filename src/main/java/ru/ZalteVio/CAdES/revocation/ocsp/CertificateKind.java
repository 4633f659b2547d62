/*
 * Checks certificate revocation through the OCSP responses stored in the signature's revocation
 * values, which it reads through the inherited certificateInfo and providerName.
 * verifyOcspEvidences takes each revocation reference and selects the matching stored responses
 * with OcspFinder. It runs each response through checkCriticalExtensions, checkResponsePeriod,
 * validateResponderCertificate, a signature check with the responder's key and a chain check for
 * the responder certificate. checkCertificateStatus looks up a response for one certificate pair
 * and turns its status into true, false or an exception. Wherever a basic response holds several
 * single responses, only the first is examined.
 */
package ru.ZalteVio.CAdES.revocation.ocsp;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.bouncycastle.asn1.esf.CrlOcspRef;
import org.bouncycastle.asn1.esf.OcspListID;
import org.bouncycastle.asn1.esf.RevocationValues;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.SingleResp;
import org.bouncycastle.tsp.TimeStampToken;

import ru.ZalteVio.CAdES.certs.CertificatePair;
import ru.ZalteVio.CAdES.revocation.cert.RevocationDataType;
import ru.ZalteVio.CAdES.certchain.ChainValidator;
import ru.ZalteVio.CAdES.certificates.CertificateFinder;
import ru.ZalteVio.CAdES.certificates.OcspFinder;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.context.SignatureContext;
import ru.ZalteVio.CAdES.revocation2.RevocationBase;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Класс для проверки отзыва сертификата с помощью OCSP.
 *
 */
public final class CertificateKind 
    extends RevocationBase
{
    /**
     * Only forwards both arguments; providerName and certificateInfo, read by the instance
     * methods, are not declared here and come from RevocationBase.
     */
    public CertificateKind(
        String aProvider,
        SignatureContext aSignatureContext)
    {
        super(aProvider, aSignatureContext);
    }
    
    /**
     * Верификация ответов OCSP.
     * 
     * @param aSignatureTimeStampToken - ТШП на подпись
     * @param aContentTimeStampToken - архивный ТШП
     * @param aRevocationRefs - ссылки на доказательства отзыва (CrlOcspRef)
     * @throws CAdESException
     */
    public final void verifyOcspEvidences(
        TimeStampToken aSignatureTimeStampToken, 
        TimeStampToken aContentTimeStampToken, 
        Collection aRevocationRefs)
        throws CAdESException
    {
        JCPLogger.subEnter();
        JCPLogger.subTrace("%%% Verify OCSP evidences... %%%");

        Collection certificates = certificateInfo.getCertificates();

        // Each reference is cast to CrlOcspRef, so aRevocationRefs must hold only such items or a
        // ClassCastException follows; every reference is matched against the same pool of stored
        // OCSP values.
        for (CrlOcspRef lOcspRef: (Collection<CrlOcspRef>) aRevocationRefs)
        {
            OcspListID lListID = lOcspRef.getOcspids();
            RevocationValues lRevVals = certificateInfo.getRevocationValues();
            BasicOCSPResponse[] lResponses = lRevVals.getOcspVals();
                
            // A reference without OCSP identifiers, or a signature with no stored OCSP values, is
            // skipped rather than rejected, so a CRL-only reference passes here untouched.
            if ((lListID == null) || (lResponses == null))
                continue;
            
            OcspFinder lFinder = new OcspFinder(Arrays.asList(lResponses));
            // Only stored responses that the finder ties to lListID are verified; responses no
            // reference points to are not checked in this method.
            Collection lOcspResponses = lFinder.findResponses(providerName, lListID);
                
            // Проверяем все ответы OCSP на "достоинства" сертификата.
            Iterator iterResponses = lOcspResponses.iterator();
                
            while (iterResponses.hasNext())
            {
                JCPLogger.subTrace("Verify an OCSP evidence...");

                // Both timestamp tokens are dereferenced for each response, so neither may be null
                // once a response is found; the signature token's time bounds thisUpdate from
                // below and the content token's time bounds nextUpdate from above.
                BasicOCSPResponse lOcspResponse = (BasicOCSPResponse) iterResponses.next();
                BasicOCSPResp ocspResp = new BasicOCSPResp(lOcspResponse);
                // This CertID is used only in the message for an invalid signature.
                CertificateID certID = ocspResp.getResponses()[0].getCertID();

                // critical extensions in response
                checkCriticalExtensions(ocspResp);

                // response time
                checkResponsePeriod(
                    ocspResp, 
                    aSignatureTimeStampToken.getTimeStampInfo().getGenTime(),
                    aContentTimeStampToken.getTimeStampInfo().getGenTime());
                    
                // The responder ID selects the responder certificate among those carried with the
                // signature; if none matches, the check fails with ecSignerCertificateIsNull.
                ResponderID respId =
                    lOcspResponse.getTbsResponseData().getResponderID();
                
                // Проверяем сертификат OCSP. Находим сертификат по
                // идентификатору ответчика.
                CertificateFinder finder = new CertificateFinder(certificates);
                X509Certificate ocspCert = finder.findByResponderId(respId);
                if (ocspCert == null)
                    throw new CAdESException(CAdESException.ecSignerCertificateIsNull);

                // Responder constraints are enforced before the signature is checked, so a
                // response from an unqualified responder fails with a constraints error even if
                // its signature is correct.
                validateResponderCertificate(ocspCert, ocspResp.getResponses()[0], 
                    certificateInfo.getCertificates());

                // Проверяем подпись ответа OCSP.
                boolean bVerified = false;
                // Verification always runs on result, which differs from ocspResp only in the case
                // below.
                BasicOCSPResp result = ocspResp;
                // For the OID 1.2.643.2.2.9 or the name GOST3411, a new response is built from the
                // same TBS data, signature bytes and certificates but with identifier
                // 1.2.643.2.2.3, and that new object is what gets verified.
                if (ocspResp.getSignatureAlgOID().equals("1.2.643.2.2.9") ||
                    ocspResp.getSignatureAlgName().equals("GOST3411")) {
                    // вместо алгоритма хэширования подставляем
                    // идентификатор алгоритма подписи 1.2.643.2.2.3.
                    result = new BasicOCSPResp(new BasicOCSPResponse(lOcspResponse.getTbsResponseData(), 
                        new AlgorithmIdentifier("1.2.643.2.2.3"),     
                        lOcspResponse.getSignature(), lOcspResponse.getCerts()));                        
                }
                try {
                    // Provider and OCSP failures become ecInternal, while a plain false result is
                    // reported below as ecSignatureInvalid.
                    bVerified = result.verify(ocspCert.getPublicKey(), providerName);
                } catch (OCSPException e) {
                    throw new CAdESException(e, CAdESException.ecInternal);
                } catch (NoSuchProviderException e) {
                    throw new CAdESException(e, CAdESException.ecInternal);
                }
                
                if (!bVerified) 
                {
                    // Serial numbers print in hex, so serial 255 appears as ff.
                    throw new CAdESException(
                        "OCSP response " + certID.getSerialNumber().toString(16) +
                        " has invalid signature (verified by certificate Sn " + 
                            ocspCert.getSerialNumber().toString(16) + ", subject " + ocspCert.getSubjectDN() + ").", 
                        CAdESException.ecSignatureInvalid);
                }
                    
                // строим цепочку для сертификата OCSP
                IssuerSerial issuerSerial;

                try {
                    // The responder certificate's issuer and serial are the starting point for the
                    // chain; encoding and IO failures map to ecInternal.
                    issuerSerial = Utility.getIssuerSerial(ocspCert);
                } catch (CertificateEncodingException e) {
                    throw new CAdESException(e, CAdESException.ecInternal);
                } catch (IOException e) {
                    throw new CAdESException(e, CAdESException.ecInternal);
                }
                
                ChainValidator chainValidator = new ChainValidator(certificateInfo);
                // The responder chain is judged at the content timestamp's generation time, not at
                // the signing time.
                chainValidator.setValidationDate(aContentTimeStampToken.getTimeStampInfo().getGenTime());
                // After building, the chain is validated only for CA dates and CA status.
                chainValidator.buildChain(issuerSerial, certificateInfo.getCertificates(), false);
    
                // Верифицируем цепочку.
                chainValidator.validate(
                    Arrays.asList(
                        new RevocationDataType[] {
                            RevocationDataType.caDates, 
                            RevocationDataType.caStatus
                        }), 
                    null);

                JCPLogger.subTrace("An OCSP evidence is verified.");
            }
        }

        JCPLogger.subTrace("%%% OCSP evidences are verified %%%");
        JCPLogger.subExit();
    }

    /**
     * Проверка статуса сертификата по OCSP-ответу.
     * 
     * @param aOcspListID - ссылка на ответ
     * @param certPair - пара сертификатов
     * 
     * @throws CAdESException
     * 
     * @return true, если найден ответ для сертификата со статусом GOOD
     */
    public final boolean checkCertificateStatus(
        OcspListID aOcspListID,
        CertificatePair certPair)
        throws CAdESException
    {
        // A missing parser or missing revocation values each throw with their own code instead of
        // giving false.
        if (certificateInfo == null)
            throw new CAdESException(CAdESException.ecParserIsNull);
        
        RevocationValues revVals = certificateInfo.getRevocationValues();

        if (revVals == null)
            throw new CAdESException("RevocationValues is null. You need set this value using constructor.", CAdESException.ecRevocationIsNull);
            
        OcspFinder finder = new OcspFinder(Arrays.asList(revVals.getOcspVals()));
        Collection collResp = finder.findResponses(providerName, aOcspListID);
        
        X509Certificate cert = certPair.getVerifiableCertificate();
        X509Certificate issuerCert = certPair.getIssuerCertificate();
        
        Iterator iter = collResp.iterator();
            
        while (iter.hasNext())
        {
            BasicOCSPResponse lResponse = (BasicOCSPResponse) iter.next();
            BasicOCSPResp resp = new BasicOCSPResp(lResponse);
            SingleResp[] lSingleResps = resp.getResponses();
                
            // Only the first single response of each basic response is compared.
            CertificateID lCertificateID = lSingleResps[0].getCertID();

            CertificateID expectedCertID;
            try {
                // The expected identifier reuses the response's hash algorithm OID, so the issuer
                // name and key hashes are computed the same way as in the response, and it pairs
                // them with the serial of the certificate under check.
                expectedCertID = new CertificateID(lCertificateID.getHashAlgOID(), 
                    issuerCert, cert.getSerialNumber());
            } catch (OCSPException e) {
                throw new CAdESException(e, CAdESException.ecInternal);
            }

            // Сравниваем идентификатор из ответа с идентификатором,
            // построенным для проверяемого сертификата.
            if (lCertificateID.equals(Utility.toCertID(expectedCertID))) {
                // The first matching response decides: GOOD returns true, RevokedStatus and any
                // other status throw, so later responses are never looked at.
                Object objStatus = lSingleResps[0].getCertStatus();
                BigInteger serialCert = cert.getSerialNumber();

                if (objStatus == CertificateStatus.GOOD)
                {
                    JCPLogger.trace("[STA] Certificate (OCSP)\n\tserial number: " + serialCert.toString(16) + "\n\tsubject: "
                        + cert.getSubjectDN() + "\n\tstatus: GOOD");
                    return true;
                }
                else if (objStatus instanceof RevokedStatus)
                {
                    throw new CAdESException(
                        "Certificate Sn " + serialCert.toString(16) + ", subject " + cert.getSubjectDN() + " status is REVOKED (OCSP).",
                        CAdESException.ecRevocationCertificateStatusIsRevoked);
                }
                else
                {
                    throw new CAdESException(
                        "Certificate Sn " + serialCert.toString(16) + ", subject " + cert.getSubjectDN() + " status is UNKNOWN (OCSP).",
                        CAdESException.ecRevocationCertificateStatusIsUnknown);
                }
            }
        }

        // Reached when no response matches the certificate, including when the finder finds none;
        // callers decide whether that is acceptable.
        return false;
    }

   /**
    * Проверка времени действия OCSP-ответа.
    * 
    * @param aResponse -  ответ
    * @param aSignatureTime - время подписи
    * @param aArchiveTime - время последнего архивного значения
    * 
    * @throws CAdESException
    */
    public static void checkResponsePeriod(
        BasicOCSPResp aResponse,
        Date aSignatureTime,
        Date aArchiveTime)
        throws CAdESException
    {
        JCPLogger.subEnter();

        SingleResp lResponse = aResponse.getResponses()[0];
        Date nextUpdate = lResponse.getNextUpdate();
        
        // Without nextUpdate the response counts as valid for five minutes after thisUpdate:
        // thisUpdate 10:00 gives nextUpdate 10:05.
        if (nextUpdate == null) {
            // in case no next update
            Calendar c = Calendar.getInstance();
            c.setTime(lResponse.getThisUpdate());
            c.add(Calendar.MINUTE, 5);
            nextUpdate = c.getTime();
        }
        
        // A thisUpdate later than nextUpdate is rejected; equal times pass.
        if (lResponse.getThisUpdate().getTime() - nextUpdate.getTime() > 0)
            throw new CAdESException("OCSP response thisUpdate is more then nextUpdate", 
                CAdESException.ecRevocationWrongOcspResponsePeriod);
        
        // The response must be produced at or after the signature time: signature time 10:02 with
        // thisUpdate 10:00 gives a negative difference and throws; a null signature time skips
        // this test.
        if ((aSignatureTime != null) &&
            (lResponse.getThisUpdate().getTime() - aSignatureTime.getTime() < 0))
        {
            throw new CAdESException("OCSP response thisUpdate " + lResponse.getThisUpdate() +
                " was got earlier then signature-time-stamp attribute " + aSignatureTime,
                CAdESException.ecRevocationWrongOcspResponsePeriod);
        }
        
        // The archive time may not be later than nextUpdate: 10:06 against a derived 10:05 throws,
        // while exactly 10:05 passes; a null archive time skips this test.
        if ((aArchiveTime != null) &&
            (aArchiveTime.getTime() - nextUpdate.getTime() > 0))
        {
            throw new CAdESException("CAdES-C-time-stamp attribute " + aArchiveTime +
                " was got later then OCSP response nextUpdate " + nextUpdate,
                CAdESException.ecRevocationWrongOcspResponsePeriod);
        }
        
        JCPLogger.subExit();
    }

    /**
     * Верификация сертификата OCSP.
     */
    public final void validateResponderCertificate(
        X509Certificate aResponderCertificate,
        SingleResp aSingleResponse,
        Collection aCertificates)
        throws CAdESException
    {
        JCPLogger.subEnter();

        BigInteger serialCert = aResponderCertificate.getSerialNumber();

        // The three rules below are checked in order and the first failure throws; all share
        // ecRevocationWrongCertificateConstraints, so only the message tells them apart.
        CertificateFinder finder = new CertificateFinder(aCertificates);
        // The certificate found by the response's CertID (issuer name hash and serial number) is
        // the checked certificate itself. It must be present in aCertificates, since its issuer is
        // compared below.
        X509Certificate checkedCert = finder.findByOcspCertId(providerName,
                aSingleResponse.getCertID());

         // 1. Сертификат должен иметь расширение id-kp-OCSPSigning.
        if (!Utility.hasExtendedKeyUsage(aResponderCertificate, "1.3.6.1.5.5.7.3.9")) { // id-kp-OCSPSigning
            throw new CAdESException(
                "OCSP certificate Sn " + serialCert.toString(16) + ", subject " + aResponderCertificate.getSubjectDN() + " doesn't have extension id-kp-OCSPSigning.", 
                CAdESException.ecRevocationWrongCertificateConstraints);
        }

         // 2. Сертификат должен иметь расширение id_pkix_ocsp_nocheck.
        if (!hasNoCheckExtension(aResponderCertificate)) {
            throw new CAdESException("OCSP certificate Sn " + serialCert.toString(16) + 
                ", subject " + aResponderCertificate.getSubjectDN() + 
                " doesn't have a pkix-ocsp-nocheck extension.", 
                CAdESException.ecRevocationWrongCertificateConstraints);
        }
        
         // 3. Издатель сертификата OCSP должен совпадать с издателем
         // сертификата, найденного по CertID ответа.
        if (!aResponderCertificate.getIssuerX500Principal().equals(
            checkedCert.getIssuerX500Principal())) {
            throw new CAdESException("OCSP certificate Sn " + serialCert.toString(16) + 
                ", subject " + aResponderCertificate.getSubjectDN() + " has invalid issuer", 
                CAdESException.ecRevocationWrongCertificateConstraints);
        }

        JCPLogger.subExit();
    }
    
    /**
     * Проверка критических расширений ответа OCSP.
     * 
     * @param aBasicOCSPResponse - ответ
     * 
     * @throws CAdESException
     */
    public static void checkCriticalExtensions(
        BasicOCSPResp aBasicOCSPResponse)
        throws CAdESException
    {
        JCPLogger.subEnter();

        // Any critical extension OID outside the five allowed OCSP identifiers fails the response;
        // non-critical extensions are never inspected.
        Set uniqueExtensions = aBasicOCSPResponse.getCriticalExtensionOIDs();

        // Unique Extensions
        uniqueExtensions.remove(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        uniqueExtensions.remove(OCSPObjectIdentifiers.id_pkix_ocsp_crl);
        uniqueExtensions.remove(OCSPObjectIdentifiers.id_pkix_ocsp_basic);
        uniqueExtensions.remove(OCSPObjectIdentifiers.id_pkix_ocsp_archive_cutoff);
        uniqueExtensions.remove(OCSPObjectIdentifiers.id_pkix_ocsp_service_locator);

        if (!uniqueExtensions.isEmpty())
        {
            throw new CAdESException(
                "OCSP basic response has some critical extensions.", 
                CAdESException.ecRevocationWrongCertificateConstraints);
        }

        // The same allowed list is then applied to the first single response, only after the
        // response-level check has passed.
        SingleResp lSingleResponse = aBasicOCSPResponse.getResponses()[0];

        uniqueExtensions = lSingleResponse.getCriticalExtensionOIDs();

        // Unique Extensions
        uniqueExtensions.remove(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        uniqueExtensions.remove(OCSPObjectIdentifiers.id_pkix_ocsp_crl);
        uniqueExtensions.remove(OCSPObjectIdentifiers.id_pkix_ocsp_basic);
        uniqueExtensions.remove(OCSPObjectIdentifiers.id_pkix_ocsp_archive_cutoff);
        uniqueExtensions.remove(OCSPObjectIdentifiers.id_pkix_ocsp_service_locator);

        if (!uniqueExtensions.isEmpty())
        {
            throw new CAdESException("OCSP single response has some critical extensions.", 
                CAdESException.ecRevocationWrongCertificateConstraints);
        }

        JCPLogger.subExit();
    }

    /** Проверка на наличие расширения id_pkix_ocsp_nocheck.
     */
    public static boolean hasNoCheckExtension(X509Certificate cert)
    {
        // Presence alone decides, because getExtensionValue returns null only when the certificate
        // lacks the extension, whether critical or not.
        byte extvalue[] = cert.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck.getId());

        if (extvalue != null) {
            // No test on content.
            return true;
        } else {
            // Extension not found.
            return false;
        }
    }
}
