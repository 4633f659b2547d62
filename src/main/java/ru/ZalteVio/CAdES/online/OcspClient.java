/*
 * Asks an OCSP responder over HTTP whether a certificate has been revoked and returns the
 * responder's encoded basic response. fetchRevocationResponse takes the certificate and its issuer
 * from a CertificatePair and uses the given URL or the first OCSP address found in the
 * certificate. It builds a one-entry request carrying an 8-byte nonce from generateNonce, POSTs
 * it, then checks the HTTP status, the OCSP status and the single certificate status. The hash
 * algorithm and provider given to the constructor serve both the nonce digest and the certificate
 * identifier. Transport and protocol failures end in null, while a revoked or unknown certificate
 * ends in an exception.
 */
package ru.ZalteVio.CAdES.online;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.OCSPRespStatus;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.SingleResp;

import ru.ZalteVio.CAdES.certs.CertificatePair;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.tools.AttributeUtility;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.JCP.tools.JCPLogger;

public final class OcspClient implements RevocationSource {

    /**
     * providerName goes straight to MessageDigest in generateNonce, but only through
     * Utility.selectProvider when the certificate identifier is built.
     */
    private String hashAlgorithm = null;
    private String providerName = null;

    /**
     * @param hash hash algorithm name
     * @param provider message digest provider that supports hash algorithm
     */
    public OcspClient(String hash, String provider) {
        JCPLogger.subEnter();
        JCPLogger.subSubTrace("Initializing OCSP client.");
        hashAlgorithm = hash;
        providerName = provider;
        JCPLogger.subExit();
    }

    /**
     * Static, so it is shared by all instances; it is seeded with the clock at class load and
     * bumped after each nonce, so two nonces made in the same millisecond with equal free memory
     * still hash different strings.
     */
    private static long requestCounter = System.currentTimeMillis();

    /**
     * Hashes the text clock millis + "+" + free heap bytes + "+" + counter; a failed digest lookup
     * is logged and rethrown as IllegalArgumentException, which the generic catch in
     * fetchRevocationResponse turns into a null result.
     */
    private byte[] generateNonce() {
        MessageDigest md;
        try {
            JCPLogger.subSubTrace("Compute a document identifier by using " + hashAlgorithm + " of " + providerName);
            md = MessageDigest.getInstance(hashAlgorithm, providerName);
        } catch (Exception ex) {
            JCPLogger.fatal(ex.getMessage());
            throw new IllegalArgumentException(ex);
        }

        return md.digest(
                (System.currentTimeMillis() + "+" + Runtime.getRuntime().freeMemory() + "+" + requestCounter++).getBytes());
    }

