/*
 * Shows the camera layout with the current house's community name as its title, and closes on the
 * nav bar's back button.
 */
package com.solvitor.smartzone.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.data.DataManager;

public class CameraActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = CameraActivity.class.getSimpleName();

    private View backButton;

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        initData();
        initViews();
    }

    private void initData() {
    }

    private void initViews() {
        this.backButton = findViewById(R.id.nav_bar_back);

        TextView titleView = (TextView) findViewById(R.id.tv_title);
        // The result of getCurrentHouse is used without a null check, so a current house has to be
        // set before this page opens.
        titleView.setText(DataManager.getInstance().getCurrentHouse().mCommunity);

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
