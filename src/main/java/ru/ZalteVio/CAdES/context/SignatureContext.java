/*
 * Holds what a verifier needs for one signer and loads it in a fixed order. The caller builds a
 * context with a provider name and the certificates it already knows. Then it either reads the
 * signer's own CAdES-X Long Type 1 attributes with loadOwnValues, or, when needsExternalValues is
 * true, copies them from an enclosing signer's context with loadValuesFrom. The signing
 * certificate reference is read lazily from the signed attributes and cached. The getters return
 * the internal collections themselves, so callers see later loads and their own changes reach this
 * context.
 */
package ru.ZalteVio.CAdES.context;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.esf.CrlOcspRef;
import org.bouncycastle.asn1.esf.RevocationValues;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.ess.OtherSigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.SignerInformation;

import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.tools.AttributeUtility;
import ru.ZalteVio.CAdES.tools.Utility;

/**
 * Context of one signer under verification: the provider, the certificates
 * known to the verifier, the reference to the signing certificate and the
 * complete certificate and revocation references and values of CAdES-X Long
 * Type 1, read from the signer's unsigned attributes or taken from an
 * enclosing signer.
 */
public final class SignatureContext {

	private final String providerName;
	private final SignerInformation signerInfo;
	/** X509Certificate */
	private final Collection certificates = new ArrayList();
	/** OtherCertID: the signer's own reference first, then complete-certificate-references. */
	private final Collection certificateReferences = new ArrayList();
	/** CrlOcspRef, complete-revocation-references. */
	private final Collection revocationReferences = new ArrayList();
	/**
	 * Stays null until a load sets it, and stays null after loadOwnValues when the
	 * revocation-values attribute is absent.
	 */
	private RevocationValues revocationValues = null;
	/**
	 * Cache for getSigningCertificateId; it is set only by a successful parse, so a failed call
	 * leaves it null and the next call parses again.
	 */
	private OtherCertID signingCertificateId = null;

	/**
	 * A null certificates argument leaves the list empty. Otherwise the elements are copied into
	 * this context's own list, so later loads never add to the caller's collection.
	 */
	public SignatureContext(String providerName, SignerInformation signerInfo,
		Collection certificates)
	{
		this.providerName = providerName;
		this.signerInfo = signerInfo;
		if (certificates != null) {
			this.certificates.addAll(certificates);
		}
	}

	public String getProviderName() {
		return providerName;
	}

	/**
	 * Live list: loadValuesFrom and loadOwnValues merge new certificates into it.
	 */
	public Collection getCertificates() {
		return certificates;
	}

	public Collection getCertificateReferences() {
		return certificateReferences;
	}

	public Collection getRevocationReferences() {
		return revocationReferences;
	}

	public RevocationValues getRevocationValues() {
		return revocationValues;
	}

