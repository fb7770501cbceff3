/*
 * Callback interface for a tag read, a GPIO event and an error passed as an Exception.
 */
package com.lorratec;

public interface ReaderListener {
	void TagReadData(TagData tagData);
	void ReaderGPIO(Gpio_Info gpio_info);
	void ReaderException(Exception err);
}
