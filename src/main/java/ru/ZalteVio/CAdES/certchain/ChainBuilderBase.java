package ru.ZalteVio.CAdES.certchain;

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
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.x509.IssuerSerial;

import ru.ZalteVio.CAdES.certificates.CertificateFinder;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Builds a chain from the supplied certificates plus the shared trusted set. Revocation is off and
 * nothing is loaded from URLs.
 */
class ChainBuilderBase {

	// ===== Статические поля =====

	// Набор доверенных сертификатов
	protected final static Collection trustedCertificates =
                                    new ArrayList();
	// Флаг, разрешающий использовать самоподписанные сертификаты из
	// переданного набора в качестве точек доверия (настраивается в "Utility")
	protected static final boolean useSelfSignedAnchors =
							    		ru.ZalteVio.CAdES.tools.
											Utility.isIbm();

	// Рассматриваемая дата для построения цепочки сертификатов
	protected Date validationDate = null;


	// - Метод построения цепи сертификатов (без загрузки сертификатов по URL)
	protected final Collection buildCertificateChain(
					    	 IssuerSerial issuerAndSerial,
					    	 Collection storedCertificates,
					    	 String signatureProvider) throws CAdESException {

		JCPLogger.subTrace("%%% Try to build certificate chain... %%%");
		Collection certificates = new ArrayList();

		// - Копирование переданных сертификатов во внутренний список
        certificates.addAll(storedCertificates);

        CertificateFinder finder = new CertificateFinder(storedCertificates);
		X509Certificate userCertificate = finder.findByIssuerSerial(issuerAndSerial);

        // - Удаление из цепочки целевого сертификата
        certificates.remove(userCertificate);

        // - Построение цепочки из подходящих сертификатов
        Collection chain = collectChain(userCertificate, 
								  certificates, signatureProvider);

        // - Исключение при неудачной попытке "выстроить" цепочку
        if (chain == null) {
			// The chain is null only if collectChain returns null. collectChain otherwise throws
			// on failure.
			throw new CAdESException(CAdESException.ecCertificateChainIsNull);
		}

		JCPLogger.subTrace("%%% Certificate chain built %%%");

		return chain;

	} // buildCertificateChain



    // - Метод построения цепи сертификатов:
    // 	входы: leafCertificate - "лист", userCertificates - набор сертификатов,
	//		   которые возможно могут составить цепочку, signatureProvider -
	//         провайдер подписи
	//
	//	выход: цепочка, как collection сертификатов
	//
	//  исключение: при неудачной попытке сформировать цепочку
    private Collection collectChain(X509Certificate leafCertificate,
                                       Collection userCertificates,
                                       String signatureProvider)
                                              throws CAdESException {

        Collection chain = new ArrayList();
		try {

			// - Если сертификат самоподписанный - цепочка сформирована
			if (CertificateFinder.isSelfSigned(leafCertificate, signatureProvider)) {
			// A self-signed leaf is returned alone, without any trust check or PKIX building.
			// Trust is decided later by the caller against trustedCertificates.
			chain.add(leafCertificate);
			return chain;
			} // if (leafCertificate == self-signed)

			// - Самоподписанные сертификаты добавляются к доверенным,
			// остальные - к набору для построения цепочки
			Set trustedCerts = new HashSet();
			trustedCerts.addAll(trustedCertificates);
			Set userCerts = new HashSet();
			for (Iterator i = userCertificates.iterator(); i.hasNext();) {
				X509Certificate userCert = (X509Certificate)i.next();
				if (CertificateFinder.isSelfSigned(userCert, signatureProvider)) {
					// Any self-signed certificate among the supplied ones becomes a trust anchor
					// for building. Building alone therefore does not prove trust in the root.
					trustedCerts.add(userCert);
				} else {
 					userCerts.add(userCert);
				}
			}

			// - Построение цепи сертификатов
			PKIXCertPathBuilderResult result = buildPkixResult(leafCertificate,
														trustedCerts,
														userCerts,
														signatureProvider);
			CertPath certPath = result.getCertPath();

			// - Заполнение возвращаемой цепи сертификатов
			List chainCerts = certPath.getCertificates();
			JCPLogger.trace("Built chain contains next certificates: ");
			int i = 0;
			for (Iterator it = chainCerts.iterator(); it.hasNext();) {
				X509Certificate certificate = (X509Certificate)it.next();
				JCPLogger.trace(
						"[" + ++i + "] certificate" +
                        "\n\tserial number: " +
						certificate.getSerialNumber().
                                         toString(16) +
						"\n\tsubject: " +
						certificate.getSubjectDN() +
						"\n\tissuer: " +
						certificate.getIssuerDN());
				chain.add(certificate);
			}

			TrustAnchor anchor = result.getTrustAnchor();
			if ((anchor != null) && ((anchor.getTrustedCert()) != null)) {
				X509Certificate certificate = anchor.getTrustedCert();
				JCPLogger.trace(
						"[T] Chain trusted certificate " +
                        "\n\tserial number: " +
 						certificate.getSerialNumber().
							                     toString(16) +
						"\n\tsubject: " +
						certificate.getSubjectDN());
				// The builder's CertPath leaves out the trust anchor, so the anchor is appended
				// last. This keeps the order leaf first and anchor last, which ChainValidator
				// relies on.
				chain.add(certificate);
			}

		} catch (CertPathBuilderException e) {
			throw new CAdESException(
				"Error building certification path for " +
				leafCertificate.getSubjectX500Principal() + ": " + e,
				CAdESException.ecBuilderPKIXInvalidChain);
		} catch (Exception e) {
			// Every non-builder failure, including an unknown algorithm or provider, gets the same
			// error code as a failed path.
			throw new CAdESException(
				"Error verifying the certificate " +
				leafCertificate.getSubjectX500Principal() + ": " + e,
				CAdESException.ecBuilderPKIXInvalidChain);
		}

		return chain;

    } // collectChain


