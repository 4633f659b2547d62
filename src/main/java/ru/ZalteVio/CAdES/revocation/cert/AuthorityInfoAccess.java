package ru.ZalteVio.CAdES.revocation.cert;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.esf.CrlOcspRef;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;

import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.finder.CertificateSelector;
import ru.ZalteVio.CAdES.context.SignatureContext;
import ru.ZalteVio.CAdES.revocation2.RevocationPolicy;
import ru.ZalteVio.CAdES.tools.AttributeUtility;
import ru.ZalteVio.JCP.JCP;
import ru.ZalteVio.JCP.Util.GetProperty;
import ru.ZalteVio.JCP.tools.JCPLogger;
import ru.ZalteVio.JCP.tools.Platform;

/**
 * Chain builder using a "JKS" or "BKS" CA certificate store.
 *
 */
public final class AuthorityInfoAccess extends CertChainBuilder {

    // Use CRL DP
    private final static boolean sunCrlDpEnabled = GetProperty.getBooleanProperty("com.sun.security.enableCRLDP", false);
    /**
     * Both properties are read once when the class loads, so setting them later has no effect.
     * They are consulted only when online checking is requested in buildAndValidatePath.
     */
    private final static boolean ibmCrlDpEnabled = GetProperty.getBooleanProperty("com.ibm.security.enableCRLDP", false);

    // Use OCSP
    private final static boolean ocspEnabled = GetProperty.getBooleanProperty("ocsp.enable", false, true);
    private final static String javaHome = GetProperty.getStringProperty("java.home", null);
    private final static char[] cacertsPassword = "changeit".toCharArray();

    static { // load trusted certificates
        // JKS or AndroidCAStore store
        try {
            // This is the JVM's default cacerts file under java.home. It is used only off Android.
            String cacertsPath = javaHome + File.separatorChar + "lib" + File.separatorChar + "security" + File.separatorChar + "cacerts";
            JCPLogger.subTrace("%%% Loading trusted certificates... %%%");
            // AndroidCAStore is the system store and is loaded with no stream and no password.
            if (!Platform.isAndroid)
                loadTrustStore("JKS", cacertsPath, cacertsPassword);
            else
                loadTrustStore("AndroidCAStore", null, null);
            JCPLogger.subTrace("%%% Trusted certificates were loaded %%%");
        } catch (CAdESException e) {
            // A store that fails to load is logged and skipped, so the class still initializes.
            // trustAnchors may then be empty, and every chain is later rejected as untrusted.
            JCPLogger.ignoredException(e);
        }
        if (Platform.isAndroid) {
            // BKS store
            try {
                // On Android a BKS store under the app directory is added on top of the system
                // store. Its failure is handled separately from the first store.
                String addCacertsPath = JCP.ANDROID_APP_DIR_PREFIX + File.separatorChar + "security" + File.separatorChar + "cacerts";
                JCPLogger.subTrace("%%% Loading additional trusted certificates... %%%");
                loadTrustStore("BKS", addCacertsPath, cacertsPassword);
                JCPLogger.subTrace("%%% Additional trusted certificates were loaded %%%");
            } catch (CAdESException e) {
                JCPLogger.ignoredException(e);
            }
        }
    }

    // String - name of JCP provider.
    private String providerName = null;
    // X.509 certificate of signer.
    private X509Certificate signerCertificate = null;
    // X.509 certificate of root.
    private X509Certificate rootCertificate = null;
    // Chain of certificates.
    private Collection chain = new ArrayList<>();
    // Extra certificates (downloaded from network).
    private final Collection extraCertificates = new ArrayList<>();
    // SignatureContext.
    private SignatureContext config = null;
    // Revocation refs.
    private final Collection revocationReferences = new ArrayList<>();

    /**
     * Init chain builder.
     *
     * @param config config.
     */
    public AuthorityInfoAccess(SignatureContext config) {
        // config must be non-null here because the provider name is taken from it. The
        // providerName-only constructor leaves config null, and verifyAt then throws
        // ecParserIsNull.
        this(config.getProviderName(), config);
    }

    /**
     * Init chain builder.
     *
     * @param providerName JCP provider.
     */
    public AuthorityInfoAccess(String providerName) {
        this(providerName, null);
    }

