package ru.ZalteVio.CAdES.evidence.timestamp;

import java.util.Date;

/**
 * Класс, предназначенный для описания timestamp-а(для дальнейшего использования в процессе формирования
 * подписи/timestamp в формате AdES)
 */
public final class SignerContext {

	private final Date date;
	private final TimeStampType type;
	
	public SignerContext( Date date,
			TimeStampType type ){
		
		// The Date is stored by reference, so later changes the caller makes to it are visible
		// here.
		this.date = date;
		this.type = type;
	}
	
	/**
	 * Возвращает значение поля даты
	 * 
	 */
	public final Date getDate(){
		
		return date;
		
	}
	
	/**
	 * Возвращает текстовое представление даты и её источника
	 * 
	 */
	@Override
	public final String toString(){
		
	String genericInfo = "";
	
	// A null type makes this switch throw NullPointerException. A null date is printed as "null".
	switch(type) {
		case stInternal:
			genericInfo = "internal timestamp";
			break;
		case stExternal:
			genericInfo = "external timestamp";
			break;
		case stCurrent:
			genericInfo = "current date";
			break;		
		default:
			break;
		}
		return date + " (" + genericInfo + ")";
	}

}
