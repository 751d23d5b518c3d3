package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the 9900 scanner-scale (one serial line, reached by fjnative9900handler for
 * fjscanner9900 and fjscale9900). It reads STX ID CMD [data] ETX BCC frames (BCC = XOR of ID..ETX)
 * from the service and answers from its state: scale (ID '1') status '3', weight '4' and zero 'Z'
 * requests from the weight, unit and motion a test sets; scanner (ID '0') enable '1' and disable
 * '2' set whether it reads labels. scan() sends a label as the scanner does.
 */
public class ScannerScale9900 implements Closeable
{
	/** Weight on the platter in 1/1000 of the unit, counted in steps of 10. */
	public volatile int weight;
	public volatile boolean kilograms = true;
	public volatile boolean inMotion;
	public volatile boolean scannerEnabled;
	/** ID and CMD of each well-formed frame received, e.g. "14" for a weight request. */
	public final List<String> received = new CopyOnWriteArrayList<String>();

	/** The path the service opens as its PortName. */
	public final String portName;

	private final PtyPair pair;

	public ScannerScale9900(String portName) throws IOException
	{
		pair = new PtyPair(portName);
		this.portName = portName;
		Thread reader = new Thread(this::readFrames, "9900 stand-in");
		reader.setDaemon(true);
		reader.start();
	}

	private void readFrames()
	{
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		boolean bcc = false;
		try {
			for(int b; (b = pair.in.read()) != -1; ) {
				if(bcc) {
					byte[] f = frame.toByteArray();
					if(f.length >= 4 && (byte)b == xor(f, 1, f.length))
						answer((char)f[1], (char)f[2]);
					frame.reset();
					bcc = false;
				} else if(b == 0x02) {
					frame.reset();
					frame.write(b);
				} else if(frame.size() > 0) {
					frame.write(b);
					bcc = b == 0x03;
				}
			}
		} catch(IOException e) {
			// the pair was closed
		}
	}

	private void answer(char id, char cmd) throws IOException
	{
		received.add("" + id + cmd);
		if(id == '0') {
			if(cmd == '1' || cmd == '2')
				scannerEnabled = cmd == '1';
		} else if(id == '1') {
			if(cmd == '3')
				send('1', '3', kilograms ? "1" : "0", "0", "00", status());
			else if(cmd == '4')
				send('1', '4', status(), String.format("%04d", weight / 10));
			else if(cmd == 'Z') {
				if(!inMotion)
					weight = 0;
				send('1', '1', inMotion ? "1" : "0");
			}
		}
	}

	/** Weight status: '1' in motion, '3' stable at zero, '4' stable weight. */
	private String status()
	{
		return inMotion ? "1" : weight == 0 ? "3" : "4";
	}

	/** The scanner reads a label: symbology identifier followed by the label, e.g. "A012345678905". */
	public void scan(String code) throws IOException
	{
		if(scannerEnabled)
			send('0', '0', code);
	}

	private void send(char id, char cmd, String... data) throws IOException
	{
		StringBuilder s = new StringBuilder().append((char)0x02).append(id).append(cmd);
		for(String d : data)
			s.append(d);
		byte[] f = s.append((char)0x03).append(' ').toString().getBytes("ISO-8859-1");
		f[f.length - 1] = xor(f, 1, f.length - 1);
		pair.write(f);
	}

	private static byte xor(byte[] b, int from, int to)
	{
		byte x = 0;
		for(int i = from; i < to; i++)
			x ^= b[i];
		return x;
	}

	public void close() throws IOException
	{
		pair.close();
	}
}
