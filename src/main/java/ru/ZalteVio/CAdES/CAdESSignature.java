package ru.ZalteVio.CAdES;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.CollectionStore;

import ru.ZalteVio.CAdES.certchain.ChainValidator;
import ru.ZalteVio.CAdES.certificates.CertificateFinder;
import ru.ZalteVio.CAdES.certificates.CrlFinder;
import ru.ZalteVio.CAdES.context.SignatureContext;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.CAdES.tsattribute.SignatureAttributeGenerator;
import ru.ZalteVio.CAdES.tsattribute.SigningCertificateAttributeGenerator;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * This class represents CAdES-signature
 *
 */
public class CAdESSignature {

	/**
	 * detached-type:
	 * <code>true</code> - the signature is detached
	 * <code>false</code> - the signature is enveloping or enveloped
	 */
	private boolean detached = false;

	/**
	 * enclosed cms signature
	 */
	private CMSSignedData signedData = null;

	/**
	 * certificates enclosed to CMS
	 */
	private CollectionStore certificates = null;

	/**
	 * crls (revocation info) enclosed to CMS
	 */
	private CollectionStore crls = null;

	/**
	 * signers
	 */
	private final Collection signers = new ArrayList();

	/**
	 * type of requered signature
	 */
	private Integer signatureType = CAdESType.CAdES_Unknown;

	/**
	 * stream generator
	 */
	private CMSSignedDataStreamGenerator signedDataGenerator =
			new CMSSignedDataStreamGenerator();

	/**
	 * list of supported signature types for creation
	 */
	private static final List creationSignatureTypes = new ArrayList();
	static {
		// This runs once at class load, before any instance is created.
		Utility.initJCPAlgorithms();
		// These are the types addSigner() accepts. knownSignatureTypes also lists PKCS7, which can
		// be decoded but not created.
		creationSignatureTypes.add(CAdESType.TSA_CADESC_TIME_STAMP);
		creationSignatureTypes.add(CAdESType.TSA_SIGNATURE_TIME_STAMP);
		creationSignatureTypes.add(CAdESType.CAdES_BES);
		creationSignatureTypes.add(CAdESType.CAdES_X_Long_Type_1);
	}

	/**
	 * list of supported signature types
	 */
	static final List knownSignatureTypes = new ArrayList();
	static {
		knownSignatureTypes.add(CAdESType.TSA_CADESC_TIME_STAMP);
		knownSignatureTypes.add(CAdESType.TSA_SIGNATURE_TIME_STAMP);
		knownSignatureTypes.add(CAdESType.CAdES_BES);
		knownSignatureTypes.add(CAdESType.CAdES_X_Long_Type_1);
		knownSignatureTypes.add(CAdESType.PKCS7);
	}

	/**
	 * private initialization of an object.
	 *
	 * @param cmsSignedData cms signature
	 * @param detached type of signature
	 * @param signatureType type of requered signature
	 *
	 * @exception CAdESException in case of cryptography error
	 */
	private void initialize(final CMSSignedData cmsSignedData, final boolean detached,
	    final Integer signatureType) throws CAdESException
	{
		JCPLogger.subEnter();
		this.detached = detached;
		this.signedData = cmsSignedData;
		this.signatureType = signatureType;
		if (this.signedData != null) {
			try {
				certificates = (CollectionStore)signedData.getCertificates();
				// Both stores are cast to CollectionStore. A failure of either cast is reported as
				// ecInternal.
				crls = (CollectionStore)signedData.getCRLs();
			} catch (final Exception e) {
				throw new CAdESException(e, CAdESException.ecInternal);
			}
			// A mismatch between the caller's flag and the detected layout is only traced. The
			// caller's value stays in effect and still drives sign().
			final boolean curDetached = detectDetached();
			if (curDetached != this.detached) {
				JCPLogger.trace("You set the signature type as detached: " +
				    detached + " but auto-detect found detached: " +
				    curDetached);
			}
			// This throws when the CMS has no SignerInfos, so such bytes never produce an object.
			decodeSigners();
		}
		JCPLogger.subExit();
	}

