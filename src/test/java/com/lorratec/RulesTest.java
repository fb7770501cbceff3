/*
 * Checks the rules the jobs rest on: how the module type sets the port count, what module 16
 * refuses, argument checks that throw before anything is sent, transport failures, the region and
 * status-code mapping of ReaderInfo and ReaderCodeException, and Gen2 code lookups.
 */
package com.lorratec;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The rules, branches and error paths the jobs rest on. */
class RulesTest extends StandInTest {

	/** 4-, 8- and 16-port modules: power per port, the antenna frame and the antenna byte of a tag. */
	@ParameterizedTest
	@ValueSource(ints = { 32, 38, 39, 101 })
	void followsModulePortCount(int module) throws Exception {
		connect(false, module, EPC1);
		// Module 32 has 4 ports, 38 has 8, and 39 and 101 have 16, the same lists that
		// ReaderStandIn.main uses.
		int ports = module == 32 ? 4 : module == 38 ? 8 : 16;
		int[] power = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
		reader.setPortReadPower(power);
		// Only the first ports values are expected to be kept, for example 1 to 4 on module 32.
		assertArrayEquals(Arrays.copyOf(power, ports), reader.getPortReadPower());
		reader.setAntenna(new int[] { 1, 3, 10 });
		ReaderInfo info = reader.getReaderInfo();
		// Antennas 1 and 3 set bits 0 and 2 of the low byte (0x05); antenna 10 is bit 9, which is
		// bit 1 of the high byte (0x02), and it is kept only on 16-port modules.
		assertEquals(0x05, info.getAnt());
		assertEquals(ports == 16 ? 0x02 : 0, info.getAntH());
		// Antenna 10 exists only on 16-port modules, so 4- and 8-port modules target antenna 3.
		reader.Inventry(new Gen2.InventryValue(true, 0, ports == 16 ? 10 : 3, 0, 4, 0), null);
		assertEquals(ports == 16 ? 10 : 3, tags.get(0).getAnt());
	}

