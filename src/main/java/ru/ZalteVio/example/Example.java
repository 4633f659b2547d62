/*
 * Runs six signing, verifying and key-transport jobs in turn against a local PKI that is started
 * first and stopped in finally. The input bytes, the PKI and the signing credential are kept in
 * static fields that the steps share. Each job is an anonymous Step whose failure is printed, so
 * later jobs still run. Jobs that change a signer re-encode the CMS with replaceSigner and decode
 * it again before verifying.
 */
package ru.ZalteVio.example;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.operator.GenericKey;

import ru.ZalteVio.CAdES.CAdESSignature;
import ru.ZalteVio.CAdES.CAdESSigner;
import ru.ZalteVio.CAdES.CAdESType;
import ru.ZalteVio.CAdES.recipient.KeyTransRecipientInfoGenerator;
import ru.ZalteVio.CAdES.tsattribute.SigningCertificateAttributeGenerator;
import ru.ZalteVio.JCP.JCP;
import ru.ZalteVio.reprov.RevCheck;
import ru.ZalteVio.stubs.pki.Credential;
import ru.ZalteVio.stubs.pki.LocalPki;

/**
 * Runs each job of the library on the text or file named on the command line, against the
 * stand-in PKI of stubs/, and prints each result.
 */
public final class Example {

    /**
     * Set in main before any step runs; sign, verify and keyTransport depend on them.
     */
    private static LocalPki pki;
    private static Credential signer;
    private static byte[] data;

    public static void main(String[] args) throws Exception {
        // With no argument, new File("") is not a file and the default text is signed. An argument
        // that names no file is signed as its own UTF-8 text.
        File file = new File(args.length > 0 ? args[0] : "");
        data = file.isFile() ? Files.readAllBytes(file.toPath())
                : (args.length > 0 ? args[0] : "Hello, CAdES").getBytes("UTF-8");

        // What a deployment does: register the providers and enable online CRL checking.
        Security.addProvider(new JCP());
        Security.addProvider(new RevCheck());
        System.setProperty("com.sun.security.enableCRLDP", "true");
        System.setProperty("ru.ZalteVio.reprov.enableCRLDP", "true");
        System.setProperty("com.ibm.security.enableCRLDP", "true");

        // Started outside the try, so stop runs only for a PKI that did start. The finally also
        // covers a failing issueSigner.
        pki = LocalPki.start();
        try {
            signer = pki.issueSigner("Example signer");
            step("CAdES-BES attached", new Step() {
                public String run() throws Exception {
                    // An attached signature carries its content, so null is passed as the external
                    // content.
                    return verify(sign(false, CAdESType.CAdES_BES), null);
                }
            });
            step("CAdES-BES detached", new Step() {
                public String run() throws Exception {
                    // A detached signature lacks the content, so the same data must be passed back
                    // to verify it.
                    return verify(sign(true, CAdESType.CAdES_BES), data);
                }
            });
            step("CAdES-X Long Type 1", new Step() {
                public String run() throws Exception {
                    CAdESSignature signature = decode(sign(false, CAdESType.CAdES_X_Long_Type_1), null);
                    signature.verify(signer.getChain());
                    CAdESSigner info = signature.getCAdESSignerInfo(0);
                    return "verified; signature-time-stamp "
                            + info.getSignatureTimestampToken().getTimeStampInfo().getGenTime()
                            + ", CAdES-C-time-stamp "
                            + info.getCAdESCTimestampToken().getTimeStampInfo().getGenTime();
                }
            });
            step("enhance CAdES-BES to X Long Type 1", new Step() {
                public String run() throws Exception {
                    // Enhancing starts from a freshly decoded CAdES-BES signature, so the result
                    // comes only from enhance.
                    CAdESSignature bes = decode(sign(false, CAdESType.CAdES_BES), null);
                    CAdESSigner info = bes.getCAdESSignerInfo(0);
                    info.enhance("JCP", "1.2.643.2.2.9", signer.getChain(), pki.getTsaUrl(),
                            CAdESType.CAdES_X_Long_Type_1);
                    // The changed signer info is placed into a rebuilt CMS, which is then decoded
                    // and verified from its encoding.
                    return verify(replaceSigner(bes, info.getSignerInfo()), null);
                }
            });
            step("countersign", new Step() {
                public String run() throws Exception {
                    // A separate credential, so the countersignature is made with a key other than
                    // the main signer's.
                    Credential counter = pki.issueSigner("Example countersigner");
                    CAdESSignature bes = decode(sign(false, CAdESType.CAdES_BES), null);
                    CAdESSigner info = bes.getCAdESSignerInfo(0);
                    CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
                    generator.addSigner(counter.getPrivateKey(), counter.getCertificate(),
                            "1.2.643.2.2.19", "1.2.643.2.2.9",
                            new SigningCertificateAttributeGenerator(true, new X509CertificateHolder(
                                    counter.getCertificate().getEncoded())), null);
                    // Only the first signer produced by generateCounterSigners is attached.
                    info.addCountersigner((SignerInformation) generator.generateCounterSigners(
                            info.getSignerInfo(), "JCP").getSigners().iterator().next());
                    // Decoding the re-encoded CMS shows that the countersigner survives
                    // serialization.
                    CAdESSigner rebuilt = decode(replaceSigner(bes, info.getSignerInfo()), null)
                            .getCAdESSignerInfo(0);
                    rebuilt.verify(Arrays.asList(signer.getCertificate(), counter.getCertificate(),
                            pki.getRootCertificate()), null, null, true);
                    return rebuilt.getCAdESCountersignerInfos().length + " countersigner(s), verified";
                }
            });
            step("GOST key-transport recipient info", new Step() {
                public String run() throws Exception {
                    return keyTransport();
                }
            });
        } finally {
            pki.stop();
        }
    }

