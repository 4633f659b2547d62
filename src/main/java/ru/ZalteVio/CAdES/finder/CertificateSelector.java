/*
 * Looks up X.509 certificates in a collection given at construction, matching them against the
 * identifiers used in CMS and CAdES structures: signer ids, OCSP certificate ids, responder ids,
 * issuer and serial pairs, issuer names with key ids, and hashed certificate references. Each
 * lookup walks the collection in iteration order and returns the first match. indexOf expects
 * OtherCertID references in the collection and returns -1 when nothing matches. The other lookups
 * expect X509Certificate objects. findSelfSigned returns null on a miss, and the remaining finders
 * throw a CAdESException when the collection is null or nothing matches. Static helpers test
 * self-signature, download a certificate over HTTP(S), and convert certificate holders taken from
 * a signature into X509Certificate objects.
 */
package ru.ZalteVio.CAdES.finder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.util.Arrays;

import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.tools.AttributeUtility;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Класс ищет значения сертификатов.
 *
 */
public final class CertificateSelector {

    /**
     * Shared by every lookup and kept by reference, so later changes the caller makes to the
     * collection are seen here. It stays null when the constructor gets null, and the finders that
     * check it report that as ecFinderListIsNull.
     */
    private Collection certificates = null;

    /**
     * Создаёт объект для поиска сертификатов.
     *
     * @param certificates Коллекция сертификатов {@code java.security.cert.X509Certificate}
     * или ссылок на сертификаты {@code org.bouncycastle.asn1.ess.OtherCertID}.
     */
    public CertificateSelector(Collection certificates) {
        JCPLogger.subEnter();
        if (certificates != null)
            this.certificates = certificates;
        JCPLogger.subExit();
    }

    /**
     * Возвращает индекс ссылки на сертификат {@code OtherCertID}, соответствующей сертификату.
     *
     * @param provider Имя криптопровайдера.
     * @param toSearch Значение сертификата.
     * @return Номер ссылки или {@code -1}.
     * @throws CAdESException
     */
    public final int indexOf(String provider, X509Certificate toSearch)
            throws CAdESException {
        // toSearch must not be null, because its serial number and names are read for this trace
        // before any reference is examined.
        JCPLogger.subSubTrace("Look for certificate: sn "
                + toSearch.getSerialNumber().toString(16)
                + ", subject " + toSearch.getSubjectDN());

        try {
            int index = 0;
            // The elements must be OtherCertID references, because each one is cast. The index
            // counts positions in iteration order starting at 0, so it only means something for a
            // collection with a stable order.
            for (Iterator i = certificates.iterator(); i.hasNext();) {
                OtherCertID certID = (OtherCertID) i.next();

                IssuerSerial issuerSerial = certID.getIssuerSerial();
                // A reference without issuer and serial cannot be compared at all, so the whole
                // search aborts with ecFinderWrongCertRef instead of skipping this entry and
                // trying the next one.
                if (issuerSerial == null)
                    throw new CAdESException("Certificate reference is invalid. " +
                            "Issuer and serial number of certificate aren't found: sn "
                            + toSearch.getSerialNumber().toString(16) + " issued by "
                            + toSearch.getIssuerDN(),
                            CAdESException.ecFinderWrongCertRef);

                BigInteger serialNumber = issuerSerial.getSerial().getValue();
                X509Principal toSearchIssuer = PrincipalUtil.getIssuerX509Principal(toSearch);

                // The certificate's DER encoding is hashed again for each reference, because each
                // OtherCertID names its own hash algorithm. Two references using different
                // algorithms therefore need different digests of the same certificate.
                byte[] hash = Utility.digest(provider, certID.getAlgorithmHash().getAlgorithm().getId(),
                        toSearch.getEncoded());
                // Serial number, issuer (checked by Utility.matchesIssuer against the
                // IssuerSerial) and stored certificate hash must all agree. Example: with
                // references [A, B] where only B's serial, issuer and hash fit, A fails, index
                // becomes 1, and 1 is returned.
                if (toSearch.getSerialNumber().equals(serialNumber)
                        && Utility.matchesIssuer(toSearchIssuer, issuerSerial)
                        && Arrays.areEqual(certID.getCertHash(), hash))
                    return index;

                index++;
            }
        } catch (CertificateEncodingException e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        } catch (IOException e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        }
        // Reached when no reference matched, which includes an empty collection.
        return -1;
    }

