/*
 * Wraps one CMS signer so it can be verified as a CAdES or PKCS7 signature, upgraded to CAdES-X
 * Long Type 1, or given a new countersignature. The constructor fixes the signature type, either
 * given or read from the signer, and rejects types outside CAdESSignature.knownSignatureTypes.
 * verifyInternal builds a fresh SignatureContext and picks the provider from the encryption OID.
 * It then builds and validates the certificate chain in a way chosen by the signature type, checks
 * revocation data against two timestamps, finds the signer certificate, verifies the signature and
 * finally recurses into the countersigners. The countersigners list is filled only by
 * verifyCountersigners, so that call must come before verification for countersigners to be
 * checked. The certificate and timestamp getters return null until a verification has set
 * signatureContext and timestamps.
 */
package ru.ZalteVio.CAdES;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.tsp.TimeStampToken;

import ru.ZalteVio.CAdES.certchain.ChainValidator;
import ru.ZalteVio.CAdES.certificates.CertificateFinder;
import ru.ZalteVio.CAdES.context.SignatureContext;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.tools.AttributeUtility;
import ru.ZalteVio.CAdES.revocation.cert.RevocationDataType;
import ru.ZalteVio.CAdES.revocation2.RevocationChecker;
import ru.ZalteVio.CAdES.revocation2.RevocationPolicy;
import ru.ZalteVio.CAdES.timestamp.TimeStampValidator;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.CAdES.tsattribute.SignatureAttributeGenerator;
import ru.ZalteVio.JCP.tools.JCPLogger;

public class CAdESSigner {

	//--- Fields --------------------------------------------------------------

	private static final boolean chainInvalidTolerated = Utility.getBooleanProperty("ru.zaltevio.notThrowIfChainIsInvalid", false);
	/**
	 * The signer actually verified. enhance and addCountersigner replace it with a new object, so
	 * callers holding the old reference do not see those changes.
	 */
	private SignerInformation signerInfo = null;
	/**
	 * Overwritten in every verifyInternal call from the signer's encryption OID, so the
	 * constructor value lasts only until the first verification.
	 */
	private String provider = "JCP"; // ZalteVio provider by default.
	private Integer signatureType = CAdESType.CAdES_X_Long_Type_1;
	/**
	 * Set only when an extended type other than TSA_SIGNATURE_TIME_STAMP is verified; otherwise it
	 * stays null and both timestamp getters return null.
	 */
	private TimeStampValidator timestamps = null;
	/**
	 * Issuer and serial from the signing-certificate attribute. It is read in verifyInternal for
	 * every type except PKCS7, and used to locate the signer certificate and to build its chain.
	 */
	private OtherCertID signerCertId = null;
	/**
	 * Replaced by the chain built during verification of the extended types; for those types the
	 * signer certificate is searched only in this chain.
	 */
	private Collection chainCertificates = new ArrayList();
	/**
	 * Shared between verifyInternal and verifyRevocation, so revocation checking works on the
	 * chain built just before it.
	 */
	private ChainValidator chainBuilder = null;
	private SignatureContext signatureContext = null;
	/**
	 * CAdESSigner wrappers for the direct countersigners, each holding its own nested list; it is
	 * cleared and refilled by verifyCountersigners.
	 */
	private final Collection countersigners = new ArrayList();

	//--- Public Methods ------------------------------------------------------

	/**
	 * Create a new signer info from existing.
	 *
	 * @param signerInfo Signer information object
	 * @param signatureType Signature type
	 *
	 * @throws CAdESException
	 */
	protected CAdESSigner(SignerInformation signerInfo, Integer signatureType)
		throws CAdESException
	{
		// Uses the JCP provider with no auto-detection. A signatureType outside the known set
		// makes the constructor throw.
		this("JCP", signerInfo, signatureType, false);
	}

	/**
	 * Create a new signer info from existing, using auto-detection of a
	 *  signature type.
	 *
	 * @param signerInfo Signer information object
	 *
	 * @throws CAdESException
	 */
	CAdESSigner(SignerInformation signerInfo) throws CAdESException {
		// The signature type is detected from the signer itself, so a signer of unrecognised type
		// cannot be wrapped.
		this("JCP", signerInfo, null, true);
	}

