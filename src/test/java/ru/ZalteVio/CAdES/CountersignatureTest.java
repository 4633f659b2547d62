/*
 * Tests countersigners added to a decoded CAdES-BES signer through CAdESSigner.addCountersigner.
 * Countersignatures are made with Bouncy Castle's generateCounterSigners and a
 * SigningCertificateAttributeGenerator. addCountersigner changes the CAdESSigner and not the
 * CMSSignedData it came from, so the updated SignerInformation is written back with replaceSigners
 * and the bytes are decoded again. The other tests check that a signer with a content-type
 * attribute is refused, and that a countersignature over a different signature value fails
 * verification.
 */
package ru.ZalteVio.CAdES;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.junit.Test;

import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.tsattribute.SigningCertificateAttributeGenerator;
import ru.ZalteVio.stubs.pki.Credential;

public class CountersignatureTest {

    private static final byte[] DATA = "countersigned content".getBytes();

    /**
     * Signs attached and then decodes, so callers get a CAdESSigner backed by parsed
     * SignerInformation, as for a received signature.
     */
    private static CAdESSignature signBes(Credential signer) throws Exception {
        CAdESSignature signature = new CAdESSignature(false);
        signature.addSigner(signer.getPrivateKey(), signer.getChain(), CAdESType.CAdES_BES, null);
        return new CAdESSignature(signature.sign(DATA), null, null);
    }

    /**
     * A countersignature by {@code counter} over the signature value of {@code signed}, with
     * the signed attributes of a countersignature.
     */
    private static SignerInformation countersign(Credential counter, SignerInformation signed)
            throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // Encryption OID comes before digest OID, as Bouncy Castle's addSigner expects; the
        // unsigned-attribute generator is null, so the countersigner has no unsigned attributes.
        generator.addSigner(counter.getPrivateKey(), counter.getCertificate(), "1.2.643.2.2.19",
                "1.2.643.2.2.9", new SigningCertificateAttributeGenerator(true,
                        new X509CertificateHolder(counter.getCertificate().getEncoded())), null);
        // generateCounterSigners signs the signature value of signed; the first and only
        // countersigner in the returned store is taken.
        return (SignerInformation) generator.generateCounterSigners(signed, "JCP")
                .getSigners().iterator().next();
    }

    @Test
    public void addsCountersignersAndVerifiesThem() throws Exception {
        Credential signer = TestPki.PKI.issueSigner("Countersigned signer");
        Credential first = TestPki.PKI.issueSigner("First countersigner");
        Credential second = TestPki.PKI.issueSigner("Second countersigner");
        CAdESSignature decoded = signBes(signer);
        CAdESSigner signerInfo = decoded.getCAdESSignerInfo(0);

        // The second call reads getSignerInfo() again, which already holds the first
        // countersigner; this does not matter, because a countersignature covers only the
        // signature value, and adding unsigned attributes leaves that value unchanged.
        signerInfo.addCountersigner(countersign(first, signerInfo.getSignerInfo()));
        signerInfo.addCountersigner(countersign(second, signerInfo.getSignerInfo()));
        byte[] countersigned = CMSSignedData.replaceSigners(decoded.getSignedData(),
                new SignerInformationStore(Collections.singleton(signerInfo.getSignerInfo())))
                .getEncoded();

        CAdESSigner rebuilt = new CAdESSignature(countersigned, null, null).getCAdESSignerInfo(0);
        CAdESSigner[] countersigners = rebuilt.getCAdESCountersignerInfos();
        // Both countersigners survive encoding and decoding, and each gets a type like any signer;
        // its signing-certificate attribute makes it CAdES_BES.
        assertEquals(2, countersigners.length);
        assertEquals(CAdESType.CAdES_BES, countersigners[0].getSignatureType());
        // The list supplies every certificate directly: the signer, both countersigners and the
        // root.
        rebuilt.verify(Arrays.asList(signer.getCertificate(), first.getCertificate(),
                second.getCertificate(), TestPki.PKI.getRootCertificate()), null, null, true);
    }

    @Test
    public void refusesCountersignerWithContentType() throws Exception {
        Credential signer = TestPki.PKI.issueSigner("Signer with bad countersigner");
        Credential counter = TestPki.PKI.issueSigner("Countersigner with content-type");
        CAdESSigner signerInfo = signBes(signer).getCAdESSignerInfo(0);
        // A plain signature over the signature value carries a content-type attribute.
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSigner(counter.getPrivateKey(), counter.getCertificate(), "1.2.643.2.2.19",
                "1.2.643.2.2.9");
        // The signature value is signed as detached content, so the covered bytes are those of a
        // countersignature; only the attribute set differs.
        SignerInformation withContentType = (SignerInformation) generator.generate(
                new CMSProcessableByteArray(signerInfo.getSignerInfo().getSignature()), false, "JCP")
                .getSignerInfos().getSigners().iterator().next();
        try {
            // The attributes are checked when the countersigner is added, before any encoding or
            // verification.
            signerInfo.addCountersigner(withContentType);
            fail();
        } catch (CAdESException e) {
            assertEquals(CAdESException.ecSignerWrongCountersignature, e.getErrorCode());
        }
    }

    @Test
    public void countersignerOverOtherSignatureFailsVerify() throws Exception {
        Credential signer = TestPki.PKI.issueSigner("Signer of wrong countersigner");
        Credential counter = TestPki.PKI.issueSigner("Countersigner of another signature");
        CAdESSignature decoded = signBes(signer);
        CAdESSigner signerInfo = decoded.getCAdESSignerInfo(0);
        // other is a separate signature made by the countersigner's own credential, so the
        // countersignature below covers a signature value that is not signerInfo's.
        SignerInformation other = signBes(counter).getCAdESSignerInfo(0).getSignerInfo();

        // addCountersigner accepts it because its attributes are correct; the mismatch appears
        // only when the countersignature is verified.
        signerInfo.addCountersigner(countersign(counter, other));
        byte[] countersigned = CMSSignedData.replaceSigners(decoded.getSignedData(),
                new SignerInformationStore(Collections.singleton(signerInfo.getSignerInfo())))
                .getEncoded();
        try {
            // The main signer is unchanged, so the expected ecSignatureInvalid comes from the
            // countersigner.
            new CAdESSignature(countersigned, null, null).verify(
                    Arrays.asList(signer.getCertificate(), counter.getCertificate()));
            fail();
        } catch (CAdESException e) {
            assertEquals(CAdESException.ecSignatureInvalid, e.getErrorCode());
        }
    }
}
