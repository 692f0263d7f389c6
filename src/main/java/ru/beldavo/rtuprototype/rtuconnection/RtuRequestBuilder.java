/*
 * Builds one XML request text in a single buffer through chained calls. makeRequest writes the XML
 * declaration and opens <commands>, the caller appends an authorize block and any number of
 * <command name=... table=...> elements, then end() closes <commands> and build() returns the
 * text. Nothing enforces this order, and build returns whatever has been appended so far.
 * Free-text values such as names, numbers, emails and passwords go through Utils.xmlEscape; guids,
 * ids, tokens and vCard data are inserted as given.
 */
package ru.beldavo.rtuprototype.rtuconnection;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.model.RtuVersionInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuCallForwardingInfo.CallForwardingCondition;
import ru.beldavo.rtuprototype.rtuconnection.RtuCallForwardingInfo.CallForwardingType;
import ru.beldavo.rtuprototype.rtuconnection.RtuCallForwardingInfo.CallForwardingWeekDays;

public class RtuRequestBuilder
{
	/**
	 * The one buffer that every method appends to and none clears, so a builder instance yields
	 * one request; calling more methods after build keeps extending the same text.
	 */
	private StringBuilder mRequest = new StringBuilder();
	
	/**
	 * Writes login, password and domain with no wrapper element, so each caller must open and
	 * close <authorize> around it; both authorize variants rely on this.
	 */
	private void addBaseAuthRequestArguments(String username, String password, String domain)
	{
		String escUsername = Utils.xmlEscape(username);
		String escPassword = Utils.xmlEscape(password);
		String escDomain = Utils.xmlEscape(domain);
		
		mRequest.append("<login>");
		mRequest.append(escUsername);
		mRequest.append("</login>\r\n<password>");
		mRequest.append(escPassword);
		mRequest.append("</password>\r\n<domain>");
		mRequest.append(escDomain);
		mRequest.append("</domain>\r\n");
	}
	
	/**
	 * Unlike authorizeWithNewPassword, this writes no line break after </authorize>, so the next
	 * element starts on the same line.
	 */
	public RtuRequestBuilder authorize(String username, String password,
			String domain)
	{
		mRequest.append("<authorize>\r\n");
		addBaseAuthRequestArguments(username, password, domain);
		mRequest.append("</authorize>");
		
		return this;
	}
	
	/**
	 * Writes the same three base fields as authorize, then adds <new_password> before closing the
	 * block.
	 */
	public RtuRequestBuilder authorizeWithNewPassword(String username, String password, String newPassword,
			String domain)
	{
		String escNewPassword = Utils.xmlEscape(newPassword);

		mRequest.append("<authorize>\r\n");
		addBaseAuthRequestArguments(username, password, domain);
		
		mRequest.append("<new_password>");
		mRequest.append(escNewPassword);
		mRequest.append("</new_password>\r\n");
		mRequest.append("</authorize>\r\n");
		
		return this;
	}
	
	/**
	 * Only makeRequest calls this in the shown code; calling it again would write a second XML
	 * declaration in the middle of the text.
	 */
	public RtuRequestBuilder start()
	{
		mRequest.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		mRequest.append("<commands>\r\n");
		
		return this;
	}
	
	/**
	 * Must come after the last command method, because anything appended later falls outside
	 * </commands>.
	 */
	public RtuRequestBuilder end()
	{
		mRequest.append("</commands>");
		
		return this;
	}
	
	/**
	 * Returns a snapshot and leaves the buffer as it is, so it can be called at any point,
	 * including before end().
	 */
	public String build()
	{
		return mRequest.toString();
	}
	
	/**
	 * Entry point for a request; for example makeRequest().authorize(u, p,
	 * d).getUser().end().build() yields the declaration, <commands>, the authorize block, one
	 * Get/User command and </commands>.
	 */
	public static RtuRequestBuilder makeRequest()
	{
		return new RtuRequestBuilder().start();
	}
	
