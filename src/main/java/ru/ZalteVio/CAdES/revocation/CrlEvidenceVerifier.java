/*
 * Verifies CRL revocation evidence carried in a signature's revocation values and uses those CRLs
 * to decide a certificate's status. verifyEvidences walks the CRL identifiers referenced by a
 * ChainValidator and finds each matching CRL and its issuer certificate. It then checks the CRL
 * signature and validates the issuer's own chain as of the signature time stamp.
 * checkRevocationStatus looks up the CRLs for one identifier and uses the first one that
 * isCrlValidFor accepts. It enforces a thisUpdate freshness rule and throws if the certificate is
 * listed. Both methods read the inherited certificateInfo and providerName.
 */
package ru.ZalteVio.CAdES.revocation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.CertStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.esf.CrlListID;
import org.bouncycastle.asn1.esf.CrlOcspRef;
import org.bouncycastle.asn1.esf.RevocationValues;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.x509.ExtendedPKIXParameters;

import ru.ZalteVio.CAdES.certs.CertificatePair;
import ru.ZalteVio.CAdES.revocation2.RevocationBase;
import ru.ZalteVio.CAdES.revocation.cert.RevocationDataType;
import ru.ZalteVio.CAdES.certchain.ChainValidator;
import ru.ZalteVio.CAdES.certificates.CertificateFinder;
import ru.ZalteVio.CAdES.certificates.CrlFinder;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.context.SignatureContext;
import ru.ZalteVio.CAdES.tools.AttributeUtility;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.JCP.tools.JCPLogger;

public final class CrlEvidenceVerifier extends RevocationBase
{
	/**
	 * Certificate used as the trust anchor when checkRevocationStatus validates a CRL path,
	 * whatever certificate is being checked for revocation.
	 */
	private X509Certificate rootCertificate = null;
	/**
	 * Read once when the class loads; when true, checkRevocationStatus only logs an error instead
	 * of rejecting a CRL whose thisUpdate is earlier than the given time.
	 */
	private static boolean disableEvidenceDateCheck = Utility.getBooleanProperty("ru.zaltevio.disableCRLEvidenceDate", false);
	
	public CrlEvidenceVerifier(String signatureProvider, SignatureContext signatureContext, X509Certificate rootCertificate) 
	{
		super(signatureProvider, signatureContext);
		this.rootCertificate = rootCertificate;
	}
	
