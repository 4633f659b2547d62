package ru.ZalteVio.CAdES.tools;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.CertID;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSConfig;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Класс содержит различные вспомогательные утилиты.
 */
public class Utility {

    /**
     * Замена в Bouncy Castle алгоритмов хеширования ГОСТ Р 34.11 и подписи ГОСТ Р 34.10.
     */
    public static void initJCPAlgorithms() {
        // Registers BC only when no provider named "BC" is present, so repeated calls add no
        // second instance. The CMSConfig mappings below are set through static calls, so they
        // apply to every later CMS operation in this JVM.
        JCPLogger.subEnter();
        JCPLogger.trace("Replacement of BouncyCastle GOST algorithms.");

        //Добавление провайдера Bouncy Castle в java.Security
        if (null == Security.getProvider("BC"))
            Security.addProvider(new BouncyCastleProvider());

        //Замена алгоритмов в Bouncy Castle.
        CMSConfig.setSigningDigestAlgorithmMapping(
                "1.2.643.2.2.9",
                "GOST3411");
        // Both signature OIDs are mapped, one to GOST3410DHEL and one to GOST3410EL.
        CMSConfig.setSigningEncryptionAlgorithmMapping(
                "1.2.643.2.2.98",
                "GOST3410DHEL");
        CMSConfig.setSigningEncryptionAlgorithmMapping(
                "1.2.643.2.2.19",
                "GOST3410EL");

        JCPLogger.subExit();
    }

    /**
     * Пересоздаёт CertificateID из Bouncy Castle с алгоритмом хеширования
     * ГОСТ Р 34.11-94 (OID 1.2.643.2.2.9).
     */
    public static CertificateID toCertID(CertificateID id)
    {
        // Only the hash algorithm identifier is replaced. The issuer name hash, key hash and
        // serial are copied unchanged, so they must already be GOST R 34.11-94 values for the ID
        // to be consistent.
        CertID certId = new CertID(
                new AlgorithmIdentifier("1.2.643.2.2.9"),
                new DEROctetString(id.getIssuerNameHash()),
                new DEROctetString(id.getIssuerKeyHash()),
                new DERInteger(id.getSerialNumber())
        );

        return new CertificateID(certId);
    }

    /**
     * Выбор провайдера: для алгоритма хеширования ГОСТ Р 34.11-94
     * используется переданный провайдер, иначе - Bouncy Castle.
     *
     * @param providerName выбранный провайдер
     * @param digest       имя или оид алгоритма хэширования
     * @return имя выбранного провайдера
     */
    public static String selectProvider(String providerName, String digest) {
        String provider;
        // The match is case-insensitive on either the name or the OID. Any other digest, e.g.
        // "SHA-1", goes to BC whatever providerName is. A null digest throws NullPointerException.
        if (digest.equalsIgnoreCase("GOST3411")
                || digest.equalsIgnoreCase("1.2.643.2.2.9")) {
            provider = providerName;
        } else {
            provider = "BC"; //По умолчанию применяем BC.
        }
        return provider;
    }

    /**
     * Дайджестирование.
     *
     * @param providerName выбранный провайдер
     * @param digest       имя или оид алгоритма хэширования
     * @param data         данные
     * @return дайджест
     * @throws CAdESException при ошибке дайджестирования
     */
    public static byte[] digest(
            String providerName,
            String digest,
            byte[] data)
            throws CAdESException {
        // providerName is overwritten here, so for non-GOST digests the caller's provider is never
        // used. Both lookup failures are wrapped with the same ecInternal code; the cause tells
        // them apart.
        providerName = selectProvider(providerName, digest);
        MessageDigest dig;
        try {
            dig = MessageDigest.getInstance(digest, providerName);
        } catch (NoSuchAlgorithmException e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        } catch (NoSuchProviderException e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        }
        return dig.digest(data);
    }

