package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the serial keyboard controller of the K92 family (fj92kbdhandler: POS keyboard,
 * keylock, tone, MSR and the cash drawer beeps with kbdtype=2) on a pseudo-terminal pair.
 * Frames both ways are 02 LEN ID SEQ CMD/STATUS DATA... BCC, LEN the whole frame's length and
 * BCC the byte that makes all the frame's bytes add up to 0 mod 256.
 * It answers the firmware version request (ID 00, command 07) with its version string and
 * nothing else; it records every frame it receives with a good BCC, in order; a test presses a
 * key with press() or sends any ID's frame with send().
 */
public class K92Controller implements Closeable
{
	public final PtyPair pair;
	private final String version;
	private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
	private int seq = 0;

	/** version: the reply's data, "xx:MAJ.MID.MIN", e.g. "92:1.2.3". */
	public K92Controller(String portName, String version) throws IOException
	{
		this.pair = new PtyPair(portName);
		this.version = version;
		Thread reader = new Thread(new Runnable() {
			public void run() { readFrames(); }
		}, "K92Controller " + portName);
		reader.setDaemon(true);
		reader.start();
	}

	private void readFrames()
	{
		InputStream in = pair.in;
		try {
			for(;;) {
				int b = in.read();
				if(b < 0)
					return;
				if(b != 0x02)
					continue;
				int len = in.read();
				if(len < 6)
					continue;
				byte[] frame = new byte[len];
				frame[0] = 0x02;
				frame[1] = (byte)len;
				for(int got = 2; got < len; ) {
					int n = in.read(frame, got, len - got);
					if(n < 0)
						return;
					got += n;
				}
				int sum = 0;
				for(byte x : frame)
					sum += x;
				if((sum & 0xFF) != 0)
					continue;
				received.add(frame);
				if(frame[2] == 0x00 && frame[4] == 0x07)
					send(0x00, 0x00, version.getBytes("US-ASCII"));
			}
		}
		catch(IOException e) {
			// the pair was closed
		}
	}

	/** The next frame received (in order), or null after timeoutMs. */
	public byte[] next(long timeoutMs) throws InterruptedException
	{
		return received.poll(timeoutMs, TimeUnit.MILLISECONDS);
	}

	/** Skips received frames up to the next one with this ID and command byte; null after timeoutMs. */
	public byte[] await(int id, int cmd, long timeoutMs) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMs;
		for(;;) {
			byte[] f = next(Math.max(1, end - System.currentTimeMillis()));
			if(f == null || (f[2] == (byte)id && f[4] == (byte)cmd))
				return f;
		}
	}

	/** ID, command and data of a frame in hex ("01 01 01"), without STX, LEN, SEQ and BCC; "none" for null. */
	public static String body(byte[] f)
	{
		if(f == null)
			return "none";
		StringBuilder s = new StringBuilder(String.format("%02x", f[2] & 0xFF));
		for(int i = 4; i < f.length - 1; i++)
			s.append(String.format(" %02x", f[i] & 0xFF));
		return s.toString();
	}

	/** A key pressed: an ID 01 frame with the pair (scanCode, 00). */
	public void press(int scanCode) throws IOException
	{
		send(0x01, 0x00, PtyPair.bytes(scanCode, 0x00));
	}

	/** Sends 02 LEN id SEQ cmd data... BCC to the service, in one write. */
	public synchronized void send(int id, int cmd, byte... data) throws IOException
	{
		byte[] f = new byte[data.length + 6];
		f[0] = 0x02;
		f[1] = (byte)f.length;
		f[2] = (byte)id;
		f[3] = (byte)(++seq);
		f[4] = (byte)cmd;
		System.arraycopy(data, 0, f, 5, data.length);
		int sum = 0;
		for(int i = 0; i < f.length - 1; i++)
			sum += f[i];
		f[f.length - 1] = (byte)-sum;
		pair.write(f);
	}

	public void close() throws IOException
	{
		pair.close();
	}
}
