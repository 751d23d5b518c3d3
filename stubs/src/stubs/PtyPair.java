package stubs;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/**
 * Stand-in plumbing, not a device: a pseudo-terminal pair made with socat (Debian package socat).
 * One end is linked at the path that a service opens as its PortName (for the keyboard device,
 * /dev/fjkbd); the device stand-in reads and writes the other end through {@link #in} and
 * {@link #write}. Both ends are raw. close() ends socat, which removes both links.
 */
public class PtyPair implements Closeable
{
	/** The path the service opens. */
	public final String portName;
	/** The stand-in's end. */
	public final String deviceEnd;
	/** Bytes the service wrote; a read blocks until some come, and ends when the pair is closed. */
	public final InputStream in;

	private final Process socat;
	private final FileOutputStream out;

	public PtyPair(String portName) throws IOException
	{
		this.portName = portName;
		this.deviceEnd = File.createTempFile("stub-", ".pty").getPath();
		new File(deviceEnd).delete();
		new File(portName).delete();
		socat = new ProcessBuilder("socat", "pty,link=" + portName + ",raw,echo=0",
				"pty,link=" + deviceEnd + ",raw,echo=0").redirectErrorStream(true).start();
		for(int i = 0; !(new File(portName).exists() && new File(deviceEnd).exists()); i++) {
			if(i == 100 || !socat.isAlive()) {
				socat.destroy();
				throw new IOException("socat did not make the pair " + portName + " / " + deviceEnd);
			}
			try { Thread.sleep(50); } catch(InterruptedException e) { throw new IOException(e); }
		}
		in = new FileInputStream(deviceEnd);
		out = new FileOutputStream(deviceEnd);
	}

	/** Sends bytes to the service, in one write. */
	public synchronized void write(byte... data) throws IOException
	{
		out.write(data);
		out.flush();
	}

	/** The line settings of a port, word by word as `stty -a` lists them (speed, cstopb, parodd...). */
	public static List<String> settings(String portName) throws IOException
	{
		Process stty = new ProcessBuilder("stty", "-F", portName, "-a").start();
		return Arrays.asList(new Scanner(stty.getInputStream()).useDelimiter("\\A").next().split("[\\s;]+"));
	}

	/** Bytes from ints, for writing protocol bytes as 0x.. literals. */
	public static byte[] bytes(int... values)
	{
		byte[] b = new byte[values.length];
		for(int i = 0; i < values.length; i++)
			b[i] = (byte)values[i];
		return b;
	}

	public void close() throws IOException
	{
		socat.destroy();
		try { socat.waitFor(); } catch(InterruptedException e) { Thread.currentThread().interrupt(); }
		in.close();
		out.close();
	}
}
