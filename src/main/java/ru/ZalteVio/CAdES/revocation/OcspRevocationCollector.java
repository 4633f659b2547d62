package ru.ZalteVio.CAdES.revocation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.esf.OcspIdentifier;
import org.bouncycastle.asn1.esf.OcspListID;
import org.bouncycastle.asn1.esf.OcspResponsesID;
import org.bouncycastle.asn1.esf.OtherHash;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.SingleResp;

import ru.ZalteVio.CAdES.certs.CertificatePair;
import ru.ZalteVio.CAdES.evidence.CadesBaseGenerator;
import ru.ZalteVio.CAdES.evidence.timestamp.SignerContext;
import ru.ZalteVio.CAdES.revocation.cert.AuthorityInfoAccess;
import ru.ZalteVio.CAdES.revocation.ocsp.CertificateKind;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.finder.CertificateSelector;
import ru.ZalteVio.CAdES.online.OcspClient;
import ru.ZalteVio.CAdES.online.RevocationSource;
import ru.ZalteVio.CAdES.tools.AttributeUtility;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * OCSP revocation data collector.
 */
public final class OcspRevocationCollector extends CadesBaseGenerator {

    /**
     * Source for OCSP revocation data.
     * Client implementation by default.
     * */
    private RevocationSource fetcher = null;

    /**
     * Certificates for the OCSP request.
     * */
    private CertificatePair certificatePair = null;

    /**
     * Creates revocation collector.
     * @param provider the JCP provider name.
     * @param digestAlg the digest algorithm name.
     * @param signatureTimeStamp the signer context.
     * @param archiveTimeStamp the additional signer context.
     * @param roleCertificates the certificates for the OCSP request.
     * @param userCerts additional certificates.
     */
    public OcspRevocationCollector(String provider,
            String digestAlg,
            SignerContext signatureTimeStamp,
            SignerContext archiveTimeStamp,
            CertificatePair roleCertificates,
            Collection userCerts) {

        super(provider, digestAlg, signatureTimeStamp, archiveTimeStamp, userCerts);

        certificatePair = roleCertificates;
        // The OCSP client is created with the same digest and provider as the base generator, so
        // fetched responses use the algorithms the signature uses.
        fetcher = new OcspClient(digestAlg, provider);

    }

    /**
     * OCSP revocation data.
     * */
    public final OcspListID collectOcspRevocation(Collection ocspResponses, Collection otherCerts) throws CAdESException {

        JCPLogger.subTrace("Processing of OCSP revocation values.");

        // URLs come only from the AIA extension of the certificate in the role pair; other
        // certificates are not searched for OCSP locations.
        Collection aiaUrls = AttributeUtility.getOcspUrls(certificatePair.getVerifiableCertificate());

        // With no OCSP URL, null is returned instead of an exception, so the caller gets no OCSP
        // reference for this certificate.
        if (aiaUrls.size() == 0) {
            JCPLogger.subTrace("AIA list is empty. Unable to call the OCSP services.");
            return null;
        }

        OcspListID listId = null;
        Iterator urlIter = aiaUrls.iterator();
        String aiaUrl;
        // URLs are tried in order and the loop stops at the first one that yields a list; a URL
        // whose fetch returns null falls through to the next one, but an exception from any URL
        // ends the whole search.
        while (urlIter.hasNext() && listId == null){
            aiaUrl = (String)urlIter.next();
            JCPLogger.subTrace("Try to use following url: " + aiaUrl);
            listId = collectOcspFromUrl(aiaUrl, ocspResponses, otherCerts);

        }

        return listId;

    }

