/*
 * Lets the user pay a parking fee for the current car: pick a quantity, see the server's price,
 * then pay through PayComponent. On creation, requestPayInfo fetches the house's car list after a
 * short delay to refresh the car's valid month, then fetches the price for the current count. The
 * plus and minus buttons call submitPayment, which fetches only the price for the new count. Both
 * paths store their request in one subscription, so each new request cancels the previous one. An
 * OK price reply stores payInfo and enables paying through updateViews, while an error resets the
 * views and disables it. A local car-change broadcast resets the count to 1 and reloads.
 */
package com.solvitor.smartzone.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.ZoneApp;
import com.solvitor.smartzone.data.AccountPrefs;
import com.solvitor.smartzone.data.Car;
import com.solvitor.smartzone.data.CarPayInfo;
import com.solvitor.smartzone.data.DataManager;
import com.solvitor.smartzone.data.PayInfo;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RequestBuilder;
import com.solvitor.smartzone.network.ResponseParser;
import com.solvitor.smartzone.ui.WaitDialog;
import com.solvitor.smartzone.util.BroadcastActions;
import com.solvitor.smartzone.util.CommonUtils;
import com.solvitor.smartzone.util.DebugLog;
import com.solvitor.smartzone.util.PayHelper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

@SuppressWarnings("ConstantConditions")
public class CarPayActivity extends BaseActivity implements View.OnClickListener, PayComponent.PayListener {
    private static final String TAG = "sz.ui";

    /**
     * Current car from DataManager. It is replaced on a car-change broadcast, and its mValidMonth
     * is updated from the car list reply.
     */
    private Car car;
    /**
     * The payment request handed to PayComponent. payfee and requestid are copied into it from
     * payInfo on each pay click.
     */
    private PayInfo payRequest;
    /**
     * Last parsed OK price reply; updateViews and the pay click read it.
     */
    private CarPayInfo payInfo;

    private View backButton;
    private View payButton;
    private View carButton;
    private TextView carNoView;
    private TextView validMonthView;
    private TextView numberView;
    private View increaseButton;
    private View reduceButton;
    private TextView costView;

    /**
     * A format string with one %s, filled with the exception message or the reply's desc.
     */
    private String errorMessage;
    private Subscription subscription;

    private CarChangeReceiver receiver;
    private WaitDialog progressDialog = null;
    private PayComponent payPresenter;

    /**
     * The quantity sent with every price request. changeCount keeps it at 1 or more.
     */
    private int count;

    @Override
    protected String getPageName() {
        return CarPayActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_pay);