    /**
     * Ищет сертификат, соответствующий идентификатору.
     *
     * @param signerID Идентификатор сертификата {@code org.bouncycastle.cms.SignerId}.
     * @return Сертификат {@code java.security.cert.X509Certificate}.
     * @throws CAdESException
     */
    public final X509Certificate findBySignerId(SignerId signerID)
            throws CAdESException {
        // A null list is an error, but an empty list is not: it falls through the loop to the
        // not-found exception below.
        if (certificates == null)
            throw new CAdESException(CAdESException.ecFinderListIsNull);

        JCPLogger.subSubTrace("Look for certificate: signer id "
                + signerID.getSerialNumber().toString(16)
                + " issued by " + signerID.getIssuer().getName());

        for (Iterator i = certificates.iterator(); i.hasNext();) {
            X509Certificate cert = (X509Certificate) i.next();
            // SignerId.match applies the selection criteria the signer id carries. The first
            // certificate that passes is returned, so when there are duplicates the collection's
            // order decides which one is returned.
            if (signerID.match(cert)) return cert;
        }

        throw new CAdESException("Certificate: sn "
                + signerID.getSerialNumber().toString(16)
                + " issued by " + signerID.getIssuer().getName()
                + " is not found",
                CAdESException.ecFinderCertificateIsNull);
    }

    /**
     * Ищет сертификат, соответствующий идентификатору.
     *
     * @param provider Имя криптопровайдера.
     * @param certificateID Идентификатор сертификата {@code org.bouncycastle.ocsp.CertificateID}.
     * @return Сертификат {@code java.security.cert.X509Certificate}.
     * @throws CAdESException
     */
    public final X509Certificate findByCertificateId(String provider,
            CertificateID certificateID)
            throws CAdESException {
        if (certificates == null)
            throw new CAdESException(CAdESException.ecFinderListIsNull);

        JCPLogger.subSubTrace("Look for certificate: certificate id "
                + certificateID.getSerialNumber().toString(16) + ", hash OID "
                + certificateID.getHashAlgOID());

        for (Iterator i = certificates.iterator(); i.hasNext();) {
            final X509Certificate cert = (X509Certificate) i.next();

            // An OCSP CertID names the certificate by a hash of its issuer's encoded name, not by
            // the name itself. Each candidate's issuer name is therefore hashed with the algorithm
            // the id names, using the given provider, and the digest is computed for every
            // candidate before the serial is checked.
            final byte[] issuerNameHash = Utility.digest(provider, certificateID.getHashAlgOID(),
                    cert.getIssuerX500Principal().getEncoded());

            // The issuer-name hash and the serial number must both match. Example: two
            // certificates with serial 0x1A from different issuers produce different name hashes,
            // so only the one from the issuer the CertID was built for is returned.
            if (Arrays.areEqual(certificateID.getIssuerNameHash(), issuerNameHash)
                    && certificateID.getSerialNumber().equals(cert.getSerialNumber())) {
                return cert;
            }
        }

        throw new CAdESException("Certificate: sn "
                + certificateID.getSerialNumber().toString(16)
                + ", hash OID " + certificateID.getHashAlgOID() + " is not found",
                CAdESException.ecFinderCertificateIsNull);
    }

    /**
     * Ищет сертификат OCSP-ответа.
     *
     * @param responderID Идентификатор сертификата {@code org.bouncycastle.asn1.ocsp.ResponderID}.
     * @return Сертификат {@code java.security.cert.X509Certificate}.
     * @throws CAdESException
     */
    public final X509Certificate findByResponderId(ResponderID responderID)
            throws CAdESException {
        if (certificates == null)
            throw new CAdESException(CAdESException.ecFinderListIsNull);

        JCPLogger.subSubTrace("Look for certificate: responder id "
                + responderID.getName());
        try {
            for (Iterator i = certificates.iterator(); i.hasNext();) {
                X509Certificate cert = (X509Certificate) i.next();

                //Либо имя субъекта, либо ключ.
                X500Name name = responderID.getName();
                byte[] keyHash = responderID.getKeyHash();

                // The certificate is re-parsed into a BouncyCastle holder, which gives its subject
                // as an X500Name and its raw public key bits, the two forms a ResponderID can
                // hold.
                X509CertificateHolder x509 = new X509CertificateHolder(cert.getEncoded());
                X500Name subjectName = x509.getSubject();

                if (name != null) {
                    //Идентификатор - сертификат имеет значение Name.
                    if (name.equals(subjectName))
                        return cert;
                } else if (keyHash != null) {
                    byte[] key = x509.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();

                    // A byKey ResponderID holds the SHA-1 hash of the public key BIT STRING
                    // contents, without the algorithm identifier. The hash is always computed with
                    // SHA-1 through the BC provider, independent of any provider argument.
                    byte[] hash = Utility.digest("BC", "SHA-1", key);
                    if (Arrays.areEqual(keyHash, hash))
                        return cert;
                }
            }
        } catch (CertificateEncodingException e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        } catch (IOException e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        }

        throw new CAdESException("Certificate: responder id "
                + responderID.getName() + " is not found",
                CAdESException.ecFinderCertificateIsNull);
    }

