package ru.ZalteVio.CAdES.certchain;

import static org.junit.Assert.assertEquals;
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

import org.bouncycastle.jce.ECGOST3410NamedCurveTable;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

import ru.ZalteVio.CAdES.TestPki;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.stubs.pki.Credential;

/**
 * The chain ends at a root from the JVM's cacerts and at no other.
 */
public class ChainValidatorTest {

    @Test
    public void takesTheRootFromCacertsAndRefusesAnUntrustedOne() throws Exception {
        Credential signer = TestPki.PKI.issueSigner("Chain signer");
        ChainValidator validator = new ChainValidator("JCP");
        validator.buildChain(Utility.getIssuerSerial(signer.getCertificate()),
                Collections.singleton(signer.getCertificate()), false);
        assertEquals(Arrays.asList(signer.getCertificate(), TestPki.PKI.getRootCertificate()),
                new ArrayList(validator.getCertificateChain()));

        KeyPairGenerator keys = KeyPairGenerator.getInstance("ECGOST3410", "BC");
        keys.initialize(ECGOST3410NamedCurveTable.getParameterSpec("GostR3410-2001-CryptoPro-A"));
        KeyPair pair = keys.generateKeyPair();
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        X500Principal name = new X500Principal("CN=Untrusted root");
        generator.setSerialNumber(BigInteger.ONE);
        generator.setIssuerDN(name);
        generator.setSubjectDN(name);
        generator.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
        generator.setPublicKey(pair.getPublic());
        generator.setSignatureAlgorithm("GOST3411withECGOST3410");
        X509Certificate untrusted = generator.generate(pair.getPrivate(), "BC");
        try {
            new ChainValidator("JCP").buildChain(Utility.getIssuerSerial(untrusted),
                    Collections.singleton(untrusted), false);
            fail();
        } catch (CAdESException e) {
            assertEquals(CAdESException.ecBuilderRootIsUntrusted, e.getErrorCode());
        }
    }
}
