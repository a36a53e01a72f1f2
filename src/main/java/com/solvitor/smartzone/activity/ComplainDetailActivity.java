/*
 * Shows one complaint, fetched from the server by the id in the launching intent, with at most one
 * reply row below it. loadDetail waits a short delay, shows the wait dialog on the main thread,
 * and posts the request on an IO thread. It then handles the response back on the main thread,
 * filling the text views and refreshing the adapter. The adapter reads the shared complainDetail
 * field and has no list of its own, so its single row appears only after that field holds a detail
 * with reply text. The subscription field holds the running load so it can be cancelled on reload
 * or destroy.
 */
package com.solvitor.smartzone.activity;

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
import com.solvitor.smartzone.data.AccountPrefs;
import com.solvitor.smartzone.data.ComplainDetail;
import com.solvitor.smartzone.data.DataManager;
import com.solvitor.smartzone.data.House;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RequestBuilder;
import com.solvitor.smartzone.network.ResponseParser;
import com.solvitor.smartzone.ui.CircleImageView;
import com.solvitor.smartzone.ui.WaitDialog;
import com.solvitor.smartzone.util.CommonUtils;
import com.solvitor.smartzone.util.DateUtil;
import com.solvitor.smartzone.util.DebugLog;
import com.solvitor.smartzone.util.Navigator;
import com.solvitor.smartzone.util.NetworkErrors;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 投诉详情
 */
