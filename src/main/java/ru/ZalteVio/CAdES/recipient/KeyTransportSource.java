package ru.ZalteVio.CAdES.recipient;

import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.operator.GenericKey;

import ru.ZalteVio.CAdES.exception.RecipientInfoException;

/**
 * Source of a recipient info that transports the content encryption key.
 */
public interface KeyTransportSource {

    /**
     * Encrypts the content encryption key for the recipient.
     */
    RecipientInfo generate(GenericKey encryptionKey) throws RecipientInfoException;
}
