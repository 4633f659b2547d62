/*
 * Kinds of timestamp source; getValues returns a fresh array copy.
 */
package ru.ZalteVio.CAdES.evidence.timestamp;

/**
 * Типы timestamp-ов
 */
public enum TimeStampType {

	stInternal, stExternal, stCurrent;
		
	  public static TimeStampType[] getValues() {
		    return values().clone();
	  }
	
}
