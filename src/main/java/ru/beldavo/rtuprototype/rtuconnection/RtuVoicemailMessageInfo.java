/*
 * Builds voicemail message records from an XML response and compares, hashes and orders them.
 * parse first lets RtuCommandParser reject an error reply, then builds a DOM and joins the i-th
 * guid, folder, sender, duration and date elements into one record each. Each record caches a
 * CRC32-based hash when it is constructed. fillFrom copies that cached value along with the
 * fields, so hashCode stays in step with equals. COMPARATOR sorts records by date, earliest first.
 */
package ru.beldavo.rtuprototype.rtuconnection;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.zip.CRC32;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;

public class RtuVoicemailMessageInfo {

	/**
	 * Pattern for date text: dot-separated year, month and day, then 24-hour time with seconds.
	 * Text the formatter cannot parse leaves the date null.
	 */
	private static final String DATE_FMT = "yyyy.MM.dd HH:mm:ss";

	private static final String TAG_GUID = "guid";
	private static final String TAG_FOLDER = "folder";
	private static final String TAG_SENDER = "sender";
	private static final String TAG_DURATION = "duration";
	private static final String TAG_DATE = "date";

	/**
	 * Folder value that isUnread treats as unread; the match is exact and case-sensitive.
	 */
	private static final String UNREAD = "Unread"; 

	private String mGuid;
	private String mFolder;
	private String mSender;
	private int mDuration;
	private Date mDate;

	/**
	 * Returns null, not an empty list, when the XML cannot be read. A readable response with no
	 * guid elements yields an empty list.
	 */
	public static ArrayList<RtuVoicemailMessageInfo> parse(String response) throws RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {
		ArrayList<RtuVoicemailMessageInfo> messages = new ArrayList<RtuVoicemailMessageInfo> ();
		// Checks the response; throws if it reports an error
		new RtuCommandParser(response);

		Document doc;
		try {
			doc = Utils.createDocumentFromString(response);
		} catch (ParserConfigurationException e) {
			return null;
		} catch (SAXException e) {
			return null;
		} catch (IOException e) {
			return null;
		}

		// getElementsByTagName matches at any depth in document order, so records are assembled by
		// position: the i-th element of each list goes into the i-th message.
		NodeList guidList = doc.getElementsByTagName(TAG_GUID);
		NodeList folderList = doc.getElementsByTagName(TAG_FOLDER);
		NodeList senderList = doc.getElementsByTagName(TAG_SENDER);
		NodeList durationList = doc.getElementsByTagName(TAG_DURATION);
		NodeList dateList = doc.getElementsByTagName(TAG_DATE);

		// The number of guid elements decides how many records are built. A shorter list returns
		// null from item(i), and that field falls back to null, empty text or 0.
		for (int i = 0; i < guidList.getLength(); ++i) {
			Element guidElem = (Element) guidList.item(i);
			Element folderElem = (Element) folderList.item(i);
			Element senderElem = (Element) senderList.item(i);
			Element durationElem = (Element) durationList.item(i);
			Element dateElem = (Element) dateList.item(i);

			// Guid and date stay null when absent, folder and sender become empty strings, and
			// duration becomes 0. A present duration is read with Integer.valueOf, so it must be
			// plain integer text.
			RtuVoicemailMessageInfo msg = new RtuVoicemailMessageInfo(
					guidElem == null ? null : guidElem.getTextContent(),
					folderElem == null ? "" : folderElem.getTextContent(),
					senderElem == null ? "" : senderElem.getTextContent(),
					durationElem == null ? 0 : Integer.valueOf(durationElem.getTextContent()),
					dateElem == null ? null : dateElem.getTextContent());

			messages.add(msg);
		}

		return messages;
	}

	/**
	 * Delegates with a null date, so the hash is first computed without a date. It then parses the
	 * text and recomputes the hash so it covers the parsed date. A parse failure is only logged,
	 * and the record keeps a null date.
	 */
	public RtuVoicemailMessageInfo(String guid, String folder, String sender, int duration, String date) {
		this(guid, folder, sender, duration, (Date)null);
		if (date != null) {
			// A new formatter is made per call, since SimpleDateFormat holds mutable parsing
			// state.
			SimpleDateFormat dateFmt = new SimpleDateFormat(DATE_FMT);
			try { mDate = dateFmt.parse(date); } catch (Exception e) {
				RtuLog.e("Date parsing failed", e);
			}
			recalcHashCode();
		}
	}

