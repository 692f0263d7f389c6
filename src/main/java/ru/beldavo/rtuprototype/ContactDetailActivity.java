/*
 * Opens the detail fragment for the contact Uri passed as the intent data, and closes at once when
 * there is none. The fragment is added only when none is registered under TAG, so a recreated
 * activity keeps its restored fragment instead of stacking a second one on top.
 */
package ru.beldavo.rtuprototype;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.MenuItem;

/**
 * Hosts ContactDetailFragment for the contact lookup Uri given as the intent data.
 */
public class ContactDetailActivity extends SoftphoneActivity {
    /**
     * Tag used to find a detail fragment that is already attached after recreation.
     */
    private static final String TAG = "ContactDetailActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class may already have finished the activity in its onCreate.
        if (isFinishing()) {
            return;
        }
        final Uri contactUri = getIntent() != null ? getIntent().getData() : null;
        if (contactUri == null) {
            finish();
            return;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (getSupportFragmentManager().findFragmentByTag(TAG) == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(android.R.id.content, ContactDetailFragment.newInstance(contactUri), TAG);
            ft.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
