/*
 * Shows the notification list by placing a NotificationFragment into the fragment_content
 * container of its layout. The activity's own only control is the back button, which finishes it.
 */
package com.solvitor.smartzone.activity;

import android.os.Bundle;
import android.view.View;

import com.solvitor.smartzone.R;

public class NotificationListActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "sz.ui";
    @Override
    protected String getPageName() {
        return NotificationListActivity.class.getSimpleName();
    }

    private View backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_list);

        initData();
        initViews();
    }

    private void initData() {}

    private void initViews(){
        backButton = findViewById(R.id.nav_bar_back);
        backButton.setOnClickListener(this);

        NotificationFragment contentFragment = new NotificationFragment();
        // The fragment is marked prepared before the transaction attaches it.
        contentFragment.markPrepared();
        // commitAllowingStateLoss lets the replace go through even after the state has been saved,
        // at the cost that this change may be missing if the state is restored.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_content, contentFragment)
                .commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onClick(View v) {
        if(v.equals(backButton)) {
            finish();
        }
    }

}
