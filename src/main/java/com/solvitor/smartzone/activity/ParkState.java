/*
 * Lists the parking entries of the current house. onCreate reads the current house, sets up the
 * list and a navigation bar that closes the screen, creates the main-thread Handler and then
 * starts the query, which needs the Handler to report back. queryParkState runs on an RxJava io
 * thread, posts the parking query for the house id and converts the reply into either a success
 * message holding the body list or an error message holding text. The Handler turns every body
 * into a row, or shows a toast, and onDestroy stops both the request and any queued message.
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
import com.solvitor.smartzone.data.House;
import com.solvitor.smartzone.data.DataManager;
import com.solvitor.smartzone.data.ParkInfo;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RequestBuilder;
import com.solvitor.smartzone.network.ResponseParser;
import com.solvitor.smartzone.ui.ParkAdapter;
import com.solvitor.smartzone.util.CommonUtils;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ParkState extends BaseActivity {

    private static final String TAG = "ParkState";

    /**
     * Message codes sent from the background chain and read only by this activity's Handler.
     */
    private static final int MSG_LOAD_SUCCESS = 10000;
    private static final int MSG_LOAD_ERROR = 10001;

    private Context context;
    private Subscription subscription;

    private ListView parkList;
    private ParkAdapter adapter;
    private Handler handler;

    /**
     * Current house taken once in onCreate; its mHouse id is what the query sends.
     */
    private House house;
    private View navBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_park_state);

        context = this;
        house = DataManager.getInstance().getCurrentHouse();

        initViews();
        initHandler();
        requestParkState();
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
        parkList = (ListView) findViewById(R.id.park_detail);
        adapter = new ParkAdapter(this);
        parkList.setAdapter(adapter);

        navBar = findViewById(R.id.nav_bar);
        // The whole navigation bar view, not a separate back button, closes the screen when
        // tapped.
        navBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initHandler() {
        // Built on the main thread without a Looper argument, so messages posted from the io
        // thread run on the UI thread where the adapter and Toast are safe to use.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what){
                    case MSG_LOAD_SUCCESS:
                        // The list is the copy made in handleResponse; unlike the finance screen,
                        // every body object becomes a row with no filtering.
                        List<JsonObject> datas = (List<JsonObject>) msg.obj;
                        for (int i = 0; i < datas.size(); i++) {
                            ParkInfo park = ResponseParser.parseParkInfo(datas.get(i));
                            adapter.addItem(park);
                        }
                        // A single refresh follows the batch; rows are appended, so repeated
                        // successful loads would stack up in the list.
                        adapter.notifyDataSetChanged();
                        break;
                    case MSG_LOAD_ERROR:
                        // msg.obj carries either the server's desc text or the generic server
                        // error string.
                        Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;
                }

                // Returning false also calls the Handler's own handleMessage, which is empty for a
                // plain Handler.
                return false;
            }
        });
    }

    private void requestParkState() {
        // An earlier subscription is cancelled first so that only the newest request delivers
        // results.
        CommonUtils.unsubscribeSafely(subscription);
        // subscribeOn puts the request and handleResponse on an io thread; the subscriber has no
        // observeOn and runs there too, so the UI is reached only through Handler messages.
        subscription = queryParkState(house.mHouse)
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Exceptions anywhere in the chain, such as a network failure, land here
                        // and show the generic server error instead of a server message.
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

    private Observable<Boolean> queryParkState(final String house) {
        // Wrapping the house id first means the request is made inside the io-scheduled chain
        // rather than on the subscribing thread.
        return Observable.just(house).flatMap(new Func1<String, Observable<RemoteApi.Response>>() {
            @Override
            public Observable<RemoteApi.Response> call(String data) {
                return postQuery(data);
            }

            public Observable<RemoteApi.Response> postQuery(String data) {
                Observable<RemoteApi.Response> responseObservable;
                // A null house id skips the request; the null Response it emits falls into the
                // error branch of handleResponse and shows the generic server error.
                if(data != null){
                    // Unlike the finance query, this one sends only the stored token, the account
                    // and the house id, with no month.
                    RemoteApi.Params params = RequestBuilder.buildParkStateParams(AccountPrefs.getToken(), AccountPrefs.getAccount(), data);
                    responseObservable = ZoneApp.getInstance().getRemoteApi().postRequest(params);
                } else {
                    responseObservable = Observable.just(null);
                }
                return responseObservable;
            }
        }).flatMap(new Func1<RemoteApi.Response, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(RemoteApi.Response response) {
                return handleResponse(response);
            }

            public Observable<Boolean> handleResponse(RemoteApi.Response response) {
                // A reply with an OK head passes a copy of its body list to the UI thread (the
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

                // The true value only completes the chain; what the user sees comes from the
                // messages sent above.
                return Observable.just(true);
            }
        });
    }
}
