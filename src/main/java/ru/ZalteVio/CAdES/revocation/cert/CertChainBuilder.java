package ru.ZalteVio.CAdES.revocation.cert;

import java.security.GeneralSecurityException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.bouncycastle.asn1.x509.IssuerSerial;

import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.finder.CertificateSelector;
import ru.ZalteVio.JCP.tools.JCPLogger;
import ru.ZalteVio.JCP.tools.Platform;

class CertChainBuilder {

    /**
     * Shared by every instance and never filled here, so each build starts from whatever this
     * static set holds plus anchors found in the given collection.
     */
    protected static final Set trustAnchors = new HashSet();
    protected static final boolean ibm = Platform.isIbm;
    /**
     * Date for building of the certificate chain.
     */
    protected Date validationDate = null;
    
    /**
     * Builds certificate chain for certificate, which have issuer serial corresponds
     * to issuerSerial and present among collection certificates.
     * Certificate chain is built by CPPKIX validator.
     * 
     * @param issuerSerial
     * @param certificates
     * @param signerProvider
     * 
     * @return              certificate chain.
     * @throws CAdESException
     */
    protected final Collection buildChain(
            IssuerSerial issuerSerial, 
            Collection certificates, 
            String signerProvider) throws CAdESException {
        Collection ret = null;
            
        // extra is a copy, so removing the entity does not change the caller's collection.
        Collection extra = new ArrayList();
        extra.addAll(certificates);
        // If no certificate matches issuerSerial and select returns null, the trace below fails
        // with NullPointerException.
        X509Certificate entity = new CertificateSelector(certificates).findByIssuerSerial(issuerSerial);
        
        extra.remove(entity);
        
        JCPLogger.subSubTrace("%%% Building a certificate chain for the certificate" 
                   + "\n\tsn: " + entity.getSerialNumber().toString(16)
                   + "\n\tsubject: " + entity.getSubjectDN()
                   + "\n\tissuer: " + entity.getIssuerDN()
                   + "\n\t... %%%"
        );
        
        // A null path is turned into ecCertificateChainIsNull; buildCertPath itself returns a
        // non-null collection or throws.
        if ((ret = buildCertPath(entity, extra, signerProvider)) == null) {
            throw new CAdESException(CAdESException.ecCertificateChainIsNull);
        }
        
        JCPLogger.subSubTrace("%%% Certificate chain is built %%%");
        return ret;

    }
    
  
    /**
     * Builds a certificate chain for given certificate.
     * Relies on a set of trusted certificates and intermediate
     * certificates taken from the given collection.
     * 
     * @param certificate           signer's (entity) certificate.
     * @param certificates          collector of certificates as trustAnchors or intermediates.
     * @param signatureProvider     String provider of the CMS signature.
     *
     * @return verifiable certificate chain.
     * 
     * @throws CAdESException if an error occurs building a chain or the chain
     *            is invalid.
     */
    
