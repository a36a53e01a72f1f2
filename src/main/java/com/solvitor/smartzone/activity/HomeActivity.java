/*
 * Sets up a three-tab pager whose fragments are reused after recreation, keeps the pager and
 * bottom bar in step, and closes itself on account broadcasts. onCreate runs initData first
 * because initViews builds the adapter from the fragments array that initData fills. Selecting a
 * page, by swipe or by a bottom-bar tap, moves the bar and calls startLoading on that tab's
 * fragment. Page 0 is started directly, since the pager reports no selection for its first page. A
 * local receiver is registered in initData and unregistered in onDestroy.
 */
package com.solvitor.smartzone.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.data.AccountPrefs;
import com.solvitor.smartzone.ui.IconTextPageIndicator;
import com.solvitor.smartzone.util.BroadcastActions;
import com.solvitor.smartzone.util.Navigator;

/**
 * 主页面
 * Hosts the zone, access and user tabs; a tab loads its data the first time it is shown.
 */
public class HomeActivity extends BaseActivity implements IconTextPageIndicator.PageClickListener {
    private static final String TAG = HomeActivity.class.getSimpleName();

    private ViewPager pager;
    private IconTextPageIndicator bottomBar;
    private LazyLoadFragment[] fragments;

    private AccountReceiver accountReceiver;

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        initData();
        initViews();
    }

    private void initData() {
        // The order is the order of the tabs in the bottom bar.
        fragments = new LazyLoadFragment[] {new ZoneFragment(), new AccessFragment(), new UserFragment()};
        for (int i = 0; i < fragments.length; i++) {
            // Recreated, the pager shows the tabs the system restored under its tags, not new ones.
            Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
            if (restored != null) {
                fragments[i] = (LazyLoadFragment) restored;
            }
        }
        // Every tab, whether new or restored, is marked prepared before initViews can call
        // startLoading on any of them.
        for (LazyLoadFragment fragment : fragments) {
            fragment.markPrepared();
        }

        IntentFilter filter = new IntentFilter(BroadcastActions.ACTION_NEED_ACTIVE);
        filter.addAction(BroadcastActions.ACTION_LOGOFF);
        accountReceiver = new AccountReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(accountReceiver, filter);
    }

    private void initViews() {
        pager = (ViewPager) findViewById(R.id.pager);
        bottomBar = (IconTextPageIndicator) findViewById(R.id.bottom_bar);

        // With three tabs the limit is 2, so every tab stays created while the user moves between
        // them.
        pager.setOffscreenPageLimit(fragments.length - 1);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the bottom bar in step when the page changes by swipe as well as by tap.
                bottomBar.goToPage(position);
                fragments[position].startLoading();
            }
        });
        bottomBar.setPageIndicatorClickListener(this);

        fragments[0].startLoading();
    }

    @Override
    public void onPageClicked(int index) {
        if (index >= 0) {
            // Negative indices from the bar are ignored. Passing false jumps without the scroll
            // animation, and a real change still reaches onPageSelected above.
            pager.setCurrentItem(index, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(accountReceiver);
    }

    /**
     * Log-off closes this page, whoever logged out opens login. need_active is sent after the
     * server asked for the account to be activated again (the session was already logged out): go
     * to activation as the login page does.
     */
    private class AccountReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(BroadcastActions.ACTION_NEED_ACTIVE, intent.getAction())) {
                // Opens the edit-user screen as a new task with the stored account, and only then
                // finishes. Any other action only finishes.
                Navigator.openEditUserNewTask(HomeActivity.this, AccountPrefs.getAccount());
            }
            finish();
        }
    }
}
