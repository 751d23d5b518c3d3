package com.elralia.jpos;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/*
 * Service factory named by each jpos.xml entry: the JavaPOS loader calls it to create the
 * service class that the entry names, and the service reads its properties from that entry.
 */
public class DeviceServiceFactory implements JposServiceInstanceFactory
{
	public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException
	{
		String serviceClass = (String)entry.getPropertyValue(JposEntry.SERVICE_CLASS_PROP_NAME);
		try {
			// Any failure, whether a null or unknown class name, a class that is not both a
			// DeviceService and a JposServiceInstance, or a throwing constructor, ends in
			// JPOS_E_NOSERVICE.
			DeviceService service = (DeviceService)Class.forName(serviceClass).newInstance();
			service.setJposEntry(entry);
			return (JposServiceInstance)service;
		} catch(Exception e) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "Could not create the service " + serviceClass + " for " + logicalName, e);
		}
	}
}