    /**
     * Ищет сертификат, соответствующий издателю сертификата.
     *
     * @param issSerial Издатель и серийный номер сертификата {@code org.bouncycastle.asn1.x509.IssuerSerial}.
     * @return Сертификат {@code java.security.cert.X509Certificate}.
     * @throws CAdESException
     */
    public final X509Certificate findByIssuerSerial(IssuerSerial issSerial)
            throws CAdESException {
        if (certificates == null)
            throw new CAdESException(CAdESException.ecFinderListIsNull);

        JCPLogger.subSubTrace("Look for certificate: issuer " + issSerial.getIssuer());
        try {
            for (Iterator i = certificates.iterator(); i.hasNext();) {
                X509Certificate cert = (X509Certificate) i.next();

                X509Principal certIssuer = PrincipalUtil.getIssuerX509Principal(cert);
                // The issuer comparison is delegated to Utility.matchesIssuer. Serials are
                // compared as BigInteger values, so both the issuer and the number must fit before
                // a certificate is returned.
                if (Utility.matchesIssuer(certIssuer, issSerial)
                        && cert.getSerialNumber().equals(issSerial.getSerial().getValue()))
                    return cert;
            }
        } catch (CertificateEncodingException e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        } catch (IOException e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        }

        throw new CAdESException("Certificate: sn "
                + issSerial.getSerial().getValue().toString(16) + " issued by "
                + issSerial.getIssuer() + " is not found",
                CAdESException.ecFinderCertificateIsNull);
    }

    /**
     * Ищет сертификат издателя.
     *
     * @param issuer Имя субъекта.
     * @param issuerKeyId Ключ субъекта.
     * @return Сертификат {@code java.security.cert.X509Certificate}.
     * @throws CAdESException
     */
    public final X509Certificate findByIssuerAndKeyId(X509Principal issuer, byte[] issuerKeyId)
            throws CAdESException {
        if (certificates == null)
            throw new CAdESException(CAdESException.ecFinderListIsNull);

        JCPLogger.subSubTrace("Look for certificate: issuer name " + issuer.getName());

        try {
            for (Iterator i = certificates.iterator(); i.hasNext();) {
                final X509Certificate cert = (X509Certificate) i.next();

                // Candidate's own subject key identifier, taken from the raw extension value and
                // compared with issuerKeyId below.
                byte[] subjectKeyId = AttributeUtility.getSubjectKeyIdentifier(cert.getExtensionValue(
                        X509Extension.subjectKeyIdentifier.getId()));

                // The certificate sought is the issuer, so the candidate's subject, not its
                // issuer, is compared with the given name.
                if (issuer.equals(PrincipalUtil.getSubjectX509Principal(cert))) {
                    if (issuerKeyId == null && subjectKeyId == null) {
                        return cert;
                    }
                    // Arrays.areEqual is true for two equal arrays and false when exactly one side
                    // is null. Example: issuerKeyId null and a certificate without the extension
                    // matches at the check above. issuerKeyId null and a certificate with an
                    // identifier matches neither check, and the loop moves on.
                    if (Arrays.areEqual(subjectKeyId, issuerKeyId)) {
                        return cert;
                    }
                }
            }
        } catch (CertificateEncodingException e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        } catch (IOException e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        }

        throw new CAdESException("Certificate issued by " + issuer
                + " is not found",
                CAdESException.ecFinderCertificateIsNull);
    }

    /**
     * Находит самоподписанный сертификат в списке.
     *
     * @param provider Имя криптопровайдера.
     * @return Сертификат {@code java.security.cert.X509Certificate} или {@code null}.
     */
    public final X509Certificate findSelfSigned(String provider) {
        JCPLogger.subSubTrace("Look for self-signed certificate: provider "
                + provider);

        // The collection must hold X509Certificate objects. The first one that passes isSelfSigned
        // is returned, so when the collection holds several self-signed certificates, iteration
        // order decides which one is returned.
        for (Iterator i = certificates.iterator(); i.hasNext();) {
            X509Certificate cert = (X509Certificate) i.next();
            if (isSelfSigned(cert, provider))
                return cert;
        }
        JCPLogger.subSubTrace("Certificate is not found.");

        return null;
    }

