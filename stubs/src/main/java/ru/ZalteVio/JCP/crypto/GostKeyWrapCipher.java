/*
 * Part of the stand-in for the vendor's JCP provider: the CryptoPro key wrap of
 * RFC 4357 section 6.3 (with the KEK diversification of section 6.5) on BouncyCastle's
 * GOST 28147-89 engine and MAC, S-box of parameter set 1.2.643.2.2.31.1.
 */
package ru.ZalteVio.JCP.crypto;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.crypto.macs.GOST28147Mac;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithSBox;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1OctetString;

import ru.ZalteVio.JCP.ASN.Gost28147_89_EncryptionSyntax.Gost28147_89_EncryptedKey;

/**
 * Only WRAP_MODE and UNWRAP_MODE, with the key returned by the "ECGOST3410" key agreement
 * (it carries the UKM). {@code wrap} returns the DER Gost28147-89-EncryptedKey
 * {encryptedKey, macKey}; {@code unwrap} checks the MAC and returns the 32-byte key.
 */
public final class GostKeyWrapCipher extends CipherSpi {

    /**
     * The S-box is fixed for every key in this stub, so a key whose encryption parameter set is
     * not 1.2.643.2.2.31.1 is still wrapped and unwrapped with this table, whereas the RFC 4357
     * key wrap takes the S-box from the encryption parameter set in use.
     */
    private static final byte[] SBOX = GOST28147Engine.getSBox("E-A");
    private static final int KEY_SIZE = 32;

    private int mode;
    private GostKek kek;

