/*
 * Shows one visitor request passed in through the launching intent, and lets the user accept or
 * reject it while it is still pending. updateViews switches the screen between three states read
 * from visitor.result. The accept and reject dialogs call submitResult, which posts the decision,
 * writes it back into the visitor and redraws the screen. In the accepted state, loadProcesses
 * fetches the visitor's process records into the processes list, which ProcessAdapter reads on
 * every bind. Both network calls run as RxJava subscriptions with the request on the io scheduler
 * and results on the main thread, and onDestroy cancels them.
 */
package com.solvitor.smartzone.activity;

import android.app.Activity;
import android.content.DialogInterface;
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
import com.solvitor.smartzone.data.Visitor;
import com.solvitor.smartzone.data.VisitorProcess;
import com.solvitor.smartzone.image.ImageListeners;
import com.solvitor.smartzone.image.ImageLoaderWrapper;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RequestBuilder;
import com.solvitor.smartzone.network.ResponseParser;
import com.solvitor.smartzone.ui.CircleImageView;
import com.solvitor.smartzone.ui.ConfirmDialog;
import com.solvitor.smartzone.ui.InputDialog;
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

public class VisitorDetailActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = VisitorDetailActivity.class.getSimpleName();
    private View backButton;
    private TextView titleView;
    private CircleImageView avatarView;
    private TextView nameView;
    private TextView modeView;
    private TextView phoneView;
    private TextView dateView;
    private TextView carView;
    private TextView rejectView;
    private View agreeButton;
    private View disagreeButton;
    private View updateButton;
    private RecyclerView processList;
    private ProcessAdapter processAdapter;
    /**
     * Each successful load replaces this list object rather than refilling it, so the adapter must
     * keep reading the field and never hold its own reference.
     */
    private ArrayList<VisitorProcess> processes;

    /**
     * The one wait dialog is shared by the submit and load subscriptions, and either of them may
     * dismiss it.
     */
    private WaitDialog loadingDialog;
    private ConfirmDialog agreeDialog;
    private InputDialog rejectDialog;

    /**
     * Read once from the intent; submitResult later overwrites its result and remark in place
     * after the server accepts a decision.
     */
    private Visitor visitor;

    private ImageListeners.PlainImageListener imageLoadingListener;

    /**
     * Format pattern that both submit failure paths fill with either the classified network error
     * text or the server's description.
     */
    private String handleErrorMessage;

    private Subscription submitSubscription;
    private Subscription loadSubscription;
    /**
     * Set while a process-list load is in flight, so loadProcesses ignores further calls; only the
     * load's onCompleted or onError clears it.
     */
    private AtomicBoolean loading;

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitor_detail);

        // initData must run first, because initViews reads visitor, processes and
        // imageLoadingListener through updateViews and the adapter.
        initData();
        initViews();
    }

    private void initData() {
        visitor = getIntent().getParcelableExtra(Navigator.EXTRA_VISITOR);
        handleErrorMessage = getResources().getString(R.string.handle_visitor_error);
        loading = new AtomicBoolean(false);
        processes = new ArrayList<VisitorProcess>();
        imageLoadingListener = new ImageListeners.PlainImageListener();
    }

    private void initViews() {
        backButton = findViewById(R.id.nav_bar_back);
        titleView = (TextView) findViewById(R.id.nav_bar_title);
        avatarView = (CircleImageView) findViewById(R.id.iv_avatar);
        nameView = (TextView) findViewById(R.id.tv_name);
        modeView = (TextView) findViewById(R.id.tv_mode);
        phoneView = (TextView) findViewById(R.id.tv_phone);
        dateView = (TextView) findViewById(R.id.tv_date);
        carView = (TextView) findViewById(R.id.tv_car);
        rejectView = (TextView) findViewById(R.id.tv_reject);
        agreeButton = findViewById(R.id.btn_agree);
        disagreeButton = findViewById(R.id.btn_disagree);
        updateButton = findViewById(R.id.btn_update);
        processList = (RecyclerView) findViewById(R.id.list_process);
        processAdapter = new ProcessAdapter();
        processList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        processList.setAdapter(processAdapter);
        loadingDialog = new WaitDialog(this);
        agreeDialog = new ConfirmDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button submits; any other button just closes the dialog, and
                // nothing is sent.
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    // Code 0 means accepted, matching the states handled in updateViews; no remark
                    // is sent with an acceptance.
                    submitResult(0, null);
                }
            }
        });
        agreeDialog.setTitle(R.string.agree_visit);
        agreeDialog.setMessageRes(R.string.agree_visit_hint);

        rejectDialog = new InputDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    // The dialog argument is the InputDialog itself, so the typed reason is read
                    // from it and sent with code 1 (rejected).
                    String remark = ((InputDialog) dialog).getInputText();
                    submitResult(1, remark);
                }
            }
        });
        rejectDialog.setTitle(R.string.reject_visit);
        rejectDialog.setMessageRes(R.string.reject_visit_hint);

        backButton.setOnClickListener(this);
        agreeButton.setOnClickListener(this);
        disagreeButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);

        // Fills the text fields and picks the button layout before the avatar request starts.
        updateViews();
        ImageLoaderWrapper.displayImage(visitor.img, avatarView, imageLoadingListener, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling both subscriptions stops their callbacks from touching dialogs and views
        // after the activity is gone.
        CommonUtils.unsubscribeSafely(loadSubscription);
        CommonUtils.unsubscribeSafely(submitSubscription);
        // Dialogs still showing at destroy would leak their windows, so each one is dismissed
        // here.
        loadingDialog.dismiss();
        agreeDialog.dismiss();
        rejectDialog.dismiss();
        processes.clear();
        processAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(backButton)) {
            finish();
        } else if (v.equals(agreeButton)) {
            agreeDialog.show();
        } else if (v.equals(disagreeButton)) {
            rejectDialog.show();
        } else if (v.equals(updateButton)) {
            // Manual refresh with no delay; it is ignored if a load is already running.
            loadProcesses(0);
        }
    }

    /**
     * Redraws all fields from visitor and the current house. Nothing is drawn when either is null,
     * and a result other than -1, 0 or 1 leaves button and list visibility as the layout set it.
     */
    private void updateViews() {
        if (visitor != null) {
            House currentHouse = DataManager.getInstance().getCurrentHouse();
            if (currentHouse != null) {
                // The community of the currently selected house is appended, e.g. a visitor named
                // Li in community Park shows "Li-Park".
                nameView.setText(visitor.name + "-" + currentHouse.mCommunity);
                modeView.setText(getVisitModeText());
                phoneView.setText(visitor.phonenumber);
                if (TextUtils.isEmpty(visitor.vehicleno)) {
                    carView.setText(R.string.no_car);
                } else {
                    carView.setText(visitor.vehicleno);
                }
                // Date and time are stored in separate fields and joined with one space for
                // display.
                dateView.setText(DateUtil.formatDate(visitor.visitdate) + " " + DateUtil.formatTime(visitor.visittime));

                // result: -1 waiting for confirmation, 0 accepted, 1 rejected
                if (-1 == visitor.result) {
                    // Pending: only the accept and reject buttons are offered, and no process list
                    // is shown.
                    rejectView.setVisibility(View.GONE);
                    agreeButton.setVisibility(View.VISIBLE);
                    disagreeButton.setVisibility(View.VISIBLE);
                    updateButton.setVisibility(View.GONE);
                    processList.setVisibility(View.GONE);
                    titleView.setText(R.string.visitor_unhandle);
                } else if (0 == visitor.result) {
                    // Accepted: the decision buttons are hidden and the refresh button and process
                    // list appear.
                    rejectView.setVisibility(View.GONE);
                    agreeButton.setVisibility(View.GONE);
                    disagreeButton.setVisibility(View.GONE);
                    updateButton.setVisibility(View.VISIBLE);
                    processList.setVisibility(View.VISIBLE);
                    titleView.setText(R.string.visitor_agree);
                    // The list is fetched each time this state is drawn, including right after a
                    // successful accept in submitResult.
                    loadProcesses(0);
                } else if (1 == visitor.result) {
                    // Rejected: only the reason line is shown, filled from the remark or a fixed
                    // no-reason text.
                    rejectView.setVisibility(View.VISIBLE);
                    agreeButton.setVisibility(View.GONE);
                    disagreeButton.setVisibility(View.GONE);
                    updateButton.setVisibility(View.GONE);
                    processList.setVisibility(View.GONE);
                    titleView.setText(R.string.visitor_disagree);
                    if (!TextUtils.isEmpty(visitor.remark)) {
                        String rejectReason = getResources().getString(R.string.visit_reject_reason);
                        // The localized pattern takes the remark as its argument.
                        rejectView.setText(String.format(rejectReason, visitor.remark));
                    } else {
                        rejectView.setText(R.string.no_reason);
                    }
                }
            }
        }
    }

    private void submitResult(final int result, final String remark) {
        // Cancelling any earlier submit first keeps at most one decision request in flight.
        CommonUtils.unsubscribeSafely(submitSubscription);
        String phoneNumber = AccountPrefs.getAccount();

        // The request carries the account token, phone number, current house id and the visitor's
        // order id, along with the chosen code and remark.
        RemoteApi.Params params = RequestBuilder.buildVisitorProcessParams(AccountPrefs.getToken(), phoneNumber, DataManager.getInstance().getCurrentHouseId(), visitor.orderid, result, remark);
        submitSubscription = ZoneApp.getInstance().getRemoteApi().postRequest(params)
                .retry(2L)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {

                    @Override
                    public void onStart() {
                        // onStart runs on the thread that calls subscribe, which here is the
                        // dialog click on the main thread.
                        loadingDialog.show();
                    }

                    @Override
                    public void onNext(Object o) {
                        RemoteApi.Response response = (RemoteApi.Response) o;
                        handleResponse(response);
                    }

                    @Override
                    public void onCompleted() {
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        DebugLog.debug("sz.net", "Error: ", e);
                        // The throwable is first mapped to an error code and then to readable
                        // text, which fills handleErrorMessage; for example a timeout would show
                        // the timeout text inside that pattern.
                        int errorCode = NetworkErrors.classifyError(e);
                        String errorResult = NetworkErrors.getErrorMessage(errorCode);
                        String displayError = String.format(handleErrorMessage, errorResult);
                        Toast.makeText(VisitorDetailActivity.this, displayError, Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                    }

                    public void handleResponse(RemoteApi.Response response) {
                        // A null response or head is dropped silently, with no toast.
                        if (response != null && response.head() != null) {
                            if (response.head().isRetOK()) {
                                // The local visitor is updated only after the server returns OK,
                                // so the screen never shows a decision the server rejected.
                                visitor.result = result;
                                visitor.remark = remark;
                                updateViews();
                                // Marks the result as OK so the calling screen can see that this
                                // visitor's state changed.
                                setResult(Activity.RESULT_OK);
                            } else {
                                // The server's description is shown inside the same error pattern
                                // used for network failures.
                                String desc = String.format(handleErrorMessage, response.head().desc);
                                Toast.makeText(VisitorDetailActivity.this, desc, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    /**
     * Loads the process records after waiting delay milliseconds. The timer emits once, the first
     * concatMap turns that into a single placeholder value, and the second builds and posts the
     * list request on the io scheduler. The response then comes back on the main thread. Every
     * call shown passes 0, so the request starts at once.
     */
    private void loadProcesses(long delay) {
        if (!loading.get()) {
            loading.set(true);
            // The flag check above already guarantees no load is running, so this only clears a
            // finished subscription.
            CommonUtils.unsubscribeSafely(loadSubscription);
            // wait for the delay, then request the process list on the io thread
            loadSubscription = Observable.timer(delay, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .concatMap(new Func1<Long, Observable<Integer>>() {
                        @Override
                        public Observable<Integer> call(Long aLong) {
                            return Observable.just(Integer.valueOf(0));
                        }
                    })
                    .observeOn(Schedulers.io())
                    .concatMap(new Func1<Integer, Observable<RemoteApi.Response>>() {
                        @Override
                        public Observable<RemoteApi.Response> call(Integer type) {
                            // Account data, house id and order id are read when the request is
                            // built, after the delay, not when loadProcesses was called.
                            String phoneNumber = AccountPrefs.getAccount();
                            String token = AccountPrefs.getToken();
                            String orderid = visitor.orderid;
                            RemoteApi.Params params = RequestBuilder.buildVisitorProcessListParams(token, phoneNumber, DataManager.getInstance().getCurrentHouseId(), orderid);
                            // As with submitting, retry(2L) allows up to three attempts of the
                            // list request.
                            return ZoneApp.getInstance().getRemoteApi().postRequest(params).retry(2L);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Object>() {
                        @Override
                        public void onNext(Object o) {
                            RemoteApi.Response response = (RemoteApi.Response) o;
                            handleResponse(response);
                        }

                        @Override
                        public void onCompleted() {
                            // Completion and error both clear the loading flag; without this,
                            // every later refresh would be ignored.
                            loadingDialog.dismiss();
                            loading.set(false);
                        }

                        @Override
                        public void onError(Throwable e) {
                            DebugLog.debug("sz.net", "Error: ", e);
                            int errorCode = NetworkErrors.classifyError(e);
                            String errorResult = NetworkErrors.getErrorMessage(errorCode);
                            // Unlike a failed submit, a failed load shows only the classified
                            // error text, without the handleErrorMessage pattern.
                            Toast.makeText(VisitorDetailActivity.this, errorResult, Toast.LENGTH_SHORT).show();
                            loadingDialog.dismiss();
                            loading.set(false);
                        }

                        public void handleResponse(RemoteApi.Response response) {
                            // A failed or non-OK response leaves the previous list on screen
                            // unchanged.
                            if (response != null && response.head() != null && response.head().isRetOK()) {
                                if (processList != null) {
                                    processes.clear();
                                }
                                // The parsed list replaces the field, and the notify call below
                                // makes the adapter read the new list.
                                processes = ResponseParser.parseVisitorProcesses(response);
                                processAdapter.notifyDataSetChanged();
                            }
                        }
                    });
        }
    }

    /**
     * Maps visitmode 0 to 3 onto four localized labels. Any other value returns null, which leaves
     * the mode field empty.
     */
    private String getVisitModeText() {
        if (visitor.visitmode == 0) {
            return getResources().getString(R.string.visitor_mode_outer);
        } else if (1 == visitor.visitmode) {
            return getResources().getString(R.string.visitor_mode_invite);
        } else if (2 == visitor.visitmode) {
            return getResources().getString(R.string.visitor_mode_internal);
        } else if (3 == visitor.visitmode) {
            return getResources().getString(R.string.visitor_mode_server);
        }
        return null;
    }

    /**
     * Binds processes to rows; it reads the activity's field on every call, so it always sees the
     * current list.
     */
    private class ProcessAdapter extends RecyclerView.Adapter<ProcessAdapter.ProcessHolder> {
        private LayoutInflater inflater;

        public ProcessAdapter() {
            inflater = LayoutInflater.from(VisitorDetailActivity.this);
        }

        @Override
        public int getItemCount() {
            // A null list is counted as empty.
            return processes != null ? processes.size() : 0;
        }

        @Override
        public void onBindViewHolder(ProcessHolder holder, int position) {
            // An out-of-range position gives null, and the holder is then left with the text it
            // already had.
            VisitorProcess process = getProcess(position);
            if (process != null) {
                holder.detailView.setText(process.opdetail);
                holder.whoView.setText(process.operator);
                DateUtil.formatDateKey(process.opdate);
                // The date key and the time are formatted separately and joined with a space.
                holder.timeView.setText(DateUtil.formatDateKey(process.opdate) + " " + DateUtil.formatTime(process.optime));
            }
        }

        @Override
        public ProcessHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.list_item_visitor_process, parent, false);
            return new ProcessHolder(v);
        }

        public class ProcessHolder extends RecyclerView.ViewHolder {
            View iconView;
            TextView detailView;
            TextView whoView;
            TextView timeView;

            public ProcessHolder(View itemView) {
                super(itemView);
                iconView = itemView.findViewById(R.id.iv_process);
                detailView = (TextView) itemView.findViewById(R.id.tv_detail);
                whoView = (TextView) itemView.findViewById(R.id.tv_who);
                timeView = (TextView) itemView.findViewById(R.id.tv_time);
            }
        }

        /**
         * Returns null instead of throwing when the list is null or the position is outside 0 to
         * size-1.
         */
        public VisitorProcess getProcess(int position) {
            VisitorProcess process = null;
            if (processes != null && position >= 0 && position < processes.size()) {
                process = processes.get(position);
            }
            return process;
        }
    }
}
