/*
 * Builds and checks the certificate chain of a signer named by issuer and serial number, then
 * checks each chain member at a given date and collects references to its revocation data.
 * buildChain first asks the base class for a PKIX path over the supplied certificates. If that
 * path holds no self-signed root, it looks in the trusted set or, when allowed, downloads issuers
 * by their CA-issuer URLs. It then requires the root to be trusted and runs verifyChain, which
 * builds and validates the path with the CPPKIX algorithm of RevCheck. buildChain fills
 * targetCertificate, rootCertificate and certificateChain, which verifyChain and validateAt read,
 * so it must run first. The static trusted set is filled once, at class load, from the runtime's
 * cacerts store.
 */
package ru.ZalteVio.CAdES.certchain;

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

import ru.ZalteVio.CAdES.revocation2.RevocationPolicy;
import ru.ZalteVio.CAdES.revocation.cert.RevocationDataType;
import ru.ZalteVio.CAdES.certificates.CertificateFinder;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.context.SignatureContext;
import ru.ZalteVio.CAdES.tools.AttributeUtility;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Класс, отвечающий за построение и проверку цепочки сертификатов.
 * Сертификаты цепочки ищутся среди переданных и доверенных, а недостающие
 * (если это разрешено) загружаются по адресу, указанному в сертификате.
 */
