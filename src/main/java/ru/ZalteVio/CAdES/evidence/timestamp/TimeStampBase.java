/*
 * Shared base for the timestamp classes: keeps the TSA URL and passes provider, algorithm and
 * certificates up with both timestamps null.
 */
package ru.ZalteVio.CAdES.evidence.timestamp;

import java.util.Collection;

import ru.ZalteVio.CAdES.evidence.CadesBaseGenerator;

/**
 * Базовая реализация (для наследников)
 */
public abstract class TimeStampBase extends CadesBaseGenerator {

	protected String tsaUrl = null;
	
	public TimeStampBase( String provider,
		String algorithm,
		final Collection certificates,
		final String tsaUrl ){
		
		// A null certificate collection leaves the inherited list empty.
		super( provider, algorithm, null, null, certificates );
		this.provider = provider;
		this.algorithm = algorithm;
		this.tsaUrl = tsaUrl;
	}	

}
