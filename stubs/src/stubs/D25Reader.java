package stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the D25 keyboard's card reader, as fjD25kbdhandler reaches it: on a PtyPair linked
 * at the service's PortName, frames STX|LEN|ID|SQ|CMD or STATUS|DATA...|check, LEN the whole frame,
 * check = minus the sum of the bytes before it (a frame with a bad check is dropped).
 * Host to reader: ID 00 CMD 07 mode query, answered 02 09 00 SQ 00 mode minor major check; ID 03
 * CMD 01 P1 1/0 reader on/off; ID 00 CMD 0A, 0B, 0D statistics, answered from the fields below
 * (0A: serial 6, manufacture date 10, firmware 4, hours powered LE 4; 0B: model 12; 0D: head type,
 * total reads LE 4, good reads LE 4, failed reads LE 4). No other frame is answered.
 * Reader to host, while on: a swipe is one frame per track, ID 30, data length, then track number,
 * status 0 and length, and the track's raw coded characters with sentinels and LRC; a track that
 * failed is track number and status 1 only.
 */
public class D25Reader implements Closeable
{
	public final PtyPair pair;
	/** Frames received, whole. */
	public final List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());
	public volatile boolean on;
	public int mode = 1, major = 2, minor = 5, hoursPowered = 1234, totalReads, failedReads;
	public String serial = "D25001", manufactured = "2012-06-30", firmware = "0205", model = "D25-MSR-ISO3";

	public D25Reader(String portName) throws IOException
	{
		pair = new PtyPair(portName);
		Thread t = new Thread(this::serve, "D25Reader");
		t.setDaemon(true);
		t.start();
	}

	private void serve()
	{
		try {
			DataInputStream in = new DataInputStream(pair.in);
			for(int b; (b = in.read()) >= 0; ) {
				int len;
				if(b != 0x02 || (len = in.read()) < 6)
					continue;
				byte[] f = new byte[len];
				f[0] = 0x02;
				f[1] = (byte)len;
				in.readFully(f, 2, len - 2);
				if(check(f, len) != 0)
					continue;
				frames.add(f);
				answer(f);
			}
		} catch(IOException e) {
			// the pair was closed
		}
	}

	private synchronized void answer(byte[] f) throws IOException
	{
		int id = f[2], cmd = f[4];
		if(id == 0x03 && cmd == 0x01)
			on = f[5] == 1;
		else if(id == 0x00 && cmd == 0x07)
			send(0x00, f[3], 0x00, new byte[] { (byte)mode, (byte)minor, (byte)major });
		else if(id == 0x00 && cmd == 0x0A)
			send(0x00, f[3], 0x00, join((serial + manufactured + firmware).getBytes(), le(hoursPowered)));
		else if(id == 0x00 && cmd == 0x0B)
			send(0x00, f[3], 0x00, model.getBytes());
		else if(id == 0x00 && cmd == 0x0D)
			send(0x00, f[3], 0x00, join(new byte[] { 0x04 }, le(totalReads), le(totalReads - failedReads), le(failedReads)));
	}

	/** Swipes a card whose tracks hold these characters (no sentinels); null: the track fails. */
	public synchronized void swipe(String... tracks) throws IOException
	{
		if(!on)
			return;
		totalReads++;
		for(int i = 0; i < tracks.length; i++) {
			if(tracks[i] == null) {
				send(0x30, 0, 2, new byte[] { (byte)(i + 1), 0x01 });
				continue;
			}
			byte[] raw = raw(i + 1, sentinels(i + 1, tracks[i]));
			send(0x30, 0, raw.length + 3, join(new byte[] { (byte)(i + 1), 0x00, (byte)raw.length }, raw));
		}
		for(String t : tracks)
			if(t == null) {
				failedReads++;
				break;
			}
	}

	/** The track's characters between its start and end sentinels. */
	public static String sentinels(int track, String chars)
	{
		return (track == 1 ? "%" : ";") + chars + "?";
	}

	/** Raw coding: track 1 chars - 0x20 in 6 bits, tracks 2/3 chars - 0x30 in 4 bits, each with an
	 *  odd parity bit above; then the LRC (XOR of the data bits) coded the same way. */
	public static byte[] raw(int track, String chars)
	{
		int base = track == 1 ? 0x20 : 0x30, bits = track == 1 ? 6 : 4, lrc = 0;
		byte[] raw = new byte[chars.length() + 1];
		for(int i = 0; i <= chars.length(); i++) {
			int c = i < chars.length() ? (chars.charAt(i) - base) & ((1 << bits) - 1) : lrc;
			lrc ^= c;
			raw[i] = (byte)(Integer.bitCount(c) % 2 == 0 ? c | (1 << bits) : c);
		}
		return raw;
	}

	private void send(int id, int seq, int status, byte[] data) throws IOException
	{
		byte[] f = join(new byte[] { 0x02, (byte)(data.length + 6), (byte)id, (byte)seq, (byte)status }, data, new byte[1]);
		f[f.length - 1] = (byte)-check(f, f.length - 1);
		pair.write(f);
	}

	private static int check(byte[] f, int n)
	{
		int sum = 0;
		for(int i = 0; i < n; i++)
			sum += f[i];
		return (byte)sum;
	}

	private static byte[] le(int v)
	{
		return new byte[] { (byte)v, (byte)(v >> 8), (byte)(v >> 16), (byte)(v >> 24) };
	}

	private static byte[] join(byte[]... parts)
	{
		int n = 0;
		for(byte[] p : parts)
			n += p.length;
		byte[] all = new byte[n];
		n = 0;
		for(byte[] p : parts) {
			System.arraycopy(p, 0, all, n, p.length);
			n += p.length;
		}
		return all;
	}

	public void close() throws IOException
	{
		pair.close();
	}
}
