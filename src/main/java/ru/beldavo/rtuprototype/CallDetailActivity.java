/*
 * Hosts the call-detail fragment full-screen. It reads a list position and a missed-calls flag
 * from the launching intent and adds a fragment built from them under a fixed tag. The action
 * bar's home button and the back key both leave the screen.
 */
package ru.beldavo.rtuprototype;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.view.MenuItem;

import ru.beldavo.rtuprototype.common.Utils;

public class CallDetailActivity extends SoftphoneActivity
{
	private final static String TAG = "CallDetailActivity";
	@Override
	@TargetApi(11)
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Skips all setup if finish() was already requested, for instance by the base class during
		// its own onCreate.
		if (!isFinishing())
		{
			if (getIntent() != null)
			{				
		        if (Utils.hasHoneycomb())
		        {
		        	getActionBar().setDisplayHomeAsUpEnabled(true);
		        }

				// Missing extras fall back to position 0 in the full, non-missed list.
				int position = getIntent().getIntExtra("CALL_LOG", 0);
				boolean useMissed = getIntent().getBooleanExtra("CALL_LOG_USE_MISSED", false);

				// Add detail fragment to content view if it wasn't added yet
				if (getSupportFragmentManager().findFragmentByTag(TAG) == null)
				{
					// Only reached when no fragment carries TAG; a recreated activity restores its
					// fragment, so this check keeps a second copy from being stacked.
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.add(android.R.id.content, CallDetailFragment.newInstance(position, useMissed),
						TAG);
					ft.commit();
				}
			}
			else
			{
				// If no intent, close activity
				finish();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean res = true;
		switch (item.getItemId())
		{
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				finish();
				break;
			default:
				res = super.onOptionsItemSelected(item);
		}
		return res;
	}

	@Override
	public void onBackPressed()
	{
		// Back only finishes this activity, without the base class's handling.
		finish();
	}
}
