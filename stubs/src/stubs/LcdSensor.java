package stubs;

import java.io.IOException;

/**
 * Stands in for the motion sensor on the LCD1 or LCD2 board (fjmotionsensor, Model LCD1 or LCD2,
 * through fjMS1handler or fjMS2handler). It answers "ST" (53 54) with "D1" (44 31) while it sees
 * motion or "D0" while it does not, and sends the same frame whenever that changes. Frames are
 * kept 60 ms apart, since the handlers take one frame per read.
 */
public class LcdSensor
{
	private final PtyPair pair;
	private boolean motion;

	public LcdSensor(PtyPair pair)
	{
		this.pair = pair;
		Thread reader = new Thread(this::serve, "stand-in sensor " + pair.portName);
		reader.setDaemon(true);
		reader.start();
	}

	private void serve()
	{
		try {
			for(int last = 0, c; (c = pair.in.read()) >= 0; last = c)
				if(last == 'S' && c == 'T')
					report();
		} catch(IOException e) {
			// the pair was closed
		}
	}

	/** Whether the sensor sees motion now; with report, the sensor sends the change. */
	public synchronized void setMotion(boolean seen, boolean report) throws IOException
	{
		motion = seen;
		if(report)
			report();
	}

	private synchronized void report() throws IOException
	{
		pair.write((byte)'D', (byte)(motion ? '1' : '0'));
		try { Thread.sleep(60); } catch(InterruptedException e) { Thread.currentThread().interrupt(); }
	}
}
