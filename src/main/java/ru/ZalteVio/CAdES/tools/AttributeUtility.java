package ru.ZalteVio.CAdES.tools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;
import java.util.ArrayList;
import java.util.Collection;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.cms.SignerInformation;

import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Класс содержит вспомогательные методы для работы с атрибутами.
 */
public final class AttributeUtility {
    /**
     * Коллекция OID атрибутов подписи, которые должны встречаться
     * в единственном экземпляре.
     */
    private static final Collection singleInstanceOids = new ArrayList();

    static {
        // getAttributeValue rejects attributes listed here when their value SET holds more than
        // one element.
        singleInstanceOids.add(PKCSObjectIdentifiers.id_aa_ets_certificateRefs);
        singleInstanceOids.add(PKCSObjectIdentifiers.id_aa_ets_revocationRefs);
        singleInstanceOids.add(PKCSObjectIdentifiers.id_aa_ets_certValues);
        singleInstanceOids.add(PKCSObjectIdentifiers.id_aa_ets_revocationValues);
    }

    /**
     * Возвращает распарсеное значение расширения по ссылке в надстройке X509Extension.
     *
     * @param extension объект с расширениями
     * @param oid       OID запрашиваемого расширения
     * @return распарсеное значение расширения
     */
    public static DERObject getExtensionObject(
            X509Extension extension,
            String oid)
            throws IOException {
        // getExtensionValue returns the DER OCTET STRING that wraps the extension value. This
        // needs two parses: first unwrap the OCTET STRING, then decode its contents. Null means
        // the extension is absent.
        byte[] extBytes = extension.getExtensionValue(oid);
        if (extBytes == null) return null;

        ASN1InputStream aIn = new ASN1InputStream(new ByteArrayInputStream(extBytes));
        ASN1OctetString octs = (ASN1OctetString) aIn.readObject();

        aIn = new ASN1InputStream(new ByteArrayInputStream(octs.getOctets()));
        return aIn.readObject();
    }

    /**
     * Возвращает значения расширения AuthorityInfoAccess
     * с заданным методом доступа.
     */
    private static Collection getUrls(X509Certificate cert, String oid) {
        // Any parse failure is logged and returns the URLs gathered so far instead of throwing.
        final Collection urls = new ArrayList();

        try {
            //Получаем расширение AuthorityInfoAccess.
            ASN1Sequence seq = (ASN1Sequence)
                    getExtensionObject(cert, X509Extensions.AuthorityInfoAccess.getId());
            if (seq == null) return urls;

            //Перечисляем все значения расширения AuthorityInfoAccess.
            for (int i = 0; i < seq.size(); i++) {
                // Each AccessDescription is an accessMethod OID plus an accessLocation; entries of
                // another size or shape are skipped. The location's tagged content is read
                // implicitly as raw octets and decoded as ISO-8859-1, so each byte maps to one
                // char.
                ASN1Sequence s = (ASN1Sequence) seq.getObjectAt(i);
                //Проверка соответствия первого элемента OID = oid
                if (s.size() == 2 && s.getObjectAt(0) instanceof DERObjectIdentifier) {
                    if (((DERObjectIdentifier) s.getObjectAt(0)).getId().equals(oid)) {
                        DERTaggedObject o = (DERTaggedObject) s.getObjectAt(1);
                        final String url = new String(ASN1OctetString.getInstance(o, false).getOctets(), "ISO-8859-1");
                        if (url != null) urls.add(url);
                    }
                }
            }
        } catch (Exception e) {
            JCPLogger.error(e);
        }
        return urls;
    }

    /**
     * Возвращает атрибут по идентификатору.
     *
     * @param attrTable таблица атрибутов
     * @param tag       идентификатор извлекаемого атрибута
     * @return атрибуты
     * @throws CAdESException <li> == CAdESException.ecUnknown (отсутствует таблица атрибутов).
     */
    public static Attribute getAttribute(
            AttributeTable attrTable,
            ASN1ObjectIdentifier tag)
            throws CAdESException {
        // A missing table is an error. A missing attribute is not; the table lookup returns null
        // for it.
        if (null == attrTable) {
            throw new CAdESException(
                    "Attribute table is lost.",
                    CAdESException.ecUnknown);
        }
        return attrTable.get(tag);
    }

    /**
     * Возвращает количество значений по идентификатору атрибута.
     * Для двух нижепредставленных ASN.1-структур будут выданы следующие значения:
     * <ul>
     * 	<li>{1, 2, 3} - 3</li>
     * 	<li>{1} - 1</li>
     * </ul>
     * <pre><code>
     * SEQUENCE
     * 	OBJECT IDENTIFIER
     * 	SET
     * 		IntSequence
     * 		IntSequence
     * 		...
     * 		IntSequence
     *
     * 	IntSequence :: SEQUENCE
     * 		INTEGER
     * </code></pre>
     *
     * @param attrTable таблица атрибутов
     * @param tag       идентификатор атрибута
     * @return количество вхождений (0 при отсутствии атрибута)
     * @throws CAdESException <li> == CAdESException.ecUnknown (отсутствует таблица атрибутов).
     */
    public static int getAttributeCount(
            AttributeTable attrTable,
            ASN1ObjectIdentifier tag)
            throws CAdESException {
        // Counts the elements of the attribute's value SET, e.g. 3 for {1, 2, 3}. An absent
        // attribute gives 0, not an exception.
        ASN1Set attrSet = getAttributeSet(attrTable, tag);
        return (null != attrSet) ? attrSet.size() : 0;
    }

