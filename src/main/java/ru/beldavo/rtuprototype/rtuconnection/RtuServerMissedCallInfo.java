/*
 * Turns a missed-call response into a list of records, and exposes fixed values for direction,
 * duration and tracking. parse first lets RtuCommandParser reject error responses, then reads the
 * call_id, number, timestamp and guid elements from the DOM and pairs them by position. Records
 * start marked as new until setIsNewEntry changes that.
 */
package ru.beldavo.rtuprototype.rtuconnection;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.linphone.core.CallDirection;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.beldavo.rtuprototype.common.Utils;

public class RtuServerMissedCallInfo
{
	private String mCallId;
	private long mTimestamp;
	private String mNumber;
	private String mGuid;
	/**
	 * Starts true for every parsed record; only setIsNewEntry changes it.
	 */
	private boolean mIsNewEntry = true;
	
	public static ArrayList<RtuServerMissedCallInfo> parse(String data)
		throws RtuParserErrorException, RtuConnectionException, RtuCommandErrorException
	{
		ArrayList<RtuServerMissedCallInfo> missedCalls =
				new ArrayList<RtuServerMissedCallInfo>();
		
		// Checks the response; throws if it reports an error
		new RtuCommandParser(data);
		
		Document doc = null;
		try
		{
			doc = Utils.createDocumentFromString(data);
		}
		catch (ParserConfigurationException e)
		{
			// Each parse failure returns null, not an empty list, so callers must check for null
			// separately.
			return null;
		}
		catch (SAXException e)
		{
			return null;
		}
		catch (IOException e)
		{
			return null;
		}
		
		// getElementsByTagName searches the whole document, so the pairing by index holds only if
		// each tag appears exactly once per call, in the same order.
		NodeList callIdNodeList = doc.getElementsByTagName("call_id");
		NodeList numberNodeList = doc.getElementsByTagName("number");
		NodeList timestampNodeList = doc.getElementsByTagName("timestamp");
		NodeList guidNodeList = doc.getElementsByTagName("guid");
		
		// The call_id count drives the loop. If a later list is shorter, item(i) returns null and
		// reading its text throws NullPointerException.
		for(int i = 0; i < callIdNodeList.getLength(); i++)
		{
			RtuServerMissedCallInfo info = new RtuServerMissedCallInfo();
			
			info.mCallId = callIdNodeList.item(i).getTextContent();
			info.mNumber = numberNodeList.item(i).getTextContent();
			
			// For example, a timestamp text of 1500000000 becomes 1500000000000 milliseconds
			// below.
			String timeStampStr =
					timestampNodeList.item(i).getTextContent();
			
			// Server sends seconds
			info.mTimestamp = Long.parseLong(timeStampStr) * 1000L;
			
			info.mGuid = guidNodeList.item(i).getTextContent();
			
			missedCalls.add(info);
		}
		
		return missedCalls;
	}
	
	public void setIsNewEntry(boolean value)
	{
		mIsNewEntry = value;
	}
	
	public String getCallId()
	{
		return mCallId;
	}

	/**
	 * Every record here is reported as an incoming call.
	 */
	public CallDirection getDirection()
	{
		return CallDirection.Incoming;
	}
	
	public long getTimestamp()
	{
		return mTimestamp;
	}
	
	/**
	 * The duration is always 0.
	 */
	public int getCallDuration()
	{
		return 0;
	}
	
	public String getNumber()
	{
		return mNumber;
	}
	
	public String getGuid()
	{
		return mGuid;
	}
	
	public boolean isNewEntry()
	{
		return mIsNewEntry;
	}
	
	/**
	 * Always false for these records.
	 */
	public boolean getTracked()
	{
		return false;
	}
}
