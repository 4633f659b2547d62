package ru.ZalteVio.CAdES.evidence;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.esf.CrlListID;
import org.bouncycastle.asn1.esf.CrlOcspRef;
import org.bouncycastle.asn1.esf.OcspListID;
import org.bouncycastle.asn1.esf.RevocationValues;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.ocsp.OCSPException;

import ru.ZalteVio.CAdES.certs.CertificatePair;
import ru.ZalteVio.CAdES.evidence.revocation.CrlChecker;
import ru.ZalteVio.CAdES.revocation.OcspRevocationCollector;
import ru.ZalteVio.CAdES.evidence.timestamp.SignerContext;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.CAdES.revocation.cert.CertificateRevocationCheck;
import ru.ZalteVio.JCP.Util.GetProperty;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Внутренняя реализация класса, предназначенного для сбора проверочной информации (OCSP/CRL-ответов, цепочки сертификатов)
 */
public final class RevocationEvidenceBuilder extends CadesBaseGenerator {

	/**
	 * Read once when the class loads, so changing the property later has no effect. When true, no
	 * OCSP request is made, and the first certificate of each checked chain then always fails with
	 * ecOnlineCallFailed.
	 */
	private static final boolean disableOcspEvidence = GetProperty.getBooleanProperty("ru.ZalteVio.disableOCSPEvidence", false);
	
	/**
	 * Signer chain in subject-to-issuer order: the first entry is the signer and the last is
	 * treated as the root.
	 */
	private final Collection chainCertificates = new ArrayList();

	/**
	 * Rebuilt by buildCompleteCertificateRefs; the other four lists are cleared and refilled by
	 * each collectRevocationValues call.
	 */
	private final Collection certIds = new ArrayList();
	private final Collection completeCertificates = new ArrayList();
	private final Collection crlOcspRefs = new ArrayList();
	private final Collection basicOcspResponses = new ArrayList();
	private final Collection crls = new ArrayList();

	/**
	 * Конструктор для класса сбора проверочной информации (OCSP/CRL-ответы, цепочки сертификатов)
	 * 
	 * @param provider Имя провайдера
	 * @param algorithm Идентификатор алгоритма
	 * @param certificateChain Цепочка сертификатов подписчика
	 */
	public RevocationEvidenceBuilder( String provider,
		String algorithm,
		Collection certificateChain ) throws CAdESException {

		// Timestamps start as null and are supplied later through the two setters.
		super(provider, algorithm, null, null);

		// A non-empty chain is required because collectChainRevocation reads the last element as
		// the root.
		if (certificateChain == null || certificateChain.isEmpty()){
			throw new CAdESException(CAdESException.ecCertificateChainIsNull);
		}
		chainCertificates.addAll(certificateChain);		
	}
	
	
	/**
	 * Устанавливаем timestamp подписи
	 * 
	 * @param timestamp  timestamp
	 */
	public final void setSignatureTimeStamp( final SignerContext timestamp ){
		signatureTimeStamp = timestamp;
	}

	/**
	 * Устанавливаем timestamp проверочной информации
	 * 
	 * @param timestamp  timestamp
	 */
	public final void setArchiveTimeStamp( final SignerContext timestamp ){
		archiveTimeStamp = timestamp;
	}

	
	/**
	 * Формируем ссылки на сертификаты цепочек (кроме первого)
	 * 
	 * @return Ссылки на сертификаты
	 */
	public final OtherCertID[] buildCompleteCertificateRefs() throws CAdESException{
		
		JCPLogger.subTrace("Collecting of complete certificate references.");
		
		// Здесь добавляем ссылки на все сертификаты, кроме первого
		certIds.clear();
		// Call after collectRevocationValues; otherwise the list is empty and an empty array is
		// returned. With one certificate the result is also empty.
		Iterator it = completeCertificates.iterator();
		if (it.hasNext()){
			it.next();
			while (it.hasNext()){
				X509Certificate cert = (X509Certificate) it.next();
				certIds.add(createCertificateId(cert));			
			}			
		}
		return (OtherCertID[]) certIds.toArray(new OtherCertID[certIds.size()]);
	}
	
