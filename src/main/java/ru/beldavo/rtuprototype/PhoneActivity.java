/*
 * Builds the two-page phone screen and keeps the action bar tabs and the ViewPager in step:
 * selecting a tab moves the pager, and a page change selects the tab. The launching intent, and
 * any later one through onNewIntent, can ask for the call log page or a new registration. Event
 * subscription happens in onCreate and is undone in onDestroy only if it took place. The pager
 * adapter records both page fragments so that events and the back key can reach them.
 */
package ru.beldavo.rtuprototype;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import ru.ibatelecom.phone.R;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.integration.InsertNewContact;

/**
 * Main screen: a ViewPager with the dialer page and the call log page, switched by action bar
 * tabs. Event 1012 puts a number into the dialer, 1024 closes the screen.
 */
public class PhoneActivity extends SoftphoneActivity implements ActionBar.TabListener,
        ViewPager.OnPageChangeListener {

    /**
     * Boolean extra: open on the call log page (start from the missed calls notification).
     */
    public static final String EXTRA_SHOW_CALL_LOG = "SHOW_CALL_LOG_EXTRA";

    /**
     * Page indexes match the tab order, so a tab position and a pager index can be used in place
     * of each other.
     */
    private static final int PAGE_DIALER = 0;
    private static final int PAGE_CALL_LOG = 1;

    private ViewPager mPager;
    private DialerFragment mDialerFragment;
    private CallLogFragment mCallLogFragment;
    /**
     * Lets onDestroy unsubscribe only after onCreate has subscribed. An early finish skips both.
     */
    private boolean mIsSubscribed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class may already have finished the activity (no Linphone).
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_phone);

        mPager = (ViewPager) findViewById(R.id.vpPhonePages);
        mPager.setAdapter(new PhonePagerAdapter());
        mPager.setOnPageChangeListener(this);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.addTab(actionBar.newTab().setText(R.string.phone_tab_dialer).setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText(R.string.phone_tab_call_log).setTabListener(this));

        subscribeEvents();
        mIsSubscribed = true;
        // Runs after the pager exists, since it may switch to the call log page.
        showRequestedPage(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in line with the latest request.
        setIntent(intent);
        showRequestedPage(intent);
    }

    private void showRequestedPage(Intent intent) {
        // The two extras are checked independently, so one intent can open the call log and also
        // ask for a new registration.
        if (intent != null && intent.getBooleanExtra(EXTRA_SHOW_CALL_LOG, false)) {
            mPager.setCurrentItem(PAGE_CALL_LOG);
        }
        // a tap on the registration error notification asks for a new registration
        if (intent != null && intent.getBooleanExtra("IS_REGISTRATION_UPDATE_REQUIRED_EXTRA", false)) {
            RtuLog.i("RAISE_EVENT", "PhoneActivity -> EVENT_UPDATE_REGISTRATION");
            getSoftphoneManager().getEventManager().raiseNewEvent(1002, new Intent());
        }
    }

    @Override
    protected void onDestroy() {
        if (mIsSubscribed) {
            mIsSubscribed = false;
            unsubscribeEvents();
        }
        super.onDestroy();
    }

    @Override
    public void onNewEvent(int eventType, Intent data) {
        switch (eventType) {
            case 1012:
                RtuLog.i("RECEIVE_EVENT", "PhoneActivity <- EVENT_EDIT_BEFORE_CALL");
                mPager.setCurrentItem(PAGE_DIALER);
                // The number is applied only when the dialer fragment already exists and the event
                // carries a "number" extra. Otherwise only the page changes.
                if (mDialerFragment != null && data != null && data.getStringExtra("number") != null) {
                    mDialerFragment.setEditNumber(data.getStringExtra("number"));
                }
                break;
            case 1024:
                RtuLog.i("RECEIVE_EVENT", "PhoneActivity <- EVENT_FINISH_ALL");
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.activity_phone, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_settings:
                startActivity(new Intent(this, PreferenceSettingsActivity.class));
                return true;
            case R.id.menu_messaging:
                startActivity(new Intent(this, MessagingActivity.class));
                return true;
            case R.id.menu_add_contact:
                startActivity(new Intent(this, InsertNewContact.class).setAction(Intent.ACTION_INSERT));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // The call log leaves its select mode first.
        if (mPager != null && mPager.getCurrentItem() == PAGE_CALL_LOG && mCallLogFragment != null
                && mCallLogFragment.isInEditMode()) {
            mCallLogFragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Skips setCurrentItem when the pager already shows that page, as happens when
        // onPageSelected has just selected this tab.
        if (mPager.getCurrentItem() != tab.getPosition()) {
            mPager.setCurrentItem(tab.getPosition());
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the tab bar in step with swipes, since the page position equals the tab index.
        getSupportActionBar().setSelectedNavigationItem(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * The adapter sets the user-visible hints both pages rely on. Fragments restored by the
     * fragment manager come back through instantiateItem, so the references stay current.
     */
    private class PhonePagerAdapter extends FragmentPagerAdapter {
        PhonePagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            // Called only when the fragment manager holds no fragment for the position. Position 0
            // is the dialer, and any other position is the call log.
            return position == PAGE_DIALER ? new DialerFragment() : new CallLogFragment();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Whatever instance super returns, new or existing, is stored in the field for its
            // position.
            final Object fragment = super.instantiateItem(container, position);
            if (position == PAGE_DIALER) {
                mDialerFragment = (DialerFragment) fragment;
            } else {
                mCallLogFragment = (CallLogFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the two tabs added in onCreate.
            return 2;
        }
    }
}
