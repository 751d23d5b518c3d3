package stubs;

import java.io.EOFException;
import java.io.IOException;

/**
 * Stands in for the power supply board behind fjPSUgpiohandler (fjTP3Kpsu). It reads the
 * service's 3-byte commands (ESC type param) and answers 1B 05 01 with its status frame
 * 1B 05 00 00 00 00 S 0D, where S has bit 08 set while the mains power has failed and bit 10 while
 * the supervisor battery is low. It sends the same frame whenever either changes.
 */
public class PsuBoard
{
	private final PtyPair pair;
	private int status;
	/** status requests answered */
	public volatile int requests;

	public PsuBoard(PtyPair pair)
	{
		this.pair = pair;
		Thread reader = new Thread(this::serve, "stand-in PSU " + pair.portName);
		reader.setDaemon(true);
		reader.start();
	}

	private void serve()
	{
		try {
			while(true) {
				int[] c = new int[3];
				for(int i = 0; i < 3; i++)
					if((c[i] = pair.in.read()) < 0)
						throw new EOFException();
				if(c[0] == 0x1B && c[1] == 5 && c[2] == 1) {
					requests++;
					report();
				}
			}
		} catch(IOException e) {
			// the pair was closed
		}
	}

	public void setPowerFailed(boolean failed) throws IOException
	{
		change(0x08, failed);
	}

	public void setBatteryLow(boolean low) throws IOException
	{
		change(0x10, low);
	}

	private synchronized void change(int bit, boolean on) throws IOException
	{
		status = on ? status | bit : status & ~bit;
		report();
	}

	private synchronized void report() throws IOException
	{
		pair.write(PtyPair.bytes(0x1B, 5, 0, 0, 0, 0, status, 0x0D));
	}
}
