import com.lorratec.Gen2;
import com.lorratec.Gpio_Info;
import com.lorratec.ReaderInfo;
import com.lorratec.ReaderListener;
import com.lorratec.SerialReader;
import com.lorratec.SerialTransportTCP;
import com.lorratec.TagData;

/**
 * Connects to a network reader, prints its info and serial number, runs one inventory and
 * prints each tag. Run: java -cp target/classes example/ReadTags.java tcp://127.0.0.1
 */
public class ReadTags {
	public static void main(String[] args) throws Exception {
		// args[0] serves both as the reader's uri and as the TCP transport's address. Run with no
		// argument, this line throws ArrayIndexOutOfBoundsException.
		SerialReader reader = new SerialReader(args[0], new SerialTransportTCP(args[0]));
		reader.Connect();
		ReaderInfo info = reader.getReaderInfo();
		System.out.println("version " + info.getVersionH() + "." + info.getVersionL() + ", module "
				+ info.Type() + ", power " + info.getPower() + ", region "
				+ info.getCurrentRegionString() + ", serial " + reader.getSerialNO());
		reader.addReadListener(new ReaderListener() {
			public void TagReadData(TagData tag) {
				System.out.println("EPC " + tag.epcString() + " antenna " + tag.getAnt() + " RSSI "
						+ tag.getRssi());
			}

			public void ReaderGPIO(Gpio_Info gpio) {
			}

			public void ReaderException(Exception e) {
				System.out.println("error: " + e.getMessage());
			}
		});
		// Inventry returns only after the reader sends an end status, so every tag has reached the
		// listener before ShutDown closes the link.
		reader.Inventry(new Gen2.InventryValue(4, 0), null);
		reader.ShutDown();
	}
}