	/**
	 * Возвращает все собранные сертификаты цепочек
	 * 
	 * @return Сертификаты
	 */
	public final Collection getCompleteCertificates(){
		
		return completeCertificates;
	}
	
	/**
	 * Формируем ссылку на сертификат
	 * 
	 * @param certificate сертификат
	 * 
	 * @return Ссылка на сертификат
	 */
	private OtherCertID createCertificateId( X509Certificate certificate	) throws CAdESException {

		JCPLogger.subTrace("Receiving of certificate id for certificate: sn " + certificate.getSerialNumber().toString(16) + ", subject " + certificate.getSubjectDN());

		final byte[] certificateEncoded;
        try {
            certificateEncoded = certificate.getEncoded();
            final X509CertificateHolder holder = new X509CertificateHolder(certificateEncoded);
            final IssuerSerial issuerSerial = new IssuerSerial(
                new GeneralNames( new GeneralName(holder.getIssuer())), new DERInteger(holder.getSerialNumber()));
    		// The algorithm string is used both as the AlgorithmIdentifier OID and as the digest
    		// name, so it must be a dotted OID that the provider accepts.
    		return new OtherCertID( new AlgorithmIdentifier(algorithm), Utility.digest(provider, algorithm, certificateEncoded), issuerSerial );
        } catch( CertificateEncodingException e ){
            throw new CAdESException( e, CAdESException.ecInternal );
        } catch( IOException e ){
            throw new CAdESException( e, CAdESException.ecInternal );
        }
	}

	/**
	 * Получаем сслыки на OCSP ответы и CRL
	 * 
	 * @return Ссылки на OCSP ответы и CRL
	 */
	public final CrlOcspRef[] getCrlOcspRefs(){
	
		// After collectRevocationValues this holds at least one ref per entry of
		// completeCertificates, in the same order.
		return (CrlOcspRef[]) crlOcspRefs.toArray(new CrlOcspRef[crlOcspRefs.size()]);
	}
	
	
	/**
	 * Формируем значения для OCSP ответов и CRL
	 * 
	 * @return Значения для OCSP ответов и CRL
	 */
	public final RevocationValues createRevocationValues() {

		// Здесь добавляем все OCSP ответы поддерева и CRL
		
		JCPLogger.subTrace("Processing of revocation values.");
	
		// An absent list is passed as null rather than as an empty array.
		if (!basicOcspResponses.isEmpty() && !crls.isEmpty()){
			
			return new RevocationValues((CertificateList[])crls.toArray(new CertificateList[crls.size()]), (BasicOCSPResponse[]) basicOcspResponses.toArray(new BasicOCSPResponse[basicOcspResponses.size()]), null);			
		}
		if (!basicOcspResponses.isEmpty()){
			
			return new RevocationValues(null, (BasicOCSPResponse[]) basicOcspResponses.toArray(new BasicOCSPResponse[basicOcspResponses.size()]), null);
		}
		if (!crls.isEmpty()){
			
			return new RevocationValues((CertificateList[])crls.toArray(new CertificateList[crls.size()]), null, null);
		}
		JCPLogger.subTrace("Revocation values are null.");

		// Callers get null when neither OCSP responses nor CRLs were collected.
		return null;	
	}
	
