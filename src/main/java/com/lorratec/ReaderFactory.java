/*
 * Creates an SReader for the given port string and reports failure as a ReaderException.
 */
package com.lorratec;

public interface ReaderFactory {
	SReader createReader(String port) throws ReaderException;
}
