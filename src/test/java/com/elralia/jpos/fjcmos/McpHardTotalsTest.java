/*
 * Exercises fjcmos file operations on the McpBoard's memory: create, find, write, read, setAll,
 * validation and delete, with BlockSize set per test. claim() writes the entry, opens and claims.
 * Tests close and claim again to show that data comes back from the board and is not held in the
 * control. tearDown closes only a control that is still open, then closes the board.
 */
package com.elralia.jpos.fjcmos;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.elralia.jpos.TestEntries;

import jpos.HardTotals;
import jpos.JposConst;
import jpos.JposException;
import stubs.McpBoard;

/**
 * fjcmos through fjmcphandler against the MCP board stand-in's CMOS memory. A file of 1001 bytes
 * in 256-byte blocks (249 data bytes each) has four full data blocks and a last block of 5.
 */
public class McpHardTotalsTest
{
	private McpBoard board;
	private final HardTotals totals = new HardTotals();
	private final int[] handle = new int[1];

	@Before
	public void setUp() throws Exception
	{
		board = new McpBoard("/tmp/e-mcp-cmos");
	}

	@After
	public void tearDown() throws Exception
	{
		if(totals.getState() != JposConst.JPOS_S_CLOSED)
			totals.close();
		board.close();
	}

	private void claim(String blockSize) throws Exception
	{
		TestEntries.set("fjcmos", "PortName", board.portName, "IOTimeout", "2000", "BlockSize", blockSize);
		totals.open("fjcmos");
		totals.claim(1000);
	}

	/**
	 * Returns 0 when find succeeds and otherwise the exception's error code, so a test can assert
	 * JPOS_E_NOEXIST directly.
	 */
	private int findFails()
	{
		try {
			totals.find("", handle, new int[1]);
			return 0;
		} catch(JposException e) {
			return e.getErrorCode();
		}
	}

	private byte[] read(int offset, int count) throws Exception
	{
		byte[] data = new byte[count];
		totals.read(handle[0], data, offset, count);
		return data;
	}

	@Test
	public void createWriteAcrossBlocksAndIntoTheLastThenFindAndReadBack() throws Exception
	{
		claim("256");
		assertEquals(JposConst.JPOS_E_NOEXIST, findFails());
		totals.create("", handle, 1001, true);
		assertEquals(29779, totals.getTotalsSize());
		totals.setDeviceEnabled(true);

		byte[] data = new byte[601];
		new Random(7).nextBytes(data);
		// blocks 2 (from its byte 151), 3, 4 and the first 4 bytes of the last block
		totals.write(handle[0], data, 400, 600);
		// the last block's bytes 3 and 4
		totals.write(handle[0], Arrays.copyOfRange(data, 599, 601), 999, 2);
		// Reading 601 bytes from offset 400 ends at byte 1000, the file's last, so the two writes
		// together cover the range exactly.
		assertArrayEquals(data, read(400, 601));
		totals.close();

		claim("256");
		int[] size = new int[1];
		totals.find("", handle, size);
		assertEquals(1001, size[0]);
		totals.setDeviceEnabled(true);
		assertArrayEquals(data, read(400, 601));
	}

	@Test
	public void setAllFillsEveryBlockValidationReadsThemAllAndDeleteEndsTheFile() throws Exception
	{
		claim("256");
		totals.create("", handle, 1001, true);
		totals.setDeviceEnabled(true);
		totals.setAll(handle[0], (byte)0x5A);
		byte[] all = new byte[1001];
		Arrays.fill(all, (byte)0x5A);
		assertArrayEquals(all, read(0, 1001));

		// Counts the board's earlier 1b0c02 commands so that the assert measures only the 12 added
		// by validateData and recalculateValidationData together.
		int reads = Collections.frequency(board.commands(), "1b0c02");
		totals.validateData(handle[0]);
		totals.recalculateValidationData(handle[0]);
		assertEquals(reads + 12, Collections.frequency(board.commands(), "1b0c02"));

		totals.delete("");
		assertEquals(JposConst.JPOS_E_NOEXIST, findFails());
	}

	@Test
	public void blockSizeOtherThan256FromTheEntryOrFromTheFileWritesWholeBlocks() throws Exception
	{
		// 257-byte blocks give the same totals size as 256, so the file is found with either entry
		claim("257");
		totals.create("", handle, 1001, true);
		totals.setDeviceEnabled(true);
		byte[] data = new byte[300];
		new Random(3).nextBytes(data);
		totals.write(handle[0], data, 0, 300);
		assertArrayEquals(data, read(0, 300));
		totals.close();

		claim("256");
		totals.find("", handle, new int[1]);
		totals.setDeviceEnabled(true);
		// Changing one byte and writing again under the 256-byte entry checks that a file made
		// with 257-byte blocks can still be rewritten and read back.
		data[0]++;
		totals.write(handle[0], data, 0, 300);
		assertArrayEquals(data, read(0, 300));
	}
}