	/**
	 * Returns the signing certificate reference from the signing-certificate,
	 * signing-certificate-v2 or other-signing-certificate signed attribute.
	 */
	public OtherCertID getSigningCertificateId() throws CAdESException {
		if (signingCertificateId != null) {
			return signingCertificateId;
		}
		final AttributeTable signed = signerInfo.getSignedAttributes();
		final ASN1Sequence v2 = (signed == null) ? null : AttributeUtility.getFirstAttributeValue(
			signed, PKCSObjectIdentifiers.id_aa_signingCertificateV2);
		final ASN1Sequence v1 = (signed == null) ? null : AttributeUtility.getFirstAttributeValue(
			signed, PKCSObjectIdentifiers.id_aa_signingCertificate);
		final ASN1Sequence other = (signed == null) ? null : AttributeUtility.getFirstAttributeValue(
			signed, PKCSObjectIdentifiers.id_aa_otherSigCert);
		// Other-signing-certificate together with either ESS attribute is rejected as a conflict.
		// Signing-certificate and signing-certificate-v2 together are accepted, and the v2 branch
		// below wins.
		if (((v2 != null) || (v1 != null)) && (other != null)) {
			throw new CAdESException(CAdESException.ecParserSigningCertificateConflict);
		}
		try {
			if (v2 != null) {
				// Only the first certificate ID is used. An empty array throws
				// ArrayIndexOutOfBoundsException, a RuntimeException, which is reported as a wrong
				// certificate reference.
				final ESSCertIDv2 id = SigningCertificateV2.getInstance(v2).getCerts()[0];
				signingCertificateId = new OtherCertID(id.getHashAlgorithm(),
					id.getCertHash(), id.getIssuerSerial());
			} else if (v1 != null) {
				final ESSCertID id = SigningCertificate.getInstance(v1).getCerts()[0];
				// ESSCertID has no hash-algorithm field because version 1 always hashes with
				// SHA-1, so the SHA-1 identifier is supplied to make an OtherCertID.
				signingCertificateId = new OtherCertID(
					new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1),
					id.getCertHash(), id.getIssuerSerial());
			} else if (other != null) {
				signingCertificateId = OtherSigningCertificate.getInstance(other).getCerts()[0];
			}
		} catch (final RuntimeException e) {
			throw new CAdESException(e, CAdESException.ecParserWrongCertRef);
		}
		// Reached when the signed attributes are absent or none of the three attributes is
		// present.
		if (signingCertificateId == null) {
			throw new CAdESException(CAdESException.ecParserSigningCertificateIsNull);
		}
		return signingCertificateId;
	}

	/**
	 * Whether the signer lacks its own certificate and revocation references
	 * and values, as the signer of a time-stamp token that was not enhanced.
	 */
	public boolean needsExternalValues() {
		final AttributeTable unsigned = signerInfo.getUnsignedAttributes();
		// True when any one of the four attributes is missing. For example, a signer with both
		// reference attributes but no certificate-values returns true.
		return (unsigned == null) ||
			(unsigned.get(PKCSObjectIdentifiers.id_aa_ets_certificateRefs) == null) ||
			(unsigned.get(PKCSObjectIdentifiers.id_aa_ets_revocationRefs) == null) ||
			(unsigned.get(PKCSObjectIdentifiers.id_aa_ets_certValues) == null) ||
			(unsigned.get(PKCSObjectIdentifiers.id_aa_ets_revocationValues) == null);
	}

	/**
	 * Takes the references and values of an enclosing signer.
	 */
	public void loadValuesFrom(SignatureContext outer) throws CAdESException {
		if (outer == null) {
			throw new CAdESException(CAdESException.ecParserIsNull);
		}
		// Certificates are merged into the known ones, while references and revocation values
		// below replace this context's own.
		Utility.addMissing(outer.getCertificates(), certificates);
		certificateReferences.clear();
		certificateReferences.addAll(outer.getCertificateReferences());
		revocationReferences.clear();
		revocationReferences.addAll(outer.getRevocationReferences());
		// The outer context's RevocationValues object is shared, not copied.
		revocationValues = outer.getRevocationValues();
	}

	/**
	 * Reads the references and values from the signer's unsigned attributes.
	 */
	public void loadOwnValues() throws CAdESException {
		final AttributeTable unsigned = signerInfo.getUnsignedAttributes();

		// Clearing comes first so a repeated load does not duplicate entries. If
		// getSigningCertificateId then throws, the list is left empty.
		certificateReferences.clear();
		// The signer's own reference goes first, ahead of the complete-certificate-references
		// entries.
		certificateReferences.add(getSigningCertificateId());
		try {
			// An absent attribute yields an empty sequence, so the loop adds nothing and no error
			// is raised.
			final ASN1Sequence certRefs = values(unsigned, PKCSObjectIdentifiers.id_aa_ets_certificateRefs);
			for (int i = 0; i < certRefs.size(); i++) {
				certificateReferences.add(OtherCertID.getInstance(certRefs.getObjectAt(i)));
			}
		} catch (final RuntimeException e) {
			throw new CAdESException(e, CAdESException.ecParserWrongCertRef);
		}

		revocationReferences.clear();
		try {
			final ASN1Sequence revRefs = values(unsigned, PKCSObjectIdentifiers.id_aa_ets_revocationRefs);
			for (int i = 0; i < revRefs.size(); i++) {
				revocationReferences.add(CrlOcspRef.getInstance(revRefs.getObjectAt(i)));
			}
		} catch (final RuntimeException e) {
			throw new CAdESException(e, CAdESException.ecParserWrongCrlRef);
		}

		try {
			final ASN1Sequence certValues = values(unsigned, PKCSObjectIdentifiers.id_aa_ets_certValues);
			// Each certificate value is re-encoded as DER and parsed into an X509Certificate.
			// Exception is caught so that CertificateException is mapped to a wrong-reference
			// error as well.
			final CertificateFactory factory = CertificateFactory.getInstance("X.509");
			final Collection decoded = new ArrayList();
			for (int i = 0; i < certValues.size(); i++) {
				decoded.add(factory.generateCertificate(new ByteArrayInputStream(
					certValues.getObjectAt(i).getDERObject().getEncoded())));
			}
			// Only certificates not yet known are added to the context's list.
			Utility.addMissing(decoded, certificates);
		} catch (final Exception e) {
			throw new CAdESException(e, CAdESException.ecParserWrongCertRef);
		}

		// Unlike the other three attributes, an absent revocation-values attribute is not
		// defaulted; revocationValues becomes null.
		final ASN1Sequence revValues = AttributeUtility.getFirstAttributeValue(
			unsigned, PKCSObjectIdentifiers.id_aa_ets_revocationValues);
		try {
			revocationValues = (revValues == null) ? null : RevocationValues.getInstance(revValues);
		} catch (final RuntimeException e) {
			throw new CAdESException(e, CAdESException.ecParserWrongOcspRef);
		}
	}

	/** The single value of an unsigned attribute, empty when it is absent. */
	private static ASN1Sequence values(AttributeTable unsigned, ASN1ObjectIdentifier oid)
		throws CAdESException
	{
		final ASN1Sequence value = AttributeUtility.getFirstAttributeValue(unsigned, oid);
		// An empty DERSequence lets callers loop over a missing attribute without a null check.
		return (value == null) ? new DERSequence() : value;
	}
}
