/*
 * Matches stored CRLs against CAdES revocation references, downloads CRLs, and converts CRLs found
 * in a signature. The constructor copies the given CertificateList objects into a private list.
 * findCrls tests each of them against every CrlValidatedID of a CrlListID through matches, which
 * compares a recomputed hash and then the optional CRL number, issuer and issue time. The static
 * loaders return X509CRL objects: one fetched over HTTP(S) from Base64 or DER bodies, the others
 * parsed from holders taken from a signature.
 */
package ru.ZalteVio.CAdES.finder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.esf.CrlIdentifier;
import org.bouncycastle.asn1.esf.CrlListID;
import org.bouncycastle.asn1.esf.CrlValidatedID;
import org.bouncycastle.asn1.esf.OtherHash;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.util.Arrays;

import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.JCP.Util.DirList;
import ru.ZalteVio.JCP.tools.Decoder;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Класс ищет значения CRL.
 *
 */
public final class CrlListFilter {

    /**
     * Holds its own copy of the constructor argument, so later changes to the caller's collection
     * are not seen. It is empty when null was passed, and never null.
     */
    private final Collection lists = new ArrayList();

    /**
     * Создаёт объект для поиска CRL.
     *
     * @param lists Коллекция {@code org.bouncycastle.asn1.x509.CertificateList}.
     */
    public CrlListFilter(Collection lists) {
        JCPLogger.subEnter();
        if (lists != null)
            this.lists.addAll(lists);
        JCPLogger.subExit();
    }

    /**
     * Возвращает значения CRL, соответствующие ссылкам на CRL.
     *
     * @param provider Имя криптопровайдера.
     * @param crlList Значение ссылки на CRL.
     * @return Вернёт коллекцию со значениями CRL {@code org.bouncycastle.asn1.x509.CertificateList}.
     * @throws CAdESException
     */
    public final Collection findCrls(String provider, CrlListID crlList)
            throws CAdESException {
        // A null reference list gives an empty result instead of an error.
        Collection crls = new ArrayList();
        if (crlList == null)
            return crls;

        JCPLogger.subSubTrace("Look for CRL: provider " + provider);

        //Ищем списки отзыва, соответствующие идентификаторам.
        for (Iterator i = lists.iterator(); i.hasNext();) {
            CertificateList crl = (CertificateList) i.next();

            // Each stored CRL is checked against every id. A CRL that matches k ids is added k
            // times, and the results follow the stored order of CRLs.
            CrlValidatedID[] ids = crlList.getCrls();
            for (int j = 0; j < ids.length; j++) {
                // matches throws for an id without a hash, which ends the whole search instead of
                // skipping that id.
                if (matches(provider, crl, ids[j]))
                    crls.add(crl);
            }
        }

        return crls;
    }

    /**
     * Сравнивает хэш и CRL идентификатор.
     *
     * @param provider Имя криптопровайдера.
     * @param crlValue Значение CRL.
     * @param crlID Идентификатор CRL.
     * @return Если идентификатор и CRL сходятся, то {@code true}, иначе {@code false}.
     * @throws CAdESException
     */
    public static boolean matches(String provider, CertificateList crlValue,
            CrlValidatedID crlID) throws CAdESException {
        try {
            // A reference without a hash cannot be matched, so it is rejected as malformed
            // (ecFinderWrongCrlRef) instead of returning false.
            if (crlID.getCrlHash() == null) {
                throw new CAdESException(CAdESException.ecFinderWrongCrlRef);
            }

            JCPLogger.subSubTrace("Check CRL value: provider " + provider);

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The CRL is parsed into an X509CRL to read its CRL number. It is then re-encoded into
            // a holder to get the issuer as an X500Name that can be compared with the reference.
            X509CRL crl = (X509CRL) cf.generateCRL(new ByteArrayInputStream(crlValue
                    .getDEREncoded()));

            OtherHash ref = crlID.getCrlHash();
            // The digest covers the CertificateList encoding, using the algorithm named in the
            // reference and the given provider.
            byte[] hash = Utility.digest(provider, ref.getHashAlgorithm().getAlgorithm().getId(),
                    crlValue.getEncoded());

            CrlIdentifier crlIdentifier = crlID.getCrlIdentifier();
            BigInteger crlNumberRef = null;
            X500Name crlIssuerRef = null;
            DERUTCTime assertedTimeRef = null;
            // Number, issuer and issue time are optional in a reference. Each one left null is
            // skipped below, so a reference holding only a hash is decided by the hash alone.
            if (crlIdentifier != null) {
                crlNumberRef = crlIdentifier.getCrlNumber();
                crlIssuerRef = crlIdentifier.getCrlIssuer();
                assertedTimeRef = crlIdentifier.getCrlIssuedTime();
            }
            BigInteger crlNumber = Utility.getCrlNumber(crl);
            X509CRLHolder crlHolder = new X509CRLHolder(crl.getEncoded());
            X500Name crlIssuer = crlHolder.getIssuer();

            // The hash is the main test, and the optional fields can only turn a hash match into a
            // mismatch. Example: equal hashes, reference CRL number 5 and a CRL numbered 6 give
            // false.
            boolean equals = Arrays.areEqual(hash, ref.getHashValue());
            if (equals == true) {
                if (crlNumberRef != null && !crlNumberRef.equals(crlNumber)) {
                    equals = false;
                }
                if (crlIssuerRef != null && !crlIssuerRef.equals(crlIssuer)) {
                    equals = false;
                }
                // The asserted time is compared with the CRL's thisUpdate, after that date has
                // been rebuilt as a DERUTCTime.
                if (assertedTimeRef != null
                        && !assertedTimeRef.equals(new DERUTCTime(crlValue.getThisUpdate().getDate()))) {
                    equals = false;
                }
                if (equals == false) {
                    return false;
                }
            } else {
                return false;
            }

            return true;
        } catch (CertificateException e) {
            // Parse and encoding failures are rewrapped with code ecInternal.
            throw new CAdESException(e, CAdESException.ecInternal);
        } catch (CRLException e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        } catch (IOException e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        }
    }

