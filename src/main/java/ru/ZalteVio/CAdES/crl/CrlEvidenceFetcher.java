package ru.ZalteVio.CAdES.crl;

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
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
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

import ru.ZalteVio.CAdES.certs.CertificatePair;
import ru.ZalteVio.CAdES.certchain.ChainValidator;
import ru.ZalteVio.CAdES.certificates.CertificateFinder;
import ru.ZalteVio.CAdES.certificates.CrlFinder;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.evidence.CadesBaseGenerator;
import ru.ZalteVio.CAdES.revocation.CrlEvidenceVerifier;
import ru.ZalteVio.CAdES.tools.AttributeUtility;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Builds CRL based revocation references (CrlListID) for CAdES signatures.
 */
public final class CrlEvidenceFetcher extends CadesBaseGenerator {

    private CertificatePair certificateContext = null;

    /**
     * This is read once when the class loads, so later changes to the property have no effect.
     * When true, the thisUpdate check is skipped and an error is logged on every load.
     */
    private static boolean disableEvidenceDateCheck = Utility.getBooleanProperty("ru.zaltevio.disableCRLEvidenceDate", false);

    public CrlEvidenceFetcher(String a_providerName, String algorithm,
	      Date signatureTimeStampDate, Date archiveTimeStampDate,
	      CertificatePair certificateContext, Collection certificates)
    {
        super(a_providerName, algorithm, internalTimeStamp(signatureTimeStampDate),
              internalTimeStamp(archiveTimeStampDate), certificates);
        this.certificateContext = certificateContext;
    }

    /**
     * @return CrlListID
     * @throws ru.ZalteVio.CAdES.exception.CAdESException
     */
    public final CrlListID createCrlListId(X509Certificate signerCert,
            Collection crls, Collection crlCertificates) throws CAdESException {
        //list of CrlValidatedValues
        CrlListID crlListID = null;

        // Distribution points come from the context certificate, not from signerCert.
        Collection crlUrls = extractCrlUrls(certificateContext.getVerifiableCertificate());

        // Having no URL is not an error here. The caller gets null instead of an exception.
        if (crlUrls.size() == 0)
        {
            JCPLogger.subTrace("CRL url list is empty. Can not load CRLs.");
            return null;
        }

        Iterator itCrlUrls = crlUrls.iterator();
        // The loop stops at the first URL that yields a CrlListID, and later URLs are never
        // loaded. A URL whose CRL fails to load or does not fit the certificate gives null, so the
        // next URL is tried. A CAdESException (revoked, early thisUpdate, missing CRL issuer) ends
        // the whole search.
        while (itCrlUrls.hasNext() && (crlListID == null)) {
                String urlSpec = (String) itCrlUrls.next();

                crlListID = toCrlListId(urlSpec, signerCert, crls, crlCertificates);
        }

        return crlListID;
    }    

