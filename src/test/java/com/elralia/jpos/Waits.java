package com.elralia.jpos;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/** Test helper: waits for what a stand-in records, since a service's output may still be queued. */
public final class Waits
{
	private Waits() {}

	/** Checks the condition every 100 ms, 5 s at most, then asserts it. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// 50 checks 100 ms apart make the 5 s. The condition is checked again after the loop, so
		// one met during the last sleep still passes.
		for(int i = 0; i < 50 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}
}