    /**
     * Загружает CRL по указанному HTTP(S)-адресу.
     *
     * @param uri Расположение CRL.
     * @return CRL или {@code null}.
     * @throws CAdESException
     */
    public static X509CRL loadCrl(String uri) throws CAdESException {
        JCPLogger.subSubTrace("Loading of CRL: " + uri);

        X509CRL crl = null;
        HttpURLConnection httpCon = null;

        try {
            URL url = new URL(uri); //Генерация URL.
            // Schemes other than http and https are skipped, and the method then returns null
            // without error.
            if (url.getProtocol().equals("http") || url.getProtocol().equals("https")) {
                httpCon = (HttpURLConnection) url.openConnection();
                httpCon.setUseCaches(false);
                httpCon.setDoInput(true);
                httpCon.connect();
                JCPLogger.subSubTrace("Response code: " + httpCon.getResponseCode());

                if (httpCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    // The whole response body is read into memory before its encoding is decided.
                    byte[] crlbuf = DirList.convertInputStreamToByteArray(httpCon.getInputStream());

                    // A null body raises its own exception, but the catch below turns it into the
                    // generic loading failure.
                    if (crlbuf == null)
                        throw new CAdESException("CRL content is null",
                                CAdESException.ecOnlineCallFailed);

                    // The body may be Base64 text or binary DER. Base64 is decoded to DER first,
                    // so both branches parse DER with the same factory.
                    if (DirList.isBase64(crlbuf)) {
                        JCPLogger.subSubTrace("CRL encoding is BASE64.");
                        Decoder decoder = new Decoder();

                        crlbuf = decoder.decodeBuffer(new ByteArrayInputStream(crlbuf));
                        crl = (X509CRL) cf.generateCRL(new ByteArrayInputStream(crlbuf));
                    } else {
                        JCPLogger.subSubTrace("CRL encoding is DER.");
                        crl = (X509CRL) cf.generateCRL(new ByteArrayInputStream(crlbuf));
                    }
                    JCPLogger.subSubTrace("Downloaded CRL: " + crl);
                } else {
                    throw new Exception(httpCon.getResponseMessage());
                }
            }
        } catch (Exception e) {
            // Every failure, including non-200 responses and parse errors, becomes
            // ecOnlineCallFailed. Only the message of the cause is kept.
            throw new CAdESException("Loading of the CRL from " + uri + " failed: " + e.getMessage(),
                    CAdESException.ecOnlineCallFailed);
        } finally {
            // Disconnect runs on every path once a connection was opened.
            if (httpCon != null)
                httpCon.disconnect();
        }
        return crl;
    }

    /**
     * Выбирает из подписи коллекцию значений CRL.
     *
     * @param crlHolders Коллекция со значениями CRL в подписи {@code org.bouncycastle.cert.X509CRLHolder}.
     * @return Коллекция {@code java.security.cert.X509CRL}.
     */
    public static Collection loadFromSignature(Collection crlHolders) {
        Collection crls = new ArrayList();

        JCPLogger.subSubTrace("Loading of CRL list from signature.");

        for (Iterator i = crlHolders.iterator(); i.hasNext();) {
            X509CRLHolder entry = (X509CRLHolder) i.next();
            X509CRL crl = null;

            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                crl =
                        (X509CRL) cf.generateCRL(new ByteArrayInputStream(entry.getEncoded()));
            } catch (CRLException e) {
                JCPLogger.error(e);
            } catch (CertificateException e) {
                JCPLogger.error(e);
            } catch (IOException e) {
                JCPLogger.error(e);
            }
            if (crl != null)
                crls.add(crl);
        }
        return crls;
    }

}
