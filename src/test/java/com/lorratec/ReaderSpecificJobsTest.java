/*
 * Covers the jobs that only one reader class or only some modules have: creating a reader from an
 * sld URI under the Android runtime, profiles that depend on the module type, SerialReader2's
 * 16-antenna mask and shared power, reading triggered on a GPI, and its refusal of GPIO on a
 * serial device. Tests that need a device use connect from StandInTest, which starts a fresh
 * ReaderStandIn process each time.
 */
package com.lorratec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.thingmagic.SerialTransportNative;

/** The jobs, or parts of them, that only one of the two readers has. */
class ReaderSpecificJobsTest extends StandInTest {

	@Test
	void createsReaderOnSerialDeviceUnderAndroid(@TempDir Path dir) throws Exception {
		assertEquals("Blank URI scheme",
				assertThrows(ReaderException.class, () -> SReader.create("/dev/ttyS1")).getMessage());
		// Outside the Android runtime, an sld URI is expected to give null rather than a reader.
		assertNull(SReader.create("sld:///dev/ttyS1"));

		startStandIn(32, EPC1);
		Path tty = dir.resolve("ttyR");
		// socat links a pseudo-terminal at tty to the process's command port, so
		// SerialTransportNative and its stty call work on it as on a serial device; socat must be
		// on the path.
		processes.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + tty, "tcp:127.0.0.1:8090")
				.inheritIO().start());
		assertTrue(await(() -> Files.exists(tty)));
		String runtime = System.getProperty("java.runtime.name");
		// The runtime name is changed only around create, which is expected to check it, and is
		// restored in finally so that later tests see the real value.
		System.setProperty("java.runtime.name", "Android Runtime");
		try {
			reader = (SerialReader) SReader.create("sld://" + tty);
		} finally {
			System.setProperty("java.runtime.name", runtime);
		}
		reader.addReadListener(this);
		reader.Connect();
		assertEquals(32, reader.getReaderInfo().Type());
		reader.Inventry(new Gen2.InventryValue(4, 0), null);
		assertEquals(EPC1, tags.get(0).epcString());
	}

	@Test
	void setsProfilesByModuleType() throws Exception {
		connect(false, 98);
		reader.setProfileGC(Gen2.Profile.TARI_625US_M4_320KHZ);
		assertEquals(Gen2.Profile.TARI_625US_M4_320KHZ, reader.getProfileGC());
		// Module 98 is expected to take the GC profile and refuse the EX10 one; below, module 53
		// does the reverse.
		assertThrows(SReaderCommException.class, () -> reader.setProfileEX10(Gen2.ProfileEX10.TARI_20US_M4_250KHZ));
		stop();
		connect(false, 53);
		reader.setProfileEX10(Gen2.ProfileEX10.TARI_20US_M4_250KHZ);
		assertEquals(Gen2.ProfileEX10.TARI_20US_M4_250KHZ, reader.getProfileEX10());
		assertThrows(SReaderCommException.class, () -> reader.setProfileGC(Gen2.Profile.TARI_625US_M4_320KHZ));
	}

	@Test
	void secondReaderSetsSixteenAntennas() throws Exception {
		connect(true, 39);
		((SerialReader2) reader).setReaderAnt16(new int[] { 1, 9, 16 });
		ReaderInfo info = reader.getReaderInfo();
		// Antennas 1, 9 and 16 are bits 0, 8 and 15 of a 16-bit mask: the low byte is 0x01 and the
		// high byte is 0x80 | 0x01 = 0x81.
		assertEquals(0x01, info.getAnt());
		assertEquals(0x81, info.getAntH());
	}

	/** Module 16 answers the port power query with its one power byte. */
	@Test
	void secondReaderReadsOneSharedPower() throws Exception {
		connect(true, 16);
		reader.setReaderPower(22);
		assertArrayEquals(new int[] { 22, 22, 22, 22 }, reader.getPortReadPower());
	}

	@Test
	void secondReaderRefusesGpioOnSerialDevice() {
		// This reader is never connected; GPIO is expected to be refused for an sld URI.
		SerialReader2 serial = new SerialReader2("sld:///dev/ttyS1", new SerialTransportNative("sld:///dev/ttyS1"));
		assertThrows(SReaderCommException.class, () -> serial.setGPO(1, 1, 0));
		assertThrows(SReaderCommException.class, serial::Gpi_Listeners_start);
	}

	@Test
	void secondReaderReadsTagsPushedOnGpi() throws Exception {
		SerialReader2 second = (SerialReader2) connect(true, 16, EPC1, EPC2);
		second.setReadMode(1);
		// In read mode 1 the process pushes every tag about each 200 ms; once ReadTagGPIStart
		// runs, these are expected to reach the listener.
		second.ReadTagGPIStart();
		assertTrue(await(() -> tags.size() >= 2));
		assertTrue(epcs(tags).contains(EPC2));
		second.ReadTagGPIStop();
		second.setReadMode(0);
		tags.clear();
		Thread.sleep(600);
		assertEquals(0, tags.size());
	}
}
