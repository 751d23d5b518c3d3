package com.elralia.jpos.utils;

import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class FjVersion {

	/**
	 * Set by extractMyJAR and read by main, so extractMyJAR must run first.
	 */
	static String JarFileName ;

	/**
	 * Displays the manifest details of the jar this class was loaded from.
	 */
	public static void main( String[]  args) {
		
		new FjVersion().extractMyJAR( "." );
		
		try{
		 // An unreadable or missing jar lands in the IOException handler below.
		 JarFile  jar = new JarFile( JarFileName );
		 Manifest manifest = jar.getManifest();
		 Attributes   attribs = manifest.getMainAttributes();
		 
		 String name    = attribs.getValue( "Name" );
		 String version = attribs.getValue( "Specification-Version" );		 String   copyright = attribs.getValue( "Copyright" );
		 String title = attribs.getValue( "Specification-Title");
		 String releaseDate= attribs.getValue( "Release-Date");

		 System.out.println( "\n JarFile = " + JarFileName );
		 System.out.println( "\n  ____________________________________________________________ \n" );
		 System.out.println( "  Name:  " + name );
		 System.out.println( "  Title: " + title );
		 System.out.println( "  "+ copyright + "\n" );
		 System.out.println( "  Version:     " + version );
		 System.out.println( "  Release Date: " + releaseDate );
		 System.out.println( "  ____________________________________________________________ \n" );
		}catch( IOException e ){
			System.out.println("----- Exception: " + e.getMessage( ));
		}
	}
	
	//-------------------------------------------
	//   Extract jar 
	//-------------------------------------------
	public void extractMyJAR(String dest) {

		try {
			// Drops the first six characters of the location, e.g. "file:/C:/app/x.jar" becomes
			// "C:/app/x.jar" and "file:/opt/x.jar" becomes "opt/x.jar".
			String home = getClass().getProtectionDomain().getCodeSource().getLocation().toString().substring(6);
			JarFileName  = new String( fileNamePrep(home) );

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//--------------------------------------------------------------
	//---------  manage file path for linux/Jar
	//--------------------------------------------------------------
	private String fileNamePrep(String st) {

		String   szOS = new String( System.getProperty("os.name"));
	    
		// On Linux the dropped slash is restored, e.g. "opt/x.jar" becomes "/opt/x.jar"; a string
		// still starting with "file:/" is returned without decoding.
		if( szOS.indexOf("Linux") >= 0 ) {		// Linux
			if( st.startsWith("file:/"))
				return st;
			else
				st = "/" + st;
		} else {								// other OS
			// On other systems a second "file:/" prefix is removed if present.
			if( st.startsWith("file:/"))

				st = st.substring( 6 );
		}
		
	    String ns = new String();
	    // Each %XX becomes one char from hexToByte and the loop skips the two hex digits, e.g.
	    // "My%20Jar" becomes "My Jar".
	    for (int j = 0; j < st.length(); j++) {
	      if (st.charAt(j) != '%')
	        ns = ns + st.charAt(j);
	      else {
	         byte n = 0;

			 n = hexToByte( st.substring( j+1, j+3 ) );

	         ns = ns + (char) n;
	         j += 2; // skip next
	      }
	    }
	    return ns;
	}

	//------------------------------
	//-----------  convert Hex to byte
	//------------------------------
	private static byte hexToByte(String st) {
		byte b=0;

		// Digits 0 to 9 map directly; uppercase A to F are 17 to 22 after subtracting '0', so
		// minus 7 gives 10 to 15, e.g. "2F" gives 2*16+15 = 47.
		byte n = (byte) (st.charAt(0) - 0x30);
		if (n > 9)
			n -= 7;
		byte m = (byte) (st.charAt(1) - 0x30);
		if (m > 9)
			m -= 7;

		b = (byte) (n * 16 + m);
		return b;
	}

}
