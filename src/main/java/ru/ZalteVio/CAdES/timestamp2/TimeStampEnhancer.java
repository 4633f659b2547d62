/*
 * Adds time-stamp attributes to the signers of an existing time-stamp token and then rebuilds the
 * token. The constructor only stores the token. For each signer, enhance gathers that signer's
 * certificates from the token and from the base class's extra certificates. It builds a chain from
 * the signing-certificate identifier and swaps the signer's unsigned attributes for those from a
 * SignatureAttributeGenerator of the signature-time-stamp type. getToken returns the given token
 * until enhance succeeds, and the rebuilt token after that.
 */
package ru.ZalteVio.CAdES.timestamp2;

import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TimeStampToken;

import ru.ZalteVio.CAdES.CAdESType;
import ru.ZalteVio.CAdES.certchain.ChainValidator;
import ru.ZalteVio.CAdES.context.SignatureContext;
import ru.ZalteVio.CAdES.evidence.timestamp.TimeStampBase;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.CAdES.tsattribute.SignatureAttributeGenerator;
import ru.ZalteVio.JCP.tools.JCPLogger;

public final class TimeStampEnhancer extends TimeStampBase {
    private TimeStampToken token = null;
    
    public TimeStampEnhancer(
        String             secProvider,
        String             digestOid,
        TimeStampToken     existingToken, 
        String             tspServer,
        Collection         extraCerts
    ) {
        super(secProvider, digestOid, extraCerts, tspServer);
        this.token = existingToken;
    }

    /**
     * A null token ends as a CAdESException with ecInternal, because the NullPointerException it
     * causes is caught by the generic handler below. The field is assigned only as the last step,
     * so on any failure it keeps its previous token.
     */
    public final void enhance() throws CAdESException {
        JCPLogger.subEnter();       
        try {
            CMSSignedData data = token.toCMSSignedData();          
            // This store is read once, before the loop, so every signer sees the certificates the
            // token arrived with, not the empty store set up after the loop.
            CertStore localStore = data.getCertificatesAndCRLs("Collection", "BC");
            SignerInformationStore signers = data.getSignerInfos();
            Iterator it = signers.getSigners().iterator();
            SignerInformation signer;
            Collection newSigners = new ArrayList();           
            JCPLogger.subTrace("Enhance timestamp token...");   
            while (it.hasNext()) {         
                JCPLogger.subTrace("Enhance timestamp token signer..."); 
                signer = (SignerInformation)it.next();
                Collection certs = new ArrayList();
                // Only certificates matching this signer's identifier are taken from the embedded
                // store. When the base class holds no extra certificates, the chain must be built
                // from these alone.
                certs.addAll(new ArrayList(localStore.getCertificates(signer.getSID())));
                if (certificates != null)
                    certs = Utility.addMissing(certificates, certs);
                SignatureContext context = new SignatureContext(provider, signer, certs);
                OtherCertID certID = context.getSigningCertificateId();
                ChainValidator validator = new ChainValidator(provider);
                // The chain is searched within the merged collection, starting from the issuer and
                // serial in the identifier the context extracted from the signer.
                validator.buildChain(certID.getIssuerSerial(), certs, true);
                Collection chain = validator.getCertificateChain();
                SignatureAttributeGenerator attrGen = new SignatureAttributeGenerator(
                        provider, 
                        signer.getDigestAlgOID(), 
                        tsaUrl, 
                        chain,
                        CAdESType.TSA_SIGNATURE_TIME_STAMP
                );
                JCPLogger.subTrace("Enhance timestamp and replace its signers.");    
                // Existing unsigned attributes go to the generator as a Hashtable, or as null when
                // the signer has none. The generator's result becomes the signer's whole unsigned
                // attribute set.
                newSigners.add(
                    SignerInformation.replaceUnsignedAttributes(
                        signer, 
                        attrGen.getAttributes(signer.getUnsignedAttributes() == null
                            ? null : signer.getUnsignedAttributes().toHashtable())
                    )
                );
            }
            //Убираем созданное приложенное хранилище сertificates
            data = CMSSignedData.replaceCertificatesAndCRLs(
                    data, 
                    CertStore.getInstance(
                        "Collection", 
                        new CollectionCertStoreParameters(new ArrayList()), 
                        "BC"
                    )
               );
            // By this point the certificate and CRL store has been swapped for an empty one, so
            // the rebuilt token carries no certificates. The new signers keep the order in which
            // they were iterated.
            SignerInformationStore newSignerInfo = new SignerInformationStore(newSigners);                
            JCPLogger.subTrace("Update enhanced timestamp token.");
            data = CMSSignedData.replaceSigners(data, newSignerInfo);
            // A failure while building the token from the updated ContentInfo leaves the field
            // unchanged and is reported as a CAdESException.
            this.token = new TimeStampToken(data.getContentInfo());      
        } catch (Exception e) {
            // CAdESException passes through unchanged so its own error code survives, and every
            // other exception is wrapped with ecInternal.
            if (e instanceof CAdESException)
                throw (CAdESException)e;
            else
                throw new CAdESException(e, CAdESException.ecInternal);
        }            
        JCPLogger.subExit();
    }
    
    public final TimeStampToken getToken() {
        return token;
    }
}