	/**
	 * Get commands like this one have no child elements; the table attribute is their only
	 * parameter.
	 */
	public RtuRequestBuilder getUser()
	{
		mRequest.append("<command name=\"Get\" table=\"User\">\r\n");
		mRequest.append("</command>\r\n");

		return this;
	}
	
	public RtuRequestBuilder getSystemInfo()
	{
		mRequest.append("<command name=\"Get\" table=\"SystemInfo\">\r\n");
		mRequest.append("</command>\r\n");

		return this;
	}
	
	public RtuRequestBuilder getContactList()
	{
		mRequest.append("<command name=\"Get\" table=\"ContactList\">\r\n");
		mRequest.append("</command>\r\n");

		return this;
	}
	
	/**
	 * Writes one <group_guid> per list entry in list order; an empty list gives the same text as
	 * getContactList, and a null list throws NullPointerException in the for-each.
	 */
	public RtuRequestBuilder getContactListForGroups(List<RtuGroupInfo> groupsList)
	{
		mRequest.append("<command name=\"Get\" table=\"ContactList\">\r\n");
		
		for(RtuGroupInfo info : groupsList)
		{
			mRequest.append("<group_guid>");
			mRequest.append(info.guid);
			mRequest.append("</group_guid>\r\n");
		}

		mRequest.append("</command>\r\n");

		return this;
	}
	
	/**
	 * Only the name is escaped; the server assigns nothing here that the builder knows about, so
	 * no guid is sent.
	 */
	public RtuRequestBuilder createGroupContact(String name)
	{
		String escName = Utils.xmlEscape(name);

		mRequest.append("<command name=\"Create\" table=\"GroupContact\">\r\n");
		
		mRequest.append("<name>");
		mRequest.append(escName);
		mRequest.append("</name>\r\n");

		mRequest.append("</command>\r\n");

		return this;
	}
	
	/**
	 * The group id is inserted as given, without escaping.
	 */
	public RtuRequestBuilder deleteGroupContact(String groupId)
	{
		mRequest.append("<command name=\"Delete\" table=\"GroupContact\">\r\n");
		mRequest.append("<guid>");
		mRequest.append(groupId);
		mRequest.append("</guid>\r\n");
		mRequest.append("</command>\r\n");
		
		return this;
	}
	
	public RtuRequestBuilder editGroupContact(String groupId, String newName)
	{
		String escName = Utils.xmlEscape(newName);

		mRequest.append("<command name=\"Edit\" table=\"GroupContact\">\r\n");
		
		mRequest.append("<guid>");
		mRequest.append(groupId);
		mRequest.append("</guid>\r\n");

		mRequest.append("<name>");
		mRequest.append(escName);
		mRequest.append("</name>\r\n");
		mRequest.append("</command>\r\n");

		return this;
	}
	
	public RtuRequestBuilder getVCard(String contactId)
	{
		mRequest.append("<command name=\"Get\" table=\"VCard\">\r\n");
		
		mRequest.append("<guid>");
		mRequest.append(contactId);
		mRequest.append("</guid>\r\n");

		mRequest.append("</command>\r\n");

		return this;
	}
	
