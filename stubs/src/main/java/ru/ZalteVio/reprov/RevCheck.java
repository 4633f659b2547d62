/*
 * Stand-in for the vendor's "RevCheck" certification path provider: its "CPPKIX"
 * builder and validator are the JDK's PKIX implementation (which fetches CRLs online
 * when com.sun.security.enableCRLDP is true, and uses OCSP when ocsp.enable is true).
 */
package ru.ZalteVio.reprov;

import java.security.Provider;

public final class RevCheck extends Provider {

    private static final long serialVersionUID = 1L;

    @SuppressWarnings("deprecation") // Provider(String, String, String) is Java 9+
    public RevCheck() {
        super("RevCheck", 1.0, "PKIX certification path builder and validator (CPPKIX)");
        put("CertPathBuilder.CPPKIX", "sun.security.provider.certpath.SunCertPathBuilder");
        put("CertPathValidator.CPPKIX", "sun.security.provider.certpath.PKIXCertPathValidator");
    }
}
