/*
 * Shows the app version and a set of items. Back closes the screen, and the policy and usage items
 * open a web view whose URL and title come from string resources. onCreate sets the layout before
 * initViews looks up views by id. All item clicks go to one onClick, which picks the action by
 * comparing the clicked view with the stored fields.
 */
package com.solvitor.smartzone.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.util.AppInfo;
import com.solvitor.smartzone.util.Navigator;

public class AboutActivity extends BaseActivity implements View.OnClickListener{
    private final static String TAG = AboutActivity.class.getSimpleName();

    private View backButton;
    private View rateItem;
    private View usageItem;
    private View policyItem;

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initExtras();
        initViews();

    }

    private void initExtras() {

    }

    private void initViews() {
        backButton = findViewById(R.id.nav_bar_back);
        rateItem = findViewById(R.id.item_rate);
        usageItem = findViewById(R.id.item_usage);
        policyItem = findViewById(R.id.item_policy);

        // The text comes from AppInfo.versionName, which ZoneApp fills through AppInfo.init before
        // any activity starts.
        TextView verView = (TextView) findViewById(R.id.tv_ver);
        verView.setText(AppInfo.versionName);

        backButton.setOnClickListener(this);
        rateItem.setOnClickListener(this);
        usageItem.setOnClickListener(this);
        policyItem.setOnClickListener(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // View.equals is identity, so each branch matches exactly one of the views found in
        // initViews.
        if (v.equals(backButton)) {
            finish();
        }else if (v.equals(policyItem)) {
            Navigator.openWebView(this, getString(R.string.policy_url), getString(R.string.about_item_policy));
        }else if (v.equals(usageItem)) {
            Navigator.openWebView(this, getString(R.string.manual_url), getString(R.string.about_item_usage));
        }

    }

}