	/**
	 * Create a new signer info from existing, enable to use auto-detection of a
	 *  signature type.
	 *
	 * @param provider Root cryptographic provider name
	 * @param signerInfo Signer information object
	 * @param signatureType Signature type
	 *
	 * @throws CAdESException
	 */
	private CAdESSigner(
		String provider,
		SignerInformation signerInfo,
		Integer signatureType,
		boolean autodetect
	)
		throws CAdESException
	{
		JCPLogger.subEnter();
		JCPLogger.subTrace("Signer provider: " + provider +
			", signature type: " + CAdESType.getSignatureTypeName(signatureType) +
			", using auto-detect: " + autodetect);

		this.provider = provider;
		this.signerInfo = signerInfo;

		// With auto-detect, the type is read from the signer info and the signatureType argument
		// is ignored. Either way, the result must be one of
		// CAdESSignature.knownSignatureTypes, or construction fails.
		this.signatureType = autodetect
			? CAdESType.getCAdESSignatureType(signerInfo)
			: signatureType;

		if (!CAdESSignature.knownSignatureTypes.contains(this.signatureType)) {
			throw new CAdESException("Unsupported signature type " +
				CAdESType.getSignatureTypeName(this.signatureType) +
				" for verification.", CAdESException.ecSignatureUnsupported);
		}

		JCPLogger.subExit();
	}

	/**
	 * Get a signer information object.
	 *
	 * @return Signer information
	 *
	 * @see SignerInformation
	 */
	public SignerInformation getSignerInfo() {
		return signerInfo;
	} // getSignerInfo

	/**
	 * Null before verification and for any type whose verification path never creates the
	 * TimeStampValidator.
	 */
	public TimeStampToken getSignatureTimestampToken() {
		if (timestamps == null) {
			return null;
		}

		return timestamps.getSignatureTimeStamp();
	} // getSignatureTimestampToken

	public TimeStampToken getCAdESCTimestampToken() {
		if (timestamps == null) {
			return null;
		}

		return timestamps.getCadesCTimeStamp();
	} // getCAdESCTimestampToken

	/**
	 * Returns a new array copied from the context's certificate collection, or null if no
	 * verification has run yet.
	 */
	public X509Certificate[] getCAdESCertificates() {
		final Collection certificates =
			(signatureContext == null) ? null : signatureContext.getCertificates();

		if (certificates == null) {
			return null;
		}

		return (X509Certificate[]) certificates.toArray(
			new X509Certificate[certificates.size()]);
	} // getCAdESCertificates

	/**
	 * PKCS7 signers are matched by their CMS SignerId, while all other types use the
	 * signing-certificate attribute read during verification. A lookup failure is turned into
	 * null, so callers never see the CAdESException.
	 */
	public X509Certificate getSignerCertificate() {
		if (signatureContext == null) {
			return null;
		}
		
		try {
			if (signatureType.equals(CAdESType.PKCS7)) {
				return new CertificateFinder(signatureContext.getCertificates()).
					findBySignerId(signerInfo.getSID());
			}

			return new CertificateFinder(signatureContext.getCertificates()).
				findByIssuerSerial(signerCertId.getIssuerSerial());

		} catch (final CAdESException e) {
			return null;
		}
	} // getSignerCertificate

	public Integer getSignatureType() {
		return signatureType;
	} // getSignatureType

	/**
	 * A snapshot array that is empty until verifyCountersigners has run; changing it does not
	 * affect the internal list.
	 */
	public CAdESSigner[] getCAdESCountersignerInfos() {
		return (CAdESSigner[]) countersigners.toArray(
			new CAdESSigner[countersigners.size()]);
	} // getCAdESCountersignerInfos