    /**
     * Init chain builder.
     *
     * @param providerName JCP provider.
     * @param config       SignatureContext.
     */
    private AuthorityInfoAccess(String providerName, SignatureContext config) {
        super();

        JCPLogger.subEnter();

        this.providerName = providerName;
        this.config = config;
        revocationReferences.clear();

        JCPLogger.subExit();
    }

    /**
     * Build chain.
     *
     * @param iss IssuerSerial.
     * @param col Collection.
     * @throws CAdESException
     * @param loadChain Use
     * network to load issuer certificates absent in the TrustStore.
     */
    public final void buildChain(IssuerSerial iss, Collection col, boolean loadChain)
            throws CAdESException {
        JCPLogger.subEnter();

        this.chain = buildChain(iss, col, providerName);
        // The chain is replaced by the one assembled from col, and the signer is then looked up in
        // it by issuer and serial.
        signerCertificate = new CertificateSelector(chain).findByIssuerSerial(iss);

        // Try to find self-issued certificate in chain.
        this.rootCertificate = new CertificateSelector(chain).findSelfSigned(providerName);

        // Last certificate of the chain.
        final X509Certificate lastCertificate = (X509Certificate) new ArrayList(chain).get(chain.size() - 1);

        // Try to load chain.
        if (rootCertificate == null) {
            JCPLogger.subTrace("Root certificate is not found in the chain. Try to look for the root in the cacerts store...");

            // if root is absent in the chain
            // it tries to find it in the trust store
            // by issuer of the last certificate in chain.
            try {
                // Get the authority key identifier.
                byte[] akiBytes = AttributeUtility.getAuthorityKeyIdentifier(lastCertificate.getExtensionValue(X509Extension.authorityKeyIdentifier.getId()));

                // Select the rootCertificate from trusted certificates by issuer and AKI.
                final X509Principal issuer = PrincipalUtil.getIssuerX509Principal(lastCertificate);
                // The lookup matches both the issuer name of the last chain certificate and its
                // authority key identifier. A trusted root with the same name but another key is
                // not picked.
                this.rootCertificate = new CertificateSelector(trustAnchors).findByIssuerAndKeyId(issuer, akiBytes);
            } catch (Exception e) {
                // Any failure here, including a certificate without an authority key identifier,
                // is only logged. rootCertificate stays null and the branch below decides.
                JCPLogger.error(e);
            }

            if (this.rootCertificate == null) {
                JCPLogger.subTrace("Root certificate is not found in the cacerts store.");
                // load chain from network.
                if (loadChain) {
                    // On success this sets rootCertificate and appends the downloaded certificates
                    // to chain and extraCertificates. Otherwise it throws.
                    loadChainFromNetwork(lastCertificate, extraCertificates);
                } else {
                    // With loadChain false there is no network access, so a chain that does not
                    // reach a trusted anchor fails here.
                    throw new CAdESException("Issuer certificate with subject " + lastCertificate.getIssuerDN() + " is not found, but loading is denied", CAdESException.ecBuilderRootIsAbsent);
                }
            }
        }

        // Root certificate must be trusted.
        if (!trustAnchors.contains(rootCertificate)) {
            // Trust means membership in the loaded stores, by certificate equality. A self-signed
            // root carried in col but absent from the stores is rejected.
            BigInteger serialNumber = rootCertificate.getSerialNumber();
            throw new CAdESException(
                    "Root certificate: sn " + (serialNumber != null ? serialNumber.toString(16) : "null") +
                            ", subject " + rootCertificate.getSubjectDN() +
                            " is untrusted",
                    CAdESException.ecBuilderRootIsUntrusted);
        }

        // root may be equal to one of the issuer certificates in chain
        if (!chain.contains(rootCertificate))
            chain.add(rootCertificate);

        // This PKIX check runs without revocation; revocation is handled by verifyAt. The root
        // must already be in chain, because isChainValid passes it as the anchor.
        if (!isChainValid(null, null, false, false))
            throw new CAdESException(CAdESException.ecBuilderPKIXInvalidChain);

        JCPLogger.subExit();
    }

