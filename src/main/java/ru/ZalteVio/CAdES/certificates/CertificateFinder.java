/*
 * Looks up X.509 certificates in a collection given to the constructor by matching them against
 * the reference structures carried in signatures and revocation data: signer IDs, OCSP certificate
 * IDs, responder IDs, issuer-serial pairs, subject plus key identifier, and hashed certificate
 * references. Each lookup scans the collection in iteration order and stops at the first match.
 * Most lookups raise CAdESException with ecFinderListIsNull when no collection was given and
 * ecFinderCertificateIsNull when nothing matches. Static helpers test a certificate for
 * self-signature, download one over HTTP or HTTPS, and convert BouncyCastle certificate holders
 * into JCA certificates.
 */
package ru.ZalteVio.CAdES.certificates;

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
 * The CertificateFinder class allows to find certificates
 * in certificate collection. Collection of certificates should be set
 * when new object is created.
 *
 */
public final class CertificateFinder {
  /**
   * List of certificates.
   *
   */
  private Collection certificates = null;

  /**
   * Creates a new CertificateFinder object.
   *
   * @param certificates Collection of certificates.
   */
  public CertificateFinder(Collection certificates) {
    // A null argument leaves the field null, so the lookups that check it throw
    // ecFinderListIsNull. A non-null collection is stored by reference, so later changes the
    // caller makes to it are seen by every lookup.
    JCPLogger.subEnter();
    if(certificates != null)
      this.certificates = certificates;
    JCPLogger.subExit();
  }

  /**
   * Returns the index of certificate in the collection.
   *
   * @param provider Provider
   * @param certificate X509Certificate.
   *
   * @return Index of certificate in the list or
   *         <code>-1</code> if this list does not contain the certificate.
   *
   * @throws CAdESException In case of internal error.
   */
  public final int indexOfCertificate(String provider, X509Certificate certificate)
    throws CAdESException {

    // Counts the position of the current element and is returned on a match. For example, a match
    // on the third element returns 2.
    int result = 0;


    try {
      for (Object certificateID : certificates) {
        // In this method the collection elements are treated as OtherCertID references rather than
        // certificates, and the given certificate is the one being located among them.
        final OtherCertID id = (OtherCertID) certificateID;
        
        // A reference without IssuerSerial cannot be compared, so the whole search stops with
        // ecFinderWrongCertRef instead of skipping that entry.
        if( id.getIssuerSerial() == null ) {
          throw new CAdESException(
            "Certificate reference is broken." +
              " IssuerSerial is lost for certificate Sn " +
                 certificate.getSerialNumber().toString(16) +
                     " issued by " + certificate.getIssuerDN(),
            CAdESException.ecFinderWrongCertRef
          );
        }
        
        final IssuerSerial ref_issuerSerial = id.getIssuerSerial();
        
        final BigInteger ref_cert_serial =
          ref_issuerSerial.getSerial().getValue();
        
        final X509Principal issuer
            = PrincipalUtil.getIssuerX509Principal(certificate);
        
        // The digest is recomputed for each reference because each reference names its own hash
        // algorithm. The certificate may therefore be hashed once per entry.
        final byte[] cert_hash = Utility.digest(provider, 
            id.getAlgorithmHash().getAlgorithm().getId(), certificate.getEncoded());
        
        // Serial number, issuer and certificate hash must all agree. A reference with the right
        // issuer and serial but a different hash does not match, and the loop moves on.
        if (certificate.getSerialNumber().equals(ref_cert_serial) &&
            Utility.matchesIssuer(issuer, ref_issuerSerial) &&
            Arrays.areEqual(id.getCertHash(), cert_hash)) {
          
          return result;
        }
        result++;
      }
    }
    catch (CertificateEncodingException e) {
      throw new CAdESException(e, CAdESException.ecInternal);
    }
    catch (IOException e) {
      throw new CAdESException(e, CAdESException.ecInternal);
    }
    
    // Reached when no reference matches, which includes an empty collection.
    return -1;
  }

