/*
 * Checked exception that carries only a message. ReaderCodeException extends it.
 */
package com.lorratec;

@SuppressWarnings("serial")
public class ReaderException extends Exception {
	public ReaderException(String message){
		super(message);
	}
}
