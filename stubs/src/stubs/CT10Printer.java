package stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the CT10 printer with cash drawers on its drawer kick port, as fjnativect10handler
 * and fjCT10cashdrawer reach it on a serial port ({@link PtyPair}). Protocol:
 * ../shared/devices.md, "CT10 printer kick port". It takes ESC = n (select), GS a n (automatic
 * status back on for n != 0: the status is sent at once and again whenever the drawer sensor
 * changes), ESC p m t1 t2 (kick pulse on pin m: '0' drawer 1, '1' drawer 2) and DLE ENQ n. The
 * status is 4 bytes, 10 00 00 00 with bit 04 of the first set while the sensor reads open (a
 * drawer is open). Every command is recorded as lowercase hex.
 */
public class CT10Printer implements Closeable
{
	public final String portName;

	private final PtyPair pair;
	private final List<String> commands = new ArrayList<String>();
	private boolean asb;
	private int drawers;
	private boolean jammed;
	private boolean legacySensor;

	public CT10Printer(String portName) throws IOException
	{
		this.portName = portName;
		pair = new PtyPair(portName);
		Thread reader = new Thread(new Runnable() {
			public void run()
			{
				DataInputStream in = new DataInputStream(pair.in);
				try {
					for(;;) {
						int b = in.readUnsignedByte();
						byte[] c;
						if(b == 0x1B) {
							int k = in.readUnsignedByte();
							c = new byte[k == 'p' ? 5 : 3];
							c[1] = (byte)k;
							in.readFully(c, 2, c.length - 2);
						} else if(b == 0x1D || b == 0x10) {
							c = new byte[3];
							in.readFully(c, 1, 2);
						} else
							continue;
						c[0] = (byte)b;
						command(c);
					}
				} catch(IOException e) {
					// the pair was closed
				}
			}
		}, "CT10Printer " + portName);
		reader.setDaemon(true);
		reader.start();
	}

	private synchronized void command(byte[] c) throws IOException
	{
		StringBuilder hex = new StringBuilder();
		for(byte b : c)
			hex.append(String.format("%02x", b));
		commands.add(hex.toString());
		notifyAll();
		if(c[0] == 0x1D && c[1] == 'a') {
			asb = c[2] != 0;
			if(asb)
				sendStatus();
		} else if(c[0] == 0x1B && c[1] == 'p' && !jammed)
			setDrawer((c[2] & 1) + 1, true);
	}

	private void sendStatus() throws IOException
	{
		boolean open = (drawers != 0) != legacySensor;
		pair.write(PtyPair.bytes(0x10 | (open ? 0x04 : 0), 0, 0, 0));
	}

	/** Opens or closes drawer 1 or 2 by hand. */
	public synchronized void setDrawer(int drawer, boolean open) throws IOException
	{
		boolean before = drawers != 0;
		drawers = open ? drawers | 1 << (drawer - 1) : drawers & ~(1 << (drawer - 1));
		if(before != (drawers != 0) && asb)
			sendStatus();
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

	/** A legacy drawer's sensor reads open while the drawer is shut. */
	public synchronized void setLegacySensor(boolean legacy)
	{
		legacySensor = legacy;
	}

	/** Waits up to ms for the count-th receipt of a command (hex, e.g. "1b703032c8"). */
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