	/**
	 * Name and number are always written; group_guid and guid only when their ids are non-null.
	 */
	public RtuRequestBuilder createContact(String newContactId, String groupId, String name, String phoneNumber,
			String email, String sipId, String vCardInBase64)
	{
		String escName = Utils.xmlEscape(name);
		String escPhoneNumber = Utils.xmlEscape(phoneNumber);
		String escEmail = Utils.xmlEscape(email);
		String escSipId = Utils.xmlEscape(sipId);

		mRequest.append("<command name=\"Create\" table=\"Contact\">\r\n");
		
		if(groupId != null)
		{
			mRequest.append("<group_guid>");
			mRequest.append(groupId);
			mRequest.append("</group_guid>\r\n");
		}
		
		if(newContactId != null)
		{
			mRequest.append("<guid>");
			mRequest.append(newContactId);
			mRequest.append("</guid>\r\n");
		}
		
		mRequest.append("<name>");
		mRequest.append(escName);
		mRequest.append("</name>\r\n");
		
		mRequest.append("<number>");
		mRequest.append(escPhoneNumber);
		mRequest.append("</number>\r\n");
		
		// The test is on the escaped value, so whether a null sipId or email omits the tag depends
		// on what Utils.xmlEscape returns for null.
		if(escSipId != null)
		{
			mRequest.append("<jid>");
			mRequest.append(escSipId);
			mRequest.append("</jid>\r\n");
		}
		
		if(escEmail != null)
		{
			mRequest.append("<email>");
			mRequest.append(escEmail);
			mRequest.append("</email>\r\n");
		}
		
		// vCard data is appended without escaping; Base64 text uses only letters, digits, '+', '/'
		// and '=', none of which are XML markup characters.
		if(vCardInBase64 != null)
		{
			mRequest.append("<vcard>");
			mRequest.append(vCardInBase64);
			mRequest.append("</vcard>\r\n");
		}
		
		mRequest.append("</command>\r\n");

		return this;
	}
	
	/**
	 * Sends the same Create/Contact command as createContact but with only the group and contact
	 * ids, and no name or number.
	 */
	public RtuRequestBuilder addContactToGroup(String contactId, String groupId)
	{
		mRequest.append("<command name=\"Create\" table=\"Contact\">\r\n");
		
		mRequest.append("<group_guid>");
		mRequest.append(groupId);
		mRequest.append("</group_guid>\r\n");
		
		mRequest.append("<guid>");
		mRequest.append(contactId);
		mRequest.append("</guid>\r\n");
		
		mRequest.append("</command>\r\n");

		return this;
	}

	/**
	 * group_guid is optional here: null omits it and only the contact guid is sent.
	 */
	public RtuRequestBuilder deleteContact(String groupId, String contactId)
	{
		mRequest.append("<command name=\"Delete\" table=\"Contact\">\r\n");
		
		if(groupId != null)
		{
			mRequest.append("<group_guid>");
			mRequest.append(groupId);
			mRequest.append("</group_guid>\r\n");
		}
		
		mRequest.append("<guid>");
		mRequest.append(contactId);
		mRequest.append("</guid>\r\n");
		mRequest.append("</command>\r\n");
		
		return this;
	}
	
	/**
	 * Only the contact guid is required; each other field is written only when it is non-null, so
	 * the command carries just the fields being changed.
	 */
	public RtuRequestBuilder editContact(String contactId, String name, String phoneNumber,
			String email, String sipId, String vCardInBase64)
	{
		String escName = Utils.xmlEscape(name);
		String escPhoneNumber = Utils.xmlEscape(phoneNumber);
		String escEmail = Utils.xmlEscape(email);
		String escSipId = Utils.xmlEscape(sipId);

		mRequest.append("<command name=\"Edit\" table=\"Contact\">\r\n");
		
		mRequest.append("<guid>");
		mRequest.append(contactId);
		mRequest.append("</guid>\r\n");
		
		if(escName != null)
		{
			mRequest.append("<name>");
			mRequest.append(escName);
			mRequest.append("</name>\r\n");
		}
		
		if(escPhoneNumber != null)
		{
			mRequest.append("<number>");
			mRequest.append(escPhoneNumber);
			mRequest.append("</number>\r\n");
		}
		
		if(escSipId != null)
		{
			mRequest.append("<jid>");
			mRequest.append(escSipId);
			mRequest.append("</jid>\r\n");
		}
		
		if(escEmail != null)
		{
			mRequest.append("<email>");
			mRequest.append(escEmail);
			mRequest.append("</email>\r\n");
		}
		
		if(vCardInBase64 != null)
		{
			mRequest.append("<vcard>");
			mRequest.append(vCardInBase64);
			mRequest.append("</vcard>\r\n");
		}
		
		mRequest.append("</command>\r\n");

		return this;
	}
	
