/*
 * Base class for device services that provides switchable trace logging and builds a statistics
 * XML report from comma-separated lists. getConfig reads the trace settings from a JposEntry, and
 * logMsg then writes timestamped lines either to standard output or to an appended file.
 * FormatStatistics builds the report in the static Str buffer by calling the heading,
 * event-parameter, equipment and tail helpers in that order. It holds the class lock throughout,
 * so concurrent callers on any instance cannot interleave text in the shared buffer.
 */
package com.elralia.jpos;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import jpos.config.JposEntry;

/*
 * Device Service - base Service
 */
public abstract class DeviceService 
{
	/**
	 * Created by the first traced message, then reused by every instance.
	 */
	protected static SimpleDateFormat df = null;

	protected JposEntry jposEntry = null;
	/**
	 * Opened on the first traced message when a trace file is set; if opening fails it stays null
	 * and the next message tries again.
	 */
	protected PrintWriter log = null;
	protected boolean m_bEnableTrace = false;
	protected boolean m_bEnableTraceLargeBuffer = false;
	protected String m_strTraceFile = null;
	
	// Lock guarding access to the trace output
	final Object semTraceFileAccess = new String("Trace File Access");
	
	/**
	 * Both settings are reset before reading, so a null entry or missing properties turn tracing
	 * off and send trace output to the console; "trace" counts as true only for the text "true",
	 * ignoring case.
	 */
	protected void getConfig(JposEntry je)
	{
		m_bEnableTrace = false;
		m_strTraceFile = null;
		if(je != null)
		{
			if(je.hasPropertyWithName("trace"))
				m_bEnableTrace = new Boolean((String)je.getPropertyValue("trace")).booleanValue();
			if(je.hasPropertyWithName("tracefile"))
				m_strTraceFile = (String)je.getPropertyValue("tracefile");
		}
	}

	protected void logMsg(String msg, int iLevel)
	{
		// Serialises trace output per instance so that concurrent lines do not mix and the file is
		// opened only once.
		synchronized(semTraceFileAccess) {
			Date date;

			if(m_bEnableTrace) {
				if(df == null)
					df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
				date = new Date();
				if(m_strTraceFile == null) {
					System.out.println(df.format(date)+ ": "+msg);
				}
				else {
					if(log == null) {
						try {
							System.out.println("creating logfile = "+m_strTraceFile);
							// Append mode keeps earlier trace output across restarts.
							log = new PrintWriter(new FileOutputStream(m_strTraceFile, true));
						} catch(IOException e) {
							System.out.println(m_strTraceFile+" IOException "+e.getMessage());
						}
					}
					if(log != null) {
						log.println(df.format(date)+ ": "+msg);
						// Flushing after each line keeps the file current even if the writer is
						// never closed.
						log.flush();
					}
				}
			}
		}
	}
	
	public void setJposEntry(JposEntry jposEntry) {
		this.jposEntry = jposEntry;
	}


	
	
	/**
	 * Output buffer shared by all instances, filled by the XML helpers; its contents are only
	 * meaningful while FormatStatistics holds the class lock.
	 */
	static String Str;
	static long lRspType;
	static String str;

	static String seps = ",";

	/**
	 * Lists hold name,value pairs. Req "" emits both lists, "U_" only the UPOS list, "M_" only the
	 * manufacturer list, and any other value is read as a list of names; for example, Req "A,B"
	 * with U_List "A,1" and M_List "B,2" gives A=1 under Parameter and B=2 under
	 * ManufacturerSpecific.
	 */
	protected String FormatStatistics(String Req, String U_List, String M_List, String E_List, String RegPath) {
		logMsg(" <Statistics.FormatStatistics> Req = "+ Req + " U_L=" + 
				U_List + " M_L=" + M_List + " E_L=" +  E_List, 0);
		
		synchronized(DeviceService.class) {
			XMLHeading();
			Str += "\t<Event>\r\n";
			ProcRsp(Req, U_List, M_List);
			Str += "\t</Event>\r\n";
			XMLEquipment(E_List);
			XMLTail();

			return(Str);
		}
	}

	private void ProcRsp(String aReq, String aU_List, String aM_List) {

		String Req = new String(aReq);
		String U_List = new String(aU_List);
		String M_List = new String(aM_List);
		
		if (Req.equals(""))
			RspALL(U_List, M_List);
		else if (Req.equals("U_"))
			RspUPOS(U_List);
		else if (Req.equals("M_"))
			RspMANF(M_List);
		else
			RspLIST(Req, U_List, M_List);
	}

	private void XMLHeading() {
		// Plain assignment resets the buffer, so this must run first.
		Str = "<?xml version='1.0' ?>";
		Str += "<UPOSStat version=\"1.10.0\" ";
		Str += "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ";
		Str += "xmlns=\"http://www.nrf-arts.org/IXRetail/namespace/\" ";
		Str += "xsi:schemaLocation=\"http://www.nrf-arts.org/IXRetail/namespace/ UPOSStat.xsd\">\r\n";
	}

