/*
 * Collects a visitor's name, phone, car plate and visit time, checks them, and posts an invitation
 * for the current house to the remote API. Tapping the date button opens a date picker. Its
 * confirm button stores the day and opens a time picker, whose callback stores the hour and minute
 * and shows the combined value. The confirm button runs validateInput, which reads the fields into
 * member state, and only when it passes does submitInvite turn that state into request parameters.
 * The request runs on the IO scheduler and delivers results on the main thread, where a successful
 * reply closes the screen with RESULT_OK.
 */
package com.solvitor.smartzone.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.ZoneApp;
import com.solvitor.smartzone.data.AccountPrefs;
import com.solvitor.smartzone.data.DataManager;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RequestBuilder;
import com.solvitor.smartzone.ui.WaitDialog;
import com.solvitor.smartzone.util.CommonUtils;
import com.solvitor.smartzone.util.DebugLog;
import com.solvitor.smartzone.util.NetworkErrors;

import java.util.Calendar;
import java.util.Date;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 新建访客邀请
 */
public class NewInviteActivity extends BaseActivity implements TimePickerDialog.OnTimeSetListener, DialogInterface.OnClickListener, View.OnClickListener {

    private static final String TAG = "sz.ui";

    private View backView; // NavBar返回按钮
    private EditText nameEdit; // 姓名编辑框
    private EditText phoneEdit; // 电话编辑框
    private EditText carEdit; // 车牌编辑框
    private TextView dateText; // 日期显示框
    private View dateButton; // 日期按钮
    private View confirmButton; // 邀请确认
    private WaitDialog progressDialog;
    private DatePickerDialog datePickerDialog; // 日期选定对话框
    private TimePickerDialog timePickerDialog; // 时间选择对话框

    /**
     * Filled by validateInput each time confirm is tapped; submitInvite reads them right after a
     * passing check.
     */
    private String name, phone, carNumber;

    /**
     * Chosen visit date and time. month is kept 1-based (1 to 12), unlike DatePicker and Date,
     * which count from 0. All stay zero until the user picks, and timeSelected keeps validateInput
     * from accepting them then.
     */
    private int year = 0;
    private int month = 0;
    private int day = 0;
    private int hour = 0;
    private int minute = 0;

    /**
     * Reset when a new date is confirmed and set in onTimeSet; validateInput refuses to submit
     * while it is false.
     */
    private boolean timeSelected; // 标识时间已经选择

    /**
     * Handle of the pending invite request, cancelled before a new submit and in onDestroy.
     */
    private Subscription subscription;

    @Override
    protected String getPageName() {
        return NewInviteActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_invite);