        initData();
        initViews();
    }

    private void initData() {
        this.count = 1;
        this.car = DataManager.getInstance().getCurrentCar();
        this.payRequest = new PayInfo();
        this.payRequest.mType = 1;
        this.errorMessage = getResources().getString(R.string.get_car_info_error);
        this.receiver = new CarChangeReceiver();
        IntentFilter filter = new IntentFilter(BroadcastActions.ACTION_CHANGE_CAR);
        try {
            // Any exception from registering is ignored. onDestroy unregisters the receiver in the
            // same guarded way.
            LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, filter);
        } catch (Exception e) {
        }
    }

    private void initViews() {
        this.backButton = findViewById(R.id.nav_bar_back);
        this.payButton = findViewById(R.id.btn_pay);
        this.carNoView = (TextView) findViewById(R.id.tv_car);
        this.validMonthView = (TextView) findViewById(R.id.tv_valid_month);
        this.numberView = (TextView) findViewById(R.id.tv_number);
        this.increaseButton = findViewById(R.id.btn_number_increase);
        this.reduceButton = findViewById(R.id.btn_number_reduce);
        this.costView = (TextView) findViewById(R.id.tv_cost);
        this.carButton = findViewById(R.id.btn_car);

        this.carNoView.setText(this.car.mCarNo);
        // Blank and zero until the first price reply arrives. The pay button stays in its layout
        // state until updateViews or resetViews runs.
        this.validMonthView.setText("");
        this.numberView.setText("" + this.count);
        this.costView.setText("0");

        this.progressDialog = new WaitDialog(this);
        // PayComponent gets this activity, the same payRequest object and this as its listener, so
        // values copied into payRequest later are set on the object it holds.
        this.payPresenter = new PayComponent(this, this.payRequest, this);

        this.backButton.setOnClickListener(this);
        this.payButton.setOnClickListener(this);
        this.carButton.setOnClickListener(this);
        this.increaseButton.setOnClickListener(this);
        this.reduceButton.setOnClickListener(this);

        // The first load starts 200 ms after the views are ready.
        requestPayInfo(200);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing first keeps a late reply from touching the dialog or views after teardown.
        CommonUtils.unsubscribeSafely(this.subscription);
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
        } catch (Exception e) {
        }
        this.progressDialog.dismiss();
        this.payPresenter.release();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(this.backButton)) {
            finish();
        } else if (v.equals(this.payButton)) {
            // payInfo is set only by onNext of an OK response, which then enables this button
            // through updateViews.
            this.payRequest.payfee = this.payInfo.payfee;
            this.payRequest.requestid = this.payInfo.requestid;
            this.payPresenter.showPayDialog();
        } else if (v.equals(this.increaseButton)) {
            changeCount(true);
        } else if (v.equals(this.reduceButton)) {
            changeCount(false);
        } else if (v.equals(this.carButton)) {
            Intent activityIntent = new Intent(this, SelectCarActivity.class);
            // A car change comes back as the ACTION_CHANGE_CAR local broadcast that
            // CarChangeReceiver handles.
            CommonUtils.startActivitySafely(this, activityIntent);
        }
    }

    @Override
    public void onPaySuccess() {
        // Closes the page after a successful payment. A failed payment leaves it open with the
        // same price.
        finish();
    }

    @Override
    public void onPayFailed() {
    }

    /**
     * Example: at count 2, reduce sets 1 and requests the price for 1. Reduce at count 1 returns
     * without any request.
     */
    private void changeCount(boolean increase) {
        if (increase) {
            this.count++;
        } else {
            if (this.count <= 1) {
                return;
            } else {
                this.count--;
            }
        }
        submitPayment();
    }

    /**
     * Joins characters 0–3 and 4–5 with a dash, so "123456" becomes "1234-56". Input shorter than
     * six characters makes substring throw.
     */
    public static String formatValidMonth(String validMonth) {
        return String.format("%s-%s", validMonth.substring(0, 4), validMonth.substring(4, 6));
    }

    private void requestPayInfo(long delayMillis) {
        CommonUtils.unsubscribeSafely(this.subscription);

        // Account, token and house id are read on the calling thread before the chain starts.
        // count is read later, inside the IO step.
        final String account = AccountPrefs.getAccount();
        final String token = AccountPrefs.getToken();
        final String houseId = DataManager.getInstance().getCurrentHouseId();
        this.subscription =
                Observable.timer(delayMillis, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .concatMap(new Func1<Long, Observable<Integer>>() {
                            @Override
                            public Observable<Integer> call(Long unused) {
                                // Shown on the main thread once the timer fires. just(0) only
                                // hands control to the IO request.
                                progressDialog.show();
                                return Observable.just(0);
                            }
                        })
                        .observeOn(Schedulers.io())
                        .concatMap(new Func1<Integer, Observable<RemoteApi.Response>>() {
                            @Override
                            public Observable<RemoteApi.Response> call(Integer unused) {
                                RemoteApi.Params params = RequestBuilder.buildCarListParams(token, account, houseId);
                                return ZoneApp.getInstance().getRemoteApi().postRequest(params);
                            }
                        })
                        .concatMap(new Func1<RemoteApi.Response, Observable<RemoteApi.Response>>() {
                            @Override
                            public Observable<RemoteApi.Response> call(RemoteApi.Response response) {
                                Observable<RemoteApi.Response> obs;
                                // A car list reply that is not OK becomes an error carrying its
                                // desc, so onError formats that desc into errorMessage.
                                if (response.head().isRetOK()) {
                                    List<Car> carList = ResponseParser.parseCars(response);
                                    // Copies the valid month from the list entry with the same car
                                    // number. If no entry matches, the held value stays as it was.
                                    for (Car car : carList) {
                                        if (TextUtils.equals(car.mCarNo, CarPayActivity.this.car.mCarNo)) {
                                            CarPayActivity.this.car.mValidMonth = car.mValidMonth;
                                        }
                                    }
                                    // The price request for the current car and count only runs
                                    // after a successful car list reply.
                                    RemoteApi.Params params = RequestBuilder.buildCarPriceParams(token, account, houseId,
                                            CarPayActivity.this.car.mCarNo, count);
                                    obs = ZoneApp.getInstance().getRemoteApi().postRequest(params);
                                } else {
                                    obs = Observable.error(new RuntimeException(response.head().desc));
                                }
                                return obs;
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<RemoteApi.Response>() {
                            @Override
                            public void onCompleted() {
                                // Only the dialog is handled here; the views were already updated
                                // or reset in onNext.
                                progressDialog.dismiss();
                            }

                            @Override
                            public void onError(Throwable e) {
                                DebugLog.debug(TAG, "CarPayActivity: get pay info error: ", e);
                                Toast.makeText(CarPayActivity.this, String.format(errorMessage, e.getMessage()),
                                        Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                // Disables the pay button, and the valid month and cost fall back
                                // to blank and zero.
                                resetViews();
                            }

                            @Override
                            public void onNext(RemoteApi.Response response) {
                                // An OK price reply replaces payInfo and refreshes the views. Any
                                // other reply shows its desc and resets them.
                                if (response.head().isRetOK()) {
                                    payInfo = ResponseParser.parseCarPayInfo(response);
                                    updateViews();
                                } else {
                                    Toast.makeText(CarPayActivity.this, String.format(errorMessage, response.head().desc),
                                            Toast.LENGTH_SHORT).show();
                                    resetViews();
                                }
                            }
                        });
    }

    /**
     * Skips the car list and asks only for the price of the current count, replacing any request
     * still running.
     */
    private void submitPayment() {
        CommonUtils.unsubscribeSafely(this.subscription);

        final String account = AccountPrefs.getAccount();
        final String token = AccountPrefs.getToken();
        final String houseId = DataManager.getInstance().getCurrentHouseId();
        RemoteApi.Params params = RequestBuilder.buildCarPriceParams(token, account, houseId,
                this.car.mCarNo, this.count);
        // subscribeOn moves the request to an IO thread, and observeOn delivers the results on the
        // main thread.
        this.subscription =
                ZoneApp.getInstance().getRemoteApi().postRequest(params)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<RemoteApi.Response>() {
                            @Override
                            public void onStart() {
                                // onStart runs on the subscribing thread as soon as subscribe is
                                // called, which is the click's main thread here.
                                progressDialog.show();
                            }

                            @Override
                            public void onCompleted() {
                                progressDialog.dismiss();
                            }

                            @Override
                            public void onError(Throwable e) {
                                DebugLog.debug(TAG, "CarPayActivity: get pay info error: ", e);
                                Toast.makeText(CarPayActivity.this, String.format(errorMessage, e.getMessage()),
                                        Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                                resetViews();
                            }

                            @Override
                            public void onNext(RemoteApi.Response response) {
                                if (response.head().isRetOK()) {
                                    payInfo = ResponseParser.parseCarPayInfo(response);
                                    updateViews();
                                } else {
                                    Toast.makeText(CarPayActivity.this, String.format(errorMessage, response.head().desc),
                                            Toast.LENGTH_SHORT).show();
                                    resetViews();
                                }
                            }
                        });
    }

    /**
     * Needs car.mValidMonth to hold at least six characters for formatValidMonth. The cost comes
     * from payInfo.payfee through PayHelper.formatCents.
     */
    private void updateViews() {
        this.carNoView.setText(this.car.mCarNo);
        this.validMonthView.setText(formatValidMonth(this.car.mValidMonth));
        this.numberView.setText("" + this.count);
        this.costView.setText(PayHelper.formatCents(this.payInfo.payfee));
        this.payButton.setEnabled(true);
    }

    private void resetViews() {
        this.validMonthView.setText("");
        // Only the text shows 0; the count field keeps its value, so the next plus or minus starts
        // from the previous quantity.
        this.numberView.setText("0");
        this.costView.setText("0");
        this.payButton.setEnabled(false);
    }

    /**
     * On ACTION_CHANGE_CAR, resets the count to 1, reads the new current car, and reloads the car
     * list and price after 200 ms.
     */
    private class CarChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastActions.ACTION_CHANGE_CAR.equals(action)) {
                CarPayActivity.this.count = 1;
                CarPayActivity.this.car = DataManager.getInstance().getCurrentCar();
                requestPayInfo(200);
            }
        }
    }
}
