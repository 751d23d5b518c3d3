package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;

/**
 * Stand-in for the DC scale of fjscaledc. It answers ENQ (05) with ACK (06), the data request
 * (11) with the weight record 02 S1 d1..d5 BCC 03 (BCC = XOR of S1 and the digits; S1 bits 0x09
 * mean kilograms) from the weight and unit a test sets, and the zero command 02 5A 5A 03 by
 * zeroing the weight and answering 02 '0' 03. A scale that is not on answers nothing.
 */
public class DcScale implements Closeable
{
	/** The path the service opens as its PortName. */
	public final String portName;
	public volatile int weight;
	public volatile boolean kilograms;
	public volatile boolean on = true;

	private final PtyPair pair;

	public DcScale(String portName) throws IOException
	{
		pair = new PtyPair(portName);
		this.portName = portName;
		Thread reader = new Thread(this::answer, "DC scale stand-in");
		reader.setDaemon(true);
		reader.start();
	}

	private void answer()
	{
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		try {
			for(int b; (b = pair.in.read()) != -1; ) {
				if(frame.size() > 0 || b == 0x02) {
					frame.write(b);
					if(b == 0x03 && frame.size() > 1) {
						if(on && "ZZ".equals(frame.toString("ISO-8859-1").substring(1, frame.size() - 1))) {
							weight = 0;
							pair.write(PtyPair.bytes(0x02, '0', 0x03));
						}
						frame.reset();
					}
				} else if(on && b == 0x05) {
					pair.write(PtyPair.bytes(0x06));
				} else if(on && b == 0x11) {
					byte[] record = ("\u0002 " + String.format("%05d", weight) + "\u0000\u0003").getBytes("ISO-8859-1");
					record[1] = (byte)(kilograms ? 0x09 : 0x00);
					for(int i = 1; i < 7; i++)
						record[7] ^= record[i];
					pair.write(record);
				}
			}
		} catch(IOException e) {
			// the pair was closed
		}
	}

	public void close() throws IOException
	{
		pair.close();
	}
}