  /**
   * Returns the certificate, that can be identified by the
   * SignerId.
   *
   * @param signerId Signer Identifier.
   * @return X509Certificate.
   * @throws CAdESException 
   *         <code>ecFinderListIsNull</code>
   */
  public final X509Certificate findBySignerId(SignerId signerId)
      throws CAdESException
  {
    if (certificates == null) {
      throw new CAdESException(CAdESException.ecFinderListIsNull);
    }
    for (Object _certificate : certificates) {
      final X509Certificate certificate = (X509Certificate) _certificate;
      // The matching rule (issuer and serial, or subject key identifier) is left entirely to
      // SignerId.
      if(signerId.match(certificate))
      {
        return certificate;
      }
    }
    throw new CAdESException(  "Certificate Sn "
          + signerId.getSerialNumber().toString(16)
          + " is not found.",
        CAdESException.ecFinderCertificateIsNull);
  }
  
  /**
   * Returns the certificate, that can be identified by the
   * OcspCertID.
   *
   * @param provider Provider.
   * @param ref_certId OcspCertID.
   *
   * @return X509Certificate.
   *
   * @throws CAdESException
   *         <code>ecFinderListIsNull</code>
   */
  public final X509Certificate findByOcspCertId(String provider, CertificateID ref_certId)
    throws CAdESException {

    if (certificates == null) {
      throw new CAdESException(CAdESException.ecFinderListIsNull);
    }
    for (Object _certificate : certificates) {
      final X509Certificate cert = (X509Certificate) _certificate;
      // An OCSP CertID names the issuer only through a hash of its name. The certificate's encoded
      // issuer principal is hashed with the algorithm the reference names, and then the serial
      // number is compared.
      final byte[] issuer_hash = Utility.digest(provider,
        ref_certId.getHashAlgOID(), cert.getIssuerX500Principal().getEncoded());

      if (Arrays.areEqual(ref_certId.getIssuerNameHash(), issuer_hash)
          && ref_certId.getSerialNumber().equals(cert.getSerialNumber())) {
        return cert;
      }
    }

    throw new CAdESException(
      "Certificate Sn " + ref_certId.getSerialNumber().toString(16) +
        " is not found.",
      CAdESException.ecFinderCertificateIsNull);
  }

  /**
   * Returns the certificate, that can be identified by the
   * ResponderID.
   *
   * @param responderId ResponderID.
   *
   * @return X509Certificate.
   *
   * @throws CAdESException
   *         <code>ecFinderListIsNull</code>
   */
  public final X509Certificate findByResponderId(ResponderID responderId)
    throws CAdESException {

    if (certificates == null) {
      throw new CAdESException(CAdESException.ecFinderListIsNull);
    }
    try {
      for (Object _certificate : certificates) {
        final X509Certificate cert = (X509Certificate) _certificate;
        // A ResponderID carries either a name or a key hash. When a name is present it decides
        // alone, and the key hash is never consulted.
        final X500Name ref_name = responderId.getName();
        final byte[] ref_key_hash = responderId.getKeyHash();

        // Re-parsing the certificate as a holder gives an X500Name for comparison with the
        // reference and gives access to the raw subject public key bits.
        final X509CertificateHolder cert_holder = new X509CertificateHolder(cert.getEncoded());
        final X500Name name = cert_holder.getSubject();

        // In the key-hash branch, the reference is compared with a SHA-1 digest of the subject
        // public key bit string, always computed with the BC provider whatever provider the caller
        // uses elsewhere.
        if (ref_name != null) {
          if (ref_name.equals(name)) {
            return cert;
          }
        }
        else if (ref_key_hash != null && Arrays.areEqual(ref_key_hash,
          Utility.digest("BC", "SHA-1", cert_holder.getSubjectPublicKeyInfo().getPublicKeyData().getBytes())))
        {
          return cert;
        }
      }
    }
    catch (CertificateEncodingException e) {
      throw new CAdESException(e, CAdESException.ecInternal);
    }
    catch (IOException e) {
      throw new CAdESException(e, CAdESException.ecInternal);
    }

    throw new CAdESException(
      "Certificate with name " + responderId.getName() + " is not found.",
      CAdESException.ecFinderCertificateIsNull);
  }
  
  

