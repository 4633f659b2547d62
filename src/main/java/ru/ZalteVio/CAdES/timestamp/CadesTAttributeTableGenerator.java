/*
 * Adds a CAdES-T signature time-stamp to a CMS signature as an unsigned attribute. When
 * getAttributes receives a non-empty parameter map, it takes the encrypted digest from it, has a
 * TimestampClient request a token for that digest, and wraps the token in a signature-timestamp
 * attribute. A second client builds a CAdES-C (escTimeStamp) attribute over the digest together
 * with given unsigned attributes. Both clients share the provider, digest algorithm, TSP URL and
 * base certificates.
 */
package ru.ZalteVio.CAdES.timestamp;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSAttributeTableGenerationException;
import org.bouncycastle.cms.CMSAttributeTableGenerator;

import ru.ZalteVio.CAdES.CAdESType;
import ru.ZalteVio.CAdES.evidence.CadesBaseGenerator;
import ru.ZalteVio.CAdES.evidence.timestamp.TimestampClient;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * CAdES-T time-stamp generator.
 * */
public class CadesTAttributeTableGenerator extends CadesBaseGenerator implements CMSAttributeTableGenerator {

    private Collection extraCerts = new ArrayList();

    protected TimestampClient signatureTimestamper = null;

    protected TimestampClient escTimestamper = null;

    /**
     * The constructor always overwrites this default with its tspUrl argument, even when that
     * argument is null.
     */
    protected String tspUrl = "http://tsp.example:80/tsp/";

    public CadesTAttributeTableGenerator(String provider,
            String digestAlg,
            String tspUrl,
            Collection certs,
            Collection userCerts
    ) {
        // The signer contexts passed to the base generator are null; only provider, digest
        // algorithm and user certificates are set here.
        super(provider, digestAlg, null, null, userCerts);
        JCPLogger.subSubTrace("Initializing CAdES-T attribute table generator.");

        this.tspUrl = tspUrl;
        // Copies the elements of certs; a null collection makes addAll throw a
        // NullPointerException.
        extraCerts.addAll(certs);

        // Each attribute kind has its own client, so the token read after one request is never
        // replaced by a request of the other kind.
        signatureTimestamper = new TimestampClient(
                this.provider,
                algorithm,
                tspUrl,
                CAdESType.TSA_CADESC_TIME_STAMP,
                certificates
        );
        escTimestamper = new TimestampClient(
                this.provider,
                algorithm,
                tspUrl,
                CAdESType.TSA_CADESC_TIME_STAMP,
                certificates
        );
    }

    /**
     * Creates attribute signatureTimestamp.
     * @param encryptedDigest encrypted digest value
     */
    private Attribute createSignatureTimestamp(byte[] encryptedDigest
    )   throws CAdESException{

        JCPLogger.subTrace("Creating signature-timestamp...");

        try {
            // Only the encrypted digest is hashed here; the null argument means no unsigned
            // attributes are part of the time-stamped data.
            byte[] request = signatureTimestamper.computeTimeStampHash(encryptedDigest, null);
            signatureTimestamper.applyTimeStampToken(request);
        } catch (NoSuchAlgorithmException e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        } catch (NoSuchProviderException e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        }

        // The token is read back from the client, so this must follow applyTimeStampToken; the
        // attribute value is a one-element set holding the token's ContentInfo.
        org.bouncycastle.asn1.cms.Attribute a = new org.bouncycastle.asn1.cms.Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                new DERSet(signatureTimestamper.getTimeStampToken().toCMSSignedData().getContentInfo())
        );
        JCPLogger.subTrace("Created unsigned attribute signature-timestamp: " + a.getAttrType().getId());
        return a;
    }

    /**
     * Creates attribute escTimeStamp.
     * @param encryptedDigest encrypted digest value
     * @param unsignedAttributes the unsigned attributes
     * */
    protected final org.bouncycastle.asn1.cms.Attribute createCadesCTimestamp(byte[] encryptedDigest,
            org.bouncycastle.asn1.cms.Attribute[] unsignedAttributes
    )   throws CAdESException {

        JCPLogger.subTrace("Creating cades-C-timestamp...");

        try {
            // Unlike the signature time-stamp, the hash also covers the supplied unsigned
            // attributes, so the caller must pass them in the order they should be covered.
            byte[] request = escTimestamper.computeTimeStampHash(encryptedDigest, unsignedAttributes);
            escTimestamper.applyTimeStampToken(request);
        } catch (NoSuchAlgorithmException e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        } catch (NoSuchProviderException e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        }

        org.bouncycastle.asn1.cms.Attribute a = new org.bouncycastle.asn1.cms.Attribute(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp,
                new DERSet(escTimestamper.getTimeStampToken().toCMSSignedData().getContentInfo())
        );

        JCPLogger.subTrace("Created unsigned attribute CAdES-C-timestamp: " + a.getAttrType().getId());
        return a;
    }

    @Override
    public AttributeTable getAttributes(Map map) throws CMSAttributeTableGenerationException {
        JCPLogger.subTrace("Creating CAdES-T attribute table...");
        try {
            // A null or empty map yields an empty table and sends no time-stamp request.
            if (map != null && !map.isEmpty()) {
                JCPLogger.subTrace("Processing of signature-timestamp...");
                // The value under "encryptedDigest" must be a byte array, or the cast throws
                // ClassCastException.
                byte[] encryptedDigest = (byte[])map.get("encryptedDigest");
                ASN1EncodableVector unsignedAttrs = new ASN1EncodableVector();
                unsignedAttrs.add(this.createSignatureTimestamp(encryptedDigest));
                return new AttributeTable(unsignedAttrs);
            }
        } catch (CAdESException e) {
            // Only CAdESException is converted to the interface's checked exception; the message
            // and cause are kept.
            throw new CMSAttributeTableGenerationException(e.getMessage(), e);
        }

        return new AttributeTable(new Hashtable());
    }

}