    protected void engineSetMode(String name) throws NoSuchAlgorithmException {
        if (!"CFB".equalsIgnoreCase(name)) {
            throw new NoSuchAlgorithmException("unsupported mode: " + name);
        }
    }

    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (!"NoPadding".equalsIgnoreCase(padding)) {
            throw new NoSuchPaddingException("unsupported padding: " + padding);
        }
    }

    protected int engineGetBlockSize() {
        return 8;
    }

    protected int engineGetOutputSize(int inputLen) {
        return inputLen;
    }

    protected byte[] engineGetIV() {
        return null;
    }

    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    protected int engineGetKeySize(Key key) {
        return KEY_SIZE * 8;
    }

    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        if (opmode != Cipher.WRAP_MODE && opmode != Cipher.UNWRAP_MODE) {
            throw new UnsupportedOperationException("only WRAP_MODE and UNWRAP_MODE are supported");
        }
        if (!(key instanceof GostKek)) {
            throw new InvalidKeyException("key from KeyAgreement ECGOST3410 generateSecret(\"GOST28147\") expected");
        }
        mode = opmode;
        kek = (GostKek) key;
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params != null) {
            throw new InvalidAlgorithmParameterException("no parameters: the UKM comes with the key");
        }
        engineInit(opmode, key, random);
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params != null) {
            throw new InvalidAlgorithmParameterException("no parameters: the UKM comes with the key");
        }
        engineInit(opmode, key, random);
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        throw new IllegalStateException("only key wrap is supported");
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        throw new IllegalStateException("only key wrap is supported");
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) {
        throw new IllegalStateException("only key wrap is supported");
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        throw new IllegalStateException("only key wrap is supported");
    }

    protected byte[] engineWrap(Key key) throws InvalidKeyException {
        if (mode != Cipher.WRAP_MODE) {
            throw new IllegalStateException("not initialised for WRAP_MODE");
        }
        byte[] cek = key.getEncoded();
        if (cek == null || cek.length != KEY_SIZE) {
            throw new InvalidKeyException("a 32-byte GOST 28147-89 key expected");
        }
        byte[] ukm = kek.getUkm();
        byte[] k = diversify(kek.getEncoded(), ukm);
        Gost28147_89_EncryptedKey wrapped = new Gost28147_89_EncryptedKey();
        wrapped.encryptedKey = new Asn1OctetString(ecb(true, k, cek));
        wrapped.macKey = new Asn1OctetString(imit(k, ukm, cek));
        Asn1BerEncodeBuffer buf = new Asn1BerEncodeBuffer();
        try {
            wrapped.encode(buf);
        } catch (IOException e) {
            throw new InvalidKeyException("cannot encode the wrapped key", e);
        }
        return buf.getMsgCopy();
    }

    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
            throws InvalidKeyException, NoSuchAlgorithmException {
        if (mode != Cipher.UNWRAP_MODE) {
            throw new IllegalStateException("not initialised for UNWRAP_MODE");
        }
        if (wrappedKeyType != Cipher.SECRET_KEY) {
            throw new InvalidKeyException("only secret keys can be unwrapped");
        }
        Gost28147_89_EncryptedKey wrapped = new Gost28147_89_EncryptedKey();
        try {
            wrapped.decode(new Asn1BerDecodeBuffer(wrappedKey));
        } catch (IOException e) {
            throw new InvalidKeyException("malformed Gost28147-89-EncryptedKey", e);
        } catch (RuntimeException e) {
            throw new InvalidKeyException("malformed Gost28147-89-EncryptedKey", e);
        }
        byte[] enc = wrapped.encryptedKey.value;
        byte[] mac = wrapped.macKey.value;
        if (enc.length != KEY_SIZE || mac.length < 1 || mac.length > 4) {
            throw new InvalidKeyException("malformed Gost28147-89-EncryptedKey");
        }
        byte[] ukm = kek.getUkm();
        byte[] k = diversify(kek.getEncoded(), ukm);
        byte[] cek = ecb(false, k, enc);
        byte[] expected = new byte[mac.length];
        System.arraycopy(imit(k, ukm, cek), 0, expected, 0, mac.length);
        if (!MessageDigest.isEqual(expected, mac)) {
            throw new InvalidKeyException("MAC check of the wrapped key failed");
        }
        return new SecretKeySpec(cek, wrappedKeyAlgorithm);
    }

    /** CryptoPro KEK diversification (RFC 4357 section 6.5). */
    private static byte[] diversify(byte[] key, byte[] ukm) {
        byte[] k = key.clone();
        for (int i = 0; i < 8; i++) {
            int on = 0;
            int off = 0;
            for (int j = 0; j < 8; j++) {
                int kj = (k[4 * j] & 0xff) | (k[4 * j + 1] & 0xff) << 8
                        | (k[4 * j + 2] & 0xff) << 16 | (k[4 * j + 3] & 0xff) << 24;
                if ((ukm[i] & (1 << j)) != 0) {
                    on += kj;
                } else {
                    off += kj;
                }
            }
            byte[] s = new byte[8];
            for (int b = 0; b < 4; b++) {
                s[b] = (byte) (on >>> (8 * b));
                s[4 + b] = (byte) (off >>> (8 * b));
            }
            CFBBlockCipher cfb = new CFBBlockCipher(new GOST28147Engine(), 64);
            cfb.init(true, new ParametersWithIV(new ParametersWithSBox(new KeyParameter(k), SBOX), s));
            for (int j = 0; j < k.length; j += 8) {
                cfb.processBlock(k, j, k, j);
            }
        }
        return k;
    }

    /** GOST 28147-89 in simple substitution (ECB) mode over whole blocks. */
    private static byte[] ecb(boolean encrypt, byte[] key, byte[] data) {
        GOST28147Engine engine = new GOST28147Engine();
        engine.init(encrypt, new ParametersWithSBox(new KeyParameter(key), SBOX));
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += 8) {
            engine.processBlock(data, i, out, i);
        }
        return out;
    }

    /** gost28147IMIT(IV = UKM, key, data): the IV is folded into the first block. */
    private static byte[] imit(byte[] key, byte[] iv, byte[] data) {
        byte[] in = data.clone();
        for (int i = 0; i < iv.length; i++) {
            in[i] ^= iv[i];
        }
        GOST28147Mac mac = new GOST28147Mac();
        mac.init(new ParametersWithSBox(new KeyParameter(key), SBOX));
        mac.update(in, 0, in.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }
}
