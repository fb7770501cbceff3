package com.lorratec;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;

/** Starts stubs/ReaderStandIn.java as a process and connects a reader to it; records listener events. */
abstract class StandInTest implements ReaderListener {
	static final String URI = "tcp://127.0.0.1";
	static final String EPC1 = "E20000172211014418900001", EPC2 = "E20000172211014418900002";

	final List<TagData> tags = new CopyOnWriteArrayList<>();
	final List<Gpio_Info> gpio = new CopyOnWriteArrayList<>();
	final List<Exception> errors = new CopyOnWriteArrayList<>();
	/**
	 * Holds every process started, socat included, so that stop can end all of them.
	 */
	final List<Process> processes = new ArrayList<>();
	SerialReader reader;
	/** How long TagReadData takes, as a listener that does some work with each tag. */
	long tagDelay;

	public void TagReadData(TagData tagData) {
		tags.add(tagData);
		try {
			// tagDelay is 0 unless a test raises it to slow the listener; an interrupt only ends
			// the sleep early.
			Thread.sleep(tagDelay);
		} catch (InterruptedException e) {
		}
	}

	public void ReaderGPIO(Gpio_Info gpioInfo) {
		gpio.add(gpioInfo);
	}

	public void ReaderException(Exception err) {
		errors.add(err);
	}

	/**
	 * Runs the java launcher of the current runtime in source-file mode; the script path is
	 * relative, so tests must run from the project root.
	 */
	void startStandIn(int module, String... epcs) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/ReaderStandIn.java",
				String.valueOf(module)));
		command.addAll(Arrays.asList(epcs));
		Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		processes.add(p);
		// Blocks until the process prints its listening line, so its ports are bound before any
		// reader connects; the line itself is discarded.
		new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
	}

	/** A reader of the first part (second false) or SerialReader2 on tcp://127.0.0.1, not connected. */
	SerialReader newReader(boolean second) {
		SerialReader r = second ? new SerialReader2(URI, new SerialTransportTCP(URI))
				: new SerialReader(URI, new SerialTransportTCP(URI));
		r.addReadListener(this);
		return r;
	}

	/** newReader connected to a fresh stand-in. */
	SerialReader connect(boolean second, int module, String... epcs) throws Exception {
		startStandIn(module, epcs);
		reader = newReader(second);
		reader.Connect();
		return reader;
	}

	static byte[] hex(String s) {
		// Two hex digits make one byte, and an odd last digit is dropped: "ABC" gives the single
		// byte 0xAB.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	static List<String> epcs(List<TagData> list) {
		List<String> out = new ArrayList<>();
		for (TagData t : list) {
			out.add(t.epcString());
		}
		return out;
	}

	static boolean await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms for up to 5 s and returns false on timeout, so callers must assert the
		// result.
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean();) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	/** A peer on the port that answers whatever it is sent with the bytes given (nothing when empty). */
	static ServerSocket peer(int port, byte[] answer) throws IOException {
		// Accepts a single connection, on a daemon thread that does not keep the JVM alive; it
		// writes answer once for each chunk it reads.
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			try (Socket s = server.accept()) {
				byte[] b = new byte[256];
				while (s.getInputStream().read(b) > 0) {
					s.getOutputStream().write(answer);
				}
			} catch (IOException e) {
			}
		});
		t.setDaemon(true);
		t.start();
		return server;
	}

	@AfterEach
	void stop() throws Exception {
		// reader is reset to null below, so a later test that never assigns it does not shut down
		// the previous one again.
		if (reader != null) {
			reader.ShutDown();
		}
		reader = null;
		for (Process p : processes) {
			// waitFor after destroy makes sure the process has released its ports before the next
			// test starts.
			p.destroy();
			p.waitFor();
		}
		processes.clear();
	}
}