  /**
   * Search certificate by given Issuer and Serial.
   *
   * @param issuerSerial Issuer and Serial.
   *
   * @throws CAdESException - <code>ecFinderListIsNull</code>
   * @return TargetCertificate object.
   *
   */
  public final X509Certificate findByIssuerSerial(IssuerSerial issuerSerial)
      throws CAdESException
  {
    if( certificates == null )
    {
      throw new CAdESException(CAdESException.ecFinderListIsNull);
    }
    try
    {
      for( Object certObj : certificates )
      {
        final  X509Certificate targetCert  = (X509Certificate)certObj ;
        final  X509Principal issuer
            = PrincipalUtil.getIssuerX509Principal(targetCert);
        // The issuer is compared through Utility.matchesIssuer before the serial. A certificate
        // must satisfy both to be returned.
        if (  Utility.matchesIssuer(issuer, issuerSerial)
            && targetCert.getSerialNumber().
                 equals( (issuerSerial.getSerial().getValue())))
        {
          return targetCert;
        }
      }
    }
    catch( CertificateEncodingException ioe )
    {
      throw new CAdESException( ioe, CAdESException.ecInternal);
    }   
    catch( IOException ioe )
    {
      throw new CAdESException( ioe, CAdESException.ecInternal);
    } 
      
     throw new CAdESException(  "Certificate Sn "
          + issuerSerial.getSerial().getValue().toString(16)
          + " issued by " + issuerSerial.getIssuer() + " is not found.",
        CAdESException.ecFinderCertificateIsNull);
  }

  /**
   * Search certificate by given Subject (<code>X509Principal</code>) and
   * Subject key ID (<code>subjectKeyId</code>).
   *
   * @param name <code>X509Principal</code> - Subject of certificate.
   * @param subjectKeyId <code>byte[]</code> - Subject key ID of certificate.
   *
   * @return <code>X509Certificate</code> object.
   *
   * @throws CAdESException - <code>ecFinderListIsNull</code>
   */
  public final X509Certificate findBySubjectKeyId(X509Principal name
      , byte[] subjectKeyId)
      throws CAdESException
  {
     if( certificates == null )
     {
       throw new CAdESException(CAdESException.ecFinderListIsNull);
     }
             
      try
      {
        for( Object certObj : certificates )
        {
          final X509Certificate certificate =  (X509Certificate)certObj;
          // Reads the subject key identifier from the certificate's extension value. The extension
          // may be absent, which is why the comparison below allows a missing identifier.
          final byte[] certKeyId
            = AttributeUtility.getSubjectKeyIdentifier(certificate.
            getExtensionValue( X509Extension.subjectKeyIdentifier.getId()) ); 
          
             // The subject must equal the given principal. A request without a key ID matches a
             // certificate that also has none, so a null subjectKeyId selects on the subject name
             // alone only among certificates lacking the extension.
             if (      name.equals(
                       PrincipalUtil.getSubjectX509Principal(certificate) )
                 && (  ( subjectKeyId == null && certKeyId == null )
                    || Arrays.areEqual(certKeyId, subjectKeyId)  ) 
                )
             {
               return certificate;
             }
        }
      }
      catch( CertificateEncodingException ioe )
      {
        throw new CAdESException( ioe, CAdESException.ecInternal);
      }   
      catch( IOException ioe )
      {
        throw new CAdESException( ioe, CAdESException.ecInternal);
      } 
    throw new CAdESException(  "Certificate issued by "
          + name + " is not found.",
        CAdESException.ecFinderCertificateIsNull);
  }
  
  /**
   * Returns SelfSigned certificate.
   *
   * @param provider Provider name.
   *
   * @return SelfSigned certificate.
   *
   */
  public final X509Certificate findSelfSigned(String provider) {
    // Returns the first self-signed certificate in iteration order, or null when none qualifies.
    for (Object _cert : certificates) {
      final X509Certificate cert = (X509Certificate) _cert;
      if (isSelfSigned(cert, provider))
        return cert;
    }

    return null;
  }