	/**
	 * Получаем OCSP ответы и CRL
	 * 
	 */
	public final void collectRevocationValues() throws CAdESException {

		// The matching subExit is skipped when an exception is thrown.
		JCPLogger.subEnter();
		JCPLogger.subTrace("Collecting of revocation values.");
		
		// Здесь добавляем все сертификаты цепочки
		completeCertificates.clear();
		// Здесь добавляем все сслыки на OCSP ответы поддерева и CRL
		crlOcspRefs.clear();
		// Здесь добавляем все OCSP ответы поддерева
		basicOcspResponses.clear();
		// Здесь добавляем все CRL поддерева
		crls.clear();
		
		// Case 1 Обработка цепочки сертификатов подписчика
		completeCertificates.addAll(chainCertificates);
		
		Collection unprocessedCertificates = new ArrayList();
		Collection processedCertificates = new ArrayList();
		Collection refs;
		try {
			JCPLogger.subTrace("Processing of revocation values for the signer's chain.");
				
			// Fills unprocessedCertificates with certificates found while checking the chain;
			// these are checked in the loop below.
			refs = collectChainRevocation(chainCertificates, unprocessedCertificates);
		}
		catch (Exception e){
			// CAdESException passes through unchanged; any other exception is wrapped as
			// ecInternal.
			if( e instanceof CAdESException )
			    throw (CAdESException) e;
			throw new CAdESException( e, CAdESException.ecInternal );
		}
			
		crlOcspRefs.addAll(refs);

		// Case 2 Обработка других (intermediate и тп) цепочек, задействованных в проверке
		int count = 0;
		// Each pass checks the certificates found by the previous pass, and the certificates it
		// finds become the input of the next pass.
		while (!unprocessedCertificates.isEmpty()){
			
			// Cleared before every pass because the collectors append to it.
			processedCertificates.clear();
			
			JCPLogger.subTrace("Processing of revocation values for other certificates (intermediate etc).");

			try {
				refs = collectChainRevocation(unprocessedCertificates, processedCertificates);
			}
			catch (Exception e){
				if( e instanceof CAdESException )
				    throw (CAdESException) e;
				throw new CAdESException( e, CAdESException.ecInternal );
			}
			
			if (!unprocessedCertificates.isEmpty()){
				
				// Certificates are appended in the same order as their refs, so the two lists stay
				// index-aligned.
				completeCertificates.addAll(unprocessedCertificates);
			}
			if (!refs.isEmpty()){
				crlOcspRefs.addAll(refs);				
			}
			else{
				// One empty ref per certificate keeps refs aligned with completeCertificates.
				crlOcspRefs.addAll(createEmptyRefs(unprocessedCertificates.size()));				
			}
			unprocessedCertificates.clear();
			unprocessedCertificates.addAll(processedCertificates);
							
			// Проверяем зацикливание с помощью счетчика
			if (count++ > 30){
				throw new CAdESException("Operation seems to be in loop!", CAdESException.ecUnknown);
			}			
		}
		// Добивка ссылок
		int delta = completeCertificates.size() - crlOcspRefs.size();
		if (delta > 0 ){
			crlOcspRefs.addAll(createEmptyRefs(delta));
		}
		
		JCPLogger.subExit();
	}
		
