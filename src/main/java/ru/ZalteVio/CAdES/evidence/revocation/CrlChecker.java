package ru.ZalteVio.CAdES.evidence.revocation;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.esf.CrlIdentifier;
import org.bouncycastle.asn1.esf.CrlListID;
import org.bouncycastle.asn1.esf.CrlValidatedID;
import org.bouncycastle.asn1.esf.OtherHash;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.jce.PrincipalUtil;

import ru.ZalteVio.CAdES.evidence.CadesBaseGenerator;
import ru.ZalteVio.CAdES.evidence.timestamp.SignerContext;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.finder.CertificateSelector;
import ru.ZalteVio.CAdES.finder.CrlListFilter;
import ru.ZalteVio.CAdES.certs.CertificatePair;
import ru.ZalteVio.CAdES.revocation.cert.AuthorityInfoAccess;
import ru.ZalteVio.CAdES.revocation.crl.CrlVerifier;
import ru.ZalteVio.CAdES.tools.AttributeUtility;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.JCP.Util.GetProperty;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Builds the CrlListID evidence for the verifiable certificate of the certificate pair. The
 * provider, the digest algorithm and the certificates used for signer lookup come from the base
 * generator.
 */
public final class CrlChecker
    extends CadesBaseGenerator {

  private CertificatePair certificatePair = null;

  //------------------------------------------------------------------------
  // CONSTRUCTORS

  public CrlChecker(final String jcpProvider, 
                    final String digestOid,
                    final SignerContext signatureTimeStamp,
                    final SignerContext archiveTimeStamp,
                    final CertificatePair certificatePair, 
                    final Collection certificates
                   )
  {
	  super(jcpProvider, digestOid, signatureTimeStamp, archiveTimeStamp, certificates);
	  this.certificatePair = certificatePair;
  }

  //------------------------------------------------------------------------
  // PUBLIC

  /**
   * Creates the CrlListID evidence using the CRL distribution points
   * of the verifiable certificate. URLs are tried one by one until
   * the first CRL is successfully processed.
   * 
   * @param c certificate passed on to the CRL verification.
   * @param processedCrls collection receiving the processed CRLs.
   * @param chain collection receiving the certificates of the CRL chain.
   * @return CrlListID or null if no CRL could be obtained.
   * @throws CAdESException
   */
  @SuppressWarnings("unchecked")
  public final CrlListID createRevocationEvidence(final X509Certificate c,
      final Collection processedCrls, final Collection chain)
      throws CAdESException {

	  JCPLogger.subTrace("Processing of CRL revocation values.");

	Collection urls;

	// Get all distribution point URLs from the verifiable certificate.
	if ((urls = getCrlDistributionUrls(certificatePair.getVerifiableCertificate())).size() == 0) {

	  // With no distribution point URLs there is nothing to try, and the caller gets no CRL
	  // evidence.
	  JCPLogger.subTrace("CRL DP list is empty. Unable to load CRLs.");
      return null;
    }

	CrlListID crlListId = null;

    // A null result (CRL not loaded or not applicable) moves on to the next URL. Any exception
    // (revoked certificate, early thisUpdate, missing CRL signer, bad signature) ends the whole
    // search, so later URLs are never tried.
    for (final Iterator iter = urls.iterator();
         iter.hasNext() && null == crlListId;)
    {
      final String url = (String) iter.next();
      JCPLogger.subTrace("Try to use following url: " + url);

      crlListId = createCrlListId(
    		  url, c, processedCrls, chain);
    }

    return crlListId;
  }

  //------------------------------------------------------------------------
  // PRIVATE

  /**
   * Loads the CRL from the given URL and builds the CrlListID from it.
   * 
   * @param url CRL location.
   * @param c certificate passed on to the CRL verification.
   * @param processedCrls collection receiving the processed CRL.
   * @param chain collection receiving the certificates of the CRL chain.
   * @return CrlListID or null if the CRL could not be obtained.
   * @throws CAdESException
   */
  @SuppressWarnings("unchecked")
  private CrlListID createCrlListId(final String url, final X509Certificate c,
      final Collection processedCrls, final Collection chain)
      throws CAdESException {

	  JCPLogger.subSubTrace("Creating CRL list id as evidence.");

	X509CRL crl;

    try {

      crl = fetchCrl(url, c, chain);
    } catch (final Exception e) {

      // A CAdESException is rethrown as is, so its specific code (for example revoked) reaches the
      // caller. Other failures are reported as ecInternal.
      if (e instanceof CAdESException) {
        throw (CAdESException) e;
      } else {
        throw new CAdESException(e,
        		CAdESException.ecInternal);
      }
    }

    // If CRL cannot be obtained -
    // just ignore the CRL.
    if (null == crl) {
      return  null;
    }

    // ASN.1 form of the CRL.
    CertificateList certificateList;
    X509CRLHolder crlHolder;

    try {

      certificateList = Utility.toCertificateList(crl);

      // The holder is used only to get the issuer as an X500Name.
      crlHolder = new X509CRLHolder(crl.getEncoded());
    } catch (final CRLException e) {
      throw new CAdESException(e, CAdESException.ecInternal);
    } catch (final IOException e) {
      throw new CAdESException(e, CAdESException.ecInternal);
    }

    // The CRL is recorded here, before hashing. If the digest step throws, it stays in
    // processedCrls without a matching CrlListID.
    processedCrls.add(certificateList);

    // CRL Number.
	BigInteger crlNumber = Utility.getCrlNumber(crl);

    // Issuer name.
    final X500Name issuer = crlHolder.getIssuer();

	// The CRL is identified by issuer, thisUpdate encoded as UTCTime, and CRL number.
	final CrlIdentifier crlIdentifier = new CrlIdentifier(issuer,
        new DERUTCTime(crl.getThisUpdate()), crlNumber);

	// Hash of the CRL (CertificateList) calculated with the digest
	// algorithm of the generator.
	final OtherHashAlgAndValue otherHashAlgAndValue = new OtherHashAlgAndValue(
	    new AlgorithmIdentifier(algorithm),
	    new DEROctetString(
	        Utility.digest(provider, algorithm,
	            certificateList.getDEREncoded())));

	// The hash is taken over the DER encoding of the same CertificateList added to processedCrls,
	// so the reference matches the stored value.
	final CrlValidatedID crlValidatedID = new CrlValidatedID(
	    new OtherHash(otherHashAlgAndValue),
	    crlIdentifier);

	// Sequence.
	return new CrlListID(
	    new CrlValidatedID[] {
	        crlValidatedID
	    });
  }

  /**
   * Loads the CRL and verifies it:
   * <br>1. The CRL must be valid for the verifiable certificate.
   * <br>2. The verifiable certificate must not be revoked.
   * <br>3. The CRL signature must be verified by its signer certificate.
   * 
   * @param distributionPoint CRL location.
   * @param certificate certificate passed on to the CRL validity check.
   * @param chain collection receiving the certificates of the CRL chain,
   *   may be null.
   * @return CRL or null if it could not be loaded or is not valid
   *   for the certificate.
   * @throws CAdESException
   * @throws CertificateException 
   */
  private X509CRL fetchCrl(final String distributionPoint,
      final X509Certificate certificate, final Collection chain)
      throws CAdESException, IOException, CRLException, CertificateException,
        InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
        SignatureException {

    JCPLogger.subSubTrace("Get and verify CRL form location: "
        + distributionPoint);

    X509CRL crl = null;

    try {

      crl = CrlListFilter.loadCrl(distributionPoint);

    } catch (final CAdESException e) {
      // A failed download is only logged. The null return lets the caller try the next
      // distribution point.
      JCPLogger.ignoredException(e);
    }

    if (null == crl) {
      return null;
    }

    // Is the CRL suitable for the certificate.
    if (!CrlVerifier.isCrlValidFor(crl, certificate, this.certificatePair)) {
	// This CRL does not cover the certificate, so it is skipped rather than treated as an error.
	JCPLogger.subTrace("CRL issued by " + 
				crl.getIssuerDN() +
			      " is not valid for the certificate: sn " + 
				certificatePair.getVerifiableCertificate().getSerialNumber().toString(16) +
			      ", subject " + certificatePair.getVerifiableCertificate().getSubjectDN());
      return null;
    }

    // Is the certificate revoked.
    final X509Certificate verifiableCertificate =
      certificatePair.getVerifiableCertificate();

    // Revocation is checked for the verifiable certificate of the pair, not for the certificate
    // argument. A hit throws instead of returning null, so no other CRL can override it.
    if (crl.isRevoked(verifiableCertificate)) {

      final X509CRLEntry entry = crl.getRevokedCertificate(
        certificatePair.getVerifiableCertificate());

      throw new CAdESException("Certificate: sn " + 
	verifiableCertificate.getSerialNumber().toString(16) +
 	", subject " + 
	verifiableCertificate.getSubjectDN() + 
	" is REVOKED on " + 
	entry.getRevocationDate(),
    	CAdESException.ecRevocationCertificateStatusIsRevoked
      );
    }

	/*
	* thisUpdate of the CRL must not be earlier than the signature-timestamp,
	* unless disabled by ru.ZalteVio.disableCRLEvidenceDate.
	*/
	if (null != signatureTimeStamp){
		// thisUpdate equal to the signature-timestamp time passes, because before() is strict. For
		// example, thisUpdate 10:00 against a timestamp of 10:01 is rejected.
		if (!disableEvidenceDate){
			JCPLogger.subSubTrace("Compare CRL thisUpdate and signature-timestamp.");
			if (crl.getThisUpdate().before(signatureTimeStamp.getDate())){
				throw new CAdESException("CRL issued by " + crl.getIssuerDN() + ", has wrong thisUpdate " + crl.getThisUpdate() + " if compare to " + signatureTimeStamp,
							CAdESException.ecRevocationCertificateStatusIsUnknown);
			}
		}else{
			JCPLogger.error("CAUTION! YOU HAVE DISABLED THE VERIFICATION OF CRL's ThisUpdate VALUE ('ru.ZalteVio.disableCRLEvidenceDate' is set 'true'). IT MUST BE USE FOR TEST ONLY!");
		}
	}

    // Candidates for the CRL signer certificate.
	final Collection sigCertificateList = new ArrayList();
    // The candidates start as the generator's certificates. Anything in this list is later treated
    // as already known and left out of the returned chain.
    sigCertificateList.addAll(certificates);

    // Key identifier from the AuthorityKeyIdentifier extension of the CRL.
    byte[] keyIdentifier =
      AttributeUtility.getAuthorityKeyIdentifier(crl.getExtensionValue(X509Extension.authorityKeyIdentifier.getId()));

    // Signer certificate of the CRL.
    final X509Certificate signCertificate =
	new CertificateSelector(sigCertificateList)
          .findByIssuerAndKeyId(
            PrincipalUtil.getIssuerX509Principal(crl), keyIdentifier);
    
    // Not found CRL's sign certificate
    if (null == signCertificate){
        // The signer is looked up only among the generator's certificates, matching the CRL issuer
        // name and the AuthorityKeyIdentifier key id.
        throw new CAdESException("Can't find the signer certificate of the CRL." +
                                 " CRL structure may be broken." +
                                 " It is necessary to build a full certificate chain." +
                                 " Add the CRL's signer certificate (root) in the certificate chain",
                                  CAdESException.ecWrongCertificateChain);
    }
    
    //Obtain certificate chain of the CRL signer
    final AuthorityInfoAccess authorityInfoAccess = new AuthorityInfoAccess(this.provider);
    authorityInfoAccess.buildChain(Utility.getIssuerSerial(signCertificate), sigCertificateList, true);
    Collection crlChain = authorityInfoAccess.getChain();
    
    // Verify the CRL signature
    String sigProvider =
	Utility.getSignatureProvider(this.provider, signCertificate.getPublicKey().getAlgorithm());
    // Throws if the signature does not match. The verifying provider is chosen by the signer
    // key's algorithm.
    crl.verify(signCertificate.getPublicKey(), sigProvider);

    JCPLogger.subSubTrace("Length of certificate chain from the CRL: " + crlChain.size());

    // remove from crlChain the certificates which are already known
    for (final Iterator iter = sigCertificateList.iterator(); iter.hasNext();) {
	  final X509Certificate cCandidate = (X509Certificate) iter.next();
 
      if (crlChain.contains(cCandidate)) {
	  crlChain.remove(cCandidate);
      }
    }

    // add to chain the new certificates of the CRL chain
    if (chain != null) {
        // With a null chain, the CRL chain is built and verified but then discarded.
        chain.addAll(crlChain);
    }
    
    return crl;
  }
  
  /**
   * Read once, when the class is loaded. Changing the system property afterwards has no effect.
   */
  private static boolean disableEvidenceDate = 
  GetProperty.getBooleanProperty("ru.ZalteVio.disableCRLEvidenceDate", false);

  /**
   * Reads the URLs of the CRL distribution points of the certificate.
   * 
   * @param c certificate.
   * @return list of CRL URLs, empty if none found.
   */
  private static Collection getCrlDistributionUrls(final X509Certificate c) {

    JCPLogger.subSubTrace("Reading of CRL DP from the certificate"
        + "\n\tserial number: " + c.getSerialNumber().toString(16)
        + "\n\tsubject: " + c.getSubjectDN()
        + "\n\tissuer: " + c.getIssuerDN());

    final Collection list = new ArrayList();

    try {
      // Any exception while parsing is logged by the catch below. The URLs collected up to that
      // point are still returned.
      final DERObject  d = AttributeUtility.getExtensionObject(c,
      		X509Extensions.CRLDistributionPoints.getId());

      // No CRL DP extension.
      if (null == d) {
        return list;
      }
	final CRLDistPoint crldp = CRLDistPoint.getInstance(d);
      final DistributionPoint[] distributionPoints =
        crldp.getDistributionPoints();

      for (final DistributionPoint point : distributionPoints) {
        final DistributionPointName distributionPointName =
          point.getDistributionPoint();

        // Only fullName distribution points are read. Relative names, and general names other than
        // URIs, are skipped.
        if (DistributionPointName.FULL_NAME ==
          distributionPointName.getType()) {

          GeneralName[] generalNames = ((GeneralNames)
            distributionPointName.getName()).getNames();

          for (final GeneralName generalName : generalNames) {
            if (generalName.getTagNo() == GeneralName.uniformResourceIdentifier) {
              list.add(DERIA5String
                .getInstance(generalName.getName()).getString());
            }
          }
        }
      }
    } catch (final Exception e) {
      JCPLogger.error(e);
    }

    JCPLogger.subTrace("CRL(s) found: " + list.size() + " url(s).");

    return list;
  } 
}
