package com.nokia.nfmt.spcms.exception;

/**
 * Exception in case of data conversion error.
 */
public class DataConversionException extends IllegalArgumentException {

	/**
	 * Being unchecked, it need not be declared by throwing methods.
	 */
	public DataConversionException(String message, Throwable cause) {
		super(message, cause);
	}
}