    /**
     * Returns null when either certificate is missing, no URL is found, the call fails or the
     * answer is not a single response; it throws for a revoked or unknown status and for any
     * CAdESException whose code is not ecOnlineCallFailed.
     */
    @Override
    public final byte[] fetchRevocationResponse(CertificatePair certs, String url) throws CAdESException {
        try {

            X509Certificate certificate = certs.getVerifiableCertificate();
            X509Certificate caCert = certs.getIssuerCertificate();
            if (certificate == null || caCert == null) {
                JCPLogger.subTrace("Verifiable or root certificate is null.");
                return null;
            }

            // An explicit URL wins; otherwise the first OCSP location from the certificate is
            // used, and an empty list leaves the URL null.
            String urlString = url;
            if (urlString == null) {
                Collection locations = AttributeUtility.getOcspUrls(certificate);
                if (locations.size() == 0) {
                    urlString = null;
                } else {
                    urlString = (String) locations.iterator().next();
                }
            }
            if (urlString == null) {
                JCPLogger.subTrace("AIA url is null.");
                return null;
            }

            BigInteger serialNumber = certificate.getSerialNumber();

            JCPLogger.subSubTrace("Generate a certificate identifier by using " + hashAlgorithm + " of " + providerName);
            String digestProvider = Utility.selectProvider(providerName, hashAlgorithm);
            // The identifier combines the issuer certificate with the checked certificate's serial
            // number, hashed with hashAlgorithm through the provider chosen by
            // Utility.selectProvider.
            CertificateID certId = new CertificateID(hashAlgorithm, caCert, serialNumber, digestProvider);

            certId = Utility.toCertID(certId);
            OCSPReqGenerator gen = new OCSPReqGenerator();
            gen.addRequest(certId);

            Vector oids = new Vector();
            Vector values = new Vector();

            oids.add(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);

            // Only the first 8 digest bytes become the nonce; the next line nests them twice, an
            // encoded inner OCTET STRING placed inside the extension's own value.
            byte[] requestNonce = Arrays.copyOfRange(generateNonce(), 0, 8);
            values.add(new X509Extension(false, new DEROctetString(new DEROctetString(requestNonce).getEncoded())));

            gen.setRequestExtensions(new X509Extensions(oids, values));

            OCSPReq request = gen.generate();
            byte[] ocspRequest = request.getEncoded();

            //Открываем соединение
            URL ocspUrl = new URL(urlString);
            JCPLogger.subTrace("Calling an OCSP service: " + urlString);
            //Указываем тип содержимого
            HttpURLConnection httpConnection = (HttpURLConnection) ocspUrl.openConnection();
            httpConnection.setRequestProperty("Content-Type", "application/ocsp-request");
            httpConnection.setRequestProperty("Accept", "application/ocsp-response");
            // Enabling output makes HttpURLConnection send a POST with the DER request as body;
            // the stream is closed before the response code is read.
            httpConnection.setDoOutput(true);
            OutputStream httpRequestStream = httpConnection.getOutputStream();
            DataOutputStream requestDataStream = new DataOutputStream(new BufferedOutputStream(httpRequestStream));
            requestDataStream.write(ocspRequest);
            requestDataStream.flush();
            requestDataStream.close();

            // A non-200 code throws ecOnlineCallFailed, which the catch below converts to null
            // instead of passing it on.
            if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK)/* HTTP статус 200 OK*/
            {
                //выкидываем исключение
                throw new CAdESException("Invalid HTTP response: " + httpConnection.getResponseCode(), CAdESException.ecOnlineCallFailed);
            }
            //Читаем ответ
            InputStream responseContent = (InputStream) httpConnection.getContent();
            OCSPResp resp = new OCSPResp(responseContent);
            // An unsuccessful OCSP status takes the same ecOnlineCallFailed path and also ends as
            // null.
            if (resp.getStatus() != OCSPRespStatus.SUCCESSFUL) {
                throw new CAdESException("Invalid status: " + resp.getStatus(), CAdESException.ecOnlineCallFailed);
            }
            //Ищем, где наш сертификат
            BasicOCSPResp basicResponse = (BasicOCSPResp) resp.getResponseObject();
            if (basicResponse == null) {
                return null;
            }
            SingleResp[] responses = basicResponse.getResponses();

            // Exactly one entry was requested, so any other number of single responses is treated
            // as no answer.
            if (responses.length != 1) {
                return null;
            }
            SingleResp response = responses[0];
            Object status = response.getCertStatus();
            BigInteger number = certificate.getSerialNumber();
            // CertificateStatus.GOOD is compared by identity; any other status is reported as
            // revoked when it is a RevokedStatus and as unknown otherwise. The serial is printed
            // in hex, so serial 255 shows as ff.
            if (status != CertificateStatus.GOOD) {
                if (status instanceof RevokedStatus) {
                    throw new CAdESException("OCSP status of certificate: sn " + number.toString(16) + ", subject " + certificate.getSubjectDN() + " is REVOKED", CAdESException.ecRevocationCertificateStatusIsRevoked);
                } else {
                    throw new CAdESException("OCSP status of certificate: sn " + number.toString(16) + ", subject " + certificate.getSubjectDN() + " is UNKNOWN", CAdESException.ecRevocationCertificateStatusIsUnknown);
                }
            }
            //возвращаем ответ
            return basicResponse.getEncoded();

        } catch (Exception e) {
            // Only ecOnlineCallFailed is swallowed; revoked, unknown and every other
            // CAdESException code is rethrown, and any non-CAdES exception is logged and yields
            // null.
            if (e instanceof CAdESException) {
                CAdESException ex = (CAdESException) e;
                if (ex.getErrorCode().equals(CAdESException.ecOnlineCallFailed)) {
                    return null;
                } else {
                    throw ex;
                }
            } else {
                JCPLogger.error(e);
                return null;
            }
        }
    }

}
