package ru.ZalteVio.CAdES.exception;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Generated exceptions in the CAdES SDK.
 *
 * Contains codes and text of errors.
 */
public class CAdESException extends Exception {

	/**
	 * Other application error.
	 */
	public static final Integer ecInternal = -2;

	/**
	 * Unknown error.
	 */
	public static final Integer ecUnknown = -1;

	/**
	 * Successful operation.
	 */
	public static final Integer ecSuccess = 0;

	/**
	 * Wrong certificate chain.
	 */
	public static final Integer ecWrongCertificateChain = 1;

	/**
	 * Certificate chain is null.
	 */
	public static final Integer ecCertificateChainIsNull = 2;

	/**
	 * Signed data is null.
	 */
	public static final Integer ecSignatureSignedDataIsNull = 3;

	/**
	 * Unsupported signature type.
	 */
	public static final Integer ecSignatureUnsupported = 4;

	/**
	 * Signer is null.
	 */
	public static final Integer ecSignatureSignerIsNull = 5;

	/**
	 * Wrong attribute count.
	 */
	public static final Integer ecSignatureWrongAttributeCount = 6;

	/**
	 * Private key usage period is expired or not yet valid.
	 */
	public static final Integer ecSignaturePrivateKeyUsagePeriodExpiredOrNotYetValid = 7;

	/**
	 * Signature is invalid (broken).
	 */
	public static final Integer ecSignatureInvalid = 8;

	/**
	 * Wrong countersignature format.
	 */
	public static final Integer ecSignerWrongCountersignature = 9;

	/**
	 * Signer certificate is null.
	 */
	public static final Integer ecSignerCertificateIsNull = 10;

	/**
	 * Wrong certificate reference of signature.
	 */
	public static final Integer ecFinderWrongCertRef = 11;

	/**
	 * Certificate list for finding special certificate is null.
	 */
	public static final Integer ecFinderListIsNull = 12;

	/**
	 * Certificate is not found in the certificate list.
	 */
	public static final Integer ecFinderCertificateIsNull = 13;

	/**
	 * Wrong OCSP evidence reference of signature.
	 */
	public static final Integer ecFinderWrongOcspRef = 14;

	/**
	 * Wrong CRL evidence reference of signature.
	 */
	public static final Integer ecFinderWrongCrlRef = 15;

	/**
	 * Evidence is null.
	 */
	public static final Integer ecRevocationIsNull = 16;

	/**
	 * Certificate is revoked.
	 */
	public static final Integer ecRevocationCertificateStatusIsRevoked = 18;

	/**
	 * Certificate status is unknown.
	 */
	public static final Integer ecRevocationCertificateStatusIsUnknown = 19;

	/**
	 * Wrong certificate constraints.
	 */
	public static final Integer ecRevocationWrongCertificateConstraints = 21;

	/**
	 * Wrong certificate reference from evidences.
	 */
	public static final Integer ecRevocationWrongCertRef = 22;

	/**
	 * Wrong OCSP evidence response period.
	 */
	public static final Integer ecRevocationWrongOcspResponsePeriod = 23;

	/**
	 * Wrong certificate reference while decoding.
	 */
	public static final Integer ecParserWrongCertRef = 24;

	/**
	 * Wrong OCSP evidence reference while decoding.
	 */
	public static final Integer ecParserWrongOcspRef = 25;

	/**
	 * Wrong CRL evidence reference while decoding.
	 */
	public static final Integer ecParserWrongCrlRef = 26;

	/**
	 * Conflict between signing-certificateV2 and other-certificate attributes.
	 */
	public static final Integer ecParserSigningCertificateConflict = 27;

	/**
	 * Signer certificate of signature is null while decoding (signing-certificateV2 or other-certificate are absent).
	 */
	public static final Integer ecParserSigningCertificateIsNull = 28;

	/**
	 * Signature is not decoded.
	 */
	public static final Integer ecParserIsNull = 29;