	/** Module 16: one global power, a count byte in each inventory frame, features it refuses. */
	@Test
	void followsModuleSixteen() throws Exception {
		connect(false, 16, EPC1, EPC2);
		reader.setReaderPower(22);
		assertArrayEquals(new int[] { 22, 22, 22, 22 }, reader.getPortReadPower());
		reader.Inventry(new Gen2.InventryValue(4, 0), null);
		assertEquals(asList(EPC1, EPC2), epcs(tags));
		for (Executable refused : new Executable[] {() -> reader.setWritePower(0x80, 10), () -> reader.setAntenna(new int[] { 1 }),
				() -> reader.setReadMode(1), () -> reader.Inventry_mix(new Gen2.EmbedTagOp(4, 0, Gen2.Bank.TID, 0, 6, 0), null) }) {
			assertEquals("Does not support this feature", assertThrows(SReaderCommException.class, refused).getMessage());
		}
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void refusesBadArgumentsBeforeSending(boolean second) {
		// The reader is not connected, so each call must throw from its own argument check; a call
		// that got past its check would reach the unopened transport, where out is null, and fail
		// with another exception.
		SerialReader r = newReader(second);
		byte[] epc = hex(EPC1);
		// These are values just past their ranges (retry 8 and -1, profile 4, return loss 21, tag
		// length 2, read mode 2), zero passwords, data shorter than its word count, a missing EPC
		// and Select, and null operations.
		for (Executable call : new Executable[] {() -> r.setRetryTimes(8), () -> r.setRetryTimes(-1), () -> r.setProfile(4),
				() -> r.setReturnLoss(21), () -> r.setTagLength(2), () -> r.setReadMode(2),
				() -> r.KillTag(epc, 0, null), () -> r.LockTag(Gen2.LockBank.EPC_LOCK, 2, 0, epc, null),
				() -> r.WriteMemory(epc, new Gen2.WriteData(Gen2.Bank.USER, 0, 2, new byte[2], 0), null),
				() -> r.WriteEPC(new Gen2.WriteData(2, new byte[2], 0)), () -> r.Inventry(null, null),
				() -> r.Inventry_mix(null, null), () -> r.ReadSingleTag(epc, null, null),
				() -> r.ReadSingleTag(null, new Gen2.ReadData(Gen2.Bank.USER, 0, 1), null),
				() -> r.WriteMemory(null, new Gen2.WriteData(Gen2.Bank.USER, 0, 1, new byte[2], 0), null),
				() -> r.BlockErase(null, epc, null), () -> r.setRealTimeParam(null, null) }) {
			assertThrows(SReaderCommException.class, call);
		}
	}

	/**
	 * A bad CRC, a silent reader and a refused connection; a GPIO port that stays silent past the
	 * timeout is no error, and one that closes reaches the listener.
	 */
	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void surfacesTransportErrors(boolean second) throws Exception {
		// A frame with 01 02 in its CRC place is expected to make Connect fail.
		try (ServerSocket peer = peer(8090, new byte[] { 5, 0, 0x21, 0, 1, 2 })) {
			assertThrows(SReaderCommException.class, () -> newReader(second).Connect());
		}
		try (ServerSocket peer = peer(8090, new byte[0])) {
			assertEquals("Timeout", assertThrows(SReaderCommException.class, () -> newReader(second).Connect()).getMessage());
		}
		// No peer listens on 8090 here, so the connection is refused.
		assertThrows(ReaderException.class, () -> newReader(second).Connect());
		try (ServerSocket gpio = new ServerSocket(8091, 50, InetAddress.getByName("127.0.0.1"))) {
			newReader(second).Gpi_Listeners_start();
			try (Socket s = gpio.accept()) {
				// 3.5 s of silence on the GPIO socket must give no error; closing the socket
				// afterwards must reach ReaderException as "Connection closed", the message
				// SerialTransportTCP gives at end of stream.
				Thread.sleep(3500);
				assertEquals(asList(), errors);
			}
			assertTrue(await(() -> !errors.isEmpty()));
			assertEquals("Connection closed", errors.get(0).getMessage());
		}
	}

	@Test
	void mapsRegionBitsAndStatusCodes() {
		ReaderInfo info = new ReaderInfo();
		int[][] cases = { { 0x00, 0x40, 1 }, { 0x40, 0xC0, 6 }, { 0x80, 0x40, 8 }, { 0xC0, 0x00, 9 }, { 0xC0, 0x40, 0 } };
		for (int[] c : cases) {
			// Only the top two bits of maxFre and the value of minFre vary between cases; the low
			// bits 0x13 are expected to leave the region unchanged, for example 0x40 | 0x13 with
			// 0xC0 gives region 6.
			info.maxFre = (byte) (c[0] | 0x13);
			info.minFre = (byte) c[1];
			assertEquals(c[2], info.getCurrentRegion());
		}
		// The last case leaves region 0, which is expected to have no name.
		assertNull(info.getCurrentRegionString());
		assertEquals("有字节空间被锁定，写入失败", new ReaderCodeException(0x10).getMessage());
		// A code with no text of its own maps to the unknown-error text.
		assertEquals("未知错误", new ReaderCodeException(0x42).getMessage());
	}

	@Test
	void refusesUnknownGen2Codes() {
		// Bank 4, lock bank 5, profile 5, EX10 profile 2 and a Select on the reserved bank are all
		// out of range.
		for (Executable call : new Executable[] {() -> Gen2.Bank.getBank(4), () -> Gen2.LockBank.getBank(5),
				() -> Gen2.Profile.getProfile(5), () -> Gen2.ProfileEX10.getProfileEX10(2),
				() -> new Gen2.Select(Gen2.Bank.RESERVED, 0, 0, null) }) {
			assertThrows(IllegalArgumentException.class, call);
		}
	}
}