    private interface Step {
        String run() throws Exception;
    }

    /**
     * Only Exception is caught, so one failing job prints FAILED and the next job still runs.
     */
    private static void step(String name, Step step) {
        try {
            System.out.println(name + ": " + step.run());
        } catch (Exception e) {
            System.out.println(name + ": FAILED: " + e);
        }
    }

    private static byte[] sign(boolean detached, Integer type) throws Exception {
        CAdESSignature signature = new CAdESSignature(detached);
        signature.addSigner(signer.getPrivateKey(), signer.getChain(), type, pki.getTsaUrl());
        return signature.sign(data);
    }

    /** Decodes a signature and prints the type of each signer. */
    private static CAdESSignature decode(byte[] cms, byte[] content) throws Exception {
        // Prints "null" as the type name for a type value unknown to CAdESType.
        CAdESSignature signature = new CAdESSignature(cms, content, null);
        for (CAdESSigner info : signature.getCAdESSignerInfos()) {
            System.out.println("  decoded signer: "
                    + CAdESType.getSignatureTypeName(info.getSignatureType()));
        }
        return signature;
    }

    private static String verify(byte[] cms, byte[] content) throws Exception {
        CAdESSignature signature = decode(cms, content);
        signature.verify(signer.getChain());
        // Reports only the first signer, the only one sign creates.
        CAdESSigner info = signature.getCAdESSignerInfo(0);
        return "verified, signer " + info.getSignerCertificate().getSubjectX500Principal()
                + ", type " + CAdESType.getSignatureTypeName(info.getSignatureType());
    }

    private static byte[] replaceSigner(CAdESSignature signature, SignerInformation info)
            throws Exception {
        // Replaces every signer of the CMS with the single given one.
        return CMSSignedData.replaceSigners(signature.getSignedData(),
                new SignerInformationStore(Collections.singleton(info))).getEncoded();
    }

    /** Transports a session key to a recipient, then recovers it as the recipient would. */
    private static String keyTransport() throws Exception {
        Credential recipient = pki.issueRecipient("Example recipient");
        // A 32-byte random session key is what the recipient must recover.
        byte[] sessionKey = new byte[32];
        new SecureRandom().nextBytes(sessionKey);
        KeyTransRecipientInfo info = (KeyTransRecipientInfo) new KeyTransRecipientInfoGenerator(
                signer.getPrivateKey(), signer.getCertificate(), recipient.getCertificate())
                .generate(new GenericKey(new SecretKeySpec(sessionKey, "GOST28147"))).getInfo();

        // GostR3410-KeyTransport: sessionEncryptedKey, [0] { encryptionParamSet,
        // [0] ephemeralPublicKey, ukm }.
        ASN1Sequence transport = (ASN1Sequence) ASN1Object.fromByteArray(
                info.getEncryptedKey().getOctets());
        // Element 1 of the transport is the implicitly tagged parameters, so it is read with
        // explicit set to false.
        ASN1Sequence parameters = ASN1Sequence.getInstance(
                (ASN1TaggedObject) transport.getObjectAt(1), false);
        // The ephemeral key at index 1 of the parameters is re-encoded as an X.509 public key
        // structure and decoded with the BC provider.
        PublicKey senderKey = KeyFactory.getInstance("ECGOST3410", "BC").generatePublic(
                new X509EncodedKeySpec(ASN1Sequence.getInstance(
                        (ASN1TaggedObject) parameters.getObjectAt(1), false).getEncoded()));
        KeyAgreement agreement = KeyAgreement.getInstance("ECGOST3410", "JCP");
        // The ukm at index 2 is passed as the IV of the key agreement with the recipient's private
        // key.
        agreement.init(recipient.getPrivateKey(), new IvParameterSpec(
                ASN1OctetString.getInstance(parameters.getObjectAt(2)).getOctets()), null);
        agreement.doPhase(senderKey, true);
        Cipher cipher = Cipher.getInstance("GOST28147/CFB/NoPadding", "JCP");
        cipher.init(Cipher.UNWRAP_MODE, agreement.generateSecret("GOST28147"));
        // The DER encoding of sessionEncryptedKey at index 0 is unwrapped with the agreed key.
        byte[] recovered = cipher.unwrap(transport.getObjectAt(0).getDERObject().getEncoded(),
                "GOST28147", Cipher.SECRET_KEY).getEncoded();
        // The serial is printed in hexadecimal. The comparison is true only when the unwrapped key
        // equals the generated one byte for byte.
        return "recipient serial "
                + IssuerAndSerialNumber.getInstance(info.getRecipientIdentifier().getId())
                        .getSerialNumber().getValue().toString(16)
                + ", recovered key matches: " + Arrays.equals(sessionKey, recovered);
    }
}
