/*
 * Builds the signed attribute table for a CMS signer, adding a signing-certificate attribute that
 * names the signer's certificate by digest and issuer-serial. The BouncyCastle default generator
 * supplies the standard attributes, and the signing-time attribute is then dropped. Content-type
 * is also dropped for countersignatures. Then either a version 1 attribute with a SHA-1 digest or
 * a version 2 attribute with a GOST digest is added, as chosen at construction. All of this
 * happens when the table is requested, so errors surface during signing rather than in the
 * constructor.
 */
package ru.ZalteVio.CAdES.tsattribute;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;

import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.JCP.tools.JCPLogger;

public final class SigningCertificateAttributeGenerator extends
		DefaultSignedAttributeTableGenerator {
	private final X509CertificateHolder certificate;
	/**
	 * When true, content-type is removed as well as signing-time.
	 */
	private final boolean countersignature;
	/**
	 * Only 1 and 2 are supported. The constructor accepts any value, and an unsupported one fails
	 * only when the table is built.
	 */
	private final int version;

	/**
	 * Shared by every instance and filled once in the static block. The OIDs listed here are
	 * removed from the table the superclass produces.
	 */
	private final static Collection signedAttributesToRemove = new ArrayList();
	private final static Collection countersignAttributesToRemove = new ArrayList();
	static {
		signedAttributesToRemove.add(PKCSObjectIdentifiers.pkcs_9_at_signingTime);
		countersignAttributesToRemove.add(PKCSObjectIdentifiers.pkcs_9_at_contentType);
	}

	public SigningCertificateAttributeGenerator(boolean countersignature,
			X509CertificateHolder certificate) {
		// This constructor selects version 2.
		this(countersignature, certificate, 2);
	}

	public SigningCertificateAttributeGenerator(boolean countersignature,
			X509CertificateHolder certificate, int version) {
		JCPLogger.subEnter();           
		this.countersignature = countersignature;
		this.certificate = certificate;
		this.version = version;
		JCPLogger.subExit();
	}

	@Override
	@SuppressWarnings("rawtypes")
	protected final Hashtable createStandardAttributeTable(Map parameters) {
		Hashtable result = super.createStandardAttributeTable(parameters);
		Iterator it = signedAttributesToRemove.iterator();
		while (it.hasNext()) {
			ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) it.next();
			// Hashtable.remove returns the removed value, so the log shows null when the
			// superclass table held no such attribute.
			JCPLogger.subTrace("Remove the signed attribute " + oid + " : " + result.remove(oid));
		}        
		if (countersignature) {
			Iterator countersignIt = countersignAttributesToRemove.iterator();
			while (countersignIt.hasNext()) {
				ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) countersignIt.next();
				JCPLogger.subTrace(
					"Remove the signed attribute " + oid + " form " +
					"countersignature: " + result.remove(oid)
				);
			}
		}
		switch (version) {
		case 1: {
			JCPLogger.subEnter();
			// Issuer and serial come from the certificate holder, and the issuer is wrapped as a
			// single directory-name GeneralName.
			IssuerSerial serial = new IssuerSerial(
				new GeneralNames(new GeneralName(certificate.getIssuer())),
				new DERInteger(certificate.getSerialNumber())
			);
			try {
				// SHA-1 from the BC provider is taken over the full DER certificate, because a
				// version 1 identifier has no algorithm field.
				ESSCertID certId = new ESSCertID(
					Utility.digest("BC", "SHA-1", certificate.getEncoded()), serial);
				JCPLogger.subTrace("Add signed attribute signing-certificate: " +
					PKCSObjectIdentifiers.id_aa_signingCertificate);
				result.put(PKCSObjectIdentifiers.id_aa_signingCertificate,
					new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificate,
						new DERSet(new SigningCertificate(certId))));
			} catch (IOException e) {
				JCPLogger.fatal(e.getMessage());
				// Checked exceptions are rethrown as IllegalArgumentException because this
				// override declares none, so the signing call that asked for the table receives an
				// unchecked failure.
				throw new IllegalArgumentException(e);
			} catch (CAdESException e) {
				throw new IllegalArgumentException(e);
			}
			JCPLogger.subExit();
			break;
		}
		case 2: {
			JCPLogger.subEnter();
			IssuerSerial serial = new IssuerSerial(
				new GeneralNames(new GeneralName(certificate.getIssuer())),
				new DERInteger(certificate.getSerialNumber())
			);
			// The certificate digest comes from the JCP provider under the name GOST3411 and is
			// paired with that algorithm's OID in the identifier.
			try {
				// 1.2.643.2.2.9 is the GOST R 34.11-94 digest algorithm
				ESSCertIDv2 certId = new ESSCertIDv2(
					new AlgorithmIdentifier("1.2.643.2.2.9"),
					Utility.digest("JCP", "GOST3411", certificate.getEncoded()), serial);
				JCPLogger.subTrace("Add signed attribute signing-certificate v2: " +
					PKCSObjectIdentifiers.id_aa_signingCertificateV2);
				// The attribute holds a one-element ESSCertIDv2 array and replaces any entry
				// already under this OID in the table.
				result.put(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
					new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
						new DERSet(new SigningCertificateV2(new ESSCertIDv2[]{certId}))));
			} catch (IOException e) {
				JCPLogger.fatal(e.getMessage());
				throw new IllegalArgumentException(e);
			} catch (CAdESException e) {
				throw new IllegalArgumentException(e);
			}
			JCPLogger.subExit();
			break;
		}
		default:
			throw new IllegalStateException(
				"Unsupported signing certificate version: " + version
			);
		}
		return result;
	}
}