    //Этот метод получает OCSP ответ, добавляет его в список ответов и формирует его идентификатор.
    private OcspListID collectOcspFromUrl(String aiaUrl, Collection ocspResponses, Collection otherCerts) throws CAdESException {

        JCPLogger.subSubTrace("Creating of OCSP response as evidence.");

        // This moment starts the five-minute budget for every retry made by the recursive fetch
        // below.
        Date callStartTime = Calendar.getInstance().getTime();
        BasicOCSPResponse ocspResp;
        try {
            ocspResp = fetchVerifiedOcspResponse(
                    aiaUrl,
                    true,
                    otherCerts,
                    callStartTime,
                    0
            );
        } catch (Exception e) {
            // CAdESException passes through unchanged so its error code survives; any other
            // exception is wrapped as an internal error.
            if (e instanceof CAdESException)
                throw (CAdESException) e;
            throw new CAdESException(e, CAdESException.ecInternal);
        }
        if (ocspResp == null)
            return null;

        // The response is added to the caller's collection before its identifier is built, so if
        // encoding or hashing fails below, the response stays in the collection.
        ocspResponses.add(ocspResp);

        // The identifier pairs the responder ID with producedAt, the two fields that name this
        // response inside an OcspResponsesID.
        OcspIdentifier ocspId = new OcspIdentifier(ocspResp.getTbsResponseData().getResponderID(),
                ocspResp.getTbsResponseData().getProducedAt()
        );

        //Список ocsp ответов, которым отвечает ocspId, содержит только один ответ.
        OcspListID listID;
        byte[] digestValue;

        try {
            digestValue = ocspResp.getEncoded();
        }
        catch (IOException e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        }

        // The hash covers the DER encoding of the returned response, which has its certificates
        // removed because isTs is true, so the hash refers to exactly the stored bytes.
        digestValue = Utility.digest(provider, algorithm, digestValue);
        OtherHashAlgAndValue otherHash = new OtherHashAlgAndValue(
                new AlgorithmIdentifier(algorithm),
                new DEROctetString(digestValue)
        );
        OcspResponsesID resp = new OcspResponsesID(ocspId, new OtherHash(otherHash));

        // The list always holds exactly one entry, the response fetched here.
        listID = new OcspListID(new OcspResponsesID[] {resp});

        return listID;

    }

