/*
 * Shows the finance entries of the current house for the current month in a list. onCreate reads
 * the current house, builds the list and back button, creates the main-thread Handler and only
 * then starts the request, because every outcome of the request is delivered through that Handler.
 * queryReport runs on an RxJava io thread, posts the month query for the house and turns the reply
 * into a success message carrying the body list or an error message carrying text. The Handler
 * parses the bodies into the adapter or shows a toast, and onDestroy cuts off both paths.
 */
package com.solvitor.smartzone.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.ZoneApp;
import com.solvitor.smartzone.data.AccountPrefs;
import com.solvitor.smartzone.data.FinanceInfo;
import com.solvitor.smartzone.data.House;
import com.solvitor.smartzone.data.DataManager;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RequestBuilder;
import com.solvitor.smartzone.network.ResponseParser;
import com.solvitor.smartzone.ui.FinanceAdapter;
import com.solvitor.smartzone.util.CommonUtils;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class FinanceReport extends BaseActivity {

    private static final String TAG = "FinanceReport";

    /**
     * Message codes passed from the background chain to this activity's Handler; they only have
     * meaning to that Handler.
     */
    private static final int MSG_LOAD_SUCCESS = 10000;
    private static final int MSG_LOAD_ERROR = 10001;

    private Context context;
    private Subscription subscription;
    /**
     * Current house captured once in onCreate; its mHouse id is the value the query sends.
     */
    private House house;

    private ListView reportList;
    private FinanceAdapter adapter;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_finance_report);

        context = this;
        house = DataManager.getInstance().getCurrentHouse();

        initViews();
        initHandler();
        requestReport();
    }

    @Override
    protected String getPageName() {
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Neither the request nor a result it has already posted may reach the closed screen.
        CommonUtils.unsubscribeSafely(subscription);
        handler.removeCallbacksAndMessages(null);
    }

    private void initViews() {
        reportList = (ListView) findViewById(R.id.finance_report);
        adapter = new FinanceAdapter(this);
        reportList.setAdapter(adapter);

        findViewById(R.id.nav_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FinanceReport.this.finish();
            }
        });
    }

    private void initHandler() {
        // The Handler is created on the main thread with no explicit Looper, so messages sent from
        // the io thread are handled on the UI thread, where the adapter and Toast may be touched.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what){
                    case MSG_LOAD_SUCCESS:
                        // This list is the copy made in handleResponse, not the Response's own
                        // list.
                        List<JsonObject> datas = (List<JsonObject>) msg.obj;
                        for (int i = 0; i < datas.size(); i++) {
                            // Each body object becomes one FinanceInfo; with income 120, expense 0
                            // and other 0 the sum is 120 and the row is added, while all three at
                            // zero leaves it out.
                            FinanceInfo finance = ResponseParser.parseFinanceInfo(datas.get(i));
                            // only list entries with a non-zero total
                            if((finance.income + finance.expense + finance.other) > 0){
                            	adapter.addItem(finance);
                            }
                        }
                        // The adapter is refreshed once after the whole batch; rows are appended,
                        // so a second successful load would add to what is already listed.
                        adapter.notifyDataSetChanged();
                        break;
                    case MSG_LOAD_ERROR:
                        // msg.obj holds either the server's desc text or the generic server error
                        // string.
                        Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;
                }

                // Returning false lets the Handler's own handleMessage run as well, which does
                // nothing for a plain Handler.
                return false;
            }
        });
    }

    // current month formatted as yyyyMM
    public static String currentMonth() {
        // Both Calendar.getInstance and this SimpleDateFormat use the device's default time zone
        // and locale, so the month sent is the local calendar month as a four-digit year followed
        // by a two-digit month.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
        return sdf.format(cal.getTime());
    }

    private void requestReport() {
        // Any earlier subscription is dropped before a new one starts, so only one request's
        // results feed the list.
        CommonUtils.unsubscribeSafely(subscription);
        // subscribeOn moves the whole chain, including the network call and handleResponse, onto
        // an io thread; with no observeOn the subscriber also runs there, so results reach the UI
        // only through the Handler.
        subscription = queryReport(house.mHouse)
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any exception in the chain, such as a failed request, ends here and
                        // shows the generic server error rather than a server text.
                        Message msg = new Message();
                        msg.what = MSG_LOAD_ERROR;
                        msg.obj = context.getString(R.string.error_server_error);
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        handleResult(aBoolean);
                    }

                    public void handleResult(Boolean result) {

                    }
                });
    }

    private Observable<Boolean> queryReport(final String house ) {
        // Starting from the house id keeps the network call inside the io-scheduled chain instead
        // of on the calling thread.
        return Observable.just(house).flatMap(new Func1<String, Observable<RemoteApi.Response>>() {
            @Override
            public Observable<RemoteApi.Response> call(String houseId) {
                return postQuery(houseId);
            }

            public Observable<RemoteApi.Response> postQuery(String houseId) {
                Observable<RemoteApi.Response> requestServer;
                // With no house id no request is made; the null Response that follows takes the
                // error path in handleResponse and shows the generic server error.
                if(houseId != null){
                    // The query combines the stored token and account with the house id and the
                    // month string from currentMonth.
                    RemoteApi.Params params = RequestBuilder.buildFinanceReportParams(AccountPrefs.getToken(), AccountPrefs.getAccount(), houseId, currentMonth());
                    requestServer = ZoneApp.getInstance().getRemoteApi().postRequest(params);
                } else {
                    requestServer = Observable.just(null);
                }
                return requestServer;
            }
        }).flatMap(new Func1<RemoteApi.Response, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(RemoteApi.Response response) {
                return handleResponse(response);
            }

            public Observable<Boolean> handleResponse(RemoteApi.Response response) {
                // On success, a copy of the body list goes to the UI thread for parsing (the
                // Response clears its own list when it is collected). Any other reply shows the
                // server's desc text, or the generic server error when it has no head.
                if(response != null && response.head() != null && response.head().isRetOK()){
                    Message msg = new Message();
                    msg.what = MSG_LOAD_SUCCESS;
                    msg.obj = new ArrayList<JsonObject>(response.bodys());

                    handler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = MSG_LOAD_ERROR;
                    msg.obj = response != null && response.head() != null
                            ? response.head().desc : context.getString(R.string.error_server_error);

                    handler.sendMessage(msg);
                }

                // The emitted true only lets the chain finish; results are delivered by the
                // messages sent above, not by this value.
                return Observable.just(true);
            }
        });
    }
}