	/**
	 * constructor of an object.
	 *
	 * create CMS object.
	 *
	 * @param cmsBytes cms signature
	 * @param content the content to check signature (may be null)
	 * @param signatureType type of requered signature
	 *
	 * @exception CAdESException in case of cryptography error
	 */
	public CAdESSignature(final byte[] cmsBytes, final byte[] content,
	    Integer signatureType) throws CAdESException
	{
		JCPLogger.subEnter();
		CMSSignedData cmsSignedData = null;
		boolean detached = false;
		if (content != null) {
			detached = true;
		}
		try {
			// When content is given, the bytes are parsed as a detached signature over that
			// content. Otherwise the content must be inside cmsBytes.
			if (content != null) {
				cmsSignedData =
						new CMSSignedData(new CMSProcessableByteArray(content), cmsBytes);
				detached = true;
			} else {
				cmsSignedData = new CMSSignedData(cmsBytes);
				detached = false;
			}
		} catch (final CMSException e) {
			throw new CAdESException(e, CAdESException.ecInternal);
		}
		// A null type falls back to CAdES_Unknown, which lets decodeSigners() auto-detect the type
		// of each signer.
		if (signatureType == null) {
			signatureType = CAdESType.CAdES_Unknown;
		}
		initialize(cmsSignedData, detached, signatureType);
		JCPLogger.subExit();
	}

	/**
	 * constructor of an empty object. Creating method can be called with parameter 'detached'.
	 * @param detached type of signature
	 *
	 * @exception CAdESException in case of cryptography error
	 */
	public CAdESSignature(final boolean detached) throws CAdESException {
		JCPLogger.subEnter();
		initialize(null, detached, CAdESType.CAdES_Unknown);
		JCPLogger.subExit();
	}

	/**
	 * constructor of an empty object.
	 *
	 * @exception CAdESException in case of cryptography error
	 */
	public CAdESSignature() throws CAdESException {
		JCPLogger.subEnter();
		initialize(null, false, CAdESType.CAdES_Unknown);
		JCPLogger.subExit();
	}

	/**
	 * Return <code>true</code> if content isn't contained in
	 * signature. Otherwise return <code>false</code>.
	 */
	private boolean detectDetached() throws CAdESException {
		boolean retval = false;
		// Detection requires parsed signed data. Empty objects never reach this call, because
		// initialize() skips it when signedData is null.
		if (null == signedData) {
			throw new CAdESException(
					CAdESException.ecSignatureSignedDataIsNull);
		}
		try {
			// A CMS SignedData is a SEQUENCE of version, digestAlgorithms and encapContentInfo.
			// Index 2 is therefore the encapsulated content info, whose first element is
			// eContentType.
			DERSequence content = (DERSequence)signedData.getContentInfo().getContent();
			DERSequence encContent = (DERSequence)content.getObjectAt(2);
			ASN1ObjectIdentifier eContentType =
					(ASN1ObjectIdentifier)encContent.getObjectAt(0);
			// Detection works only for the id-data content type. Any other type, or any parse or
			// cast failure (logged and swallowed below), leaves the result false, meaning
			// attached.
			if (eContentType.getId().equals(PKCSObjectIdentifiers.data.getId())) {
				// The content is embedded only when a tagged eContent follows eContentType. If
				// there is a single element, or the second one is not tagged, the content is
				// treated as detached.
				if ((encContent.size() > 1) &&
			        (encContent.getObjectAt(1) instanceof ASN1TaggedObject))
				{
					// Есть Content
					retval = false;
				} else {
					// Контента нет (detached)
					retval = true;
				}
			}
		} catch (final Exception e) {
			JCPLogger.error(e);
		}
		return retval;
	}

	/**
	 * Clear signature.
	 */
	public void clear() {
		JCPLogger.subEnter();
		// This drops the signers decoded from the current signedData.
		signers.clear();
		// A fresh generator drops every signer added with addSigner(). signedData, certificates
		// and crls are left unchanged.
		signedDataGenerator = new CMSSignedDataStreamGenerator();
		JCPLogger.subExit();
	}

	/**
	 * Returns signed data object
	 */
	public CMSSignedData getSignedData() {
		return signedData;
	}

	/**
	 * Returns CAdESSigner shell of CMS SignerInformation object with general
	 * type CAdESSigner.
	 *
	 * @param signerIndex
	 *                The index of <code>signerInfo</code> taken from this
	 *                signature.
	 * @return <code>signerInfo</code>
	 *
	 * @exception ArrayIndexOutOfBoundsException
	 */
	public CAdESSigner getCAdESSignerInfo(final int signerIndex)
	    throws ArrayIndexOutOfBoundsException
	{
		if (signers == null) {
			return null;
		}
		// The index follows the iteration order of signers, which is the order of the
		// SignerInformationStore at the last decode.
		final CAdESSigner[] signersArray = (CAdESSigner[])
		    signers.toArray(new CAdESSigner[signers.size()]);
		if (signerIndex >= 0 && signerIndex < signersArray.length) {
			return signersArray[signerIndex];
		}
		throw new ArrayIndexOutOfBoundsException("Signer with index " +
		    signerIndex + " is out of array bounds (array size: " +
		        signersArray.length + ")");
	}