    /**
     * Проверяет, является ли сертификат самоподписанным.
     *
     * @param cert Сертификат {@code java.security.cert.X509Certificate}.
     * @param provider Имя криптопровайдера.
     * @return Если сертификат самоподписанный, то {@code true}, иначе {@code false}.
     */
    public static boolean isSelfSigned(X509Certificate cert, String provider) {
        // Starts true and is cleared by either failed test: the signature check with the
        // certificate's own key, or the issuer and subject comparison.
        boolean result = true;

        PublicKey key = cert.getPublicKey();
        // The verifying provider is chosen by the key's algorithm: the given provider for GOST
        // keys, BC otherwise.
        String sigProvider = Utility.getSignatureProvider(provider, key.getAlgorithm());

        JCPLogger.subSubTrace("Check if this certificate is self-signed by using "
                + sigProvider + "\n\tserial number: "
                + cert.getSerialNumber().toString(16)
                + "\n\tsubject: " + cert.getSubjectDN()
                + "\n\tissuer: " + cert.getIssuerDN());

        try {
            // Any exception from verify, whether a bad signature, a missing provider or an
            // unsupported algorithm, counts as not self-signed instead of propagating to the
            // caller.
            cert.verify(key, sigProvider);
        } catch (Exception e) {
            result = false;
        }
        // Both conditions are required. A signature that verifies under its own key but has
        // differing issuer and subject names, or equal names with a failing signature, both give
        // false. X500Principal equality compares the names in canonical form.
        if (result && cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal()))
            JCPLogger.subSubTrace("[SS] Certificate"
                    + "\n\tserial number: " + cert.getSerialNumber().toString(16)
                    + "\n\tsubject: " + cert.getSubjectDN()
                    + "\n\tissuer: " + cert.getIssuerDN()
                    + "\n\tprovider: " + sigProvider
                    + "\n\tstatus: self-signed");
        else {
            result = false;
            JCPLogger.subSubTrace("[SS] Certificate"
                    + "\n\tserial number: " + cert.getSerialNumber().toString(16)
                    + "\n\tsubject: " + cert.getSubjectDN()
                    + "\n\tissuer: " + cert.getIssuerDN()
                    + "\n\tprovider: " + sigProvider
                    + "\n\tstatus: NOT self-signed");
        }
        return result;
    }

    /**
     * Загружает сертификат по указанному HTTP(S)-адресу.
     *
     * @param uri Расположение сертификата.
     * @return Сертификат или {@code null}.
     * @throws CAdESException
     */
    public static X509Certificate loadCertificate(String uri)
            throws CAdESException {
        JCPLogger.subSubTrace("Loading of certificate: " + uri);

        X509Certificate cert = null;
        HttpURLConnection httpCon = null;

        try {
            URL url = new URL(uri);
            // Only http and https are fetched. Any other scheme skips the download entirely, and
            // the method returns null without raising an error.
            if (url.getProtocol().equals("http") || url.getProtocol().equals("https")) {
                httpCon = (HttpURLConnection) url.openConnection();
                // Caching is disabled, so each call asks the server for the current file instead
                // of a cached response.
                httpCon.setUseCaches(false);
                httpCon.setDoInput(true);
                httpCon.connect();
                JCPLogger.subSubTrace("Response code: " + httpCon
                        .getResponseCode());
                // A status other than 200 is raised as a plain Exception carrying the server's
                // response message, so it goes through the same catch as network and parse errors.
                if (httpCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    cert = (X509Certificate) cf.generateCertificate(httpCon.getInputStream());
                    JCPLogger.subSubTrace("Downloaded certificate: " + cert);
                } else {
                    throw new Exception(httpCon.getResponseMessage());
                }
            }
        } catch (Exception e) {
            // Every failure, including a malformed URL, a connection error or an unparsable body,
            // becomes ecOnlineCallFailed. The original message is kept in the text, but the
            // exception itself is not attached.
            throw new CAdESException("Loading of the certificate from " + uri
                    + " failed: " + e.getMessage(),
                    CAdESException.ecOnlineCallFailed);
        } finally {
            // Runs on success and on failure. httpCon is still null when the scheme was not
            // http(s) or the URL could not be built.
            if (httpCon != null)
                httpCon.disconnect();
        }
        return cert;
    }

    /**
     * Выбирает из подписи коллекцию значений сертификатов.
     *
     * @param certHolders Коллекция со значениями сертификатов в подписи {@code org.bouncycastle.cert.X509CertificateHolder}.
     * @return Коллекция сертификатов {@code java.security.cert.X509Certificate}.
     */
    public static Collection loadFromSignature(Collection certHolders) {
        // A new list is built and returned, and the holders passed in are left untouched.
        Collection certs = new ArrayList();

        JCPLogger.subSubTrace("Loading of certificate list from signature.");

        for (Iterator i = certHolders.iterator(); i.hasNext();) {
            X509CertificateHolder entry = (X509CertificateHolder) i.next();
            X509Certificate cert = null;

            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // Each holder's encoding is parsed by the platform X.509 factory, so callers get
                // standard java.security certificates.
                cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(entry.getEncoded()));
            } catch (CertificateException e) {
                JCPLogger.error(e);
            } catch (IOException e) {
                JCPLogger.error(e);
            }
            if (cert != null)
                certs.add(cert);
        }
        return certs;
    }
}