        initData();
        initViews();
    }

    private void initData() {
    }

    private void initViews() {
        backView = findViewById(R.id.nav_bar_back);
        nameEdit = (EditText) findViewById(R.id.et_name);
        phoneEdit = (EditText) findViewById(R.id.et_phone);
        carEdit = (EditText) findViewById(R.id.et_car);

        dateText = (TextView) findViewById(R.id.et_date);
        dateButton = findViewById(R.id.btn_date);
        confirmButton = findViewById(R.id.btn_confirm);

        progressDialog = new WaitDialog(this);
        // Both pickers open at the current date and time. The date picker gets no date-set
        // listener because its positive button is routed to this activity's dialog onClick
        // instead.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        datePickerDialog = new DatePickerDialog(this, null, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.done), NewInviteActivity.this);
        // The last argument selects a 24-hour clock. The positive button is given the dialog
        // itself as listener, so pressing it goes through the dialog's own handling, which
        // delivers the picked time to onTimeSet here.
        timePickerDialog = new TimePickerDialog(this, this, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
        timePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.done), timePickerDialog);

        backView.setOnClickListener(this);
        dateButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a request still in flight so its callbacks do not touch the dialogs and views of
        // a destroyed activity, then closes any dialog still showing.
        CommonUtils.unsubscribeSafely(subscription);
        progressDialog.dismiss();
        datePickerDialog.dismiss();
        timePickerDialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        // Compares the clicked view with the three registered views; confirm submits only after
        // validation succeeds.
        if (view.equals(backView)) {
            finish();
        } else if (view.equals(dateButton)) {
            datePickerDialog.show();
        }

        // 提交
        else if (view.equals(confirmButton)) {
            if (validateInput()) {
                submitInvite();
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Handles positive-button clicks routed from the dialogs. For the date picker it reads the
        // day straight from the DatePicker and stores month plus one, e.g. March arrives as 2 and
        // is stored as 3. It then opens the time picker so date and time are chosen in sequence.
        if (dialog == datePickerDialog) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                DatePicker datePicker = datePickerDialog.getDatePicker();
                year = datePicker.getYear();
                month = datePicker.getMonth() + 1;
                day = datePicker.getDayOfMonth();
                timeSelected = false;
                timePickerDialog.show();
            }
        } else if (dialog == timePickerDialog) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                timeSelected = true;
            }
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        timeSelected = true;
        hour = hourOfDay;
        this.minute = minute;
        dateText.setText(String.format("%04d-%02d-%02d", year, month, day) + " " + String.format("%02d:%02d", hour, this.minute));
    }

    /**
     * Checks name, then phone, then visit time, stops at the first failure with a toast, and
     * returns true only if all pass. Name must be non-empty and is not trimmed, so spaces alone
     * pass. Phone must be exactly 11 characters after trimming. The car number is read but not
     * checked, so it may be empty.
     */
    private boolean validateInput() {
        boolean valid = false;
        try {
            name = nameEdit.getText().toString();
        } catch (Exception e) {
            name = null;
        }
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, R.string.visit_error_name, Toast.LENGTH_SHORT).show();
            valid = false;
        } else {
            try {
                phone = phoneEdit.getText().toString();
                phone = phone.trim();
            } catch (Exception e) {
                phone = null;
            }
            if (TextUtils.isEmpty(phone) || phone.length() != 11) {
                Toast.makeText(this, R.string.visit_error_phone, Toast.LENGTH_SHORT).show();
                valid = false;
            } else {
                try {
                    carNumber = carEdit.getText().toString();
                } catch (Exception e) {
                    carNumber = null;
                }
                // Date 的年份从 1900 起算，月份从 0 起算
                Date date = new Date(year - 1900, month - 1, day, hour, minute);
                // The Date fields are read as local time, so getTime and currentTimeMillis compare
                // the same kind of absolute instant.
                long current = System.currentTimeMillis();
                // A new date must get its own time; a visit time equal to now is also rejected,
                // it must be strictly in the future.
                if (!timeSelected) {
                    Toast.makeText(this, R.string.input_invite_date_hint, Toast.LENGTH_SHORT).show();
                    valid = false;
                } else if (date.getTime() <= current) {
                    Toast.makeText(this, R.string.visit_error_time_small, Toast.LENGTH_SHORT).show();
                    valid = false;
                } else {
                    valid = true;
                }
            }
        }

        return valid;
    }

    /**
     * Turns the validated member state into invite parameters and sends them. The date goes out as
     * yyyyMMdd and the time as HHmmss with seconds fixed at zero, e.g. hour 9 and minute 5 give
     * 090500. Account, token and house id are read from stored account data and the current house
     * at the moment of sending.
     */
    private void submitInvite() {

        // Drops any earlier request first so that subscription tracks at most one invite request.
        CommonUtils.unsubscribeSafely(subscription);

        String mobile = AccountPrefs.getAccount();
        String acc_token = AccountPrefs.getToken();
        String house_id = DataManager.getInstance().getCurrentHouseId();

        String v_day = String.format("%04d%02d%02d", year, month, day);
        String v_time = String.format("%02d%02d00", hour, minute);

        final RemoteApi.Params params = RequestBuilder.buildVisitorInviteParams(
                acc_token,
                mobile,
                house_id,
                name,
                phone,
                carNumber,
                v_day,
                v_time
        );

        // retry(2) resubscribes after an error up to two times before onError is called. Work runs
        // on the IO scheduler and callbacks run on the main thread, where views and toasts may be
        // touched.
        subscription = ZoneApp.getInstance().getRemoteApi().postRequest(params)
                .retry(2)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RemoteApi.Response>() {

                    @Override
                    public void onCompleted() {
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        DebugLog.debug("sz.net", "Error: ", throwable);
                        String error = NetworkErrors.getErrorMessage(NetworkErrors.classifyError(throwable));
                        Toast.makeText(NewInviteActivity.this, error, Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onNext(RemoteApi.Response response) {
                        handleResponse(response);
                    }

                    @Override
                    public void onStart() {
                        // onStart runs inside subscribe on the calling main thread, before the
                        // request begins, so the wait dialog shows at once.
                        progressDialog.show();
                    }
                });

    }

    /**
     * A null reply or one without a head is ignored. On success the activity returns RESULT_OK to
     * its caller and closes. Otherwise the server's desc text is appended to the localized error
     * prefix and shown.
     */
    private void handleResponse(RemoteApi.Response response) {
        if (response == null || response.head() == null) {
            return;
        }
        if (response.head().isRetOK()) {
            DebugLog.debug("sz.net", response.toString());
            Toast.makeText(NewInviteActivity.this, R.string.new_invite_success, Toast.LENGTH_SHORT).show();

            this.setResult(RESULT_OK);
            this.finish();
        } else {
            String error = this.getResources().getString(R.string.new_invite_error) + response.head().desc;
            Toast.makeText(NewInviteActivity.this, error, Toast.LENGTH_SHORT).show();
        }
    }
}
