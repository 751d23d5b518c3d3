/*
 * Checks that JposServiceLoader resolves a configured logical name to an fjcashdrawer service that
 * carries its entry's properties, and that an entry naming a service class that does not exist
 * makes open fail with JPOS_E_NOSERVICE.
 */
package com.elralia.jpos;

import static org.junit.Assert.*;

import org.junit.Test;

import com.elralia.jpos.fjcashdrawer.fjcashdrawer;

import jpos.CashDrawer;
import jpos.JposConst;
import jpos.JposException;
import jpos.config.simple.SimpleEntry;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;

public class DeviceServiceFactoryTest
{
	@Test
	public void loaderHandsBackTheConfiguredServiceCarryingItsEntry() throws Exception
	{
		// Relies on the loaded configuration defining fjcashdrawer with PortName /dev/ttyS11.
		JposServiceConnection connection = JposServiceLoader.findService("fjcashdrawer");
		connection.connect();
		assertTrue(connection.getService() instanceof fjcashdrawer);
		DeviceService service = (DeviceService)connection.getService();
		assertEquals("fjcashdrawer", service.jposEntry.getPropertyValue("logicalName"));
		assertEquals("/dev/ttyS11", service.jposEntry.getPropertyValue("PortName"));
		connection.disconnect();
	}

	@Test
	public void anEntryWhoseServiceClassDoesNotExistFailsToOpen()
	{
		SimpleEntry entry = new SimpleEntry();
		entry.addProperty("logicalName", "nosuchservice");
		entry.addProperty("factoryClass", DeviceServiceFactory.class.getName());
		entry.addProperty("serviceClass", "com.elralia.jpos.NoSuchService");
		// The entry goes into the loader's shared registry and is never removed, so it stays for
		// the rest of the JVM.
		JposServiceLoader.getManager().getEntryRegistry().addJposEntry(entry);
		try {
			new CashDrawer().open("nosuchservice");
			fail("open succeeded");
		} catch(JposException e) {
			assertEquals(JposConst.JPOS_E_NOSERVICE, e.getErrorCode());
		}
	}
}
