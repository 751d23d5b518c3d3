package stubs;

import java.io.EOFException;
import java.io.IOException;

/**
 * Stands in for the GPIO board behind fjgpiohandler, which drives the cash drawers of
 * fjTP15cashdrawer. It reads the service's commands, ESC type param (3 bytes, or 4 with the latch
 * time or a 00 for Model 36xx): 1B 01 n fires the solenoid of drawer n (0 or 1), 1B 02 01 asks for
 * the status. It answers a status request with 1B 01 ST 0D and reports each change of a drawer
 * with 1B 02 ST 0D. Bit n of ST is set while drawer n is open, or clear while it is open when the
 * drawers' switches are of the inverted kind (not of the FJ type).
 */
public class GpioBoard
{
	protected final PtyPair pair;
	private final int commandLength;
	/** bit n set: drawer n is open */
	private int open;
	/** bit n set: drawer n stays shut when its solenoid fires */
	public volatile int jammed;
	/** switches of the inverted kind */
	public volatile boolean inverted;

	public GpioBoard(PtyPair pair, int commandLength)
	{
		this.pair = pair;
		this.commandLength = commandLength;
		Thread reader = new Thread(this::serve, "stand-in board " + pair.portName);
		reader.setDaemon(true);
		reader.start();
	}

	private void serve()
	{
		try {
			while(true)
				command();
		} catch(IOException e) {
			// the pair was closed
		}
	}

	/** Reads one command and carries it out. */
	protected void command() throws IOException
	{
		drawerCommand(read(commandLength));
	}

	protected byte[] read(int n) throws IOException
	{
		byte[] b = new byte[n];
		for(int i = 0; i < n; i++) {
			int c = pair.in.read();
			if(c < 0)
				throw new EOFException();
			b[i] = (byte)c;
		}
		return b;
	}

	protected synchronized void drawerCommand(byte[] c) throws IOException
	{
		if(c[0] != 0x1B)
			return;
		if(c[1] == 1 && (c[2] == 0 || c[2] == 1) && (jammed & (1 << c[2])) == 0)
			setOpen(c[2] + 1, true);
		else if(c[1] == 2)
			send(0x1B, 1, status(), 0x0D);
	}

	private int status()
	{
		return inverted ? open ^ 0x03 : open;
	}

	/** Opens or shuts drawer 1 or 2 by hand and reports the change. */
	public synchronized void setOpen(int drawer, boolean isOpen) throws IOException
	{
		open = isOpen ? open | (1 << (drawer - 1)) : open & ~(1 << (drawer - 1));
		send(0x1B, 2, status(), 0x0D);
	}

	public synchronized boolean isOpen(int drawer)
	{
		return (open & (1 << (drawer - 1))) != 0;
	}

	/** Sends one frame and keeps the next one 60 ms off: some handlers take one frame per read. */
	protected synchronized void send(int... frame) throws IOException
	{
		pair.write(PtyPair.bytes(frame));
		try { Thread.sleep(60); } catch(InterruptedException e) { Thread.currentThread().interrupt(); }
	}
}