	/**
	 * Return adapted signers.
	 */
	public CAdESSigner[] getCAdESSignerInfos() {
		// The returned array is new, so changing it does not alter the internal list.
		return (CAdESSigner[])signers.toArray(new CAdESSigner[signers.size()]);
	}


	/**
	 * Create and add to parent signature signer info object by given parameters.
	 *
	 * @param cryptoProviderName
	 *                signature provider name
	 * @param digestAlgorithmOID
	 *                digest algorithm OID
	 * @param signatureAlgorithmOID
	 *                signature algorithm OID
	 * @param signingPrivateKey
	 *                signing private key
	 * @param signingCertificateChain
	 *                signing certificate chain
	 * @param signatureType
	 *                signature type enumerator
	 * @param tspURL
	 *                Time-Stamp Protocol authority URL
	 * @param useSigningCertificateV2 whether to use the SigningCertificateV2 attribute
	 *
	 * @exception CAdESException
	 */
	public void addSigner(final String cryptoProviderName,
	    final String digestAlgorithmOID, final String signatureAlgorithmOID,
	    final PrivateKey signingPrivateKey, final Collection signingCertificateChain,
	    final Integer signatureType, final String tspURL, final boolean useSigningCertificateV2) throws CAdESException
	{
		JCPLogger.subEnter();
		// An empty chain is rejected here, before iterator().next() would throw
		// NoSuchElementException.
		if ((signingCertificateChain == null) || (signingCertificateChain.isEmpty())) {
			throw new CAdESException(CAdESException.ecCertificateChainIsNull);
		}
		// contains() compares with equals(), so any Integer with a matching value is accepted.
		// PKCS7 is not in this list and is therefore refused for creation.
		if (creationSignatureTypes.contains(signatureType) == false) {
			throw new CAdESException("Unsupported signature type " +
			    CAdESType.getSignatureTypeName(signatureType) +
			        " for creation.", CAdESException.ecSignatureUnsupported);
		}
		// Only X_Long_Type_1 needs a TSA URL here. Other types may pass null.
		if (signatureType.equals(CAdESType.CAdES_X_Long_Type_1) &&
		    tspURL == null) {
			throw new CAdESException("Desired signature type is " +
			    "CAdES_X_LONG_TYPE_1 but TSA url is not found.",
			        CAdESException.ecUnknown);
		}
		// The first element of the chain is taken as the signing certificate, so the iteration
		// order of the collection matters.
		final X509Certificate signingCertificate =
				(X509Certificate)signingCertificateChain.iterator().next();
		IssuerSerial issuerSerial;
		try {
			issuerSerial = Utility.getIssuerSerial(signingCertificate);
		} catch (final CertificateEncodingException e) {
			throw new CAdESException(e, CAdESException.ecInternal);
		} catch (final IOException e) {
			throw new CAdESException(e, CAdESException.ecInternal);
		}
		final BigInteger serial = signingCertificate.getSerialNumber();
		JCPLogger.trace("Add signer certificate\n"
				+ "\tserial number: " + serial.toString(16) + "\n"
				+ "\tsubject: " + signingCertificate.getSubjectDN() + "\n"
				+ "\tissuer: " + signingCertificate.getIssuerDN());

		// building certificate chain
		final ChainValidator chainValidator =
				new ChainValidator(cryptoProviderName);
		// The chain is built starting from the issuer and serial number of the signing
		// certificate. getCertificateChain() below returns the result.
		chainValidator.buildChain(issuerSerial, signingCertificateChain, true);
		// The certificate status is checked at signing time only for BES. Other types skip this
		// check here.
		if (signatureType.equals(CAdESType.CAdES_BES)) {
			// Check status for BES signatures
			final boolean trusted = chainValidator.verifyChain(null, null,
			    true, true);
			if (trusted != true) {
				throw new CAdESException("Status of the signer certificate Sn "
				    + serial.toString(16) + " issued by "
				        + signingCertificate.getIssuerDN() + " is UNKNOWN or REVOKED.",
				            Arrays.asList(
				                new Integer[]	{
				                    CAdESException.ecRevocationCertificateStatusIsRevoked,
				                    CAdESException.ecRevocationCertificateStatusIsUnknown } ) );
			}
		}
		final Collection certChain = chainValidator.getCertificateChain();
		X509CertificateHolder signingCertHolder;
		try {
			signingCertHolder =
				new X509CertificateHolder(signingCertificate.getEncoded());
		} catch (final CertificateEncodingException e) {
			throw new CAdESException(e, CAdESException.ecInternal);
		} catch (final IOException e) {
			throw new CAdESException(e, CAdESException.ecInternal);
		}
		final SigningCertificateAttributeGenerator certGen =
				new SigningCertificateAttributeGenerator(false,
				  signingCertHolder, useSigningCertificateV2 ? 2 : 1);
		final SignatureAttributeGenerator attrGen =
				new SignatureAttributeGenerator(cryptoProviderName,
				    digestAlgorithmOID, tspURL, certChain,
				        signatureType);
		try {
			// The signature attribute generator is supplied only for X_Long_Type_1. Other types
			// get null, so only the signing certificate attribute generator applies.
			signedDataGenerator.addSigner(signingPrivateKey,
			    signingCertificate, signatureAlgorithmOID,
			        digestAlgorithmOID, certGen,
			            signatureType.equals(CAdESType.CAdES_X_Long_Type_1) ? attrGen : null,
			                cryptoProviderName);
		} catch (final Exception e) {
			throw new CAdESException(e, CAdESException.ecInternal);
		}
		JCPLogger.subExit();
	}
	
