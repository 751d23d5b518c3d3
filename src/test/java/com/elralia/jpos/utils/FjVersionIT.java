/*
 * Runs FjVersion's main in a separate JVM on the packaged jar named by the "jar" system property,
 * with stderr merged into stdout. It then checks the printed manifest fields and the form of the
 * release date.
 */
package com.elralia.jpos.utils;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

public class FjVersionIT
{
	@Test
	public void printsTheManifestOfThePackagedJar() throws Exception
	{
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("jar"), FjVersion.class.getName()).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		// All output is read to end of stream before waitFor, so a full pipe cannot stall the
		// child.
		for(int c; (c = in.read()) >= 0; )
			out.write(c);
		p.waitFor();
		String text = out.toString("UTF-8");
		assertTrue(text, text.contains("Name:  Elralia JavaPOS device services"));
		assertTrue(text, text.contains("Title: JavaPOS device services"));
		assertTrue(text, text.contains("Copyright (C) 2001-2013  Acme Retail Systems Corp. All Rights Reserved."));
		assertTrue(text, text.contains("Version:     1.7.0"));
		// (?s) lets .* span lines, so the date may sit on any line of the output.
		assertTrue(text, text.matches("(?s).*Release Date: \\d{4}-\\d{2}-\\d{2}.*"));
	}
}
