/*
 * Tests upgrading existing signatures and TSA time-stamp tokens by adding unsigned attributes. A
 * decoded BES signer is enhanced through CAdESSigner.enhance, and the result is copied back into
 * the CMS with CMSSignedData.replaceSigners before it is decoded again. enhance rejects a signer
 * already at the target type and an unsupported target. Two TimeStampEnhancer classes from
 * different packages work on the same token, each twice, so the second pass starts from a token
 * that already has unsigned attributes. typeOf reads the CAdES type of a token's signer.
 */
package ru.ZalteVio.CAdES;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.Test;

import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.http.TimeStampClient;
import ru.ZalteVio.CAdES.timestamp2.TimeStampEnhancer;
import ru.ZalteVio.CAdES.timestamp2.TimeStampImprint;
import ru.ZalteVio.stubs.pki.Credential;

public class CAdESEnhanceTest {

    private static final byte[] DATA = "content to enhance".getBytes();

    @Test
    public void enhancesBesSignerToXLongType1() throws Exception {
        Credential signer = TestPki.PKI.issueSigner("Enhanced signer");
        CAdESSignature signature = new CAdESSignature(false);
        signature.addSigner(signer.getPrivateKey(), signer.getChain(), CAdESType.CAdES_BES, null);
        CAdESSignature decoded = new CAdESSignature(signature.sign(DATA), null, null);

        CAdESSigner bes = decoded.getCAdESSignerInfo(0);
        // enhance updates the signer held by bes, not decoded's CMSSignedData, so the new
        // SignerInformation has to be put back with replaceSigners before encoding.
        bes.enhance("JCP", "1.2.643.2.2.9", signer.getChain(), TestPki.PKI.getTsaUrl(),
                CAdESType.CAdES_X_Long_Type_1);
        byte[] enhanced = CMSSignedData.replaceSigners(decoded.getSignedData(),
                new SignerInformationStore(Collections.singleton(bes.getSignerInfo()))).getEncoded();

        CAdESSignature xl = new CAdESSignature(enhanced, null, null);
        assertEquals(CAdESType.CAdES_X_Long_Type_1, xl.getCAdESSignerInfo(0).getSignatureType());
        xl.verify(signer.getChain());
    }

    @Test
    public void refusesXLongType1SignerAndOtherTargets() throws Exception {
        Credential signer = TestPki.PKI.issueSigner("Not enhanced");
        // This signer was created directly as X-Long Type 1 and is already at the target type; the
        // expected error is the generic ecUnknown, not an unsupported-type code.
        CAdESSigner xl = new CAdESSignature(CAdESXLongType1Test.signXLongType1(signer), null, null)
                .getCAdESSignerInfo(0);
        try {
            xl.enhance("JCP", "1.2.643.2.2.9", signer.getChain(), TestPki.PKI.getTsaUrl(),
                    CAdESType.CAdES_X_Long_Type_1);
            fail();
        } catch (CAdESException e) {
            assertEquals(CAdESException.ecUnknown, e.getErrorCode());
        }

        CAdESSignature signature = new CAdESSignature(false);
        signature.addSigner(signer.getPrivateKey(), signer.getChain(), CAdESType.CAdES_BES, null);
        CAdESSigner bes = new CAdESSignature(signature.sign(DATA), null, null).getCAdESSignerInfo(0);
        try {
            // BES is not an accepted target, even for a signer that is itself BES.
            bes.enhance("JCP", "1.2.643.2.2.9", signer.getChain(), TestPki.PKI.getTsaUrl(),
                    CAdESType.CAdES_BES);
            fail();
        } catch (CAdESException e) {
            assertEquals(CAdESException.ecSignatureUnsupported, e.getErrorCode());
        }
    }

    @Test
    public void enhancesTimeStampTokenWithReferencesAndValues() throws Exception {
        // The imprint is the digest of DATA computed through the JCP provider; the token is
        // requested from the local TSA over HTTP and wrapped as a TimeStampToken.
        byte[] imprint = TimeStampImprint.computeDigest("JCP", "1.2.643.2.2.9", DATA, null, false);
        TimeStampToken token = new TimeStampToken(new CMSSignedData(
                new TimeStampClient(TestPki.PKI.getTsaUrl(), null, null)
                        .requestTimeStamp(imprint, "1.2.643.2.2.9")));

        TimeStampEnhancer enhancer = new TimeStampEnhancer("JCP", "1.2.643.2.2.9", token,
                TestPki.PKI.getTsaUrl(), TestPki.PKI.getTsa().getChain());
        // After enhance, the token's signer carries the reference and value attributes that
        // CAdESTypeTest shows are read as TSA_SIGNATURE_TIME_STAMP.
        enhancer.enhance();
        assertEquals(CAdESType.TSA_SIGNATURE_TIME_STAMP, typeOf(enhancer.getToken()));
        // A token that already carries unsigned attributes is enhanced again.
        enhancer = new TimeStampEnhancer("JCP", "1.2.643.2.2.9", enhancer.getToken(),
                TestPki.PKI.getTsaUrl(), TestPki.PKI.getTsa().getChain());
        enhancer.enhance();
        assertEquals(CAdESType.TSA_SIGNATURE_TIME_STAMP, typeOf(enhancer.getToken()));

        // The class in the evidence.timestamp package takes the same constructor arguments but has
        // its own method names; it starts from the original token, not the one enhanced above.
        ru.ZalteVio.CAdES.evidence.timestamp.TimeStampEnhancer twin =
                new ru.ZalteVio.CAdES.evidence.timestamp.TimeStampEnhancer("JCP", "1.2.643.2.2.9",
                        token, TestPki.PKI.getTsaUrl(), TestPki.PKI.getTsa().getChain());
        twin.enhanceTimeStampToken();
        assertEquals(CAdESType.TSA_SIGNATURE_TIME_STAMP, typeOf(twin.getTimeStampToken()));
        twin = new ru.ZalteVio.CAdES.evidence.timestamp.TimeStampEnhancer("JCP", "1.2.643.2.2.9",
                twin.getTimeStampToken(), TestPki.PKI.getTsaUrl(), TestPki.PKI.getTsa().getChain());
        twin.enhanceTimeStampToken();
        assertEquals(CAdESType.TSA_SIGNATURE_TIME_STAMP, typeOf(twin.getTimeStampToken()));
    }

    private static Integer typeOf(TimeStampToken token) {
        // Only the first signer is read; a Bouncy Castle TimeStampToken holds exactly one signer.
        return CAdESType.getCAdESSignatureType((SignerInformation)
                token.toCMSSignedData().getSignerInfos().getSigners().iterator().next());
    }
}
