/*
 * Stand-in for the network side of a GOST PKI: the CA's certificate (caIssuers) and CRL
 * distribution point, an OCSP responder and an RFC 3161 time-stamp authority, served over
 * HTTP on 127.0.0.1 at a port chosen at run time.
 */
package ru.ZalteVio.stubs.pki;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The local test PKI. {@link #start()} loads the root from stubs/pki, issues the OCSP
 * responder and TSA certificates and starts the HTTP server; {@link #stop()} stops it.
 * Endpoints: GET /root.cer (DER root), GET /crl and /crl/* (DER CRL), POST /ocsp
 * (application/ocsp-request), POST /tsa (application/timestamp-query).
 * <p>
 * Needs provider "BC" only (registered by start if absent).
 */
public final class LocalPki {

    /** Directory of the root key material, relative to the working directory. */
    public static final String DEFAULT_PKI_DIR = "stubs/pki";
    /**
     * Provider of the time-stamp token signature and digests. BC's time-stamp generator names
     * the signature itself, so the library's CMS algorithm mappings do not affect it.
     */
    public static final String TSA_PROVIDER = "BC";
    /** Policy of the time-stamp tokens. */
    public static final String TSA_POLICY = "1.2.3.4.1";

    private static final String ROOT_PATH = "/root.cer";
    private static final String CRL_PATH = "/crl";
    private static final String OCSP_PATH = "/ocsp";
    private static final String TSA_PATH = "/tsa";

    private final HttpServer server;
    private final String baseUrl;
    private final LocalCa ca;
    private final Credential ocspResponder;
    private final Credential tsa;
    private final OcspResponder responder;
    private final TimeStampTokenGenerator tokenGenerator;
    private long tsaSerial = System.currentTimeMillis();

    /** Starts the PKI with the root in {@link #DEFAULT_PKI_DIR}. */
    public static LocalPki start() throws Exception {
        return start(new File(DEFAULT_PKI_DIR));
    }

    /** Starts the PKI with the root in {@code pkiDir} (holding {@link LocalCa#KEY_STORE_FILE}). */
    public static LocalPki start(File pkiDir) throws Exception {
        if (Security.getProvider(LocalCa.BC) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        return new LocalPki(pkiDir);
    }

    private LocalPki(File pkiDir) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        ca = new LocalCa(pkiDir, getOcspUrl(), baseUrl + ROOT_PATH, getCrlUrl());
        ocspResponder = ca.issue("Stub OCSP Responder", KeyUsage.digitalSignature,
                KeyPurposeId.id_kp_OCSPSigning, true);
        tsa = ca.issue("Stub TSA", KeyUsage.digitalSignature | KeyUsage.nonRepudiation,
                KeyPurposeId.id_kp_timeStamping, false);
        responder = new OcspResponder(ca, ocspResponder);

        // BC 1.46's key-based TimeStampTokenGenerator asks for "GOST3411with1.2.643.2.2.19" for an
        // ECGOST3410 key and fails, so the signer is built here. The token's SignerInfo names
        // signatureAlgorithm 1.2.643.2.2.3 and digestAlgorithm 1.2.643.2.2.9.
        ContentSigner signer = new JcaContentSignerBuilder(LocalCa.SIGNATURE_ALGORITHM)
                .setProvider(TSA_PROVIDER).build(tsa.getPrivateKey());
        DigestCalculatorProvider digests =
                new JcaDigestCalculatorProviderBuilder().setProvider(TSA_PROVIDER).build();
        // BC adds a signing-certificate attribute without issuerSerial; the library finds the TSA
        // certificate by issuer and serial, so a signing-certificate-v2 attribute names them.
        X509Certificate tsaCertificate = tsa.getCertificate();
        ESSCertIDv2 tsaCertId = new ESSCertIDv2(new AlgorithmIdentifier(TSPAlgorithms.GOST3411),
                MessageDigest.getInstance(TSPAlgorithms.GOST3411, TSA_PROVIDER)
                        .digest(tsaCertificate.getEncoded()),
                new IssuerSerial(new GeneralNames(new GeneralName(
                        X500Name.getInstance(tsaCertificate.getIssuerX500Principal().getEncoded()))),
                        new DERInteger(tsaCertificate.getSerialNumber())));
        tokenGenerator = new TimeStampTokenGenerator(new JcaSignerInfoGeneratorBuilder(digests)
                .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(
                        new AttributeTable(new DERSet(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                                new DERSet(new SigningCertificateV2(new ESSCertIDv2[] {tsaCertId})))))))
                .build(signer, tsaCertificate),
                new ASN1ObjectIdentifier(TSA_POLICY));
        tokenGenerator.setCertificatesAndCRLs(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Collections.singleton(tsa.getCertificate())),
                LocalCa.BC));

        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    /** Stops the HTTP server. */
    public void stop() {
        server.stop(0);
    }

    /** @return the time-stamp authority URL (RFC 3161 over HTTP POST) */
    public String getTsaUrl() {
        return baseUrl + TSA_PATH;
    }

    /** @return the OCSP responder URL */
    public String getOcspUrl() {
        return baseUrl + OCSP_PATH;
    }

    /**
     * @return the CRL URL; each issued certificate names its own URL below it (the same CRL),
     *         so that the JDK's 30-second CRL cache per URL does not hide a later revocation
     */
    public String getCrlUrl() {
        return baseUrl + CRL_PATH;
    }

    /** @return the root certificate (the same as stubs/pki/root.cer) */
    public X509Certificate getRootCertificate() {
        return ca.getRootCertificate();
    }

    /** @return the OCSP responder's key and chain */
    public Credential getOcspResponder() {
        return ocspResponder;
    }

    /** @return the time-stamp authority's key and chain */
    public Credential getTsa() {
        return tsa;
    }

    /**
     * Issues a signer certificate (digitalSignature, nonRepudiation) for a fresh key; also usable
     * as the sender of an enveloped message.
     */
    public Credential issueSigner(String commonName) throws Exception {
        return ca.issue(commonName, KeyUsage.digitalSignature | KeyUsage.nonRepudiation, null, false);
    }

    /** Issues a recipient certificate (keyAgreement, keyEncipherment) for a fresh key. */
    public Credential issueRecipient(String commonName) throws Exception {
        return ca.issue(commonName, KeyUsage.keyAgreement | KeyUsage.keyEncipherment, null, false);
    }

    /** Revokes a certificate issued by this PKI as of now (CRL and OCSP). */
    public void revoke(X509Certificate certificate) {
        ca.revoke(certificate);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean post = "POST".equals(exchange.getRequestMethod());
            byte[] body = readAll(exchange.getRequestBody());
            if (path.equals(ROOT_PATH)) {
                send(exchange, 200, "application/pkix-cert", ca.getRootCertificate().getEncoded());
            } else if (path.equals(CRL_PATH) || path.startsWith(CRL_PATH + "/")) {
                send(exchange, 200, "application/pkix-crl", ca.crl());
            } else if (path.equals(OCSP_PATH) && post) {
                // Only POST is served for OCSP. The GET form that RFC 6960 also defines, with the
                // request base64-encoded in the path, gets 404 here.
                send(exchange, 200, "application/ocsp-response", responder.respond(body));
            } else if (path.equals(TSA_PATH) && post) {
                send(exchange, 200, "application/timestamp-reply", timeStamp(body));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes("US-ASCII"));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        } finally {
            exchange.close();
        }
    }

    private synchronized byte[] timeStamp(byte[] request) throws Exception {
        // A new response generator each time: BC's keeps adding to its status strings.
        TimeStampResponseGenerator generator = new TimeStampResponseGenerator(tokenGenerator,
                new HashSet<String>(Arrays.asList(
                        TSPAlgorithms.GOST3411, TSPAlgorithms.SHA1, TSPAlgorithms.SHA256)));
        return generator.generate(new TimeStampRequest(request), BigInteger.valueOf(++tsaSerial),
                new Date()).getEncoded();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
