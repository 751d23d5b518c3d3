package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the slim scanner of fjslimscan and newls2000. It reads the commands the service
 * writes, one byte each ended by CR (88 enable, 86 disable), and keeps whether it is enabled;
 * scan() sends a label as the scanner does: symbology identifier, label and CR, in one write or
 * in several pieces with a pause between them.
 */
public class SlimScanner implements Closeable
{
	/** The path the service opens as its PortName. */
	public final String portName;
	/** Command bytes received, in order. */
	public final List<Integer> commands = new CopyOnWriteArrayList<Integer>();
	public volatile boolean enabled;

	private final PtyPair pair;

	public SlimScanner(String portName) throws IOException
	{
		pair = new PtyPair(portName);
		this.portName = portName;
		Thread reader = new Thread(this::readCommands, "slim scanner stand-in");
		reader.setDaemon(true);
		reader.start();
	}

	private void readCommands()
	{
		try {
			for(int b, last = -1; (b = pair.in.read()) != -1; last = b) {
				if(b != '\r' || last == -1)
					continue;
				commands.add(last);
				if(last == 0x88 || last == 0x86)
					enabled = last == 0x88;
			}
		} catch(IOException e) {
			// the pair was closed
		}
	}

	/** Sends the pieces 400 ms apart (the service polls its port every 300 ms), then CR. */
	public void scan(String... pieces) throws IOException, InterruptedException
	{
		for(int i = 0; i < pieces.length; i++) {
			if(i > 0)
				Thread.sleep(400);
			pair.write((pieces[i] + (i == pieces.length - 1 ? "\r" : "")).getBytes("ISO-8859-1"));
		}
	}

	public void close() throws IOException
	{
		pair.close();
	}
}
