/*
 * Tests ChainValidator chain building, the private key usage period checks in RevocationRefBuilder
 * and CertificateRevocationCheck, and the defaults of Utility.getBooleanProperty. The chain test
 * uses a signer issued by the local PKI and a self-signed certificate that has no trust. The
 * period test makes a self-signed ECGOST3410 certificate whose extension has only a notAfter
 * bound, and both checkers must accept and refuse the same dates. selfSigned builds these
 * certificates with Bouncy Castle, adding the extension only when one is given.
 */
package ru.ZalteVio.CAdES.certchain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.jce.ECGOST3410NamedCurveTable;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

import ru.ZalteVio.CAdES.TestPki;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.revocation.cert.CertificateRevocationCheck;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.stubs.pki.Credential;

/**
 * The chain ends at a root from the JVM's cacerts and at no other; the private key usage period
 * of a chain certificate is checked at the bounds it has.
 */
public class ChainValidatorTest {

    @Test
    public void takesTheRootFromCacertsAndRefusesAnUntrustedOne() throws Exception {
        // Reading TestPki.PKI first runs TestPki's static setup, which registers the providers and
        // starts the PKI.
        Credential signer = TestPki.PKI.issueSigner("Chain signer");
        ChainValidator validator = new ChainValidator("JCP");
        // Only the signer's certificate is given, so buildChain has to supply the root itself; the
        // chain it returns has no intermediate.
        validator.buildChain(Utility.getIssuerSerial(signer.getCertificate()),
                Collections.singleton(signer.getCertificate()), false);
        assertEquals(Arrays.asList(signer.getCertificate(), TestPki.PKI.getRootCertificate()),
                new ArrayList(validator.getCertificateChain()));

        // Being self-signed, this certificate is its own root, and the validator refuses it as
        // untrusted.
        X509Certificate untrusted = selfSigned("CN=Untrusted root", null);
        try {
            new ChainValidator("JCP").buildChain(Utility.getIssuerSerial(untrusted),
                    Collections.singleton(untrusted), false);
            fail();
        } catch (CAdESException e) {
            assertEquals(CAdESException.ecBuilderRootIsUntrusted, e.getErrorCode());
        }
    }

    @Test
    public void privateKeyUsagePeriodWithOneBoundChecksThatBound() throws Exception {
        Date notAfter = new Date(System.currentTimeMillis() + 600000);
        // The sequence holds only the implicitly tagged [1] notAfter field and no [0] notBefore,
        // so the period has no lower bound.
        X509Certificate certificate = selfSigned("CN=Usage period",
                new DERSequence(new DERTaggedObject(false, 1, new DERGeneralizedTime(notAfter))));
        // notAfter is 10 minutes from now and later is 11 minutes from now, so later falls outside
        // the period while the certificate itself is valid for an hour.
        Date later = new Date(notAfter.getTime() + 60000);

        // The current time passes in both checkers, since there is no lower bound to fall before.
        new RevocationRefBuilder(certificate, null, null).checkPrivateKeyUsagePeriod(new Date());
        new CertificateRevocationCheck(certificate, null, null).checkPrivateKeyUsage(new Date());
        // Past the upper bound, both checkers throw the same error code.
        try {
            new RevocationRefBuilder(certificate, null, null).checkPrivateKeyUsagePeriod(later);
            fail();
        } catch (CAdESException e) {
            assertEquals(CAdESException.ecSignaturePrivateKeyUsagePeriodExpiredOrNotYetValid,
                    e.getErrorCode());
        }
        try {
            new CertificateRevocationCheck(certificate, null, null).checkPrivateKeyUsage(later);
            fail();
        } catch (CAdESException e) {
            assertEquals(CAdESException.ecSignaturePrivateKeyUsagePeriodExpiredOrNotYetValid,
                    e.getErrorCode());
        }
    }

    @Test
    public void unsetPropertyTakesTheDefault() {
        // An unset property returns whatever default is passed in, true or false.
        assertTrue(Utility.getBooleanProperty("ru.zaltevio.unsetProperty", true));
        assertFalse(Utility.getBooleanProperty("ru.zaltevio.unsetProperty", false));
    }

    /** A self-signed GOST certificate valid for an hour, with a private key usage period if given. */
    private static X509Certificate selfSigned(String subject, DERSequence privateKeyUsagePeriod)
            throws Exception {
        KeyPairGenerator keys = KeyPairGenerator.getInstance("ECGOST3410", "BC");
        keys.initialize(ECGOST3410NamedCurveTable.getParameterSpec("GostR3410-2001-CryptoPro-A"));
        KeyPair pair = keys.generateKeyPair();
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        X500Principal name = new X500Principal(subject);
        generator.setSerialNumber(BigInteger.ONE);
        generator.setIssuerDN(name);
        generator.setSubjectDN(name);
        // The certificate's one-hour validity outlasts the 10-minute usage period, so in the
        // period test only the extension bound can fail.
        generator.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
        generator.setPublicKey(pair.getPublic());
        generator.setSignatureAlgorithm("GOST3411withECGOST3410");
        // The extension is added as non-critical and only when a period is given.
        if (privateKeyUsagePeriod != null) {
            generator.addExtension(X509Extension.privateKeyUsagePeriod, false,
                    privateKeyUsagePeriod);
        }
        return generator.generate(pair.getPrivate(), "BC");
    }
}
