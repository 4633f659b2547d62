package ru.ZalteVio.CAdES.exception;

import org.bouncycastle.cms.CMSException;

/**
 * Failure to generate a recipient info.
 */
public class RecipientInfoException extends CMSException {

	/**
	 * The cause is passed to CMSException, so the underlying failure stays reachable through
	 * getCause.
	 */
	public RecipientInfoException(String message, Exception cause) {
		super(message, cause);
	}
}