    public final void setValidationDate(Date validationDate) {
        // validationDate is used by verify and as the PKIX build and validation date. null means
        // the current time.
        this.validationDate = validationDate;
    }

    /**
     * @return Chain of certificates.
     */
    public final Collection getChain() {
        // This returns the builder's own list, not a copy.
        return chain;
    }

    /**
     * @return Extra certificates collection.
     */
    public final Collection getExtraCertificates() {
        return extraCertificates;
    }

    /**
     * @return Trusted certificate from chain.
     */
    public final X509Certificate getRootCertificate() {
        return rootCertificate;
    }

    /**
     * @return Collection of revocation refs.
     */
    public final Collection getRevocationReferences() {
        return revocationReferences;
    }

    /**
     * Verify chain status and types with validation date or current date.
     *
     * @param types  just like caDates,caStatus,caPKUP.
     * @param policy keys existence policy.
     * @throws CAdESException
     */
    public final void verify(List types, RevocationPolicy policy)
            throws CAdESException {
        // The current time is taken at the call when no validation date was set.
        verifyAt(validationDate == null ? Calendar.getInstance().getTime() : validationDate, types, policy);
    }

    /**
     * Verify chain status and types with the given date.
     *
     * @param at     verification date.
     * @param types  just like caDates,caStatus,caPKUP.
     * @param policy keys existence policy.
     * @throws CAdESException
     */
    public final void verifyAt(Date at, List types, RevocationPolicy policy)
            throws CAdESException {
        JCPLogger.subEnter();
        JCPLogger.subTrace("%%% Verifying certificate chain... %%%");

        // A null policy becomes RP_IGNORE, so the signer PKUP check below is skipped.
        if (policy == null)
            policy = RevocationPolicy.RP_IGNORE;
        JCPLogger.subTrace("Certificate presence: " + policy);

        // chain starts as an empty list, so calling this before buildChain throws
        // ecCertificateChainIsNull.
        if (!(chain != null
                && !chain.isEmpty()))
            throw new CAdESException(CAdESException.ecCertificateChainIsNull);

        // All certificates should be presented in the chain.
        // Each next certificate is tested as issuer for previous.

        if (config == null)
            throw new CAdESException(CAdESException.ecParserIsNull);

        // Order matters: the issuer of certificates[i] is taken to be certificates[i + 1]. The
        // chain must run from signer to root, as buildChain and loadChainFromNetwork append it.
        X509Certificate[] certificates = (X509Certificate[]) chain.toArray(new X509Certificate[chain.size()]);
        for (int i = 0; i < certificates.length; i++) {
            X509Certificate cert = certificates[i]; // Certificate to check.
            X509Certificate issuer = null; // Issuer for certificate to check.

            JCPLogger.subTrace(
                    "Check the certificate\n\t" +
                            "serial number: " + cert.getSerialNumber().toString(16) + "\n\t" +
                            "subject: " + cert.getSubjectDN() + "\n\t" +
                            "issuer: " + cert.getIssuerDN());

            // Validity dates of certificates.
            if (types.contains(RevocationDataType.caDates)) {
                JCPLogger.subSubTrace("Check dates of the certificate...");

                try {
                    // Expired and not-yet-valid certificates both map to ecInternal, with the
                    // original exception as cause.
                    cert.checkValidity(at);
                } catch (CertificateExpiredException e) {
                    throw new CAdESException(e, CAdESException.ecInternal);
                } catch (CertificateNotYetValidException e) {
                    throw new CAdESException(e, CAdESException.ecInternal);
                }
            }

            // Verification of revocation.
            CertificateRevocationCheck revocationCheck = new CertificateRevocationCheck(cert, issuer, this);

            // PKUP of the signer certificate.
            if (types.contains(RevocationDataType.caPKUP)
                    && cert.equals(signerCertificate)
                    && policy == RevocationPolicy.RP_SIGNER) {
                // PKUP is checked only for the signer, and only with caDates-independent caPKUP
                // plus RP_SIGNER. Other certificates and policies skip it silently.
                JCPLogger.subSubTrace("Check PKUP of the signer certificate...");

                // Through verify the date is never null; this guard matters only for direct
                // verifyAt callers.
                if (at != null)
                    revocationCheck.checkPrivateKeyUsage(at);
                else
                    JCPLogger.subSubTrace("Verification of PKUP is enabled but date is null.");
            }

            // Internal check of CRLs.
            if (types.contains(RevocationDataType.caStatus)) {
                JCPLogger.subSubTrace("Check revocation status of the certificate...");

                // root check must be skipped
                // for "pkix-ocsp-nocheck" there is no
                // confirmation from issuer certificate.
                if (CertificateRevocationCheck.isRevocationCheckSkipped(cert, providerName)) {
                    // Skipped certificates add nothing to revocationReferences, so that list can
                    // be shorter than the chain.
                    JCPLogger.subSubTrace(
                            "Skip certificate verification\n\t" +
                                    "serial number: " + cert.getSerialNumber().toString(16) + "\n\t" +
                                    "subject: " + cert.getSubjectDN() + "\n\t" +
                                    "reason: pkix-ocsp-nocheck, id-kp-timeStamping or root");
                } else {
                    // If a certificate that is not skipped is last in the chain, it has no issuer
                    // to check against, and verification fails with ecWrongCertificateChain.
                    int j = i + 1; // View next certificate in chain as issuer.
                    if (j > certificates.length - 1)
                        throw new CAdESException("Certificate chain is too short (" + certificates.length + ").",
                                CAdESException.ecWrongCertificateChain);
                    issuer = certificates[j];
                    // The check is rebuilt with the real issuer before the revocation lookup.
                    revocationCheck = new CertificateRevocationCheck(cert, issuer, this);

                    final CrlOcspRef ref;
                    // Only the signer uses the caller's policy; intermediates are always checked
                    // with RP_IGNORE.
                    if (cert.equals(signerCertificate)) {
                        ref = revocationCheck.checkRevocation(config, at, policy);
                    }
                    else {
                        ref = revocationCheck.checkRevocation(config, at, RevocationPolicy.RP_IGNORE);
                    }
                    // References accumulate across calls; after construction nothing in this class
                    // clears the list.
                    revocationReferences.add(ref);
                }
            }
        }

        JCPLogger.subExit();
    }

