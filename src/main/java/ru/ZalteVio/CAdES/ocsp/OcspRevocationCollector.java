package ru.ZalteVio.CAdES.ocsp;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.esf.CrlListID;
import org.bouncycastle.asn1.esf.CrlOcspRef;
import org.bouncycastle.asn1.esf.OcspListID;
import org.bouncycastle.asn1.esf.RevocationValues;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.ocsp.OCSPException;

import ru.ZalteVio.CAdES.certs.CertificatePair;
import ru.ZalteVio.CAdES.certchain.RevocationRefBuilder;
import ru.ZalteVio.CAdES.crl.CrlEvidenceFetcher;
import ru.ZalteVio.CAdES.online.OcspEvidenceFetcher;
import ru.ZalteVio.CAdES.evidence.CadesBaseGenerator;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Collector of revocation data (OCSP responses and CRLs).
 */
public final class OcspRevocationCollector extends CadesBaseGenerator {
    /**
     * <h2>Disabling a call to the OCSP service</h2>
     * It is intended for testing.
     */
    private static final boolean disableOcspEvidence
        = Utility.getBooleanProperty("ru.zaltevio.disableOCSPEvidence", false);
    /**
     * Полученные сертификаты цепочки.
     * @see #OcspRevocationCollector(String, String, Collection)
     * @see #buildOtherCertIds()
     * @see #collectRevocationValues()
     */
    private final Collection certificates = new ArrayList();
    /**
     * Identifiers of the chain certificates except the first, rebuilt by buildOtherCertIds.
     */
    private final Collection otherCertIds = new ArrayList();
    /**
     * Цепочка с точки зрения ОСП.
     */
    private final Collection chain = new ArrayList();
    /**
     * Полученные CrlOcspRef ссылки.
     */
    private final Collection crlOcspRefs = new ArrayList();
    /**
     * Полученные ответы от OCSP.
     */
    private final Collection ocspResponses = new ArrayList();
    /**
     * Полученные CRL.
     */
    private final Collection crls = new ArrayList();

    /**
     * Конструирует объект сбора и хранения CRL и OCSP ответов, а также
     * ссылок на них.
     * @param providerName   провайдер
     * @param digestAlgoroithm alorithm identifier of the calculated digest
     * @param certificates   сертификаты цепочки доверия
     * @throws CAdESException if no one certificate or certificate chain has been passed
     */
    public OcspRevocationCollector(final String providerName,
                                   final String digestAlgoroithm,
                                   final Collection certificates)
        throws CAdESException {
        // Chain certificates are required; an empty or null collection is refused before anything
        // is copied.
        super(providerName, digestAlgoroithm, null, null);

        if (certificates == null || certificates.isEmpty())
            throw new CAdESException(CAdESException.ecCertificateChainIsNull);
        this.certificates.addAll(certificates);
    }

    public final void setGenerationTime(Date generationTime) {
        this.signatureTimeStamp = internalTimeStamp(generationTime);
    }

    public final void setValidationTime(Date validationTime) {
        this.archiveTimeStamp = internalTimeStamp(validationTime);
    }

    /**
     * Строит идентификаторы для всех сертификатов цепочки {@link #getChain()},
     * кроме первого.
     * @return массив идентификаторов
     * @throws CAdESException
     */
    public final OtherCertID[] buildOtherCertIds()
    throws CAdESException {
        // Cleared so repeated calls do not accumulate identifiers; the result reflects the chain
        // of the last collectRevocationValues call.
        otherCertIds.clear();
        Iterator it = chain.iterator();
        // An empty chain yields an empty array; a single certificate also yields an empty array.
        if (it.hasNext()) {
            // первый сертификат цепочки пропускается
            it.next();
            while (it.hasNext()) {
                otherCertIds.add(toOtherCertId((X509Certificate) it.next()));
            }
        }
        return (OtherCertID[]) otherCertIds.toArray(new OtherCertID[otherCertIds.size()]);
    }

    /**
     * Возвращает цепочку сертификатов из точки зрения ОСП, начиная от конечного
     * и заканчивая корневым.
     * @return цепочка
     */
    public final Collection getChain() {
        return chain;
    }

    /**
     * Создает OtherCertId структуру от сертификата цепочки, из которой будет
     * впоследствии состоять CompleteCertificateRefs
     * @param cert сертификат цепочки
     * @return сконструированная структура для одного сертификата
     * @throws CAdESException
     */
    private OtherCertID toOtherCertId(final X509Certificate cert)
    throws CAdESException {
        try {
            // The same DER encoding feeds both the holder and the digest, so the hash matches the
            // issuer and serial recorded.
            final byte[] encoded = cert.getEncoded();
            final X509CertificateHolder holder = new X509CertificateHolder(encoded);
            final IssuerSerial issuerSerial = new
                IssuerSerial(
                new GeneralNames(new GeneralName(holder.getIssuer())),
                new DERInteger(holder.getSerialNumber())
                );
            return new OtherCertID(
                new AlgorithmIdentifier(algorithm),
                Utility.digest(provider, algorithm, encoded),
                issuerSerial
                );
        }
        catch (CertificateEncodingException e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        }
        catch (IOException e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        }
    }

