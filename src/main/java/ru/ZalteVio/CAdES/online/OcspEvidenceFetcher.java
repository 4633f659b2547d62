/*
 * Fetches an OCSP response for the certificate in certPair, validates it, and records it as
 * revocation evidence. The response is added to a caller's collection, and a reference to it is
 * returned as an OcspListID. fetchOcspList walks the certificate's OCSP URLs and
 * fetchOcspListFromUrl builds the reference. fetchOcspResponse requests the response, retries
 * until it is not older than the signature timestamp, then checks the responder and the signature.
 * Certificates, provider, digest algorithm and timestamps come from the inherited generator state.
 */
package ru.ZalteVio.CAdES.online;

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
import org.bouncycastle.asn1.DEREncodable;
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
import ru.ZalteVio.CAdES.certchain.ChainValidator;
import ru.ZalteVio.CAdES.certificates.CertificateFinder;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.http.OcspHttpRequester;
import ru.ZalteVio.CAdES.evidence.CadesBaseGenerator;
import ru.ZalteVio.CAdES.revocation.ocsp.CertificateKind;
import ru.ZalteVio.CAdES.tools.AttributeUtility;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.JCP.tools.JCPLogger;

public final class OcspEvidenceFetcher
  extends CadesBaseGenerator
{
  private final RevocationSource requester = new OcspHttpRequester();
  private CertificatePair certPair=null;
  
  public OcspEvidenceFetcher(
    String pProvider,
    String pAlgOid, 
    Date notifyTime, 
    Date checkTimeLowerBound, 
    CertificatePair certPair,
    Collection issuerCerts)
  {
    // Both dates pass through internalTimeStamp before reaching the base class. certPair must be
    // non-null, since every fetch reads its certificate.
    super(pProvider, pAlgOid, internalTimeStamp(notifyTime),
      internalTimeStamp(checkTimeLowerBound), issuerCerts);
    this.certPair=certPair;
  }
  
  public final OcspListID fetchOcspList(Collection ocspResponses, Collection additionalCerts)
    throws CAdESException
  {
    Collection urls = AttributeUtility.getOcspUrls(certPair.getVerifiableCertificate());
    if (urls.size()==0){
      JCPLogger.subTrace("OCSP url list is empty. Can not call to OCSP services.");
      return null;
    }
    OcspListID ocspListID = null;

    // URLs are tried in listed order, and the loop stops at the first non-null list. An exception
    // from any URL ends the whole search.
    for (Iterator it = urls.iterator(); it.hasNext() && (ocspListID == null); ) {
      ocspListID = fetchOcspListFromUrl((String)it.next(), ocspResponses, additionalCerts);
    }
    return ocspListID;
  }

  private OcspListID fetchOcspListFromUrl(String url, Collection ocspResponses, Collection additionalCerts)
    throws CAdESException
  {
    BasicOCSPResponse ocspResp;
    try {
      // noFullCert is true, so the returned response has no certificate list. The start time and
      // zero attempt count bound the retry loop to 300000 ms in total.
      ocspResp = fetchOcspResponse(
        url, 
        true, 
        additionalCerts, 
        Calendar.getInstance().getTime(), 
        0L );
    } catch (Exception ex) {
      if ((ex instanceof CAdESException)) {
        throw ((CAdESException)ex);
      }
      throw new CAdESException(ex, CAdESException.ecInternal);
    }

    if (ocspResp == null) {
      return null;
    }
    
    // The caller's collection is changed here. The hash below is taken over this same response
    // without certificates, so the reference matches what was stored.
    ocspResponses.add(ocspResp);

    OcspIdentifier ocspIdentifier = new OcspIdentifier(
      ocspResp.getTbsResponseData().getResponderID(), 
      ocspResp.getTbsResponseData().getProducedAt());
    byte[] encodedResponse;
    try {
      encodedResponse = ocspResp.getEncoded();
    } catch (IOException ex) {
      throw new CAdESException(ex, CAdESException.ecInternal);
    }
    OtherHashAlgAndValue oHashAlgValue = new OtherHashAlgAndValue(
      new AlgorithmIdentifier(algorithm), 
      new DEROctetString(Utility.digest(this.provider, algorithm, encodedResponse)));

    OcspResponsesID ocspResponsesID = new OcspResponsesID(
      ocspIdentifier, new OtherHash(oHashAlgValue));

    return new OcspListID(new OcspResponsesID[] { ocspResponsesID });
  }

  private BasicOCSPResponse fetchOcspResponse(String url, boolean noFullCert, Collection additionalCerts, Date callStartTime, long ocspReceiveAttemps)
    throws CertificateException, IOException, CAdESException, CRLException, NoSuchProviderException, OCSPException, InterruptedException, ParseException
  {
    BasicOCSPResponse ocspResp;
    BasicOCSPResp resp;
    Collection responseCerts;
    Collection ocspChain;
    Collection ocspCerts;
    Collection sourceCerts;
    SingleResp singleResponse;
    // Repeat the request while the OCSP response is older than the notify time
    while (true) {
      // Request for Ocsp
      byte[] respBytes = requester.fetchRevocationResponse(certPair, url);
      if (respBytes == null) {
        return null;
      }
      
      ASN1InputStream stream = new ASN1InputStream(respBytes);
      ocspResp = BasicOCSPResponse.getInstance(stream.readObject());
      resp = new BasicOCSPResp(ocspResp);

      ASN1Sequence ocspCertObjs = ocspResp.getCerts();
      responseCerts = new ArrayList();
      ocspChain = new ArrayList();
      for (int i = 0; ocspCertObjs != null && i < ocspCertObjs.size(); i++) {
        DEREncodable cert = ocspCertObjs.getObjectAt(i);
        ByteArrayInputStream bais = new ByteArrayInputStream(cert.getDERObject().getDEREncoded());

        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        X509Certificate x509 = (X509Certificate)certFactory.generateCertificate(bais);

        responseCerts.add(x509);
      }

      ocspCerts = new ArrayList();
      ocspCerts.addAll(this.certificates);

      // Known certificates are removed from responseCerts. That leaves ocspCerts holding each
      // known certificate once plus the new ones, and responseCerts holding only the new ones.
      Iterator it = ocspCerts.iterator();
      while (it.hasNext()) {
        X509Certificate cmsCert = (X509Certificate)it.next();

        if (responseCerts.contains(cmsCert)) {
          responseCerts.remove(cmsCert);
        }
      }
      ocspCerts.addAll(responseCerts);

      sourceCerts = new ArrayList();
      singleResponse = new BasicOCSPResp(
        ocspResp).getResponses()[0];
      // Only the first single response is read. A thisUpdate at or after the signature timestamp's
      // date ends the loop; an earlier one triggers another request.
      if (!singleResponse.getThisUpdate().before(
        signatureTimeStamp.getDate()))
      {
        break;
      }
      ocspReceiveAttemps += 1L;
      // Elapsed time counts from callStartTime across all attempts, so more than 300000 ms (five
      // minutes) of retrying aborts with ecOnlineCallFailed.
      long doneTime = Calendar.getInstance().getTime().getTime() - 
        callStartTime.getTime();
      if (doneTime > 300000L) {
        throw new CAdESException(
          "Time of call has been exhausted. Try to sign/enhance again later", 
          CAdESException.ecOnlineCallFailed);
      }
      // The wait is the gap from the response's producedAt to the signature timestamp; a response
      // produced 1500 ms earlier gives a 1500 ms sleep. A gap above five minutes is treated as
      // clock skew between the services.
      long interval = signatureTimeStamp.getDate().getTime() - 
        ocspResp.getTbsResponseData().getProducedAt().getDate().getTime();
      if (interval > 300000L) {
        throw new CAdESException("TSP and OCSP services' time is out of sync", 
          CAdESException.ecOnlineCallFailed);
      }
      JCPLogger.subTrace("Will try to retrieve an OCSP response again after " + interval + 
        " msec");

      JCPLogger.subTrace("OCSP receive attempts " + ocspReceiveAttemps);

      // From the second retry on, the wait is at least 200 ms, so a 50 ms or negative gap still
      // pauses 200 ms. On the first retry a negative gap sleeps 0.
      if ((ocspReceiveAttemps > 1L) && (interval < 200L)) {
        interval = 200L;
      }
      Thread.sleep(Math.max(interval, 0L));
    }

    ResponderID responderID = ocspResp.getTbsResponseData().getResponderID();
    // The signer is looked up by ResponderID among the known and embedded certificates. Its chain
    // is then built from the same pool.
    X509Certificate responder = new CertificateFinder(ocspCerts).findByResponderId(responderID);
    if (responder == null) {
      throw new CAdESException(
      "OCSP certificate with name " + responderID.getName() + " is not found into the OCSP response", 
      CAdESException.ecSignerCertificateIsNull);
    }

    ChainValidator ocspChainValidator = new ChainValidator(provider);
    ocspChainValidator.buildChain(Utility.getIssuerSerial(responder), ocspCerts, true);
    ocspChain = ocspChainValidator.getCertificateChain();
    sourceCerts = ocspChainValidator.getLoadedCertificates();

    // The response period, critical extensions, responder certificate and signature are all
    // checked before anything is returned or added to additionalCerts. The signature is verified
    // with the responder's public key and the configured provider.
    CertificateKind certificateKind = new CertificateKind(provider, null);
    CertificateKind.checkResponsePeriod(resp, signatureTimeStamp.getDate(), 
      dateOf(archiveTimeStamp));
    CertificateKind.checkCriticalExtensions(resp);
    certificateKind.validateResponderCertificate(responder, singleResponse, Collections.singletonList(certPair.getVerifiableCertificate()));
    if (!resp.verify(responder.getPublicKey(), provider)) {
      throw new CAdESException(
        "OCSP response signature is invalid", 
        CAdESException.ecInternal);
    }

    JCPLogger.subTrace("OCSP certificate chain length: " + ocspChain.size());

    // Chain certificates already in ocspCerts are dropped. additionalCerts then receives the
    // embedded certificates new to the generator plus those the chain builder loaded elsewhere; a
    // null additionalCerts skips this.
    Iterator it = ocspCerts.iterator();
    while (it.hasNext()) {
      X509Certificate cmsCert = (X509Certificate)it.next();
      if (sourceCerts.contains(cmsCert)) {
        sourceCerts.remove(cmsCert);
      }
    }
    if (additionalCerts != null) {
      additionalCerts.addAll(responseCerts);
      additionalCerts.addAll(sourceCerts);
    }
    // The response is rebuilt from its signed parts, which the certificate list is not one of, so
    // leaving the list out keeps the signature valid.
    return new BasicOCSPResponse(
      ocspResp.getTbsResponseData(), 
      ocspResp.getSignatureAlgorithm(), 
      ocspResp.getSignature(), 
      noFullCert ? null : ocspResp.getCerts());
  }
}
