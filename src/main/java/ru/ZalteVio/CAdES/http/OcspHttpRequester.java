/*
 * Sends one OCSP request over HTTP for a certificate and its issuer, and returns the DER encoding
 * of the basic OCSP response when the status is good. The URL is either passed in or taken as the
 * first OCSP address listed in the certificate. The request carries a nonce cut from the digest
 * that computeDocumentId makes. HTTP failures and OCSP-level failures turn into a null result. A
 * revoked or unknown status is thrown to the caller as a CAdESException.
 */
package ru.ZalteVio.CAdES.http;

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
import ru.ZalteVio.CAdES.online.RevocationSource;
import ru.ZalteVio.CAdES.tools.AttributeUtility;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Queries to OCSP services over HTTP.
 * 
 * @see RevocationSource
 */
public final class OcspHttpRequester implements RevocationSource {

  /**
   * Shared by all instances and incremented on every digest, so two identifiers computed in the
   * same millisecond with equal free memory still hash different input.
   */
  private static long documentCounter = System.currentTimeMillis();

  /**
   * Hashes the current time, free memory and counter joined by "+"; time 5000, free memory 1024
   * and counter 42 give "5000+1024+42". If the digest cannot be obtained, the
   * IllegalArgumentException is caught by fetchRevocationResponse, logged, and becomes null.
   */
  private static byte[] computeDocumentId() {
    MessageDigest messageDigest;
    try {
      JCPLogger.subTrace("Compute a document identifier.");
      messageDigest = MessageDigest.getInstance("1.2.643.2.2.9", "JCP");
    } catch (Exception e) {
      JCPLogger.fatal(e.getMessage());
      throw new IllegalArgumentException(e);
    } 
    long time = System.currentTimeMillis();
    long freeMemory = Runtime.getRuntime().freeMemory();
    String inputString = time + "+" + freeMemory + "+" + 
      documentCounter++;
    byte[] input = inputString.getBytes();
    return messageDigest.digest(input);
  }

  /**
   * The bytes returned are the inner basic response, not the outer OCSP envelope, so callers parse
   * them as a BasicOCSPResponse.
   */
  @Override
  public final byte[] fetchRevocationResponse(CertificatePair certPair, String url)
    throws CAdESException
  {
    try
    {
    X509Certificate cert;
    if ((cert = certPair.getVerifiableCertificate()) == null || certPair.getIssuerCertificate() == null) {
      return null;
    }
    // With no URL given, only the first OCSP address in the certificate is tried; an empty list
    // leaves url null and the call returns null.
    if (url == null) {
      Collection urlCol = AttributeUtility.getOcspUrls(cert);
      if (urlCol.size()==0){
        url = null;
      }else{
        url = (String)urlCol.iterator().next();
      }
    }

    if (url == null) {
      return null;
    }
    BigInteger serialNumber = cert.getSerialNumber();
    CertificateID certID = Utility.toCertID(new CertificateID("1.2.643.2.2.9",  
    	  certPair.getIssuerCertificate(), 
    	  serialNumber));
    OCSPReqGenerator ocspRequestGenerator = new OCSPReqGenerator();
    ocspRequestGenerator.addRequest(certID);

    Vector oids = new Vector();
    Vector values = new Vector();
    oids.add(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
    // Nonce: first 8 bytes of the document identifier
    byte[] documentId = computeDocumentId();
    byte[] nonce = Arrays.copyOfRange(documentId, 0, 8);
    // The extension value must be the DER encoding of an OCTET STRING that holds the nonce. So the
    // 8 bytes are wrapped twice: first as an inner OCTET STRING, then its encoding becomes the
    // extnValue octets.
    DEROctetString derOcString = new DEROctetString(new DEROctetString(nonce).getEncoded());
    values.add(new X509Extension(false, derOcString));
    ocspRequestGenerator.setRequestExtensions(new X509Extensions(oids, values));

    OCSPReq ocspReq = ocspRequestGenerator.generate();
    byte[] encoded = ocspReq.getEncoded();

    URL ocspUrl = new URL(url);

    JCPLogger.subTrace("Call to OCSP service: " + url);

    HttpURLConnection con = (HttpURLConnection)ocspUrl.openConnection();

    con.setRequestProperty("Content-Type", "application/ocsp-request");
    con.setRequestProperty("Accept", "application/ocsp-response");
    con.setDoOutput(true);
    OutputStream out = con.getOutputStream();
    DataOutputStream dataOut = new DataOutputStream(new BufferedOutputStream(out));

    dataOut.write(encoded);

    dataOut.flush();
    dataOut.close();

    // Integer division keeps only the class of the code, so 200 to 299 pass and 404 / 100 = 4 is
    // rejected. This error code is caught below and yields null.
    if (con.getResponseCode() / 100 != 2) {
      throw new CAdESException("Invalid HTTP response: " + con.getResponseCode(), 
        CAdESException.ecOnlineCallFailed);
    }
    InputStream in = (InputStream)con.getContent();

    OCSPResp ocspResp = new OCSPResp(in);

    if (ocspResp.getStatus() != OCSPRespStatus.SUCCESSFUL) {
      throw new CAdESException("Invalid status: " + ocspResp.getStatus(), 
        CAdESException.ecOnlineCallFailed);
    }
    BasicOCSPResp basicResponse = (BasicOCSPResp)ocspResp.getResponseObject();
    // Only one certificate was asked about, so a response with zero or several entries is treated
    // as no answer.
    if ((basicResponse == null) || (basicResponse.getResponses().length != 1)) {
      return null;
    }
    SingleResp ocspResponse = basicResponse.getResponses()[0];
    Object certStatusObj = ocspResponse.getCertStatus();
    BigInteger itemSn = cert.getSerialNumber();
    if (certStatusObj == CertificateStatus.GOOD) {
      return basicResponse.getEncoded();
    }if ((certStatusObj instanceof RevokedStatus)) {
      throw new CAdESException("OCSP status of certificate Sn " + itemSn.toString(16) + 
        ", subject " + cert.getSubjectDN() + " is REVOKED", 
        CAdESException.ecRevocationCertificateStatusIsRevoked);
    }
    throw new CAdESException("OCSP status of certificate Sn " + itemSn.toString(16) + 
      ", subject " + cert.getSubjectDN() + " is UNKNOWN", 
      CAdESException.ecRevocationCertificateStatusIsUnknown);
    } catch (Exception er) {
      // Online-call failures become null so the caller can try another source. Revoked and unknown
      // statuses keep their codes and propagate; any other exception is logged and also yields
      // null.
      if ((er instanceof CAdESException)) {
        CAdESException cadesEx = (CAdESException)er;

        if (cadesEx.getErrorCode().equals(CAdESException.ecOnlineCallFailed))
        {
          return null;
        }

        throw cadesEx;
      }

      JCPLogger.error(er);
    }

    return null;
  }
}
