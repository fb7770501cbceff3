/*
 * Carries reader frames over a TCP socket. The constructor keeps only the URI's host and setPort
 * picks the port, so setPort must come before open, which connects with whatever port is set at
 * that moment. sendBytes writes and flushes each frame. receiveBytes blocks until exactly length
 * bytes have arrived or its time budget runs out. The baud rate is only stored and returned and
 * does nothing to the socket.
 */
package com.lorratec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;

/**
 * Serial transport over a TCP socket to a network reader (tcp://HOST): commands on port 8090,
 * GPIO on port 8091.
 */
public class SerialTransportTCP implements SerialTransport {

	private String host;
	private int port;
	/**
	 * Kept only so that getBaudRate returns what setBaudRate stored; nothing here applies it to
	 * the socket.
	 */
	private int rate;
	private Socket socket;
	private InputStream in;
	private OutputStream out;

	public SerialTransportTCP(String uri) {
		host = URI.create(uri).getHost();
	}

	@Override
	public void setPort(int port) throws ReaderException {
		this.port = port;
	}

	@Override
	public void open() throws ReaderException {
		try {
			socket = new Socket(host, port);
			in = socket.getInputStream();
			out = socket.getOutputStream();
		} catch (IOException e) {
			throw new SReaderCommException(e.toString());
		}
	}

	@Override
	public void sendBytes(int length, byte[] msg, int offset, int timeout)
			throws ReaderException {
		try {
			out.write(msg, offset, length);
			out.flush();
		} catch (IOException e) {
			throw new SReaderCommException(e.toString());
		}
	}

	@Override
	public byte[] receiveBytes(int length, byte[] buffer, int offset, int timeout)
			throws ReaderException {
		// The timeout is one budget for the whole read, not for each chunk: each pass sets the
		// socket timeout to what is left, so with timeout 1000 and a first chunk after 400 ms, the
		// next read may wait only about 600 ms.
		long end = System.currentTimeMillis() + timeout;
		try {
			for (int got = 0; got < length;) {
				long left = end - System.currentTimeMillis();
				// The budget can run out between reads; that case is rethrown below as the same
				// "Timeout" error that a socket timeout gives.
				if (left <= 0) {
					throw new SocketTimeoutException();
				}
				socket.setSoTimeout((int) left);
				int n = in.read(buffer, offset + got, length - got);
				// read returns -1 at end of stream; without this check got would go down and the
				// loop would never end.
				if (n < 0) {
					throw new SReaderCommException("Connection closed");
				}
				got += n;
			}
		} catch (SocketTimeoutException e) {
			throw new SReaderCommException("Timeout");
		} catch (IOException e) {
			throw new SReaderCommException(e.toString());
		}
		// Returns the array passed in, which now holds length bytes from offset.
		return buffer;
	}

	@Override
	public int getBaudRate() throws ReaderException {
		return rate;
	}

	@Override
	public void setBaudRate(int rate) throws ReaderException {
		this.rate = rate;
	}

	@Override
	public void flush() throws ReaderException {
		try {
			// Discards only the bytes already buffered and readable without blocking; bytes still
			// in flight arrive after this returns.
			in.skip(in.available());
		} catch (IOException e) {
			throw new SReaderCommException(e.toString());
		}
	}

	@Override
	public void shutdown() throws ReaderException {
		try {
			// Closing the socket also closes in and out; shutdown before open does nothing.
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			throw new SReaderCommException(e.toString());
		}
	}
}