public final class ChainValidator
		extends ChainBuilderBase {

	// ===== Поля класса =====

	// Провайдер подписи
	private String signatureProvider = null;
	// Пользовательский сертификат
	private X509Certificate targetCertificate = null;
	// Корневой сертификат
	private X509Certificate rootCertificate = null;
	// Цепочка сертификатов
	private Collection certificateChain =
				new ArrayList();
	// Загруженные по адресу из сертификата сертификаты
	private final Collection loadedCertificates =
				new ArrayList();
	/**
	 * Signature context passed to RevocationRefBuilder when revocation references are fetched; it
	 * stays null when the object is made from a provider name only, and validateAt then refuses to
	 * run.
	 */
	private SignatureContext parameters = null;
	// Ссылки на сведения об отзыве сертификатов цепочки
	private final Collection revocationRefs =
				new ArrayList();

	// ===== Статические методы =====

	static {

		// Загрузка системного набора доверенных сертификатов (cacerts);
		// ошибка загрузки игнорируется
		try {

			// Path of the default trust store of the running runtime, built from the java.home
			// property.
			String pathCertTrustStore = System.getProperty("java.home") +
					File.separatorChar + "lib" + File.separatorChar + "security" +
					File.separatorChar + "cacerts";

			char[] certTrustStorePassword = "changeit".toCharArray();
			JCPLogger.trace("%%% Loading " + pathCertTrustStore + " %%%");
			// The certificates loaded here go into the static trustedCertificates collection
			// shared with the base class, so every later chain build and root trust check uses
			// them.
			ChainValidator.loadTrustedStore(
					"JKS", pathCertTrustStore, certTrustStorePassword);

			// A failed load is swallowed, so the trusted set keeps only what was added before the
			// failure, possibly nothing; root checks in buildChain then fail with
			// ecBuilderRootIsUntrusted instead.
			JCPLogger.trace("%%% Trusted store loaded %%%");

		} catch (CAdESException e) {
		}

	} // static initialization

	// ===== Конструкторы =====

	public ChainValidator(SignatureContext parameters) {
		// The signature provider name is taken from the context, so the context must not be null
		// here.
		this(parameters.getProviderName(), parameters);
	}

    public ChainValidator(String signatureProvider)
                                throws CAdESException {
		// With no context, buildChain and verifyChain work, but validateAt throws ecParserIsNull.
		this(signatureProvider, null);
	}

	private ChainValidator(String signatureProvider,
                                SignatureContext parameters) {

		JCPLogger.subEnter();

    	this.signatureProvider = signatureProvider;
		this.parameters = parameters;
		// Revocation references start empty for each new validator; validateAt only appends to
		// this list.
		revocationRefs.clear();

		JCPLogger.subExit();

    } // constructor

    // ===== Открытые методы =====

    public final void buildChain(IssuerSerial issuerAndSerial,
                                    Collection certificates,
                                    boolean loadIfCertificateIsAbsent)
                                        throws CAdESException  {

		JCPLogger.subEnter();

        // Выстраивание цепочки из данных, имеющихся в "хранилище"
		this.certificateChain =
                buildCertificateChain(issuerAndSerial, certificates,
                                                this.signatureProvider);

        // - Пользовательский сертификат
        // - Корневой сертификат
        CertificateFinder finder = new CertificateFinder(this.certificateChain);
        // The signer's own certificate is found again inside the built chain, so later identity
        // checks such as the one in validateAt compare against a chain member.
        this.targetCertificate = finder.findByIssuerSerial(issuerAndSerial);
        // Null when no member of the built chain is self-signed, for example when the path ended
        // at a trust anchor that is not self-signed.
        this.rootCertificate = finder.findSelfSigned(this.signatureProvider);

        // - Копия цепочки в виде списка
        List certChain = new ArrayList(this.certificateChain);

        // - Последний сертификат цепочки
        X509Certificate lastCertificate = (X509Certificate)certChain.get(
                                                certChain.size() - 1);

        // Если корневой сертификат не найден, то выполняется попытка его поиска по
        // содержимому хранилища корневых сертификатов или загрузка
        if (this.rootCertificate == null) {

        // Fallback one: the issuer of the chain's last certificate is looked up among the trusted
        // certificates.
        JCPLogger.trace("Root certificate is not found into the chain. " +
                        "Looking for the root into cacerts...");

            // - Поиск издателя последнего сертификата среди доверенных
            // по имени и идентификатору ключа
            try {

                // The authority key identifier of the last certificate names the key of its
                // issuer; together with the issuer name below it selects the matching trusted
                // certificate by subject name and key identifier.
                byte[] ski = AttributeUtility.getAuthorityKeyIdentifier(lastCertificate.getExtensionValue(
                                        X509Extension.authorityKeyIdentifier.getId()));

            	X509Principal rootName = PrincipalUtil.getIssuerX509Principal(
						lastCertificate);

                this.rootCertificate = new CertificateFinder(
						trustedCertificates)
                        .findBySubjectKeyId(rootName, ski);

            } catch (Exception e) {
                // Any parsing or lookup failure is only logged, leaving rootCertificate null so
                // the loading branch below decides what happens.
                JCPLogger.error(e);
            }

            // Разрешена ли загрузка сертификата
            // - нет -> генерация исключения,
            // - да -> загрузка издателей, начиная с последнего сертификата цепочки
            if (this.rootCertificate == null) {

                JCPLogger.trace("Root certificate is not found into the cacerts store.");

                // Fallback two: when loading is allowed, issuers are downloaded starting from the
                // last certificate; that call itself sets rootCertificate, checks trust and
                // verifies the chain.
                if (loadIfCertificateIsAbsent == false) {

                    throw new CAdESException("Issuer certificate with subject "
                            + lastCertificate.getIssuerDN() + " is not found, but loading is denied.",
                                CAdESException.ecBuilderRootIsAbsent);

                } else {

                    // Загрузка цепочки с указанным в lastCertificate издателем
                    loadIssuerCertificates(lastCertificate, loadedCertificates);

                }
            }

        }

        // Является ли корневой сертификат доверенным
        if (trustedCertificates.contains(this.rootCertificate) == false) {

			// The serial number is printed in hexadecimal, for example 255 becomes "ff".
			BigInteger serialNumber = this.rootCertificate.getSerialNumber();
			String serialNum = serialNumber != null ? serialNumber.toString(16) : "null";
            throw new CAdESException("Root certificate Sn " + serialNum +
					", subject " + this.rootCertificate.getSubjectDN() +
					" is untrusted.", CAdESException.ecBuilderRootIsUntrusted);
        }

        // - Если корневого сертификата нет в цепочке, он добавляется в ее конец
        if (certificateChain.contains(this.rootCertificate) == false) {
            // The root goes to the end of the chain, so the chain runs from the leaf to the root;
            // validateAt relies on this order when it treats element i + 1 as the issuer of
            // element i.
            certificateChain.add(this.rootCertificate);
        }

        // Финальная проверка цепочки
        boolean builded = verifyChain(null, null, false, false);

        // verifyChain was called with no CRLs, no policies, revocation off and offline mode, so
        // only the path structure is checked here and revocation is left to validateAt.
        if (builded == false) {
            throw new CAdESException(CAdESException.ecBuilderPKIXInvalidChain);
        }

		JCPLogger.subExit();


    } // buildChain


    /**
     * The date is used by the base-class path building, by buildAndValidatePath and by validate;
     * null means the current time.
     */
    public final void setValidationDate(Date date) {
    	this.validationDate = date;
    }


    /**
     * Returns the live internal collection, not a copy, so changes by the caller affect later
     * verifyChain and validateAt calls.
     */
    public final Collection getCertificateChain() {
        return this.certificateChain;
    }

    public final Collection getLoadedCertificates() {
        return loadedCertificates;
    }

    public final X509Certificate getRootCertificate() {
        return this.rootCertificate;
    }
    
    /**
     * Filled by validateAt, one entry per certificate whose status was checked; entries build up
     * across calls.
     */
    public final Collection getRevocationRefs() {
        return revocationRefs;
    }

	public final void validate(List certCheck,
								RevocationPolicy presence)
										throws CAdESException {

		// The date set by setValidationDate wins; without one the current time is used.
		Date date = validationDate;
		if (date == null)
			date = Calendar.getInstance().getTime();
		validateAt(date, certCheck, presence);
	}

	public final void validateAt(Date date, List certCheck,
							RevocationPolicy presence)
							throws CAdESException {

		JCPLogger.subEnter();

		// A null policy is treated as RP_IGNORE, which is then passed when references are fetched
		// for the signer certificate.
		if (presence == null)
			presence = RevocationPolicy.RP_IGNORE;
		JCPLogger.subTrace("Certificate presence: " + presence);

		// Guard for a validator whose buildChain has not been run or produced nothing.
		if ((this.certificateChain == null) ||
			 this.certificateChain.isEmpty()) {
			throw new CAdESException(CAdESException.ecCertificateChainIsNull);
		}
		// - Без параметров подписи получить сведения об отзыве нельзя
        if (this.parameters == null) {
    		throw new CAdESException(CAdESException.ecParserIsNull);
    	}

		// Array copy of the chain in leaf-to-root order, so index arithmetic can find each
		// certificate's issuer.
		X509Certificate[] chain = (X509Certificate[])certificateChain.toArray(
						new X509Certificate[certificateChain.size()]);

		// Each check runs only if its RevocationDataType flag is in certCheck; an empty list makes
		// the loop do nothing.
		for (int i = 0; i < chain.length; i++) {

			// - Текущий сертификат цепочки
			X509Certificate certificate = chain[i];

            // - Проверка сроков действия сертификата
            if (certCheck.contains(RevocationDataType.caDates)) {

	            try {

	                // Checks notBefore and notAfter against the chosen date, not against the
	                // current time.
	                certificate.checkValidity(
						date);

	            } catch (CertificateExpiredException cee) {

	                // Both date failures are wrapped with the same ecInternal code, so callers can
	                // only tell them apart through the cause.
	                throw new CAdESException(cee, CAdESException.ecInternal);

	            } catch (CertificateNotYetValidException nye) {

	                throw new CAdESException(nye, CAdESException.ecInternal);

	            }
	        }

            // - Объект проверки сертификата без сертификата издателя
            RevocationRefBuilder refBuilder =
                        new RevocationRefBuilder(certificate, null /* issuer */, this);

            // - Проверка периода использования ключа ЭЦП (с учетом времени
            // проверки подписи)
            if (certCheck.contains(RevocationDataType.caPKUP)) {

				// The private key usage period check needs no issuer, so it uses the builder made
				// above with a null issuer.
				refBuilder.checkPrivateKeyUsagePeriod(
					date);
			}

		    // - Проверка статуса сертификата
		    if (certCheck.contains(RevocationDataType.caStatus)) {

		        // - Сертификаты, не требующие проверки отзыва, пропускаются
		        if (RevocationRefBuilder.isRevocationExempt(certificate, this.signatureProvider)) {

		            // Certificates exempted by RevocationRefBuilder.isRevocationExempt add no
		            // entry to revocationRefs.
		            JCPLogger.trace("Skip certificate verification" +
										 "\n\tserial number: " +
		                                certificate.getSerialNumber().
		                                    		  toString(16) +
				                        "\n\tsubject: "+
		                                certificate.getSubjectDN() +
		                                "\n\treason: pkix-ocsp-nocheck," +
		                                " id-kp-timeStamping or root");

		        } else {

		            // - Для проверки нужен следующий сертификат (издатель)
    		        if (i + 1 > chain.length - 1)
						throw new CAdESException("Certificate chain is too" +
							" short (" + chain.length + ").",
												 CAdESException.
								ecWrongCertificateChain);

		            // - Сертификат издателя текущего элемента цепочки
		            X509Certificate issuer = chain[i + 1];

		            // A new builder is made with the issuer, because a status lookup needs the
		            // issuing certificate. For example, in a chain of three with a non-exempt last
		            // member, i = 2 gives i + 1 = 3 > 2, and the length check above throws
		            // instead.
		            refBuilder = new RevocationRefBuilder(certificate, issuer, this);

    		        // Получение ссылок на сведения об отозванности
		            CrlOcspRef revocationRef = null;

                    // The caller's presence policy is applied only to the signer certificate;
                    // every other chain member is looked up with RP_IGNORE.
                    if (certificate.equals(this.targetCertificate)) {
						revocationRef = refBuilder.getRevocationRef(this.parameters, date, presence);
					} else {
						revocationRef = refBuilder.getRevocationRef(this.parameters, date,
							RevocationPolicy.RP_IGNORE);
					}

        			// The reference is added even if the builder returns null, so the list keeps
        			// one slot per checked certificate.
        			this.revocationRefs.add(revocationRef);

		        }

	      	}

		}

		JCPLogger.subExit();

    } // validateAt


	// ===== Дополнительные статические методы =====

    // - Метод загрузки "хранилища доверенных сертификатов"
    private static void loadTrustedStore(
							String dataStoreType,
							String dataFileName,
							char[] password)
    										throws CAdESException {

		JCPLogger.subEnter();

		try {

			// - Загрузка указанного корневого хранилища
			KeyStore ks = KeyStore.getInstance(dataStoreType);

			// With a null file name the KeyStore is initialised empty and no certificates are
			// added.
			ks.load(dataFileName != null ? new FileInputStream(dataFileName) : null, password);

			Enumeration aliases = ks.aliases();
			while (aliases.hasMoreElements()) {

				String alias = (String)aliases.nextElement();
		    	// Aliases that hold no certificate return null and are skipped; each certificate
		    	// found is treated as an X.509 certificate.
		    	X509Certificate cert =
		    		(X509Certificate)ks.getCertificate(alias);

		    	if (cert != null) {
					// Appends to the shared static collection; this method is called only from the
					// static initialiser, so it runs once per class load.
					trustedCertificates.add(cert);
				}
			}

 	    }
 	    catch(Exception e){
 	    	// Any failure, such as a missing file, wrong store type or wrong password, becomes a
 	    	// CAdESException with code ecInternal.
 	    	throw new CAdESException(e,
 									 CAdESException.ecInternal);
 	    }

		// Вывод данных о доверенных сертификатах (отладка)
		JCPLogger.subTrace("Trusted certificates loaded (total: " + trustedCertificates.size() + ")");
        int n = 0;

		for (Iterator i = trustedCertificates.iterator(); i.hasNext();) {

			X509Certificate certificate = (X509Certificate) i.next();

             // Debug listing of every trusted certificate with its serial number, names and
             // validity period.
             JCPLogger.subTrace("#" + (++n) + " Trusted Certificate: " +
                            "\n\tserial number: " +
                            certificate.getSerialNumber().toString(16) +
                            "\n\tsubject: " + certificate.getSubjectDN() +
                            "\n\tissuer: " + certificate.getIssuerDN() +
                            "\n\tnot before: " + certificate.getNotBefore() +
                            "\n\tnot after: " + certificate.getNotAfter());

		}

		JCPLogger.subExit();

	} // loadTrustedStore


    // Метод верификации существующей цепи сертификатов
    // (набор политик в проверку не передается)
    public final boolean verifyChain(Collection crls, Set policySet,
    		boolean revEnabled, boolean onLine) {

        // An empty or missing chain is reported through the log only, and false is returned.
        if (this.certificateChain == null ||
                this.certificateChain.size() == 0) {

            JCPLogger.ignoredException(
                        new CAdESException(CAdESException.ecCertificateChainIsNull));
            return false;
        }

        Collection certs = new ArrayList();
        certs.addAll(this.certificateChain);

        // - Цепочка из одного сертификата: он должен быть корневым
        if (certs.size() == 1) {
        	X509Certificate rootCert = this.rootCertificate;
        	// A one-element chain is accepted only if that element is the very same object as
        	// rootCertificate, because the comparison below is by reference.
        	X509Certificate lastCert = (X509Certificate)new ArrayList(
                    this.certificateChain).get(this.certificateChain.size() - 1);
        	if (rootCert == lastCert) {
				return true;
			}

                JCPLogger.ignoredException(
					new CAdESException("Certificate Sn " + 
					this.rootCertificate.getSerialNumber().toString(16) + 
					", subject " + this.rootCertificate.getSubjectDN() +
					" is not root or/and is not found into the trusted" +
					" certificate list.",
					CAdESException.ecBuilderRootIsUntrusted));
                return false;
        }

        // Root and target are removed from the copy, so certs holds only the intermediates passed
        // to buildAndValidatePath, which adds root and target back itself.
        certs.remove(this.rootCertificate);
        certs.remove(this.targetCertificate);

		boolean builded = false;

        try {

        	// The policySet argument is not used here; null is passed. Exceptions thrown by the
        	// path check are logged and leave the result false.
        	builded = buildAndValidatePath(this.targetCertificate,
        			certs, this.rootCertificate, crls,
        			null, revEnabled, onLine);

		} catch (Exception e) {
              JCPLogger.ignoredException(e);
        }

		return builded;

    } // verifyChain


    // - Метод для загрузки цепи сертификатов
    private Collection loadIssuerCertificates(X509Certificate certificate,
							    	Collection loaded)
							        		    throws CAdESException  {


    	// The loop ends when a certificate's subject equals its issuer, meaning that certificate
    	// names itself as issuer.
    	Principal issuerDN = certificate.getIssuerDN();
		Principal subjectDN = certificate.getSubjectDN();

		while(!subjectDN.equals(issuerDN)) {

			// Each step needs a CA-issuer URL in the current certificate; without one loading
			// stops with ecUnknown.
			String uri = AttributeUtility.getCaIssuerUrl(certificate);
          	if (uri == null)
				throw new CAdESException(
                                    "Can't find url to load next certificate " +
		                            "issued by "+ certificate.getIssuerDN() +
		                            ". Loading failed.",
							 CAdESException.ecUnknown);
			else {

				// Each downloaded certificate is appended to certificateChain, so the chain keeps
				// its leaf-to-root order.
				JCPLogger.subTrace(
						"%%% Loading of certificate from location: " +
							uri + " ... %%%");

				// - Попытка выполнения загрузки сертификата
				X509Certificate cert = CertificateFinder.loadCertificate(uri);
                // Добавление загруженного сертификата в цепочку
                this.certificateChain.add(cert);

                JCPLogger.subTrace(
                        "Certificate: " +
                        "\n\tserial number: " +
                        cert.getSerialNumber().toString(16) +
                        "\n\tsubject: " +
                        cert.getSubjectDN() +
                        "\n\tissuer: " +
                        cert.getIssuerDN() +
                        "\n\tstatus: loaded from " + uri);

				// - Добавление сертификата в collection загруженных
				if (loaded != null)
					loaded.add(cert);

				// Подготовка к очередной итерации цикла
				certificate = cert;
        		// The next step checks the issuer of the certificate just downloaded. For example,
        		// leaf to CA to root takes two downloads, and the loop stops at the root because
        		// its subject equals its issuer.
        		issuerDN = certificate.getIssuerDN();
				subjectDN = certificate.getSubjectDN();
			}
		}

		// Поиск в цепочке самоподписанного сертификата и проверка его доверенности
        this.rootCertificate = new CertificateFinder(
                        this.certificateChain).findSelfSigned(this.signatureProvider);
        // The name-based loop end does not prove a self-signature, so the root is searched again
        // with the signature provider.
        if (this.rootCertificate == null) {

            throw new CAdESException(
                "Root certificate not found even after loading.",
                        CAdESException.ecUnknown);
        }

        // Является ли корневой сертификат доверенным
        if (trustedCertificates.contains(this.rootCertificate) == false) {

            // A downloaded root is accepted only if it is also in the trusted set loaded from
            // cacerts.
            throw new CAdESException("Root certificate Sn " +
					this.rootCertificate.getSerialNumber().toString(16) +
					", subject " + this.rootCertificate.getSubjectDN() +
					" is untrusted.", CAdESException.ecBuilderRootIsUntrusted);
        }


        // Финальная проверка цепочки
        boolean builded = verifyChain(null, null, false, false);

        if (builded == false) {
            throw new CAdESException(CAdESException.ecBuilderPKIXInvalidChain);
        }

		// buildChain ignores this return value; callers read the results through certificateChain,
		// rootCertificate and the loaded collection.
		return certificateChain;

    } // loadIssuerCertificates


    // - Построение и проверка цепочки через CertPathBuilder и CertPathValidator
     private boolean buildAndValidatePath(X509Certificate targetCertificate,
     										   Collection intermediateCertificates,
     										   X509Certificate rootCertificate,
     										   Collection crls,
     										   Set policySet,
     										   boolean revEnabled, boolean onLine)
    									   		throws NoSuchProviderException,
                                                       NoSuchAlgorithmException,
                                                       CAdESException {

        JCPLogger.trace("Verify certificate chain for target certificate" +
                        "\n\tserial number: " +
                        targetCertificate.getSerialNumber().toString(16) +
                        "\n\tsubject: " + targetCertificate.getSubjectDN() +
                        "\n\tissuer: " + targetCertificate.getIssuerDN() +
                        "\n\tsignature provider: " + this.signatureProvider +
                        "\n\tPKIX validator: CPPKIX of RevCheck" +
                        "\n\trevocation enabled: " + revEnabled +
                        "\n\tonline: " + onLine);

		// - Заполнение списка доверенности Trust Anchors
        Set anchors = new HashSet(0);
        // The given root is the anchor; the null argument means no name constraints are set on it.
        anchors.add(new TrustAnchor(rootCertificate, null));
		// When the flag from Utility is set, self-signed intermediates become extra anchors too,
		// but only if they are also in the trusted set.
		if (ChainBuilderBase.useSelfSignedAnchors) {
			for (Iterator i = intermediateCertificates.iterator(); i.hasNext();) {
				X509Certificate next = (X509Certificate) i.next();
				if (next.getSubjectX500Principal().
						 		equals(next.getIssuerX500Principal())
						&& trustedCertificates.contains(next)) {
					anchors.add(new TrustAnchor(next, null));
				}
			}
		}

        // - Заполнение хранилища (коллекции) сертификатов
        List certsAndCRLs = new ArrayList(0);
        // The certificate store holds the target, the intermediates, the root and any local CRLs,
        // so the builder can find every link without network access.
        certsAndCRLs.add(targetCertificate);
        certsAndCRLs.addAll(intermediateCertificates);
        certsAndCRLs.add(rootCertificate);

        // - Добавление локальных списков отзыва
		if (crls != null) {
			JCPLogger.subTrace("Using local CRLs to verify the certificate chain.");
			certsAndCRLs.addAll(crls);
		}

       	boolean built = false;
        try {

            // - Построение сертификационной цепи
			PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, null);

		    params.setSigProvider(this.signatureProvider);

		    // A Collection CertStore from the default provider can hold both certificates and
		    // CRLs.
		    CertStore certAndCRLs = CertStore.getInstance("Collection",
		    	new CollectionCertStoreParameters(certsAndCRLs));
	    	params.addCertStore(certAndCRLs);

		    X509CertSelector selector = new X509CertSelector();
		    selector.setCertificate(targetCertificate);

	        // The target constraint makes the builder produce a path ending at exactly this
	        // certificate.
	        params.setTargetCertConstraints(selector);

		    if (policySet != null) {
				params.setInitialPolicies(policySet);
			}

            // При построении отзыв не включаем
            params.setRevocationEnabled(false);

			// Выставляем дату проверки, если она задана,
			// иначе используется текущая дата
            if (this.validationDate != null) {
                JCPLogger.subTrace("Certificate chain validation date (building before validation): " +
                                this.validationDate);
                // Without a set date, PKIX uses the current time for validity checks during
                // building and validation.
                params.setDate(this.validationDate);
            } else {
            JCPLogger.subTrace("Certificate chain validation date (building before validation) = current date. ");
            }

			// First the path is built with revocation off; the same parameters are then reused for
			// validation with the revocation flag from the caller.
			CertPathBuilder cpb = CertPathBuilder.getInstance("CPPKIX", "RevCheck");
			PKIXCertPathBuilderResult cpb_result = 
				(PKIXCertPathBuilderResult) cpb.build(params);
			CertPath certPath = cpb_result.getCertPath();
			List certPathObjects = certPath.getCertificates();
			JCPLogger.subTrace("Certificate chain built, its length: " + 
					(certPathObjects != null ? certPathObjects.size() : -1) + " certificate(s).");

			// Проверка отзыва сертификатов в зависимости от флага
            params.setRevocationEnabled(revEnabled);
            // Online checking is allowed only if all three CRL distribution point properties are
            // true; if any one is false or unset, validation stops with ecInternal.
            if (onLine) {
				JCPLogger.subTrace("Verify certificate chain using CRLs (online).");
                boolean enableCRLDPSun = Utility.getBooleanProperty("com.sun.security.enableCRLDP",
                                                                          false);
                boolean enableCRLDPReprov = Utility.getBooleanProperty("ru.ZalteVio.reprov.enableCRLDP",
                                                                          false);
                boolean enableCRLDPIbm = Utility.getBooleanProperty("com.ibm.security.enableCRLDP",
                                                                          false);
                boolean enableCRLDP = enableCRLDPSun &&
                              enableCRLDPReprov &&
                              enableCRLDPIbm;
            	if (!enableCRLDP) {
            		throw new CAdESException(
            			"Parameters 'ru.ZalteVio.reprov.enableCRLDP', " +
            			"'com.sun.security.enableCRLDP' and " +
						"'com.ibm.security.enableCRLDP' must be set 'true'",
            			CAdESException.ecInternal);
            	}
            } else {
				JCPLogger.subTrace("Verify certificate chain using CRLs (offline).");
            }

			CertPathValidator cpv = CertPathValidator.getInstance("CPPKIX", "RevCheck");
		 	// Validation uses the built path, not certificateChain directly, so the order is the
		 	// one the builder chose.
		 	cpv.validate(certPath, params);
		 	JCPLogger.trace("Certificate chain built correctly.");
            built = true;

        } catch (NoSuchAlgorithmException e){
            // Each of these failures is only logged; built stays false and the caller sees a
            // failed check, not an exception.
            JCPLogger.error(e);
        } catch (CertPathBuilderException e) {
            JCPLogger.error(e);
        } catch (InvalidAlgorithmParameterException e) {
            JCPLogger.error(e);
        } catch (CertPathValidatorException e) {
            JCPLogger.error(e);
        }

		JCPLogger.subTrace("%%% Certificate chain is verified %%%");

		return built;

    } // buildAndValidatePath

    /**
     * Checks every certificate against the date and throws on the first one that has expired or is
     * not yet valid; an empty collection passes.
     */
    public static void checkCertificatesValid(Collection certificates, Date date)
			throws CertificateExpiredException,CertificateNotYetValidException {
		X509Certificate cert;
		for (Iterator it = certificates.iterator(); it.hasNext();) {
			cert = (X509Certificate) it.next();
			cert.checkValidity(date);
		}

	}

} // ChainValidator
