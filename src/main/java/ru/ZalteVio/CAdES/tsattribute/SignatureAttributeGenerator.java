/*
 * Chooses the unsigned attributes to add from the signature type given at construction. For
 * CAdES-X Long Type 1, it first gets the signature-time-stamp from the superclass. It then
 * collects revocation evidences at that token's time and builds the two reference attributes. Next
 * it requests a CAdES-C-time-stamp over the encrypted digest and those three attributes, and adds
 * the values last, six attributes in all. For a time-stamp signer it gives four attributes,
 * evidences taken at the current time. For any other type, including null, it returns an empty
 * table. A CAdESException is rethrown as CMSAttributeTableGenerationException.
 */
package ru.ZalteVio.CAdES.tsattribute;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.esf.RevocationValues;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSAttributeTableGenerationException;

import ru.ZalteVio.CAdES.CAdESType;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.ocsp.OcspRevocationCollector;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Supplies the unsigned attributes of CAdES-X Long Type 1 to CMS signing: signature-time-stamp,
 * complete-certificate-references, complete-revocation-references, CAdES-C-time-stamp,
 * certificate-values and revocation-values. For a signer of a signature-time-stamp token it
 * supplies the references and values only.
 */
public class SignatureAttributeGenerator extends TimeStampAttributeGenerator {
    /**
     * Compared with equals against the constants, so a null or unlisted value falls through to the
     * empty table.
     */
    private final Integer signatureType;

    public SignatureAttributeGenerator(
        String provider,
        String digestOID,
        String url,
        Collection certChain,
        Integer signatureType
    ) {
        super(provider, digestOID, url, certChain);
        this.signatureType = signatureType;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public AttributeTable getAttributes(Map parameters)
        throws CMSAttributeTableGenerationException
    {
        try {
            if (CAdESType.CAdES_X_Long_Type_1.equals(signatureType)) {
                // The signature-time-stamp comes first; its time is the time of the evidences.
                final Attribute signatureTimeStampAttr = super.getAttributes(parameters).get(
                    PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
                // A new collector is built on each call, and all four of its attributes below are
                // read from the same one, so references and values describe the same evidences.
                final OcspRevocationCollector collector = collectEvidences(
                    signatureTimeStamp.getToken().getTimeStampInfo().getGenTime());
                final Attribute certificateRefs = certificateRefs(collector);
                final Attribute revocationRefs = revocationRefs(collector);
                // The CAdES-C-time-stamp covers the signature and the three attributes above, in
                // this order.
                final Attribute cadesCTimeStamp = createEscTimeStamp(
                    (byte[]) parameters.get("encryptedDigest"),
                    new Attribute[] { signatureTimeStampAttr, certificateRefs, revocationRefs });
                // Table order follows creation order: the CAdES-C-time-stamp comes after the three
                // attributes it covers and before the values.
                final ASN1EncodableVector attributes = new ASN1EncodableVector();
                attributes.add(signatureTimeStampAttr);
                attributes.add(certificateRefs);
                attributes.add(revocationRefs);
                attributes.add(cadesCTimeStamp);
                attributes.add(certificateValues(collector));
                attributes.add(revocationValues(collector));
                return new AttributeTable(attributes);
            }
            if (CAdESType.TSA_SIGNATURE_TIME_STAMP.equals(signatureType)) {
                JCPLogger.subTrace("Proceed references and values of a time-stamp signer");
                // No signature-time-stamp exists in this branch, so the evidences are taken at the
                // current time.
                final OcspRevocationCollector collector = collectEvidences(new Date());
                final ASN1EncodableVector attributes = new ASN1EncodableVector();
                attributes.add(certificateRefs(collector));
                attributes.add(revocationRefs(collector));
                attributes.add(certificateValues(collector));
                attributes.add(revocationValues(collector));
                return new AttributeTable(attributes);
            }
        } catch (CAdESException e) {
            throw new CMSAttributeTableGenerationException(e.getMessage(), e);
        }
        // Returning an empty table rather than null adds no unsigned attributes for other types.
        return new AttributeTable(new Hashtable());
    }

    /**
     * Collects the OCSP responses and CRLs of the chain at the given time.
     */
    private OcspRevocationCollector collectEvidences(Date time) throws CAdESException {
        // Uses the provider, algorithm and certificate fields inherited from
        // TimeStampAttributeGenerator.
        final OcspRevocationCollector collector =
            new OcspRevocationCollector(provider, algorithm, certificates);
        // Generation and validation times are set to the same instant before collecting, because
        // collectRevocationValues runs with them.
        collector.setGenerationTime(time);
        collector.setValidationTime(time);
        collector.collectRevocationValues();
        return collector;
    }

    private static Attribute certificateRefs(OcspRevocationCollector collector)
        throws CAdESException
    {
        // Every attribute here wraps its single value in a DERSet, as the CMS Attribute syntax
        // requires.
        return new Attribute(PKCSObjectIdentifiers.id_aa_ets_certificateRefs,
            new DERSet(new DERSequence(collector.buildOtherCertIds())));
    }

    private static Attribute revocationRefs(OcspRevocationCollector collector) {
        return new Attribute(PKCSObjectIdentifiers.id_aa_ets_revocationRefs,
            new DERSet(new DERSequence(collector.getCrlOcspRefs())));
    }

    private static Attribute certificateValues(OcspRevocationCollector collector)
        throws CAdESException
    {
        final ASN1EncodableVector certificates = new ASN1EncodableVector();
        try {
            for (Iterator it = collector.getChain().iterator(); it.hasNext();) {
                // The encoded certificate is parsed back into an ASN.1 object so that it can go
                // into the sequence as is.
                certificates.add(ASN1Object.fromByteArray(
                    ((X509Certificate) it.next()).getEncoded()));
            }
        } catch (CertificateEncodingException e) {
            // Encoding and parsing failures both become ecInternal, which getAttributes then
            // rethrows as a CMS exception.
            throw new CAdESException(e, CAdESException.ecInternal);
        } catch (IOException e) {
            throw new CAdESException(e, CAdESException.ecInternal);
        }
        return new Attribute(PKCSObjectIdentifiers.id_aa_ets_certValues,
            new DERSet(new DERSequence(certificates)));
    }

    private static Attribute revocationValues(OcspRevocationCollector collector) {
        final RevocationValues values = collector.getRevocationValues();
        // With no collected values, an empty RevocationValues with all three fields null is used,
        // so the attribute is still present.
        return new Attribute(PKCSObjectIdentifiers.id_aa_ets_revocationValues,
            new DERSet(values != null ? values : new RevocationValues(null, null, null)));
    }
}