	/**
	 * Remote service call failure.
	 */
	public static final Integer ecOnlineCallFailed = 30;

	/**
	 * Root certificate is not found neither into certificate chain nor into trusted certificates.
	 */
	public static final Integer ecBuilderRootIsAbsent = 31;

	/**
	 * Root certificate is into certificate chain but is absent into trusted certificates.
	 */
	public static final Integer ecBuilderRootIsUntrusted = 32;

	/**
	 * PKIX failure: invalid certificate parameters.
	 */
	public static final Integer ecBuilderPKIXInvalidChain = 33;

	/**
	 * Signature timestamp is invalid.
	 */
	public static final Integer ecTimestampInvalid = 34;

	/**
	 * Signature timestamp has wrong imprint (digest).
	 */
	public static final Integer ecTimestampWrongImprint = 35;

	/**
	 * Holds the codes in the order given; the first one is what getErrorCode reports. Every
	 * constructor adds to it, so only the list constructor can leave it empty, when passed an
	 * empty list.
	 */
	private final Vector errorCodes = new Vector(0);

	/**
	 * Maps each code constant to its fixed text. It is filled once in the static block and only
	 * read afterwards. There are no entries for 17 and 20, so lookups for those values return
	 * null.
	 */
	private static final Map messages = new HashMap();

	static {
		messages.put(ecInternal, "Other application error");
		messages.put(ecUnknown, "Unknown error");
		messages.put(ecSuccess, "Successful operation");
		messages.put(ecWrongCertificateChain, "Wrong certificate chain");
		messages.put(ecCertificateChainIsNull, "Certificate chain is null");
		messages.put(ecSignatureSignedDataIsNull, "Signed data is null");
		messages.put(ecSignatureUnsupported, "Unsupported signature type");
		messages.put(ecSignatureSignerIsNull, "Signer is null");
		messages.put(ecSignatureWrongAttributeCount, "Wrong attribute count");
		messages.put(ecSignaturePrivateKeyUsagePeriodExpiredOrNotYetValid, "Private key usage period is expired or not yet valid");
		messages.put(ecSignatureInvalid, "Signature is invalid (broken)");
		messages.put(ecSignerWrongCountersignature, "Wrong countersignature format");
		messages.put(ecSignerCertificateIsNull, "Signer certificate is null");
		messages.put(ecFinderWrongCertRef, "Wrong certificate reference");
		messages.put(ecFinderListIsNull, "Certificate list to find a certificate is null");
		messages.put(ecFinderCertificateIsNull, "Certificate is not found into certificate list");
		messages.put(ecFinderWrongOcspRef, "Wrong OCSP evidence reference");
		messages.put(ecFinderWrongCrlRef, "Wrong CRL evidence reference");
		messages.put(ecRevocationIsNull, "Evidence is null");
		messages.put(ecRevocationCertificateStatusIsRevoked, "Certificate is revoked");
		messages.put(ecRevocationCertificateStatusIsUnknown, "Certificate status is unknown");
		messages.put(ecRevocationWrongCertificateConstraints, "Wrong certificate constraints");
		messages.put(ecRevocationWrongCertRef, "Wrong certificate reference from evidences");
		messages.put(ecRevocationWrongOcspResponsePeriod, "Wrong OCSP evidence response period");
		messages.put(ecParserWrongCertRef, "Wrong certificate reference while decoding");
		messages.put(ecParserWrongOcspRef, "Wrong OCSP evidence reference while decoding");
		messages.put(ecParserWrongCrlRef, "Wrong CRL evidence reference while decoding");
		messages.put(ecParserSigningCertificateConflict, "Conflict: signing-certificateV2 and other-certificate are found");
		messages.put(ecParserSigningCertificateIsNull, "Signer certificate is null while decoding");
		messages.put(ecParserIsNull, "Signature is not decoded");
		messages.put(ecOnlineCallFailed, "Remote service call failure");
		messages.put(ecBuilderRootIsAbsent, "Root certificate is not found neither into certificate chain nor into cacerts");
		messages.put(ecBuilderRootIsUntrusted, "Root certificate is into certificate chain but is absent into cacerts");
		messages.put(ecBuilderPKIXInvalidChain, "PKIX failure: invalid certificate parameters");
		messages.put(ecTimestampInvalid, "Signature timestamp is invalid");
		messages.put(ecTimestampWrongImprint, "Signature timestamp has wrong imprint (digest)");
	}

