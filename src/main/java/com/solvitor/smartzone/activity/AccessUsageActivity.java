/*
 * Shows the access usage layout and closes when the nav bar's back button is tapped. Its data
 * setup and teardown add no work beyond BaseActivity.
 */
package com.solvitor.smartzone.activity;

import android.os.Bundle;
import android.view.View;

import com.solvitor.smartzone.R;

public class AccessUsageActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = AccessUsageActivity.class.getSimpleName();

    private View backButton;

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access_usage);
        initData();
        initViews();
    }

    private void initData() {
    }

    private void initViews() {
        this.backButton = findViewById(R.id.nav_bar_back);
        // The back button is the only view wired to onClick, and onClick finishes the activity
        // only when that view is tapped.
        this.backButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(this.backButton)) {
            finish();
        }
    }
}
