/*
 * Builds a CMS key transport recipient entry that carries a session key wrapped for the owner of
 * the recipient certificate. generate names the recipient by issuer and serial number and takes
 * the key encryption algorithm and its parameters from the sender certificate's public key. It
 * derives a GOST28147 wrapping key through key agreement between the sender private key and the
 * recipient public key under a fresh 8-byte UKM. The wrapped key, parameter set, sender public key
 * and UKM are packed into a GostR3410_KeyTransport whose encoding becomes the encrypted key.
 */
package ru.ZalteVio.CAdES.recipient;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1OctetString;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.RecipientInfoGenerator;
import org.bouncycastle.operator.GenericKey;

import ru.ZalteVio.CAdES.CAdESConfig;
import ru.ZalteVio.CAdES.exception.RecipientInfoException;
import ru.ZalteVio.JCP.ASN.Gost28147_89_EncryptionSyntax.Gost28147_89_EncryptedKey;
import ru.ZalteVio.JCP.ASN.Gost28147_89_EncryptionSyntax.Gost28147_89_ParamSet;
import ru.ZalteVio.JCP.ASN.GostR3410_EncryptionSyntax.GostR3410_KeyTransport;
import ru.ZalteVio.JCP.ASN.GostR3410_EncryptionSyntax.GostR3410_TransportParameters;
import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.SubjectPublicKeyInfo;
import ru.ZalteVio.JCP.params.AlgIdInterface;
import ru.ZalteVio.JCP.params.AlgIdSpec;

public final class KeyTransRecipientInfoGenerator implements RecipientInfoGenerator,  KeyTransportSource {

    private PrivateKey privateKey = null;
    private X509Certificate senderCertificate = null;
    private X509Certificate recipientCertificate = null;

    /**
     * Creates a key transport recipient info generator.
     */
    public KeyTransRecipientInfoGenerator(
            PrivateKey pk, X509Certificate senderCert, X509Certificate recipientCert) {
        // No checks here; a null argument surfaces later in generate as a RecipientInfoException.
        privateKey = pk;
        senderCertificate = senderCert;
        recipientCertificate = recipientCert;
    }

