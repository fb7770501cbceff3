package com.lorratec;

import com.thingmagic.SerialTransportNative;

/**
 * Serial-device transport used under the Android runtime; SReader.create registers its factory
 * for the sld scheme.
 */
public class SerialTransportAndroid extends SerialTransportNative {

	public SerialTransportAndroid(String uri) {
		super(uri);
	}

	public static class Factory implements ReaderFactory {
		@Override
		public SReader createReader(String uri) throws ReaderException {
			// Each call makes a fresh transport for the uri, so readers never share one.
			return new SerialReader(uri, new SerialTransportAndroid(uri));
		}
	}
}
