package ru.ZalteVio.CAdES.evidence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import ru.ZalteVio.CAdES.evidence.timestamp.SignerContext;
import ru.ZalteVio.CAdES.evidence.timestamp.TimeStampType;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * Базовая реализация для классов, предназначенных для сбора проверочной информации (OCSP/CRL-ответов,
 * цепочки сертификатов) для формата расширенной подписи. В классе хранятся timestamp-ы и сертификаты.
 */
public abstract class CadesBaseGenerator {

	/**
	 * These fields stay mutable so that subclasses and setters can replace them.
	 */
	protected String provider = null;
	protected String algorithm = null;
	protected SignerContext signatureTimeStamp = null;
	protected SignerContext archiveTimeStamp = null;
	/**
	 * The collection is final but its contents are not; it holds a copy of the constructor
	 * argument.
	 */
	protected final Collection certificates = new ArrayList();
	  
	/**
	 * Конструктор; переданные timestamp-ы не сохраняются
	 * 
	 * @param provider Имя провайдера
	 * @param algorithm Идентификатор алгоритма
	 */
	public CadesBaseGenerator( String provider,
		String algorithm, 
		SignerContext signatureTimeStamp,
		SignerContext archiveTimeStamp ){
		// Certificates are not taken either, so the collection starts empty.
		this( provider, algorithm, null, null, null );
	}
	
	/**
	 * Конструктор
	 * 
	 * @param provider Имя провайдера
	 * @param algorithm Идентификатор алгоритма
	 * @param signatureTimeStamp timestamp подписи
	 * @param archiveTimeStamp timestamp проверочной информации
	 * @param certificates Сертификаты
	 */
	protected CadesBaseGenerator( String provider,
		String algorithm,
		SignerContext signatureTimeStamp,
		SignerContext archiveTimeStamp,
		Collection certificates ) {
		
		JCPLogger.subEnter();
		
		this.provider = provider;
		this.algorithm = algorithm;
		this.signatureTimeStamp = signatureTimeStamp;
		this.archiveTimeStamp = archiveTimeStamp;
		// A null argument leaves the collection empty.
		if (certificates != null)
			this.certificates.addAll(certificates);
		
		JCPLogger.subExit();				
	}

	/**
	 * Внутренний timestamp с указанной датой; null для null.
	 */
	protected static SignerContext internalTimeStamp( Date date ) {
		return date == null ? null : new SignerContext( date, TimeStampType.stInternal );
	}

	/**
	 * Дата timestamp-а; null для null.
	 */
	protected static Date dateOf( SignerContext timeStamp ) {
		return timeStamp == null ? null : timeStamp.getDate();
	}

}
