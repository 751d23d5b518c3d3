package stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the MCP board (the motherboard controller that fjmcphandler reaches on a serial
 * port for fjcmos, fjpsu and fjcashdrawer), on a {@link PtyPair}. Protocol: ../shared/devices.md,
 * "MCP board". Commands are 1B CMD P; the CMOS commands 1B 0C 02 (read, 10 bytes) and 1B 0C 01
 * (write, L+3 bytes, L little-endian at [5..6]) are longer. The board answers the version request
 * with 1B 00 81 25, keeps a CMOS memory that read, write (LRC checked) and clear (1B 0C 03) act on,
 * sends its status as an ASB frame 1B 01 PIS CD 00 00 when asked (1B 0B 01) and, while ASB mode is
 * on (1B 08 01; 1B 08 02 turns it off), whenever the power status or a drawer sensor changes, and
 * opens drawer n+1 on 1B 09 n. Every command is recorded as lowercase hex of its first three bytes.
 */
public class McpBoard implements Closeable
{
	public final String portName;

	private final PtyPair pair;
	private final byte[] cmos = new byte[30719];
	private final List<String> commands = new ArrayList<String>();
	private boolean asbMode;
	private int pis;
	private int drawers;
	private boolean jammed;
	private boolean legacySensor;

	public McpBoard(String portName) throws IOException
	{
		this.portName = portName;
		pair = new PtyPair(portName);
		Thread reader = new Thread(new Runnable() {
			public void run()
			{
				DataInputStream in = new DataInputStream(pair.in);
				try {
					for(;;) {
						if(in.readUnsignedByte() != 0x1B)
							continue;
						byte[] head = new byte[3];
						head[0] = 0x1B;
						in.readFully(head, 1, 2);
						byte[] frame = head;
						if(head[1] == 0x0C && (head[2] == 1 || head[2] == 2)) {
							frame = Arrays.copyOf(head, 10);
							in.readFully(frame, 3, 7);
							if(head[2] == 1) {
								frame = Arrays.copyOf(frame, Math.max(word(frame, 5) + 3, 10));
								in.readFully(frame, 10, frame.length - 10);
							}
						}
						command(frame);
					}
				} catch(IOException e) {
					// the pair was closed
				}
			}
		}, "McpBoard " + portName);
		reader.setDaemon(true);
		reader.start();
	}

	private static int word(byte[] b, int at)
	{
		return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
	}

	private synchronized void command(byte[] f) throws IOException
	{
		commands.add(String.format("%02x%02x%02x", f[0], f[1], f[2]));
		notifyAll();
		switch(f[1]) {
		case 0x0A:
			pair.write(PtyPair.bytes(0x1B, 0x00, 0x81, 0x25));
			break;
		case 0x08:
			asbMode = f[2] == 1;
			break;
		case 0x0B:
			sendAsb();
			break;
		case 0x09:
			if(!jammed)
				setDrawer(f[2] + 1, true);
			break;
		case 0x0C:
			cmosCommand(f);
			break;
		}
	}

	private void cmosCommand(byte[] f) throws IOException
	{
		if(f[2] == 3) {
			Arrays.fill(cmos, (byte)0);
			pair.write(PtyPair.bytes(0x1B, 0x02, 0x08));
			return;
		}
		int len = word(f, 5), offset = word(f, 7), sum = 0;
		if(f[2] == 2)
			sum = f[3] + f[4] + f[5] + f[9];
		else
			for(int i = 3; i < f.length; i++)
				sum += f[i];
		if((sum & 0xFF) != 0) {
			pair.write(PtyPair.bytes(0x1B, 0x02, 0x04));		// BCC error
			return;
		}
		if(len < 7 || offset + len > cmos.length) {
			pair.write(PtyPair.bytes(0x1B, 0x02, 0x06));		// offset error
			return;
		}
		if(f[2] == 1) {
			System.arraycopy(f, 9, cmos, offset, len - 7);
			pair.write(PtyPair.bytes(0x1B, 0x02, 0x00));
			return;
		}
		byte[] r = Arrays.copyOf(f, len + 3);
		r[1] = 0x02;
		r[2] = 0x01;
		System.arraycopy(cmos, offset, r, 9, len - 7);
		byte lrc = 0;
		for(int i = 3; i < r.length - 1; i++)
			lrc -= r[i];
		r[r.length - 1] = lrc;
		pair.write(r);
	}

	private void sendAsb() throws IOException
	{
		pair.write(PtyPair.bytes(0x1B, 0x01, pis, drawers ^ (legacySensor ? 3 : 0), 0, 0));
	}

	/** Sets the power interrupt status byte (08 power fail, 02 fan, 10 lead battery, ...). */
	public synchronized void setPowerStatus(int status) throws IOException
	{
		boolean changed = status != pis;
		pis = status;
		if(changed && asbMode)
			sendAsb();
	}

	/** Opens or closes drawer 1 or 2 by hand. */
	public synchronized void setDrawer(int drawer, boolean open) throws IOException
	{
		int now = open ? drawers | 1 << (drawer - 1) : drawers & ~(1 << (drawer - 1));
		boolean changed = now != drawers;
		drawers = now;
		if(changed && asbMode)
			sendAsb();
	}

	public synchronized boolean drawerOpen(int drawer)
	{
		return (drawers & 1 << (drawer - 1)) != 0;
	}

	/** A jammed drawer stays shut when kicked. */
	public synchronized void setJammed(boolean jammed)
	{
		this.jammed = jammed;
	}

	/** A legacy drawer's sensor reads set while the drawer is shut. */
	public synchronized void setLegacySensor(boolean legacy)
	{
		legacySensor = legacy;
	}

	public synchronized List<String> commands()
	{
		return new ArrayList<String>(commands);
	}

	/** Waits up to ms for the count-th receipt of a command (hex, e.g. "1b0901"). */
	public synchronized boolean await(String command, int count, long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		while(Collections.frequency(commands, command) < count) {
			long left = end - System.currentTimeMillis();
			if(left <= 0)
				return false;
			wait(left);
		}
		return true;
	}

	public void close() throws IOException
	{
		pair.close();
	}
}
