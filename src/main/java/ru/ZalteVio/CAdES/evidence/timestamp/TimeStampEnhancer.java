package ru.ZalteVio.CAdES.evidence.timestamp;

import java.io.ByteArrayInputStream;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Store;

import ru.ZalteVio.CAdES.CAdESType;
import ru.ZalteVio.CAdES.context.SignatureContext;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.revocation.cert.AuthorityInfoAccess;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.CAdES.tsattribute.SignatureAttributeGenerator;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Внутренняя реализация класса, предназначеного для обогащения timestamp-токенов.
 * Обогащение происходит таким образом, что в timestamp-токене обновляются все данные
 * подписчиков timestamp-токена (их unsignedAttributes).
 */
public final class TimeStampEnhancer extends TimeStampBase {

	// Обогащаемый токен
	private TimeStampToken timeStampToken = null;
	
	/**
	 * Конструктор для класса, обогащающего timestamp-токен
	 * 
	 * @param provider Имя провайдера
	 * @param algorithm Идентификатор алгоритма хэширования
	 * @param timeStampToken Обогащаемый токен
	 * @param tsaUrl Адрес TSA-сервиса
	 * @param certificates Сертификаты
	 */
	public TimeStampEnhancer( String provider,
		String algorithm,
		final TimeStampToken timeStampToken,
		final String tsaUrl,
		final Collection certificates ){
		
		super( provider, algorithm, certificates, tsaUrl );
		
		this.timeStampToken = timeStampToken;
	}

	
	/**
	 * Обогащает timestamp-токен
	 */
	public final void enhanceTimeStampToken() throws CAdESException {

		JCPLogger.subEnter();
		JCPLogger.subTrace("Enhancement of timestamp token...");
		
		try{
			// Получаем проверочную информацию о подписчиках timestamp-токена
			// и обновляем unsignedAtributes этих подписчиков
			
			CMSSignedData signedData = timeStampToken.toCMSSignedData();
			
			// These are the certificates carried inside the token itself.
			Store certStore = signedData.getCertificates();
			SignerInformationStore signerInformationStore = signedData.getSignerInfos();

			Collection signerInfos = signerInformationStore.getSigners();
			Iterator signersIt = signerInfos.iterator();
			
			Collection unsignedSignerInfos = new ArrayList();
			
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

			while (signersIt.hasNext()){
				
				SignerInformation signerInfo = (SignerInformation) signersIt.next();

				Collection certs = new ArrayList();
			    // Попутно конвертируем сертификаты подписи из представления пакета BouncyCastle
			    // в X509Certificate
				Collection certHolders = certStore.getMatches(signerInfo.getSID());
				for (Iterator h = certHolders.iterator(); h.hasNext();)
		        {
		            X509CertificateHolder certHolder = (X509CertificateHolder)h.next();
		            certs.add((X509Certificate)certFactory.generateCertificate(
		                            new ByteArrayInputStream(certHolder.getEncoded())));
		        }				
				
				// Обогащаем этого конкретного подписчика
				SignerInformation newSignerInfo = enhanceSigner(signerInfo, certs);
				// Собираем его в список подписчиков для дальнейшего использования
				
				unsignedSignerInfos.add(newSignerInfo);
			}
        	// The empty store removes every certificate and CRL from the token. It requires the
        	// "BC" provider to be registered; if it is missing, the failure is wrapped as
        	// ecInternal.
        	CertStore certs = CertStore.getInstance("Collection", 
        			new CollectionCertStoreParameters(new ArrayList()), "BC");
	        
        	signedData = CMSSignedData.replaceCertificatesAndCRLs(signedData, certs);
	        // Получаем из этого списка новый SignerInformationStore
	        SignerInformationStore newSignerInfoStore = new SignerInformationStore(unsignedSignerInfos);
			JCPLogger.subTrace("Updating enhanced timestamp token...");
			// Затем этот новый signerInfoStore кидаем в новый signedData
	        signedData = CMSSignedData.replaceSigners(signedData, newSignerInfoStore);
	        // Пересоздаем token		

			timeStampToken = new TimeStampToken(signedData.getContentInfo());
		}
		catch(Exception e){
			if( e instanceof CAdESException )
                throw (CAdESException) e;
            throw new CAdESException( e, CAdESException.ecInternal );
		}
		JCPLogger.subExit();
	}

	/**
	 * Обогащаем проверочную информацию о подписчике timestamp-токена
	 * 
	 * @param signerInfo подписчик
	 * @param new_certs сертификаты подписчика, найденные в токене
	 * 
	 * @return подписчик с обновленными unsignedAttributes
	 */
	private SignerInformation enhanceSigner(SignerInformation signerInfo, Collection new_certs) throws CAdESException {

		JCPLogger.subTrace("Enhancement of timestamp token signer...");
		
		Collection certs = new ArrayList();
		// Copied so that the caller's collection is not modified.
		certs.addAll(new_certs);

		// The base certificates are merged in only when some were given.
		if (!certificates.isEmpty())
			certs = Utility.addMissing(certificates, certs);

		// Выделяем из signerInfo-а информацию о самом подписчике (о его сертификате)
		SignatureContext cert_info = new SignatureContext( provider,	signerInfo, certs );

		// Ссылка на сертификат подписчика
		OtherCertID cert_id = cert_info.getSigningCertificateId();

		JCPLogger.subSubTrace("Building and validation of timestamp certificate chain...");
				
		
        AuthorityInfoAccess aia = new AuthorityInfoAccess(provider);
	    
        // Строим цепочку сертификатов подписчика
	    aia.buildChain(cert_id.getIssuerSerial(), certs, true);
	    Collection processedCerts = aia.getChain();

	    // Формируем атрибуты проверочной информации с помощью билдера
		
		SignatureAttributeGenerator sigTSTBuilder = new SignatureAttributeGenerator(provider, 
				signerInfo.getDigestAlgOID(), tsaUrl, processedCerts, 
				CAdESType.TSA_SIGNATURE_TIME_STAMP);
		JCPLogger.subSubTrace("Enhancement of timestamp and replacement of it's signers...");

       	// Производим обновление signerInfo (замена UnsignedAttributes с помощью нашего
       	// sigTSTBuilder-а)
		return SignerInformation.replaceUnsignedAttributes(
        		signerInfo, sigTSTBuilder.getAttributes(signerInfo.getUnsignedAttributes() == null
        				? null : signerInfo.getUnsignedAttributes().toHashtable()) );
	}

	/**
	 * Возвращаем обогащенный timestamp-токен
	 * 
	 * @return timestamp-токен
	 */
	public final TimeStampToken getTimeStampToken(){
		
		return timeStampToken;
	}
	
}