	/**
	 * Add signer with default parameters - GOST3411 as digest algorithm and GOST3410 as signature algorithm.
	 *
	 * @param signingPrivateKey
	 *                signing private key
	 * @param signingCertificateChain
	 *                signing certificate chain
	 * @param signatureType
	 *                signature type enumerator
	 * @param tspURL
	 *                Time-Stamp Protocol authority URL
	 * @param useSigningCertificateV2 whether to use the SigningCertificateV2 attribute
	 *
	 * @exception CAdESException
	 */
	public void addSigner(final PrivateKey signingPrivateKey, final Collection signingCertificateChain,
			final Integer signatureType, final String tspURL, final boolean useSigningCertificateV2) throws CAdESException 
	{	
		// The defaults are the JCP provider with the GOST3411 digest OID and the GOST3410
		// signature OID, in the parameter order of the full overload.
		addSigner("JCP", "1.2.643.2.2.9", "1.2.643.2.2.19",
				signingPrivateKey, signingCertificateChain, signatureType, tspURL, useSigningCertificateV2);
	}

	/**
	 * Add signer with default parameters - GOST3411 as digest algorithm and GOST3410 as signature algorithm.
	 *
	 * @param signingPrivateKey
	 *                signing private key
	 * @param signingCertificateChain
	 *                signing certificate chain
	 * @param signatureType
	 *                signature type enumerator
	 * @param tspURL
	 *                Time-Stamp Protocol authority URL
	 *
	 * @exception CAdESException
	 */
	public void addSigner(final PrivateKey signingPrivateKey, final Collection signingCertificateChain,
			final Integer signatureType, final String tspURL) throws CAdESException 
	{	
		// This is the same as the overload above, but with useSigningCertificateV2 fixed to false.
		addSigner("JCP", "1.2.643.2.2.9", "1.2.643.2.2.19",
				signingPrivateKey, signingCertificateChain, signatureType, tspURL, false);
	}

	/**
	 * Create <code>CAdESSigner</code> objects from CMS SignerInformation'
	 * objects.
	 *
	 * @exception CAdESException
	 */
	private void decodeSigners() throws CAdESException {
		JCPLogger.subEnter();
		JCPLogger.subTrace("%%% Decode signature... %%%");
		if (signedData == null) {
			throw new CAdESException(CAdESException.ecSignatureSignedDataIsNull);
		}
		signers.clear();
		final SignerInformationStore signerInfoStore = signedData.getSignerInfos();
		final Collection sigPack = signerInfoStore.getSigners();
		if (sigPack.isEmpty()) {
			throw new CAdESException(CAdESException.ecSignatureSignerIsNull);
		}
		for (final Iterator i = sigPack.iterator(); i.hasNext();) {
			final SignerInformation signerInformation = (SignerInformation)i.next();
			// With CAdES_Unknown the signer detects its own type. Any other value forces every
			// signer to be decoded as that type.
			final CAdESSigner cur = signatureType.equals(CAdESType.CAdES_Unknown) ?
					new CAdESSigner(signerInformation) : new CAdESSigner(signerInformation, signatureType);
					// Countersigners are verified at decode time, so a bad countersignature fails
					// construction or sign() rather than verify().
					cur.verifyCountersigners();
					signers.add(cur);
		}
		JCPLogger.subTrace("%%% Signature is decoded %%%");
		JCPLogger.subExit();
	}