    /**
     * Возвращает ссылки на CRL и OCSP вместе.
     */
    public final CrlOcspRef[] getCrlOcspRefs() {
        return (CrlOcspRef[])
            crlOcspRefs.toArray(new CrlOcspRef[crlOcspRefs.size()]);
    }

    /**
     * Возвращает CRL и OCSP ответы вместе или null, если их нет.
     */
    public final RevocationValues getRevocationValues() {
        // Each array is placed only when non-empty; with neither kind collected the method returns
        // null rather than an empty structure.
        if (!ocspResponses.isEmpty() && !crls.isEmpty()) {
            return new RevocationValues(
                (CertificateList[]) crls.toArray(new CertificateList[crls.size()]),
                (BasicOCSPResponse[]) ocspResponses.toArray(new BasicOCSPResponse[ocspResponses.size()]),
                null);
        }
        else if (!ocspResponses.isEmpty()) {
            return new RevocationValues(
                null,
                (BasicOCSPResponse[]) ocspResponses.toArray(new BasicOCSPResponse[ocspResponses.size()]),
                null);
        }
        else if (!crls.isEmpty()) {
            return new RevocationValues(
                (CertificateList[]) crls.toArray(new CertificateList[crls.size()]),
                null,
                null);
        }
        return null;
    }

    /**
     * Собирает коллекцию CRL и OCSP ответов и ссылки на них.
     * @throws CAdESException
     */
    public final void collectRevocationValues()
            throws CAdESException {
        JCPLogger.subEnter();

        // All result collections are reset so the method can be called again without stale data.
        chain.clear();
        crlOcspRefs.clear();
        ocspResponses.clear();
        crls.clear();

        chain.addAll(certificates);
        // Сертификаты, полученные при сборе данных отзыва, добавляются в цепочку
        // и проверяются на следующих итерациях.
        {
            Collection pendingCerts = new ArrayList();
            Collection fetchedCerts = new ArrayList();
            Collection firstRefs;
            try {
                { // первое получение данных отзыва
                    // Every exception other than CAdESException is wrapped as an internal error so
                    // callers see one exception type.
                    firstRefs = collectRevocationRefs(certificates, pendingCerts);
                }
            }
            catch (Exception e) {
                if (e instanceof CAdESException)
                    throw (CAdESException) e;
                else
                    throw new CAdESException(e, CAdESException.ecInternal);
            }
            crlOcspRefs.addAll(firstRefs);

            int passCount = 0;
            // Certificates fetched with revocation data are checked in turn, and what their checks
            // fetch feeds the next pass, until a pass brings nothing new.
            while (!pendingCerts.isEmpty()) {
                fetchedCerts.clear();
                Collection nextRefs;
                try {
                    nextRefs = collectRevocationRefs(pendingCerts, fetchedCerts);
                }
                catch (Exception e) {
                    if (e instanceof CAdESException)
                        throw (CAdESException) e;
                    else
                        throw new CAdESException(e, CAdESException.ecInternal);
                }

                /* Добавить проверенные сертификаты в цепочку. */
                if (!pendingCerts.isEmpty())
                    chain.addAll(pendingCerts);

                // When a pass yields no references, one empty CrlOcspRef per checked certificate
                // keeps references aligned with chain positions; since nextRefs is empty here, the
                // count equals pendingCerts.size().
                if (!nextRefs.isEmpty()) {
                    crlOcspRefs.addAll(nextRefs);
                }
                else {
                    /* Добавить CrlOcspRef c пустыми полями. */
                    crlOcspRefs.addAll(createPlaceholderRefs(pendingCerts.size() - nextRefs.size()));
                }
                /* Сертификаты, полученные на этой итерации, проверяются на следующей. */
                pendingCerts.clear();
                pendingCerts.addAll(fetchedCerts);

                // After about thirty passes the loop is abandoned, guarding against certificates
                // that keep fetching each other.
                if (passCount++ > 30) {
                    /* Защита от зацикливания. */
                    throw new CAdESException("Circle seems is in loop.", CAdESException.ecUnknown);
                }
            }

            // Дополнить ссылки пустыми до числа сертификатов цепочки.
            final int missingRefCount = chain.size() - crlOcspRefs.size();
            // Pads references so their count is not below the chain size, for example a chain of 4
            // with 3 references gets one empty reference; exempt certificates produce no reference
            // and are covered here.
            if ( missingRefCount > 0 ) {
                crlOcspRefs.addAll(createPlaceholderRefs(missingRefCount));
            }
        }
        JCPLogger.subExit();
    }