	// - Построение цепи через объект CertPathBuilder
	private PKIXCertPathBuilderResult buildPkixResult(X509Certificate leafCertificate,
							Set trustedStore,
							Set userCerts,
							String signatureProvider)										throws GeneralSecurityException {

		// - Для построения используется PKIX
		String pkixAlgorithm = "CPPKIX";
		// Both names must be registered at runtime. Otherwise getInstance throws, and collectChain
		// reports that as ecBuilderPKIXInvalidChain.
		String pkixProvider = "RevCheck";

		JCPLogger.subTrace(
						"Build chain for end-entity certificate" +
                        "\n\tserial number: " +
						leafCertificate.getSerialNumber().
                                   toString(16) +
						"\n\tsubject: " + leafCertificate.
										  getSubjectDN() +
						"\n\tissuer: " + leafCertificate.
										  getIssuerDN() +
						"\n\tsignature provider: " + signatureProvider +
                        "\n\tPKIX validator: " + pkixAlgorithm +
                        " of " + pkixProvider);

		// - Построение сертификационной цепи
		userCerts.add(leafCertificate);

		// - Фильтр по целевому сертификату
		X509CertSelector targetConstraints = new X509CertSelector();
		// The leaf was added to userCerts just above so that the Collection store can supply the
		// certificate this selector asks for. That call also changes the caller's set.
		targetConstraints.setCertificate(leafCertificate);

		// - Заполнение trusted anchors
		Set anchors = new HashSet();
		for (Iterator i = trustedStore.iterator(); i.hasNext();) {
			anchors.add(new TrustAnchor((X509Certificate) i.next(), null));
		}
		// Самоподписанные сертификаты из набора также становятся точками доверия
		if (useSelfSignedAnchors) {
			for (Iterator i = userCerts.iterator(); i.hasNext();) {
				X509Certificate next = (X509Certificate) i.next();
				// Here self-signed is decided by name only (subject equals issuer), with no
				// signature check.
				if (next.getSubjectX500Principal().
						 equals(next.getIssuerX500Principal())) {
					anchors.add(new TrustAnchor(next, null));
				}
			}
		}

		PKIXBuilderParameters params =
				new PKIXBuilderParameters(anchors, targetConstraints);

		// Задание сигнатурного провайдера
		params.setSigProvider(signatureProvider);

		// Установка "хранилища" сертификатов для построения цепочки
		CollectionCertStoreParameters certParms =
				new CollectionCertStoreParameters(userCerts);
		// The Collection store is requested from the "BC" provider, so that provider must be
		// registered.
		CertStore certStore = CertStore.getInstance("Collection", certParms, "BC");
		params.addCertStore(certStore);

		// При построении отзыв не включаем
    	params.setRevocationEnabled(false);

		// Выставляем дату проверки, если она задана,
		// иначе используется текущая дата
        if (this.validationDate != null) {
            JCPLogger.subTrace("Certificate chain validation date (building): " +
                            this.validationDate);
            // This date governs validity checks during building. When it is null, the builder uses
            // the current time.
            params.setDate(this.validationDate);
        } else {
        JCPLogger.subTrace("Certificate chain validation date (building) = current date. ");
        }

		// Построение цепи сертификатов
		CertPathBuilder builder = CertPathBuilder.getInstance(
				pkixAlgorithm, pkixProvider);

		return (PKIXCertPathBuilderResult)
				builder.build(params);

	}

} // class ChainBuilderBase
