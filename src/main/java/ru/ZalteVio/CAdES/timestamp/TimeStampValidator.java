package ru.ZalteVio.CAdES.timestamp;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CRLException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.tsp.MessageImprint;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Arrays;

import ru.ZalteVio.CAdES.CAdESSignature;
import ru.ZalteVio.CAdES.CAdESType;
import ru.ZalteVio.CAdES.context.SignatureContext;
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.timestamp2.TimeStampImprint;
import ru.ZalteVio.CAdES.tools.AttributeUtility;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Класс для реализации валидации TimeStampToken'а, 
 * аттрибут signature-time-stamp и аттрибут ess-time-stamp.
 * Значения аттрибутов signature-time-stamp и аттрибутов ess-time-stamp 
 * необходимо получить из объектов класса SignerInformation.
 * После получения проверенных signature-time-stamp и cades-c-time-stamp можно
 * считать, что полученные TimeStampToken'ы подтверждены.
 */
public final class TimeStampValidator {

    /** Имя провайдера. */
    private String providerName = null;
    /** Информация о подписывающем. */
    private SignerInformation signerInfo = null;

    /** Проверенное значение signature-time-stamp. */
    private TimeStampToken signatureTimeStamp = null;
    /** Проверенное значение cades-c-time-stamp. */
    private TimeStampToken cadesCTimeStamp = null;

    /** Коллекция signature-time-stamp */
    private Collection signatureTimeStamps = new ArrayList();
    /** Коллекция cades-c-time stamp*/
    private Collection escTimeStamps = new ArrayList();

    private SignatureContext context = null;

	/** Компаратор для сортировки штампов.  */
	private static final Comparator timeStampComparator = new TimeStampComparator();