	public RtuVoicemailMessageInfo(String guid, String folder, String sender, int duration, Date date) {
		mGuid = guid;
		mFolder = folder;
		mSender = sender;
		mDuration = duration;
		mDate = date;
		recalcHashCode();
	}

	public boolean isUnread() {
		return UNREAD.equals(mFolder);
	}

	public String getGuid() {
		return mGuid;
	}

	public String getFolder() {
		return mFolder;
	}

	public String getSender() {
		return mSender;
	}

	public int getDuration() {
		return mDuration;
	}

	public Date getDate() {
		return mDate;
	}

	/**
	 * Compares before copying, so the result says whether this record differed from the incoming
	 * one. The cached hash is copied rather than recomputed, because the fields are now identical.
	 * With a null argument nothing is copied.
	 */
	public boolean fillFrom(RtuVoicemailMessageInfo info) {
		boolean isUpdated = !Utils.equalsWithNulls(this, info); 
		if (info != null) {
			mGuid = info.mGuid;
			mFolder = info.mFolder;
			mSender = info.mSender;
			mDuration = info.mDuration;
			mDate = info.mDate;
			mHashCode = info.mHashCode;
		}
		return isUpdated;
	}

	/**
	 * Matches on guid only. Two null guids count as equal; one null guid, or a null argument,
	 * gives false.
	 */
	public boolean equalsByGuid(RtuVoicemailMessageInfo info) {
		boolean result = false;
		if (info != null) {
			if (mGuid == null && info.mGuid == null) {
				result = true;
			} else if (mGuid != null && info.mGuid != null) {
				result = mGuid.equals(info.mGuid);
			}
		}
		return result;
	}
	
	/**
	 * Fields change only in the constructors and fillFrom, which all set this cache. It therefore
	 * tracks the same five fields that equals compares.
	 */
	@Override
	public int hashCode() {
		return mHashCode;
	}

	private int mHashCode;

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj != null) {
			RtuVoicemailMessageInfo msg = (RtuVoicemailMessageInfo)obj;
			result = Utils.equalsWithNulls(mGuid, msg.mGuid)
					&& Utils.equalsWithNulls(mFolder, msg.mFolder)
					&& Utils.equalsWithNulls(mSender, msg.mSender)
					&& mDuration == msg.mDuration
					&& Utils.equalsWithNulls(mDate, msg.mDate);
		}
		return result;
	}

	/**
	 * CRC32.update(int) consumes only the low eight bits of its argument, so each field
	 * contributes one byte of its hash, in a fixed order. getValue keeps the checksum in the low
	 * 32 bits of a long; masking and casting keep those bits, so 0xFFFFFFFF becomes -1.
	 */
	private void recalcHashCode() {
		CRC32 c = new CRC32();
		c.update(mGuid == null ? 0 : mGuid.hashCode());
		c.update(mFolder == null ? 0 : mFolder.hashCode());
		c.update(mSender == null ? 0 : mSender.hashCode());
		c.update(mDuration);
		c.update(mDate != null ? mDate.hashCode() : 0);
		mHashCode = (int)(c.getValue() & 0xffffffffL);
	}

	/**
	 * Orders by date ascending, with null dates first; two null dates, or equal dates, compare as
	 * 0. Example: a null lhs with a set rhs gives -1, and a set lhs with a null rhs gives 1.
	 */
	public static final Comparator<RtuVoicemailMessageInfo> COMPARATOR = new Comparator<RtuVoicemailMessageInfo>() {
		@Override
		public int compare(RtuVoicemailMessageInfo lhs,
				RtuVoicemailMessageInfo rhs) {
			int result = 0;			
			if (lhs.getDate() != null || rhs.getDate() != null) {
				result = lhs.getDate() == null ? -1 : rhs.getDate() == null ? 1 : lhs.getDate().before(rhs.getDate()) ? -1 : rhs.getDate().before(lhs.getDate()) ? 1 : 0;
			}
			return result;
		}
	};
}