    private Collection buildCertPath(X509Certificate certificate, Collection certificates, String signatureProvider) 
    throws CAdESException 
    {
    
        Collection ret = new ArrayList();
        try {
            // A certificate trusted on its own is returned as a one-element chain with no path
            // building.
            if (CertificateSelector.isSelfSigned(certificate, signatureProvider)) {
                ret.add(certificate);
                return ret;
            }
            // Split certificates into trust anchors and intermediate certificates.
            Set anchors = new HashSet();
            anchors.addAll(trustAnchors);
            Set interm = new HashSet();
            for (Iterator it = certificates.iterator(); it.hasNext();) {
                X509Certificate ict = null;
                // Each candidate is sorted once: trusted ones become anchors, the rest
                // intermediates.
                if (CertificateSelector.isSelfSigned((ict = (X509Certificate) it.next()),signatureProvider)) {
                    anchors.add(ict);
                    continue;
                }
                interm.add(ict);
            }
   
            PKIXCertPathBuilderResult result = buildPkixPath(certificate, anchors, interm, signatureProvider);
            CertPath certPathCPPKIX = result.getCertPath();
            
            JCPLogger.subSubTrace("Built chain contains the following certificates: ");
            int i = 0;
            for (Iterator it = certPathCPPKIX.getCertificates().iterator(); it.hasNext(); ) {
                X509Certificate crt;
                JCPLogger.subSubTrace("[" + (++i) 
                        + "] certificate"
                        + "\n\tserial number: " + (crt = (X509Certificate)it.next()).getSerialNumber().toString(16)
                        + "\n\tsubject: " + crt.getSubjectDN()
                        + "\n\tissuer: " + crt.getIssuerDN()
                        ); 

                // Certificates are added in CertPath order, starting from the entity; the trust
                // anchor is not part of the CertPath and is appended last below.
                ret.add(crt);
            }
            TrustAnchor tanch = null;
            X509Certificate tcert = null;
            // The anchor is added only if it was built from a certificate; an anchor given by name
            // and key alone has none to add.
            if (((tanch = result.getTrustAnchor()) != null) && ((tcert = tanch.getTrustedCert()) != null) ) {
                
                JCPLogger.subSubTrace("[T] Trusted certificate of chain \n\t"
                        +"serial number: " + tcert.getSerialNumber().toString(16)
                        +"\n\tsubject: " + tcert.getSubjectDN()
                );   
                ret.add(tcert);
            }
            
            return ret;
        } catch (CertPathBuilderException err) {
            // Any other failure, such as a missing provider or bad parameters, is wrapped with the
            // same error code.
            throw new CAdESException("Error building certification path for " 
                    + certificate.getSubjectX500Principal() + ": " + err,
                    CAdESException.ecBuilderPKIXInvalidChain);
        } catch (Exception err) {
            throw new CAdESException("Error verifying the certificate " 
                    + certificate.getSubjectX500Principal() + ": " + err,
                    CAdESException.ecBuilderPKIXInvalidChain);
        }
    }

    /*
     * Builds a certificate path by the CPPKIX validator of the RevCheck provider
     * without revocation checking.
     */
    private PKIXCertPathBuilderResult buildPkixPath(
            X509Certificate certificate,
            Set anchors,
            Set interm,
            String signatureProvider
    ) throws GeneralSecurityException {
        String validatorName = "CPPKIX";
        String validatorProvider = "RevCheck";
        
        JCPLogger.subTrace( "Building a certificate chain for end-entity certificate" 
                + "\n\tserial number: "+certificate.getSerialNumber().toString(16)
                + "\n\tsubject: "+certificate.getSubjectDN()
                + "\n\tissuer: "+certificate.getIssuerDN()
                + "\n\tsignature provider: "+signatureProvider
                + "\n\tPKIX validator: "+ validatorName+" of "+validatorProvider
         );
        //add certificate to set intermediate-certificates, which will be considered
        //when validating cppkix.
        interm.add(certificate);
        // set restrictions on selection of end-user-certificate
        X509CertSelector certSelector = new X509CertSelector();
        
        // The selector matches this exact certificate, so the builder cannot end the path at a
        // different certificate with the same subject.
        certSelector.setCertificate(certificate);
        
        // create trust-anchors from Set of anchors
        Set trustAnchorSet = new HashSet();
        Iterator it = anchors.iterator();
        while (it.hasNext() ) {
            X509Certificate cert = (X509Certificate) it.next();
            // Anchors carry no name constraints.
            trustAnchorSet.add(new TrustAnchor(cert, null));
        }
        
        PKIXBuilderParameters params = 
                new PKIXBuilderParameters(
                trustAnchorSet, certSelector
                );
      
        params.setSigProvider(signatureProvider);
        // Revocation is not checked while building; it is checked separately through OCSP and CRL
        // evidence.
        params.setRevocationEnabled(false);
        CertStore store = 
            CertStore.getInstance(
                "Collection"
                , new CollectionCertStoreParameters(interm)
                , "BC" //i.e. security provider
            );

        params.addCertStore(store);
        
        // Date of building chain.
        if (this.validationDate != null) {
            JCPLogger.subSubTrace("Date for building of the certificate chain: " + this.validationDate);
            // Without a date the builder checks validity at the current time, so a chain that was
            // valid at signing may fail later.
            params.setDate(this.validationDate);
        } else {
            JCPLogger.subSubTrace("Date for building of the certificate chain is current date.");
        }
          
        // Requires the "RevCheck" provider to supply the "CPPKIX" algorithm; otherwise a
        // GeneralSecurityException is raised.
        CertPathBuilder pkixBuilder = CertPathBuilder.getInstance(
           validatorName, validatorProvider
        );
            
        return (PKIXCertPathBuilderResult)pkixBuilder.build(params);
    }
}
