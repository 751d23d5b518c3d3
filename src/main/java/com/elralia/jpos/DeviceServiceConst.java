package com.elralia.jpos;

public interface DeviceServiceConst {

	/**
	 * Version as a single int; for example 1007000 is read as 1.7.0 under a major*1000000 +
	 * minor*1000 + build layout.
	 */
	public static final int VERSION = 1007000;
	public static final String COPYRIGHT= " Copyright (C) 2001-2013  Acme Retail Systems Corp. All Rights Reserved.";
}
