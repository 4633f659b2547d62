package ru.ZalteVio.CAdES;

/**
 * Default cryptographic providers of the library.
 */
public final class CAdESConfig {

	private CAdESConfig() {
	}

	/**
	 * Name of the provider of digests, signatures and random numbers.
	 */
	public static String getDefaultDigestSignatureProvider() {
		return "JCP";
	}

	/**
	 * Name of the provider of key agreement and encryption.
	 */
	public static String getDefaultEncryptionProvider() {
		// Both defaults name the same provider, so one provider serves digests, signatures, key
		// agreement and encryption.
		return "JCP";
	}
}