    /**
     * Convert a material from one crl to CrlListID object
     * @param crlUrl URL to crl list
     * @param signerCert signer certificate
     * @param crls collection receiving the loaded CRL
     * @param crlCertificates collection receiving the CRL issuer chain certificates
     * @return crl list id
     * @throws ru.ZalteVio.CAdES.exception.CAdESException
     */
    private CrlListID toCrlListId(String crlUrl, X509Certificate signerCert,
            Collection crls, Collection crlCertificates)
            throws CAdESException {
        X509CRL x509Crl = null;

        try {
            x509Crl = loadValidCrl(crlUrl, signerCert, crlCertificates);
        } catch(Exception e) {           
            // A CAdESException is rethrown as is to keep its error code. Every other failure
            // becomes ecInternal.
            if(e instanceof CAdESException)
                throw (CAdESException)e;
            else
                throw new CAdESException(e, CAdESException.ecInternal);            
        }

        // Null means the CRL could not be loaded or is not valid for this certificate.
        if (x509Crl == null)
            return null;

        CertificateList crl = null;
        X509CRLHolder    bcCrlHolder = null;

        try {
            // The same encoding is parsed twice. The CertificateList is stored and hashed, and the
            // holder supplies the issuer as an X500Name.
            ASN1Sequence ders =
                    (ASN1Sequence) new ASN1InputStream(x509Crl.getEncoded()).readObject();

            crl = CertificateList.getInstance(ders);

            bcCrlHolder = new X509CRLHolder(x509Crl.getEncoded());
        } catch (CRLException e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        } catch (IOException e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        }

        crls.add(crl);

        BigInteger crlNumber = Utility.getCrlNumber(x509Crl);

        X500Name           issuer   = bcCrlHolder.getIssuer();

        // UTCTime holds two-digit years, so thisUpdate must lie between 1950 and 2049.
        CrlIdentifier crlId = new CrlIdentifier(
                issuer,
                new DERUTCTime(x509Crl.getThisUpdate()),
                crlNumber);

        // The digest covers the DER of the CertificateList. The same digestOid is recorded with it
        // so a verifier can recompute the hash.
        OtherHashAlgAndValue otherHash = new OtherHashAlgAndValue(
                new AlgorithmIdentifier(algorithm),
                new DEROctetString(Utility.digest(provider, algorithm, crl
                        .getDEREncoded())));

        CrlValidatedID crlValidatedID = new CrlValidatedID(new OtherHash(otherHash), crlId);

        // Each CrlListID built here references exactly one CRL.
        CrlValidatedID[] validatedIDs = new CrlValidatedID[1];
        validatedIDs[0] = crlValidatedID;

        return new CrlListID(validatedIDs);
    }

