/*
 * Lists the doors of the current house, fetched from the remote API each time the screen resumes.
 * onCreate reads the house from DataManager and fills the header. onResume schedules a refresh: it
 * waits, shows a wait dialog on the main thread, and posts the door-list request on an IO thread.
 * Back on the main thread, it swaps in the new doors list and notifies the adapter. DoorAdapter
 * reads the activity's doors field directly, so replacing the list and calling
 * notifyDataSetChanged is all an update needs.
 */
package com.solvitor.smartzone.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.ZoneApp;
import com.solvitor.smartzone.data.AccountPrefs;
import com.solvitor.smartzone.data.DataManager;
import com.solvitor.smartzone.data.Door;
import com.solvitor.smartzone.data.House;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RequestBuilder;
import com.solvitor.smartzone.network.ResponseParser;
import com.solvitor.smartzone.ui.WaitDialog;
import com.solvitor.smartzone.util.CommonUtils;
import com.solvitor.smartzone.util.DebugLog;
import com.solvitor.smartzone.util.NetworkErrors;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class AccessDoorActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = AccessDoorActivity.class.getSimpleName();

    private View backButton;
    private TextView houseView;
    private TextView roomView;
    private TextView cityView;

    private ListView doorList;
    private DoorAdapter adapter;
    private WaitDialog loadingDialog;

    /**
     * Holds the single pending refresh; it is cancelled before a new one starts and in onDestroy.
     */
    private Subscription subscription;
    /**
     * Null when DataManager has no current house; then the header stays blank and no refresh is
     * ever scheduled.
     */
    private House house;
    /**
     * Null until the first successful response; the adapter treats null as an empty list.
     */
    private ArrayList<Door> doors;

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access_door);
        // Must run before initViews, which reads house to fill the header.
        loadHouse();
        initViews();
    }

    private void loadHouse() {
        house = DataManager.getInstance().getCurrentHouse();
    }

    private void initViews() {
        backButton = findViewById(R.id.nav_bar_back);
        houseView = (TextView) findViewById(R.id.tv_house);
        roomView = (TextView) findViewById(R.id.tv_room);
        cityView = (TextView) findViewById(R.id.tv_city);

        if (house != null) {
            houseView.setText(house.mCommunity);
            roomView.setText(house.mRoom);
            cityView.setText(house.mCity);
        }

        doorList = (ListView) findViewById(R.id.list);
        adapter = new DoorAdapter();
        doorList.setAdapter(adapter);
        loadingDialog = new WaitDialog(this);

        backButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume refetches after 500 ms, including a return from another screen.
        scheduleRefresh(500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling first stops a late response from touching the adapter or dialog of a
        // destroyed activity.
        CommonUtils.unsubscribeSafely(subscription);
        if (doors != null) {
            doors.clear();
        }
        // After clearing, the notify shows the list as empty.
        adapter.notifyDataSetChanged();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.equals(backButton)) {
            finish();
        }
    }

    private void scheduleRefresh(long delayMillis) {
        if (house != null) {
            // Dropping the previous subscription means two quick resumes lead to only one request.
            CommonUtils.unsubscribeSafely(subscription);
            subscription = Observable
                    .timer(delayMillis, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .concatMap(new Func1<Long, Observable<Integer>>() {
                        @Override
                        public Observable<Integer> call(Long aLong) {
                            // This runs on the main thread because of the observeOn above; the
                            // emitted 0 only triggers the next step.
                            loadingDialog.show();
                            return Observable.just(0);
                        }
                    })
                    .observeOn(Schedulers.io())
                    .concatMap(new Func1<Integer, Observable<RemoteApi.Response>>() {
                        @Override
                        public Observable<RemoteApi.Response> call(Integer integer) {
                            // The account and token are read when the request is made, so the
                            // latest stored values are used.
                            String account = AccountPrefs.getAccount();
                            RemoteApi.Params params = RequestBuilder.buildDoorListParams(
                                    AccountPrefs.getToken(), account, house.mHouse);
                            return ZoneApp.getInstance().getRemoteApi()
                                    .postRequest(params)
                                    .retry(2);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<RemoteApi.Response>() {
                        @Override
                        public void onNext(RemoteApi.Response response) {
                            handleResponse(response);
                        }

                        @Override
                        public void onCompleted() {
                            // onCompleted and onError both dismiss the dialog, so it closes
                            // whether the request succeeds or fails.
                            AccessDoorActivity.this.loadingDialog.dismiss();
                        }

                        @Override
                        public void onError(Throwable e) {
                            DebugLog.debug("sz.net", "Error: ", e);
                            // The throwable is mapped to an error code, and the code to a
                            // user-facing message for the toast.
                            int errCode = NetworkErrors.classifyError(e);
                            Toast.makeText(AccessDoorActivity.this, NetworkErrors.getErrorMessage(errCode),
                                    Toast.LENGTH_SHORT).show();
                            AccessDoorActivity.this.loadingDialog.dismiss();
                        }

                        public void handleResponse(RemoteApi.Response response) {
                            // Only a response whose head reports success replaces the list; any
                            // other response leaves the current doors shown.
                            if (response != null && response.head() != null && response.head().isRetOK()) {

                                if (doors != null) {
                                    doors.clear();
                                }
                                doors = ResponseParser.parseDoors(response);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
        }
    }

    private class DoorAdapter extends BaseAdapter {
        private LayoutInflater inflater = LayoutInflater.from(AccessDoorActivity.this);

        public DoorAdapter() {
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, so the list is empty before the first load.
            return doors != null ? doors.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return getDoor(position);
        }

        public Door getDoor(int position) {
            // Returns null for a null list or an out-of-range position, such as -1 or size().
            return doors != null && position >= 0 && position < doors.size() ? doors.get(position)
                    : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_door, null);
            }

            Door door = getDoor(position);
            // ListView asks only for positions below getCount, so door is not null here. A null
            // local is replaced by a space and stored back on the Door, so a name "A" shows as two
            // spaces then "A".
            if (door.local == null) door.local = " ";

            TextView doorName = (TextView) convertView.findViewById(R.id.tv_door);
            doorName.setText(door.local + " " + door.name);

            return convertView;
        }
    }
}