	/**
	 * Инициализация поля класса timestamp'ы и их проверка. 
	 * @param providerName - имя провайдера.
	 * @param signerInfo - информация о подписывающем.
	 * @param context - контекст, передаваемый при проверке цепочки штампа.
	 * @throws CAdESException 
	 */
	public TimeStampValidator(String providerName, SignerInformation signerInfo, SignatureContext context) throws CAdESException {

        JCPLogger.subEnter();

        this.providerName = providerName;
        this.signerInfo = signerInfo;

        this.context = context;
        
        /** Чтение TimeStamp'ов. */
        signatureTimeStamps = readTimeStamps(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        // Only unsigned attributes are read. Any undecodable stamp makes the constructor throw, so
        // an instance always holds fully decoded tokens.
        escTimeStamps = readTimeStamps(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp);
        
        // Each collection is copied into a fresh ArrayList before sorting, so the sort never
        // touches the list built in readTimeStamps. The sorted order decides which valid pair
        // verifyTimeStamps picks first.
        signatureTimeStamps = new ArrayList(signatureTimeStamps);
        Collections.sort((ArrayList)signatureTimeStamps, timeStampComparator);
        
        escTimeStamps = new ArrayList(escTimeStamps);
        Collections.sort((ArrayList)escTimeStamps, timeStampComparator);

        JCPLogger.subExit();
    }

    /**
     * Загрузка timestamp'ов из информации о пописывающем.
     * @param oid - идентификатор OID TimeStamp'а.
     * @return - коллекция TimeStampToken'ов.
     * @throws CAdESException
     */
    private Collection readTimeStamps(ASN1ObjectIdentifier oid) throws CAdESException {

        // Attributes are counted first and then fetched by index, so a signer with no such
        // attribute yields an empty collection and no error.
        int number = AttributeUtility.getAttributeCount(signerInfo.getUnsignedAttributes(), oid);
        Collection timeStamps = new ArrayList();

        JCPLogger.subTrace("Attributes with OID "
            + oid.getId() + " found: " + number);

        for (int i = 0; i < number; i++) {

        	ASN1Sequence attr = 
        		AttributeUtility.getAttributeValue(signerInfo.getUnsignedAttributes(), oid, i);

        	try {
                /* Декодирование и добавление элемента в коллекцию TimeStamp'ов. */
                timeStamps.add(new TimeStampToken(
                    new CMSSignedData(attr.getEncoded())));
            }
        	catch (Exception e) {
                // Every decoding or parsing failure is reported as ecTimestampInvalid, with the
                // cause kept.
                throw new CAdESException(e, CAdESException.ecTimestampInvalid);
            }
        }

        return timeStamps;
    }

    /**
     * Получить signature-time-stamp.
     * @return TimeStampToken. 
     */
    public final TimeStampToken getSignatureTimeStamp() {
        // Returns null until verifyTimeStamps has succeeded.
        return signatureTimeStamp;
    }

    /**
     * Получить cades-c-time-stamp.
     * @return TimeStampToken.
     */
    public final TimeStampToken getCadesCTimeStamp() {
        // Returns null until verifyTimeStamps has succeeded.
        return cadesCTimeStamp;
    }

	/**
	 * Верификация таймштамов.
     * Проверить всю иерархию TimeStamp-ов.
     * @param certList - список сертификатов
     * @param crlList - список CRL
	 * @exception CAdESException 
	 */
	public final void verifyTimeStamps(Collection certList, Collection crlList)
    	throws CAdESException {

        JCPLogger.subEnter();

        boolean cadesCValid = false;
        boolean signatureValid = false;
        boolean isFound = false;
        
        // The working copy lets stamps be dropped from the search without changing
        // signatureTimeStamps itself.
        Collection signatureTimeStampsCopy = new ArrayList();
        Collection coupleSignatureTimeStamps = new ArrayList();
        boolean isSignatureTSTVerificationBegun = false;
        
        /** Цикл по cades-c-time-stamp. */
        verify: {

            JCPLogger.subTrace("%%% Start search of valid timestamps... %%%");

            /**
             * Перебор ведется по копии signatureTimeStamps, так как
             * уже проверенные штампы удаляются из нее по ходу поиска.
             */
            signatureTimeStampsCopy.addAll(signatureTimeStamps);

            /* Цикл по cades-c-time-stamp. */
            Iterator escIterator = escTimeStamps.iterator();

            while (escIterator.hasNext()) {
                
                TimeStampToken currentCadesCTimeStamp = (TimeStampToken)escIterator.next();
                
                /* Вначале производится проверка выбранного cades-c-time-stamp'а. */

                cadesCValid = false;

                JCPLogger.subTrace("Look for a valid cades-c-time-stamp...");

                try {
                    // A cades-c-time-stamp is verified without a base stamp (null). Any failure
                    // just leaves cadesCValid false so the next candidate is tried. Only
                    // exceptions other than CAdESException are logged.
                    verifyTimeStamp(currentCadesCTimeStamp, null,
                        CAdESType.TSA_CADESC_TIME_STAMP.intValue(), certList, crlList);
                    cadesCValid = true;
                }
                catch(Exception e) {

                    if (!(e instanceof CAdESException)) {
                        JCPLogger.error(e);
                    }
                }

                JCPLogger.subTrace("Search of valid"
                    + " CAdES-C-time-stamp finished (" + cadesCValid + ").");

                if (cadesCValid) {

                    /* Следующим шагом является проверка signature-time-stamp. */
                    isSignatureTSTVerificationBegun = false;                    
                    signatureValid = false;

                    JCPLogger.subTrace("Look for a valid signature-time-stamp...");

                    /** Цикл по signature-time-stamp. */
                    Iterator signatureIterator = signatureTimeStampsCopy.iterator();                                        

                    while (signatureIterator.hasNext()) {
                        
                        TimeStampToken currentSignatureTimeStamp = 
                            (TimeStampToken)signatureIterator.next();                        
                        
                        JCPLogger.subTrace("Start verification of signature-time-stamp...");

                        try {
                        	isSignatureTSTVerificationBegun = true;
                        	// The stamp is recorded before verifyTimeStamp runs, so it is excluded
                        	// later even if verification throws.
                        	coupleSignatureTimeStamps.add(currentSignatureTimeStamp);
                        	
                            verifyTimeStamp(currentSignatureTimeStamp, currentCadesCTimeStamp,
                                CAdESType.TSA_SIGNATURE_TIME_STAMP.intValue(), certList, crlList);
                            /* Если timestamp прошел проверку -> обнаружен.
                             * то есть нужная связка timestamp'ов подошла. */
                            signatureValid = true;
                        } catch (Exception e) {

                            // A failing signature-time-stamp does not end the search; the next one
                            // in the copy is tried against the same cades-c-time-stamp.
                            if (!(e instanceof CAdESException)) {
                                JCPLogger.error(e);
                            }
                        }             
                        
                        JCPLogger.subTrace("Signature-time-stamp verification finished.");

                        if (signatureValid) {

                            /* Проверка timestamp'ов закончена. */
                            signatureTimeStamp = currentSignatureTimeStamp;
                            // isFound is the only result the code after the loop looks at;
                            // cadesCValid and signatureValid just steer the current pass.
                            isFound = true;
                            /* Связка timestamp'ов подошла. Проверка закончена.*/
                            break;
                        }
                    }               

                    JCPLogger.subTrace("Search of valid"
                        + " signature-time-stamp finished (" + signatureValid + ").");

                    /* Обнаружили валидные таймштампы.*/
                    if (isFound) { 
                        cadesCTimeStamp = currentCadesCTimeStamp;
                        // Both result fields are set only on success; on failure they keep their
                        // previous values and the method throws below.
                        break verify;
                    }

                    /* Если signature-time-stamp'ы проверялись, исключаем их из дальнейшего поиска. */
                    if (isSignatureTSTVerificationBegun) { 

                    	// Every signature-time-stamp tried against this cades-c-time-stamp is
                    	// removed, and coupleSignatureTimeStamps keeps growing across the outer
                    	// loop. So a signature-time-stamp is only ever tried against the first
                    	// cades-c-time-stamp that passed. For example, with stamps S1 and S2 both
                    	// failing against C1, a valid C2 finds the copy empty.
                    	signatureTimeStampsCopy.removeAll(coupleSignatureTimeStamps);
                    }

                    /* Непроверенных signature-time-stamp'ов не осталось. Валидный не найден. */
                    if (!isSignatureTSTVerificationBegun && signatureTimeStampsCopy.isEmpty()) {
                    	
                        break verify;
                    }
                }
            }
        }

        /** Если не нашли валидного cades-c-time-stamp'а -> ошибка. */
        if (!isFound) {
            throw new CAdESException("There is no any valid CAdES-C-time-stamp and"
                    + " signature-time-stamp. Enable and see detailes into the JRE trace log.",
                CAdESException.ecTimestampInvalid);
        }

        JCPLogger.subTrace("%%% Search of valid timestamps finished %%%");
        JCPLogger.subExit();
    }

    /**
     * Верификация timestamp'а.
     * @param currentTimeStamp - текущий timestamp.
     * @param baseTimeStamp - базовый timestamp.
     * @param timeStampType - содержит значение для ветвления, TSA, для которого производится проверка.
     * @param certList - список сертификатов.
     * @param crlList - список списков отзывов.
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws CAdESException
     * @throws NoSuchProviderException 
     * @throws CMSException 
     * @throws ParseException 
     * @throws OCSPException 
     * @throws CRLException 
     * @throws CertificateException 
     * @throws CertStoreException 
     */
    private void verifyTimeStamp(TimeStampToken currentTimeStamp,
        TimeStampToken baseTimeStamp, int timeStampType, Collection certList, Collection crlList)
        throws NoSuchAlgorithmException, IOException, CAdESException, NoSuchProviderException, CMSException,
    	CertStoreException, CertificateException, CRLException, OCSPException, ParseException {

        JCPLogger.subEnter();
        
		boolean isVerify = false;
		
		/** Получаем из текущего timestamp'а MessageImprint. */
		MessageImprint msgImprint = 
			currentTimeStamp.getTimeStampInfo().toTSTInfo().getMessageImprint();

		byte[] hashedMessage = msgImprint.getHashedMessage();

		/* Для первого признака. */ 
		byte[] imprint = calculateImprint(currentTimeStamp.getTimeStampInfo().
			getMessageImprintAlgOID(), timeStampType, true);
		
		// The hash in the token is compared with an imprint computed with newStandard set to true.
		// Only on a mismatch is the alternative calculation tried, so either form is accepted.
		isVerify = Arrays.areEqual(imprint, hashedMessage);

		if (!isVerify) {

			JCPLogger.subTrace("Try to calculate imprint by old standard.");

			/* Для второго признака. */ 
			imprint = calculateImprint(currentTimeStamp.getTimeStampInfo().
				getMessageImprintAlgOID(), timeStampType, false);	

			isVerify = Arrays.areEqual(imprint, hashedMessage);
		}

		if (!isVerify) {
				
			// The imprint must match before any chain checks run; a mismatch in both forms ends
			// verification of this stamp.
			throw new CAdESException(CAdESException.ecTimestampWrongImprint);		
		}

		// The chain is verified only after the imprint check has passed. The token's own encoded
		// CMS data is handed over, together with the base stamp and the context from the
		// constructor.
		CAdESSignature timeStampChainVerifier = 
			new CAdESSignature(currentTimeStamp.toCMSSignedData().getEncoded(), 
				null, timeStampType);
		timeStampChainVerifier.verifySignatures(certList, crlList, currentTimeStamp, 
			baseTimeStamp, context);

        JCPLogger.subExit();
    }

    /**
     * Вычисления messageImprint
     * @param oid - идентификатор OID.
     * @param timeStampType - содержит значение для ветвления, TSA, для которого производится проверка.
     * @param newStandard - флаг, по которому выбирается алгоритм вычисления messageImprint'а.
     * @return - значение хэш функции от поля signature у signerInfo.
     * @throws NoSuchAlgorithmException
     * @throws CAdESException
     * @throws NoSuchProviderException 
     */
    private byte[] calculateImprint(String oid,
        Integer timeStampType, boolean newStandard)
        throws NoSuchAlgorithmException, CAdESException, NoSuchProviderException  {

        // A cades-c-time-stamp imprint covers the signature value plus the signature-time-stamp,
        // certificate-refs and revocation-refs attributes, in that order. Changing the order
        // changes the hash.
        if (timeStampType.equals(CAdESType.TSA_CADESC_TIME_STAMP)) { 

            return TimeStampImprint.computeDigest(providerName, oid,
                signerInfo.getSignature(), 
                new Attribute[] {
                	AttributeUtility.getAttribute(signerInfo.getUnsignedAttributes(),
                        PKCSObjectIdentifiers.id_aa_signatureTimeStampToken),
                    AttributeUtility.getAttribute(signerInfo.getUnsignedAttributes(),
                        PKCSObjectIdentifiers.id_aa_ets_certificateRefs),
                    AttributeUtility.getAttribute(signerInfo.getUnsignedAttributes(),
                        PKCSObjectIdentifiers.id_aa_ets_revocationRefs)}
                , newStandard
            );
        }
        else 
            if (timeStampType.equals(CAdESType.TSA_SIGNATURE_TIME_STAMP)) {
    
            	// A signature-time-stamp imprint covers only the signature value, with no
            	// attributes and newStandard always false.
            	return TimeStampImprint.computeDigest(providerName, oid,
                	signerInfo.getSignature(), null, false
                );
            }

        // Any other type gives null, which never equals the token's hash, so verifyTimeStamp then
        // throws ecTimestampWrongImprint.
        return null;
    }
}
