/*
 * Produces unsigned attributes for a CMS signer that carry TSA time-stamp tokens over the
 * signature value. The constructor prepares two TimeStampImprint helpers, one for a signature
 * time-stamp and one for a CAdES-C time-stamp, both using the base generator's provider, digest
 * algorithm and certificates and the given URL. getAttributes receives the signature value in its
 * parameters during signing and returns one signature time-stamp as the only attribute.
 * createEscTimeStamp builds the CAdES-C variant over the signature value followed by the given
 * attributes.
 */
package ru.ZalteVio.CAdES.tsattribute;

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
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.evidence.CadesBaseGenerator;
import ru.ZalteVio.CAdES.timestamp2.TimeStampImprint;
import ru.ZalteVio.JCP.tools.JCPLogger;

public class TimeStampAttributeGenerator extends CadesBaseGenerator implements CMSAttributeTableGenerator {
	/**
	 * A private copy of the certificates passed in, so the constructor argument must not be null.
	 */
	protected final Collection extraCerts = new ArrayList();
    protected TimeStampImprint signatureTimeStamp = null;
    protected TimeStampImprint escTimeStamp = null;
    /**
     * The constructor overwrites this unconditionally, even with null.
     */
    protected String tspUrl = "http://timestamp.example:80/tsp/";
    
    public TimeStampAttributeGenerator(
        String provider, 
        String digestOID, 
        String url, 
        Collection extraCerts
    ) {
        super(provider, digestOID, null, null, extraCerts);
        this.tspUrl = url;
        this.extraCerts.addAll(extraCerts);
        // Each helper keeps its own last token, so the two kinds of time-stamp never overwrite
        // each other.
        signatureTimeStamp = new TimeStampImprint(
            provider, 
            algorithm, 
            url, 
            CAdESType.TSA_SIGNATURE_TIME_STAMP, 
            certificates
        );
        escTimeStamp = new TimeStampImprint(
            provider, 
            algorithm, 
            url, 
            CAdESType.TSA_CADESC_TIME_STAMP, 
            certificates
        );
    }
        
    private Attribute createSignatureTimeStamp(byte[] sigValue) 
        throws CAdESException 
    {
        try {
            // With null attributes the digest covers only the signature value. stampSignature then
            // requests and verifies the token before it is read back below.
            byte[] digest = signatureTimeStamp.digestAttributes(sigValue, null);
            signatureTimeStamp.stampSignature(digest);        
        } catch (NoSuchAlgorithmException e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        } catch (NoSuchProviderException e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        }    
        JCPLogger.subTrace("Create unsigned attribute signature-time-stamp: " + 
            PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        // The attribute holds one value, the token's ContentInfo, read from the helper just
        // updated. The helper is reused, so each call replaces the token it keeps.
        return new Attribute(
            PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
            new DERSet(signatureTimeStamp.getToken().toCMSSignedData().getContentInfo())
        );   
    }
    
    protected final Attribute createEscTimeStamp(
        byte[] encryptedDigest,
        Attribute[] attrs
    ) throws CAdESException {

        try {
            // Unlike the signature time-stamp, this digest covers the signature value followed by
            // the given attributes, each hashed as its type and value set without the outer
            // SEQUENCE.
            byte[] digest = 
                escTimeStamp.digestAttributes(encryptedDigest, attrs);
            escTimeStamp.stampSignature(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        } catch (NoSuchProviderException e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        }      
        JCPLogger.subTrace("Create unsigned attribute CAdES-C-time-stamp: " +
        		PKCSObjectIdentifiers.id_aa_ets_escTimeStamp);

        return 
        	new Attribute(
        		PKCSObjectIdentifiers.id_aa_ets_escTimeStamp,
        		new DERSet(
        			escTimeStamp.getToken().toCMSSignedData().getContentInfo()
        		)
        	);
    }
    
    @Override
    @SuppressWarnings("rawtypes")
	public AttributeTable getAttributes(Map parameters) 
        throws CMSAttributeTableGenerationException 
    {
        try {
            // A null or empty map gives an empty table and no TSA request. Otherwise the map must
            // hold the signature value as a byte array under encryptedDigest, the key BouncyCastle
            // uses for it. Without that key, the digest step throws a NullPointerException that is
            // not converted here.
            if (parameters != null && parameters.isEmpty() == false) { 
                JCPLogger.subTrace("Proceed signature-timestamp");
                byte[] encryptedDigest = (byte[])parameters.get("encryptedDigest");
                ASN1EncodableVector unsignedAttrs = new ASN1EncodableVector();
                unsignedAttrs.add(this.createSignatureTimeStamp(encryptedDigest));
                return new AttributeTable(unsignedAttrs);
            }
        } catch (CAdESException e) {
            // The interface method allows only CMSAttributeTableGenerationException, so
            // CAdESException is wrapped with its message and cause.
            throw new CMSAttributeTableGenerationException(e.getMessage(), e);
        }   
        return new AttributeTable(new Hashtable());     
    }
}