	public void verifyEvidences(TimeStampToken signatureTimeStamp, ChainValidator chainValidator) throws CAdESException 
	{
		JCPLogger.subEnter();
        JCPLogger.subTrace("%%% Verify CRL evidences... %%%");
        // Candidate CRL issuer certificates come from the same certificate set that later feeds
        // each issuer chain build.
        Collection<X509Certificate> crlIssuersCerts = certificateInfo.getCertificates();
        Collection<CrlOcspRef> crlOcspRefs = chainValidator.getRevocationRefs();

        for (CrlOcspRef crlOcspRef : crlOcspRefs)
        {
        	CrlListID crlListId = crlOcspRef.getCrlids();
        	RevocationValues revocationValues = certificateInfo.getRevocationValues();
        	CertificateList[] crls = revocationValues.getCrlVals();
        	// A reference without CRL identifiers (for example one carrying only OCSP data), or a
        	// signature with no CRL values, is skipped rather than treated as an error.
        	if (crlListId == null || crls == null)
        	    continue;
        	
        	CrlFinder crlFinder = new CrlFinder(Arrays.asList(crls));
        	// Get the CRLs referenced by the CRL identifier
        	Collection<CertificateList> evidenceCrls = crlFinder.findCrls(providerName, crlListId);

        	for (CertificateList source : evidenceCrls)
        	{
        		JCPLogger.trace("Verify a CRL evidence...");
                X509CRL evidence;
                X509Certificate issuerCrlCert;
				try {
					// convert CertificateList to X509CRL
					CertificateFactory cf = CertificateFactory.getInstance("X.509");
					// Re-encodes the ASN.1 CRL to DER so the JCA factory can produce an X509CRL
					// whose signature and entries can be checked.
					evidence = (X509CRL) cf.generateCRL(new ByteArrayInputStream(source.getDEREncoded()));
					// get issuer's subjectKeyId
					byte[] issuerKeyId = AttributeUtility.getAuthorityKeyIdentifier(evidence.getExtensionValue(X509Extension.authorityKeyIdentifier.getId()));
					// search issuer's certificate
					CertificateFinder certFinder = new CertificateFinder(crlIssuersCerts);
					X509Principal issuer = PrincipalUtil.getIssuerX509Principal(evidence);
					// The issuer is matched on both the CRL's issuer name and its authority key
					// identifier, so a certificate with the right name but a different key is not
					// picked.
					issuerCrlCert = certFinder.findBySubjectKeyId(issuer, issuerKeyId);
				} catch (Exception e) {
					// A CAdESException raised by the finder or the utility is rethrown unchanged
					// to keep its error code; any other failure becomes ecInternal.
					if (e instanceof CAdESException) {
						throw (CAdESException) e;
					}
					throw new CAdESException(e, CAdESException.ecInternal);
				}
					
				if (issuerCrlCert == null) throw new CAdESException("CRL's issuer certificate " + "issued by " + evidence.getIssuerDN() + " is not found.", CAdESException.ecSignerCertificateIsNull);
				try {
            		// The signature check happens before the issuer chain is validated, so a
            		// forged CRL is rejected without building any chain.
            		evidence.verify(issuerCrlCert.getPublicKey(), providerName);
            	}
            	catch (Exception e) {
            		throw new CAdESException("CRL issued by " + evidence.getIssuerDN() + " has invalid signature (verified by certificate Sn " + issuerCrlCert.getSerialNumber().toString(16)+ ", subject " + issuerCrlCert.getSubjectDN() + ")" + ", " +e.getMessage(), CAdESException.ecSignatureInvalid);
            	}
				
				// Build and validate the chain of the CRL issuer's certificate
	            IssuerSerial issuerSerial;
	            try {
	            	issuerSerial = Utility.getIssuerSerial(issuerCrlCert);
	            } catch (CertificateEncodingException e) {
	                throw new CAdESException(e, CAdESException.ecInternal);
	            } catch (IOException e) {
	                throw new CAdESException(e, CAdESException.ecInternal);
	            }
	            ChainValidator cv = new ChainValidator(certificateInfo);
            	// The issuer chain is judged at the signature time stamp's generation time, not
            	// the current time; signatureTimeStamp must therefore be non-null.
            	cv.setValidationDate(signatureTimeStamp.getTimeStampInfo().getGenTime());
            	cv.buildChain(issuerSerial, certificateInfo.getCertificates(), false);
            	// Only CA validity dates and CA revocation status are checked for the issuer
            	// chain; the result of validate is not examined here, so failures surface only if
            	// validate throws.
            	List<RevocationDataType> chainCheckList = Arrays.asList(
			                    RevocationDataType.caDates, RevocationDataType.caStatus);
            	cv.validate(chainCheckList, null);
            	
            	JCPLogger.subTrace("A CRL is verified.");
        	}
        }
        JCPLogger.subTrace("%%% CRL evidences are verified %%%");
        JCPLogger.subExit();
	}
	
