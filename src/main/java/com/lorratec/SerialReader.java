/*
 * Talks to a Gen2 tag reader over a SerialTransport using frames that carry a length prefix and a
 * CRC, and offers configuration, inventory and tag memory commands built on those frames. Each
 * command fills a Message, and sendMessage adds the length byte and CRC. Then sendTimeout, or a
 * loop in the caller, reads the reply with receiveMessage and checks the status byte at offset 3.
 * Connect must run first: it stores the module type from getReaderInfo, and that value decides
 * which commands are allowed and how antenna payloads are laid out. The readMode field mirrors the
 * reader's mode; while it is 1 most commands throw, and a ReadStart thread passes incoming tag
 * frames to the read listeners. A second TCP channel on port 8091 carries GPO output and GPI
 * events, and a Receive thread reads it.
 */
package com.lorratec;

public class SerialReader extends SReader {

	/**
	 * Main command channel; every framed command and its reply passes through it.
	 */
	private SerialTransport transport = null;
	/**
	 * Separate channel for GPO and GPI frames. setGPO or Gpi_Listeners_start create it on first
	 * use, but only when transport is a SerialTransportTCP; Gpi_Listeners_stop and ShutDown set it
	 * back to null.
	 */
	private SerialTransportTCP _gpio = null;

	/**
	 * Host address given to the constructor; it is only used to open the second channel for GPIO.
	 */
	String uri = null;
	/**
	 * Baud rate handed to the transport in Connect; setRate changes it only for a later Connect.
	 */
	int rate = 115200;
	/**
	 * Local copy of the reader mode: 0 for command mode, 1 for real-time mode. setReadMode,
	 * getReadMode and getRealTimeParam update it from replies, and most commands refuse to run
	 * while it is 1.
	 */
	int readMode = 0;
	/**
	 * ReadStart thread; it is non-null only between RealTimeReadStart and RealTimeReadStop.
	 */
	ReadStart readThread = null;

	/**
	 * Timeout passed to every transport send and receive of a command frame, and to each GPI
	 * receive.
	 */
	int timeout = 3000;
	/**
	 * GPI listener thread; Receive sets this back to null itself when its loop ends.
	 */
	Receive thread = null;
	/**
	 * Module type from the reader info reply. It stays 0 until Connect succeeds, and then selects
	 * the supported commands, the antenna count and the payload layouts.
	 */
	private int module = 0x00;
	/**
	 * True from just before the info query in Connect until ShutDown; it stops Connect from
	 * opening the transport twice.
	 */
	private boolean connected = false;

	/**
	 * Only stores the arguments; nothing is opened until Connect.
	 */
	public SerialReader(String uri, SerialTransport transport) {

		this.transport = transport;
		this.uri = uri;
	}

	/**
	 * Opens the command channel and learns the module type; a second call while connected returns
	 * at once.
	 */
	@Override
	public void Connect() throws ReaderException {
		if (connected) {
			return;
		}
		// Port and rate are set before open; the command channel uses port 8090, while the GPIO
		// channel uses 8091.
		transport.setPort(8090);
		transport.setBaudRate(rate);
		transport.open();
		transport.flush();
		// connected must be set before getReaderInfo runs. The module type it stores decides which
		// commands and payload layouts every later call uses. If it fails, a later Connect runs
		// again.
		connected = true;
		try {
			ReaderInfo info = getReaderInfo();
			module = info.type;
		} catch (ReaderException e) {
			connected = false;
			throw e;
		}
	}

	/**
	 * Closes both channels, stops both threads and marks the reader disconnected.
	 */
	@Override
	public void ShutDown() {
		// The outer catch swallows every exception, so ShutDown never throws, and a channel error
		// in the inner try does not skip the thread cleanup below.
		try {
			try {
				if (transport != null) {
					transport.shutdown();
				}
				if (_gpio != null) {
					_gpio.shutdown();
				}
			} catch (ReaderException e) {
			}

			// Both channels are closed before the threads are stopped, so a read thread still
			// inside receiveMessage fails on the closed channel, which ends its loop. The transport
			// is kept, so that a later Connect opens it again.
			_gpio = null;
			if (connected) {

				if (readThread != null) {
					RealTimeReadStop();
					readThread = null;
				}
				if (thread != null) {
					try {
						// _gpio is already null at this point, so Gpi_Listeners_stop only
						// interrupts the listener and drops the reference.
						Gpi_Listeners_stop();
					} catch (ReaderException e) {
						e.printStackTrace();
					}
					thread = null;
				}
				// Clearing connected lets the next Connect open the transport and query the module
				// type again.
				connected = false;
			}

		} catch (Exception e) {

		}
	}

	/**
	 * CRC preset; as a short it is -1, so calcCrc masks it to 0xffff before use.
	 */
	final short preset = (short) 0xffff;
	/**
	 * 0x8408 is the bit-reversed form of the CRC-16 polynomial 0x1021, the form a right-shifting
	 * CRC uses. As a short it is negative, which is why calcCrc folds its results back into 16
	 * bits.
	 */
	final short polynomial = (short) 0x8408;

	/**
	 * Computes a right-shifting CRC-16 over the first length bytes of message, with no final XOR.
	 * Because of that, running it over a frame that already ends with its CRC, low byte first,
	 * gives 0, and receiveMessage relies on this to check replies.
	 */
	private int calcCrc(byte[] message, int length) {
		int crc = 0x0000ffff & preset;
		for (int i = 0; i < length; i++) {
			// The byte is masked to 0..255 so it is XORed as unsigned; the check below keeps crc
			// within 0..0xffff.
			crc ^= message[i] & 0x000000ff;

			if (crc < 0)
				crc = 0x0000ffff & (crc + 0x10000);

			for (int bit = 0; bit < 8; bit++) {

				if (1 == (crc & 1)) {
					// polynomial is promoted to int with sign extension (0xFFFF8408), so the XOR
					// turns negative. Adding 0x10000 and masking keeps only the low 16 bits, which
					// gives the same value as an XOR with 0x8408.
					crc = crc >> 1 ^ polynomial;

					if (crc < 0)
						crc = 0x0000ffff & (crc + 0x10000);

				} else {
					crc = crc >> 1;

					if (crc < 0)
						crc = 0x0000ffff & (crc + 0x10000);
				}

			}
		}
		crc &= 0x0000ffff;
		return crc;
	}

	/**
	 * Reads one frame into msg.data: first the length byte, then exactly that many bytes after it,
	 * so the frame ends at index len. The CRC runs over len + 1 bytes, from the length byte
	 * through the two CRC bytes, and any nonzero result throws. Transport errors and timeouts
	 * propagate to the caller. The method is synchronized on the reader, so the ReadStart thread
	 * and a command from another thread never read from the transport at the same time.
	 */
	private synchronized void receiveMessage(int timeout, Message msg)
			throws ReaderException {

		int messageLength = 1;
		transport.receiveBytes(messageLength, msg.data, 0, timeout);
		int len = (msg.data[0] & 0xff);
		// A zero length byte means no bytes follow, and only that byte goes into the CRC check.
		if (len != 0) {
			transport.receiveBytes(len, msg.data, messageLength, timeout);
		}

		int crc = calcCrc(msg.data, len + 1);
		if (crc != 0)
			throw new SReaderCommException("CRC error");
	}

	/**
	 * Sends msg and reads one reply into the same buffer, which overwrites the request; callers
	 * then read the payload from offset 4. The status at offset 3 must be 0, except for command
	 * 0x0f, where 0x01 counts as success; any other status throws ReaderCodeException. It reads
	 * exactly one frame and skips none, unlike the loops in getReaderInfo and setReadMode.
	 */
	private synchronized Message sendTimeout(int timeout, Message msg)
			throws ReaderException {
		sendMessage(timeout, msg);
		receiveMessage(timeout, msg);

		// Offset 2 holds the command byte echoed in the reply.
		if (msg.data[2] == 0x0f) {
			msg.readIndex = 3;
			int status = msg.getu8();
			if (status != 0x01)
				throw new ReaderCodeException(status);
		} else {
			msg.readIndex = 3;
			int status = msg.getu8();
			if (status != 0)
				throw new ReaderCodeException(status);
		}
		return msg;
	}

	/**
	 * Finishes and sends a request built with the set methods. writeIndex starts at 1, so the
	 * length byte counts every byte after itself, CRC included. For address 0xff and command 0x21,
	 * writeIndex is 3, data[0] becomes 4, the CRC covers data[0..2], and five bytes go out. The
	 * CRC is appended low byte first, the order under which calcCrc over the whole frame yields 0.
	 */
	private synchronized void sendMessage(int timeout, Message msg)
			throws ReaderException {

		msg.data[0] = (byte) (msg.writeIndex + 1);
		int crc = calcCrc(msg.data, msg.writeIndex);

		msg.setu8(crc & 255);
		msg.setu8(crc >> 8 & 255);
		transport.sendBytes(msg.writeIndex, msg.data, 0, timeout);
	}