    /**
     * Выбор провайдера для проверки подписи ключом с указанным алгоритмом:
     * для ключей ГОСТ Р 34.10 используется переданный провайдер, иначе - Bouncy Castle.
     *
     * @param providerName выбранный провайдер
     * @param keyAlgorithm алгоритм открытого ключа
     * @return имя провайдера для проверки подписи
     */
    public static String getSignatureProvider(String providerName, String keyAlgorithm) {
        if (keyAlgorithm.equalsIgnoreCase("GOST3410")
                || keyAlgorithm.equalsIgnoreCase("GOST3410DH")) {
            return providerName;
        }
        return "BC";
    }

    /**
     * Доверенный корень из сертификата с учётом его расширения NameConstraints.
     */
    public static TrustAnchor createTrustAnchor(X509Certificate certificate) throws IOException {
        byte[] constraints = certificate.getExtensionValue(X509Extension.nameConstraints.getId());
        return new TrustAnchor(certificate, constraints == null ? null
                : X509ExtensionUtil.fromExtensionValue(constraints).getDEREncoded());
    }

    /**
     * ASN.1-представление CRL.
     */
    public static CertificateList toCertificateList(X509CRL crl) throws CRLException, IOException {
        return CertificateList.getInstance(new ASN1InputStream(crl.getEncoded()).readObject());
    }

    /**
     * Проверка, соответствует ли издатель сертификата (<code>X509Principal</code>)
     * издателю, полученному из полученного сертификата (<code>issuerSerial</code>).
     *
     * @param issuer       издатель сертификата
     * @param issuerSerial издатель из полученого сертификата
     * @return <code>true</code>, если издатели совпадают,
     * <code>false</code> - иначе
     */
    public static boolean matchesIssuer(
            X509Principal issuer,
            IssuerSerial issuerSerial)
            throws IOException {
        // Expects the first element of IssuerSerial to be GeneralNames whose first entry is a
        // tagged name. Any other shape throws ClassCastException, and only that first name is
        // compared.
        ASN1Sequence issuerSerialSeq = (ASN1Sequence) issuerSerial.getDERObject();
        ASN1Sequence generalNamesSeq = (ASN1Sequence) issuerSerialSeq.getObjectAt(0).getDERObject();
        ASN1TaggedObject taggedObject = (ASN1TaggedObject) generalNamesSeq.getObjectAt(0).getDERObject();
        byte[] issuerEncoding = taggedObject.getObject().getEncoded();
        X509Principal serialIssuer = new X509Principal(issuerEncoding);
        // The given issuer is rebuilt from its string name, so the comparison goes through
        // X509Principal equality and not through the raw encoding of either side.
        return new X509Principal(false, issuer.getName()).equals(serialIssuer);
    }

    /**
     * Есть ли в сертификате расширенное использование с указанным OID.
     *
     * @param certificate сертификат
     * @param extKeyUsage OID расширения
     * @return результат проверки
     */
    public static boolean hasExtendedKeyUsage(
            X509Certificate certificate,
            String extKeyUsage) {
        List lst = null;
        try {
            // An extension that fails to parse is treated as lacking the usage, not as an error. A
            // missing extension gives null, which is also false. Matching is exact string equality
            // on the dotted OID.
            lst = certificate.getExtendedKeyUsage();
        } catch (CertificateParsingException e) {
            JCPLogger.error(e);
            return false;
        }

        if (lst == null)
            return false;

        return lst.contains(extKeyUsage);
    }

    /**
     * Выполняет объединение списков без повторений.
     *
     * @param src исходная коллекция
     * @param dst коллекция, в которую добавляются отсутствующие элементы
     * @return коллекция dst
     */
    public static Collection addMissing(Collection src, Collection dst) {
        // contains is checked before each add, so elements repeated in src are added once.
        // Duplicates already in dst stay. For lists each check is linear.
        for (Object o : src) {
            //Добавляем отсутствующие элементы.
            if (!dst.contains(o))
                dst.add(o);
        }

        return dst;
    }