  /**
   * Returns true if certificate is self signed.
   *
   * @param certificate Input certificate.
   * @param provider Provider name.
   *
   * @return True - if certificate is self signed.
   *
   */
    public static boolean isSelfSigned(X509Certificate certificate, String provider) {

    final String prov;

    boolean result = true;

    final PublicKey pub_key = certificate.getPublicKey();
    // The algorithm name chooses the verification provider below; the two GOST names are compared
    // without regard to case.
    final String algName = pub_key.getAlgorithm();

    // GOST keys are verified with the given provider, others with BC
    if (   algName.equalsIgnoreCase("GOST3410")
        || algName.equalsIgnoreCase("GOST3410DH")
    ) {
      prov = provider;
    }
    else {
      prov = "BC";
    }

    JCPLogger.subTrace("Check if this certificate is SELF-SIGNED (" +
        prov + ")" +
        "\n\tserial number: " + certificate.getSerialNumber().toString(16) +
        "\n\tsubject: " + certificate.getSubjectDN() +
        "\n\tissuer: " + certificate.getIssuerDN());

    // Any exception from verify, such as a bad signature, an unknown provider or an unsupported
    // algorithm, is treated as "not self-signed" rather than being passed to the caller.
    try {
      certificate.verify(pub_key, prov);
    } catch (Exception e) {
      result = false;
    }

      // Both conditions are required: the signature must verify with the certificate's own key,
      // and the issuer must equal the subject. A certificate whose issuer name equals its subject
      // but which was signed by another key yields false.
      result = (certificate.getIssuerX500Principal().equals(
              certificate.getSubjectX500Principal())) && result;

    JCPLogger.subTrace(
      ((result)
        ? "[SS] Certificate\n\tserial number: " + certificate.getSerialNumber().toString(16) +
          "\n\tsubject: " + certificate.getSubjectDN() +
          "\n\tissuer: " + certificate.getIssuerDN() +
          "\n\tstatus: is SELF-SIGNED (" + prov + ")"
        : "[SS] Certificate\n\tserial number: " + certificate.getSerialNumber().toString(16) +
          "\n\tsubject: " + certificate.getSubjectDN() +
          "\n\tissuer: " + certificate.getIssuerDN() +
          "\n\tstatus: NOT SELF-SIGNED (" + prov + ")"));

    return result;
  }

  /**
   * Download certificate by url. Only http and https urls are loaded,
   * for other protocols <code>null</code> is returned.
   *
   * @param certUrl url of certificate.
   *
   * @return Downloaded certificate.
   *
   * @throws CAdESException - <code>ecOnlineCallFailed</code>
   */
    public static X509Certificate loadCertificate(String certUrl)
      throws CAdESException {
        
		JCPLogger.subTrace("Load certificate from location: "+certUrl);
        X509Certificate result = null;

        try {
            final URL cert_url = new URL(certUrl);
            // For other protocols, such as file or ftp, nothing is fetched and null is returned
            // without error.
            if (cert_url.getProtocol().equals("http")
                    || cert_url.getProtocol().equals("https")) {
                final HttpURLConnection c = (HttpURLConnection) cert_url.openConnection();
                // Caching is disabled so that each call fetches the current copy from the server.
                c.setUseCaches(false);
                c.setDoInput(true);
                c.connect();
                // A non-200 status is raised as a plain Exception so that the catch below reports
                // it with the server's response message.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception(c.getResponseMessage());
                }
                CertificateFactory cf =
                        CertificateFactory.getInstance("X.509", "BC");

                result = (X509Certificate) cf.generateCertificate(c.getInputStream());
            }
        }
        catch (Exception e) {
            // Every failure, including a malformed URL, a network error or an unparseable body,
            // becomes ecOnlineCallFailed. Only the message text of the underlying error is kept.
            throw new CAdESException(
                "Loading of certificate from location " + certUrl +
                    " failed: " + e.getMessage(),
                    CAdESException.ecOnlineCallFailed
            );
        }
        
        return result;
    }

	/**
	 * Converts a collection of certificate holders to a collection
	 * of X509Certificate.
	 *
     * @param certificates List.
     *
	 * @return Collection of X509Certificate.
	 */
	public static Collection convertToCertificates(Collection certificates) {
		// Order follows the input. Entries that fail to convert are logged and dropped, so the
		// result can be shorter than the input.
		Collection result = new ArrayList();
    for (Object _cert : certificates) {
      final X509CertificateHolder cert = (X509CertificateHolder) _cert;
      X509Certificate converted = null;
      try {
        // The holder's encoding is parsed by the default X.509 CertificateFactory, not a named
        // provider, so the resulting certificate class depends on the installed providers.
        converted = (X509Certificate) CertificateFactory.getInstance("X.509").
                generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
      } catch (CertificateException e) {
        JCPLogger.error(e);
      } catch (IOException e) {
        JCPLogger.error(e);
      }
      if (converted != null) {
        result.add(converted);
      }
    }
		return result;
	}
  
}
