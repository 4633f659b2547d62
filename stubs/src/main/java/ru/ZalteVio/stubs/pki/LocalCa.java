/*
 * Stand-in for a certification authority with a GOST R 34.10-2001 root: it issues certificates,
 * keeps their revocation state, and issues CRLs. The root key store and certificate are made
 * once by main() and kept in stubs/pki.
 */
package ru.ZalteVio.stubs.pki;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.CertID;
import org.bouncycastle.asn1.ocsp.CertStatus;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.RevokedInfo;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.ECGOST3410NamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

/**
 * The test certification authority. Every certificate it issues carries a subject and an
 * authority key identifier, the OCSP and caIssuers URLs (AIA) and the CRL distribution point
 * URL of the local servers. Needs provider "BC" registered.
 */
public final class LocalCa {

    /** DER root certificate, for {@code keytool -importcert}. */
    public static final String ROOT_CERT_FILE = "root.cer";
    /** Key store holding the root key and certificate. */
    public static final String KEY_STORE_FILE = "root.bks";
    public static final String KEY_STORE_TYPE = "BKS";
    public static final String KEY_STORE_PASSWORD = "changeit";
    public static final String ROOT_ALIAS = "root";
    /** Key algorithm (OID 1.2.643.2.2.19) and curve of every key. */
    public static final String KEY_ALGORITHM = "ECGOST3410";
    public static final String CURVE = "GostR3410-2001-CryptoPro-A";
    /** Signature algorithm (OID 1.2.643.2.2.3) of certificates, CRLs and OCSP responses. */
    public static final String SIGNATURE_ALGORITHM = "GOST3411withECGOST3410";

    static final String BC = "BC";
    static final long DAY = 24L * 60 * 60 * 1000;
    private static final String DN_SUFFIX = ", O=ZalteVio Stubs, C=RU";

    private final PrivateKey rootKey;
    private final X509Certificate root;
    private final byte[] rootKeyId;
    private final byte[] rootKeyBits;
    private final String ocspUrl;
    private final String caIssuersUrl;
    private final String crlUrl;
    private final Set<BigInteger> issued = new HashSet<BigInteger>();
    private final Map<BigInteger, Date> revoked = new HashMap<BigInteger, Date>();
    private final SecureRandom random = new SecureRandom();
    private long crlNumber;