	/**
	 * Allowed only when the current type is not CAdES_X_Long_Type_1 and the target is exactly
	 * CAdES_X_Long_Type_1. For example, a CAdES_BES signer with target X_Long_Type_1 passes, while
	 * an X_Long_Type_1 signer fails the first check whatever target is given. The signatureType
	 * field is not updated afterwards.
	 */
	public void enhance(
		String cryptoProviderName,
		String digestAlgorithmOID,
		Collection chainCertificates,
		String tspURL,
		Integer signatureType
	)
		throws CAdESException
	{
		JCPLogger.subEnter();
		if (this.signatureType.equals(CAdESType.CAdES_X_Long_Type_1)) {
			throw new CAdESException("The signature has type CAdES_X_LONG_TYPE_1" +
				" therefore it not need to be enhanced.", CAdESException.ecUnknown);
		}else if (!signatureType.equals(CAdESType.CAdES_X_Long_Type_1)) {
			throw new CAdESException("The signature must be enhanced up to" +
				" the type CAdES_X_LONG_TYPE_1 only.", CAdESException.ecSignatureUnsupported);
		}

		// The generator receives the existing signature value under the key encryptedDigest.
		final Map parameters = new HashMap();
		parameters.put("encryptedDigest", signerInfo.getSignature());

		// The collection must be non-empty and its first element must be the signer's
		// X509Certificate, because it becomes the starting point of the chain.
		final X509Certificate signerCert = (X509Certificate) chainCertificates.iterator().next();
		IssuerSerial issuerSerial = null;

		// Both encoding failures are wrapped as ecInternal, so callers only ever have to handle
		// CAdESException.
		try {
			issuerSerial = Utility.getIssuerSerial(signerCert);
		} catch (final CertificateEncodingException e) {
			throw new CAdESException(e, CAdESException.ecInternal);
		} catch (final IOException e) {
			throw new CAdESException(e, CAdESException.ecInternal);
		}

		final ChainValidator chainVerifier =
			new ChainValidator(cryptoProviderName);
		// The caller's collection is replaced by the ordered chain the validator built, and that
		// chain is what the attribute generator receives.
		chainVerifier.buildChain(issuerSerial, chainCertificates, true);
		chainCertificates = chainVerifier.getCertificateChain();

		final CMSAttributeTableGenerator generator =
			new SignatureAttributeGenerator(cryptoProviderName,
				digestAlgorithmOID, tspURL, chainCertificates, signatureType);

		final AttributeTable unsignedAttributes =
			generator.getAttributes(parameters);

		// The whole unsigned attribute table is swapped in a new SignerInformation, while the
		// signed attributes and the signature stay unchanged.
		signerInfo = SignerInformation.replaceUnsignedAttributes(
			signerInfo, unsignedAttributes);

		JCPLogger.subExit();
	} // enhance

	/**
     * Add a new counterasigner to the signer info.
     *
     * @param countersigner SignerInformation of a new counterasigner.
     *
     * @throws CAdESException
     */
	public void addCountersigner(SignerInformation countersigner)
		throws CAdESException
	{
		JCPLogger.subEnter();

		/** Check. */
		final AttributeTable signedAttributes =
			countersigner.getSignedAttributes();
		// Checked before anything is modified, so a rejected countersigner leaves signerInfo
		// exactly as it was.
		if ((signedAttributes != null) &&
			AttributeUtility.getAttribute(signedAttributes,
			PKCSObjectIdentifiers.pkcs_9_at_contentType) != null)
		{
			throw new CAdESException("For counter signatures the " +
				"signedAttributes field must not contain a content-type" +
				" attribute.",
				CAdESException.ecSignerWrongCountersignature);
		}

		AttributeTable existing =
			signerInfo.getUnsignedAttributes();

		/** Convert into Hashtable. */
		Hashtable attributeMap = null;
		// With no unsigned attributes, an empty table is created so the counter-signature lookup
		// below simply finds nothing.
		if (existing == null) {
			/** Create a new AttributeTable */
			attributeMap = new Hashtable();
			existing = new AttributeTable(attributeMap);
		} else {
			/** Modify existing AttributeTable. */
			attributeMap = existing.toHashtable();
		}

		/** Add a new counterasigner. */
		final Attribute attribute = AttributeUtility.getAttribute(existing,
			PKCSObjectIdentifiers.pkcs_9_at_counterSignature);
		ASN1Set components = null;
		// An Attribute encodes as a sequence of type and value set, so element 1 is the set of
		// earlier countersignatures. It stays null when there are none, and appendCounterSignature
		// then starts from nothing.
		if (attribute != null) {
			final ASN1Sequence sequence =
				(ASN1Sequence) attribute.toASN1Object().getDERObject();
			components = (ASN1Set) sequence.getObjectAt(1);
		}
		final Attribute attr = new Attribute(
			new DERSequence(AttributeUtility.appendCounterSignature(components, countersigner)));
		// Putting under the same OID replaces the old counter-signature attribute instead of
		// adding a second one, while every other unsigned attribute is kept.
		attributeMap.put(PKCSObjectIdentifiers.pkcs_9_at_counterSignature, attr);

		existing = new AttributeTable(attributeMap);

		// The countersignature is attached only to this signer's unsigned attributes; the
		// countersigners list is not touched and needs a new verifyCountersigners call.
		signerInfo = SignerInformation.replaceUnsignedAttributes(
			signerInfo,
			existing);

		JCPLogger.subExit();
	} // addCountersigner

