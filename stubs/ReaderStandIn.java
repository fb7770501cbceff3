/*
 * Stand-in for the UHF RFID reader device, for the tests and the example: no reader is at hand.
 * It is written from what the library's SerialReader (both parts) sends and parses, not from the
 * device's firmware. It keeps the settings it is sent and a set of tags, and computes every answer
 * from them.
 *
 * Start: java stubs/ReaderStandIn.java MODULE EPC_HEX...
 * Commands on 127.0.0.1:8090: frames [len][adr][cmd][data][crc lo][crc hi], replies
 * [len][adr][cmd][status][data][crc lo][crc hi]. GPIO on 127.0.0.1:8091: each output is wired to
 * the input of the same number.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReaderStandIn {

	static final int SERIAL = 0x1A2B3C4D;
	static int module;
	static final List<Tag> tags = new ArrayList<>();
	static int power = 30, scanTime, ant = 1, antH, checkAnt, maxFre = 0x31, minFre = 0x80;
	static int writePower, tagLength, buzzer, readMode;
	static int[] ports;
	/** Settings written with bit 7 set and read back with 0x00: 0x6E, 0x78, 0x7B, 0x7F, 0x90. */
	static final int[] flagged = new int[256];
	static int[] realTime = new int[5];
	static Select realTimeFilter;
	static int realTimeTidAdr, realTimeTidLen;

	public static void main(String[] args) throws IOException {
		module = Integer.parseInt(args[0]);
		ports = new int[has(module, 39, 101, 57, 87, 119) ? 16 : has(module, 38, 104, 56, 86, 118) ? 8 : 4];
		Arrays.fill(ports, power);
		for (int i = 1; i < args.length; i++) {
			tags.add(new Tag(hex(args[i]), i));
		}
		ServerSocket commands = listen(8090), gpio = listen(8091);
		System.out.println("ReaderStandIn: module " + module + ", " + tags.size()
				+ " tags, listening on 127.0.0.1:8090 and 127.0.0.1:8091");
		new Thread(() -> accept(gpio, true)).start();
		accept(commands, false);
	}

	static ServerSocket listen(int port) throws IOException {
		return new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	static void accept(ServerSocket server, boolean gpio) {
		try {
			for (;;) {
				Socket s = server.accept();
				new Thread(() -> {
					if (gpio) {
						gpio(s);
					} else {
						new Connection(s).run();
					}
				}).start();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** GPO frames FF 03 B2 id level time 00 00 in; GPI frames (byte 3 id, byte 4 level) out. */
	static void gpio(Socket s) {
		try {
			OutputStream out = s.getOutputStream();
			DataInputStream in = new DataInputStream(s.getInputStream());
			new Thread(() -> {
				try {
					for (;;) {
						Thread.sleep(1000);
						gpi(out, 0, 0);
					}
				} catch (Exception e) {
				}
			}).start();
			byte[] f = new byte[8];
			for (;;) {
				in.readFully(f);
				if ((f[2] & 0xff) == 0xB2) {
					gpi(out, f[3] & 0xff, f[4] & 0xff);
				}
			}
		} catch (IOException e) {
			close(s);
		}
	}

	static void gpi(OutputStream out, int id, int level) throws IOException {
		synchronized (out) {
			out.write(new byte[] { (byte) 0xFF, 0x03, (byte) 0xB3, (byte) id, (byte) level, 0, 0 });
			out.flush();
		}
	}

	static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	/** One command connection: replies, inventories and the pushes of read mode 1. */
	static class Connection {
		final Socket socket;
		OutputStream out;
		boolean running, stop;

		Connection(Socket socket) {
			this.socket = socket;
		}

		void run() {
			try {
				out = socket.getOutputStream();
				DataInputStream in = new DataInputStream(socket.getInputStream());
				new Thread(this::push).start();
				for (;;) {
					int len = in.readUnsignedByte();
					byte[] f = new byte[len + 1];
					f[0] = (byte) len;
					in.readFully(f, 1, len);
					if (len >= 4 && crc(f, f.length) == 0) {
						synchronized (tags) {
							command(f[2] & 0xff, Arrays.copyOfRange(f, 3, f.length - 2));
						}
					}
				}
			} catch (IOException e) {
				close(socket);
			}
		}

		void send(int cmd, int status, byte[] data) throws IOException {
			byte[] f = new byte[data.length + 6];
			f[0] = (byte) (data.length + 5);
			f[2] = (byte) cmd;
			f[3] = (byte) status;
			System.arraycopy(data, 0, f, 4, data.length);
			int c = crc(f, f.length - 2);
			f[f.length - 2] = (byte) c;
			f[f.length - 1] = (byte) (c >> 8);
			synchronized (out) {
				out.write(f);
				out.flush();
			}
		}

		void push() {
			try {
				while (!socket.isClosed()) {
					Thread.sleep(200);
					List<byte[]> reports = new ArrayList<>();
					synchronized (tags) {
						for (Tag t : tags) {
							byte[] r = record(t, firstAnt(), module != 16, realTimeTidAdr, realTimeTidLen);
							if (readMode == 1 && (realTimeFilter == null || realTimeFilter.matches(t)) && r != null) {
								reports.add(r);
							}
						}
					}
					for (byte[] r : reports) {
						send(0xEE, 0x00, r);
					}
				}
			} catch (Exception e) {
			}
		}

		/** Sends each tag's frames spread over time (100 ms units), then the closing frame. */
		void inventory(int cmd, List<byte[][]> frames, int time, byte[] closing) {
			synchronized (this) {
				running = true;
				stop = false;
			}
			new Thread(() -> {
				try {
					long start = System.currentTimeMillis(), span = time * 100L;
					boolean stopped = false;
					for (int i = 0; i < frames.size() && !stopped; i++) {
						stopped = pause(start + span * i / frames.size());
						for (int k = 0; k < frames.get(i).length && !stopped; k++) {
							send(cmd, 0x03, frames.get(i)[k]);
						}
					}
					stopped = stopped || pause(start + span);
					synchronized (this) {
						running = false;
					}
					send(cmd, stopped ? 0x02 : 0x01, closing);
				} catch (IOException | InterruptedException e) {
				}
			}).start();
		}

		synchronized boolean pause(long until) throws InterruptedException {
			for (long left; !stop && (left = until - System.currentTimeMillis()) > 0;) {
				wait(left);
			}
			return stop;
		}

		void command(int cmd, byte[] p) throws IOException {
			switch (cmd) {
			case 0x21:
				send(cmd, 0, cat(1, 0, module, 0, maxFre, minFre, power, scanTime, ant, 0, antH, checkAnt));
				return;
			case 0x22:
				maxFre = p[0] & 0xff;
				minFre = p[1] & 0xff;
				break;
			case 0x25:
				scanTime = p[0] & 0xff;
				break;
			case 0x2F:
				power = p[0] & 0xff;
				for (int i = 0; i < ports.length; i++) {
					ports[i] = p[p.length == 1 ? 0 : i] & 0xff;
				}
				break;
			case 0x3F:
				ant = p[p.length - 1] & 0xff;
				antH = p.length == 3 ? p[1] & 0xff : 0;
				break;
			case 0x40:
				buzzer = p[0];
				break;
			case 0x4C:
				send(cmd, 0, cat(SERIAL >>> 24, SERIAL >> 16, SERIAL >> 8, SERIAL));
				return;
			case 0x66:
				checkAnt = p[0] & 0xff;
				break;
			case 0x6E: case 0x78: case 0x7B: case 0x7F: case 0x90:
				if ((p[0] & 0x80) == 0) {
					send(cmd, 0, cat(flagged[cmd]));
					return;
				}
				flagged[cmd] = p[0] & 0x7f;
				break;
			case 0x70:
				tagLength = p[0] & 0xff;
				break;
			case 0x71:
				send(cmd, 0, cat(tagLength));
				return;
			case 0x74:
				send(cmd, 0, cat(tags.size() >> 8, tags.size()));
				return;
			case 0x75: {
				realTimeFilter = Select.at(p, 5, 0, 2);
				int o = realTimeFilter == null ? 5 : realTimeFilter.end;
				realTime = new int[] { p[0] & 0xff, p[1] & 0xff, p[2] & 0xff, p[3] & 0xff, p[4] & 0xff };
				realTimeTidAdr = p.length > o ? p[o] & 0xff : 0;
				realTimeTidLen = p.length > o ? p[o + 1] & 0xff : 0;
				break;
			}
			case 0x76:
				readMode = p[0] & 0xff;
				break;
			case 0x77: {
				Select f = realTimeFilter == null ? new Select(1, 0, new byte[0], 0) : realTimeFilter;
				send(cmd, 0, cat(readMode, realTime, f.bank, f.adr >> 8, f.adr, f.mask.length,
						Arrays.copyOf(f.mask, 32), realTimeTidAdr, realTimeTidLen));
				return;
			}
			case 0x79:
				writePower = p[0] & 0xff;
				break;
			case 0x7A:
				send(cmd, 0, cat(writePower));
				return;
			case 0x94: // module 16 has one power for all ports
				send(cmd, 0, module == 16 ? cat(power) : cat(ports));
				return;
			case 0x93:
				synchronized (this) {
					stop = running;
					notifyAll();
				}
				return;
			case 0x01:
				inventory(p);
				return;
			case 0x19:
				inventoryRead(p);
				return;
			case 0x0F: {
				Tag t = tags.isEmpty() ? null : tags.get(0);
				send(cmd, 0x01, t == null ? cat(antByte(firstAnt()), 0) : record(t, firstAnt(), true, 0, 0));
				return;
			}
			case 0x02: case 0x03: case 0x04: case 0x05: case 0x06: case 0x07:
				tagCommand(cmd, p);
				return;
			default:
				return;
			}
			send(cmd, 0, new byte[0]);
		}

		/** 0x01: [q][session], then an optional Select, TID [adr][len] and target [target][ant][time]. */
		void inventory(byte[] p) {
			Select filter = Select.at(p, 2, 0, 2, 3, 5);
			int o = filter == null ? 2 : filter.end, rest = p.length - o;
			int tidAdr = rest == 2 || rest == 5 ? p[o] & 0xff : 0;
			int tidLen = rest == 2 || rest == 5 ? p[o + 1] & 0xff : 0;
			o += rest == 2 || rest == 5 ? 2 : 0;
			int antenna = rest >= 3 ? p[o + 1] & 0x7f : firstAnt();
			List<byte[][]> frames = new ArrayList<>();
			for (Tag t : tags) {
				byte[] r = record(t, antenna, true, tidAdr, tidLen);
				if ((filter == null || filter.matches(t)) && r != null) {
					frames.add(new byte[][] { r });
				}
			}
			inventory(0x01, frames, rest >= 3 ? p[o + 2] & 0xff : scanTime, cat(antByte(antenna), 0));
		}

		/** 0x19: [q][session], an optional Select, [bank][adr u16][len][password u32], optional target. */
		void inventoryRead(byte[] p) {
			Select filter = Select.at(p, 2, 8, 11);
			int o = filter == null ? 2 : filter.end;
			int bank = p[o] & 0xff, adr = u16(p, o + 1), len = p[o + 3] & 0xff, password = u32(p, o + 4);
			boolean target = p.length - o == 11;
			int antenna = target ? p[o + 9] & 0x7f : firstAnt();
			List<byte[][]> frames = new ArrayList<>();
			for (Tag t : tags) {
				byte[] data = t.access() == 0 || t.access() == password ? t.read(bank, adr, len) : null;
				if ((filter == null || filter.matches(t)) && data != null) {
					byte[] epc = t.epc();
					frames.add(new byte[][] { cat(antByte(antenna), 1, 0x00, epc.length, epc, t.rssi),
							cat(antByte(antenna), 1, 0x80, data.length, data, t.rssi) });
				}
			}
			inventory(0x19, frames, target ? p[o + 10] & 0xff : scanTime, cat(antByte(antenna), 0));
		}

		/** 0x02-0x07 on the tag named by EPC ([words][EPC]) or by a trailing Select ([FF]...). */
		void tagCommand(int cmd, byte[] p) throws IOException {
			Cursor c = new Cursor(p);
			int words = cmd == 0x03 || cmd == 0x04 ? c.u8() : 0;
			int epcWords = cmd == 0x04 ? 0 : c.u8();
			byte[] epc = epcWords == 0xff ? null : c.bytes(epcWords * 2);
			int bank = 1, ptr = 2, len = 0, action = 0, password;
			byte[] data = null;
			if (cmd == 0x04) {
				password = c.u32();
				data = c.bytes(words * 2);
			} else if (cmd == 0x05) {
				password = c.u32();
			} else if (cmd == 0x06) {
				bank = c.u8();
				action = c.u8();
				password = c.u32();
			} else {
				bank = c.u8();
				ptr = c.u8();
				if (cmd == 0x03) {
					data = c.bytes(words * 2);
				} else {
					len = c.u8();
				}
				password = c.u32();
			}
			Select filter = epc == null ? Select.at(p, c.o, 0) : null;
			Tag tag = null;
			for (Tag t : tags) {
				if (tag == null && (cmd == 0x04 || (epc != null ? Arrays.equals(t.epc(), epc)
						: filter != null && filter.matches(t)))) {
					tag = t;
				}
			}
			int status = 0;
			byte[] reply = new byte[0];
			if (tag == null) {
				status = 0xFB;
			} else if (cmd == 0x05) {
				status = tag.password(0) != 0 && tag.password(0) == password ? 0 : 0x09;
				if (status == 0) {
					tags.remove(tag);
				}
			} else if (tag.access() != 0 && tag.access() != password) {
				status = 0x05;
			} else if (cmd == 0x06 && bank > 4) {
				status = 0xFF;
			} else if (cmd == 0x06) {
				tag.locks[bank] = action;
			} else if (cmd == 0x02) {
				reply = tag.read(bank, ptr, len);
				status = reply == null ? 0xFC : 0;
			} else {
				status = tag.write(bank, ptr, data != null ? data : new byte[len * 2]);
				if (cmd == 0x04 && status == 0) {
					tag.banks[1][2] = (byte) (words << 3);
					tag.storeCrc();
				}
			}
			send(cmd, status, reply == null ? new byte[0] : reply);
		}
	}

	/** A tag report: [ant]([count])[len][EPC or TID words][rssi]; null when the TID read fails. */
	static byte[] record(Tag t, int antenna, boolean count, int tidAdr, int tidLen) {
		byte[] id = tidLen > 0 ? t.read(2, tidAdr, tidLen) : t.epc();
		return id == null ? null : cat(antByte(antenna), count ? new int[] { 1 } : new int[0], id.length, id, t.rssi);
	}

	/** The antenna byte: a 0-based index on 16-port modules, a one-hot mask elsewhere. */
	static int antByte(int index) {
		return has(module, 39, 101, 57, 87, 119) ? index : 1 << index;
	}

	static int firstAnt() {
		int mask = ant | antH << 8;
		return mask == 0 ? 0 : Integer.numberOfTrailingZeros(mask);
	}

	static boolean has(int value, int... list) {
		for (int v : list) {
			if (v == value) {
				return true;
			}
		}
		return false;
	}

	static class Tag {
		final byte[][] banks = new byte[4][];
		final int[] locks = new int[5];
		final int rssi;

		Tag(byte[] epc, int n) {
			banks[0] = new byte[8];
			banks[1] = new byte[4 + Math.max(epc.length, 32)];
			banks[2] = cat(0xE2, 0x80, 0x11, 0x05, 0x20, 0x00, 0, 0, 0, 0, n >> 8, n);
			banks[3] = new byte[32];
			rssi = 200 - n;
			System.arraycopy(epc, 0, banks[1], 4, epc.length);
			banks[1][2] = (byte) (epc.length / 2 << 3);
			storeCrc();
		}

		byte[] epc() {
			int words = Math.min((banks[1][2] & 0xff) >> 3, (banks[1].length - 4) / 2);
			return Arrays.copyOfRange(banks[1], 4, 4 + words * 2);
		}

		/** The EPC bank's first word: CRC-16 (0x1021, preset 0xFFFF, inverted) of PC and EPC. */
		void storeCrc() {
			int c = 0xFFFF;
			for (int i = 2; i < 4 + epc().length; i++) {
				c ^= (banks[1][i] & 0xff) << 8;
				for (int k = 0; k < 8; k++) {
					c = (c & 0x8000) != 0 ? (c << 1 ^ 0x1021) & 0xFFFF : c << 1 & 0xFFFF;
				}
			}
			banks[1][0] = (byte) (~c >> 8);
			banks[1][1] = (byte) ~c;
		}

		int password(int word) {
			return u32(banks[0], word * 2);
		}

		int access() {
			return password(2);
		}

		byte[] read(int bank, int word, int words) {
			return bank > 3 || (word + words) * 2 > banks[bank].length ? null
					: Arrays.copyOfRange(banks[bank], word * 2, (word + words) * 2);
		}

		/** Status 0, 0x10 when a word is in a locked part, 0xFC past the bank's end. */
		int write(int bank, int word, byte[] data) {
			if (bank > 3 || word * 2 + data.length > banks[bank].length) {
				return 0xFC;
			}
			for (int w = word; w < word + data.length / 2; w++) {
				if (locks[bank == 0 ? w / 2 : bank + 1] != 0) {
					return 0x10;
				}
			}
			System.arraycopy(data, 0, banks[bank], word * 2, data.length);
			if (bank == 1) {
				storeCrc();
			}
			return 0;
		}
	}

	/** A Select: bank, bit address and mask bytes, compared bit by bit from that address. */
	static class Select {
		final int bank, adr, end;
		final byte[] mask;

		Select(int bank, int adr, byte[] mask, int end) {
			this.bank = bank;
			this.adr = adr;
			this.mask = mask;
			this.end = end;
		}

		/**
		 * The Select at o, [bank][adr u16][len][len bytes], when the bytes after it leave one of
		 * the sizes given; null otherwise (no Select sent).
		 */
		static Select at(byte[] p, int o, int... rests) {
			if (p.length < o + 4) {
				return null;
			}
			int bank = p[o] & 0xff, len = p[o + 3] & 0xff, end = o + 4 + len;
			for (int rest : rests) {
				if (bank >= 1 && bank <= 3 && end + rest == p.length) {
					return new Select(bank, u16(p, o + 1), Arrays.copyOfRange(p, end - len, end), end);
				}
			}
			return null;
		}

		boolean matches(Tag t) {
			byte[] b = t.banks[bank];
			for (int i = 0; i < mask.length * 8; i++) {
				int bit = adr + i;
				if (bit / 8 >= b.length || ((b[bit / 8] >> (7 - bit % 8) ^ mask[i / 8] >> (7 - i % 8)) & 1) != 0) {
					return false;
				}
			}
			return true;
		}
	}

	static class Cursor {
		final byte[] p;
		int o;

		Cursor(byte[] p) {
			this.p = p;
		}

		int u8() {
			return p[o++] & 0xff;
		}

		int u32() {
			o += 4;
			return ReaderStandIn.u32(p, o - 4);
		}

		byte[] bytes(int n) {
			o += n;
			return Arrays.copyOfRange(p, o - n, o);
		}
	}

	/** The reader's frame CRC: reflected CRC-16, polynomial 0x8408, preset 0xFFFF. */
	static int crc(byte[] b, int n) {
		int c = 0xFFFF;
		for (int i = 0; i < n; i++) {
			c ^= b[i] & 0xff;
			for (int k = 0; k < 8; k++) {
				c = (c & 1) != 0 ? c >> 1 ^ 0x8408 : c >> 1;
			}
		}
		return c;
	}

	static int u16(byte[] b, int o) {
		return (b[o] & 0xff) << 8 | b[o + 1] & 0xff;
	}

	static int u32(byte[] b, int o) {
		return u16(b, o) << 16 | u16(b, o + 2);
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	/** Concatenates bytes (ints, low 8 bits), int arrays and byte arrays. */
	static byte[] cat(Object... parts) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (Object part : parts) {
			if (part instanceof byte[]) {
				b.write((byte[]) part, 0, ((byte[]) part).length);
			} else if (part instanceof int[]) {
				for (int v : (int[]) part) {
					b.write(v);
				}
			} else {
				b.write((Integer) part);
			}
		}
		return b.toByteArray();
	}
}
