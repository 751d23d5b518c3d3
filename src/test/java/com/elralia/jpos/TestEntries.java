package com.elralia.jpos;

import jpos.config.JposEntry;
import jpos.loader.JposServiceLoader;

/**
 * Test helper: sets properties of a jpos.xml entry in the JavaPOS loader's registry before a
 * control opens it, so that a test points a service at its stand-in (PortName and the like).
 */
public final class TestEntries
{
	private TestEntries() {}

	/** Sets name/value pairs on the entry of logicalName and returns the entry. */
	public static JposEntry set(String logicalName, String... namesAndValues)
	{
		JposEntry entry = JposServiceLoader.getManager().getEntryRegistry().getJposEntry(logicalName);
		// A trailing name without a value is skipped, and an empty list changes nothing.
		for(int i = 0; i + 1 < namesAndValues.length; i += 2) {
			// Existing properties are overwritten and absent ones added. The registry lives as
			// long as the JVM, so a value set by one test stays for the next unless set again.
			if(entry.hasPropertyWithName(namesAndValues[i]))
				entry.modifyPropertyValue(namesAndValues[i], namesAndValues[i + 1]);
			else
				entry.addProperty(namesAndValues[i], namesAndValues[i + 1]);
		}
		return entry;
	}
}
