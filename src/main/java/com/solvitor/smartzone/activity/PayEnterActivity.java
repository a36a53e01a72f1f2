/*
 * Entry menu for payments, offering three choices plus a back button that finishes the activity.
 * The management fee button opens ManagePayActivity. The car fee button opens CarPayActivity only
 * when the data manager reports a car for the current house; otherwise it shows a toast saying the
 * house has no car.
 */
package com.solvitor.smartzone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.data.DataManager;
import com.solvitor.smartzone.util.CommonUtils;

public class PayEnterActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "sz.ui";
    @Override
    protected String getPageName() {
        return PayEnterActivity.class.getSimpleName();
    }

    private View backButton, managerButton, carButton, otherButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_enter);

        initData();
        initViews();
    }

    private void initData() {}

    private void initViews() {
        backButton = findViewById(R.id.nav_bar_back);
        managerButton = findViewById(R.id.btn_manager);
        carButton = findViewById(R.id.btn_car);
        otherButton = findViewById(R.id.btn_other);

        backButton.setOnClickListener(this);
        managerButton.setOnClickListener(this);
        carButton.setOnClickListener(this);
        otherButton.setOnClickListener(this);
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
        if (v.equals(backButton)) {
            finish();
        } else if (v.equals(managerButton)) {
            // Starts the next screen through CommonUtils.startActivitySafely rather than calling
            // startActivity directly.
            CommonUtils.startActivitySafely(this, new Intent(this, ManagePayActivity.class));
        } else if (v.equals(carButton)) {
            // The car check runs at tap time, so it reflects the current house at that moment.
            if (DataManager.getInstance().hasCar()) {
                CommonUtils.startActivitySafely(this, new Intent(this, CarPayActivity.class));
            } else {
                Toast.makeText(this, R.string.current_house_no_car, Toast.LENGTH_SHORT).show();
            }
        } else if (v.equals(otherButton)) {

        }
    }
}
