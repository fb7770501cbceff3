/*
 * Runs each reader job twice through the boolean parameter, once on SerialReader and once on
 * SerialReader2, against a ReaderStandIn process started by connect with a module type and tag
 * EPCs. The tags, gpio and errors lists inherited from StandInTest collect what the reader reports
 * to its listener. Most tests set a value and then read it back through the reader, so both the
 * command sent and the reply parsed are checked. StandInTest.stop shuts the reader and the process
 * down after every test.
 */
package com.lorratec;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The jobs both readers have, each run with SerialReader (false) and SerialReader2 (true). */
class JobsTest extends StandInTest {
	/**
	 * The TID that ReaderStandIn gives its first tag: fixed bytes that end in the tag's 1-based
	 * number, here 1.
	 */
	static final String TID1 = "E28011052000000000000001";

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void connectsAndShutsDown(boolean second) throws Exception {
		reader = newReader(second);
		// This peer accepts the connection but never answers, so Connect times out; the try closes
		// it so that port 8090 is free for startStandIn.
		try (ServerSocket silent = peer(8090, new byte[0])) {
			assertThrows(SReaderCommException.class, reader::Connect);
		}
		// A Connect that failed runs again in full.
		startStandIn(38);
		reader.Connect();
		// The module type read on Connect picks the 8-port layout; the second part always reads 4
		// ports and sets the 1 s heartbeat on Connect.
		assertEquals(second ? 4 : 8, reader.getPortReadPower().length);
		if (second) {
			assertEquals(1, reader.getHeartBeatTime());
		}
		reader.ShutDown();
		// ShutDown closes the transport, so any later query is expected to throw.
		assertThrows(Exception.class, reader::getReaderInfo);
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void readsReaderInfo(boolean second) throws Exception {
		connect(second, 32);
		ReaderInfo info = reader.getReaderInfo();
		assertEquals(32, info.Type());
		assertEquals(1, info.getVersionH());
		assertEquals(2, info.getCurrentRegion());
		assertEquals("US", info.getCurrentRegionString());
		assertEquals("1a2b3c4d", reader.getSerialNO());
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void setsRfPower(boolean second) throws Exception {
		connect(second, 32);
		reader.setReaderPower(20);
		assertEquals(20, reader.getReaderInfo().getPower());
		// setReaderPower is expected to set the power of every port as well: four ports on module
		// 32.
		assertArrayEquals(new int[] { 20, 20, 20, 20 }, reader.getPortReadPower());
		reader.setPortReadPower(new int[] { 10, 11, 12, 13 });
		assertArrayEquals(new int[] { 10, 11, 12, 13 }, reader.getPortReadPower());
		// The read-back is expected to be 0x80 | 15 = 0x8F, the two arguments combined.
		reader.setWritePower(0x80, 15);
		assertEquals(0x8F, reader.getWritePower());
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void setsRegion(boolean second) throws Exception {
		connect(second, 32);
		reader.setRegion(SReader.Region.EU);
		assertEquals(SReader.Region.EU.ordinal(), reader.getReaderInfo().getCurrentRegion());
		reader.setRegion(SReader.Region.Chinese1);
		assertEquals("China 1", reader.getReaderInfo().getCurrentRegionString());
		reader.setRegion(SReader.Region.US3);
		assertEquals("US 3", reader.getReaderInfo().getCurrentRegionString());
		reader.setRegion(SReader.Region.Taiwan);
		assertEquals(SReader.Region.Taiwan.ordinal(), reader.getReaderInfo().getCurrentRegion());
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void setsAntennas(boolean second) throws Exception {
		connect(second, 32);
		reader.setAntenna(new int[] { 1, 3 });
		reader.setCheckAnt(1);
		ReaderInfo info = reader.getReaderInfo();
		// Antennas 1 and 3 become bits 0 and 2 of the mask, which is 0x05, so antenna numbers are
		// 1-based here.
		assertEquals(0x05, info.getAnt());
		assertEquals(1, info.getCheckAnt());
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void setsLinkAndTiming(boolean second) throws Exception {
		connect(second, 32);
		reader.setScanTime(5);
		reader.setHeartBeatTime(3);
		reader.setRetryTimes(5);
		reader.setProfile(2);
		reader.setReturnLoss(12);
		// setDRM, setBuzzer and setRate are not read back; the test only expects them to succeed.
		reader.setDRM(true);
		reader.setBuzzer(1);
		reader.setRate(9600);
		assertEquals(5, reader.getReaderInfo().getScanTime());
		assertEquals(3, reader.getHeartBeatTime());
		assertEquals(5, reader.getRetryTimes());
		assertEquals(2, reader.getProfile());
		assertEquals(12, reader.getReturnLoss());
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void setsCache(boolean second) throws Exception {
		connect(second, 32, EPC1, EPC2);
		reader.setTagLength(1);
		assertEquals(1, reader.getCacheTagLength());
		// Two EPCs were given to the process, so the cache is expected to count 2 tags.
		assertEquals(2, reader.getCacheTagNum());
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void inventories(boolean second) throws Exception {
		connect(second, 32, EPC1, EPC2);
		reader.Inventry(new Gen2.InventryValue(4, 0), null);
		assertEquals(asList(EPC1, EPC2), epcs(tags));
		tags.clear();
		// A Select on the EPC bank at bit 32 with 12 mask bytes skips the CRC and PC words (bits
		// 0-31) and compares the whole 12-byte EPC, so only EPC2 matches.
		reader.Inventry(new Gen2.InventryValue(4, 0), new Gen2.Select(Gen2.Bank.EPC, 32, 12, hex(EPC2)));
		assertEquals(asList(EPC2), epcs(tags));
		tags.clear();
		// This inventory form is expected to report TID1, the TID of the tag the Select picks, in
		// place of its EPC.
		reader.Inventry(new Gen2.InventryValue(true, 0, 6, 4, 0), new Gen2.Select(Gen2.Bank.EPC, 32, 12, hex(EPC1)));
		assertEquals(asList(TID1), epcs(tags));
		tags.clear();
		reader.Inventry(new Gen2.InventryValue(true, 0, 3, 0, 4, 0), null);
		// The form with a target antenna is expected to report the tags on antenna 3.
		assertEquals(3, tags.get(0).getAnt());
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void stopsInventory(boolean second) throws Exception {
		connect(second, 32, EPC1, EPC2);
		reader.setScanTime(20);
		// Each tag callback now takes 100 ms, and a scan time of 20 in 100 ms units is 2 s.
		tagDelay = 100;
		Thread stopper = new Thread(() -> {
			try {
				Thread.sleep(300);
				reader.Inventry_stop();
			} catch (Exception e) {
				errors.add(e);
			}
		});
		long start = System.currentTimeMillis();
		stopper.start();
		reader.Inventry(new Gen2.InventryValue(4, 0), null);
		long took = System.currentTimeMillis() - start;
		stopper.join();
		// The stopper calls Inventry_stop after 300 ms; the inventory must end well before its 2 s
		// scan time, and the stop must not raise an error on the other thread.
		assertTrue(took < 1700, "inventory of 2 s ended after " + took + " ms");
		assertEquals(asList(), errors);
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void inventoriesWithMemoryRead(boolean second) throws Exception {
		connect(second, 32, EPC1, EPC2);
		reader.Inventry_mix(new Gen2.EmbedTagOp(4, 0, Gen2.Bank.TID, 0, 6, 0), null);
		assertEquals(asList(EPC1, EPC2), epcs(tags));
		// getData of the first tag holds the TID words read together with the inventory.
		assertEquals(TID1, reader.epcString_test(tags.get(0).getData()));
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void readsSingleEpc(boolean second) throws Exception {
		connect(second, 32, EPC1, EPC2);
		assertEquals(EPC1, reader.ReadSingleEPC().epcString());
		stop();
		connect(second, 32);
		// With no tags present, ReadSingleEPC is expected to return null rather than throw.
		assertNull(reader.ReadSingleEPC());
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void readsTagMemory(boolean second) throws Exception {
		connect(second, 32, EPC1, EPC2);
		byte[] tid = reader.ReadSingleTag(hex(EPC1), new Gen2.ReadData(Gen2.Bank.TID, 0, 6), null);
		assertEquals(TID1, reader.epcString_test(tid));
		// Bit 88 of the TID is its byte 11, the tag's number, so mask byte 2 picks the second tag;
		// EPC words from word 2 hold its EPC.
		byte[] epc = reader.ReadSingleTag(null, new Gen2.ReadData(Gen2.Bank.EPC, 2, 6),
				new Gen2.Select(Gen2.Bank.TID, 88, 1, new byte[] { 2 }));
		assertEquals(EPC2, reader.epcString_test(epc));
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void writesTagMemory(boolean second) throws Exception {
		connect(second, 32, EPC1, EPC2);
		Gen2.ReadData user = new Gen2.ReadData(Gen2.Bank.USER, 0, 2);
		// Writes two words of USER memory from word 0, that is bytes 1 to 4.
		reader.WriteMemory(hex(EPC1), new Gen2.WriteData(Gen2.Bank.USER, 0, 2, new byte[] { 1, 2, 3, 4 }, 0), null);
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, reader.ReadSingleTag(hex(EPC1), user, null));
		reader.WriteMemory(null, new Gen2.WriteData(Gen2.Bank.USER, 1, 1, new byte[] { 5, 6 }, 0),
				new Gen2.Select(Gen2.Bank.EPC, 32, 12, hex(EPC2)));
		// Only word 1 of EPC2's user memory was written, so word 0 stays zero: 0, 0, 5, 6.
		assertArrayEquals(new byte[] { 0, 0, 5, 6 }, reader.ReadSingleTag(hex(EPC2), user, null));
		// WriteEPC is given no EPC to address a tag, yet it is expected to rewrite the first tag's
		// 6-word EPC, which then comes first in the inventory.
		reader.WriteEPC(new Gen2.WriteData(6, hex("300833B2DDD9014000000001"), 0));
		reader.Inventry(new Gen2.InventryValue(4, 0), null);
		assertEquals(asList("300833B2DDD9014000000001", EPC2), epcs(tags));
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void locksKillsAndErases(boolean second) throws Exception {
		connect(second, 32, EPC1, EPC2);
		byte[] epc1 = hex(EPC1), epc2 = hex(EPC2);
		// kill password 0x22222222, access password 0x11111111
		reader.WriteMemory(epc1, new Gen2.WriteData(Gen2.Bank.RESERVED, 0, 4, hex("2222222211111111"), 0), null);
		Gen2.WriteData epcWord = new Gen2.WriteData(Gen2.Bank.EPC, 2, 1, new byte[2], 0x11111111);
		reader.LockTag(Gen2.LockBank.EPC_LOCK, 2, 0x11111111, epc1, null);
		// After the lock, a write with the right access password gives status 0x10 (locked
		// memory); a wrong access password gives 0x05, and a wrong kill password gives 0x09.
		assertEquals(0x10, assertThrows(ReaderCodeException.class, () -> reader.WriteMemory(epc1, epcWord, null)).getCode());
		epcWord.accessPassword = 0x33333333;
		assertEquals(0x05, assertThrows(ReaderCodeException.class, () -> reader.WriteMemory(epc1, epcWord, null)).getCode());
		assertEquals(0x09, assertThrows(ReaderCodeException.class, () -> reader.KillTag(epc1, 0x33333333, null)).getCode());
		// The right kill password removes the first tag, so the final inventory finds only EPC2.
		reader.KillTag(epc1, 0x22222222, null);

		reader.WriteMemory(epc2, new Gen2.WriteData(Gen2.Bank.USER, 0, 1, new byte[] { 9, 9 }, 0), null);
		reader.BlockErase(new Gen2.BlockErase(Gen2.Bank.USER, 0, 1, 0), epc2, null);
		// BlockErase of one USER word is expected to zero it.
		assertArrayEquals(new byte[2], reader.ReadSingleTag(epc2, new Gen2.ReadData(Gen2.Bank.USER, 0, 1), null));
		reader.Inventry(new Gen2.InventryValue(4, 0), null);
		assertEquals(asList(EPC2), epcs(tags));
	}

	/** The second part reads real-time reports without a count byte, as module 16 sends them. */
	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void readsInRealTime(boolean second) throws Exception {
		connect(second, second ? 16 : 32, EPC1, EPC2);
		reader.setRealTimeParam(new RealTimeParam(0, 1, 2, 4, 1), null);
		reader.setReadMode(1);
		reader.RealTimeReadStart();
		assertTrue(await(() -> tags.size() >= 4));
		assertTrue(epcs(tags).containsAll(asList(EPC1, EPC2)));
		reader.RealTimeReadStop();
		// The 4 read back is the fourth value given to RealTimeParam above.
		assertEquals(4, reader.getRealTimeParam().getQ());
		// RealTimeReadStop leaves read mode at 1, and until setReadMode(0) other commands are
		// expected to be refused with a comm error.
		assertThrows(SReaderCommException.class, () -> reader.setReaderPower(20));
		assertThrows(SReaderCommException.class, () -> reader.Inventry(new Gen2.InventryValue(4, 0), null));
		reader.setReadMode(0);
		tags.clear();
		// Once read mode is 0, the process's 200 ms pushes stop; 600 ms with no report shows that.
		Thread.sleep(600);
		assertEquals(0, tags.size());
		assertEquals(0, reader.getReadMode());
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void reportsGpio(boolean second) throws Exception {
		connect(second, 32);
		reader.Gpi_Listeners_start();
		// ReaderStandIn wires each output to the input of the same number, so output 2 set high
		// comes back as input 2 high.
		reader.setGPO(2, 1, 0);
		assertTrue(await(() -> !gpio.isEmpty()));
		assertEquals(2, gpio.get(0).getID());
		assertEquals(1, gpio.get(0).getHigh());
		reader.Gpi_Listeners_stop();
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void turnsReaderStatusIntoException(boolean second) throws Exception {
		connect(second, 32, EPC1);
		ReaderCodeException e = assertThrows(ReaderCodeException.class,
				() -> reader.ReadSingleTag(hex(EPC2), new Gen2.ReadData(Gen2.Bank.EPC, 2, 6), null));
		assertEquals(0xFB, e.getCode());
		// The message is the reader's text for status 0xFB, which the process sends when no tag
		// has the given EPC.
		assertEquals("无电子标签可操作", e.getMessage());
	}
}
