/*
 * Lists the current house's complaints for the range DateUtil.twelveDaysAgoDateKey() to
 * DateUtil.currentDateKey(), and shows an empty-state view when there are none. loadList runs a
 * pipeline: a delay, then the wait dialog on the main thread, then the request on an IO thread,
 * then handling on the main thread. On success it swaps in the parsed list, refreshes the adapter
 * and shows or hides the empty view. The adapter reads the shared complains field by position, and
 * tapping a row opens that complaint's detail by its complainid. The add button starts
 * NewComplainActivity, and a RESULT_OK return reloads the list after a longer delay.
 */
package com.solvitor.smartzone.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.ZoneApp;
import com.solvitor.smartzone.util.CommonUtils;
import com.solvitor.smartzone.util.DateUtil;
import com.solvitor.smartzone.util.DebugLog;
import com.solvitor.smartzone.util.Navigator;
import com.solvitor.smartzone.util.NetworkErrors;
import com.solvitor.smartzone.data.AccountPrefs;
import com.solvitor.smartzone.data.ComplainInfo;
import com.solvitor.smartzone.data.DataManager;
import com.solvitor.smartzone.data.House;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RequestBuilder;
import com.solvitor.smartzone.network.ResponseParser;
import com.solvitor.smartzone.ui.WaitDialog;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ComplainListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Log tag used when a list load fails.
     */
    private static final String TAG = "sz.ui";

    private View navBarBack;
    private View navBarAdd;
    /**
     * Shown after a load completes or fails while complains is empty, hidden otherwise.
     */
    private View emptyView;

    private RecyclerView recyclerView;
    private ComplainAdapter adapter;
    /**
     * Starts empty in initData and is replaced by the parsed list after each successful response.
     * The adapter reads it by position on each call, and it is only changed on the main thread.
     */
    private ArrayList<ComplainInfo> complains;

    private WaitDialog loadingDialog;

    /**
     * Format string with one argument; error toasts fill it with a network error description or
     * the server's desc.
     */
    private String errorMessage;
    /**
     * The load in flight; loadList unsubscribes it first, so a reload cancels an unfinished
     * earlier load.
     */
    private Subscription subscription;

    @Override
    protected String getPageName() {
        return ComplainListActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complain_list);
        // complains must exist before initView, since the adapter counts it and loadList runs from
        // initView.
        initData();
        initView();
    }

    private void initData() {
        complains = new ArrayList<>();
        errorMessage = getResources().getString(R.string.get_complain_list_error);
    }

    private void initView() {
        navBarBack = findViewById(R.id.nav_bar_back);
        navBarAdd = findViewById(R.id.nav_bar_add);
        emptyView = findViewById(R.id.tv_complain_empty);

        recyclerView = (RecyclerView) findViewById(R.id.list);
        adapter = new ComplainAdapter();
        // Ids equal positions (see getItemId), so after a reload a row keeps its id even if a
        // different complaint now sits there.
        adapter.setHasStableIds(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        loadingDialog = new WaitDialog(this);

        navBarBack.setOnClickListener(this);
        navBarAdd.setOnClickListener(this);

        // load the complain list
        loadList(200);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // always unsubscribe the subscription in onDestroy.
        CommonUtils.unsubscribeSafely(subscription);
        loadingDialog.dismiss();
        // Emptying the list and notifying leaves the adapter reporting no rows once the page is
        // gone.
        complains.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // New complaints and complaint details both come back under REQUEST_COMPLAIN_DETAIL. The
        // reload waits 800 ms instead of the initial 200.
        if (Navigator.REQUEST_COMPLAIN_DETAIL == requestCode && Activity.RESULT_OK == resultCode) {
            loadList(800);
        }
    }

    /**
     * Back closes the page; add opens the new-complaint screen, whose RESULT_OK triggers the
     * reload in onActivityResult.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(navBarBack)) {
            finish();
        } else if (v.equals(navBarAdd)) {
            Intent intent = new Intent(this, NewComplainActivity.class);
            CommonUtils.startActivityForResultSafely(this, intent, Navigator.REQUEST_COMPLAIN_DETAIL);
        }
    }

    /**
     * Unlike the detail screen, there is no precondition to check. initView passes 200 and
     * onActivityResult passes 800. The timer emits after that delay, the dialog is shown on the
     * main thread, the request runs on IO, and the results are handled on the main thread.
     */
    private void loadList(long delayMillis) {

        CommonUtils.unsubscribeSafely(subscription);
        subscription = Observable.timer(delayMillis, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                .concatMap(new Func1<Long, Observable<Integer>>() {

                    @Override
                    public Observable<Integer> call(Long unused) {
                        // Must run on the main thread, hence the observeOn just before.
                        loadingDialog.show();
                        return Observable.just(0);
                    }
                }).observeOn(Schedulers.io()).concatMap(new Func1<Integer, Observable<RemoteApi.Response>>() {

                    @Override
                    public Observable<RemoteApi.Response> call(Integer param) {
                        String account = AccountPrefs.getAccount();
                        String token = AccountPrefs.getToken();
                        // The current house is read when the request is built, and its mHouse
                        // value is the house sent to the server.
                        House house = DataManager.getInstance().getCurrentHouse();
                        // Both date keys are computed at request time, so a reload asks for a
                        // range ending on the current day.
                        String startDate = DateUtil.twelveDaysAgoDateKey();
                        String endDate = DateUtil.currentDateKey();
                        RemoteApi.Params params = RequestBuilder.buildComplainListParams(token, account, house.mHouse,
                                startDate, endDate);
                        RemoteApi api = ZoneApp.getInstance().getRemoteApi();
                        return api.postRequest(params);
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Object>() {

                    @Override
                    public void onCompleted() {
                        // The empty view is decided only after the stream ends. For example, a
                        // successful response with zero complaints leaves complains empty and
                        // shows emptyView.
                        loadingDialog.dismiss();
                        if (complains.isEmpty()) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        DebugLog.debug(TAG, "postGetComplainList: error: ", error);
                        int errorCode = NetworkErrors.classifyError(error);
                        String errorDesc = NetworkErrors.getErrorMessage(errorCode);
                        Toast.makeText(ComplainListActivity.this, String.format(errorMessage, errorDesc),
                                Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                        // On failure the earlier rows stay on screen, so the empty view reflects
                        // what is still listed.
                        if (complains.isEmpty()) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onNext(Object obj) {
                        handleResponse((RemoteApi.Response) obj);
                    }

                    // A response without a head is ignored. A head reporting success replaces the
                    // whole list with the parsed one, and any other head shows its desc in a toast
                    // and keeps the old rows.
                    public void handleResponse(RemoteApi.Response response) {
                        if (null == response.head()) {
                            return;
                        }
                        if (response.head().isRetOK()) {
                            if (null != complains) {
                                complains.clear();
                            }
                            complains = ResponseParser.parseComplainInfos(response);
                            // The adapter reads the complains field on each call, so notifying is
                            // enough for it to see the new list.
                            adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(ComplainListActivity.this, String.format(errorMessage, response.head().desc),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                });
    }

    ///////////////////////////////////////////////////////////////////////////
    // Complain RecyclerView
    ///////////////////////////////////////////////////////////////////////////

    private class ComplainAdapter extends RecyclerView.Adapter implements View.OnClickListener {

        private LayoutInflater inflater;

        public ComplainAdapter() {
            inflater = LayoutInflater.from(ComplainListActivity.this);
        }

        /**
         * Bounds-checked lookup: a null list or an out-of-range position returns null. For
         * example, position 3 with three items gives null, so bindComplain and onClick then do
         * nothing.
         */
        public ComplainInfo getComplain(int position) {
            if (null != complains && (position >= 0 && position < complains.size())) {
                return complains.get(position);
            }
            return null;
        }

        @Override
        public ComplainViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindComplain((ComplainViewHolder) holder, position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            // Zero when the list is null, otherwise its size.
            return null != complains ? complains.size() : 0;
        }

        /**
         * Caches the row's views, including itemContent, which receives the click listener.
         */
        public class ComplainViewHolder extends RecyclerView.ViewHolder {

            View itemContent;
            TextView tvTitle;
            TextView tvDetail;
            TextView tvDate;
            TextView tvStatus;

            public ComplainViewHolder(View itemView) {
                super(itemView);
                itemContent = itemView.findViewById(R.id.item_content);
                tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
                tvDetail = (TextView) itemView.findViewById(R.id.tv_detail);
                tvDate = (TextView) itemView.findViewById(R.id.tv_date);
                tvStatus = (TextView) itemView.findViewById(R.id.tv_status);
            }
        }

        /**
         * Binds one complaint to a row and makes the row clickable through this adapter.
         */
        public void bindComplain(ComplainViewHolder holder, int position) {
            ComplainInfo complain = getComplain(position);
            if (null != complain) {
                // The position is stored as the tag on every bind, so a recycled view always
                // carries the position it currently shows; onClick reads it back.
                holder.itemContent.setTag(position);
                holder.itemContent.setOnClickListener(this);
                // title
                holder.tvTitle.setText(complain.title);
                // date
                holder.tvDate.setText(DateUtil.formatDateKey(complain.date));
                // detail
                if (TextUtils.isEmpty(complain.detail)) {
                    // An empty or null detail shows a placeholder string instead of a blank line.
                    holder.tvDetail.setText(R.string.complain_detail_empty);
                } else {
                    holder.tvDetail.setText(complain.detail);
                }
                // status
                if (complain.status == 0) {
                    // Status 0 shows the waiting text, and any other value shows the replied text;
                    // for example, status 1 or 2 both read as replied.
                    holder.tvStatus.setText(R.string.complain_status_wait);
                } else {
                    holder.tvStatus.setText(R.string.complain_status_reply);
                }
            }
        }

        public ComplainViewHolder createHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false so RecyclerView attaches the inflated row itself.
            View view = inflater.inflate(R.layout.list_item_complain, parent, false);
            return new ComplainViewHolder(view);
        }

        @Override
        public void onClick(View v) {
            // The tag holds the boxed position set in bindComplain, which is looked up again in
            // the current list.
            ComplainInfo complain = getComplain((Integer) v.getTag());
            if (null != complain) {
                // The detail screen receives only the complaint's id and loads the rest itself.
                Navigator.openComplainDetail(ComplainListActivity.this, complain.complainid);
            }
        }
    }
}
