/*
 * Part of the stand-in for the vendor's JCP provider: VKO GOST R 34.10-2001 key agreement
 * (RFC 4357 section 5.2) on BouncyCastle's EC arithmetic and GOST R 34.11-94 digest.
 */
package ru.ZalteVio.JCP.crypto;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.JDKKeyFactory;
import org.bouncycastle.jce.provider.asymmetric.ec.ECUtil;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Use: {@code init(privateKey, new IvParameterSpec(ukm8), random)},
 * {@code doPhase(publicKey, true)}, then {@code generateSecret("GOST28147")}, which gives
 * the 32-byte KEK as a key that the "GOST28147" wrap cipher accepts.
 */
public final class GostKeyAgreement extends KeyAgreementSpi {

    private ECPrivateKeyParameters privateKey;
    private byte[] ukm;
    private byte[] secret;

    protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
        throw new InvalidKeyException("VKO needs the UKM: init(key, new IvParameterSpec(ukm), random)");
    }

    protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (!(params instanceof IvParameterSpec) || ((IvParameterSpec) params).getIV().length != 8) {
            throw new InvalidAlgorithmParameterException("UKM expected as an 8-byte IvParameterSpec");
        }
        if (!(key instanceof PrivateKey)) {
            throw new InvalidKeyException("GOST R 34.10-2001 private key expected");
        }
        privateKey = (ECPrivateKeyParameters) ECUtil.generatePrivateKeyParameter((PrivateKey) key);
        ukm = ((IvParameterSpec) params).getIV();
        secret = null;
    }

    protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException {
        if (privateKey == null) {
            throw new IllegalStateException("not initialised");
        }
        if (!lastPhase) {
            throw new IllegalStateException("VKO has a single phase");
        }
        ECDomainParameters domain = privateKey.getParameters();
        ECPoint q = toPublicKeyParameters(key).getQ();
        // K = ((cofactor * UKM * d) mod n) * Q, with UKM read as a little-endian integer
        BigInteger u = new BigInteger(1, reverse(ukm));
        BigInteger k = domain.getH().multiply(u).multiply(privateKey.getD()).mod(domain.getN());
        ECPoint point = q.multiply(k);
        // KEK = GOST R 34.11-94 (CryptoPro digest parameters) of LE(x) || LE(y)
        int len = (domain.getCurve().getFieldSize() + 7) / 8;
        byte[] xy = new byte[2 * len];
        toLittleEndian(point.getX().toBigInteger(), xy, 0, len);
        toLittleEndian(point.getY().toBigInteger(), xy, len, len);
        GOST3411Digest digest = new GOST3411Digest();
        digest.update(xy, 0, xy.length);
        secret = new byte[digest.getDigestSize()];
        digest.doFinal(secret, 0);
        return null;
    }

    protected byte[] engineGenerateSecret() {
        return takeSecret();
    }

    protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws ShortBufferException {
        if (secret != null && sharedSecret.length - offset < secret.length) {
            throw new ShortBufferException("need " + secret.length + " bytes");
        }
        byte[] result = takeSecret();
        System.arraycopy(result, 0, sharedSecret, offset, result.length);
        return result.length;
    }

    protected SecretKey engineGenerateSecret(String algorithm) throws NoSuchAlgorithmException {
        if (!"GOST28147".equalsIgnoreCase(algorithm)) {
            throw new NoSuchAlgorithmException("only GOST28147 keys can be generated: " + algorithm);
        }
        return new GostKek(takeSecret(), ukm);
    }

    private byte[] takeSecret() {
        if (secret == null) {
            throw new IllegalStateException("doPhase has not been called");
        }
        byte[] result = secret;
        secret = null;
        return result;
    }

    /** Accepts BouncyCastle EC keys and any other key with a GOST R 34.10-2001 X.509 encoding. */
    private static ECPublicKeyParameters toPublicKeyParameters(Key key) throws InvalidKeyException {
        if (!(key instanceof PublicKey)) {
            throw new InvalidKeyException("GOST R 34.10-2001 public key expected");
        }
        PublicKey publicKey = (PublicKey) key;
        if (!(publicKey instanceof ECPublicKey)) {
            try {
                publicKey = JDKKeyFactory.createPublicKeyFromDERStream(publicKey.getEncoded());
            } catch (IOException e) {
                throw new InvalidKeyException("cannot read public key", e);
            } catch (RuntimeException e) {
                throw new InvalidKeyException("cannot read public key", e);
            }
        }
        return (ECPublicKeyParameters) ECUtil.generatePublicKeyParameter(publicKey);
    }

    private static byte[] reverse(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            r[i] = b[b.length - 1 - i];
        }
        return r;
    }

    private static void toLittleEndian(BigInteger v, byte[] out, int off, int len) {
        byte[] be = v.toByteArray();
        for (int i = 0; i < len && i < be.length; i++) {
            out[off + i] = be[be.length - 1 - i];
        }
    }
}