    /**
     * Check crl and load
     * @param crlUrl url to load crl
     * @param signerCert signer certificate
     * @param crlCertificates collection receiving the CRL issuer chain certificates, may be null
     * @return X509CRL
     * @throws ru.ZalteVio.CAdES.exception.CAdESException
     */
    private X509CRL loadValidCrl(String crlUrl, X509Certificate signerCert,
            Collection crlCertificates)
            throws CAdESException, IOException, CRLException, CertificateException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {

        X509CRL loadedCrl;

	// Load the CRL by its URL.
        try
        {
		CrlFinder crlFind = new CrlFinder(null);
		loadedCrl = CrlFinder.loadCrl(crlUrl);
        }
        catch (CAdESException ignored)
        {
		// A load failure becomes null, so the caller can move on to the next URL.
		loadedCrl = null;
        }

	if (loadedCrl == null)
	    return null;

        // Check whether the CRL issuer is a valid issuer for the signer certificate.
        if (!CrlEvidenceVerifier.isCrlValidFor(loadedCrl, signerCert, certificateContext))
        {
	    JCPLogger.subTrace("CRL issued by " + loadedCrl.getIssuerDN() + " is not valid for the certificate " +
			      certificateContext.getVerifiableCertificate().getSubjectDN());
	    return null;
        }

        // Проверка статуса подписчика в списке отозванных сертификатов
	X509Certificate certificate = certificateContext.getVerifiableCertificate();
        // The revoked status of the context certificate throws instead of returning null, so no
        // other distribution point is tried.
        if (loadedCrl.isRevoked(certificate))
        {
            X509CRLEntry revokedEntry = loadedCrl.getRevokedCertificate(certificateContext.getVerifiableCertificate());

            String errMsg = "Certificate Sn " + certificate.getSerialNumber().toString(16) +
            		", subject " + certificate.getSubjectDN() + " is REVOKED on " + revokedEntry.getRevocationDate();
	    throw new CAdESException(errMsg, CAdESException.ecRevocationCertificateStatusIsRevoked);
        }

	// The thisUpdate check runs only when a signature time stamp is set. A CRL issued before that
	// moment cannot show the status at the time stamp, so it is rejected with an unknown status.
	if (signatureTimeStamp != null)
	{
            if (! disableEvidenceDateCheck) {

                JCPLogger.subTrace("Compare CRL thisUpdate and signature-time-stamp.");

                // thisUpdate may be equal to the signature time stamp.
                if (loadedCrl.getThisUpdate().before(signatureTimeStamp.getDate()))
                    throw new CAdESException("CRL issued by " + loadedCrl.getIssuerDN() + 
                                             ", has wrong thisUpdate " + loadedCrl.getThisUpdate() + " if compare to " + signatureTimeStamp,
                                             CAdESException.ecRevocationCertificateStatusIsUnknown);
            } else {
                JCPLogger.error("CAUTION! YOU HAVE DISABLED THE VERIFICATION OF CRL'S ThisUpdate VALUE ('ru.zaltevio.disableCRLEvidenceDate' is set 'true'). " +
                                                        "IT MUST BE USE FOR TEST ONLY!");
            }
        }

        // Find CRL issuer certificate. The CRL issuer certificate must be present in the certificates collection.
        // Otherwise, we could not build full certificate chain to verify the CRL later.
	Collection certList = new ArrayList();
        certList.addAll(certificates);

	// Try to find the CRL issuer certificate by authorityKeyIdentifier value.
        byte[] authKeyId = AttributeUtility.getAuthorityKeyIdentifier(loadedCrl.getExtensionValue(X509Extension.authorityKeyIdentifier.getId()));

        CertificateFinder finder    = new CertificateFinder(certList);
        // The CRL issuer certificate is looked up by the CRL's issuer name together with its
        // authority key identifier.
        X509Certificate crlIssuerCert = finder.findBySubjectKeyId(PrincipalUtil.getIssuerX509Principal(loadedCrl), authKeyId);

        if (crlIssuerCert == null)
        {
	    throw new CAdESException("Can't find the signer certificate of the CRL." +
				     " It is necessary to build a full certificate chain. CRL may be broken." +
				     " Add the CRL's signer certificate (may be root) into the certificate chain.",
				     CAdESException.ecWrongCertificateChain);
	}

	//construct chain
        ChainValidator certPathBuilder = new ChainValidator(provider);
        certPathBuilder.buildChain(Utility.getIssuerSerial(crlIssuerCert), certList, true);

        // Get the certificate chain received
        Collection localCertificates = certPathBuilder.getCertificateChain();

        // Finally, try to verify CRL
        loadedCrl.verify(crlIssuerCert.getPublicKey(), provider);

        JCPLogger.subTrace("CRL certificate chain length: " +
                localCertificates.size());

        // Exclude the already known certificates from the chain collected in this method.
        // These certificates should not be returned back to the caller.
        for (Iterator it = certList.iterator(); it.hasNext();)
        {
            X509Certificate knownCertificate = (X509Certificate)it.next();

            if (localCertificates.contains(knownCertificate))
                localCertificates.remove(knownCertificate);
        }

        // Return the remaining CRL issuer chain certificates to the caller
        if (crlCertificates != null)
        {
            crlCertificates.addAll(localCertificates);
        }

        return loadedCrl;
    }

    /**
     * Extract 'CDP' from x509cert
     * @param x509cert certificate to read the CRL distribution points from
     * @return Collection of urls to crl
     */
    private static Collection extractCrlUrls(java.security.cert.X509Certificate x509cert)
    {
        Collection urls = new ArrayList();

	    try
	    {
            DERObject obj =
                AttributeUtility.getExtensionObject(x509cert, X509Extensions.CRLDistributionPoints.getId());

	        // A certificate without a CRL distribution points extension gives an empty list.
	        if (obj == null)
	            return urls;

            CRLDistPoint crlDistPoint = CRLDistPoint.getInstance(obj);

            for (DistributionPoint dp : crlDistPoint.getDistributionPoints())
            {
                DistributionPointName dpn = dp.getDistributionPoint();

                // Look for URIs in fullName
                if (DistributionPointName.FULL_NAME == dpn.getType())
                {
                    GeneralNames gns = (GeneralNames)dpn.getName();

                    // Look for an URI
                    for (GeneralName gn : gns.getNames())
                    {
                        if (gn.getTagNo() == GeneralName.uniformResourceIdentifier)
                        {
                            DERIA5String str = DERIA5String.getInstance(gn.getName());
                            urls.add(str.getString());
                        }
                    }
                }
            }
	    }
	    catch(Exception e)
	    {
	        JCPLogger.error(e);
	    }

        return urls;
    }
}