	/**
	 * Обрабатываем цепочку сертификатов
	 * 
	 * @param certificates цепочка сертификатов
	 * @param processedCertificates сертификаты, найденные при обработке цепочки
	 * 
	 */
	private Collection collectChainRevocation(Collection certificates, Collection processedCertificates) throws CAdESException, CertificateException, CRLException, NoSuchProviderException, IOException, OCSPException, InterruptedException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, ParseException {

		JCPLogger.subTrace("Processing of revocation values for one chain.");

		// Обработка цепочки 
		X509Certificate[] chain = (X509Certificate[]) certificates.toArray(new X509Certificate[certificates.size()]);
		Collection refs = new ArrayList();
		
		// Текущий корень цепочки (последний сертификат)
		X509Certificate root = chain[chain.length - 1];
		
		for (int i = 0; i < chain.length; i++){

			X509Certificate current = chain[i];
			// Skipped certificates still get an empty ref, so the refs stay aligned with the
			// chain. The last entry must be skipped here, or it fails the length check below.
			if (CertificateRevocationCheck.isRevocationCheckSkipped(current, provider)){

				JCPLogger.subSubTrace("Skip verification of the certificate" + "\n\tserial number: " + current.getSerialNumber().toString(16) + "\n" +
								"\tsubject: " + current.getSubjectDN() + "\n" +
								"\treason: pkix-ocsp-nocheck, id-kp-timeStamping or root");

				refs.add(new CrlOcspRef(null, null, null));
				continue;
			}
			JCPLogger.subTrace("Check the certificate" + "\n\tserial number: " + current.getSerialNumber().toString(16) + "\n" +
					"\tsubject: " + current.getSubjectDN() + "\n" +
					"\tissuer: " + current.getIssuerDN());

			// Reached only by the last entry when it is not skipped, because it has no issuer.
			if (i + 1 > chain.length - 1){
				
				throw new CAdESException("Certificate chain is too short (" + chain.length + ")", CAdESException.ecWrongCertificateChain);						
			}
			X509Certificate issuer = chain[i + 1];
			
			CrlListID crlListId = null;
			// The collector appends responses to basicOcspResponses and the certificates it finds
			// to processedCertificates.
			OcspRevocationCollector ocspCollector = new OcspRevocationCollector(provider, algorithm,
							signatureTimeStamp, archiveTimeStamp, new CertificatePair(current, issuer), completeCertificates);
			// Делаем запрос в OCSP
			OcspListID basicOcspResponseRef = null;

			JCPLogger.subTrace("Try to call to OCSP service for certificate: sn " + current.getSerialNumber().toString(16) + ", subject " + current.getSubjectDN());

			if (disableOcspEvidence){

			    JCPLogger.error("CAUTION! YOU HAVE DISCONNECTED THE CALL TO OCSP SERVICE ('ru.ZalteVio.disableOCSPEvidence' is set 'true'). " +
				"IT MUST BE USE FOR TEST ONLY!");
			}
			else{	   		
	    		basicOcspResponseRef = ocspCollector.collectOcspRevocation(
	    						basicOcspResponses, processedCertificates);
			}
    		// Сделали запрос, теперь проверяем
    		if (basicOcspResponseRef == null && i == 0){
				
			// OCSP-ответ для сертификата подписчика недоступен
				
			throw new CAdESException("The signer certificate doesn't contain OCSP reference(s) or service(s) is(are) unavailable. "
					+ "OCSP evidence is not found", CAdESException.ecOnlineCallFailed);
			}

	    	if(basicOcspResponseRef == null){

			    JCPLogger.subTrace("OCSP response is lost. Try to load a CRL and " + String.valueOf( i == 0 ? "" : "don't ") + "check it's date.");

	    		// Советуемся с CRL
	    		CrlChecker crlDateChecker = new CrlChecker(provider, algorithm, i == 0 ? signatureTimeStamp : null, i == 0 ? archiveTimeStamp : null,
						new CertificatePair(current, issuer), completeCertificates);

				crlListId = crlDateChecker.createRevocationEvidence(root, crls, processedCertificates);
    			// Если обе проверки не дали результата
	    		if (crlListId == null){
					
					// Нет ни OCSP-ответа, ни CRL
					throw new CAdESException("OCSP and CRL evidences are not found", CAdESException.ecOnlineCallFailed);
					
	    		}
	    	}
	    	// Если всё в порядке
    		refs.add(new CrlOcspRef(crlListId, basicOcspResponseRef, null));
		}
		return refs;
	}
	
	/**
	 * Внутренний метод формирует набор пустых ссылок о цепочке с помощью счетчика
	 * 
	 * @param count количество создаваемых пустых ссылок
	 * 
	 * @return набор пустых ссылок
	 */
	private static Collection createEmptyRefs(int count) {

		Collection result = new ArrayList();
		// A count of zero or less yields an empty collection.
		for (int ii = 0; ii < count; ii++){
			
			result.add(new CrlOcspRef(null, null, null));
		}
		return result;
	}
	
}
