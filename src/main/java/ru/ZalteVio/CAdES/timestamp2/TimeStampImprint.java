/*
 * Obtains a time-stamp token from a TSA for a given digest, verifies it, and computes the digest
 * over a signature value and optional attributes that such a request covers. stampSignature
 * requests the token through the TimeStampClient created in the constructor and stores it. It then
 * verifies the token as a CAdES-C time-stamp against the base class certificates. computeDigest
 * takes the provider and algorithm explicitly, while digestAttributes applies it with the
 * instance's own values and the current attribute encoding.
 */
package ru.ZalteVio.CAdES.timestamp2;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Collection;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;

import ru.ZalteVio.CAdES.CAdESSignature;
import ru.ZalteVio.CAdES.CAdESType;
import ru.ZalteVio.CAdES.evidence.timestamp.TimeStampBase;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.http.TimeStampClient;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.JCP.tools.JCPLogger;

public final class TimeStampImprint extends TimeStampBase {	
    /**
     * Null until stampSignature runs, and each call overwrites it.
     */
    private TimeStampToken token = null;
    private TimeStampClient tokenGenerator = null;
    
    public TimeStampImprint(
        String     secProvider,
        String     digestOid,
        String     tspServer,
        Integer    timestampType,
        Collection extraCerts
    ) {
        super(secProvider, digestOid, extraCerts, tspServer);
        tokenGenerator = new TimeStampClient(tspServer, null, null);
    }
    
    public final TimeStampToken getToken() {
        return token;
    }
    
    public final void stampSignature(byte[] digest) throws CAdESException {
        JCPLogger.subEnter();
        // The token is stored before it is verified, so if verification throws, getToken already
        // returns the new, unverified token.
        this.token = requestToken(digest);
        JCPLogger.subTrace("Token (timestamp) generation time: " + 
            this.token.getTimeStampInfo().getGenTime());
        JCPLogger.subEnter();
        byte[] encodedToken;
        try {
            encodedToken = this.token.toCMSSignedData().getEncoded();
        } catch (IOException e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        }
        // The token's own CMS encoding is checked as a CAdES signature, with the base class
        // certificates and the token itself passed to verifySignatures and the other arguments
        // left null.
        CAdESSignature verifier = new CAdESSignature(
            encodedToken, 
            null, 
            CAdESType.TSA_CADESC_TIME_STAMP
        );
        verifier.verifySignatures(
            certificates,
            null,
            this.token,
            null, 
            null
        );
        JCPLogger.subExit();
        JCPLogger.subExit();
    }
    
    private TimeStampToken requestToken(byte[] digestToBeTimeStamped) 
        throws CAdESException 
    {
        TimeStampToken tsToken = null;
        // The TSA reply is parsed as CMS signed data first, and any parse or token-structure error
        // becomes a CAdESException with ecInternal.
        byte[] tsaToken = 
            tokenGenerator.requestTimeStamp(digestToBeTimeStamped, algorithm);
        try {
            CMSSignedData signedData = new CMSSignedData(tsaToken);
            tsToken = new TimeStampToken(signedData);
        }
        catch (Exception e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        }
        return tsToken;
    }

    public final byte[] digestAttributes(byte[] sigValue, Attribute[] attrs)
        throws NoSuchAlgorithmException, NoSuchProviderException
    {
        return computeDigest(provider, algorithm, sigValue, attrs, false);
    }

    public static byte[] computeDigest(
        String secProvider, 
        String digestOid, 
        byte[] sigValue, 
        Attribute[] attrs, 
        boolean isOldStandard
    )
        throws NoSuchAlgorithmException, NoSuchProviderException
    {
        // The provider name is resolved for this algorithm through Utility.selectProvider rather
        // than used directly.
        MessageDigest md = MessageDigest.getInstance(
            digestOid, Utility.selectProvider(secProvider, digestOid)
        );
        // The signature value is hashed first, then each attribute in array order. A null or empty
        // attrs array gives the digest of the signature value alone, and a null sigValue throws
        // NullPointerException.
        md.update(sigValue, 0, sigValue.length);
        if (isOldStandard) {
            JCPLogger.subTrace(
                "Try to get a digest using old standard (full attribute)."
            );
        } else {
            JCPLogger.subTrace(
              "Try to get a digest using current standard (attribute without " +
              "following SEQUENCE)."
            );
        }
        if (attrs != null)
            for (Attribute attr : attrs) {
                // The old form hashes each attribute's full DER SEQUENCE. The current form hashes
                // the type OID encoding followed by the SET of values, which are the same bytes
                // minus the SEQUENCE tag and length. For an attribute encoded as 30 len OID SET,
                // the old form feeds 30 len OID SET and the current form feeds OID SET.
                if (isOldStandard) {
                    md.update(attr.getDEREncoded(), 0, attr.getDEREncoded().length);
                } else {
                    md.update(attr.getAttrType().getDEREncoded(), 0, 
                        attr.getAttrType().getDEREncoded().length);
                    md.update(attr.getAttrValues().getDEREncoded(), 0, 
                        attr.getAttrValues().getDEREncoded().length);
                }
            }
        return md.digest();
    }
}