    /**
     * Load CA certificates database.
     *
     * @throws CAdESException
     */
    private static void loadTrustStore(String sType, String sPath, char[] password)
            throws CAdESException {

        JCPLogger.subEnter();
        JCPLogger.subSubTrace("Loading of trusted certificates of type " + sType + " from '" + sPath + "'...");

        Set certificates = new HashSet();
        boolean storeEmpty;
        try {
            KeyStore keyStore = KeyStore.getInstance(sType);
            // A file stream is opened only when a path is given. The null stream is what
            // AndroidCAStore is loaded with.
            keyStore.load(sPath != null ? new FileInputStream(sPath) : null, password);

            Enumeration enm = keyStore.aliases();
            // Emptiness is decided by entry count. An empty store leaves trustAnchors untouched
            // and is only logged.
            storeEmpty = keyStore.size() == 0;

            X509Certificate storeCert;
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            while (enm.hasMoreElements()) {
                String alias = (String) enm.nextElement();
                storeCert = (X509Certificate) keyStore.getCertificate(alias);
                // Aliases that yield no certificate are skipped.
                if (storeCert != null) {
                    // Each certificate is re-created by the standard X.509 factory from its
                    // encoding, so anchors do not keep the keystore's own certificate class.
                    ByteArrayInputStream bis = new ByteArrayInputStream(storeCert.getEncoded());
                    X509Certificate x509 = (X509Certificate) cf.generateCertificate(bis);
                    certificates.add(x509);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing file or a wrong password, rejects the whole store,
            // and none of its certificates are added.
            throw new CAdESException(e, CAdESException.ecInternal);
        }

        if (!storeEmpty) {
            // trustAnchors is shared by all instances. Stores only add to it, and the set drops
            // duplicates.
            trustAnchors.addAll(certificates);

            X509Certificate x509;

            JCPLogger.subSubTrace("Certificates were loaded: " + certificates.size());

            int i = 0;
            for (Iterator iterator = certificates.iterator(); iterator.hasNext(); ) {
                x509 = (X509Certificate) iterator.next();
                JCPLogger.subSubTrace(
                        "Trusted certificate #" + (++i) +
                                "\n\tserial number: " + x509.getSerialNumber().toString(16) +
                                "\n\tsubject: " + x509.getSubjectDN() +
                                "\n\tissuer: " + x509.getIssuerDN() +
                                "\n\tnot before: " + x509.getNotBefore() +
                                "\n\tnot after: " + x509.getNotAfter());
            }
        } else
            JCPLogger.subTrace("Trust store is empty.");
        JCPLogger.subExit();
    }

    /**
     * Check if chain of certificates is valid.
     *
     * @param localCrls          Local CRLs, may be null.
     * @param policy             Initial policies, may be null.
     * @param revocationEnabled  Enables revocation check.
     * @param onlineCheck        Online verification mode.
     */
    public final boolean isChainValid(Collection localCrls,
                                      Set policy,
                                      boolean revocationEnabled,
                                      boolean onlineCheck) {

        JCPLogger.subSubTrace("Check if the certificate chain is valid.");

        // This returns false instead of throwing; buildChain and loadChainFromNetwork turn false
        // into ecBuilderPKIXInvalidChain.
        if (chain == null || chain.size() == 0) {
            JCPLogger.ignoredException(new CAdESException(CAdESException.ecCertificateChainIsNull));
            return false;
        }

        Collection col = new ArrayList();
        col.addAll(chain);

        // in case if we have only 1 certificate in chain
        // it's valid only if it is the root
        if (col.size() == 1) {
            ArrayList chainList = new ArrayList(chain);
            // This compares by reference, so the single element must be the very root object.
            // buildChain appends that object itself.
            if (rootCertificate == chainList.get(chain.size() - 1))
                return true;

            JCPLogger.ignoredException(
                    new CAdESException(
                            "Certificate: sn " +
                                    rootCertificate.getSerialNumber().toString(16) +
                                    ", subject " + rootCertificate.getSubjectDN() +
                                    " is not root or/and is not found" +
                                    " in the list of trusted certificates",
                            CAdESException.ecBuilderRootIsUntrusted));
            return false;
        }

        // The root becomes the trust anchor and the signer the target, so only intermediates
        // remain in col. Removal uses equals.
        col.remove(rootCertificate);
        col.remove(signerCertificate);

        try {
            return buildAndValidatePath(signerCertificate,
                    col,
                    rootCertificate,
                    localCrls,
                    policy,
                    revocationEnabled,
                    onlineCheck);
        } catch (Exception e) {
            // Any exception becomes false; the detail is only in the log.
            JCPLogger.ignoredException(e);
        }

        return false;
    }

    /**
     * Load chain from network.
     *
     * @param cert       Last certificate of the chain.
     * @param extraCerts Collection for loaded certificates, may be null.
     * @return Chain of certificates.
     * @throws CAdESException
     */
    private Collection loadChainFromNetwork(X509Certificate cert,
                                            Collection extraCerts) throws CAdESException {
        JCPLogger.subSubTrace("Loading of certificates of the chain from network.");
        // The loop climbs issuer by issuer until it reaches a certificate whose subject equals its
        // issuer. If cert is already like that, nothing is downloaded.
        Principal issuerDn = cert.getIssuerDN();
        Principal subjectDn = cert.getSubjectDN();
        while (!subjectDn.equals(issuerDn)) {
            String loc = AttributeUtility.getCaIssuerUrl(cert);
            // With no issuer URL for the current certificate, loading stops with ecUnknown.
            if (loc == null)
                throw new CAdESException(
                        "Can't find url to load the following certificate issued by " + cert.getIssuerDN() + ". Loading failed.",
                        CAdESException.ecUnknown);

            JCPLogger.subSubTrace("Loading of certificate from location: " + loc + " ...");

            X509Certificate issuerCert = CertificateSelector.loadCertificate(loc);

            // Appending in download order keeps chain running from signer toward root, as verifyAt
            // expects.
            chain.add(issuerCert);

            JCPLogger.subSubTrace(
                    "Certificate: \n\t" +
                            "serial number: " + issuerCert.getSerialNumber().toString(16) + "\n\t" +
                            "subject: " + issuerCert.getSubjectDN() + "\n\t" +
                            "issuer: " + issuerCert.getIssuerDN() + "\n\t" +
                            "status: loaded from " + loc);

            if (extraCerts != null)
                extraCerts.add(issuerCert);

            issuerDn = issuerCert.getIssuerDN();
            subjectDn = issuerCert.getSubjectDN();
            cert = issuerCert;
            // continue to build
        }

        // The root is searched again over the extended chain. A downloaded root is accepted only
        // if it is already in the trust stores.
        rootCertificate = new CertificateSelector(chain).findSelfSigned(providerName);
        if (rootCertificate == null)
            throw new CAdESException(
                    "Root certificate is not found even after loading",
                    CAdESException.ecUnknown);

        // Root certificate must be trusted.
        if (!trustAnchors.contains(rootCertificate)) {
            BigInteger serialNumber = rootCertificate.getSerialNumber();
            throw new CAdESException(
                    "Root certificate: sn " + serialNumber.toString(16) + ", subject " +
                            rootCertificate.getSubjectDN() + " is untrusted",
                    CAdESException.ecBuilderRootIsUntrusted);
        }

        if (!isChainValid(null, null, false, false))
            throw new CAdESException(CAdESException.ecBuilderPKIXInvalidChain);

        return chain;
    }

    /**
     * Build and validate the certificate chain for the target certificate.
     *
     * @param targetCert                  Certificate to verify.
     * @param intermediateCerts           Intermediate certificates for building a certificate chain.
     * @param trustAnchorCert             root. TrustAnchor for CPPKIXBuilder algorithms.
     * @param localCrls                   Local CRLs, may be null.
     * @param initialPolicies             Initial policies, may be null.
     * @param revocationEnabled           Enables revocation check during validation.
     * @param onlineCheck                 If true then OCSP or CRL DP
     *                                    verification is performed on-line.
     * @return true if the chain is built and valid.
     */
    private boolean buildAndValidatePath(X509Certificate targetCert,
                                         Collection intermediateCerts,
                                         X509Certificate trustAnchorCert,
                                         Collection localCrls,
                                         Set initialPolicies,
                                         boolean revocationEnabled,
                                         boolean onlineCheck)
            throws NoSuchProviderException, NoSuchAlgorithmException,
            CAdESException {

        JCPLogger.subTrace(
                "%%% Verifying the certificate chain for the target certificate\n\t" +
                        "serial number: " + targetCert.getSerialNumber().toString(16) + "\n\t" +
                        "subject: " + targetCert.getSubjectDN() + "\n\t" +
                        "issuer: " + targetCert.getIssuerDN() + "\n\t" +
                        "signature provider: " + providerName + "\n\t" +
                        "PKIX validator: " + "CPPKIX" + " of " + "RevCheck" + "\n\t" +
                        "revocation enabled: " + revocationEnabled + "\n\t" +
                        "online: " + onlineCheck + "\n\t" +
                        "... %%%");


        boolean buildSucceed = false;
        // Trusted anchors for building a certificate chain.
        Set roots = new HashSet(0);
        // Only the resolved root is an anchor by default. The null argument means no name
        // constraints.
        roots.add(new TrustAnchor(trustAnchorCert, null));

        // For IBM JVM or Android trusted self-signed certificates from the collection are set as trust anchors.
        if (Platform.isAndroid || ibm) {
            // On these platforms, self-issued certificates among the intermediates are also
            // accepted as anchors when the trust stores hold them.
            JCPLogger.subTrace("IBM JVM or Android detected.");
            for (Iterator it = intermediateCerts.iterator(); it.hasNext(); ) {
                final X509Certificate cert = (X509Certificate) it.next();
                if (cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())
                        && trustAnchors.contains(cert))
                    roots.add(new TrustAnchor(cert, null));
            }
        }

        // Certificates.
        List list = new ArrayList(0);
        list.add(targetCert);
        list.addAll(intermediateCerts);
        // Order does not matter to a Collection CertStore. The target and anchor are included so
        // the builder can find them.
        list.add(trustAnchorCert);

        // Revocation list.
        if (localCrls != null) {
            JCPLogger.subTrace("Use of local CRLs to verify the certificate chain.");

            // CRLs go into the same Collection CertStore as the certificates; that store type
            // holds both.
            list.addAll(localCrls);
        }

        try {
            // Collect parameters to build chain.
            final PKIXBuilderParameters builderParams = new PKIXBuilderParameters(roots, null);
            // Signatures on the path are checked with the provider given at construction.
            builderParams.setSigProvider(providerName);

            final CertStore certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(list));
            builderParams.addCertStore(certStore);

            final X509CertSelector certSelector = new X509CertSelector();
            // This pins the exact target certificate, not just its subject.
            certSelector.setCertificate(targetCert);
            builderParams.setTargetCertConstraints(certSelector);

            if (initialPolicies != null) {
                builderParams.setInitialPolicies(initialPolicies);
            }

            // Disable verification.
            builderParams.setRevocationEnabled(false);

            if (validationDate != null) {
                JCPLogger.subSubTrace("Date for building and validating of the certificate chain: " + validationDate);
                // The same date is used for both building and validation.
                builderParams.setDate(validationDate);
            } else
                JCPLogger.subSubTrace("Date for building and validating of the certificate chain is current date.");

            // Build the certificate path.
            final PKIXCertPathBuilderResult builderResult = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("CPPKIX", "RevCheck").build(builderParams);
            CertPath certPath = builderResult.getCertPath();
            List certChain = certPath.getCertificates();
            JCPLogger.subSubTrace("Certificate chain is built, its length is: " + (certChain != null ? certChain.size() : -1) + " certificate(s).");

            // Building ran with revocation off. The caller's flag applies only to the validation
            // below, which reuses these parameters on the built path.
            builderParams.setRevocationEnabled(revocationEnabled);

            if (onlineCheck) {
                // The message says OCSP whenever ocsp.enable is true, and CRL otherwise.
                String method = (ocspEnabled ? "OCSP" : "CRL");
                JCPLogger.subTrace("Verify the certificate chain by use of " + method + " (online).");
                // Online mode needs at least one of the three class-load properties. Otherwise the
                // CAdESException propagates to the caller, and isChainValid turns it into false.
                if (sunCrlDpEnabled || ibmCrlDpEnabled || ocspEnabled)
                    ;
                else
                    throw new CAdESException("Parameter 'com.sun.security.enableCRLDP' or 'com.ibm.security.enableCRLDP' must be set 'true' to enable CRL check" +
                            " or 'ocsp.enable' must be set 'true' to enable OCSP check", CAdESException.ecInternal);
            } else
                JCPLogger.subTrace("Verify the certificate chain (offline).");

            // This requires the CPPKIX algorithm of the RevCheck provider. NoSuchProviderException
            // is not caught here and propagates.
            final CertPathValidator validator = CertPathValidator.getInstance("CPPKIX", "RevCheck");
            // Check if chain is valid
            validator.validate(certPath, builderParams);

            JCPLogger.subTrace("Certificate chain is built and valid.");
            buildSucceed = true;
        } catch (NoSuchAlgorithmException e) {
            // Build and validation failures are logged and yield false.
            JCPLogger.error(e);
        } catch (CertPathBuilderException e) {
            JCPLogger.error(e);
        } catch (InvalidAlgorithmParameterException e) {
            JCPLogger.error(e);
        } catch (CertPathValidatorException e) {
            JCPLogger.error(e);
        }

        JCPLogger.subTrace("%%% Certificate chain is verified %%%");
        return buildSucceed;
    }

    /**
     * Check validity of each certificate of the collection at the given date.
     *
     * @param certificates collection of certificates to check.
     * @param date         date of the check.
     * @throws CertificateExpiredException
     * @throws CertificateNotYetValidException
     */
    public static void checkValidity(Collection certificates, Date date)
            throws CertificateExpiredException,
            CertificateNotYetValidException {

        // This stops at the first invalid certificate and throws its exception. An empty
        // collection passes.
        for (Iterator it = certificates.iterator(); it.hasNext(); ) {
            X509Certificate cert = (X509Certificate) it.next();
            cert.checkValidity(date);
        }
    }
}