    /**
     * Получить номер последовательности CRL из полученного CRL.
     */
    public static BigInteger getCrlNumber(X509CRL crl) {
        //Check CRL Extensions for Number
        Set nonCriticalOIDs = crl.getNonCriticalExtensionOIDs();
        // Null is returned when the extension is absent, when it is marked critical (only
        // non-critical OIDs are checked), or when it fails to parse.
        if (nonCriticalOIDs.contains(
                X509Extension.cRLNumber.getId())) {
            try {
                return ((DERInteger)
                        AttributeUtility.getExtensionObject(crl, X509Extension.cRLNumber.getId())
                ).getValue();
            } catch (IOException e) {
                JCPLogger.error(e);
                return null;
            }
        }
        return null;
    }

    public static IssuerSerial getIssuerSerial(
            X509Certificate x509Certificate)
            throws CertificateEncodingException, IOException {
        X509CertificateHolder tmpCertificate;
        // The issuer is taken from the re-parsed encoding and wrapped as a single directoryName
        // GeneralName. The serial comes straight from the certificate.
        tmpCertificate = new X509CertificateHolder(x509Certificate.getEncoded());

        // Issuer and serial number
        X500Name issuer = tmpCertificate.getIssuer();
        GeneralName generalName = new GeneralName(issuer);
        GeneralNames generalNames = new GeneralNames(generalName);
        return new IssuerSerial(
                generalNames, new DERInteger(x509Certificate.getSerialNumber()));
    }

    /**
     * Case-insensitive substring match against three vendor properties; true if any of them
     * contains the identifier. A property that is empty or cannot be read counts as no match.
     */
    private static boolean isVendor(String vendorIdentifier) {
        String javaVendor = null;
        String vmVendor = null;
        String runtimeVendor = null;

        try {
            javaVendor = System.getProperty("java.vendor");
        } catch (Throwable t) {
            // ok
        }

        try {
            vmVendor = System.getProperty("java.vm.vendor");
        } catch (Throwable t) {
            // ok
        }

        try {
            runtimeVendor = System.getProperty("java.runtime.vendor");
        } catch (Throwable t) {
            // ok
        }

        boolean javaVendorMatches, vmVendorMatches, runtimeVendorMatches;

        if (javaVendor == null || javaVendor.length() == 0) {
            javaVendorMatches = false;
        } else {
            javaVendorMatches = javaVendor.toLowerCase().
                    indexOf(vendorIdentifier.toLowerCase()) == -1 ? false : true;
        }

        if (vmVendor == null || vmVendor.length() == 0) {
            vmVendorMatches = false;
        } else {
            vmVendorMatches = vmVendor.toLowerCase().
                    indexOf(vendorIdentifier.toLowerCase()) == -1 ? false : true;
        }

        if (runtimeVendor == null || runtimeVendor.length() == 0) {
            runtimeVendorMatches = false;
        } else {
            runtimeVendorMatches = runtimeVendor.toLowerCase().
                    indexOf(vendorIdentifier.toLowerCase()) == -1 ? false : true;
        }

        if (javaVendorMatches || vmVendorMatches || runtimeVendorMatches) {
            return true;
        }

        return false;
    }

    public static boolean isIbm() {
        // Matches any vendor string containing "ibm" in any case, e.g. "IBM Corporation".
        return isVendor("Ibm");
    }

    /**
     * Чтение логического системного свойства в привилегированном блоке.
     */
    public static boolean getBooleanProperty(String name, boolean def) {
        // Read inside doPrivileged, so the lookup uses this code's permissions rather than those
        // of every caller on the stack.
        String val = (String) AccessController.doPrivileged(
                new SystemPropertyAction(name));

        // prop not set at all
        if (val == null) return def;

        // Only "true" or "false", in any case, are accepted. Any other value throws a
        // RuntimeException naming the property.
        if (val.equalsIgnoreCase("false")) {
            return false;
        } else if (val.equalsIgnoreCase("true")) {
            return true;
        } else {
            throw new RuntimeException("Value of " + name
                    + " must either be 'true' or 'false'");
        }
    }
}
