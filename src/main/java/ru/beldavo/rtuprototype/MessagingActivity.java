/*
 * Shows an instant-messaging screen that talks to the messaging layer only through the softphone
 * event manager. Button handlers raise numbered events carrying Intent extras, and onNewEvent
 * receives numbered results and updates local state. The roster and currentContact are filled by
 * contact-list, add and remove results, and the send and contact-picker buttons read them, so no
 * message can be sent until a contact-list event has chosen a contact. Sent and received messages
 * become MessageItem rows in MessagesAdapter. The subscription starts in onCreate and ends in
 * onDestroy, and onResume requests online status every time the screen comes back.
 */
package ru.beldavo.rtuprototype;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.atlassian.jconnect.droid.ui.UiUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.SoftphoneEventListener;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.xmpp.XMPPModule;

public class MessagingActivity extends SherlockActivity implements SoftphoneEventListener {

    /**
     * Backs the message list; rows are only appended, in the order events arrive, and are never
     * removed.
     */
    private MessagesAdapter messagesAdapter;
    private ListView messagesList;
    /**
     * Stays null until a successful contact-list event. The add and remove handlers only edit it
     * once it exists, and the contact picker does nothing while it is null or empty.
     */
    private ArrayList<String> roster;
    /**
     * JID that the send button targets. When the list is replaced or the current entry is removed,
     * it is moved to another roster entry or to null.
     */
    private String currentContact = null;
    /**
     * Position in the status cycle of the set-status button. It is always 0 to 4, because only
     * that handler changes it.
     */
    private int statusFlag = 0;
    private SoftphoneManager mSoftphoneManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.messaging);

        mSoftphoneManager = SoftphoneManager.get(this);
        // Registers this activity for onNewEvent callbacks; the unsubscribe in onDestroy undoes
        // it.
        mSoftphoneManager.getEventManager().subscribe(this);

        // get messages list view and set adapter
        messagesAdapter = new MessagesAdapter(this, R.layout.im_item);
        messagesList = (ListView) findViewById(R.id.messages_list);
        messagesList.setAdapter(messagesAdapter);

        // add "send" button on click listener
        Button send_message = (Button)findViewById(R.id.test_message_send_button);
        send_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = UiUtil.getTextFromView(MessagingActivity.this, R.id.test_message_text);
                // A click sends only when there is non-empty text and a chosen contact; otherwise
                // it does nothing. The text box is not cleared here but only when the sent-result
                // event confirms the send, so a failed send leaves the text for another try.
                if ((message != null && !message.isEmpty())
                        && currentContact != null && !currentContact.isEmpty()) {
                    Intent sendMessageIntent = new Intent();
                    sendMessageIntent.putExtra("jid", currentContact);
                    sendMessageIntent.putExtra("jabber_message", message);
                    // request sending the message to the current contact
                    mSoftphoneManager.getEventManager().raiseNewEvent(
                            1035, sendMessageIntent);
                }
            }
        });

        // add "send file" button on click listener
        Button send_file = (Button)findViewById(R.id.test_message_send_file_button);
        send_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UiUtil.getTextFromView(MessagingActivity.this, R.id.test_message_text);
            }
        });

        // add "set status" button on click listener
        Button set_status = (Button)findViewById(R.id.button_set_status);
        set_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent setStatusIntent = new Intent();
                // Each press sends the next status in a fixed cycle: 0 Away, 1 XA, 2 DND, 3 Chat,
                // 4 Online, after which the flag goes back to 0. For example, five presses on a
                // fresh screen send Away, XA, DND, Chat and Online, and the sixth sends Away
                // again.
                switch (statusFlag) {
                    case 0:
                        statusFlag++;
                        setStatusIntent.putExtra("jabber_status",
                                XMPPModule.XMPPClientStatus.eIMAway.toString());
                        break;
                    case 1:
                        statusFlag++;
                        setStatusIntent.putExtra("jabber_status",
                                XMPPModule.XMPPClientStatus.eIMXA.toString());
                        break;
                    case 2:
                        statusFlag++;
                        setStatusIntent.putExtra("jabber_status",
                                XMPPModule.XMPPClientStatus.eIMDND.toString());
                        break;
                    case 3:
                        statusFlag++;
                        setStatusIntent.putExtra("jabber_status",
                                XMPPModule.XMPPClientStatus.eIMChat.toString());
                        break;
                    case 4:
                        statusFlag = 0;
                        setStatusIntent.putExtra("jabber_status",
                                XMPPModule.XMPPClientStatus.eIMOnline.toString());
                        break;
                    default:
                        break;
                }
                // request changing the IM status
                mSoftphoneManager.getEventManager().raiseNewEvent(
                        1032, setStatusIntent);
            }
        });

        // add "select contact" button on click listener
        Button select_contact = (Button)findViewById(R.id.button_select_contact);
        select_contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog lists an array copy of the roster. The chosen index is mapped back
                // through roster.get, and that entry becomes the new send target.
                if (roster != null && roster.size() > 0) {
                    String items[] = new String [roster.size()];
                    items = roster.toArray(items);
                    AlertDialog.Builder builder = new AlertDialog.Builder(MessagingActivity.this);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            currentContact = roster.get(item);
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    // Window features must be requested before the dialog sets its content, so
                    // this has to come before show.
                    alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alert.show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing before super.onDestroy stops events from reaching this activity once it is
        // gone.
        mSoftphoneManager.getEventManager().unsubscribe(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume, including the first one after onCreate, announces online status and raises
        // event 1033 with no payload. statusFlag is not reset, so the next button press continues
        // the cycle from where it was.
        Intent setStatusIntent = new Intent();
        setStatusIntent.putExtra("jabber_status", XMPPModule.XMPPClientStatus.eIMOnline.toString());
        mSoftphoneManager.getEventManager().raiseNewEvent(1032, setStatusIntent);
        mSoftphoneManager.getEventManager().raiseNewEvent(1033);
    }

    @Override
    public void onNewEvent(int eventType, Intent data) {
        // Check if event should be handled
        if (eventType == 1050) {
            // XMPP registration result
            boolean result = data.getBooleanExtra("result", false);
            // For this result only a failure is acted on, and only by logging it.
            if (!result) {
                RtuLog.e("XMPP module failed to register");
            }
        } else if (eventType == 1051) {
            // message sending result
            boolean result = data.getBooleanExtra("result", false);
            String message = data.getStringExtra("jabber_message");
            String jid = data.getStringExtra("jid");
            // A sent message is shown only when the send is confirmed and both the message and the
            // JID are present. The row is stamped with the local time at which this result is
            // handled, in the default locale's date-time style.
            if (!result) {
                RtuLog.e("XMPP module failed to send message");
            } else if (message != null && jid != null) {
                MessageItem item = new MessageItem();
                item.contact = "Sent to " + jid;
                item.message = message;
                DateFormat df = DateFormat.getDateTimeInstance();
                Date date = new Date();
                item.dateTime = df.format(date);
                messagesAdapter.add(item);
                messagesAdapter.notifyDataSetChanged();
                EditText msgEdit = (EditText) findViewById(R.id.test_message_text);
                if (msgEdit != null) {
                    msgEdit.setText("");
                }
            }
        } else if (eventType == 1052) {
            // nothing to do for this event
        } else if (eventType == 1053) {
            // status change result
            boolean result = data.getBooleanExtra("result", false);
            if (!result) {
                RtuLog.e("Failed to set status");
            }
        } else if (eventType == 1056) {
            // presence of a contact
            String sStatus = data.getStringExtra("jabber_status");
            String jid = data.getStringExtra("jid");
            XMPPModule.XMPPClientStatus status;
            try {
                // Enum.valueOf throws IllegalArgumentException for a name that is not an
                // XMPPClientStatus and NullPointerException when the extra is missing. In both
                // cases the event is logged and dropped.
                status = XMPPModule.XMPPClientStatus.valueOf(sStatus);
            } catch (IllegalArgumentException e) {
                RtuLog.e("Error status");
                return;
            } catch (NullPointerException e) {
                RtuLog.e("Error status");
                return;
            }
            // Any contact whose presence is not offline and whose JID is non-empty gets a fixed
            // text through the same send event the send button uses, so its result comes back as a
            // sent row.
            if (status != XMPPModule.XMPPClientStatus.eIMOffline && jid != null &&
                    !jid.isEmpty()) {
                Intent sendMessageIntent = new Intent();
                sendMessageIntent.putExtra("jid", jid);
                sendMessageIntent.putExtra("jabber_message", "TEST MESSAGE. Тестовое сообщение.");
                mSoftphoneManager.getEventManager().raiseNewEvent(
                        1035, sendMessageIntent);
            }
        } else if (eventType == 1054) {
            // incoming message
            String message = data.getStringExtra("jabber_message");
            String jid = data.getStringExtra("jid");
            // An incoming message missing either extra is logged instead of shown. Otherwise it
            // gets a "Received from" row stamped with the local handling time.
            if (message != null && jid != null) {
                MessageItem item = new MessageItem();
                item.contact = "Received from " + jid;
                item.message = message;
                DateFormat df = DateFormat.getDateTimeInstance();
                Date date = new Date();
                item.dateTime = df.format(date);
                messagesAdapter.add(item);
                messagesAdapter.notifyDataSetChanged();
            } else {
                RtuLog.e("Something wrong with message");
            }
        } else if (eventType == 1055) {
            // contact list
            boolean result = data.getBooleanExtra("result", false);
            if (!result) {
                RtuLog.e("Failed to receive contact list");
            } else {
                // The incoming list replaces the roster object as a whole.
                roster = data.getStringArrayListExtra("jabber_contacts");
                if (roster == null) {
                    RtuLog.e("Failed to parse contact list");
                }
                else {
                    // Keeps the send target valid after a roster refresh: a null target, or one no
                    // longer listed, falls back to the first entry. For example, roster [a, b]
                    // with current c gives a, and with current b it stays b. An empty list leaves
                    // the target unchanged.
                    if (!roster.isEmpty() && (currentContact == null || !roster.contains(currentContact)))
                        currentContact = roster.get(0);
                }
            }
        } else if (eventType == 1060) {
            // file transfer progress
            double progress = data.getDoubleExtra("progress", -1.0);
            // -1.0 is the default when the extra is missing, so only progress values actually sent
            // are logged.
            if (progress != -1.0) {
                RtuLog.i("Transfer progress: " + progress);
            }
        } else if (eventType == 1057) {
            // contact addition result
            boolean result = data.getBooleanExtra("result", false);
            String jid = data.getStringExtra("jid");
            if (!result || jid == null || jid.isEmpty()) {
                RtuLog.e("Failed to add contact");
            } else {
                // A confirmed addition is appended only if a roster already exists and does not
                // hold the JID yet. Duplicates therefore never appear, and an addition that
                // arrives before the first contact list is dropped.
                if (roster != null && !roster.contains(jid))
                    roster.add(jid);
            }
        } else if (eventType == 1058) {
            // contact removal result
            boolean result = data.getBooleanExtra("result", false);
            String jid = data.getStringExtra("jid");
            if (!result || jid == null || jid.isEmpty()) {
                RtuLog.e("Failed to remove contact");
            } else {
                // If the removed contact was the send target, the target moves to the first
                // remaining entry, or to null when the roster is now empty. Removing any other
                // contact leaves the target unchanged.
                if (roster != null && roster.contains(jid)) {
                    roster.remove(jid);
                    if (jid.equals(currentContact) && roster.size() > 0)
                        currentContact = roster.get(0);
                    else if (jid.equals(currentContact) && roster.size() == 0)
                        currentContact = null;
                }
            }
        }
    }

    // Message item data
    private class MessageItem {
        /**
         * contact holds a label, "Sent to " or "Received from " plus the JID, and dateTime is an
         * already formatted local time, so rows need no more formatting.
         */
        public String contact;
        public String dateTime;
        public String message;
    }

    /**
     * Array adapter over MessageItem rows; each row is the im_item layout filled from one item's
     * three strings.
     */
    private class MessagesAdapter extends ArrayAdapter<MessageItem> {
        public MessagesAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        private LayoutInflater getInflater(Context context) {
            return (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Reuses a recycled row when the list passes one and otherwise inflates a new one.
         * attachToRoot is false because the ListView adds the row itself, while passing the parent
         * still gives the row its layout parameters.
         */
        private View getOrInflate(Context context, int viewId, View convertView,
                                  ViewGroup parent) {
            if (convertView != null) {
                return convertView;
            } else {
                return getInflater(context).inflate(viewId, parent, false);
            }
        }

        // Return row
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows always come from this adapter's im_item layout, so the three text
            // views are looked up by id without checks. Every field is rewritten, so a reused row
            // shows no old text.
            View itemView = getOrInflate(getContext(), R.layout.im_item, convertView, parent);
            // Get message content
            MessageItem current = getItem(position);
            String contact = current.contact;
            String dt = current.dateTime;
            String content = current.message;
            // Set message content
            TextView msgContent = (TextView) itemView.findViewById(R.id.item_content);
            TextView msgContact = (TextView) itemView.findViewById(R.id.item_contact);
            TextView msgDT = (TextView) itemView.findViewById(R.id.item_datetime);
            msgContact.setText(contact);
            msgContent.setText(content);
            msgDT.setText(dt);
            return itemView;
        }
    }
}