    /**
     * Generates encrypted symmetric key using key transport algorithm.
     */
    public final RecipientInfo generate(
            GenericKey encryptionKey) throws RecipientInfoException {
        try {
            BigInteger serNum = recipientCertificate.getSerialNumber();
            X500Principal issuerPrincipal = recipientCertificate.getIssuerX500Principal();

            org.bouncycastle.asn1.x500.X500Name x500name =
                    org.bouncycastle.asn1.x500.X500Name.getInstance(issuerPrincipal.getEncoded());
            // The recipient is named by the issuer and serial number of its certificate, with the
            // DER issuer name re-read as a Bouncy Castle X500Name.
            IssuerAndSerialNumber iasn = new IssuerAndSerialNumber(x500name, serNum);

            RecipientIdentifier ri = new RecipientIdentifier(iasn);

            Asn1BerEncodeBuffer encBuf = new Asn1BerEncodeBuffer();
            SubjectPublicKeyInfo pki = new SubjectPublicKeyInfo();
            // getEncoded of a public key yields its SubjectPublicKeyInfo, decoded here with the
            // asn1j runtime to reach the algorithm identifier and parameters.
            Asn1BerDecodeBuffer buf = new Asn1BerDecodeBuffer(senderCertificate.getPublicKey().getEncoded());
            pki.decode(buf);
            buf.reset();

            AlgIdInterface pk_info = new AlgIdSpec(pki.algorithm);
            String oid = pk_info.getOID().toString();

            DERObjectIdentifier alg_oid = new DERObjectIdentifier(oid);
            // The parameters are encoded with asn1j and re-read with ASN1InputStream, turning them
            // into the Bouncy Castle object that AlgorithmIdentifier needs.
            pki.algorithm.parameters.encode(encBuf);
            ASN1InputStream in = new ASN1InputStream(encBuf.getMsgCopy());
            DERObject params = in.readObject();
            in.close();

            AlgorithmIdentifier keyEncAlg = new AlgorithmIdentifier(alg_oid, params);

            // Eight random bytes from the CPRandom generator of the configured signature provider
            // form the UKM; the same bytes feed the agreement as an IvParameterSpec and are stored
            // in the transport parameters below.
            byte[] ukmBytes = new byte[8];
            SecureRandom secRand = SecureRandom.getInstance("CPRandom", CAdESConfig.getDefaultDigestSignatureProvider());
            secRand.nextBytes(ukmBytes);
            IvParameterSpec ukm = new IvParameterSpec(ukmBytes);

            // The private key's algorithm name selects the KeyAgreement; one final phase with the
            // recipient public key yields a secret exported as a GOST28147 wrapping key.
            String keyAgreementOID = privateKey.getAlgorithm();
            KeyAgreement keyAgree = KeyAgreement.getInstance(keyAgreementOID, CAdESConfig.getDefaultEncryptionProvider());
            keyAgree.init(privateKey, ukm, null);
            keyAgree.doPhase(recipientCertificate.getPublicKey(), true);
            SecretKey keWrapKey = keyAgree.generateSecret("GOST28147");

            // The session key must be a SecretKey; any other representation raises
            // ClassCastException, which ends as a RecipientInfoException.
            SecretKey sessionKey = (SecretKey) encryptionKey.getRepresentation();
            Cipher wrapCipher = Cipher.getInstance("GOST28147/CFB/NoPadding", CAdESConfig.getDefaultEncryptionProvider());
            wrapCipher.init(Cipher.WRAP_MODE, keWrapKey);

            // The wrapped bytes are decoded below as a Gost28147_89_EncryptedKey, so decoding
            // fails unless the wrap output has that encoding.
            byte[] wrappedKeyBytes = wrapCipher.wrap(sessionKey);

            GostR3410_KeyTransport encryptedKey = new GostR3410_KeyTransport();
            Asn1BerDecodeBuffer asnBuf = new Asn1BerDecodeBuffer(wrappedKeyBytes);
            encryptedKey.sessionEncryptedKey = new Gost28147_89_EncryptedKey();
            encryptedKey.sessionEncryptedKey.decode(asnBuf);
            asnBuf.reset();

            encryptedKey.transportParameters = new GostR3410_TransportParameters();
            // The parameter set OID comes from the crypt parameters of the sender key's algorithm
            // identifier.
            encryptedKey.transportParameters.encryptionParamSet = new Gost28147_89_ParamSet(pk_info.getCryptParams().getOID().value);
            // ephemeralPublicKey holds the sender certificate's public key, decoded again from its
            // encoding.
            encryptedKey.transportParameters.ephemeralPublicKey = new SubjectPublicKeyInfo();
            Asn1BerDecodeBuffer ephemeralKeyBuf = new Asn1BerDecodeBuffer(senderCertificate.getPublicKey().getEncoded());
            encryptedKey.transportParameters.ephemeralPublicKey.decode(ephemeralKeyBuf);
            ephemeralKeyBuf.reset();

            Asn1BerEncodeBuffer keyTransportBuf = new Asn1BerEncodeBuffer();
            encryptedKey.transportParameters.ukm = new Asn1OctetString(ukmBytes);
            encryptedKey.encode(keyTransportBuf);
            byte[] data = keyTransportBuf.getMsgCopy();

            // The whole encoded GostR3410_KeyTransport becomes the encryptedKey OCTET STRING.
            DEROctetString encKey = new DEROctetString(data);

            KeyTransRecipientInfo ktri =
                    new KeyTransRecipientInfo(ri, keyEncAlg, encKey);

            return new RecipientInfo(ktri);
        } catch (Exception e) {
            // Any failure, from provider lookup to encoding, is reported with the same message and
            // the original exception as cause.
            throw new RecipientInfoException("Invalid recipient information", e);
        }
    }

}