	public RtuRequestBuilder getUserTerminal()
	{
		mRequest.append("<command name=\"Get\" table=\"UserTerminal\">\r\n");
		mRequest.append("</command>\r\n");

		return this;
	}
	
	/**
	 * The client type is always the fixed text Android. TextUtils.isEmpty is true for both null
	 * and "", so an empty or missing token omits device_token and enabled_receiving_call together
	 * and receiveCall has no effect; editUserTerminal sends an empty token.
	 */
	public RtuRequestBuilder createUserTerminal(String terminalName, boolean receiveCall, String pushToken)
	{
		String escTerminalName = Utils.xmlEscape(terminalName);

		mRequest.append("<command name=\"Create\" table=\"UserTerminal\">\r\n");
		
		mRequest.append("<terminal_description>");
		mRequest.append(escTerminalName);
		mRequest.append("</terminal_description>\r\n");
		
		mRequest.append("<rtu_client_type>Android</rtu_client_type>\r\n");
		
		if(!TextUtils.isEmpty(pushToken))
		{
			mRequest.append("<device_token>");
			mRequest.append(pushToken);
			mRequest.append("</device_token>\r\n");

			mRequest.append("<enabled_receiving_call>");
			mRequest.append(receiveCall ? "true" : "false");
			mRequest.append("</enabled_receiving_call>\r\n");
		}
		
		mRequest.append("</command>\r\n");

		return this;
	}
	
	/**
	 * enabled_receiving_call is sent alongside device_token; an empty token (push unregistration)
	 * is sent as well, a null one sends neither.
	 */
	public RtuRequestBuilder editUserTerminal(String id, String terminalName, boolean receiveCall,
			String pushToken)
	{
		String escTerminalName = Utils.xmlEscape(terminalName);
		
		mRequest.append("<command name=\"Edit\" table=\"UserTerminal\">\r\n");

		mRequest.append("<terminal_id>");
		mRequest.append(id);
		mRequest.append("</terminal_id>\r\n");
		
		mRequest.append("<terminal_description>");
		mRequest.append(escTerminalName);
		mRequest.append("</terminal_description>\r\n");
		
		if(pushToken != null)
		{
			mRequest.append("<device_token>");
			mRequest.append(pushToken);
			mRequest.append("</device_token>\r\n");
			
			mRequest.append("<enabled_receiving_call>");
			mRequest.append(receiveCall ? "true" : "false");
			mRequest.append("</enabled_receiving_call>\r\n");
		}
		
		mRequest.append("</command>\r\n");

		return this;
	}
	
	public RtuRequestBuilder deleteUserTerminal(String id)
	{
		mRequest.append("<command name=\"Delete\" table=\"UserTerminal\">\r\n");
		
		mRequest.append("<terminal_id>");
		mRequest.append(id);
		mRequest.append("</terminal_id>\r\n");
		
		mRequest.append("</command>\r\n");

		return this;
	}
	
	public RtuRequestBuilder getMissedCalls()
	{
		mRequest.append("<command name=\"Get\" table=\"MissedCall\">\r\n");
		
		mRequest.append("</command>\r\n");

		return this;
	}
	
	public RtuRequestBuilder getCallForwardingSettings()
	{
		mRequest.append("<command name=\"Get\" table=\"AdditionalForwarding\">\r\n");
		
		mRequest.append("</command>\r\n");

		return this;
	}
	