	/**
	 * Decodes the info reply only when it echoes command 0x21 with status 0, and otherwise returns
	 * null. The fields follow one byte each from offset 4 in the order read, and type is the value
	 * Connect stores as module.
	 */
	private ReaderInfo parseReaderInfo(Message msg) {

		if (msg.data[2] == 0x21 && msg.data[3] == 0x00) {
			ReaderInfo info = new ReaderInfo();
			msg.readIndex = 4;
			info.versionH = (byte) msg.getu8();
			info.versionL = (byte) msg.getu8();
			info.type = (byte) msg.getu8();
			info.tr_type = (byte) msg.getu8();
			info.maxFre = (byte) msg.getu8();
			info.minFre = (byte) msg.getu8();
			info.power = (byte) msg.getu8();
			info.scanTime = msg.getu8();
			info.ant = msg.getu8();
			info.reserved = msg.getu8();
			info.antH = msg.getu8();
			info.checkAnt = msg.getu8();
			return info;
		}
		return null;
	}

	/**
	 * Sends the info query, then discards replies for other commands until one echoes 0x21. The
	 * loop ends only on that frame or when receiveMessage throws. A nonzero status throws, and
	 * otherwise the parsed info is returned. The method has no readMode check, so Connect can call
	 * it before the mode is known.
	 */
	@Override
	public ReaderInfo getReaderInfo() throws ReaderException {
		System.out.println("getReaderInfo");
		int status = 0;
		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x21);
		sendMessage(timeout, msg);
		do {
			receiveMessage(timeout, msg);
			msg.readIndex = 2;
			int cmd = msg.getu8();
			if (0x21 == cmd) {
				status = msg.getu8();
				break;
			}
		} while (true);

		if (status != 0)
			throw new ReaderCodeException(status);

