package ru.ZalteVio.CAdES;

import java.net.URL;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

import ru.ZalteVio.JCP.JCP;
import ru.ZalteVio.reprov.RevCheck;
import ru.ZalteVio.stubs.pki.LocalPki;

/**
 * Starts the stand-in PKI once and sets up the JVM as a deployment of the library would: the
 * JCP and RevCheck providers registered and online CRL checking enabled.
 */
public final class TestPki {

    public static final LocalPki PKI;

    static {
        // Turns on fetching CRLs from certificates' distribution points for the Sun, RevCheck and
        // IBM path checkers.
        System.setProperty("com.sun.security.enableCRLDP", "true");
        System.setProperty("ru.ZalteVio.reprov.enableCRLDP", "true");
        System.setProperty("com.ibm.security.enableCRLDP", "true");
        Security.addProvider(new JCP());
        Security.addProvider(new RevCheck());
        try {
            // A start failure fails the first class that touches TestPki with its cause; later
            // uses then get NoClassDefFoundError.
            PKI = LocalPki.start();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestPki() {
    }

    /** The CA's current CRL, as served by its distribution point. */
    public static X509CRL currentCrl() throws Exception {
        // Fetched on every call, so revocations made since the last call are listed.
        return (X509CRL) CertificateFactory.getInstance("X.509")
                .generateCRL(new URL(PKI.getCrlUrl()).openStream());
    }
}