    /**
     * Возвращает набор значений атрибута, заданного идентификатором.
     * <pre><code>
     * SEQUENCE
     * 	OBJECT IDENTIFIER
     * 	SET
     * 		IntSequence
     * 		IntSequence
     * 		...
     * 		IntSequence
     *
     * 	IntSequence :: SEQUENCE
     * 		INTEGER
     * </code></pre>
     *
     * @param attrTable таблица атрибутов
     * @param tag       идентификатор атрибута
     * @return ASN.1-Набор значений атрибута или null при отсутствии атрибута
     * @throws CAdESException <li> == CAdESException.ecUnknown (отсутствует таблица атрибутов).</li>
     */
    private static ASN1Set getAttributeSet(
            AttributeTable attrTable,
            ASN1ObjectIdentifier tag)
            throws CAdESException {
        Attribute attr = getAttribute(attrTable, tag);
        if (null == attr) {
            JCPLogger.subTrace("Attribute with OID " + tag.getId() + " is lost.");
            return null;
        }
        // An Attribute encodes as SEQUENCE { OID, SET }, so index 1 is the value SET.
        ASN1Sequence seq = (ASN1Sequence) attr.toASN1Object();
        return (ASN1Set) seq.getObjectAt(1);
    }

    /**
     * Возвращает по идентификатору первое значение атрибута.
     * Для двух нижепредставленных ASN.1-структур будут выданы следующие значения:
     * <ul>
     * 	<li>{1, 2, 3} - 1</li>
     * 	<li>{1} - 1</li>
     * </ul>
     * <pre><code>
     * SEQUENCE
     * 	OBJECT IDENTIFIER
     * 	SET
     * 		IntSequence
     * 		IntSequence
     * 		...
     * 		IntSequence
     *
     * 	IntSequence :: SEQUENCE
     * 		INTEGER
     * </code></pre>
     *
     * @param attrTable таблица атрибутов
     * @param tag       идентификатор атрибута
     * @return первое значение атрибута
     * @throws CAdESException <li> == CAdESException.ecSignatureWrongAttributeCount
     *                        (найдено более одного значения при одиночности атрибута);</li>
     *                        <li> == CAdESException.ecUnknown
     *                        (найденный OID не удовлетворяет условию ни одного из известных OID).</li>
     */
    public static ASN1Sequence getFirstAttributeValue(
            AttributeTable attrTable,
            ASN1ObjectIdentifier tag)
            throws CAdESException {
        return getAttributeValue(attrTable, tag, 0);
    }

    /**
     * Возвращает по идентификатору заданный по порядку номеру (начиная с 0) элемент
     * массива значений заданного атрибута.
     *
     * @param attrTable  таблица атрибутов
     * @param oid        идентификатор атрибута
     * @param entryIndex заданный порядковый номер элемента
     * @return заданный по порядку номеру элемент значения атрибута
     * @throws CAdESException <li> == CAdESException.ecSignatureWrongAttributeCount
     *                        (найдено более одного значения при одиночности атрибута);</li>
     *                        <li> == CAdESException.ecUnknown
     *                        (найденный OID не удовлетворяет условию ни одного из известных OID).</li>
     */
    public static ASN1Sequence getAttributeValue(
            AttributeTable attrTable,
            ASN1ObjectIdentifier oid,
            int entryIndex)
            throws CAdESException {
        ASN1Set attrSet = getAttributeSet(attrTable, oid);
        if (null == attrSet) {
            return null;
        }

        //Проверяем, что OID относится к известным атрибутам.
        boolean isKnownOid =
                PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.equals(oid)
                        || PKCSObjectIdentifiers.id_aa_ets_escTimeStamp.equals(oid)
                        || PKCSObjectIdentifiers.id_aa_ets_certValues.equals(oid)
                        || PKCSObjectIdentifiers.id_aa_ets_revocationValues.equals(oid)
                        || PKCSObjectIdentifiers.id_aa_ets_certificateRefs.equals(oid)
                        || PKCSObjectIdentifiers.id_aa_ets_revocationRefs.equals(oid)
                        || PKCSObjectIdentifiers.id_aa_signingCertificateV2.equals(oid)
                        || PKCSObjectIdentifiers.id_aa_signingCertificate.equals(oid)
                        || PKCSObjectIdentifiers.id_aa_otherSigCert.equals(oid);
        // Only the listed attribute OIDs are accepted. Any other throws ecUnknown even when it is
        // present in the table.
        if (!isKnownOid)
            throw new CAdESException(
                    "Unknown attribute OID: " + oid.getId(),
                    CAdESException.ecUnknown);

        // The single-instance check runs before indexing, so for these OIDs only entryIndex 0 can
        // succeed. Other accepted OIDs may have many values.
        if (singleInstanceOids.contains(oid)
                && (attrSet.size() > 1)) {
            throw new CAdESException(
                    "Only a single instance of this attribute " + oid.getId() + " shall occur with an electronic signature.",
                    CAdESException.ecSignatureWrongAttributeCount);
        }

        // entryIndex is not range-checked here; a value outside 0..size-1 fails in getObjectAt.
        // Each value must be a SEQUENCE, or a ClassCastException is thrown.
        return (ASN1Sequence) attrSet.getObjectAt(entryIndex);
    }

