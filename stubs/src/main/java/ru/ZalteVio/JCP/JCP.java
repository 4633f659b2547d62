/*
 * Stand-in for the vendor's JCP cryptographic provider. It serves the GOST services the
 * library asks for: digest and signature through BouncyCastle's classes, random numbers
 * through the JDK, and its own VKO key agreement and key wrap cipher.
 */
package ru.ZalteVio.JCP;

import java.security.Provider;

public final class JCP extends Provider {

    private static final long serialVersionUID = 1L;

    /** Application directory prefix on Android; unused on a desktop JVM. */
    public static final String ANDROID_APP_DIR_PREFIX = System.getProperty("user.home");

    private static final String SIGNER = "org.bouncycastle.jce.provider.JDKGOST3410Signer$ecgost3410";

    @SuppressWarnings("deprecation") // Provider(String, String, String) is Java 9+
    public JCP() {
        super("JCP", 1.0, "GOST R 34.11-94, GOST R 34.10-2001, VKO and GOST 28147-89 key wrap");

        put("MessageDigest.GOST3411", "org.bouncycastle.jce.provider.JDKMessageDigest$GOST3411");
        put("Alg.Alias.MessageDigest.1.2.643.2.2.9", "GOST3411");

        put("Signature.GOST3411withGOST3410EL", SIGNER);
        put("Signature.GOST3411withGOST3410DHEL", SIGNER);
        put("Alg.Alias.Signature.1.2.643.2.2.3", "GOST3411withGOST3410EL");
        put("Alg.Alias.Signature.ECGOST3410", "GOST3411withGOST3410EL");
        put("Alg.Alias.Signature.GOST3411withECGOST3410", "GOST3411withGOST3410EL");
        put("Alg.Alias.Signature.1.2.643.2.2.19", "GOST3411withGOST3410EL");
        put("Alg.Alias.Signature.1.2.643.2.2.9", "GOST3411withGOST3410EL");

        put("SecureRandom.CPRandom", "sun.security.provider.SecureRandom");

        put("KeyAgreement.ECGOST3410", "ru.ZalteVio.JCP.crypto.GostKeyAgreement");
        put("Alg.Alias.KeyAgreement.1.2.643.2.2.19", "ECGOST3410");
        put("Alg.Alias.KeyAgreement.GOST3410EL", "ECGOST3410");
        put("Alg.Alias.KeyAgreement.GOST3410DHEL", "ECGOST3410");

        put("Cipher.GOST28147", "ru.ZalteVio.JCP.crypto.GostKeyWrapCipher");
    }
}
