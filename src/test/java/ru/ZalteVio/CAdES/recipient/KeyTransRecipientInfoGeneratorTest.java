/*
 * Checks a key-transport recipient-info generator. The first test builds the structure for a
 * random session key. It then unwraps that key by hand, using the recipient's private key and the
 * sender's ephemeral public key and UKM taken from the encoded result, and compares the bytes. The
 * second test checks that an unusable sender private key ends in RecipientInfoException.
 * Credentials come from the shared test PKI, and the lookups by provider name need both "BC" and
 * "JCP" registered, or getInstance throws NoSuchProviderException.
 */
package ru.ZalteVio.CAdES.recipient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.operator.GenericKey;
import org.junit.Test;

import ru.ZalteVio.CAdES.TestPki;
import ru.ZalteVio.CAdES.exception.RecipientInfoException;
import ru.ZalteVio.stubs.pki.Credential;

public class KeyTransRecipientInfoGeneratorTest {

    @Test
    public void recipientRecoversTheTransportedSessionKey() throws Exception {
        Credential sender = TestPki.PKI.issueSigner("Sender");
        Credential recipient = TestPki.PKI.issueRecipient("Recipient");
        // The key is 32 random bytes, the GOST 28147-89 key length, so each run checks a fresh
        // value rather than one the unwrap could match by chance.
        byte[] sessionKey = new byte[32];
        new SecureRandom().nextBytes(sessionKey);

        KeyTransRecipientInfo info = (KeyTransRecipientInfo) new KeyTransRecipientInfoGenerator(
                sender.getPrivateKey(), sender.getCertificate(), recipient.getCertificate())
                .generate(new GenericKey(new SecretKeySpec(sessionKey, "GOST28147")))
                .getInfo();
        // Reading the identifier through IssuerAndSerialNumber.getInstance means the generator
        // must name the recipient by issuer and serial number; only the serial is compared.
        assertEquals(recipient.getCertificate().getSerialNumber(),
                IssuerAndSerialNumber.getInstance(info.getRecipientIdentifier().getId())
                        .getSerialNumber().getValue());

        // GostR3410-KeyTransport: sessionEncryptedKey, [0] transportParameters
        // { encryptionParamSet, [0] ephemeralPublicKey, ukm }.
        ASN1Sequence transport = (ASN1Sequence) ASN1Object.fromByteArray(
                info.getEncryptedKey().getOctets());
        // The transport parameters are [0] IMPLICIT, so getInstance with explicit=false reads the
        // tagged content as the sequence. The indexes 1 and 2 below hold only while the generator
        // always includes the optional ephemeral key.
        ASN1Sequence parameters = ASN1Sequence.getInstance(
                (ASN1TaggedObject) transport.getObjectAt(1), false);
        // The ephemeral key is implicitly tagged as well. Re-encoding it as a plain sequence gives
        // the untagged SubjectPublicKeyInfo DER that X509EncodedKeySpec expects.
        PublicKey senderKey = KeyFactory.getInstance("ECGOST3410", "BC").generatePublic(
                new X509EncodedKeySpec(ASN1Sequence.getInstance(
                        (ASN1TaggedObject) parameters.getObjectAt(1), false).getEncoded()));
        byte[] ukm = ASN1OctetString.getInstance(parameters.getObjectAt(2)).getOctets();

        // This is the recipient side of the agreement: the recipient private key with the sender's
        // ephemeral public key and the same UKM should give the KEK the sender wrapped with.
        KeyAgreement agreement = KeyAgreement.getInstance("ECGOST3410", "JCP");
        agreement.init(recipient.getPrivateKey(), new IvParameterSpec(ukm), null);
        agreement.doPhase(senderKey, true);
        Cipher cipher = Cipher.getInstance("GOST28147/CFB/NoPadding", "JCP");
        cipher.init(Cipher.UNWRAP_MODE, agreement.generateSecret("GOST28147"));
        // The unwrap input is the DER of the whole encrypted-key structure at element 0, not just
        // its inner octets.
        SecretKey recovered = (SecretKey) cipher.unwrap(
                transport.getObjectAt(0).getDERObject().getEncoded(), "GOST28147", Cipher.SECRET_KEY);
        assertArrayEquals(sessionKey, recovered.getEncoded());
    }

    @Test
    public void failureInsideGenerateIsRecipientInfoException() throws Exception {
        Credential sender = TestPki.PKI.issueSigner("Sender without GOST key");
        Credential recipient = TestPki.PKI.issueRecipient("Recipient of a failure");
        try {
            // An RSA private key cannot take part in the GOST agreement. The try covers both the
            // constructor and generate, so the exception from either one passes the test.
            new KeyTransRecipientInfoGenerator(
                    KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate(),
                    sender.getCertificate(), recipient.getCertificate())
                    .generate(new GenericKey(new SecretKeySpec(new byte[32], "GOST28147")));
            // This is reached only if nothing is thrown. Other exception types are not caught and
            // end the test as an error.
            fail();
        } catch (RecipientInfoException expected) {
        }
    }
}
