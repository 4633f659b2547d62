/*
 * Part of the stand-in for the vendor's JCP provider: the key encryption key produced by
 * the VKO key agreement, carrying its UKM for the key wrap cipher.
 */
package ru.ZalteVio.JCP.crypto;

import javax.crypto.SecretKey;

final class GostKek implements SecretKey {

    private static final long serialVersionUID = 1L;

    private final byte[] key;
    private final byte[] ukm;

    GostKek(byte[] key, byte[] ukm) {
        this.key = key.clone();
        this.ukm = ukm.clone();
    }

    public String getAlgorithm() {
        return "GOST28147";
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        return key.clone();
    }

    /** Returns the user keying material the key was agreed with. */
    byte[] getUkm() {
        return ukm.clone();
    }
}