		return parseReaderInfo(msg);
	}

	/**
	 * Sends one power byte for the whole reader with command 0x2f; setPortReadPower falls back to
	 * this for module 16.
	 */
	@Override
	public void setReaderPower(int power) throws ReaderException {

		if (1 == readMode) {// 实时读模式
			throw new SReaderCommException(
					"The reader is in real-time mode, this command is not supported");
		}

		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x2f);
		msg.setu8(power);

		sendTimeout(timeout, msg);
	}

	/**
	 * Sends one power byte per antenna, using the same command 0x2f that setReaderPower sends with
	 * a single byte. Modules in the second list send 8 bytes, those in the third list 16, and
	 * other accepted modules 4. antPower must hold at least that many entries.
	 */
	@Override
	public void setPortReadPower(int[] antPower) throws ReaderException {
		if (33 == module || 49 == module || 112 == module || 113 == module) {
			throw new SReaderCommException("Does not support this feature");
		}
		if (16 == module) {
			setReaderPower(antPower[0]);
			return;
		}
		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x2f);
		msg.setu8(antPower[0]);
		msg.setu8(antPower[1]);
		msg.setu8(antPower[2]);
		msg.setu8(antPower[3]);

		if (38 == module || 39 == module || 104 == module || 101 == module
				|| 56 == module || 57 == module || 86 == module
				|| 87 == module || 118 == module || 119 == module) {
			msg.setu8(antPower[4]);
			msg.setu8(antPower[5]);
			msg.setu8(antPower[6]);
			msg.setu8(antPower[7]);
		}
		if (39 == module || 101 == module || 57 == module || 87 == module
				|| 119 == module) {
			msg.setu8(antPower[8]);
			msg.setu8(antPower[9]);
			msg.setu8(antPower[10]);
			msg.setu8(antPower[11]);
			msg.setu8(antPower[12]);
			msg.setu8(antPower[13]);
			msg.setu8(antPower[14]);
			msg.setu8(antPower[15]);
		}

		sendTimeout(timeout, msg);
	}

	/**
	 * With enable 0 the payload byte is 0 and power is ignored. Otherwise enable and power are
	 * merged by OR, so enable 0x80 and power 30 give 0x9E. Module 16 is refused.
	 */
	@Override
	public void setWritePower(int enable, int power) throws ReaderException {
		if (16 == module) {
			throw new SReaderCommException("Does not support this feature");
		}
		if (1 == readMode) {// 实时读模式
			throw new SReaderCommException(
					"The reader is in real-time mode, this command is not supported");
		}
		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x79);
		if (enable == 0) {
			msg.setu8(0);
		} else {
			msg.setu8(enable | power);
		}
		sendTimeout(timeout, msg);
	}

	/**
	 * Looks up three values for the region. The result of getRegion is ORed into the max-frequency
	 * byte, so both travel in the first payload byte, followed by the min-frequency byte, with
	 * command 0x22.
	 */
	@Override
	public void setRegion(Region region) throws ReaderException {
		if (1 == readMode) {// 实时读模式
			throw new SReaderCommException(
					"The reader is in real-time mode, this command is not supported");
		}
		System.out.println("region :" + region.ordinal());
		int max = ReaderRegion.getRegion(region);

		int maxFre = ReaderRegion.getRegionMaxFre(region);

		int minFre = ReaderRegion.getRegionMinFre(region);
		System.out.println("max: " + maxFre + " min:" + minFre);

		maxFre |= max;

		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x22);
		msg.setu8(maxFre);
		msg.setu8(minFre);
		sendTimeout(timeout, msg);

	}

	/**
	 * Sends the time as one byte with command 0x25; setu8 keeps only the low eight bits of larger
	 * values.
	 */
	@Override
	public void setScanTime(int time) throws ReaderException {
		if (1 == readMode) {// 实时读模式
			throw new SReaderCommException(
					"The reader is in real-time mode, this command is not supported");
		}

		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x25);
		msg.setu8(time);
		sendTimeout(timeout, msg);
	}

	@Override
	public void setAntenna(int[] antList) throws ReaderException {
		if (16 == module || 33 == module || 49 == module || 112 == module
				|| 113 == module) {
			throw new SReaderCommException("Does not support this feature");
		}
		if (1 == readMode) {// 实时读模式
			throw new SReaderCommException(
					"当The reader is in real-time mode, this command is not supported");
		}

		if (antList.length <= 0) {
			throw new SReaderCommException("Please select an antenna");
		}

		// Numbers 1–8 set bits 0–7 of ant, and 9–16 set bits 0–7 of antH; any other number is
		// ignored and repeats change nothing. For {1, 3, 10}, ant is 0x05 and antH is 0x02. A list
		// holding only unknown numbers still sends empty masks.
		int ant = 0;
		int antH = 0;
		for (int i = 0; i < antList.length; i++) {
			if (1 == antList[i]) {
				ant |= 0x0001;
			} else if (2 == antList[i]) {
				ant |= 0x0002;
			} else if (3 == antList[i]) {
				ant |= 0x0004;
			} else if (4 == antList[i]) {
				ant |= 0x0008;
			} else if (5 == antList[i]) {
				ant |= 0x0010;
			} else if (6 == antList[i]) {
				ant |= 0x0020;
			} else if (7 == antList[i]) {
				ant |= 0x0040;
			} else if (8 == antList[i]) {
				ant |= 0x0080;
			} else if (9 == antList[i]) {
				antH |= 0x01;
			} else if (10 == antList[i]) {
				antH |= 0x02;
			} else if (11 == antList[i]) {
				antH |= 0x04;
			} else if (12 == antList[i]) {
				antH |= 0x08;
			} else if (13 == antList[i]) {
				antH |= 0x10;
			} else if (14 == antList[i]) {
				antH |= 0x20;
			} else if (15 == antList[i]) {
				antH |= 0x40;
			} else if (16 == antList[i]) {
				antH |= 0x80;
			}
		}
		System.out.println("ant :" + ant);
		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x3f);
		// The payload layout depends on the module: the first group sends the low mask alone, the
		// second sends 1, 0, ant, and the third sends 1, antH, ant. Any other accepted module
		// sends only the byte 1.
		if (32 == module || 98 == module || 53 == module || 85 == module
				|| 117 == module) {
			msg.setu8(ant);
		} else {
			msg.setu8(1);
			if (38 == module || 104 == module || 56 == module
					|| 86 == module || 118 == module) {
				msg.setu8(0);
				msg.setu8(ant);
			} else {
				if (39 == module || 101 == module || 57 == module || 87 == module
						|| 119 == module) {
					msg.setu8(antH);
					msg.setu8(ant);
				}

			}
		}
		sendTimeout(timeout, msg);
	}

	/**
	 * Sends value unchanged with command 0x66; modules 16 and 33 are refused.
	 */
	@Override
	public void setCheckAnt(int value) throws ReaderException {
		if (1 == readMode) {
			throw new SReaderCommException(
					"The reader is in real-time mode, this command is not supported");
		}
		if (16 == module || 33 == module) {
			throw new SReaderCommException("Does not support this feature");
		}
		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x66);
		msg.setu8(value);
		sendTimeout(timeout, msg);
	}

	/**
	 * Time 1 goes out as 0x81. getHeartBeatTime uses the same command 0x78 with 0x00 to read the
	 * value back.
	 */
	@Override
	public void setHeartBeatTime(int time) throws ReaderException {

		if (1 == readMode) {// 实时读模式
			throw new SReaderCommException(
					"The reader is in real-time mode, this command is not supported");
		}
		if (16 == module) {
			throw new SReaderCommException("Does not support this feature");
		}

		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x78);
		msg.setu8(0x80 | time); // Bit7==1, 心跳包发送时间设置生效
		sendTimeout(timeout, msg);
	}

	/**
	 * Accepts 0–7, so the value stays below bit 7; 5 goes out as 0x85. getRetryTimes reads it back
	 * by sending 0x00 with command 0x7b.
	 */
	@Override
	public void setRetryTimes(int value) throws ReaderException {
		if (1 == readMode) {// 实时读模式
			throw new SReaderCommException(
					"The reader is in real-time mode, this command is not supported");
		}
		if (value > 7 || value < 0) {
			throw new SReaderCommException("value error:0~7");
		}

		if (16 == module) {
			throw new SReaderCommException("Does not support this feature");
		}

		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x7b);
		msg.setu8(0x80 | value); // Bit7==1, 设置重试次数生效
		sendTimeout(timeout, msg);
	}

	/**
	 * Shares command 0x7f with setProfileGC, setProfileEX10 and the profile getters: 0x80 |
	 * profile writes and 0x00 reads. The profile must be 0–3, so 2 goes out as 0x82. Modules 16,
	 * 98, 101 and 104 are refused.
	 */
	@Override
	public void setProfile(int profile) throws ReaderException {

		if (1 == readMode) {// 实时读模式
			throw new SReaderCommException(
					"The reader is in real-time mode, this command is not supported");
		}
		if (profile > 3 || profile < 0) {
			throw new SReaderCommException("profile error:0~3");
		}

		if (16 == module || 98 == module || 101 == module || 104 == module) {
			throw new SReaderCommException("Does not support this feature");
		}

		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x7f);
		msg.setu8(0x80 | profile);

		sendTimeout(timeout, msg);
	}

	/**
	 * Only stores the rate. It reaches the transport at the next Connect, which does nothing while
	 * the reader is still connected.
	 */
	@Override
	public void setRate(int rate) throws ReaderException {

		this.rate = rate;
	}

	/**
	 * enable true sends 0x81 and false sends 0x80, with command 0x90.
	 */
	@Override
	public void setDRM(boolean enable) throws ReaderException {
		if (1 == readMode) {// 实时读模式
			throw new SReaderCommException(
					"The reader is in real-time mode, this command is not supported");
		}
		if (16 == module || 33 == module) {
			throw new SReaderCommException("Does not support this feature");
		}

		int value = 0;
		if (enable)
			value = 1;
		else
			value = 0;
		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x90);
		msg.setu8(0x80 | value);
		sendTimeout(timeout, msg);
	}

	/**
	 * Accepts 0–20, sent as 0x80 | value, so 20 becomes 0x94. getReturnLoss reads it by sending
	 * 0x00 with the same command 0x6e.
	 */
	@Override
	public void setReturnLoss(int value) throws ReaderException {

		if (16 == module) {
			throw new SReaderCommException("Does not support this feature");
		}
		if (1 == readMode) {// 实时读模式
			throw new SReaderCommException(
					"The reader is in real-time mode, this command is not supported");
		}
		if (value > 20 || value < 0) {
			throw new SReaderCommException("value error:0~20");
		}
		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x6e);
		msg.setu8(0x80 | value);
		sendTimeout(timeout, msg);
	}

	/**
	 * Only 0 or 1 are accepted; the value is sent unchanged with command 0x70.
	 */
	@Override
	public void setTagLength(int len) throws ReaderException {
		if (16 == module || 33 == module) {
			throw new SReaderCommException("Does not support this feature");
		}
		if (1 == readMode) {// 实时读模式
			throw new SReaderCommException(
					"The reader is in real-time mode, this command is not supported");
		}
		if (len != 0 && 1 != len) {
			throw new SReaderCommException("len error:0~1");
		}
		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x70);
		msg.setu8(len);
		sendTimeout(timeout, msg);
	}

	/**
	 * Switches the reader between command mode 0 and real-time mode 1. It uses its own send and
	 * receive loop instead of sendTimeout, so frames for other commands are skipped until the 0x76
	 * reply arrives.
	 */
	public void setReadMode(int mode) throws ReaderException {
		if (16 == module) {
			throw new SReaderCommException("Does not support this feature");
		}
		if (mode > 1 || mode < 0) {
			throw new SReaderCommException("mode error:0~1");
		}
		// setHeartBeatTime refuses to run when readMode is 1, so the heartbeat is set to 1 only
		// while still in command mode, before the switch.
		if (readMode == 0)
			setHeartBeatTime(1);

		int status = 0;
		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x76);
		msg.setu8(mode);
		sendMessage(timeout, msg);
		do {
			receiveMessage(timeout, msg);
			msg.readIndex = 2;
			int cmd = msg.getu8();
			if (0x76 == cmd) {
				status = msg.getu8();

				break;
			}
		} while (true);

		if (status != 0)
			throw new ReaderCodeException(status);

		// readMode changes only after a status 0 reply; after a failed switch the local mode stays
		// as it was.
		readMode = mode;

		if (readMode == 0) {

			// Leaving real-time mode stops any ReadStart thread. Entering it starts no thread;
			// that is RealTimeReadStart's job.
			RealTimeReadStop();
		}
	}

	/**
	 * Sends value unchanged with command 0x40.
	 */
	@Override
	public void setBuzzer(int value) throws ReaderException {
		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x40);
		msg.setu8(value);
		sendTimeout(timeout, msg);

		int status = msg.getu8at(3);
		if (status != 0x00) {
			throw new SReaderCommException("Set failed!");
		}
	}

	/**
	 * Sets the parameters used in real-time mode, and refuses to run once readMode is 1. The fixed
	 * part is protocol, pause time, filter time, q and session. A filter adds bank, a 2-byte mask
	 * address, the mask length and the mask bytes, and TID adds an address and a length. Blocks
	 * are appended only when present, so the frame length varies; getRealTimeParam reads the
	 * stored values back in a fixed layout.
	 */
	public void setRealTimeParam(RealTimeParam param, Gen2.Select filter)
			throws ReaderException {

		if (1 == readMode) {// 实时读模式
			throw new SReaderCommException(
					"The reader is in real-time mode, this command is not supported");
		}

		if (param == null) {
			throw new SReaderCommException("Param cannot be NULL");
		}

		if (16 == module) {
			throw new SReaderCommException("Does not support this feature");
		}

		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x75);
		msg.setu8(param.protocol);
		msg.setu8(param.ReadPauseTime);
		msg.setu8(param.FilterTime);
		msg.setu8(param.q);
		msg.setu8(param.session);

		if (filter != null) {
			msg.setu8(filter.bank.rep);
			msg.setu16(filter.maskAdr);
			msg.setu8(filter.maskLen);
			msg.setbytes(filter.MaskData);
		}

		if (param.isTID) {
			msg.setu8(param.adrTID);
			msg.setu8(param.lenTID);
		}
		sendTimeout(timeout, msg);
	}

	/**
	 * Returns one power per antenna, in an array of 8, 16 or 4 entries depending on the module
	 * group. Module 16 has no per-port query, so the single power from getReaderInfo fills all
	 * four slots.
	 */
	@Override
	public int[] getPortReadPower() throws ReaderException {
		if (33 == module || 49 == module || 112 == module || 113 == module) {
			throw new SReaderCommException("Does not support this feature");
		}
		if (16 == module) {
			int[] power = new int[4];
			ReaderInfo info = getReaderInfo();
			int p = info.power;
			power[0] = p;
			power[1] = p;
			power[2] = p;
			power[3] = p;
			return power;
		}

		int[] antPower = null;

		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x94);
		sendTimeout(timeout, msg);

		if (38 == module || 104 == module || 56 == module || 86 == module
				|| 118 == module) {
			antPower = new int[8];
		} else if (39 == module || 101 == module || 57 == module
				|| 87 == module || 119 == module) {
			antPower = new int[16];
		} else if (32 == module || 98 == module || 53 == module
				|| 85 == module || 117 == module) {
			antPower = new int[4];
		}

		// A frame length of 6 means the reader returned a single power byte. That byte is copied
		// to every antenna.
		if (msg.getu8at(0) == 0x06) {
			antPower[0] = msg.getu8at(4);
			antPower[1] = antPower[0];
			antPower[2] = antPower[0];
			antPower[3] = antPower[0];

			if (38 == module || 39 == module || 104 == module
					|| 101 == module || 57 == module || 87 == module
					|| 119 == module || 56 == module || 86 == module
					|| 118 == module) {
				antPower[4] = antPower[0];
				antPower[5] = antPower[0];
				antPower[6] = antPower[0];
				antPower[7] = antPower[0];
			}
			if (39 == module || 101 == module || 57 == module || 87 == module
					|| 119 == module) {
				antPower[8] = antPower[0];
				antPower[9] = antPower[0];
				antPower[10] = antPower[0];
				antPower[11] = antPower[0];
				antPower[12] = antPower[0];
				antPower[13] = antPower[0];
				antPower[14] = antPower[0];
				antPower[15] = antPower[0];
			}
		} else {
			// Otherwise the reply carries one byte per antenna from offset 4, in antenna order,
			// one for each array slot.
			msg.readIndex = 0x04;

			antPower[0] = msg.getu8();
			antPower[1] = msg.getu8();
			antPower[2] = msg.getu8();
			antPower[3] = msg.getu8();
			if (38 == module || 39 == module || 104 == module
					|| 101 == module || 57 == module || 87 == module
					|| 119 == module || 56 == module || 86 == module
					|| 118 == module) {
				antPower[4] = msg.getu8();
				antPower[5] = msg.getu8();
				antPower[6] = msg.getu8();
				antPower[7] = msg.getu8();
			}
			if (39 == module || 101 == module || 57 == module || 87 == module
					|| 119 == module) {
				antPower[8] = msg.getu8();
				antPower[9] = msg.getu8();
				antPower[10] = msg.getu8();
				antPower[11] = msg.getu8();
				antPower[12] = msg.getu8();
				antPower[13] = msg.getu8();
				antPower[14] = msg.getu8();
				antPower[15] = msg.getu8();

			}
		}

		return antPower;
	}

	/**
	 * Reads the real-time settings with command 0x77, skipping frames for other commands as
	 * setReadMode does. It has no readMode check and copies the reported mode into readMode, so it
	 * can refresh the local mode even while real-time mode is on. In mode 0 it returns null.
	 */
	public RealTimeParam getRealTimeParam() throws ReaderException {
		if (16 == module) {
			throw new SReaderCommException("Does not support this feature");
		}

		int status = 0;
		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x77);
		sendMessage(timeout, msg);
		do {
			receiveMessage(timeout, msg);
			msg.readIndex = 2;
			int cmd = msg.getu8();
			if (0x77 == cmd) {
				status = msg.getu8();
				break;
			}
		} while (true);

		if (status != 0)
			throw new ReaderCodeException(status);

		// Reply layout from offset 4: mode, protocol, pause time, filter time, q, session, bank, a
		// 2-byte mask address, the mask length, a 32-byte mask field, the TID address and the TID
		// length.
		msg.readIndex = 4;
		int readmode = msg.getu8();
		readMode = readmode;

		if (readMode == 0) {
			return null;
		}

		int protocol = msg.getu8();
		int readPauseTime = msg.getu8();
		int filterTime = msg.getu8();

		int q = msg.getu8();
		int session = msg.getu8();
		int bank = msg.getu8();
		int maskAdr = msg.getu16();
		int maskLen = msg.getu8();
		byte[] maskData = new byte[maskLen];
		msg.getbytes(maskData, maskLen);
		// The mask field is 32 bytes wide and only maskLen of them are data, so the rest is
		// skipped. With maskLen 12, 12 bytes are copied and 20 skipped, which leaves readIndex on
		// the TID address.
		msg.readIndex += 32 - maskLen;
		int adrTid = msg.getu8();
		int lenTid = msg.getu8();
		boolean isTid = false;
		// The presence flags come from the lengths: a nonzero TID length turns TID on and a
		// nonzero mask length marks a filter. A Select is built even when maskLen is 0.
		if (lenTid > 0) {
			isTid = true;
		}
		boolean isFilter = false;
		if (maskLen > 0) {
			isFilter = true;
		}
		Gen2.Select filter = new Gen2.Select(Gen2.Bank.getBank(bank), maskAdr, maskLen,
				maskData);
		RealTimeParam param = new RealTimeParam(protocol, readPauseTime,
				filterTime, q, session, isTid, adrTid, lenTid, isFilter, filter);
		readMode = readmode;
		return param;
	}

	/**
	 * Query form of command 0x78, with 0x00 instead of 0x80 | time; the result is the raw byte at
	 * offset 4.
	 */
	@Override
	public int getHeartBeatTime() throws ReaderException {
		if (16 == module) {
			throw new SReaderCommException("Does not support this feature");
		}
		if (1 == readMode) {// 实时读模式
			throw new SReaderCommException(
					"The reader is in real-time mode, this command is not supported");
		}
		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x78);
		msg.setu8(0x00);
		sendTimeout(timeout, msg);
		msg.readIndex = 4;
		return msg.getu8();
	}

	/**
	 * Reads four bytes from offset 4 as a big-endian int and renders them with
	 * Integer.toHexString. That gives lowercase digits with no leading zeros, so 0x00A1B2C3
	 * becomes a1b2c3; a value with the top bit set still yields eight digits.
	 */
	@Override
	public String getSerialNO() throws ReaderException {
		if (1 == readMode) {// 实时读模式
			throw new SReaderCommException(
					"The reader is in real-time mode, this command is not supported");
		}
		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x4c);
		sendTimeout(timeout, msg);
		msg.readIndex = 4;
		int value = msg.getu32();
		return Integer.toHexString(value);
	}

	@Override
	public int getReturnLoss() throws ReaderException {
		if (16 == module) {
			throw new SReaderCommException("Does not support this feature");
		}
		if (1 == readMode) {// 实时读模式
			throw new SReaderCommException(
					"The reader is in real-time mode, this command is not supported");
		}

		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x6e);
		msg.setu8(0x00);
		sendTimeout(timeout, msg);
		msg.readIndex = 4;
		return msg.getu8();
	}

	/**
	 * The result is the byte at offset 4 of the 0x71 reply.
	 */
	@Override
	public int getCacheTagLength() throws ReaderException {
		if (16 == module || 33 == module) {
			throw new SReaderCommException("Does not support this feature");
		}
		if (1 == readMode) {// 实时读模式
			throw new SReaderCommException(
					"The reader is in real-time mode, this command is not supported");
		}

		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x71);
		sendTimeout(timeout, msg);

		return msg.getu8at(4);
	}

	/**
	 * The count is two bytes at offset 4, high byte first, so 0x01 0x2C gives 300.
	 */
	@Override
	public int getCacheTagNum() throws ReaderException {
		if (16 == module || 33 == module) {
			throw new SReaderCommException("Does not support this feature");
		}
		if (1 == readMode) {// 实时读模式
			throw new SReaderCommException(
					"The reader is in real-time mode, this command is not supported");
		}
		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x74);
		sendTimeout(timeout, msg);

		return msg.getu16at(4);
	}

	/**
	 * Queries the mode with command 0x77, the same command getRealTimeParam uses, and stores the
	 * byte at offset 4 in readMode. Because of the local check above, the query is only sent while
	 * readMode is 0; getRealTimeParam has no such check.
	 */
	@Override
	public int getReadMode() throws ReaderException {
		if (16 == module) {
			throw new SReaderCommException("Does not support this feature");
		}
		if (1 == readMode) {// 实时读模式
			throw new SReaderCommException(
					"The reader is in real-time mode, this command is not supported");
		}

		int status = 0;
		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x77);
		sendMessage(timeout, msg);
		do {
			receiveMessage(timeout, msg);
			msg.readIndex = 2;
			int cmd = msg.getu8();
			if (0x77 == cmd) {
				status = msg.getu8();
				break;
			}
		} while (true);

		if (status != 0)
			throw new ReaderCodeException(status);

		int mode = msg.getu8at(4);
		readMode = mode;
		return mode;
	}

	/**
	 * Returns the raw byte at offset 4 of the 0x7a reply.
	 */
	@Override
	public int getWritePower() throws ReaderException {
		if (16 == module) {
			throw new SReaderCommException("Does not support this feature");
		}
		if (1 == readMode) {// 实时读模式
			throw new SReaderCommException(
					"The reader is in real-time mode, this command is not supported");
		}

		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x7a);
		sendTimeout(timeout, msg);

		return msg.getu8at(4);
	}

	/**
	 * Returns the raw byte at offset 4; bit 7 is not masked off here.
	 */
	@Override
	public int getRetryTimes() throws ReaderException {
		if (16 == module) {
			throw new SReaderCommException("Does not support this feature");
		}
		if (1 == readMode) {// 实时读模式
			throw new SReaderCommException(
					"The reader is in real-time mode, this command is not supported");
		}

		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x7b);
		msg.setu8(0x00);
		sendTimeout(timeout, msg);

		return msg.getu8at(4);
	}

	/**
	 * Formats each byte as two uppercase hex digits, masking first so that negative bytes print as
	 * 80–FF. {0x0A, (byte) 0xE2} gives 0AE2, and an empty array gives an empty string.
	 */
	public String epcString_test(byte[] epc) {
		StringBuilder sb = new StringBuilder(epc.length * 2);

		for (int i = 0; i < epc.length; i++) {
			sb.append(String.format("%02X", epc[i] & 0xff));
		}
		return new String(sb);
	}

	/**
	 * Turns the antenna byte of a reply into a 1-based antenna number. The first two module groups
	 * report a one-hot mask, so 0x04 gives 3, and a value with zero or several bits set gives 0.
	 * The third group reports a 0-based index, so 5 gives 6. Any other module gives 0.
	 */
	private int antParse(int value) {
		int ant = 0;
		if (32 == module || 98 == module || 53 == module || 85 == module
				|| 117 == module) {
			switch (value) {
			case 0x01:
				ant = 1;
				break;

			case 0x02:
				ant = 2;
				break;

			case 0x04:
				ant = 3;
				break;

			case 0x08:
				ant = 4;
				break;
			}
		} else if (38 == module || 104 == module || 56 == module
				|| 86 == module || 118 == module) {
			switch (value) {
			case 0x01:
				ant = 1;
				break;
			case 0x02:
				ant = 2;
				break;
			case 0x04:
				ant = 3;
				break;
			case 0x08:
				ant = 4;
				break;
			case 0x10:
				ant = 5;
				break;
			case 0x20:
				ant = 6;
				break;
			case 0x40:
				ant = 7;
				break;
			case 0x80:
				ant = 8;
				break;
			}
		} else if (39 == module || 101 == module || 57 == module
				|| 87 == module || 119 == module) {
			ant = value + 1;
		}
		return ant;
	}

	/**
	 * Decodes one tag frame and passes each tag to the read listeners; both Inventry and the
	 * ReadStart thread use it. Layout from offset 4: the antenna byte, the tag count, then for
	 * each tag a length, that many EPC bytes and an RSSI byte. Each TagData carries the frame's
	 * tag count, not the tag's index.
	 */
	private void tagDataParse(Message msg) {
		// Frames with command 0xee and status 0x28 carry no tags and are dropped.
		if (0xee == msg.getu8at(2) && 0x28 == msg.getu8at(3)) {
			return;
		}
		int num = 1;
		int status = msg.getu8at(3);
		msg.readIndex = 4;
		int ant = msg.getu8();

		// Modules 16, 49, 112 and 113 keep the raw antenna byte; the others are mapped through
		// antParse.
		if (module != 16 && module != 49 && module != 112 && module != 113) {
			ant = antParse(ant);
		}
		// For module 16 the count byte is read only when status is 0x01 or readMode is 0.
		// Otherwise num stays 1 and the single tag's length follows the antenna byte directly. A
		// count of 0 means there is nothing to report.
		if (module == 16) {
			if (status == 0x01 || readMode == 0x00) {
				num = msg.getu8();
				if (num == 0) {
					return;
				}
			}
		} else {
			num = msg.getu8();
		}

		for (int i = 0; i < num; i++) {
			int len = msg.getu8();
			byte[] epc = new byte[len];
			msg.getbytes(epc, len);
			int rssi = msg.getu8();
			notifyReadListeners(new TagData(ant, num, len, rssi, epc));
		}
	}

	/**
	 * Runs one inventory round with command 0x01 and reports tags through the listeners instead of
	 * returning them. The request carries q and session, then optional filter, TID and target
	 * blocks; module 16 gets none of the optional blocks. Statuses 0xf8 and 4 go to the exception
	 * listeners and end the call without throwing.
	 */
	@Override
	public void Inventry(Gen2.InventryValue value, Gen2.Select filter)
			throws ReaderException {
		if (1 == readMode) {// 实时读模式
			throw new SReaderCommException(
					"The reader is in real-time mode, this command is not supported");
		}
		if (value == null) {
			throw new SReaderCommException("value cannot be NULL");
		}

		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x01);

		msg.setu8(value.q);
		msg.setu8(value.session);

		if (filter != null && 16 != module) { // 是否添加掩码
			msg.setu8(filter.bank.rep);
			msg.setu16(filter.maskAdr);
			msg.setu8(filter.maskLen);
			msg.setbytes(filter.MaskData);
		}

		if (value.isTID && 16 != module) { // 是否添加TID
			msg.setu8(value.adrTID);
			msg.setu8(value.lenTID);
		}

		if (value.isTarget && 16 != module) { // 是否添加天线

			msg.setu8(value.target);
			// Antenna n maps to 0x80 + (n - 1), but only within what the module allows: 1–4 for
			// all modules, 5–8 for the 8- and 16-antenna groups, and 9–16 for the last group.
			// Antenna 10 gives 0x89 on a 16-antenna module and 0 elsewhere.
			int ant = 0;
			if (1 == value.ant) {
				ant = 0x80;
			} else if (2 == value.ant) {
				ant = 0x81;
			} else if (3 == value.ant) {
				ant = 0x82;
			} else if (4 == value.ant) {
				ant = 0x83;
			}

			if (38 == module || 39 == module || 104 == module
					|| 56 == module || 86 == module || 118 == module
					|| 101 == module || 57 == module || 87 == module
					|| 119 == module) {
				if (5 == value.ant) {
					ant = 0x84;
				} else if (6 == value.ant) {
					ant = 0x85;
				} else if (7 == value.ant) {
					ant = 0x86;
				} else if (8 == value.ant) {
					ant = 0x87;
				}
			}
			if (39 == module || 101 == module || 57 == module || 87 == module
					|| 119 == module) {
				if (9 == value.ant) {
					ant = 0x88;
				} else if (10 == value.ant) {
					ant = 0x89;
				} else if (11 == value.ant) {
					ant = 0x8a;
				} else if (12 == value.ant) {
					ant = 0x8b;
				} else if (13 == value.ant) {
					ant = 0x8c;
				} else if (14 == value.ant) {
					ant = 0x8d;
				} else if (15 == value.ant) {
					ant = 0x8e;
				} else if (16 == value.ant) {
					ant = 0x8f;
				}
			}

			msg.setu8(ant);
			msg.setu8(value.scanTime);
		}
		sendMessage(timeout, msg);

		// Reads frames until a terminal status. 0x02 ends the loop. 0x01 ends it after parsing for
		// module 16 and without parsing for other modules. Any other status marks a tag frame,
		// which is parsed before the next frame is read. A receive error or timeout propagates
		// out.
		do {
			receiveMessage(timeout, msg);
			int status = msg.getu8at(3);

			if (0xf8 == status) {
				notifyReaderExceptionListeners(new ReaderCodeException(status));
				break;
			} else if (0x02 == status) {
				break;
			} else if (4 == status) {
				notifyReaderExceptionListeners(new ReaderCodeException(status));
				break;
			} else if (0x01 == status && module != 16) {
				break;
			} else { // 解析标签数据
				tagDataParse(msg);
				if (0x01 == status) {
					break;
				}
			}
		} while (true);

		return;

	}

	/**
	 * Runs an inventory with command 0x19 that also reads a memory area from each tag. After the
	 * optional filter, the request adds the memory bank, a 2-byte read address, the read length
	 * and a 4-byte password, then the optional target block, encoded as in Inventry. Status 0x01
	 * or 0x02 ends the loop, and 0xf8 and 4 are reported to the exception listeners.
	 */
	@Override
	public void Inventry_mix(Gen2.EmbedTagOp embed, Gen2.Select filter)
			throws ReaderException {
		if (16 == module) {
			throw new SReaderCommException("Does not support this feature");
		}
		if (1 == readMode) {// 实时读模式
			throw new SReaderCommException(
					"The reader is in real-time mode, this command is not supported");
		}

		if (embed == null) {
			throw new SReaderCommException("Gen2.EmbedTagOp cannot be NULL");
		}

		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x19); // Inventry_mix

		msg.setu8(embed.q);
		msg.setu8(embed.session);

		if (filter != null) {
			msg.setu8(filter.bank.rep);
			msg.setu16(filter.maskAdr);
			msg.setu8(filter.maskLen);
			msg.setbytes(filter.MaskData);
		}

		msg.setu8(embed.bank.rep);
		msg.setu16(embed.ReadAdr);
		msg.setu8(embed.ReadLen);
		msg.setu32(embed.PassWord);

		if (embed.isTarget) {

			msg.setu8(embed.Target);

			int ant = 0;
			if (1 == embed.ant) {
				ant = 0x80;
			} else if (2 == embed.ant) {
				ant = 0x81;
			} else if (3 == embed.ant) {
				ant = 0x82;
			} else if (4 == embed.ant) {
				ant = 0x83;
			}

			if (38 == module || 39 == module || 104 == module
					|| 56 == module || 86 == module || 118 == module
					|| 101 == module || 57 == module || 87 == module
					|| 119 == module) {
				if (5 == embed.ant) {
					ant = 0x84;
				} else if (6 == embed.ant) {
					ant = 0x85;
				} else if (7 == embed.ant) {
					ant = 0x86;
				} else if (8 == embed.ant) {
					ant = 0x87;
				}
			}

			if (39 == module || 101 == module || 57 == module || 87 == module
					|| 119 == module) {
				if (9 == embed.ant) {
					ant = 0x88;
				} else if (10 == embed.ant) {
					ant = 0x89;
				} else if (11 == embed.ant) {
					ant = 0x8a;
				} else if (12 == embed.ant) {
					ant = 0x8b;
				} else if (13 == embed.ant) {
					ant = 0x8c;
				} else if (14 == embed.ant) {
					ant = 0x8d;
				} else if (15 == embed.ant) {
					ant = 0x8e;
				} else if (16 == embed.ant) {
					ant = 0x8f;
				}
			}

			msg.setu8(ant);
			msg.setu8(embed.ScanTime);
		}

		TagData tag = null;
		sendMessage(timeout, msg);
		do {
			receiveMessage(timeout, msg);
			int status = msg.getu8at(3);

			if (0xf8 == status) {
				notifyReaderExceptionListeners(new ReaderCodeException(status));
				break;
			} else if (0x01 == status || 0x02 == status) {
				break;
			} else if (4 == status) {
				notifyReaderExceptionListeners(new ReaderCodeException(status));
				break;
			} else {

				// Bit 7 of the byte at offset 6 tells the two frame kinds apart. When it is clear,
				// the frame holds a tag's EPC and starts a new TagData. When it is set, the frame
				// holds memory data, which is added to the TagData from the previous EPC frame
				// before that tag is published.
				int val = msg.getu8at(6) & 0x80;

				if (val == 0) {
					tag = new TagData();
					TagDataParse_mix(msg, val, tag);
				} else {

					TagDataParse_mix(msg, val, tag);
					if (tag != null) {
						notifyReadListeners(tag);
					}
				}

			}

		} while (true);
	}

	/**
	 * Reads the antenna, the count, the flag byte at offset 6, and one length-prefixed byte block
	 * followed by its RSSI byte. value 0 stores the block as the EPC together with antenna, count
	 * and RSSI; otherwise the block is stored as tag data and the other fields are dropped.
	 */
	private void TagDataParse_mix(Message msg, int value, TagData tag) {
		if (0xee == msg.getu8at(2) && 0x28 == msg.getu8at(3)) {
			return;
		}

		msg.readIndex = 4;
		int ant = antParse(msg.getu8());
		int num = msg.getu8();

		int dataNum = msg.getu8();

		int len = msg.getu8();
		byte[] epc = new byte[len];
		msg.getbytes(epc, len);
		int rssi = msg.getu8();

		if (value == 0) {
			tag.setTagEPC(ant, num, len, rssi, epc);
		} else {

			tag.setTagData(epc);
		}
	}

	/**
	 * Sends command 0x93 without reading any reply.
	 */
	@Override
	public void Inventry_stop() throws ReaderException {
		if (16 == module) {
			throw new SReaderCommException("Does not support this feature");
		}
		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x93);
		sendMessage(timeout, msg);
	}

	/**
	 * Starts one ReadStart thread; a second call while one exists does nothing. It sends nothing
	 * to the reader, so setReadMode(1) is what switches the reader itself.
	 */
	public void RealTimeReadStart() {
		if (readThread == null) {
			readThread = new ReadStart();
			readThread.start();
		}
	}

	/**
	 * Clears the run flag, interrupts the thread, then sleeps 200 ms to give its loop time to see
	 * the flag before the reference is dropped. It does not wait for the thread to end, and the
	 * loop checks the flag only between receives.
	 */
	public void RealTimeReadStop() {
		if (readThread != null) {

			readThread.setMode(false);
			readThread.interrupt();

			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			readThread = null;
		}
	}

	/**
	 * Reads frames in a loop, with a 2000 timeout on each receive, and hands each frame to
	 * tagDataParse. A timeout just loops again so the flag gets checked; any other error is
	 * reported to the exception listeners and ends the thread.
	 */
	class ReadStart extends Thread {
		int time = 2000;
		boolean isStart = true;

		public void setMode(boolean isStart) {
			this.isStart = isStart;
		}

		@Override
		public void run() {

			while (isStart) {
				Message msg = new Message();
				try {
					receiveMessage(time, msg);

					tagDataParse(msg);

				} catch (ReaderException e) {
					if (e.getMessage().equals("Timeout")) {
						continue;
					} else {
						notifyReaderExceptionListeners(e);
					}
					break;
				}
			}
			System.out.println("SerialReader.ReadStart.run() end");

		}

	}

	// 读取单个标签内存
	@Override
	public byte[] ReadSingleTag(byte[] epcData, Gen2.ReadData readData,
			Gen2.Select filter) throws ReaderException {

		// Reads tag memory with command 0x02, addressing the tag by EPC or, when epcData is null,
		// by a mask filter. With an EPC the request holds its word count (12 bytes give 6), the
		// EPC, bank, word pointer, length and a zero password. With a filter the word-count byte
		// is 0xff, no EPC follows, and the mask comes after the zero password.
		if (1 == readMode) {// 实时读模式
			throw new SReaderCommException(
					"The reader is in real-time mode, this command is not supported");
		}
		if (readData == null) {
			throw new SReaderCommException("ReadData cannot be NUll");
		}

		if (epcData == null && filter == null) {
			throw new SReaderCommException(
					"epcData and filter cannot be null at the same time");
		}

		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x02);
		if (epcData != null) {
			int len = epcData.length / 2;
			msg.setu8(len);
			msg.setbytes(epcData);
			msg.setu8(readData.bank.rep);
			System.out.println("bank :" + readData.bank.rep);

			msg.setu8(readData.wordPtr);
			msg.setu8(readData.len);
			msg.setu32(0x00);

		} else {
			msg.setu8(0xff);
			msg.setu8(readData.bank.rep);
			msg.setu8(readData.wordPtr);
			msg.setu8(readData.len);
			msg.setu32(0x00);
			msg.setu8(filter.bank.rep);
			msg.setu16(filter.maskAdr);
			msg.setu8(filter.maskLen);
			msg.setbytes(filter.MaskData);
		}
		sendMessage(timeout, msg);
		receiveMessage(timeout, msg);

		int status = msg.getu8at(3);
		if (status == 0) {
			// The data length is the frame length minus the bytes at offsets 1 to 3 and the two
			// CRC bytes. Reading 2 words gives length byte 9 and 4 data bytes.
			int len = msg.getu8at(0) - 5;
			msg.readIndex = 4;
			byte[] data = new byte[len];
			msg.getbytes(data, len);
			return data;
		} else {
			throw new ReaderCodeException(status);
		}

	}

	// 写标签内存
	@Override
	public void WriteMemory(byte[] epcData, Gen2.WriteData writeData, Gen2.Select filter)
			throws ReaderException {

		// Writes words with command 0x03, selecting the tag by EPC or by mask as ReadSingleTag
		// does, but with the given access password. WordLen must equal data.length / 2, so 4 data
		// bytes need WordLen 2, and an odd byte count rounds down in that check. The word count
		// comes first, then the EPC or 0xff, bank, word pointer, data, password and, in the filter
		// case, the mask.
		if (1 == readMode) {// 实时读模式
			throw new SReaderCommException(
					"The reader is in real-time mode, this command is not supported");
		}
		if (writeData == null) {
			throw new SReaderCommException("writeData cannot be NULL");
		}

		if (epcData == null && filter == null) {
			throw new SReaderCommException(
					"epcData and filter cannot be null at the same time");
		}

		if (writeData.WordLen != (writeData.data.length / 2)) {
			throw new SReaderCommException("Length does not match data");
		}

		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x03);
		msg.setu8(writeData.WordLen);

		if (epcData != null) {
			int len = epcData.length / 2;
			msg.setu8(len);
			msg.setbytes(epcData);

			msg.setu8(writeData.bank.rep);
			msg.setu8(writeData.WordPtr);
			msg.setbytes(writeData.data);
			msg.setu32(writeData.accessPassword);
		} else {

			msg.setu8(0xff);
			msg.setu8(writeData.bank.rep);
			msg.setu8(writeData.WordPtr);
			msg.setbytes(writeData.data);
			msg.setu32(writeData.accessPassword);

			msg.setu8(filter.bank.rep);
			msg.setu16(filter.maskAdr);
			msg.setu8(filter.maskLen);
			msg.setbytes(filter.MaskData);
		}
		System.out.println("m :" + msg.writeIndex);

		sendMessage(timeout, msg);
		receiveMessage(timeout, msg);

		int status = msg.getu8at(3);
		if (status != 0) {
			throw new ReaderCodeException(status);
		}
	}

	@Override
	public void WriteEPC(Gen2.WriteData writeData) throws ReaderException {
		// Writes an EPC with command 0x04 and sends no EPC or filter to select a tag. The payload
		// is the word count, a 4-byte password, then the data, with the same length check as
		// WriteMemory.
		if (1 == readMode) {// 实时读模式
			throw new SReaderCommException(
					"The reader is in real-time mode, this command is not supported");
		}
		if (writeData.WordLen != (writeData.data.length / 2)) {
			throw new SReaderCommException("Length does not match data");
		}

		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x04);
		msg.setu8(writeData.WordLen);
		msg.setu32(writeData.accessPassword);
		msg.setbytes(writeData.data);
		sendMessage(timeout, msg);
		receiveMessage(timeout, msg);

		int status = msg.getu8at(3);
		if (status != 0) {
			throw new ReaderCodeException(status);
		}
	}

	// killTag
	@Override
	public void KillTag(byte[] epcData, int killPassword, Gen2.Select filter)
			throws ReaderException {
		// Kills a tag with command 0x05, selected by EPC or by mask; a zero password is refused
		// before anything is sent. The layout follows ReadSingleTag: word count or 0xff, the EPC,
		// the password, then the mask in the filter case.
		if (1 == readMode) {// 实时读模式
			throw new SReaderCommException(
					"The reader is in real-time mode, this command is not supported");
		}
		if (epcData == null && filter == null) {
			throw new SReaderCommException(
					"epcData and filter cannot be null at the same time");
		}

		if (killPassword == 0) {
			throw new SReaderCommException("Password cannot be 0");
		}

		Message msg = new Message();
		msg.setu8(0xff);

		msg.setu8(0x05);

		if (epcData != null) {
			int len = epcData.length / 2;
			msg.setu8(len);
			msg.setbytes(epcData);
			msg.setu32(killPassword);
		} else {
			msg.setu8(0xff);
			msg.setu32(killPassword);
			msg.setu8(filter.bank.rep);
			msg.setu16(filter.maskAdr);
			msg.setu8(filter.maskLen);
			msg.setbytes(filter.MaskData);
		}

		sendMessage(timeout, msg);
		receiveMessage(timeout, msg);

		int status = msg.getu8at(3);
		if (status != 0) {
			throw new ReaderCodeException(status);
		}
	}

	// lockTag
	@Override
	public void LockTag(Gen2.LockBank bank, int action, int accessPassword,
			byte[] epcData, Gen2.Select filter) throws ReaderException {
		// Locks a memory bank with command 0x06, sending bank and action before the password. Tag
		// selection and the zero-password rule are the same as in KillTag.
		if (1 == readMode) {// 实时读模式
			throw new SReaderCommException(
					"The reader is in real-time mode, this command is not supported");
		}
		if (epcData == null && filter == null) {
			throw new SReaderCommException(
					"epcData and filter cannot be null at the same time");
		}

		if (accessPassword == 0) {
			throw new SReaderCommException("Password cannot be 0");
		}

		Message msg = new Message();
		msg.setu8(0xff);

		msg.setu8(0x06);

		if (epcData != null) {
			int len = epcData.length / 2;
			msg.setu8(len);
			msg.setbytes(epcData);
			msg.setu8(bank.rep);
			msg.setu8(action);
			msg.setu32(accessPassword);
		} else {
			msg.setu8(0xff);
			msg.setu8(bank.rep);
			msg.setu8(action);
			msg.setu32(accessPassword);
			msg.setu8(filter.bank.rep);
			msg.setu16(filter.maskAdr);
			msg.setu8(filter.maskLen);
			msg.setbytes(filter.MaskData);
		}

		sendMessage(timeout, msg);
		receiveMessage(timeout, msg);

		int status = msg.getu8at(3);
		if (status != 0) {
			throw new ReaderCodeException(status);
		}

	}

	/*
	 * 擦除标签数据区 掩码匹配
	 */
	@Override
	public void BlockErase(Gen2.BlockErase block, byte[] epcData, Gen2.Select filter)
			throws ReaderException {
		// Erases words with command 0x07. The block supplies bank, word pointer, length and
		// password, and the tag is chosen by EPC or by mask as in ReadSingleTag.
		if (1 == readMode) {// 实时读模式
			throw new SReaderCommException(
					"The reader is in real-time mode, this command is not supported");
		}
		if (epcData == null && filter == null) {
			throw new SReaderCommException(
					"epcData and filter cannot be null at the same time");
		}
		if (block == null) {
			throw new SReaderCommException("Gen2.BlockErase cannot be NULL");
		}
		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x07);
		if (epcData != null) {
			int len = epcData.length / 2;
			msg.setu8(len);
			msg.setbytes(epcData);
			msg.setu8(block.bank.rep);
			msg.setu8(block.wordPtr);
			msg.setu8(block.len);
			msg.setu32(block.accessPassword);
		} else {
			msg.setu8(0xff);
			msg.setu8(block.bank.rep);
			msg.setu8(block.wordPtr);
			msg.setu8(block.len);
			msg.setu32(block.accessPassword);

			msg.setu8(filter.bank.rep);
			msg.setu16(filter.maskAdr);
			msg.setu8(filter.maskLen);
			msg.setbytes(filter.MaskData);
		}
		sendMessage(timeout, msg);
		receiveMessage(timeout, msg);

		int status = msg.getu8at(3);
		if (status != 0) {
			throw new ReaderCodeException(status);
		}
	}

	// 读取单个标签
	@Override
	public TagData ReadSingleEPC() throws ReaderException {
		// Reads one tag with command 0x0f, for which sendTimeout accepts status 0x01. The reply
		// holds the antenna byte, a count, and one length-prefixed EPC with its RSSI; a count of 0
		// returns null.
		if (1 == readMode) {// 实时读模式
			throw new SReaderCommException(
					"The reader is in real-time mode, this command is not supported");
		}

		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x0f);
		sendTimeout(timeout, msg);

		msg.readIndex = 4; // 数据部分起始位置

		int antNum = msg.getu8();
		int ant = antParse(antNum);
		int num = msg.getu8();

		if (num == 0)
			return null;

		int len = msg.getu8();
		byte[] epc = new byte[len];
		msg.getbytes(epc, len);
		int rssi = msg.getu8();

		return new TagData(ant, num, len, rssi, epc);
	}

	/**
	 * Sends a GPO frame on the second channel, opening it on port 8091 at first use if the main
	 * transport is a SerialTransportTCP. The 8-byte frame is built by hand and does not go through
	 * sendMessage, so its last two bytes stay 0 and no reply is read. id, level and time are each
	 * cut to one byte.
	 */
	@Override
	public void setGPO(int id, int high, int time) throws ReaderException {
		if (_gpio == null) {
			if (transport instanceof SerialTransportTCP) {
				_gpio = new SerialTransportTCP(uri);
				_gpio.setPort(8091);
				_gpio.open();
				_gpio.flush();

			}
		}
		byte[] data = new byte[8];
		data[0] = (byte) 0xff;
		data[1] = 0x03;
		data[2] = (byte) 0xb2;
		data[3] = (byte) id;
		data[4] = (byte) high;
		data[5] = (byte) time;
		data[6] = 0x00;
		data[7] = 0x00;
		_gpio.sendBytes(8, data, 0, 1000);
	}

	/**
	 * Opens the GPIO channel as setGPO does if needed, then starts one Receive thread; a second
	 * call while one is running does nothing. The channel is shared with setGPO.
	 */
	@Override
	public void Gpi_Listeners_start() throws ReaderException {
		if (thread != null) {
			return;
		}

		if (_gpio == null) {
			if (transport instanceof SerialTransportTCP) {
				_gpio = new SerialTransportTCP(uri);
				_gpio.setPort(8091);
				_gpio.open();
				_gpio.flush();
			}
		}

		thread = new Receive();
		thread.setStart(true);
		thread.start();
	}

	/**
	 * Interrupts the listener, waits 20 ms, then closes the GPIO channel; the interrupt flag keeps
	 * a receive error that follows from being reported. When no listener is running, the channel
	 * is left open.
	 */
	@Override
	public void Gpi_Listeners_stop() throws ReaderException {
		if (thread != null) {

			thread.interrupt();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
			thread = null;

			if (_gpio != null) {
				_gpio.shutdown();
				_gpio = null;
			}

		}
	}

	/**
	 * Polls the GPIO channel for 7-byte frames. Byte 3 is the input id and byte 4 the level, and a
	 * frame with id 0 is ignored. Each event goes to the GPIO listeners as a Gpio_Info. The bytes
	 * are signed, so values above 0x7f arrive negative.
	 */
	public class Receive extends Thread {
		boolean isStart = true;

		public void setStart(boolean value) {
			isStart = value;
		}

		@Override
		public void run() {

			while (isStart) {
				try {

					byte[] buffer = new byte[256];
					_gpio.receiveBytes(7, buffer, 0, timeout);
					if (buffer[3] == 0x00) {
						continue;
					}
					int id = buffer[3];
					int high = buffer[4];

					notifyGpioListeners(new Gpio_Info(id, high));

				} catch (Exception e) {
					System.out.println(e.getMessage());
					// A timeout only means no GPI change came in. Any other error ends the
					// listener and is reported, unless Gpi_Listeners_stop ended it.
					if ("Timeout".equals(e.getMessage())) {
						continue;
					}
					if (!isInterrupted()) {
						notifyReaderExceptionListeners(e);
					}
					break;
				}

			}

			System.out.println("gpi exit");
			// Clearing the reader's reference lets Gpi_Listeners_start start a new listener.
			thread = null;

		}
	}

	/**
	 * Only modules 98, 101 and 104 accept this. The profile is sent as 0x90 | rep with command
	 * 0x7f, so rep 2 goes out as 0x92.
	 */
	@Override
	public void setProfileGC(Gen2.Profile profile) throws ReaderException {
		if (module != 98 && module != 101 && module != 104) { // 采用根据模块类型设置
			throw new SReaderCommException("不支持此功能");
		}
		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x7f);
		msg.setu8(0x90 | profile.rep);
		sendTimeout(timeout, msg);

		int status = msg.getu8at(3);
		if (status != 0) {
			throw new SReaderCommException("参数设置失败");
		}

	}

	/**
	 * Reads with 0x00 and keeps the low four bits of the reply byte, so 0x92 maps back to 2 before
	 * the lookup.
	 */
	@Override
	public Gen2.Profile getProfileGC() throws ReaderException {
		if (module != 98 && module != 101 && module != 104) { // 采用根据模块类型获取
			throw new SReaderCommException("不支持此功能");
		}
		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x7f);
		msg.setu8(0x00);
		sendTimeout(timeout, msg);

		int status = msg.getu8at(3);
		if (status != 0) {
			throw new SReaderCommException("参数设置失败");
		}
		int profile = msg.getu8at(4);
		profile = profile & 0x0f;

		return Gen2.Profile.getProfile(profile);
	}

	/**
	 * Fixed 256-byte buffer, used for one request and then for its reply. Index 0 is kept for the
	 * length byte, so writeIndex starts at 1; readIndex is separate, and callers set it before
	 * reading. Multi-byte values are big-endian in both directions, and every get masks bytes to
	 * unsigned. Writes and reads past 256 bytes fail on the array's own bounds.
	 */
	static class Message {
		byte[] data;
		int writeIndex;
		int readIndex;

		Message() {
			this(256);
		}

		Message(int size) {
			data = new byte[size];
			writeIndex = 1;
		}

		void setu8(int val) {
			data[writeIndex++] = (byte) ((val >> 0) & 0xff);
		}

		void setu16(int val) {
			data[writeIndex++] = (byte) ((val >> 8) & 0xff);
			data[writeIndex++] = (byte) ((val >> 0) & 0xff);
		}

		void setu32(int val) {
			data[writeIndex++] = (byte) ((val >> 24) & 0xff);
			data[writeIndex++] = (byte) ((val >> 16) & 0xff);
			data[writeIndex++] = (byte) ((val >> 8) & 0xff);
			data[writeIndex++] = (byte) ((val >> 0) & 0xff);
		}

		/**
		 * A null array writes nothing, so an optional block such as mask data can be left unset.
		 */
		void setbytes(byte[] array) {
			if (array != null)
				setbytes(array, 0, array.length);
		}

		void setbytes(byte[] array, int start, int length) {
			System.arraycopy(array, start, data, writeIndex, length);
			writeIndex += length;
		}

		int getu8() {
			return getu8at(readIndex++);
		}

		int getu16() {
			int val = getu16at(readIndex);
			readIndex += 2;
			return val;
		}

		/**
		 * Reads the same bytes as getu16 but casts them to short, so 0xFF38 reads as -200.
		 */
		short gets16() {
			short val = (short) getu16at(readIndex);
			readIndex += 2;
			return val;
		}

		int getu24() {
			int val = getu24at(readIndex);
			readIndex += 3;
			return val;
		}

		int getu32() {
			int val = getu32at(readIndex);
			readIndex += 4;
			return val;
		}

		void getbytes(byte[] destination, int length) {
			System.arraycopy(data, readIndex, destination, 0, length);
			readIndex += length;
		}

		int getu8at(int offset) {
			return (data[offset] & 0xff) << 0;
		}

		int getu16at(int offset) {
			return (data[offset + 0] & 0xff) << 8
					| (data[offset + 1] & 0xff) << 0;
		}

		int getu24at(int offset) {
			return (data[offset + 0] & 0xff) << 16
					| (data[offset + 1] & 0xff) << 8
					| (data[offset + 2] & 0xff) << 0;
		}

		int getu32at(int offset) {
			return (data[offset + 0] & 0xff) << 24
					| (data[offset + 1] & 0xff) << 16
					| (data[offset + 2] & 0xff) << 8
					| (data[offset + 3] & 0xff) << 0;
		}
	}

	/**
	 * Shares command 0x7f with the GC and EX10 getters, but has no module check and returns the
	 * byte at offset 4 unmasked and signed, so a reply byte 0x82 gives -126.
	 */
	@Override
	public int getProfile() throws ReaderException {
		int profile = 0;
		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x7f);
		msg.setu8(0x00);
		sendTimeout(timeout, msg);

		if (msg.data[3] == 0) {
			profile = msg.data[4];
		}

		return profile;
	}

	/**
	 * Only the twelve listed modules accept this. The profile goes out as 0x80 | rep with command
	 * 0x7f, the same form setProfile uses.
	 */
	@Override
	public void setProfileEX10(Gen2.ProfileEX10 profile) throws ReaderException {
		if (module != 53 && module != 56 && module != 57 && module != 85
				&& module != 86 && module != 87 && module != 117
				&& module != 118 && module != 119 && module != 49
				&& module != 112 && module != 113) { // 采用根据模块类型设置

			throw new SReaderCommException("此设备不支持此功能");
		}
		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x7f);
		msg.setu8(0x80 | profile.rep);
		sendTimeout(timeout, msg);

		int status = msg.getu8at(3);
		if (status != 0) {
			throw new SReaderCommException("参数设置失败");
		}
	}

	/**
	 * Uses the same module list; the low four bits of the reply byte select the profile, so 0x83
	 * gives 3.
	 */
	@Override
	public Gen2.ProfileEX10 getProfileEX10() throws ReaderException {
		if (module != 53 && module != 56 && module != 57 && module != 85
				&& module != 86 && module != 87 && module != 117
				&& module != 118 && module != 119 && module != 49
				&& module != 112 && module != 113) { // 采用根据模块类型获取

			throw new SReaderCommException("此设备不支持此功能");
		}
		Message msg = new Message();
		msg.setu8(0xff);
		msg.setu8(0x7f);
		msg.setu8(0x00);
		sendTimeout(timeout, msg);

		int status = msg.getu8at(3);
		if (status != 0) {
			throw new SReaderCommException("参数设获取败");
		}
		int profile = msg.getu8at(4);
		profile = profile & 0x0f;
		return Gen2.ProfileEX10.getProfileEX10(profile);
	}

}