	/**
	 * Writes a single <item> addressed by guid with the fixed priority 999999, whatever the input;
	 * StringBuilder.append(boolean) writes isDndActive as true or false.
	 */
	public RtuRequestBuilder editDoNotDisturbSettings(String dndGuid,
			boolean isDndActive)
	{
		mRequest.append("<command name=\"Edit\" table=\"AdditionalForwarding\">\r\n");
		
		mRequest.append("<item>");
		mRequest.append("<guid>");
		mRequest.append(dndGuid);
		mRequest.append("</guid>\r\n");
		
		mRequest.append("<priority>");
		mRequest.append("999999");
		mRequest.append("</priority>\r\n");
		
		mRequest.append("<enabled>");
		mRequest.append(isDndActive);
		mRequest.append("</enabled>\r\n");
		mRequest.append("</item>\r\n");
		mRequest.append("</command>\r\n");

		return this;
	}
	
	/**
	 * Writes one <item> per entry in list order; an empty list gives a Create command with no
	 * items. versionInfo is used only to choose the voice mail service text.
	 */
	public RtuRequestBuilder createCallForwardingSettings(ArrayList<RtuCallForwardingInfo> setToCreate, RtuVersionInfo versionInfo)
	{
		mRequest.append("<command name=\"Create\" table=\"AdditionalForwarding\">\r\n");
		
		for(RtuCallForwardingInfo setItem : setToCreate)
		{
			mRequest.append("<item>");
			
			mRequest.append("<service>");
			// Voice mail entries take their service text from
			// RtuCallForwardingInfo.getVmsString(versionInfo); every other type uses
			// RtuServicesInfo.CALL_FORWARD.
			if(setItem.getType() == CallForwardingType.VOICE_MAIL_CALL_FORWARDING)
				mRequest.append(RtuCallForwardingInfo.getVmsString(versionInfo));
			else
				mRequest.append(RtuServicesInfo.CALL_FORWARD);
			mRequest.append("</service>\r\n");
			
			mRequest.append("<source>");
			mRequest.append(setItem.getFromNumber());
			mRequest.append("</source>\r\n");
			
			mRequest.append("<priority>");
			mRequest.append(setItem.getPriority());
			mRequest.append("</priority>\r\n");
			
			// The target number is left out for voice mail entries and whenever it is empty;
			// getToNumber() must not be null, or isEmpty() throws.
			if(!setItem.getToNumber().isEmpty() && setItem.getType() !=
					CallForwardingType.VOICE_MAIL_CALL_FORWARDING)
			{
				mRequest.append("<forward>");
				mRequest.append(setItem.getToNumber());
				mRequest.append("</forward>\r\n");
			}
			
			mRequest.append("<state>");
			mRequest.append(setItem.getCondition().getConditionAsString());
			mRequest.append("</state>\r\n");

			// A timeout is written only for the UNANSWERED condition, so timer values on other
			// conditions are dropped.
			if(setItem.getCondition() == CallForwardingCondition.UNANSWERED)
			{
				mRequest.append("<timeout>");
				mRequest.append(setItem.getUnansweredTimer());
				mRequest.append("</timeout>\r\n");
			}
			
			mRequest.append("<enabled>");
			mRequest.append(setItem.isIsEnabled());
			mRequest.append("</enabled>\r\n");
			
			// The schedule always carries both switches and all seven day flags; each day is true
			// only when the entry's weekday set contains it.
			mRequest.append("<schedule>");

			mRequest.append("<time_enabled>");
			mRequest.append(setItem.isTimeEnabled());
			mRequest.append("</time_enabled>\r\n");
			
			mRequest.append("<time_from>");
			mRequest.append(setItem.getFromTime());
			mRequest.append("</time_from>\r\n");
			
			mRequest.append("<time_to>");
			mRequest.append(setItem.getToTime());
			mRequest.append("</time_to>\r\n");

			mRequest.append("<days_enabled>");
			mRequest.append(setItem.isDaysEnabled());
			mRequest.append("</days_enabled>\r\n");
			
			mRequest.append("<monday>");
			if(setItem.getCallForwardingWeekDays().contains(CallForwardingWeekDays.MONDAY))
				mRequest.append("true");
			else
				mRequest.append("false");
			mRequest.append("</monday>\r\n");
			
			mRequest.append("<tuesday>");
			if(setItem.getCallForwardingWeekDays().contains(CallForwardingWeekDays.TUESDAY))
				mRequest.append("true");
			else
				mRequest.append("false");
			mRequest.append("</tuesday>\r\n");
			
			mRequest.append("<wednesday>");
			if(setItem.getCallForwardingWeekDays().contains(CallForwardingWeekDays.WEDNESDAY))
				mRequest.append("true");
			else
				mRequest.append("false");
			mRequest.append("</wednesday>\r\n");
			
			mRequest.append("<thursday>");
			if(setItem.getCallForwardingWeekDays().contains(CallForwardingWeekDays.THURSDAY))
				mRequest.append("true");
			else
				mRequest.append("false");
			mRequest.append("</thursday>\r\n");
			
			mRequest.append("<friday>");
			if(setItem.getCallForwardingWeekDays().contains(CallForwardingWeekDays.FRIDAY))
				mRequest.append("true");
			else
				mRequest.append("false");
			mRequest.append("</friday>\r\n");
			
			mRequest.append("<saturday>");
			if(setItem.getCallForwardingWeekDays().contains(CallForwardingWeekDays.SATURDAY))
				mRequest.append("true");
			else
				mRequest.append("false");
			mRequest.append("</saturday>\r\n");
			
			mRequest.append("<sunday>");
			if(setItem.getCallForwardingWeekDays().contains(CallForwardingWeekDays.SUNDAY))
				mRequest.append("true");
			else
				mRequest.append("false");
			mRequest.append("</sunday>\r\n");

			mRequest.append("</schedule>\r\n");

			mRequest.append("</item>\r\n");
		}
		
		mRequest.append("</command>\r\n");

		return this;
	}

