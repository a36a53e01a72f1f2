/*
 * Lets the user score a repair on three rating bars and submits the scores for the current house.
 * initData reads the repair id and type from the launching intent, and initViews shows them with
 * the current house's community and room. onRatingChanged copies each bar's value into its score
 * field. submitRating packs the three scores into a RepairRate and posts it on the io scheduler;
 * on a successful head it sets RESULT_OK and finishes, while any failure shows a toast and leaves
 * the screen open for another try.
 */
package com.solvitor.smartzone.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.ZoneApp;
import com.solvitor.smartzone.data.AccountPrefs;
import com.solvitor.smartzone.data.DataManager;
import com.solvitor.smartzone.data.House;
import com.solvitor.smartzone.data.RepairInfo;
import com.solvitor.smartzone.data.RepairRate;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RequestBuilder;
import com.solvitor.smartzone.ui.WaitDialog;
import com.solvitor.smartzone.util.CommonUtils;
import com.solvitor.smartzone.util.DebugLog;
import com.solvitor.smartzone.util.Navigator;
import com.solvitor.smartzone.util.NetworkErrors;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RepairRateActivity extends BaseActivity implements View.OnClickListener,
        RatingBar.OnRatingBarChangeListener {
    private static final String LOG_TAG = "sz.ui";

    private ImageView typeIcon;
    private TextView houseView;
    private TextView typeView;
    private TextView idView;
    private RatingBar responseRating;
    private RatingBar attitudeRating;
    private RatingBar qualityRating;
    private WaitDialog loadingDialog;
    private View backView;
    private View submitButton;

    /**
     * Both come from intent extras and stay null when an extra is missing.
     */
    private String repairId;
    private String repairType;
    /**
     * Scores start at 5 and change only through onRatingChanged, so a bar that is never changed is
     * sent as 5.
     */
    private int responseScore = 5;
    private int attitudeScore = 5;
    private int qualityScore = 5;
    private String rateErrorMessage;
    private Subscription subscription;

    @Override
    protected String getPageName() {
        return RepairRateActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repair_rate);
        initData();
        initViews();
    }

    private void initData() {
        if (getIntent() != null) {
            repairId = getIntent().getStringExtra(Navigator.EXTRA_REPAIR_ID);
            repairType = getIntent().getStringExtra(Navigator.EXTRA_REPAIR_TYPE);
        }
        rateErrorMessage = getResources().getString(R.string.rate_repair_error);
    }

    private void initViews() {
        backView = findViewById(R.id.nav_bar_back);
        typeIcon = (ImageView) findViewById(R.id.iv_type);
        houseView = (TextView) findViewById(R.id.tv_house);
        idView = (TextView) findViewById(R.id.tv_id);
        typeView = (TextView) findViewById(R.id.tv_type);
        responseRating = (RatingBar) findViewById(R.id.response_rate);
        attitudeRating = (RatingBar) findViewById(R.id.attitude_rate);
        qualityRating = (RatingBar) findViewById(R.id.quality_rate);
        submitButton = findViewById(R.id.btn_rate);
        loadingDialog = new WaitDialog(this);
        typeIcon.setImageResource(RepairInfo.getTypeLargeIcon(repairType));
        // The type text is repairType followed by the repair string resource, with no separator.
        typeView.setText(repairType + getResources().getString(R.string.repair));
        idView.setText(repairId);
        House house = DataManager.getInstance().getCurrentHouse();
        // Community and room are joined with no separator.
        houseView.setText(house.mCommunity + house.mRoom);
        backView.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        responseRating.setOnRatingBarChangeListener(this);
        attitudeRating.setOnRatingBarChangeListener(this);
        qualityRating.setOnRatingBarChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CommonUtils.unsubscribeSafely(subscription);
        // Cancel the submit first so its callbacks cannot run after destroy, then dismiss the
        // dialog it may have shown.
        loadingDialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        if (view.equals(backView)) {
            finish();
        } else if (view.equals(submitButton)) {
            submitRating();
        }
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Called for user and programmatic changes alike, since fromUser is not checked.
        if (ratingBar.equals(responseRating)) {
            // The cast truncates, so a half-star rating of 3.5 is stored as 3.
            responseScore = (int) rating;
        } else if (ratingBar.equals(attitudeRating)) {
            attitudeScore = (int) rating;
        } else if (ratingBar.equals(qualityRating)) {
            qualityScore = (int) rating;
        }
    }

    private void submitRating() {
        // A second tap on submit cancels the first request before sending again, so only the
        // latest one reports back.
        CommonUtils.unsubscribeSafely(subscription);
        RepairRate rate = new RepairRate();
        // Each score is tagged with its item number: 1 for response, 2 for attitude, 3 for
        // quality.
        rate.comment = new RepairRate.Item[3];
        rate.comment[0] = new RepairRate.Item();
        rate.comment[0].item = 1;
        rate.comment[0].score = responseScore;
        rate.comment[1] = new RepairRate.Item();
        rate.comment[1].item = 2;
        rate.comment[1].score = attitudeScore;
        rate.comment[2] = new RepairRate.Item();
        rate.comment[2].item = 3;
        rate.comment[2].score = qualityScore;
        String account = AccountPrefs.getAccount();
        RemoteApi.Params params = RequestBuilder.buildRepairRateParams(AccountPrefs.getToken(), account,
                DataManager.getInstance().getCurrentHouseId(), repairId, rate);
        // subscribeOn puts the request on the io scheduler, while observeOn sends the callbacks
        // back to the main thread.
        subscription = ZoneApp.getInstance().getRemoteApi().postRequest(params).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {

                    @Override
                    public void onNext(Object obj) {
                        handleResponse((RemoteApi.Response) obj);
                    }

                    // onStart runs inside subscribe on the calling thread, which here is the main
                    // thread of the click, so the dialog shows before the request starts.
                    @Override
                    public void onStart() {
                        loadingDialog.show();
                    }

                    @Override
                    public void onCompleted() {
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        DebugLog.debug(LOG_TAG, "postRate: error: ", e);
                        // find out the error type
                        int errorType = NetworkErrors.classifyError(e);
                        // get error message
                        String message = NetworkErrors.getErrorMessage(errorType);
                        Toast.makeText(RepairRateActivity.this, String.format(rateErrorMessage, message),
                                Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                    }

                    public void handleResponse(RemoteApi.Response resp) {
                        // Without a head nothing is shown, and onCompleted still closes the
                        // dialog.
                        if (resp.head() != null) {
                            if (resp.head().isRetOK()) {
                                Toast.makeText(RepairRateActivity.this, R.string.rate_success,
                                        Toast.LENGTH_SHORT).show();
                                // RESULT_OK tells the launching screen the rating went through
                                // before this screen closes.
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                // show the server's error message
                                Toast.makeText(RepairRateActivity.this, String.format(rateErrorMessage, resp.head().desc),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }
}