	/**
	 * Returns true only when some CRL for crlListId validates for cp and does not list its
	 * certificate. It returns false when no CRL matches or none validates. A revoked certificate
	 * or a stale CRL causes an exception instead.
	 */
	public boolean checkRevocationStatus(CrlListID crlListId, CertificatePair cp, Date timevalue) throws CAdESException {

        if (certificateInfo == null) {
            throw new CAdESException(CAdESException.ecParserIsNull);
        }
	
	
	CertificateFactory certificateFactory;
    X509Certificate certificate = cp.getVerifiableCertificate();

    RevocationValues oRV = certificateInfo.getRevocationValues();
    if (oRV == null) {
        throw new CAdESException("RevocationValues is null. You need set this value using constructor.", CAdESException.ecRevocationIsNull);
    }
    else {
       CrlFinder crlFinder = new CrlFinder(Arrays.asList(oRV.getCrlVals()));
       // Get the CRLs referenced by the CRL identifier
       Collection<CertificateList> evidenceCrls = crlFinder.findCrls(providerName, crlListId);
       BigInteger certificateSN = certificate.getSerialNumber();                
       // crlExist records that at least one CRL matched the identifier; certExist records that a
       // valid CRL gave a GOOD status.
       boolean crlExist = false, certExist = false;
       
       for (CertificateList evidenceCrl : evidenceCrls)
       {
    	   crlExist = true;
	           try {
	
	               certificateFactory = CertificateFactory
	                   .getInstance("X.509");
	
	               ByteArrayInputStream bis = new ByteArrayInputStream(evidenceCrl.getDEREncoded());
	
	               X509CRL evidentCrl = (X509CRL) certificateFactory.generateCRL(bis);
	               // Validity is checked against the certificate given to the constructor
	               // (this.rootCertificate), while revocation below is checked for cp's certificate.
	               if (isCrlValidFor(evidentCrl, this.rootCertificate, cp))
	               {
			           // A null timevalue skips the freshness rule entirely.
			           if (timevalue != null) {
			
			           	JCPLogger.subTrace("Compare CRL thisUpdate and signature-time-stamp.");
			
			               // The CRL must have been issued at or after timevalue. For example,
			               // with timevalue 12:00, a thisUpdate of 11:59 is before it and throws,
			               // while a thisUpdate of exactly 12:00 passes.
			               if (disableEvidenceDateCheck)
			                   JCPLogger
			                       .error("CAUTION! YOU HAVE DISABLED THE VERIFICATION OF CRL'S ThisUpdate VALUE ('ru.zaltevio.disableCRLEvidenceDate' is set 'true'). IT MUST BE USE FOR TEST ONLY!");
			               else if (evidentCrl.getThisUpdate().before(timevalue)) throw new CAdESException(
			                   "CRL issued by " + evidentCrl.getIssuerDN()
			                       + ", has wrong thisUpdate " + evidentCrl.getThisUpdate()
			                       + " if compare to " + timevalue + " (CRL).",
			                   CAdESException.ecRevocationCertificateStatusIsUnknown);
			
			           }
			           // Revocation is checked for cp's verifiable certificate, and the exception
			           // carries the CRL entry's revocation date.
			           if (evidentCrl.isRevoked(certificate)) {
			
			               X509CRLEntry crlEntry = evidentCrl.getRevokedCertificate(certificate);
			           	throw new CAdESException("Certificate Sn " + certificateSN.toString(16) + ", subject " + certificate.getSubjectDN()
			                       		+ " status on REVOKED at " + crlEntry.getRevocationDate() + " (CRL).",
			                       	CAdESException.ecRevocationCertificateStatusIsRevoked);
			           }
			
			           	JCPLogger.trace("[STA] Certificate (CRL)\n" + "	serial number: "
			               + certificateSN.toString(16) + "\n" + "	subject: "
			               + certificate.getSubjectDN() + "\n" + "	status: GOOD");
			           	certExist = true;
	               break; // status is known, no further CRLs are checked
           		}            			
	           }
		   catch (CRLException exc) {
		
		       throw new CAdESException(exc, CAdESException.ecInternal);
		
		   } catch (CertificateException exc) {
		
		       throw new CAdESException(exc, CAdESException.ecInternal);
		
		   }
       }
       // UNKNOWN is logged only when CRLs matched but none validated; when no CRL matched, nothing
       // is logged and false is returned.
       if (crlExist) {
   		if (! certExist) JCPLogger.trace("[STA] Certificate (CRL)\n" + "	serial number: "
   				+ certificateSN.toString(16) + "\n" + "	subject: "
   				+ certificate.getSubjectDN() + "\n" + "	status: UNKNOWN");
   	}
       return certExist; 

   }
    
   }
    
    /**
     * Validates the path from cp's verifiable certificate through its issuer using the CRL as
     * revocation data, with certificate as the sole trust anchor. Any exception is logged and
     * turned into false, so callers see only valid or not valid.
     */
    public static boolean isCrlValidFor(X509CRL crl,
            X509Certificate certificate, CertificatePair cp)
    {
        JCPLogger.subTrace("%%% Verify that CRL is valid for this certificate... %%%");
        try {
            TrustAnchor anchor = Utility.createTrustAnchor(certificate);

            Set<TrustAnchor> anchors = Collections.singleton(anchor);
            ExtendedPKIXParameters params = new ExtendedPKIXParameters(anchors);

            Collection<X509Certificate> certificates = cp.getCertificates();

            // The anchor certificate is taken out of the collection obtained from cp, so the cert
            // store holds only the other certificates plus the CRL.
            certificates.remove(certificate);
            List<Object> store = new ArrayList<Object>();
            store.addAll(certificates);
            
            // A null CRL is left out, and validation then runs with the certificates alone.
            if (crl != null) store.addAll(Collections.singletonList(crl));

            // The store is created with the BouncyCastle provider named "BC", which must be
            // registered or getInstance throws and the method returns false.
            CertStore certStore = CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(store), "BC");

            params.addCertStore(certStore);

            CrlPathValidator validator = new CrlPathValidator(cp.getVerifiableCertificate(), cp
                .getIssuerCertificate(), params);

            // The outcome depends entirely on CrlPathValidator; this method only assembles its
            // anchor, certificates and CRL.
            return validator.validate();

        } catch (Exception e) {
            JCPLogger.error(e);
            JCPLogger.subTrace("%%% Verification of the CRL finished %%%");
            return false;
        }

    	}
	
}
