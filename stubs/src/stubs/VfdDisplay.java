package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stands in for the serial customer display of the line display services fjlinedisplayvf60 (2 rows
 * of 20) and fjlinedisplayvf70g (3 rows of 32), on a {@link PtyPair} linked at the service's
 * PortName. It applies what the service sends to its rows: a row frame ESC [ r ; 1 H followed by
 * the cells of row r, with ESC [ a m setting the attribute ('0' normal, '5' blink, '7' reverse) of
 * the cells after it; ESC R n selects the international table and ESC t t the code table, through
 * which the cells are shown (NUL bytes between commands are padding). A test reads what each row
 * shows and in which attributes; run by itself, it prints each row as it changes:
 *
 *     java -cp target/test-classes stubs.VfdDisplay PORTNAME [ROWS COLUMNS]
 */
public class VfdDisplay implements Closeable, Runnable
{
	private static final int ESC = 0x1B;

	private final PtyPair pair;
	private final InputStream in;
	private final byte[][] cells;
	private final char[][] attributes;
	private int attribute = '0';
	private int codeTable = 0;
	private int internationalTable = 0;
	private int frames = 0, awaited = 0;
	private boolean print = false;
	private int last;

	public VfdDisplay(String portName, int rows, int columns) throws IOException
	{
		cells = new byte[rows][columns];
		attributes = new char[rows][columns];
		for(int r = 0; r < rows; r++) {
			Arrays.fill(cells[r], (byte)' ');
			Arrays.fill(attributes[r], '0');
		}
		pair = new PtyPair(portName);
		in = pair.in;
		Thread reader = new Thread(this, "VfdDisplay " + portName);
		reader.setDaemon(true);
		reader.start();
	}

	/** What row r (0 = top) shows, through the selected code table. */
	public synchronized String row(int r)
	{
		try {
			return new String(cells[r], charset(codeTable));
		} catch(UnsupportedEncodingException e) {
			return new String(cells[r], StandardCharsets.ISO_8859_1);
		}
	}

	/** The attribute of each cell of row r: '0' normal, '5' blink, '7' reverse. */
	public synchronized String attributes(int r)
	{
		return new String(attributes[r]);
	}

	public synchronized int codeTable()
	{
		return codeTable;
	}

	public synchronized int internationalTable()
	{
		return internationalTable;
	}

	/**
	 * Waits (5 s at most) until n more frames (rows or table selections) have been applied since
	 * the last await, and throws IllegalStateException if they do not come.
	 */
	public synchronized void await(int n) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 5000;
		while(frames < awaited + n) {
			long left = end - System.currentTimeMillis();
			if(left <= 0)
				throw new IllegalStateException("display got " + (frames - awaited) + " of " + n + " frames");
			wait(left);
		}
		awaited += n;
	}

	public void close() throws IOException
	{
		pair.close();
	}

	/** Code tables of ESC t (the services' selectCharTable) as Java charsets. */
	private static String charset(int table)
	{
		switch(table) {
			case 2: return "IBM850";
			case 3: return "IBM860";
			case 4: return "IBM863";
			case 5: return "IBM865";
			case 6: return "windows-1252";
			case 7: return "JIS_X0201";
			case 8: return "IBM866";
			case 25: return "IBM00858";
			default: return "IBM437";
		}
	}

	private int next() throws IOException
	{
		int b = in.read();
		if(b == -1)
			throw new IOException("line closed");
		return b;
	}

	/** Reads decimal digits; the byte after them is left in last. */
	private int number() throws IOException
	{
		int n = 0;
		while((last = next()) >= '0' && last <= '9')
			n = n * 10 + last - '0';
		return n;
	}

	public void run()
	{
		try {
			while(true) {
				if(next() != ESC)
					continue;
				int command = next();
				if(command == 'R' || command == 't') {
					int value = next();
					synchronized(this) {
						if(command == 'R')
							internationalTable = value;
						else
							codeTable = value;
						if(print)
							System.out.println("international table " + internationalTable + ", code table " + codeTable);
						frame();
					}
				}
				else if(command == '[')
					readRow();
			}
		} catch(IOException e) {
			// the pair was closed
		}
	}

	/** After ESC [: r ; c H then cells up to the end of the row, with ESC [ a m among them. */
	private void readRow() throws IOException
	{
		int r = number() - 1;
		if(last != ';')
			return;
		int c = number() - 1;
		if(last != 'H' || r < 0 || r >= cells.length || c < 0)
			return;
		byte[] row = cells[r].clone();
		char[] attribute = attributes[r].clone();
		for(; c < row.length; c++) {
			int b = next();
			while(b == ESC && next() == '[') {
				this.attribute = number();
				b = next();
			}
			row[c] = (byte)b;
			attribute[c] = (char)('0' + this.attribute);
		}
		synchronized(this) {
			boolean changed = !Arrays.equals(row, cells[r]) || !Arrays.equals(attribute, attributes[r]);
			cells[r] = row;
			attributes[r] = attribute;
			if(print && changed)
				System.out.println((r + 1) + " |" + row(r) + "| " + attributes(r));
			frame();
		}
	}

	private void frame()
	{
		frames++;
		notifyAll();
	}

	public static void main(String[] args) throws Exception
	{
		if(args.length != 1 && args.length != 3) {
			System.err.println("usage: VfdDisplay PORTNAME [ROWS COLUMNS]   (2 20 for fjlinedisplayvf60, 3 32 for fjlinedisplayvf70g)");
			System.exit(2);
		}
		VfdDisplay display = new VfdDisplay(args[0], args.length == 3 ? Integer.parseInt(args[1]) : 2,
				args.length == 3 ? Integer.parseInt(args[2]) : 20);
		display.print = true;
		System.out.println("display at " + args[0] + "; Ctrl-C ends it");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try { display.close(); } catch(IOException e) {}
		}));
		Thread.currentThread().join();
	}
}