	/**
	 * Entries are addressed by guid, and unlike createCallForwardingSettings no <service> element
	 * is written.
	 */
	public RtuRequestBuilder editCallForwardingSettings(ArrayList<RtuCallForwardingInfo> setToEdit)
	{
		mRequest.append("<command name=\"Edit\" table=\"AdditionalForwarding\">\r\n");
		
		for(RtuCallForwardingInfo setItem : setToEdit)
		{
			mRequest.append("<item>");
			
			mRequest.append("<guid>");
			mRequest.append(setItem.getGuid());
			mRequest.append("</guid>\r\n");
			
			mRequest.append("<priority>");
			mRequest.append(setItem.getPriority());
			mRequest.append("</priority>\r\n");
			
			mRequest.append("<source>");
			mRequest.append(setItem.getFromNumber());
			mRequest.append("</source>\r\n");
			
			// The target is written whenever it is non-empty, with no check on the forwarding type
			// as in the create path.
			if(!setItem.getToNumber().isEmpty())
			{
				mRequest.append("<forward>");
				mRequest.append(setItem.getToNumber());
				mRequest.append("</forward>\r\n");
			}
			
			mRequest.append("<state>");
			mRequest.append(setItem.getCondition().getConditionAsString());
			mRequest.append("</state>\r\n");

			if(setItem.getCondition() == CallForwardingCondition.UNANSWERED)
			{
				mRequest.append("<timeout>");
				mRequest.append(setItem.getUnansweredTimer());
				mRequest.append("</timeout>\r\n");
			}
			
			mRequest.append("<enabled>");
			mRequest.append(setItem.isEnabled());
			mRequest.append("</enabled>\r\n");
			
			mRequest.append("<schedule>");

			mRequest.append("<time_enabled>");
			mRequest.append(setItem.isTimeEnabled());
			mRequest.append("</time_enabled>\r\n");
			
			mRequest.append("<time_from>");
			mRequest.append(setItem.getFromTime());
			mRequest.append("</time_from>\r\n");
			
			mRequest.append("<time_to>");
			mRequest.append(setItem.getToTime());
			mRequest.append("</time_to>\r\n");

			mRequest.append("<days_enabled>");
			// Logs the entry's numbers and days flag while the <days_enabled> tag is still open;
			// the log does not change the request text.
			RtuLog.d("dbg", "setDaysEnabled: (" + setItem.getFromNumber() + " -> " + setItem.getToNumber() +
					")" + setItem.isDaysEnabled());
			mRequest.append(setItem.isDaysEnabled());
			mRequest.append("</days_enabled>\r\n");
			
			mRequest.append("<monday>");
			if(setItem.getCallForwardingWeekDays().contains(CallForwardingWeekDays.MONDAY))
				mRequest.append("true");
			else
				mRequest.append("false");
			mRequest.append("</monday>\r\n");
			
			mRequest.append("<tuesday>");
			if(setItem.getCallForwardingWeekDays().contains(CallForwardingWeekDays.TUESDAY))
				mRequest.append("true");
			else
				mRequest.append("false");
			mRequest.append("</tuesday>\r\n");
			
			mRequest.append("<wednesday>");
			if(setItem.getCallForwardingWeekDays().contains(CallForwardingWeekDays.WEDNESDAY))
				mRequest.append("true");
			else
				mRequest.append("false");
			mRequest.append("</wednesday>\r\n");
			
			mRequest.append("<thursday>");
			if(setItem.getCallForwardingWeekDays().contains(CallForwardingWeekDays.THURSDAY))
				mRequest.append("true");
			else
				mRequest.append("false");
			mRequest.append("</thursday>\r\n");
			
			mRequest.append("<friday>");
			if(setItem.getCallForwardingWeekDays().contains(CallForwardingWeekDays.FRIDAY))
				mRequest.append("true");
			else
				mRequest.append("false");
			mRequest.append("</friday>\r\n");
			
			mRequest.append("<saturday>");
			if(setItem.getCallForwardingWeekDays().contains(CallForwardingWeekDays.SATURDAY))
				mRequest.append("true");
			else
				mRequest.append("false");
			mRequest.append("</saturday>\r\n");
			
			mRequest.append("<sunday>");
			if(setItem.getCallForwardingWeekDays().contains(CallForwardingWeekDays.SUNDAY))
				mRequest.append("true");
			else
				mRequest.append("false");
			mRequest.append("</sunday>\r\n");

			mRequest.append("</schedule>\r\n");
			
			mRequest.append("</item>\r\n");
		}
		
		mRequest.append("</command>\r\n");

		return this;
	}
	
