/*
 * Stand-in for a key holder's token (private key plus certificate chain) issued by the local
 * test certification authority.
 */
package ru.ZalteVio.stubs.pki;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A private key with its certificate and the chain [certificate, root].
 */
public final class Credential {

    private final PrivateKey privateKey;
    private final X509Certificate certificate;
    private final List<X509Certificate> chain;

    Credential(PrivateKey privateKey, X509Certificate certificate, X509Certificate root) {
        this.privateKey = privateKey;
        this.certificate = certificate;
        this.chain = Collections.unmodifiableList(Arrays.asList(certificate, root));
    }

    /** @return the private key (BC ECGOST3410) */
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /** @return the certificate */
    public X509Certificate getCertificate() {
        return certificate;
    }

    /** @return the chain, the certificate first and the root last */
    public List<X509Certificate> getChain() {
        return chain;
    }
}
