/*
 * Builds throwaway CMS signatures with Bouncy Castle and an RSA key, choosing which signed and
 * unsigned attributes the signer carries, then decodes them with CAdESSignature and checks the
 * CAdESType it infers. decode gives each requested unsigned attribute only a NULL value, so the
 * tests vary which attributes are present, not what they hold. createSigner must run before any
 * test, because keys and certificate are static fields shared by every signature built here.
 */
package ru.ZalteVio.CAdES;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Hashtable;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.CAdES.tsattribute.SigningCertificateAttributeGenerator;

/**
 * The type of a decoded signer follows from its attributes.
 */
public class CAdESTypeTest {

    /**
     * These are the four ETS reference and value attributes; with the signing-certificate
     * attribute they make a signer read as TSA_SIGNATURE_TIME_STAMP.
     */
    private static final ASN1ObjectIdentifier[] REFERENCES_AND_VALUES = {
        PKCSObjectIdentifiers.id_aa_ets_certificateRefs,
        PKCSObjectIdentifiers.id_aa_ets_revocationRefs,
        PKCSObjectIdentifiers.id_aa_ets_certValues,
        PKCSObjectIdentifiers.id_aa_ets_revocationValues };

    private static KeyPair keys;
    private static X509Certificate certificate;

    @BeforeClass
    public static void createSigner() throws Exception {
        // Runs once for the class, before any key generation, signing or decoding.
        Utility.initJCPAlgorithms();
        // RSA from the BC provider keeps this class off the local PKI; a self-signed certificate
        // is enough, because these tests only decode and never verify.
        keys = KeyPairGenerator.getInstance("RSA", "BC").generateKeyPair();
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        X500Principal name = new X500Principal("CN=Type test");
        generator.setSerialNumber(BigInteger.ONE);
        generator.setIssuerDN(name);
        generator.setSubjectDN(name);
        // Starting the validity a minute in the past means the certificate is already valid when
        // it is created.
        generator.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
        generator.setPublicKey(keys.getPublic());
        generator.setSignatureAlgorithm("SHA256WithRSAEncryption");
        certificate = generator.generate(keys.getPrivate(), "BC");
    }

    private static CAdESSignature decode(CMSAttributeTableGenerator signed,
            ASN1ObjectIdentifier... unsigned) throws Exception {
        // The table is keyed by attribute OID, so an OID passed twice in unsigned leaves a single
        // attribute.
        Hashtable attributes = new Hashtable();
        for (ASN1ObjectIdentifier oid : unsigned) {
            attributes.put(oid, new Attribute(oid, new DERSet(DERNull.INSTANCE)));
        }
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSigner(keys.getPrivate(), certificate, CMSSignedDataGenerator.DIGEST_SHA256,
                signed, unsigned.length == 0 ? null
                        : new SimpleAttributeTableGenerator(new AttributeTable(attributes)));
        // The three content bytes are embedded, so decode needs no separate content.
        byte[] cms = generator.generate(new CMSProcessableByteArray(new byte[] {1, 2, 3}), true, "BC")
                .getEncoded();
        // Decoding alone determines the type; refusesSignerOfIncompleteType relies on this
        // constructor throwing.
        return new CAdESSignature(cms, null, null);
    }

    private static CMSAttributeTableGenerator signingCertificate() throws Exception {
        // This attribute names the test certificate, and its presence turns a signer that would
        // read as PKCS7 into CAdES_BES.
        return new SigningCertificateAttributeGenerator(false,
                new X509CertificateHolder(certificate.getEncoded()), 1);
    }

    private static Integer type(CMSAttributeTableGenerator signed, ASN1ObjectIdentifier... unsigned)
            throws Exception {
        return decode(signed, unsigned).getCAdESSignerInfo(0).getSignatureType();
    }

    @Test
    public void detectsTypeFromSignerAttributes() throws Exception {
        // Bouncy Castle's default signed attributes include no signing-certificate attribute, so
        // this signer reads as PKCS7.
        assertEquals(CAdESType.PKCS7, type(new DefaultSignedAttributeTableGenerator()));
        assertEquals(CAdESType.CAdES_BES, type(signingCertificate()));
        assertEquals(CAdESType.TSA_SIGNATURE_TIME_STAMP,
                type(signingCertificate(), REFERENCES_AND_VALUES));
        // X-Long Type 1 takes all six: the signature time-stamp, both references, the ESC
        // time-stamp and both values.
        assertEquals(CAdESType.CAdES_X_Long_Type_1, type(signingCertificate(),
                PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                PKCSObjectIdentifiers.id_aa_ets_certificateRefs,
                PKCSObjectIdentifiers.id_aa_ets_revocationRefs,
                PKCSObjectIdentifiers.id_aa_ets_escTimeStamp,
                PKCSObjectIdentifiers.id_aa_ets_certValues,
                PKCSObjectIdentifiers.id_aa_ets_revocationValues));
    }

    @Test
    public void refusesSignerOfIncompleteType() throws Exception {
        try {
            // A signature time-stamp alone makes no complete type, so the decode call itself
            // throws.
            decode(signingCertificate(), PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
            fail();
        } catch (CAdESException e) {
            assertEquals(CAdESException.ecSignatureUnsupported, e.getErrorCode());
        }
    }
}