	/**
	 * Sign data with the added signers and return the encoded signature.
	 */
	public byte[] sign(final byte[] data) throws CAdESException {
		JCPLogger.subTrace("%%% Sign data... %%%");
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OutputStream signingStream;
		try {
			// The second argument asks for the content to be encapsulated. It is false for
			// detached signatures, so the output then carries no data.
			signingStream =
					signedDataGenerator.open(baos, detached ? false : true);
			signingStream.write(data);
			signingStream.close();
		} catch (final IOException e) {
			throw new CAdESException(e, CAdESException.ecInternal);
		}
		final byte[] result = baos.toByteArray();
		try {
			if (detached) {
				// Detached output lacks the content, so it has to be paired with the signed data
				// again before it can be parsed.
				signedData =
						new CMSSignedData(new CMSProcessableByteArray(data), result);
			} else {
				signedData = new CMSSignedData(result);
			}
			// verify() reads the stores of the new signed data.
			certificates = (CollectionStore)signedData.getCertificates();
			crls = (CollectionStore)signedData.getCRLs();
		} catch (final CMSException e) {
			throw new CAdESException(e, CAdESException.ecInternal);
		}
		// Signers are decoded with this object's signatureType. For objects built empty this is
		// CAdES_Unknown, so the types are auto-detected.
		decodeSigners();
		JCPLogger.trace("%%% Signature completed %%%");
		return result;
	}

	/**
	 * Base method to verify signatures with additional certificates, revocation info,
	 * timestamp tokens and signature context.
	 *
	 * @param certificateBag additional certificates
	 * @param crlBag additional CRLs
	 * @param signatureTimestamp
	 * @param baseTimestamp
	 * @param signatureContext
	 * @throws CAdESException
	 */
	public void verifySignatures(final Collection certificateBag,
			final Collection crlBag, final TimeStampToken signatureTimestamp, final TimeStampToken baseTimestamp,
			final SignatureContext signatureContext) throws CAdESException {
		JCPLogger.subEnter();
		JCPLogger.subTrace("%%% Verify signature... %%%");
		int verified = 0;
		// The certificates embedded in the CMS are combined with the caller's bag.
		Collection certificates = CertificateFinder
				.convertToCertificates(this.certificates.getMatches(null));
		if (certificateBag != null) {
			certificates = Utility.addMissing(certificateBag, certificates);
		}
		Collection crls = CrlFinder
				.convertToCrls(this.crls.getMatches(null));
		// The caller's CRLs are appended after the embedded ones, with no duplicate check.
		if (crlBag != null && crlBag.size() > 0) {
			crls.addAll(crlBag);
		}
		for (final Iterator i = signers.iterator(); i.hasNext();) {
			final CAdESSigner cur = (CAdESSigner)i.next();
			// An empty CRL collection is passed as null. An exception from any signer ends the
			// loop, so "verified" counts only the signers checked before the failure.
			cur.verifyInternal(certificates,
			    (crls != null && crls.size() > 0) ? crls : null,
			        null, true, signatureTimestamp, baseTimestamp, signatureContext);
			verified++;
		}
		JCPLogger.trace("Signature verification finished\n"
		    + "\ttotal: " + signers.size() + " signature(s)" + "\n"
		        + "\tverified: " + verified + " signature(s)");
		JCPLogger.subTrace("%%% Signature is verified %%%");
		JCPLogger.subExit();
	}

	/**
	 * Verify signatures with additional certificates.
	 */
	public void verify(final Collection certificateBag) throws CAdESException {
		verifySignatures(certificateBag, null, null, null, null);
	}

	/**
	 * Verify signatures with additional certificates and CRLs.
	 */
	public void verify(final Collection certificateBag,
	    final Collection crlBag) throws CAdESException
	{
		verifySignatures(certificateBag, crlBag, null, null, null);
	}
}