	//--- Protected Methods ---------------------------------------------------

	/*
	 * Collect all countersigners of the signature recursively.
	 */
	final void verifyCountersigners() throws CAdESException {
		JCPLogger.subEnter();

		// PKCS7 returns early and leaves the existing list as it is.
		if (signatureType.equals(CAdESType.PKCS7)) {
			/** Countersignature is not supported by PKCS7. */
			JCPLogger.subExit();
			return;
		}

		// Clearing first means repeated calls rebuild the list instead of appending duplicates.
		countersigners.clear();

		/** Find and initialize all countersigners of the signature. */
		final SignerInformationStore store =
			signerInfo.getCounterSignatures();
		if ((store != null) && (store.size() > 0)) {
			final Collection signers = store.getSigners();
			final Iterator iterator_sign = signers.iterator();
			JCPLogger.subTrace("Found countersignatures: " + signers.size());
			while (iterator_sign.hasNext()) {
				final SignerInformation signer =
					(SignerInformation) iterator_sign.next();

				// Each countersigner is wrapped with auto-detection, so one of unknown type throws
				// and stops collection midway.
				final CAdESSigner sigInfo = new CAdESSigner(signer);

				// Nested countersignatures are collected recursively, so each wrapper builds its
				// own subtree before it is added here.
				if (signer.isCounterSignature()) {
					sigInfo.verifyCountersigners();
				}

				countersigners.add(sigInfo);
			}
		}

		JCPLogger.subExit();
	} // verifyCountersigners