    /**
     * Добавляет в массив подписей массив контрподписей.
     *
     * @param currentCountersignatures таблица контрподписей
     * @param info                     контрподпись
     * @return итоговый массив подписей с учетом контрподписи
     */
    public static ASN1EncodableVector appendCounterSignature(
            ASN1Set currentCountersignatures,
            SignerInformation info) {
        //Добавляем в контрподпись.
        ASN1EncodableVector allCountersigns = new ASN1EncodableVector();
        // Existing countersignatures keep their order and the new one is appended last. A null set
        // means there are none yet.
        if (currentCountersignatures != null)
            for (int i = 0; i != currentCountersignatures.size(); i++) {
                allCountersigns.add(currentCountersignatures.getObjectAt(i));
            }
        allCountersigns.add(info.toASN1Structure());

        //Создание атрибута для контрподписи.
        ASN1EncodableVector counterSignatureAttribute = new ASN1EncodableVector();
        // Returns the attribute's fields, OID then value SET, as a vector rather than an
        // Attribute, ready to be wrapped in a SEQUENCE.
        counterSignatureAttribute.add(new DERObjectIdentifier(PKCSObjectIdentifiers.pkcs_9_at_counterSignature.getId()));
        counterSignatureAttribute.add(new DERSet(allCountersigns));
        return counterSignatureAttribute;
    }

    /**
     * Возвращает коллекцию OCSP-URL из полученного сертификата.
     *
     * @param cert сертификат
     * @return коллекция OCSP-URL
     */
    public static Collection getOcspUrls(X509Certificate cert) {
        // 1.3.6.1.5.5.7.48.1 is the id-ad-ocsp access method. The collection is empty when the
        // certificate has no AuthorityInfoAccess.
        return getUrls(cert, "1.3.6.1.5.5.7.48.1");
    }

    /**
     * Возвращает URL для CA Issuer из полученного сертификата.
     *
     * @param cert сертификат
     * @return URL для CA Issuer
     */
    public static String getCaIssuerUrl(X509Certificate cert) {
        // When several caIssuers locations exist, only the first is returned. Null when there are
        // none or parsing failed.
        Collection urls = getUrls(cert, "1.3.6.1.5.5.7.48.2");
        if (urls.size() == 0) return null;
        return (String) urls.iterator().next();
    }

    /**
     * Возвращает значение KeyIdentifier из AuthorityKeyIdentifier X509Extension
     *
     * @param akiBytes массив байт расширения
     * @return значение keyIdentifier
     * @throws IOException при ошибках распарсивания
     */
    public static byte[] getAuthorityKeyIdentifier(byte[] akiBytes)
            throws IOException {
        AuthorityKeyIdentifier authorityKeyIdentifier;
        if (akiBytes == null) authorityKeyIdentifier = null;
        else {
            // The bytes are an OCTET STRING wrapping the AuthorityKeyIdentifier SEQUENCE, hence
            // two parses.
            DEROctetString akiExt =
                    (DEROctetString) new ASN1InputStream(new ByteArrayInputStream(akiBytes)).readObject();
            authorityKeyIdentifier =
                    new AuthorityKeyIdentifier(
                            (ASN1Sequence)
                                    new ASN1InputStream(new ByteArrayInputStream(akiExt.getOctets())).
                                            readObject()
                    );
        }
        // Null input gives null. A present extension without a keyIdentifier field also gives
        // null.
        return authorityKeyIdentifier != null ? authorityKeyIdentifier.getKeyIdentifier() : null;
    }

    /**
     * Возвращает значение KeyIdentifier из SubjectKeyIdentifier X509Extension
     *
     * @param skiBytes массив байт расширения
     * @return значение keyIdentifier
     * @throws IOException при ошибках распарсивания
     */
    public static byte[] getSubjectKeyIdentifier(byte[] skiBytes)
            throws IOException {
        // Same two-layer decoding as for the authority key identifier; null input returns null.
        if (skiBytes == null) return null;
        ASN1OctetString octs =
                ASN1OctetString.getInstance(
                        new ASN1InputStream(new ByteArrayInputStream(skiBytes)).readObject());
        SubjectKeyIdentifier skI =
                SubjectKeyIdentifier.getInstance(
                        new ASN1InputStream(new ByteArrayInputStream(octs.getOctets())).readObject());
        return skI.getKeyIdentifier();
    }
}