	/**
	 * E_List gives up to nine fields in fixed order and "N/A" fields are left out; StringTokenizer
	 * returns no token for an empty field, so every field must be non-empty to keep its position.
	 */
	private void XMLEquipment(String E_List) {
		String token;

		Str += "\t<Equipment>\r\n";
		StringTokenizer st = new StringTokenizer(E_List, ",");
		try {
			token = st.nextToken(); // UnifiedPOSVersion <M>
			if (!token.equals("N/A"))
				Str += "\t\t<UnifiedPOSVersion>" + token + "</UnifiedPOSVersion>\r\n";

			token = st.nextToken(); // DeviceCategory <M>
			if (!token.equals("N/A"))
				Str += "\t\t<DeviceCategory UPOS=\"" + token + "\"/>\r\n";

			token = st.nextToken(); // ManufacturerName <O>
			if (!token.equals("N/A"))
				Str += "\t\t<ManufacturerName>" + token + "</ManufacturerName>\r\n";

			token = st.nextToken(); // ModelName <R>
			if (!token.equals("N/A"))
				Str += "\t\t<ModelName>" + token + "</ModelName>\r\n";

			token = st.nextToken(); // SerialNumber <O>
			if (!token.equals("N/A"))
				Str += "\t\t<SerialNumber>" + token + "</SerialNumber>\r\n";

			token = st.nextToken(); // ManufacturerDate <O>
			if (!token.equals("N/A"))
				Str += "\t\t<ManufacturerDate>" + token + "</ManufacturerDate>\r\n";

			token = st.nextToken(); // FirmwareRevision <R>
			if (!token.equals("N/A"))
				Str += "\t\t<FirmwareRevision>" + token + "</FirmwareRevision>\r\n";

			token = st.nextToken(); // Interface <O>
			if (!token.equals("N/A"))
				Str += "\t\t<Interface>" + token + "</Interface>\r\n";

			token = st.nextToken(); // InstallationDate <O>
			if (!token.equals("N/A"))
				Str += "\t\t<InstallationDate>" + token + "</InstallationDate>\r\n";

		} catch (NoSuchElementException excpt) {
			// a shorter equipment list simply ends the section
		}
		Str += "\t</Equipment>\r\n";
	}

	private void XMLTail() {
		Str += "</UPOSStat>\r\n";
	}

	/**
	 * Each requested name found by FindParm gets its own one-pair block of the matching kind;
	 * names not found (result 2) emit nothing.
	 */
	private void RspLIST(String Req, String U_List, String M_List) {
		String Tmp_list;
		// One-element arrays serve as in/out parameters for FindParm.
		String token2[] = new String[1];
		String token[] = new String[1];
		StringTokenizer st = new StringTokenizer(Req, ",");

		while ( st.hasMoreTokens() ) {
			token[0] = st.nextToken();
			long rc = FindParm(token, token2, U_List, M_List);
			if (rc == 1) {
				Tmp_list = token[0] + "," + token2[0];
				RspUPOS(Tmp_list);
			} else if (rc == 0) {
				Tmp_list = token[0] + "," + token2[0];
				RspMANF(Tmp_list);
			}
		} //while
	}

	/**
	 * An empty list skips its block entirely rather than emitting an empty element.
	 */
	private void RspALL(String U_List, String M_List) {
		if (!U_List.equals(""))
			RspUPOS(U_List);
		if (!M_List.equals(""))
			RspMANF(M_List);
	}

	private void RspUPOS(String U_List) {
		String token;
		String token2;
		Str += "\t\t<Parameter>\r\n";
		StringTokenizer st = new StringTokenizer(U_List, ",");
		while ( st.hasMoreTokens() ) {
			token = st.nextToken();
			// A trailing name without a value is dropped.
			if (!st.hasMoreTokens())
				break;
			token2 = st.nextToken();
			Str += "\t\t\t<Name>" + token + "</Name>\r\n\t\t\t<Value>" + token2 + "</Value>\r\n";
		}
		Str += "\t\t</Parameter>\r\n";
	}

	//Find a parameter in the UPOS or Manufacturer list and store its value in token2[0]
	//  - returns 1 if found in the UPOS list, 0 if found in the Manufacturer list
	//  - returns 2 if not found, with token2[0] set to "N/A"
	private long FindParm(String token[], String token2[], String U_List, String M_List) {
		String t1;
		String t2;
		// The UPOS list is searched first, so a name in both lists resolves as UPOS.
		StringTokenizer st1 = new StringTokenizer(U_List, ",");
		StringTokenizer st2 = new StringTokenizer(M_List, ",");
		// look thru UPOS list for a match
		while ( st1.hasMoreTokens() ) {
			t1 = st1.nextToken();
			t2 = st1.nextToken();
			if (t1.equals(token[0])) {
				token2[0] = t2;
				return 1;
			}
		}
		// look thru Manufacturer list for a match
		while ( st2.hasMoreTokens() ) {
			t1 = st2.nextToken();
			t2 = st2.nextToken();
			if (t1.equals(token[0])) {
				token2[0] = t2;
				return 0;
			}
		}
		token2[0] = "N/A";  // No match so return N/A
		return 2;
	}

	private void RspMANF(String M_List) {
		String token;
		String token2;

		// All pairs go into one ManufacturerSpecific element as consecutive Name/Value entries.
		Str += "\t\t<ManufacturerSpecific>\r\n";

		StringTokenizer st = new StringTokenizer(M_List, ",");
		while ( st.hasMoreTokens() ) {
			token = st.nextToken();
			token2 = st.nextToken();
			Str += "\t\t\t<Name>" + token + "</Name>\r\n\t\t\t<Value>" + token2 + "</Value>\r\n";
		}
		Str += "\t\t</ManufacturerSpecific>\r\n";
	}
}