    /**
     * Создает ссылки на CRL / OCSP ответы для каждого сертификата, данные
     * отзыва которого не исключены из проверки.
     *
     * @param certificates сертификаты цепочки от конечного до доверенного корневого
     * @param extendedCerts коллекция, в которую добавляются сертификаты,
     * полученные при сборе данных отзыва
     * @return коллекция ссылок
     *
     * @throws CertificateException
     * @throws IOException
     * @throws CRLException
     * @throws OCSPException
     * @throws InterruptedException
     * @throws NoSuchProviderException
     * @throws CAdESException
     */
    private Collection collectRevocationRefs(
            Collection certificates, Collection extendedCerts)
            throws CertificateException, IOException, CRLException,
            OCSPException, InterruptedException,
            NoSuchProviderException, CAdESException, InvalidKeyException,
            NoSuchAlgorithmException, SignatureException, ParseException {

        // The input must be ordered from end certificate to trusted root; an empty collection
        // throws ArrayIndexOutOfBoundsException at the next line.
        final X509Certificate[] c = (X509Certificate[]) certificates
                .toArray(new X509Certificate[certificates.size()]);
        final Collection result = new ArrayList();

        // доверенный - последний в списке, потому что мы идем от конечного к доверенному.
        X509Certificate trusted = c[c.length - 1];

        for (int i = 0; i < c.length; i++) {
            final X509Certificate ocspTarget = c[i];

            // Exempt certificates get no reference at all, so later positions in the result shift
            // relative to the input.
            if (RevocationRefBuilder.isRevocationExempt(ocspTarget, provider)) {
                JCPLogger.trace(
                        "Skip certificate verification\n" +
                        "\tserial number: " + ocspTarget.getSerialNumber().toString(16) + "\n" +
                        "\tsubject: " + ocspTarget.getSubjectDN() + "\n" +
                        "\treason: pkix-ocsp-nocheck, id-kp-timeStamping or root"
                );
                continue;
            }

            // c[i+1] - сертификат "родителя".
            if ((i + 1) <= (c.length - 1)) {
                final X509Certificate ocspIssuer = c[i + 1];

                CrlListID crlListId = null;
                OcspListID ocspListId = null;

                OcspEvidenceFetcher ocspEvidenceFetcher = null;
                CrlEvidenceFetcher crlEvidenceFetcher = null;

                final CertificatePair certPair = new CertificatePair(ocspTarget, ocspIssuer);

                /* Вызов к OCSP службе. */
                ocspEvidenceFetcher = new OcspEvidenceFetcher(provider, algorithm,
                                                              dateOf(signatureTimeStamp),
                                                              dateOf(archiveTimeStamp),
                                                              certPair, chain);

                JCPLogger.subTrace("Try to call to OCSP service.");
                // With the property set, OCSP is never called and every non-exempt certificate
                // must be covered by a CRL.
                if (disableOcspEvidence) {
                    JCPLogger.error("CAUTION! YOU HAVE DISCONNECTED THE CALL TO OCSP SERVICE ('ru.zaltevio.disableOCSPEvidence' is set 'true'). IT MUST BE USE FOR TEST ONLY!");
                    ocspListId = null;
                }
                else {
                    ocspListId = ocspEvidenceFetcher.fetchOcspList(ocspResponses, extendedCerts);
                }

                // A CRL is fetched only when no OCSP evidence was obtained, so each reference
                // holds one kind of evidence, never both.
                if ( ocspListId == null ) {
                    JCPLogger.subTrace("OCSP response is lost. Try to load a CRL.");
                    
                    /* Загрузить CRL для текущего сертификата,
                     * если не может быть получен OCSP ответ. */
                    crlEvidenceFetcher = new CrlEvidenceFetcher(provider, algorithm,
                                                                (i == 0 ? dateOf(signatureTimeStamp) : null),
                                                                (i == 0 ? dateOf(archiveTimeStamp) : null),
                                                                new CertificatePair(ocspTarget, ocspIssuer), chain);
                    crlListId = crlEvidenceFetcher.createCrlListId(trusted, crls, extendedCerts);
                    // Missing both OCSP and CRL evidence aborts the whole collection instead of
                    // leaving a placeholder.
                    if ( crlListId == null) {
                        throw new CAdESException("OCSP and CRL evidences are not found", 
                                                 CAdESException.ecOnlineCallFailed);
                    }
                }
                final CrlOcspRef crlOcspRef = new CrlOcspRef(
                        crlListId,
                        ocspListId,
                        null
                );
                result.add(crlOcspRef);
            } else {
                throw new CAdESException(
                    "Revocation certificate chain is too short (" + c.length + ").",
                    CAdESException.ecWrongCertificateChain);
                }
        }

        return result;
    }
    
    /*
     * Создает заданное число CrlOcspRef с пустыми полями.
     */
    private static Collection createPlaceholderRefs(int count) {
        final Collection result = new ArrayList();
        for (int i = 0; i < count; i++) {
            final CrlOcspRef crlOcspRef = new CrlOcspRef(
                    null,
                    null,
                    null
            );
            result.add(crlOcspRef);
        }
        return result;
    }

}