	/**
	 * Each entry contributes only its guid; all other fields of the entries are ignored.
	 */
	public RtuRequestBuilder deleteCallForwardingSettings(ArrayList<RtuCallForwardingInfo> setToDelete)
	{
		mRequest.append("<command name=\"Delete\" table=\"AdditionalForwarding\">\r\n");
		
		for(RtuCallForwardingInfo setItem : setToDelete)
		{
			mRequest.append("<item>");
			
			mRequest.append("<guid>");
			mRequest.append(setItem.getGuid());
			mRequest.append("</guid>\r\n");
			
			mRequest.append("</item>\r\n");
		}
		
		mRequest.append("</command>\r\n");
		
		return this;
	}
	
	/**
	 * Each string becomes one <item><guid> pair in list order, inserted without escaping.
	 */
	public RtuRequestBuilder deleteMissedCalls(ArrayList<String> callsGuidList)
	{
		mRequest.append("<command name=\"Delete\" table=\"MissedCall\">\r\n");
		
		for(String item : callsGuidList)
		{
			mRequest.append("<item>");
			
			mRequest.append("<guid>");
			mRequest.append(item);
			mRequest.append("</guid>\r\n");
			
			mRequest.append("</item>\r\n");
		}
		
		mRequest.append("</command>\r\n");

		return this;
	}
	
	public RtuRequestBuilder getVoicemailMessages()
	{
		mRequest.append("<command name=\"Get\" table=\"VoiceMailMessageList\">\r\n");
		
		mRequest.append("</command>\r\n");

		return this;
	}
}
