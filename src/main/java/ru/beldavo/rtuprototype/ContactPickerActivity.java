/*
 * Picks a contact from a list sorted by name and returns a single phone number for it. A
 * CursorLoader over the contacts provider feeds the SimpleCursorAdapter. A tap reads that row's
 * name and lookup key from the adapter's cursor and collects the contact's numbers through
 * AndroidContactOperations. It then returns an error, returns the only number, or shows a chooser,
 * and each path ends with setResult and finish.
 */
package ru.beldavo.rtuprototype;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.model.AndroidContactOperations;

/**
 * Lists the contacts and returns the picked one's name and number (RESULT_OK with
 * "CONTACT_NAME_EXTRA" and "CONTACT_NUMBER_EXTRA"). A contact without a number returns
 * "CONTACT_PICKER_ERROR_MESSAGE_EXTRA" instead; with several numbers the user chooses one.
 */
public class ContactPickerActivity extends SherlockFragmentActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /**
     * Column order matters: onItemClick reads index 1 as the lookup key and index 2 as the display
     * name.
     */
    private static final String[] PROJECTION = {
            Contacts._ID,
            Contacts.LOOKUP_KEY,
            Contacts.DISPLAY_NAME,
    };

    private SimpleCursorAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_picker);
        setTitle(R.string.contact_picker_title);

        // The adapter starts without a cursor, which onLoadFinished supplies. Flag 0 leaves
        // requerying to the loader.
        mAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null,
                new String[]{Contacts.DISPLAY_NAME}, new int[]{android.R.id.text1}, 0);
        final ListView list = (ListView) findViewById(R.id.lvPickerContacts);
        list.setEmptyView(findViewById(R.id.tvPickerEmpty));
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
        // Loader id 0 is the only loader. initLoader reuses an existing loader when the activity
        // is recreated.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Rows without a display name are left out, and the rest are sorted by name in ascending
        // order.
        return new CursorLoader(this, Contacts.CONTENT_URI, PROJECTION,
                Contacts.DISPLAY_NAME + " IS NOT NULL", null, Contacts.DISPLAY_NAME + " ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the cursor the loader is about to close, so the list stops reading from it.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Cursor cursor = mAdapter.getCursor();
        // A tap can arrive before the cursor has loaded or after it was swapped out, and either
        // case is ignored.
        if (cursor == null || !cursor.moveToPosition(position)) {
            return;
        }
        final String name = cursor.getString(2);
        // Duplicates from several raw contacts are shown once.
        final ArrayList<String> numbers = new ArrayList<String>(new LinkedHashSet<String>(
                AndroidContactOperations.getPhoneNumbers(getContentResolver(), cursor.getString(1))));
        // Even with no number, the result is RESULT_OK and the name is still returned next to the
        // error text.
        if (numbers.isEmpty()) {
            setResult(RESULT_OK, new Intent().putExtra("CONTACT_NAME_EXTRA", name)
                    .putExtra("CONTACT_PICKER_ERROR_MESSAGE_EXTRA", getString(R.string.cannot_find_phone_numbers)));
            finish();
        } else if (numbers.size() == 1) {
            returnContact(name, numbers.get(0));
        } else {
            // The chooser shows the deduplicated numbers in the order first found, and the chosen
            // index maps back into the same array.
            final String[] items = numbers.toArray(new String[numbers.size()]);
            new AlertDialog.Builder(this).setTitle(R.string.select_number)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            returnContact(name, items[which]);
                        }
                    }).show();
        }
    }

    private void returnContact(String name, String number) {
        setResult(RESULT_OK, new Intent().putExtra("CONTACT_NAME_EXTRA", name)
                .putExtra("CONTACT_NUMBER_EXTRA", number));
        finish();
    }
}
