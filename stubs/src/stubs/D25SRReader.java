package stubs;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stands in for the D25SR card reader, as fjD25SRkbdhandler reaches it: a device file (a PtyPair
 * linked at the service's PortName) that takes no commands and gives one 337-byte record per swipe,
 * in one write: [0..2] status of tracks 1..3 (0 read, 1 failed), [3..5] their lengths, [6] card
 * encoding (0), then each track's ASCII characters with their sentinels at 7, 117 and 227, in
 * fields of 110 bytes padded with zeros.
 */
public class D25SRReader implements Closeable
{
	public final PtyPair pair;

	public D25SRReader(String portName) throws IOException
	{
		pair = new PtyPair(portName);
	}

	/** Swipes a card whose tracks hold these characters (no sentinels); null: the track fails. */
	public void swipe(String... tracks) throws IOException
	{
		byte[] record = new byte[337];
		for(int i = 0; i < tracks.length; i++) {
			if(tracks[i] == null) {
				record[i] = 1;
				continue;
			}
			byte[] chars = D25Reader.sentinels(i + 1, tracks[i]).getBytes();
			record[3 + i] = (byte)chars.length;
			System.arraycopy(chars, 0, record, 7 + 110 * i, chars.length);
		}
		pair.write(record);
	}

	public void close() throws IOException
	{
		pair.close();
	}
}