    /**
     * Get BasicOCSPResponse from server location and verify it.
     *
     * @param ocspServiceLocation the service server URL.
     * @param isTs whether the certificates are dropped from the returned response.
     * @param processedCertificates container for certificates from response
     * @param callStartTime start of call
     * @param receivingAttempts number of attempts made so far.
     */
    private BasicOCSPResponse fetchVerifiedOcspResponse(
        String ocspServiceLocation,
        boolean isTs,
        Collection processedCertificates,
        Date callStartTime,
        long receivingAttempts
    )
        throws CertificateException,
               IOException,
               CAdESException,
               CRLException,
               NoSuchProviderException,
               OCSPException,
               InterruptedException,
               ParseException {

        JCPLogger.subSubTrace("Get and verify OCSP response form location: " + ocspServiceLocation);

        //Получение ocsp ответа.
        byte[] ocspRespBytes = fetcher.fetchRevocationResponse(certificatePair, ocspServiceLocation);

        // A null from the source means there is no response, and the caller moves on to the next
        // URL.
        if (ocspRespBytes == null)
            return null;

        final BasicOCSPResponse ocspResp = BasicOCSPResponse.getInstance(new ASN1InputStream(ocspRespBytes).readObject());
        final BasicOCSPResp adapterResp = new BasicOCSPResp(ocspResp);
        ASN1Sequence ocspRespCerts = ocspResp.getCerts();

        //Считывание сертификатов, вложенных в ocsp ответ.
        Collection certsFromResponse = new ArrayList();
        // The certs field is optional; without it only the known certificates are used.
        for (int i = 0; ocspRespCerts != null && i < ocspRespCerts.size(); i++) {
            ByteArrayInputStream bais = new ByteArrayInputStream(ocspRespCerts.getObjectAt(i).getDERObject().getDEREncoded());
            X509Certificate x509Cert = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(bais);
            certsFromResponse.add(x509Cert);
        }

        //Формирование списка доверенных сертификатов.
        ArrayList trustedCerts = new ArrayList();
        // Known certificates go first and duplicates are removed from the response set, so each
        // certificate appears only once in trustedCerts and only the new ones are reported later.
        trustedCerts.addAll(certificates);
        for (Object o : trustedCerts) {
            X509Certificate certFromTrustedList = (X509Certificate) o;
            if (certsFromResponse.contains(certFromTrustedList)) {
                certsFromResponse.remove(certFromTrustedList);
            }
        }
        trustedCerts.addAll(certsFromResponse);

        SingleResp[] ocspRep = new BasicOCSPResp(ocspResp).getResponses();
        // Only the first SingleResp is examined, so the request is expected to concern a single
        // certificate.
        SingleResp certStatus = ocspRep[ 0 ];

        // A thisUpdate earlier than the signature time-stamp cannot show the status at signing
        // time, so the response is fetched again after a wait.
        if (certStatus.getThisUpdate().before(signatureTimeStamp.getDate())) {
            //Ожидание и новая попытка.
            receivingAttempts += 1;
            Date currentTime = Calendar.getInstance().getTime();
            long callTime = currentTime.getTime() - callStartTime.getTime();
            // 300000 ms is five minutes counted from callStartTime, so all retries together are
            // limited to that span.
            if (callTime > 300000)
                throw new CAdESException("Time of call has been exhausted. Try to sign/enhance again later",
                        CAdESException.ecOnlineCallFailed
                );
            // This is how far producedAt lags the time-stamp. For example, a time-stamp at
            // 10:00:02.000 and producedAt at 10:00:01.500 give a 500 ms wait. A lag over five
            // minutes is treated as clocks out of sync, not as a delay worth waiting for.
            long timeDifference = signatureTimeStamp.getDate().getTime() -
                    ocspResp.getTbsResponseData().getProducedAt().getDate().getTime();

            if (timeDifference > 300000)
                throw new CAdESException("TSP and OCSP services' time is out of sync",
                        CAdESException.ecOnlineCallFailed
                );

            JCPLogger.subTrace("Will try to retrieve an OCSP response again after " + timeDifference + " msec.");
            JCPLogger.subTrace("OCSP receive attempts: " + receivingAttempts);

            // From the second attempt on, the wait is at least 200 ms, so a zero or negative lag
            // cannot turn into a busy loop of requests. On the first attempt a negative lag means
            // no wait.
            if (receivingAttempts > 1 && timeDifference < 200) {
                timeDifference = 200;
            }
            Thread.sleep(Math.max(timeDifference, 0));
            // Each retry is a recursive call, so its depth is limited only by the five-minute
            // check above.
            return fetchVerifiedOcspResponse(ocspServiceLocation, isTs, processedCertificates, callStartTime, receivingAttempts);

        }

        //Обработка цепочки для ocsp ответа
        X509Certificate ocspResponseSigner;
        Collection ocspRespCertificateChain = new ArrayList();
        Collection additionalCerts = new ArrayList();

        ResponderID ocspResponderId = ocspResp.getTbsResponseData().getResponderID();
        CertificateSelector selector = new CertificateSelector(trustedCerts);
        // The signer is looked up by responder ID among both known certificates and certificates
        // embedded in the response.
        ocspResponseSigner = selector.findByResponderId(ocspResponderId);
        if (ocspResponseSigner == null) {
            throw new CAdESException("OCSP certificate with name " +
                    ocspResponderId.getName() +
                    " is not found in the OCSP response",
                    CAdESException.ecSignerCertificateIsNull
            );
        }

        AuthorityInfoAccess ocspSigAia = new AuthorityInfoAccess(provider);
        // The chain is built from the signer so that intermediate certificates missing from
        // trustedCerts are collected as additional certificates.
        ocspSigAia.buildChain(Utility.getIssuerSerial(ocspResponseSigner), trustedCerts, true);
        ocspRespCertificateChain = ocspSigAia.getChain();
        additionalCerts = ocspSigAia.getExtraCertificates();

        //Создание объекта проверки для проверки OCSP ответа.
        CertificateKind ocspVerifier = new CertificateKind(provider, null);

        //Проверка штампа времени от OCSP.
        CertificateKind.checkResponsePeriod(
                adapterResp,
                dateOf(signatureTimeStamp),
                dateOf(archiveTimeStamp)

        );

        //Проверка OCSP ответа
        CertificateKind.checkCriticalExtensions(adapterResp);

        //Проверка, что сертификат действителен относительно пользователя
        ocspVerifier.validateResponderCertificate(
                ocspResponseSigner, certStatus,
                Collections.singletonList(certificatePair.getVerifiableCertificate())
        );

        String sigProvider = Utility.getSignatureProvider(provider, ocspResponseSigner.getPublicKey().getAlgorithm());
        // The signature is checked last, after the time, status and responder-authority checks.
        // Any failure throws, so no response is returned unverified.
        if (!adapterResp.verify(ocspResponseSigner.getPublicKey(), sigProvider)) {
            throw new CAdESException("OCSP response signature is invalid",
                    CAdESException.ecSignatureInvalid);
        }

        //Формирование выходных списков.
        JCPLogger.subSubTrace("Length of certificate chain from the OCSP response: " + ocspRespCertificateChain.size());

        //Удаление доверенных сертификатов из списка промежуточных, дополнительных к подписи.
        for (Object o : trustedCerts) {
            // Certificates already known are dropped here so that only newly found intermediates
            // are passed to the caller.
            X509Certificate certFromTrusted = (X509Certificate) o;
            if (additionalCerts.contains(certFromTrusted)) {
                additionalCerts.remove(certFromTrusted);
            }
        }

        if (processedCertificates != null) {
            processedCertificates.addAll(certsFromResponse);
            processedCertificates.addAll(additionalCerts);
        }

        // When isTs is true, the certs field is left out and the certificates are returned through
        // processedCertificates instead; the signature stays valid because it covers only the TBS
        // data.
        return new BasicOCSPResponse(
                ocspResp.getTbsResponseData(),
                ocspResp.getSignatureAlgorithm(),
                ocspResp.getSignature(),
                isTs ?
                        null :
                        ocspResp.getCerts()
        );
    }

}
