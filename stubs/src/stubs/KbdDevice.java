package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the POS keyboard controller behind the keyboard device file /dev/fjkbd (KH family
 * in shared/devices.md), reached through nativekbdio by fjnativekbdhandler. It takes the host's
 * 4-byte commands (F3 7F F3 cc) on a PtyPair linked at /dev/fjkbd and records them; it answers
 * the keylock position query (cc = 01) with a keylock packet holding the lock's position; a test
 * presses keys and turns the lock. Device packets: type(1) | count(4, little-endian) | data(count),
 * the scan code or the lock position at data[4].
 */
public class KbdDevice implements Closeable
{
	public static final String PATH = "/dev/fjkbd";

	/** Lock positions as the device reports them. */
	public static final int LOCK = 0x82, NORM = 0x83, SUPR = 0x84, AUX = 0x85;

	/** Last byte of the host commands. */
	public static final int QUERY_LOCK = 0x01, TYPEMATIC_ON = 0x03, TYPEMATIC_OFF = 0x04,
			TONE_600 = 0x22, TONE_1200 = 0x26, TONE_2400 = 0x2A, TONE_OFF = 0x2F;

	private static final int KEY_PACKET = 1, LOCK_PACKET = 2;

	private final PtyPair pair;
	private final List<byte[]> commands = new ArrayList<byte[]>();
	private int taken;
	private int position;

	/** Starts the device with its lock at position (LOCK, NORM, SUPR or AUX). */
	public KbdDevice(int position) throws IOException
	{
		this.position = position;
		pair = new PtyPair(PATH);
		Thread reader = new Thread(new Runnable() {
			public void run() { readCommands(); }
		}, "KbdDevice");
		reader.setDaemon(true);
		reader.start();
	}

	/** The 4-byte command F3 7F F3 code. */
	public static byte[] command(int code)
	{
		return PtyPair.bytes(0xF3, 0x7F, 0xF3, code);
	}

	private void readCommands()
	{
		byte[] cmd = new byte[4];
		int n = 0;
		try {
			for(int b; (b = pair.in.read()) >= 0; ) {
				// a command starts with F3 7F F3: a stray byte is dropped until one does
				cmd[n++] = (byte)b;
				if(n < 4 && (cmd[n - 1] & 0xFF) != (n == 2 ? 0x7F : 0xF3))
					n = 0;
				if(n == 4) {
					n = 0;
					received(cmd.clone());
				}
			}
		} catch(IOException e) {
			// the pair was closed
		}
	}

	private void received(byte[] cmd) throws IOException
	{
		synchronized(this) {
			commands.add(cmd);
			notifyAll();
		}
		if(cmd[3] == QUERY_LOCK)
			send(LOCK_PACKET, position());
	}

	private synchronized int position()
	{
		return position;
	}

	private void send(int type, int value) throws IOException
	{
		pair.write(PtyPair.bytes(type, 5, 0, 0, 0, 0, 0, 0, 0, value));
	}

	/** Every command received so far, in order. */
	public synchronized List<byte[]> commands()
	{
		return new ArrayList<byte[]>(commands);
	}

	/**
	 * The next command not yet returned by this method, waiting up to timeoutMillis for it;
	 * null if none came.
	 */
	public synchronized byte[] nextCommand(long timeoutMillis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		while(taken == commands.size()) {
			long left = end - System.currentTimeMillis();
			if(left <= 0)
				return null;
			wait(left);
		}
		return commands.get(taken++);
	}

	/** Presses a key: sends its scan code in a key packet. */
	public void pressKey(int scanCode) throws IOException
	{
		send(KEY_PACKET, scanCode);
	}

	/** Turns the lock to position and reports it in a keylock packet. */
	public void turnLock(int position) throws IOException
	{
		synchronized(this) {
			this.position = position;
		}
		send(LOCK_PACKET, position);
	}

	public void close() throws IOException
	{
		pair.close();
	}
}
