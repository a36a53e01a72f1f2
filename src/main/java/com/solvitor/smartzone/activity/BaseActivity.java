/*
 * Reports each screen to Umeng analytics as a page. onResume opens the page and onPause closes it
 * under the same name, which defaults to the class's simple name.
 */
package com.solvitor.smartzone.activity;

import android.support.v4.app.FragmentActivity;

import com.umeng.analytics.MobclickAgent;

/**
 * Base of the app's screens. Each screen names its page through getPageName(), which is reported
 * to the analytics while the screen is in front.
 */
public abstract class BaseActivity extends FragmentActivity {

    protected String getPageName() {
        return getClass().getSimpleName();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getPageName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getPageName());
    }
}
