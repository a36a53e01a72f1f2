/*
 * Fetches the publish list for the current house and shows it as a vertical list, opening a detail
 * screen when a row is tapped. onCreate builds the empty list and error text, wires the views,
 * then calls loadPublishList. That method waits the given delay and shows the wait dialog on the
 * main thread. It then posts the request on the io scheduler and returns to the main thread to
 * swap in the parsed list. PublishAdapter reads the activity's publishList field on every call, so
 * replacing that field and calling notifyDataSetChanged is all a reload needs; a successful return
 * from the new-publish screen starts one, and onDestroy cancels any load still running.
 */
package com.solvitor.smartzone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.ZoneApp;
import com.solvitor.smartzone.data.AccountPrefs;
import com.solvitor.smartzone.data.DataManager;
import com.solvitor.smartzone.data.PublishInfo;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RequestBuilder;
import com.solvitor.smartzone.network.ResponseParser;
import com.solvitor.smartzone.ui.WaitDialog;
import com.solvitor.smartzone.util.CommonUtils;
import com.solvitor.smartzone.util.DebugLog;
import com.solvitor.smartzone.util.Navigator;
import com.solvitor.smartzone.util.NetworkErrors;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class PublishListActivity extends BaseActivity implements View.OnClickListener {
    private static final String LOG_TAG = "sz.ui";

    private WaitDialog loadingDialog;
    private RecyclerView listView;
    private PublishAdapter adapter;
    private View backView;
    private View addView;
    private View emptyView;
    /**
     * Replaced, not refilled, by each successful load; the adapter reads this field directly, so
     * it is always the list the rows are drawn from.
     */
    private ArrayList<PublishInfo> publishList;
    /**
     * The load in flight, if any; kept so a new load or onDestroy can cancel it before its
     * callbacks touch the views.
     */
    private Subscription subscription;
    /**
     * Format string passed to String.format with either a classified network error text or the
     * server's desc.
     */
    private String loadErrorMessage;

    @Override
    protected String getPageName() {
        return PublishListActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_list);
        // initData runs first so the list and error text exist before initViews starts the first
        // load.
        initData();
        initViews();
    }

    private void initData() {
        publishList = new ArrayList<PublishInfo>();
        loadErrorMessage = getResources().getString(R.string.get_publish_list_error);
    }

    private void initViews() {
        backView = findViewById(R.id.nav_bar_back);
        addView = findViewById(R.id.nav_bar_add);
        emptyView = findViewById(R.id.tv_empty);
        listView = (RecyclerView) findViewById(R.id.list);
        adapter = new PublishAdapter();
        // Ids are the row positions (see getItemId), so a row keeps its id only while the list
        // does not change.
        adapter.setHasStableIds(true);
        listView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        listView.setAdapter(adapter);
        loadingDialog = new WaitDialog(this);
        backView.setOnClickListener(this);
        addView.setOnClickListener(this);
        // The first load waits 200 ms on the timer before the dialog shows and the request goes
        // out.
        loadPublishList(200);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancel first so no callback from a pending load runs against the destroyed activity; the
        // dialog is dismissed in case that load was still showing it.
        CommonUtils.unsubscribeSafely(subscription);
        loadingDialog.dismiss();
        publishList.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reload only for REQUEST_NEW_PUBLISH with RESULT_OK (-1); a cancelled result keeps the
        // current list.
        if (Navigator.REQUEST_NEW_PUBLISH == requestCode && RESULT_OK == resultCode) {
            loadPublishList(200);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.equals(backView)) {
            finish();
        } else if (view.equals(addView)) {
            Navigator.openNewPublish(this);
        }
    }

    private void loadPublishList(long delay) {
        // Only one load runs at a time: a load started again, for example from onActivityResult,
        // cancels the earlier one so its result cannot overwrite the newer list.
        CommonUtils.unsubscribeSafely(subscription);
        // Observable.timer emits once after delay ms; the observeOn that follows moves to the main
        // thread because the dialog is a view and must be shown there.
        subscription = Observable.timer(delay, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                .concatMap(new Func1<Long, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(Long dummy) {
                        // show the loading dialog
                        loadingDialog.show();
                        return Observable.just(0);
                    }
                }).observeOn(Schedulers.io())
                .concatMap(new Func1<Integer, Observable<RemoteApi.Response>>() {
                    // Runs on the io scheduler, so reading the prefs, building the params and
                    // subscribing to postRequest stay off the main thread.
                    @Override
                    public Observable<RemoteApi.Response> call(Integer dummy) {
                        // request the publish list
                        String account = AccountPrefs.getAccount();
                        RemoteApi.Params params = RequestBuilder.buildNoticeListParams(AccountPrefs.getToken(), account,
                                DataManager.getInstance().getCurrentHouseId());
                        return ZoneApp.getInstance().getRemoteApi().postRequest(params);
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {

                    // Callbacks from here on run on the main thread, so they may touch the views
                    // and publishList directly.
                    @Override
                    public void onNext(Object obj) {
                        handleResponse((RemoteApi.Response) obj);
                    }

                    @Override
                    public void onCompleted() {
                        // onCompleted comes after onNext, so the empty view reflects the list
                        // handleResponse just stored; a response whose head reports failure leaves
                        // the old list, and the empty view follows that.
                        loadingDialog.dismiss();
                        if (publishList.isEmpty()) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                    }

                    // An error ends the stream without onCompleted, so this path must dismiss the
                    // dialog and set the empty view itself; the list from the last good load stays
                    // on screen.
                    @Override
                    public void onError(Throwable e) {
                        DebugLog.debug(LOG_TAG, "postGetPublishList: error: ", e);
                        // find out the error type
                        int errorType = NetworkErrors.classifyError(e);
                        // get error message
                        String message = NetworkErrors.getErrorMessage(errorType);
                        Toast.makeText(PublishListActivity.this, String.format(loadErrorMessage, message),
                                Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                        if (publishList.isEmpty()) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                    }

                    public void handleResponse(RemoteApi.Response resp) {
                        // A response without a head is dropped with no list change and no toast.
                        if (resp.head() != null) {
                            if (resp.head().isRetOK()) {
                                if (publishList != null) {
                                    publishList.clear();
                                }
                                // Because the adapter reads publishList on each call, pointing the
                                // field at the parsed list is enough, and notifyDataSetChanged
                                // then redraws every row.
                                publishList = ResponseParser.parsePublishInfos(resp);
                                adapter.notifyDataSetChanged();
                            } else {
                                // show the server's error message
                                Toast.makeText(PublishListActivity.this, String.format(loadErrorMessage, resp.head().desc),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    /**
     * Adapter over the activity's publishList field rather than a copy of its own; each row's tag
     * holds its position, which onClick uses to look the item up again.
     */
    private class PublishAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        private LayoutInflater inflater = null;

        public PublishAdapter() {
            super();
            inflater = LayoutInflater.from(PublishListActivity.this);
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return ((publishList != null) ? publishList.size() : 0);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindViewHolder((PublishViewHolder) viewHolder, position);
        }

        @Override
        public void onClick(View v) {
            // The tag is the position stored in bindViewHolder; getItem returns null if the list
            // has shrunk since, so a stale tap does nothing.
            Integer id = (Integer) v.getTag();
            PublishInfo publish = getItem(id);
            if (publish != null) {
                Navigator.openPublishDetail(PublishListActivity.this, publish.displayid,
                        publish.date);
            }
        }

        public PublishViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.list_item_publish, parent, false);
            return new PublishViewHolder(view);
        }

        public void bindViewHolder(PublishViewHolder vh, int position) {
            PublishInfo publish = getItem(position);
            // An out-of-range position gives null, and the holder then keeps whatever it last
            // showed.
            if (publish != null) {
                // The tag is reset on every bind because RecyclerView reuses holders for other
                // positions.
                vh.itemContent.setTag(position);
                vh.itemContent.setOnClickListener(this);
                vh.titleView.setText(publish.title);
                vh.dateView.setText(publish.date);
                vh.statusView.setText(PublishInfo.getStatusString(publish.status));
            }
        }

        public PublishInfo getItem(int position) {
            if (publishList != null) {
                // Example: with 3 items, positions 0 to 2 return an item, while 3 or -1 return
                // null.
                if (position >= 0 && position < publishList.size()) {
                    return publishList.get(position);
                }
            }
            return null;
        }

        public class PublishViewHolder extends RecyclerView.ViewHolder {
            View itemContent;
            TextView titleView;
            TextView dateView;
            TextView statusView;

            public PublishViewHolder(View itemView) {
                super(itemView);
                itemContent = itemView.findViewById(R.id.item_content);
                titleView = (TextView) itemView.findViewById(R.id.tv_title);
                dateView = (TextView) itemView.findViewById(R.id.tv_date);
                statusView = (TextView) itemView.findViewById(R.id.tv_status);
            }
        }
    }
}