public class ComplainDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Log tag used when a detail load fails.
     */
    private static final String TAG = "sz.ui";

    private View navBarBack;
    private TextView tvTitle;
    private View ivReplyFlag;
    private TextView tvHouse;
    private TextView tvDate;
    private TextView tvDetail;
    private RecyclerView recyclerView;
    private View btnComment;
    private CommentAdapter adapter;
    private WaitDialog loadingDialog;

    /**
     * Read from the Navigator.EXTRA_COMPLAIN_ID extra; if it is null or empty, loadDetail stops
     * before any request is made.
     */
    private String complainId;
    /**
     * Null until the first successful response; hasReply and the adapter both read it, so it
     * decides whether the reply flag and the reply row exist.
     */
    private ComplainDetail complainDetail;
    /**
     * Format string with one argument; each error toast fills it with "id is null", a network
     * error description or the server's desc.
     */
    private String errorMessage;
    /**
     * The load pipeline in flight; loadDetail unsubscribes it before replacing it, so an older
     * load cannot deliver results over a newer one.
     */
    private Subscription subscription;

    @Override
    protected String getPageName() {
        return ComplainDetailActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complain_detail);
        // initData must run first because initView ends by calling loadDetail, which needs
        // complainId and errorMessage.
        initData();
        initView();
    }

    private void initData() {
        if (null != getIntent()) {
            complainId = getIntent().getStringExtra(Navigator.EXTRA_COMPLAIN_ID);
        }
        errorMessage = getResources().getString(R.string.get_complain_detail_error);
    }

    private void initView() {
        navBarBack = findViewById(R.id.nav_bar_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvHouse = (TextView) findViewById(R.id.tv_house);
        ivReplyFlag = findViewById(R.id.iv_reply_flag);
        tvDate = (TextView) findViewById(R.id.tv_date);
        tvDetail = (TextView) findViewById(R.id.tv_detail);
        btnComment = findViewById(R.id.btn_comment);

        recyclerView = (RecyclerView) findViewById(R.id.list);
        adapter = new CommentAdapter();
        // Stable ids come from getItemId, which returns the position, so the single reply row
        // always has id 0.
        adapter.setHasStableIds(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        loadingDialog = new WaitDialog(this);

        navBarBack.setOnClickListener(this);
        btnComment.setOnClickListener(this);

        // clear the fields until the detail is loaded
        tvTitle.setText(null);
        tvDate.setText(null);
        tvHouse.setText(null);
        tvDetail.setText(null);

        // load the complain detail
        loadDetail(200);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // always unsubscribe the subscription in onDestroy.
        CommonUtils.unsubscribeSafely(subscription);
        // Unsubscribing stops onCompleted and onError from running, so a load cancelled mid-way
        // would otherwise leave the dialog showing.
        loadingDialog.dismiss();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // The back button closes the page.
        if (v.equals(navBarBack)) {
            finish();
        } else if (v.equals(btnComment)) {

        }
    }

    /**
     * The timer fires after delayMillis; initView passes 200. With 200, the timer emits 0L after
     * 200 ms, the dialog is shown on the main thread, the request is posted on the IO thread, and
     * the response reaches the subscriber on the main thread.
     */
    private void loadDetail(long delayMillis) {
        // With no id, a toast is shown and the fields stay blank; the dialog is never shown, so
        // nothing needs dismissing.
        if (TextUtils.isEmpty(complainId)) {
            Toast.makeText(this, String.format(errorMessage, "id is null"), Toast.LENGTH_SHORT).show();
            return;
        }
        CommonUtils.unsubscribeSafely(subscription);
        subscription = Observable.timer(delayMillis, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                .concatMap(new Func1<Long, Observable<Integer>>() {

                    @Override
                    public Observable<Integer> call(Long unused) {
                        // Showing a dialog needs the main thread, which is why
                        // observeOn(mainThread) comes before this step.
                        loadingDialog.show();
                        return Observable.just(0);
                    }
                }).observeOn(Schedulers.io()).concatMap(new Func1<Integer, Observable<RemoteApi.Response>>() {

                    @Override
                    public Observable<RemoteApi.Response> call(Integer param) {
                        // Account, token and current house id are read on the IO thread when the
                        // request is built, after the delay, not when loadDetail is called.
                        String account = AccountPrefs.getAccount();
                        String token = AccountPrefs.getToken();
                        RemoteApi.Params params = RequestBuilder.buildComplainDetailParams(token, account,
                                DataManager.getInstance().getCurrentHouseId(), complainId);
                        RemoteApi api = ZoneApp.getInstance().getRemoteApi();
                        return api.postRequest(params);
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Object>() {

                    @Override
                    public void onCompleted() {
                        // onNext never dismisses the dialog; it closes here once the response
                        // stream ends, including when the head was null.
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable error) {
                        DebugLog.debug(TAG, "postGetComplainDetail: error: ", error);
                        // The throwable is first classified into a code, then turned into a
                        // readable text placed into errorMessage.
                        int errorCode = NetworkErrors.classifyError(error);
                        String errorDesc = NetworkErrors.getErrorMessage(errorCode);
                        Toast.makeText(ComplainDetailActivity.this, String.format(errorMessage, errorDesc),
                                Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onNext(Object obj) {
                        handleResponse((RemoteApi.Response) obj);
                    }

                    // A response without a head is ignored. A head reporting success fills the
                    // views from the parsed detail, and any other head shows its desc in a toast,
                    // leaving the views as they were.
                    public void handleResponse(RemoteApi.Response response) {
                        if (null == response.head()) {
                            return;
                        }
                        if (response.head().isRetOK()) {
                            complainDetail = ResponseParser.parseComplainDetail(response);
                            tvTitle.setText(complainDetail.title);
                            // The raw date key is converted to display form by
                            // DateUtil.formatDateKey.
                            tvDate.setText(DateUtil.formatDateKey(complainDetail.date));
                            tvDetail.setText(complainDetail.detail);

                            House house = DataManager.getInstance().getCurrentHouse();
                            // The house line joins community and room with no separator, taken
                            // from DataManager's current house rather than from the response.
                            tvHouse.setText(house.mCommunity + house.mRoom);

                            // INVISIBLE rather than GONE keeps the flag's space in the layout, so
                            // the text beside it does not shift.
                            if (hasReply()) {
                                ivReplyFlag.setVisibility(View.VISIBLE);
                            } else {
                                ivReplyFlag.setVisibility(View.INVISIBLE);
                            }
                            // The adapter re-reads getItemCount, which becomes 1 once the parsed
                            // detail has reply text.
                            adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(ComplainDetailActivity.this, String.format(errorMessage, response.head().desc),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                });
    }

    /**
     * True only when a detail is loaded and its replydetail is non-empty; it drives both the reply
     * flag and the adapter's item count.
     */
    private boolean hasReply() {
        return null != complainDetail && !TextUtils.isEmpty(complainDetail.replydetail);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Comment RecyclerView
    ///////////////////////////////////////////////////////////////////////////

    private class CommentAdapter extends RecyclerView.Adapter {

        /**
         * Built from the activity so rows inflate with the activity's theme.
         */
        private LayoutInflater inflater;

        public CommentAdapter() {
            inflater = LayoutInflater.from(ComplainDetailActivity.this);
        }

        // the only comment shown is the reply stored on the detail itself
        public ComplainDetail getComment(int position) {
            // The position is ignored; getItemCount never exceeds 1, so only position 0 is
            // requested.
            return complainDetail;
        }

        @Override
        public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindComment((CommentViewHolder) holder, position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            // Either 0 or 1: one row for the reply, none before loading or when there is no reply.
            return hasReply() ? 1 : 0;
        }

        /**
         * Caches the four views of list_item_complain_comment so binding does no view lookups.
         */
        public class CommentViewHolder extends RecyclerView.ViewHolder {

            CircleImageView avatar;
            TextView tvPeople;
            TextView tvDate;
            TextView tvMsg;

            public CommentViewHolder(View itemView) {
                super(itemView);
                avatar = (CircleImageView) itemView.findViewById(R.id.avatar);
                tvPeople = (TextView) itemView.findViewById(R.id.tv_people);
                tvDate = (TextView) itemView.findViewById(R.id.tv_date);
                tvMsg = (TextView) itemView.findViewById(R.id.tv_msg);
            }
        }

        /**
         * Fills the row from the reply fields of complainDetail; the avatar is always the fixed
         * officer drawable, whatever the reply person is.
         */
        public void bindComment(CommentViewHolder holder, int position) {
            ComplainDetail comment = getComment(position);
            if (null != comment) {
                // default avatar
                holder.avatar.setImageResource(R.drawable.avatar_officer);
                // tvPeople
                holder.tvPeople.setText(comment.replyperson);
                // tvDate
                holder.tvDate.setText(DateUtil.formatDateKey(comment.replydate));
                // tvMsg
                holder.tvMsg.setText(comment.replydetail);
            }
        }
        public CommentViewHolder createHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false so the parent's layout params apply while RecyclerView adds
            // the view itself.
            View view = inflater.inflate(R.layout.list_item_complain_comment, parent, false);
            return new CommentViewHolder(view);
        }
    }
}