	/**
	 * Initializes a CAdESException object.
	 *
	 * @param message The message.
	 * @param errorCodes The error code list.
	 */
	public CAdESException(String message, List errorCodes) {

		// This message is returned by getMessage and also written to the log below.
		super(message);

		// Copies the caller's codes, so later changes to that list do not affect this exception. A
		// null list throws NullPointerException here, before anything is logged.
		this.errorCodes.addAll(errorCodes);

		// Every exception is logged at fatal level as soon as it is built, even if the caller
		// later catches and handles it.
		JCPLogger.fatal(message);

	}

	/**
	 * Initializes a CAdESException object.
	 *
	 * @param message The message.
	 * @param errorCode The error code.
	 */
	public CAdESException(String message, Integer errorCode) {

		// Wraps the single code in a one-element list so the list constructor does all the storing
		// and logging.
		this(message, Arrays.asList(errorCode));

	}

	/**
	 * Initializes a CAdESException object.
	 *
	 * @param errorCode The error code.
	 */
	public CAdESException(Integer errorCode) {

		// The message is the mapped text for the code. A code with no entry in the map gives a
		// null message.
		this(messageFor(errorCode), errorCode);

	}

	/**
	 * Initializes a CAdESException object.
	 *
	 * @param cause The cause of the error.
	 * @param errorCode The error code.
	 */
	public CAdESException(Exception cause, Integer errorCode) {

		// Without an explicit message, Throwable takes cause.toString() as the message. It becomes
		// the empty-message null only when cause is null.
		super(cause);

		// Added directly because this constructor does not delegate to the list constructor.
		errorCodes.add(errorCode);

		// The log shows the mapped text for the code together with the cause's stack trace, while
		// getMessage returns the cause's text.
		JCPLogger.fatal(messageFor(errorCode), cause);

	}

	/**
	 * Returns the error code.
	 *
	 * @return The error code.
	 */
	public Integer getErrorCode() {
		// Throws ArrayIndexOutOfBoundsException if the exception was built from an empty list.
		// When there are several codes, only the first one is returned.
		return (Integer) errorCodes.get(0);
	}

	private static String messageFor(Integer errorCode) {
		// Returns null for any code not registered in the static block.
		return (String) messages.get(errorCode);
	}

	/**
	 * Returns the message.
	 *
	 * @return The message.
	 */
	@Override
	public String getMessage() {
		return super.getMessage();
	}

	/**
	 * Returns the string representation of the current object.
	 *
	 * @return The string representation of the current object.
	 */
	@Override
	public String toString() {
		String message = getMessage();
		Integer errorCode;
		int size;
		// The suffix is added only when at least one code exists. With no codes, toString returns
		// just the message, which may be null.
		if ((size = errorCodes.size()) > 0)
			message += ", errors: ";
		for (int i = 0; i < size; i++) {
			errorCode = (Integer) errorCodes.get(i);
			// Each code is shown as its quoted text followed by the number. For example, code 18
			// gives 'Certificate is revoked' (18). An unmapped code appears as 'null' (17).
			message = message + "'" + ((String) messages.get(errorCode)) + "'" + " (" + errorCode + ")";
			// The separator goes between entries only, so codes 1 and 2 render as "..., errors:
			// 'Wrong certificate chain' (1) or 'Certificate chain is null' (2)".
			if (i < size - 1)
				message += " or ";
		}
		return message;
	}

}