	/** Internal signature verification. */
	protected final void verifyInternal(
		Collection CACertificates,
		Collection crlValuesList,
		Integer signatureType,
		boolean verifyAllCountersigners,
		TimeStampToken contentTS,
		TimeStampToken signatureTS,
		SignatureContext previousSignatureContext
	)
		throws CAdESException
    {
		JCPLogger.subEnter();
		JCPLogger.subTrace("%%% Verify a signer... %%%");

		/** Init. */
		X509Certificate signerCert = null;

		// A null argument means this signer's own type. A non-null value overrides it here and is
		// also forced onto all countersigners below.
		final Integer actSignatureType =
			(signatureType == null) ? this.signatureType : signatureType;
		JCPLogger.trace("*** Signer signature type: " + CAdESType.
			getSignatureTypeName(actSignatureType) + " ***");

		/** Initialize the signature context. */
		this.signatureContext = new SignatureContext(
			provider, signerInfo, CACertificates);

		/** Ensure the signer provider configuration. */
		JCPLogger.subEnter();
		// Exactly the two listed encryption OIDs select JCP and any other selects BC. The result
		// is then used for the timestamps, the revocation checks and the final signature check.
		String signerCipher = signerInfo.getEncryptionAlgOID();
		provider =
			(signerCipher.equalsIgnoreCase("1.2.643.2.2.19") ||
			signerCipher.equalsIgnoreCase("1.2.643.2.2.98")) ?
			"JCP" : "BC";

		JCPLogger.trace("Current signature cryptographic provider: " + provider);
		JCPLogger.subExit();

		// For non-PKCS7 types, the CMS SignerId is compared with the signing-certificate
		// attribute. A missing SID or a mismatch is only logged and never fails verification.
		if (!actSignatureType.equals(CAdESType.PKCS7)) {
			/** Get a signature certificate id. */
			signerCertId = signatureContext.getSigningCertificateId();

			/** Get a signer certificate id. */
			final SignerId signerId = signerInfo.getSID();

			JCPLogger.subEnter();
			final X500Principal issuer = signerId.getIssuer();
			final BigInteger serial = signerId.getSerialNumber();

			/** CMS SignerId verification */
			if ((issuer == null) || (serial == null)) {
				JCPLogger.trace("ATTENTION! The SID of the signing certificate is not found.");
			} else if (signerCertId.getIssuerSerial() != null) {
				try {
					X509Principal x500Issuer =
						new X509Principal(issuer.getEncoded());
					// The issuer is compared through Utility.matchesIssuer and the serial by
					// BigInteger equality; an IOException while re-encoding the issuer is only
					// logged.
					if (!Utility.matchesIssuer(x500Issuer, signerCertId.getIssuerSerial()) ||
					    (!serial.equals(signerCertId.getIssuerSerial().getSerial().getValue()))) {
						JCPLogger.trace("ATTENTION! The SID of the signing certificate " +
							"doesn't equal the certificate ID into the signing-certificate(V2) attribute.");
					}
				} catch (final IOException e) {
					JCPLogger.error(e);
				}
			}

			JCPLogger.subExit();
		}

		CertificateFinder cFinder = null;

		// Every type except CAdES_BES, TSA_CADESC_TIME_STAMP and PKCS7 takes this branch, which
		// relies on certificate and revocation values and on timestamps.
		if (!Arrays.asList(new Integer[] {
			CAdESType.CAdES_BES,
			CAdESType.TSA_CADESC_TIME_STAMP,
			CAdESType.PKCS7 }).contains(actSignatureType))
		{
			// Values come from the previous signature's context when this context says it needs
			// external ones, otherwise from this signer's own attributes.
			if (this.signatureContext.needsExternalValues()) {
				this.signatureContext.loadValuesFrom(previousSignatureContext);
			}
			else {
				this.signatureContext.loadOwnValues();
			}

			/** Create a certificate chain builder. */
			chainBuilder = new ChainValidator(signatureContext);

			// Here the signer is a signature-timestamp's signer. Its chain is checked at the
			// generation time of contentTS, which must therefore be non-null, with CA dates,
			// statuses and PKUP and no revocation policy.
			if (actSignatureType.equals(CAdESType.TSA_SIGNATURE_TIME_STAMP)) {
				JCPLogger.subTrace("%%% Build signature-time-stamp certificate chain (generation time: " +
					contentTS.getTimeStampInfo().getGenTime() + ")... %%%");

				/** Set a signature-timestamp generation date as validation time. */
				chainBuilder.setValidationDate(contentTS.getTimeStampInfo().getGenTime());

				/** Build a chain. */
				chainBuilder.buildChain(
					signerCertId.getIssuerSerial(),
					signatureContext.getCertificates(),
					false);
				chainCertificates = chainBuilder.getCertificateChain();

				JCPLogger.subTrace("%%% Signature-time-stamp certificate chain is built. Verify dates, statuses and PKUP of the " +
					"signature-time-stamp certificate chain (generation time: " +
					contentTS.getTimeStampInfo().getGenTime() + ")... %%%");

				/** Do Path Validation. */
				chainBuilder.validate(
					Arrays.asList(new RevocationDataType[] {
						RevocationDataType.caDates, RevocationDataType.caStatus, RevocationDataType.caPKUP }),
						(RevocationPolicy) null);

				JCPLogger.subTrace("%%% Dates, statuses and PKUP of the " +
					"signature-time-stamp certificate chain are verified %%%");
			}
			else {
				// For an ordinary extended signature, its own timestamps are decoded and verified
				// first. Their CAdES-C timestamp time then becomes the validation date for the
				// signer chain, checked with the RP_SIGNER policy.
				JCPLogger.subTrace("%%% Decode and verify signature timestamps... %%%");

				/** Extract and verify the signature timestamps. */
				timestamps = new TimeStampValidator(provider,
					signerInfo, signatureContext);
				timestamps.verifyTimeStamps(signatureContext.getCertificates(), crlValuesList);

				final TimeStampToken cadesCTimeStamp =
					timestamps.getCadesCTimeStamp();

				JCPLogger.subTrace("%%% Signature timestamps are decoded and verified. Build the signer certificate " +
					"chain (cades-C-time-stamp generation time: " + cadesCTimeStamp.getTimeStampInfo().getGenTime() + ")... %%%");

				/** Set a cades-c-timestamp generation date as validation time. */
				chainBuilder.setValidationDate(cadesCTimeStamp.getTimeStampInfo().getGenTime());

				/** Build a chain. */
				chainBuilder.buildChain(
					signerCertId.getIssuerSerial(),
					signatureContext.getCertificates(),
					false);
				chainCertificates = chainBuilder.getCertificateChain();

				JCPLogger.subTrace("%%% Signer certificate chain is built. Verify dates and statuses of the " +
					"signer certificate chain (cades-C-time-stamp generation time: " +
					cadesCTimeStamp.getTimeStampInfo().getGenTime() + ")... %%%");

				/** Do Path Validation. */
				chainBuilder.validate(
					Arrays.asList(new RevocationDataType[] {
						RevocationDataType.caDates, RevocationDataType.caStatus }),
						RevocationPolicy.RP_SIGNER);

				JCPLogger.subTrace("%%% Dates and statuses of the " +
					"signer certificate chain are verified %%%");
			}

			// When a caller passes both tokens, as in nested verification, they are used;
			// otherwise this signer's own signature and CAdES-C timestamps are checked.
			if ((contentTS != null) && (signatureTS != null)) {
				JCPLogger.subTrace("%%% Verify revocation values " +
					"(using dates: " + contentTS.getTimeStampInfo().getGenTime() +
					" and " + signatureTS.getTimeStampInfo().getGenTime() +
					")... %%%");
				verifyRevocation(contentTS, signatureTS);
			} else {
				JCPLogger.subTrace("%%% Verify revocation values " +
					"(using dates: " + this.timestamps.getSignatureTimeStamp().getTimeStampInfo().getGenTime() +
					" and " + this.timestamps.getCadesCTimeStamp().getTimeStampInfo().getGenTime() +
					")... %%%");
				verifyRevocation(this.timestamps.getSignatureTimeStamp(), this.timestamps.getCadesCTimeStamp());
			}

			JCPLogger.subTrace("%%% Revocation values are verified. Looking for signer certificate %%%");

			/** Search for a signer cert. */
			cFinder = new CertificateFinder(chainCertificates);
			// The signer certificate is searched only within the chain just built, not among all
			// certificates in the context.
			signerCert = cFinder.findByIssuerSerial(signerCertId.getIssuerSerial());
		} else {
			/** Search for a signer cert. */
			if (actSignatureType.equals(CAdESType.PKCS7)) {
				// PKCS7 has no signing-certificate attribute read in this path, so the certificate
				// is located through the CMS SignerId and its chain is built from that
				// certificate.
				cFinder = new CertificateFinder(signatureContext.getCertificates());

				/** Retrieve the certificate via CMS signerid value. */
				signerCert = cFinder.findBySignerId(signerInfo.getSID());

				/** Build the signer certificate chain. */
				IssuerSerial issuerSerial = null;
				try {
					issuerSerial = Utility.getIssuerSerial(signerCert);
				} catch (final CertificateEncodingException e) {
					throw new CAdESException(e, CAdESException.ecInternal);
				} catch (final IOException e) {
					throw new CAdESException(e, CAdESException.ecInternal);
				}

				/** Create a builder. */
				chainBuilder = new ChainValidator(signatureContext);

				// A failed chain build is rethrown unless the tolerance property is set, in which
				// case verification continues with whatever chain the builder holds.
				try {
					chainBuilder.buildChain(issuerSerial, signatureContext.getCertificates(), true);
				} catch (final CAdESException e) {
					JCPLogger.trace("Building of the signer certificate chain failed (PKCS7).");
					if (!chainInvalidTolerated) {
						throw e;
					} else {
						JCPLogger.trace("ATTENTION! Exception about invalid certificate " +
							"chain is disabled (PKCS7).");
					}
				}
			} else if ((actSignatureType.equals(CAdESType.CAdES_BES)) ||
				(actSignatureType.equals(CAdESType.TSA_CADESC_TIME_STAMP)))
			{
			    // CAdES_BES and CAdES-C timestamp signers locate the certificate through the
			    // signing-certificate attribute. The build flag is true only for CAdES_BES, and at
			    // this point only CA dates are validated.
			    cFinder = new CertificateFinder(signatureContext.getCertificates());
			    signerCert = cFinder.findByIssuerSerial(signerCertId.getIssuerSerial());

			    chainBuilder = new ChainValidator(signatureContext);
				chainBuilder.buildChain(signerCertId.getIssuerSerial(), signatureContext.getCertificates(),
					actSignatureType.equals(CAdESType.CAdES_BES));
				chainBuilder.validate(
					Arrays.asList(new RevocationDataType[] { RevocationDataType.caDates }),
					(RevocationPolicy) null);

				// A CAdES-C timestamp's signer chain additionally gets a PKUP check at the
				// generation time of contentTS.
				if (actSignatureType.equals(CAdESType.TSA_CADESC_TIME_STAMP)) {
					chainBuilder.validateAt(contentTS.getTimeStampInfo().getGenTime(),
						Arrays.asList(new RevocationDataType[] { RevocationDataType.caPKUP }), null);
				}
			}

			// CAdES_BES and PKCS7 also get verifyChain against the supplied CRL values; its last
			// argument is true exactly when crlValuesList is null.
			if ((actSignatureType.equals(CAdESType.CAdES_BES)) ||
				(actSignatureType.equals(CAdESType.PKCS7)))
			{
				final boolean chainVerify = chainBuilder.verifyChain(crlValuesList,
					null, true, (crlValuesList == null));

				if (chainVerify) {
					JCPLogger.trace("Signer certificate chain is valid.");
				} else {
					JCPLogger.trace("Signer certificate chain is invalid.");
					if (!chainInvalidTolerated) {
						throw new CAdESException(CAdESException.ecWrongCertificateChain);
					} else {
						JCPLogger.trace("ATTENTION! Exception about invalid certificate " +
							"chain is disabled.");
					}
				}
			}
		}

		// Every path meets here, and a signature cannot be checked without a located certificate.
		if (signerCert == null) {
			throw new CAdESException("The signer certificate to verify the signature " +
				"is not found.", CAdESException.ecSignerCertificateIsNull);
		}
		boolean signatureVerified = false;
		// Any exception from the check, such as an unavailable provider or an unusable key, is
		// reported with the same code as a plain false result.
		try {
          	signatureVerified = signerInfo.verify(signerCert.getPublicKey(), provider);
		} catch (final Exception e) {
			throw new CAdESException(e, CAdESException.ecSignatureInvalid);
		}

		if (!signatureVerified) {
			throw new CAdESException("The signature " +
				CAdESType.getSignatureTypeName(actSignatureType) +
				" is invalid.", CAdESException.ecSignatureInvalid);
		}

		JCPLogger.trace("Signature " +
			CAdESType.getSignatureTypeName(actSignatureType) +
			" is verified by the certificate" +
			"\n\tserial number: " + signerCert.getSerialNumber().toString(16) +
			"\n\tsubject: " + signerCert.getSubjectDN());

		/** Verify the countersigners recursively. */
		if (!actSignatureType.equals(CAdESType.PKCS7) && verifyAllCountersigners) {
			JCPLogger.subTrace("Verify counter-signers (total: " + countersigners.size() + ")...");

			final Iterator iterator_sign = countersigners.iterator();
			while (iterator_sign.hasNext()) {
				final CAdESSigner sigInfo = (CAdESSigner) iterator_sign.next();

				sigInfo.verifyInternal(CACertificates,
					crlValuesList,
					((signatureType != null) ?
						signatureType : sigInfo.getSignatureType()),
					(sigInfo.getCAdESCountersignerInfos().length != 0),
					contentTS, signatureTS, null);
			}

			JCPLogger.subTrace("Counter-signers are verified.");
		}

		JCPLogger.subTrace("%%% Signer is verified %%%");

		JCPLogger.subExit();
	} // verifyInternal

	/**
	 * Public entry point that passes no timestamp tokens and no previous context, so extended
	 * types fall back to their own timestamps. Calling verifyCountersigners first is needed for
	 * countersigners to be checked at all.
	 */
	public void verify(Collection CACertificates, Collection crlValuesList, Integer signatureType, boolean verifyAllCountersigners)
		throws CAdESException
	{
		verifyInternal(CACertificates,
				crlValuesList,
				signatureType,
				verifyAllCountersigners,
				null, null, null);
	} // verify

	//--- Private Methods -----------------------------------------------------

	private void verifyRevocation(TimeStampToken contentTS, TimeStampToken signatureTS)
		throws CAdESException
	{
		JCPLogger.subEnter();

		// The checker gets the current provider, context and chain builder, so it must run after
		// verifyInternal has built the chain.
		final RevocationChecker checks =
			new RevocationChecker(provider, signatureContext, chainBuilder);

		checks.verifyTimeStamps(contentTS, signatureTS);

		JCPLogger.subExit();
	} // verifyRevocation

	//--- End About Verification ----------------------------------------------
}
