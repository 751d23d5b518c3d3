/*
 * Exercises the native serial calls of fjnativeiors232 and the keyboard calls of nativekbdio
 * through pseudo-terminal pairs, writing from one end and reading at the other. Each test gets a
 * port that is opened and given its parameters in setUp and closed in tearDown, and both steps
 * assert a 0 or positive result. The tests cover bytes passing both ways, the read count,
 * non-blocking reads, purge, the modem lines of a pty and the error message of a failed open.
 */
package com.elralia.jpos.fjnativeiors232;

import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.elralia.jpos.fjnativeiokbd.nativekbdio;

import stubs.PtyPair;

public class NativeIoTest
{
	private PtyPair pair;
	private final fjnativeiors232 io = new fjnativeiors232();
	/**
	 * The descriptor from wPortOpen; setUp requires it to be positive.
	 */
	private int fd;

	static {
		// as fjnativekbdhandler does before it uses nativekbdio
		System.loadLibrary("nativekbdio");
	}

	@Before
	public void setUp() throws IOException
	{
		pair = new PtyPair("/tmp/nativeiotest-port");
		fd = io.wPortOpen(pair.portName);
		assertTrue(fd > 0);
		// wPortSetParams gives 0 on success.
		assertEquals(0, io.wPortSetParams(fd, 9600, 7, 2, 1, 14));
	}

	@After
	public void tearDown() throws IOException
	{
		assertEquals(0, io.wPortClose(fd));
		pair.close();
	}

	/**
	 * Loops because one InputStream read may return fewer bytes than asked.
	 */
	private byte[] readFromDevice(int n) throws IOException
	{
		byte[] b = new byte[n];
		for(int got = 0; got < n; )
			got += pair.in.read(b, got, n - got);
		return b;
	}

	/**
	 * Polls up to 100 × 20 ms = 2 s and returns the last count, which can still be below n, so
	 * callers assert it.
	 */
	private int waitForCount(int n) throws Exception
	{
		int count = 0;
		for(int i = 0; i < 100 && (count = io.wPortGetReadCount(fd)) < n; i++)
			Thread.sleep(20);
		return count;
	}

	@Test
	public void bytesCrossInBothDirectionsWithTheCountBeforeTheRead() throws Exception
	{
		// The frame must arrive byte for byte as written, in each direction.
		byte[] frame = PtyPair.bytes(0x1B, 0x0A, 0x01, 0x0D, 0x0A, 0x11, 0x13, 0x03, 0xFF, 0x00);
		assertEquals(frame.length, io.wPortWrite(fd, frame, frame.length));
		assertArrayEquals(frame, readFromDevice(frame.length));

		pair.write(frame);
		assertEquals(frame.length, waitForCount(frame.length));
		byte[] in = new byte[frame.length];
		assertEquals(frame.length, io.wPortRead(fd, in, frame.length));
		assertArrayEquals(frame, in);
	}

	@Test
	public void aReadNeverTakesMoreThanItsCountOrBlocks() throws Exception
	{
		byte[] one = new byte[1];
		long start = System.currentTimeMillis();
		// With nothing waiting, the read gives 0 within 500 ms instead of blocking.
		assertEquals(0, io.wPortRead(fd, one, 1));
		assertTrue(System.currentTimeMillis() - start < 500);

		pair.write(PtyPair.bytes(0x10, 0x20, 0x30));
		waitForCount(3);
		// The count of 5 is larger than the 1-byte buffer, yet only one byte is taken, so 2 of the
		// 3 stay counted.
		assertEquals(1, io.wPortRead(fd, one, 5));
		assertEquals(0x10, one[0]);
		assertEquals(2, io.wPortGetReadCount(fd));
	}

	@Test
	public void purgeEmptiesTheInput() throws Exception
	{
		pair.write(PtyPair.bytes(1, 2, 3, 4));
		assertEquals(4, waitForCount(4));
		io.wPortPurge(fd, true, true);
		assertEquals(0, io.wPortGetReadCount(fd));
	}

	@Test
	public void aLineWithoutModemControlIsAThreeWireLine() throws Exception
	{
		// On a pty, CTS, DSR and CD read true and RI reads false whatever DTR and RTS were set to.
		assertEquals(0, io.wPortSetDTR(fd, true));
		assertEquals(0, io.wPortSetRTS(fd, false));
		assertTrue(io.wPortIsCTS(fd));
		assertTrue(io.wPortIsDSR(fd));
		assertTrue(io.wPortIsCD(fd));
		assertFalse(io.wPortIsRI(fd));
	}

	@Test
	public void openingAMissingPathThrowsWithAMessage()
	{
		try {
			io.wPortOpen("/tmp/no-such-port");
			fail("opened");
		} catch(IOException e) {
			// The message must name the path that failed.
			assertTrue(e.getMessage(), e.getMessage().contains("/tmp/no-such-port"));
		}
		try {
			new nativekbdio().kbdOpen("/tmp/no-such-kbd");
			fail("opened");
		} catch(IOException e) {
			assertNotNull(e.getMessage());
		}
	}

	@Test
	public void keyboardDeviceReadsAndWritesTheCountItIsGiven() throws Exception
	{
		nativekbdio kbd = new nativekbdio();
		PtyPair kbdPair = new PtyPair("/tmp/nativeiotest-kbd");
		int kfd = kbd.kbdOpen(kbdPair.portName);
		try {
			byte[] command = PtyPair.bytes(0xF3, 0x7F, 0xF3, 0x04, 0xAA);
			// Only the count, 4 of the 5 bytes, is written, so 0xAA never reaches the other end.
			assertEquals(4, kbd.kbdWrite(kfd, command, 4));
			byte[] got = new byte[4];
			for(int n = 0; n < 4; )
				n += kbdPair.in.read(got, n, 4 - n);
			assertArrayEquals(PtyPair.bytes(0xF3, 0x7F, 0xF3, 0x04), got);

			// An empty keyboard port reads 0 bytes instead of blocking.
			assertEquals(0, kbd.kbdRead(kfd, got, 4));
			kbdPair.write(PtyPair.bytes(1, 5, 0, 0, 0, 0, 0, 0, 0, 0x9E));
			for(int i = 0; i < 100 && kbd.kbdGetReadCount(kfd) < 10; i++)
				Thread.sleep(20);
			byte[] packet = new byte[10];
			// Once 10 bytes are counted, a single read takes the whole packet, the last byte
			// included.
			assertEquals(10, kbd.kbdRead(kfd, packet, 10));
			assertEquals((byte)0x9E, packet[9]);
		} finally {
			kbd.kbdClose(kfd);
			kbdPair.close();
		}
	}
}
