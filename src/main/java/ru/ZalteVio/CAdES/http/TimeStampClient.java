/*
 * Builds a timestamp request for a given message digest and posts it over HTTP to the configured
 * TSA URL, with Basic authentication when a user name is set. It checks the answer against the
 * request and returns the DER-encoded timestamp token. requestTimeStamp builds and verifies the
 * exchange, while postRequest only moves bytes and can be overridden by a subclass. Every failure
 * reaches the caller as a CAdESException.
 */
package ru.ZalteVio.CAdES.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;

import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Client for timestamp (TSP) services over HTTP.
 */
public class TimeStampClient {
  private final String tsaUrl;
  private final String userName;
  private final String password;

  public byte[] requestTimeStamp(byte[] md, String algOid)
    throws CAdESException
  {
    try
    {
      TimeStampRequestGenerator tspRequestGenerator = new TimeStampRequestGenerator();
      // Asks the TSA to put its own certificate into the token, so the token carries what is
      // needed to check its signer.
      tspRequestGenerator.setCertReq(true);

      // The nonce is the current time in milliseconds. The match check below rejects any token
      // whose nonce or imprint differs from this request.
      BigInteger nonce = BigInteger.valueOf(System.currentTimeMillis());
      TimeStampRequest request = tspRequestGenerator.generate(algOid, md, nonce);

      byte[] requestBytes = request.getEncoded();
      byte[] respBytes = postRequest(requestBytes);

      TimeStampResponse response = new TimeStampResponse(respBytes);

      PKIFailureInfo failInfo = response.getFailInfo();
      // An absent failure info counts as 0; any set failure bit aborts with ecOnlineCallFailed.
      int failureCode = failInfo == null ? 0 : failInfo.intValue();
      if (failureCode != 0) {
        throw new CAdESException("Invalid TSA response code from " + 
          tsaUrl + 
          " : " + 
          String.valueOf(failureCode), 
          CAdESException.ecOnlineCallFailed);
      }
      TimeStampToken tsToken = response.getTimeStampToken();

      if (tsToken == null) {
        throw new CAdESException("TSA failed to return timestamp token from " + 
          tsaUrl + 
          " : " + 
          response.getStatusString(), 
          CAdESException.ecOnlineCallFailed);
      }

      // The token must answer this request: the same nonce and message imprint.
      TimeStampTokenInfo tsInfo = tsToken.getTimeStampInfo();
      if (!nonce.equals(tsInfo.getNonce())
          || !Arrays.equals(md, tsInfo.getMessageImprintDigest())) {
        throw new CAdESException("TSA response from " + tsaUrl + " does not match the request",
          CAdESException.ecOnlineCallFailed);
      }

      return tsToken.getEncoded();
    } catch (Exception ex) {
      if ((ex instanceof CAdESException)) {
        throw ((CAdESException)ex);
      }
      throw new CAdESException(ex, CAdESException.ecInternal);
    }
  }

  public TimeStampClient(String url, String user, String password)
  {
    this(url, user, password, 4096, "GOST3411");
  }

  private TimeStampClient(String tsa_url, String tsa_user, String tsa_password, int tsa_tokenSizeEstimate, String digestAlgorithm)
  {
    JCPLogger.subEnter();
    tsaUrl = tsa_url;
    userName = tsa_user;
    password = tsa_password;
    JCPLogger.subExit();
  }

  protected byte[] postRequest(byte[] requestBytes) throws Exception
  {
    JCPLogger.subTrace("Call to TSA service: " + tsaUrl);

    URL url = new URL(tsaUrl);
    URLConnection urlConn = url.openConnection();
    urlConn.setDoInput(true);
    urlConn.setDoOutput(true);
    urlConn.setUseCaches(false);

    urlConn.setRequestProperty("Content-Type", "application/timestamp-query");

    urlConn.setRequestProperty("Content-Transfer-Encoding", "binary");

    // The header is added only for a non-empty user name, and its value is the Base64 of
    // "user:password".
    if ((userName != null) && (!(userName.equals("")))) {
      JCPLogger.subTrace("TSA user authentication: " + userName);
      String userPassword = userName + ":" + password;
      urlConn.setRequestProperty("Authorization", "Basic " + 
        new String(Base64.encodeBase64(userPassword.getBytes())));
    }

    OutputStream out = urlConn.getOutputStream();

    out.write(requestBytes);
    out.close();

    InputStream inp = urlConn.getInputStream();
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int bytesRead = 0;
    // read returns -1 only at end of stream, so zero-byte reads just loop again. The whole body is
    // buffered in memory.
    while ((bytesRead = inp.read(buffer, 0, buffer.length)) >= 0) {
      baos.write(buffer, 0, bytesRead);
    }
    byte[] respBytes = baos.toByteArray();

    String encoding = urlConn.getContentEncoding();
    // A body declared with base64 content encoding is decoded back to DER before TimeStampResponse
    // parses it.
    if ((encoding != null) && (encoding.equalsIgnoreCase("base64")))
    {
      respBytes = Base64.decodeBase64(respBytes);
    }

    return respBytes;
  }
}
