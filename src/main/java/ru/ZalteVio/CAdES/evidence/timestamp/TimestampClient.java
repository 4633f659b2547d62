package ru.ZalteVio.CAdES.evidence.timestamp;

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
import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.CAdES.online.TimeStampClient;
import ru.ZalteVio.CAdES.tools.Utility;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Внутренняя реализация класса, предназначеного для взаимодействия с
 * Time-Stamping service (TSA-service). Обеспечивает взаимодействие c
 * TSA-сервисом, разбратывает timestamp-токены
 */
public final class TimestampClient extends TimeStampBase {

	private TimeStampToken timeStampToken = null;
	private TimeStampClient tsaClient = null;
	
	public TimestampClient( String provider,
		String algorithm, final String tsaUrl,
		// Not used
		final Integer plain,
		final Collection certificates ){
		
		super( provider, algorithm, certificates, tsaUrl );
	
		// One client per instance, bound to the URL given here.
		this.tsaClient = new TimeStampClient(tsaUrl);
	}
	
	/**
	 * Возвращает сгенерированный timestamp-токен
	 */
	public final TimeStampToken getTimeStampToken(){
		
		return timeStampToken;
	}
	
	/**
	 * Формирует timestamp-токен и проверяет его. Обеспечивает взаимодействие с TSA-сервисом
	 * 
	 * @param signature Данные для получения timestamp-токена
	 */
	public final void applyTimeStampToken( final byte[] signature )	throws CAdESException {
	
    	JCPLogger.subEnter();
    
    	// Делаем запрос и получаем timestampToken
		timeStampToken = requestTimeStampToken(signature);
		
		// requestTimeStampToken either returns a token or throws, so the token is never null here.
		JCPLogger.subSubTrace("Token's (timestamp) generation time: " + timeStampToken.getTimeStampInfo().getGenTime());

		// Two subEnter calls are matched by the two subExit calls at the end; neither exit runs if
		// an exception is thrown.
		JCPLogger.subEnter();

		final byte[] encoded;
		try {
			encoded = timeStampToken.toCMSSignedData().getEncoded();
		} catch (IOException e) {
			throw new CAdESException(e, CAdESException.ecInternal);
		}

		JCPLogger.subTrace("Verifying cades-C-timestamp...");

    	// The token is already stored at this point, so getTimeStampToken returns it even if
    	// verification throws.
    	new CAdESSignature(encoded,
    			null, CAdESType.TSA_CADESC_TIME_STAMP).verifySignatures(certificates, null, timeStampToken, null, null);

		JCPLogger.subTrace("Verification of cades-C-timestamp completed.");
    	
    	JCPLogger.subExit();
		JCPLogger.subExit();
	}
	
	/**
	 * Делает запрос к TSA-сервису и забирает timestamp-токен
	 * 
	 * @param digest Данные для получения timestamp-токена
	 * 
	 * @return TimeStampToken
	 */
	private TimeStampToken requestTimeStampToken(final byte[] digest) throws CAdESException {

		JCPLogger.subTrace("Receiving of timestamp token using TSA client...");

		byte[] timeStampBytes = tsaClient.requestTimeStampToken(digest, provider, algorithm);

		// Разбираем ответ
		try {
			// Any parse failure is wrapped as ecInternal.
			return new TimeStampToken(new CMSSignedData(timeStampBytes));
		} catch (Exception ex) {
			throw new CAdESException(ex, CAdESException.ecInternal);
		}
	}

	/**
	 * Вычисляет хэш от отсоединенной подписи для последующей отсылки в TSA.
	 * Вызывается для получения cades-C-timestamp
	 * 
	 * @param signature Отсоединенная подпись
	 * @param attributes Набор атрибутов отсоединенной подписи
	 * @return Хэш от отсоединенной подписи
	 */
	public final byte[] computeTimeStampHash( final byte[] signature,
		final Attribute[] attributes )
	      throws NoSuchAlgorithmException,
	        NoSuchProviderException {
		// Always uses the current standard (oldStandard is false).
		return computeTimeStampDigest( provider, algorithm, signature, attributes, false );
	}
	
	/**
	 * Вычисляет хэш от отсоединенной подписи для последующей отсылки в TSA.
	 * 
	 * @param provider Имя провайдера
	 * @param algorithm Идентификатор алгоритма хэширования
	 * @param signature Отсоединенная подпись
	 * @param attributes Набор атрибутов отсоединенной подписи
	 * @param oldStandard Признак использования старого стандарта
	 * @return Хэш от отсоединенной подписи
	 */
	public static byte[] computeTimeStampDigest( final String provider, final String algorithm,
		final byte[] signature, final Attribute[] attributes, final boolean oldStandard )
	      throws NoSuchAlgorithmException, NoSuchProviderException {
            
		JCPLogger.subSubTrace("Calculating of time stamp hash with algorithm " + algorithm +
                    " (old version: " + oldStandard + ")" );		
		// The hash covers the signature bytes first, then each attribute in array order.
		// Reordering the attributes changes the result.
		final MessageDigest messageDigest =
        	MessageDigest.getInstance( algorithm, Utility.selectProvider(provider, algorithm) );
		
        // Считаем хэш от отсоединенной подписи
		messageDigest.update(signature, 0, signature.length);
		if (oldStandard){			
	        JCPLogger.subSubTrace("Try to get a digest by use of old standard (full attribute).");
		}
		else{
	        JCPLogger.subSubTrace("Try to get a digest by use of current standard (attribute without following SEQUENCE).");
		}
        // With a null array, only the signature is hashed.
        if (attributes != null){
        	for (Attribute attr : attributes){
        		// The old standard hashes the whole Attribute SEQUENCE, including its tag and
        		// length. The current one hashes the type encoding followed by the value-set
        		// encoding, without that outer header.
        		if (oldStandard){        			
            		messageDigest.update(attr.getDEREncoded(), 0, attr.getDEREncoded().length);        			
        		}
        		else{
            		messageDigest.update(attr.getAttrType().getDEREncoded(), 0, attr.getAttrType().getDEREncoded().length);
            		messageDigest.update(attr.getAttrValues().getDEREncoded(), 0, attr.getAttrValues().getDEREncoded().length);        			
        		}
        	}        	
        }
        return messageDigest.digest();		
	}	

}
