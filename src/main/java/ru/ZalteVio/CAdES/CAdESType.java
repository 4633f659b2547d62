package ru.ZalteVio.CAdES;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.SignerInformation;

/**
 * Types of signatures and time-stamp signers known to the library.
 */
public final class CAdESType {

	/**
	 * Unknown type: the type of each signer is detected from its attributes.
	 */
	public static final Integer CAdES_Unknown = 0;

	/**
	 * CAdES-BES.
	 */
	public static final Integer CAdES_BES = 1;

	/**
	 * CAdES-X Long Type 1.
	 */
	public static final Integer CAdES_X_Long_Type_1 = 2;

	/**
	 * PKCS7 signature without a signing-certificate attribute.
	 */
	public static final Integer PKCS7 = 3;

	/**
	 * Signer of a signature-time-stamp token (internal).
	 */
	public static final Integer TSA_SIGNATURE_TIME_STAMP = 4;

	/**
	 * Signer of a CAdES-C-time-stamp token (internal).
	 */
	public static final Integer TSA_CADESC_TIME_STAMP = 5;

	private static final Map names = new HashMap();
	static {
		names.put(CAdES_Unknown, "Unknown signature type");
		names.put(CAdES_BES, "CAdES-BES");
		names.put(CAdES_X_Long_Type_1, "CAdES-X Long Type 1");
		names.put(PKCS7, "PKCS7");
		names.put(TSA_SIGNATURE_TIME_STAMP, "Signature timestamp (internal)");
		names.put(TSA_CADESC_TIME_STAMP, "CAdES-C timestamp (internal)");
	}

	/**
	 * Unsigned attributes of CAdES-X Long Type 1.
	 */
	private static final ASN1ObjectIdentifier[] xLongType1Attributes = {
		PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
		PKCSObjectIdentifiers.id_aa_ets_certificateRefs,
		PKCSObjectIdentifiers.id_aa_ets_revocationRefs,
		PKCSObjectIdentifiers.id_aa_ets_certValues,
		PKCSObjectIdentifiers.id_aa_ets_revocationValues,
		PKCSObjectIdentifiers.id_aa_ets_escTimeStamp };

	private CAdESType() {
	}

	/**
	 * Returns the name of the signature type, or <code>null</code> for
	 * <code>null</code> or an unknown value.
	 */
	public static String getSignatureTypeName(Integer type) {
		// Returns null for a value not put into the map above.
		return (String) names.get(type);
	}

	/**
	 * Detects the type of a signer from its attributes: PKCS7 without a
	 * signing-certificate attribute, CAdES-BES without any attribute of
	 * CAdES-X Long Type 1, CAdES-X Long Type 1 with all of them, a signer of an
	 * enhanced signature-time-stamp with the references and values only, and
	 * CAdES_Unknown otherwise.
	 *
	 * @param signerInfo signer information
	 * @return the signature type
	 */
	public static Integer getCAdESSignatureType(SignerInformation signerInfo) {
		final AttributeTable signed = signerInfo.getSignedAttributes();
		// The signer counts as PKCS7 when it has no signed attributes or when none of the three
		// signing-certificate attributes is present.
		if ((signed == null) ||
			((signed.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2) == null) &&
			(signed.get(PKCSObjectIdentifiers.id_aa_signingCertificate) == null) &&
			(signed.get(PKCSObjectIdentifiers.id_aa_otherSigCert) == null)))
		{
			return PKCS7;
		}

		final AttributeTable unsigned = signerInfo.getUnsignedAttributes();
		if (unsigned == null) {
			return CAdES_BES;
		}

		// Each present[i] matches xLongType1Attributes[i], and the time-stamp test below reads
		// index 0 (signature time-stamp) and index 5 (escTimeStamp), so reordering that array
		// changes the result.
		final boolean[] present = new boolean[xLongType1Attributes.length];
		int count = 0;
		for (int i = 0; i < xLongType1Attributes.length; i++) {
			present[i] = unsigned.get(xLongType1Attributes[i]) != null;
			count += present[i] ? 1 : 0;
		}

		// Unsigned attributes outside the X-Long list do not affect the type, so such a signer is
		// still CAdES-BES.
		if (count == 0) {
			return CAdES_BES;
		}
		if (count == xLongType1Attributes.length) {
			return CAdES_X_Long_Type_1;
		}
		// References and values without time-stamps: an enhanced time-stamp token signer.
		if ((count == 4) && !present[0] && !present[5]) {
			// Four of six attributes, e.g. certificate refs, revocation refs, cert values and
			// revocation values with neither time-stamp, means a time-stamp token signer.
			return TSA_SIGNATURE_TIME_STAMP;
		}
		// Any other partial set ends here: for example, only the signature time-stamp (count 1) or
		// five of six. This method never returns TSA_CADESC_TIME_STAMP.
		return CAdES_Unknown;
	}
}