    /**
     * Loads the root from the key store in {@code pkiDir}.
     *
     * @param ocspUrl OCSP URL put in issued certificates
     * @param caIssuersUrl URL serving the root certificate (DER)
     * @param crlUrl CRL distribution point URL; each certificate gets crlUrl/serial (hex), as
     *        the JDK's CRL fetcher caches a CRL per URL for 30 seconds
     */
    LocalCa(File pkiDir, String ocspUrl, String caIssuersUrl, String crlUrl)
            throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance(KEY_STORE_TYPE, BC);
        InputStream in = new FileInputStream(new File(pkiDir, KEY_STORE_FILE));
        try {
            store.load(in, KEY_STORE_PASSWORD.toCharArray());
        } finally {
            in.close();
        }
        rootKey = (PrivateKey) store.getKey(ROOT_ALIAS, KEY_STORE_PASSWORD.toCharArray());
        root = standard(store.getCertificate(ROOT_ALIAS));
        rootKeyId = new SubjectKeyIdentifierStructure(root.getPublicKey()).getKeyIdentifier();
        rootKeyBits = SubjectPublicKeyInfo.getInstance(root.getPublicKey().getEncoded())
                .getPublicKeyData().getBytes();
        this.ocspUrl = ocspUrl;
        this.caIssuersUrl = caIssuersUrl;
        this.crlUrl = crlUrl;
    }

    /** @return the root certificate */
    X509Certificate getRootCertificate() {
        return root;
    }

    /**
     * Issues a certificate, valid from a day ago for a year, for a fresh key pair.
     *
     * @param commonName CN of the subject
     * @param keyUsage BC {@link KeyUsage} bits (critical)
     * @param purpose the only extended key usage (critical), or null for none
     * @param noCheck whether to add id-pkix-ocsp-nocheck
     */
    synchronized Credential issue(String commonName, int keyUsage, KeyPurposeId purpose,
            boolean noCheck) throws GeneralSecurityException, IOException {
        KeyPair pair = generateKeyPair();
        BigInteger serial;
        do {
            serial = new BigInteger(64, random);
        } while (serial.signum() == 0 || !issued.add(serial));
        long now = System.currentTimeMillis();
        X509V3CertificateGenerator gen = generator(serial, root.getSubjectX500Principal(),
                new X500Principal("CN=" + commonName + DN_SUFFIX), pair.getPublic(),
                new Date(now - DAY), new Date(now + 365 * DAY));
        gen.addExtension(X509Extensions.AuthorityKeyIdentifier, false,
                new AuthorityKeyIdentifier(rootKeyId));
        gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(keyUsage));
        if (purpose != null) {
            gen.addExtension(X509Extensions.ExtendedKeyUsage, true, new ExtendedKeyUsage(purpose));
        }
        if (noCheck) {
            gen.addExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck, false, DERNull.INSTANCE);
        }
        gen.addExtension(X509Extensions.AuthorityInfoAccess, false, new DERSequence(
                new ASN1Encodable[] {
                    new AccessDescription(AccessDescription.id_ad_ocsp, uri(ocspUrl)),
                    new AccessDescription(AccessDescription.id_ad_caIssuers, uri(caIssuersUrl))
                }));
        gen.addExtension(X509Extensions.CRLDistributionPoints, false, new CRLDistPoint(
                new DistributionPoint[] {
                    new DistributionPoint(
                            new DistributionPointName(new GeneralNames(
                                    uri(crlUrl + "/" + serial.toString(16)))), null, null)
                }));
        return new Credential(pair.getPrivate(), standard(gen.generate(rootKey, BC)), root);
    }

    /** The certificate as a user loads it from a file: parsed by the default X.509 factory. */
    private static X509Certificate standard(Certificate certificate)
            throws GeneralSecurityException {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate.getEncoded()));
    }

    /** Revokes a certificate as of now. */
    synchronized void revoke(X509Certificate cert) {
        revoked.put(cert.getSerialNumber(), new Date(System.currentTimeMillis() / 1000 * 1000));
    }

    /**
     * @return the status of the certificate the CertID names: good, revoked, or unknown when
     *         the issuer hashes are not this CA's or the serial was not issued by it
     */
    synchronized CertStatus status(CertID id) throws GeneralSecurityException {
        MessageDigest md = MessageDigest.getInstance(id.getHashAlgorithm().getAlgorithm().getId(), BC);
        byte[] nameHash = md.digest(root.getSubjectX500Principal().getEncoded());
        byte[] keyHash = md.digest(rootKeyBits);
        BigInteger serial = id.getSerialNumber().getValue();
        if (!Arrays.equals(nameHash, id.getIssuerNameHash().getOctets())
                || !Arrays.equals(keyHash, id.getIssuerKeyHash().getOctets())
                || !issued.contains(serial)) {
            return new CertStatus(2, DERNull.INSTANCE);
        }
        Date when = revoked.get(serial);
        return when == null ? new CertStatus()
                : new CertStatus(new RevokedInfo(new DERGeneralizedTime(when), null));
    }

    /**
     * @return a fresh DER CRL: thisUpdate now, nextUpdate a day later, the revoked certificates,
     *         authority key identifier and cRLNumber
     */
    synchronized byte[] crl() throws GeneralSecurityException {
        Date now = new Date();
        X509V2CRLGenerator gen = new X509V2CRLGenerator();
        gen.setIssuerDN(root.getSubjectX500Principal());
        gen.setThisUpdate(now);
        gen.setNextUpdate(new Date(now.getTime() + DAY));
        gen.setSignatureAlgorithm(SIGNATURE_ALGORITHM);
        for (Map.Entry<BigInteger, Date> entry : revoked.entrySet()) {
            gen.addCRLEntry(entry.getKey(), entry.getValue(), 0);
        }
        gen.addExtension(X509Extensions.AuthorityKeyIdentifier, false,
                new AuthorityKeyIdentifier(rootKeyId));
        gen.addExtension(X509Extensions.CRLNumber, false,
                new CRLNumber(BigInteger.valueOf(++crlNumber)));
        return gen.generate(rootKey, BC).getEncoded();
    }

    /** @return now, rounded up to the next whole second */
    static Date nextSecond() {
        return new Date((System.currentTimeMillis() + 999) / 1000 * 1000);
    }

    private static GeneralName uri(String url) {
        return new GeneralName(GeneralName.uniformResourceIdentifier, url);
    }

    private static KeyPair generateKeyPair() throws GeneralSecurityException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(KEY_ALGORITHM, BC);
        kpg.initialize(ECGOST3410NamedCurveTable.getParameterSpec(CURVE));
        return kpg.generateKeyPair();
    }

    private static X509V3CertificateGenerator generator(BigInteger serial, X500Principal issuer,
            X500Principal subject, PublicKey key, Date notBefore, Date notAfter)
            throws GeneralSecurityException {
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(serial);
        gen.setIssuerDN(issuer);
        gen.setSubjectDN(subject);
        gen.setNotBefore(notBefore);
        gen.setNotAfter(notAfter);
        gen.setPublicKey(key);
        gen.setSignatureAlgorithm(SIGNATURE_ALGORITHM);
        gen.addExtension(X509Extensions.SubjectKeyIdentifier, false,
                new SubjectKeyIdentifierStructure(key));
        return gen;
    }

    /**
     * Makes the root (valid for 30 years) and writes {@link #ROOT_CERT_FILE} and
     * {@link #KEY_STORE_FILE} into the directory given as the argument (default stubs/pki).
     * Run once; the files are kept in the repository.
     */
    public static void main(String[] args) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        File dir = new File(args.length > 0 ? args[0] : "stubs/pki");
        KeyPair pair = generateKeyPair();
        X500Principal name = new X500Principal("CN=ZalteVio Stub Root CA" + DN_SUFFIX);
        long now = System.currentTimeMillis();
        X509V3CertificateGenerator gen = generator(BigInteger.ONE, name, name, pair.getPublic(),
                new Date(now - DAY), new Date(now + 30 * 365 * DAY));
        gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
        gen.addExtension(X509Extensions.KeyUsage, true,
                new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        X509Certificate cert = gen.generate(pair.getPrivate(), BC);

        KeyStore store = KeyStore.getInstance(KEY_STORE_TYPE, BC);
        store.load(null, null);
        store.setKeyEntry(ROOT_ALIAS, pair.getPrivate(), KEY_STORE_PASSWORD.toCharArray(),
                new Certificate[] {cert});
        OutputStream out = new FileOutputStream(new File(dir, KEY_STORE_FILE));
        try {
            store.store(out, KEY_STORE_PASSWORD.toCharArray());
        } finally {
            out.close();
        }
        out = new FileOutputStream(new File(dir, ROOT_CERT_FILE));
        try {
            out.write(cert.getEncoded());
        } finally {
            out.close();
        }
    }
}
