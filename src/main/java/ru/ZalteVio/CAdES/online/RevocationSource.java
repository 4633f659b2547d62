/*
 * Declares the one call that fetches an encoded revocation answer for a certificate pair, from an
 * optional given URL.
 */
package ru.ZalteVio.CAdES.online;

import ru.ZalteVio.CAdES.certs.CertificatePair;
import ru.ZalteVio.CAdES.exception.CAdESException;

public interface RevocationSource {

    public byte[] fetchRevocationResponse(CertificatePair certs, String ocspUrl) throws CAdESException;

}
