/*
 * Shows one invite taken from the launching intent: a header with the visitor's details, and a
 * list of its processing steps fetched from the server. onCreate reads the invite, then wires the
 * views and calls bindHeader, which fills the header and starts the first load; the update button
 * starts later loads. loadProcesses waits the given delay, builds and posts the request on an io
 * thread, and on the main thread replaces the processes field and refreshes the adapter. The inner
 * adapter reads that same field on every count and bind. The loading flag keeps a second request
 * from starting while one is in flight.
 */
package com.solvitor.smartzone.activity;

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
import com.solvitor.smartzone.data.AccountPrefs;
import com.solvitor.smartzone.data.DataManager;
import com.solvitor.smartzone.data.House;
import com.solvitor.smartzone.data.Invite;
import com.solvitor.smartzone.data.VisitorProcess;
import com.solvitor.smartzone.image.ImageListeners;
import com.solvitor.smartzone.image.ImageLoaderWrapper;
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

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 访客流程页面
 *
 * The header shows the visitor's name with the current community, phone, car and visit time.
 * The list below shows each processing step for this invite.
 */
public class InviteProcessActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Also returned as the page name by getPageName.
     */
    private static final String tag = InviteProcessActivity.class.getSimpleName();

    private View backButton;


    private CircleImageView avatarView;
    private TextView nameView;
    private TextView phoneView;
    private TextView carView;
    private TextView dateView;

    private View updateButton;
    private RecyclerView processList;
    private ProcessAdapter adapter;

    /**
     * Shared with the inner adapter, which reads this field directly; a load replaces the
     * reference with the parsed list.
     */
    private ArrayList<VisitorProcess> processes;

    private WaitDialog loadingDialog;
    private Subscription subscription;
    /**
     * True from the start of a load until onCompleted or onError clears it; while it is true,
     * loadProcesses does nothing.
     */
    private AtomicBoolean loading;

    /**
     * Parcelable read from the intent extra; its qrcode identifies which invite's steps are
     * requested.
     */
    private Invite invite;

    private ImageListeners.PlainImageListener imageListener;


    @Override
    protected String getPageName() {
        return tag;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_process);

        initData();
        initViews();
    }

    private void initData() {
        Intent intent = getIntent();
        // When the extra is absent, this is null, and bindHeader then neither fills the header nor
        // loads anything.
        invite = intent.getParcelableExtra(Navigator.EXTRA_INVITE);
        processes = new ArrayList<VisitorProcess>();
        loading = new AtomicBoolean(false);

        imageListener = new ImageListeners.PlainImageListener();
    }

    private void initViews() {

        backButton = findViewById(R.id.nav_bar_back);

        avatarView = (CircleImageView) findViewById(R.id.iv_avatar);
        nameView = (TextView) findViewById(R.id.tv_name);
        phoneView = (TextView) findViewById(R.id.tv_phone);
        dateView = (TextView) findViewById(R.id.tv_date);
        carView = (TextView) findViewById(R.id.tv_car);

        updateButton = findViewById(R.id.btn_update);

        processList = (RecyclerView) findViewById(R.id.list_process);
        adapter = new ProcessAdapter();
        processList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        processList.setAdapter(adapter);


        loadingDialog = new WaitDialog(this);

        backButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);

        bindHeader();

        // The avatar is loaded separately from bindHeader, so it does not depend on a current
        // house being set.
        ImageLoaderWrapper.displayImage(invite.img, avatarView, imageListener, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops pending timer or network callbacks from toasting or touching the
        // views after the activity is gone.
        CommonUtils.unsubscribeSafely(subscription);
        loadingDialog.dismiss();
        processes.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(backButton)) {
            finish();
        } else if (v.equals(updateButton)) {
            // Zero delay, so the refresh starts at once unless a load is already running, in which
            // case the tap is ignored.
            loadProcesses(0);
        }
    }

    private void bindHeader() {
        if (invite != null) {
            // The community name in the header comes from the current house. Without a current
            // house, the header stays empty and no steps are loaded.
            House house = DataManager.getInstance().getCurrentHouse();
            if (house != null) {
                nameView.setText(invite.visitname + "-" + house.mCommunity);
                phoneView.setText(invite.visitphonenumber);
                if (TextUtils.isEmpty(invite.vehicleno)) {
                    carView.setText(R.string.no_car);
                } else {
                    carView.setText(invite.vehicleno);
                }
                // Date and time are stored as separate fields and joined with one space.
                dateView.setText(DateUtil.formatDate(invite.visitdate) + " " + DateUtil.formatTime(invite.visittime));

                loadProcesses(0);
            }
        }
    }


    /**
     * The delay is in milliseconds, and both callers pass 0. The flag is checked and set on the
     * main thread, so a second tap during a load returns without doing anything.
     */
    private void loadProcesses(long delay) {
        if (!loading.get()) {
            loading.set(true);
            // Any earlier subscription is dropped before it is replaced, so at most one pipeline
            // stays subscribed.
            CommonUtils.unsubscribeSafely(subscription);
            // The timer emits once after the delay, and the just(0) step only hands control on.
            // The observeOn(io) that follows makes the request-building step run off the main
            // thread.
            subscription = Observable.timer(delay, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .concatMap(new Func1<Long, Observable<Integer>>() {

                        @Override
                        public Observable<Integer> call(Long unused) {
                            return Observable.just(0);
                        }
                    })
                    .observeOn(Schedulers.io())
                    .concatMap(new Func1<Integer, Observable<RemoteApi.Response>>() {
                        @Override
                        public Observable<RemoteApi.Response> call(Integer integer) {

                            String account = AccountPrefs.getAccount();
                            String token = AccountPrefs.getToken();
                            String qrcode = invite.qrcode;

                            // Account, token and house id are read when the request is built, not
                            // when the load was asked for.
                            RemoteApi.Params params = RequestBuilder.buildInviteProcessListParams(token, account, DataManager.getInstance().getCurrentHouseId(), qrcode);
                            return ZoneApp.getInstance().getRemoteApi()
                                    .postRequest(params)
                                    .retry(2);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<RemoteApi.Response>() {
                        @Override
                        public void onCompleted() {
                            loadingDialog.dismiss();
                            loading.set(false);
                        }

                        @Override
                        public void onError(Throwable e) {
                            DebugLog.debug("sz.net", "Error: ", e);
                            int errorId = NetworkErrors.classifyError(e);
                            String msg = NetworkErrors.getErrorMessage(errorId);
                            Toast.makeText(InviteProcessActivity.this,msg, Toast.LENGTH_SHORT).show();
                            loadingDialog.dismiss();
                            loading.set(false);
                        }

                        @Override
                        public void onNext(RemoteApi.Response response) {
                            // A response with no head, or whose head is not OK, changes nothing
                            // and shows no message. The list keeps its old contents, and
                            // onCompleted still clears the loading flag.
                            if (response != null && response.head() != null) {
                                if (response.head().isRetOK()) {
                                    if (processList != null) {
                                        processes.clear();
                                    }
                                    // The adapter reads the field on each call, so swapping the
                                    // reference here is enough for notifyDataSetChanged to show
                                    // the new list.
                                    processes = ResponseParser.parseVisitorProcesses(response);

                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    });

        }
    }

    private class ProcessAdapter extends RecyclerView.Adapter<ProcessAdapter.ProcessViewHolder> {


        private LayoutInflater inflater;


        public ProcessAdapter() {
            inflater = LayoutInflater.from(InviteProcessActivity.this);
        }


        @Override
        public int getItemCount() {
            // A null list is shown as empty rather than failing.
            return processes != null ? processes.size() : 0;
        }

        @Override
        public void onBindViewHolder(ProcessViewHolder holder, int position) {
            bindItem(holder, position);
        }

        public void bindItem(ProcessViewHolder holder, int position) {
            VisitorProcess process = getItem(position);
            // getItem returns null for a position outside the list; in that case the row keeps
            // whatever text it held before.
            if (process != null) {
                holder.detailView.setText(process.opdetail);
                holder.whoView.setText(process.operator);

                DateUtil.formatDateKey(process.opdate);
                // The row's time is the formatted operation date, a space, then the formatted
                // operation time.
                holder.timeView.setText(DateUtil.formatDateKey(process.opdate) + " " + DateUtil.formatTime(process.optime));
            }
        }


        @Override
        public ProcessViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public ProcessViewHolder createHolder(ViewGroup parent, int viewType) {
            View root = inflater.inflate(R.layout.list_item_visitor_process, parent, false);
            return new ProcessViewHolder(root);
        }

        public VisitorProcess getItem(int position) {
            // Bounds are checked here, so bindItem never indexes past the list.
            return processes != null && position >= 0 && position < processes.size() ? processes.get(position) : null;
        }

        public class ProcessViewHolder extends RecyclerView.ViewHolder {
            View processIcon;
            TextView detailView;
            TextView whoView;
            TextView timeView;

            /**
             * Child views are looked up once per inflated row and reused on every bind.
             */
            public ProcessViewHolder(View itemView) {
                super(itemView);
                processIcon = itemView.findViewById(R.id.iv_process);
                detailView = (TextView) itemView.findViewById(R.id.tv_detail);
                whoView = (TextView) itemView.findViewById(R.id.tv_who);
                timeView = (TextView) itemView.findViewById(R.id.tv_time);
            }
        }
    }
}
