/*
 * Shows one published entry, chosen by the display id passed in the intent, with its title, date,
 * house and a list of status steps, and lets the user abort it from the nav bar menu. onCreate
 * reads the extras and error patterns, clears the texts and starts loadDetail after 200 ms. That
 * chain shows the wait dialog on the main thread, posts the detail request on an io thread and
 * applies the reply on the main thread into publishDetail, which the adapter reads. abortPublish
 * posts an abort request and, on success, sets RESULT_OK and reloads at once. Loading and aborting
 * keep separate subscriptions, so each new call cancels only its own kind, and onDestroy cancels
 * both.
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
import com.solvitor.smartzone.data.DataManager;
import com.solvitor.smartzone.data.House;
import com.solvitor.smartzone.data.PublishDetail;
import com.solvitor.smartzone.data.PublishInfo;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RequestBuilder;
import com.solvitor.smartzone.network.ResponseParser;
import com.solvitor.smartzone.ui.ActionMenuDialog;
import com.solvitor.smartzone.ui.WaitDialog;
import com.solvitor.smartzone.util.CommonUtils;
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

public class PublishDetailActivity extends BaseActivity
                                implements View.OnClickListener,
                                            ActionMenuDialog.ActionMenuListener {
    private static final String TAG = "sz.ui";

    private View backButton;
    private View menuButton;
    private TextView titleText;
    private TextView dateText;
    private TextView houseText;
    private TextView detailText;

    private RecyclerView recyclerView;
    private PublishDetailAdapter adapter;

    private WaitDialog loadingDialog;
    private ActionMenuDialog menuDialog;

    /**
     * Both come from intent extras. An empty displayId blocks both loading and aborting, and date
     * is shown as given, never taken from the reply.
     */
    private String displayId;
    private String date;

    /**
     * Null until the first successful load; the adapter shows no rows while it or its operation
     * list is null.
     */
    private PublishDetail publishDetail;

    /**
     * Format patterns that String.format fills with a reason, one for load failures and one for
     * abort failures.
     */
    private String detailErrorMsg;
    private String actionErrorMsg;

    private Subscription loadSubscription;
    private Subscription actionSubscription;

    @Override
    protected String getPageName() {
        return PublishDetailActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_detail);
        initData();
        initViews();
    }
    private void initData() {
        if (getIntent() != null) {
            displayId = getIntent().getStringExtra(Navigator.EXTRA_DISPLAY_ID);
            date = getIntent().getStringExtra(Navigator.EXTRA_DATE);
        }
        detailErrorMsg = getResources().getString(R.string.get_publish_detail_error);
        actionErrorMsg = getResources().getString(R.string.publish_action_error);
    }

    private void initViews() {
        backButton = findViewById(R.id.nav_bar_back);
        menuButton = findViewById(R.id.nav_bar_menu);

        titleText = (TextView)findViewById(R.id.tv_title);
        dateText = (TextView)findViewById(R.id.tv_date);
        houseText = (TextView)findViewById(R.id.tv_house);
        detailText = (TextView)findViewById(R.id.tv_detail);

        recyclerView = (RecyclerView)findViewById(R.id.list);
        adapter = new PublishDetailAdapter();
        adapter.setHasStableIds(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(PublishDetailActivity.this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        loadingDialog = new WaitDialog(PublishDetailActivity.this);
        menuDialog = new ActionMenuDialog(PublishDetailActivity.this);
        // The menu holds one item, and onMenuItemClick recognises it by its string resource id.
        int[] items = {R.string.menu_abort_publish};
        menuDialog.setMenuItems(items, PublishDetailActivity.this);

        backButton.setOnClickListener(PublishDetailActivity.this);
        menuButton.setOnClickListener(PublishDetailActivity.this);

        // The texts start empty and are filled only when a detail reply succeeds.
        titleText.setText(null);
        dateText.setText(null);
        houseText.setText(null);
        detailText.setText(null);

        // The first load waits 200 ms on the timer before the dialog and the request.
        loadDetail(200);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        CommonUtils.unsubscribeSafely(loadSubscription);
        CommonUtils.unsubscribeSafely(actionSubscription);
        loadingDialog.dismiss();
        menuDialog.dismiss();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(backButton)) {
            finish();
        } else if (v.equals(menuButton)) {
            menuDialog.show();
        }
    }

    @Override
    public void onMenuItemClick(int menuTitle, ActionMenuDialog dialog) {
        // Items are matched by the string resource id they were created with, so any other id is
        // ignored.
        if (R.string.menu_abort_publish == menuTitle) {
            abortPublish();
        }
    }

    private void loadDetail(long delay) {
        // Without an id no request is made and the wait dialog is never shown; the toast passes a
        // fixed reason into the pattern.
        if (TextUtils.isEmpty(displayId)) {
            Toast.makeText(PublishDetailActivity.this, String.format(detailErrorMsg, "id is null"), Toast.LENGTH_SHORT).show();
        } else {
            // Drops any pending timer or request from an earlier load, including the reload
            // started after a successful abort.
            CommonUtils.unsubscribeSafely(loadSubscription);
            loadSubscription = Observable.timer(delay, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .concatMap(new Func1() {
                @Override
                public Object call(Object o) {
                    // Must run on the main thread, which the preceding observeOn provides; the 0
                    // only triggers the next stage.
                    loadingDialog.show();
                    return Observable.just(0);
                }
            })
            .observeOn(Schedulers.io())
            .concatMap(new Func1() {
                @Override
                public Object call(Object o) {
                    // Runs on the io thread once the timer fires, so the token, account and
                    // current house id are read at that moment.
                    String account = AccountPrefs.getAccount();
                    RemoteApi.Params params = RequestBuilder.buildDisplayDetailParams(
                    AccountPrefs.getToken(),
                    account,
                    DataManager.getInstance().getCurrentHouseId(),
                    displayId);
                    return ZoneApp.getInstance().getRemoteApi().postRequest(params);
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber() {
                @Override
                public void onCompleted() {
                    loadingDialog.dismiss();
                }
                @Override
                public void onError(Throwable e) {
                    DebugLog.debug(TAG, "postGetPublishDetail: error: ", e);

                    int error = NetworkErrors.classifyError(e);
                    String reason = NetworkErrors.getErrorMessage(error);
                    Toast.makeText(
                            PublishDetailActivity.this,
                            String.format(detailErrorMsg, reason),
                            Toast.LENGTH_SHORT)
                            .show();
                    loadingDialog.dismiss();
                }
                @Override
                public void onNext(Object o) {
                    applyDetail((RemoteApi.Response)o);
                }
                // A reply without a head is ignored, and one whose ret is not OK only shows its
                // desc in a toast. Neither reaches onError, so in both cases the dialog closes
                // through onCompleted and the previous content stays on screen.
                public void applyDetail(RemoteApi.Response resp) {
                    if (resp.head() != null) {
                        if (resp.head().isRetOK()) {
                            // Replaces publishDetail with the parsed reply. The date text comes
                            // from the intent, and the house text joins the current house's
                            // community and room with no separator.
                            publishDetail = ResponseParser.parsePublishDetail(resp);
                            titleText.setText(publishDetail.title);
                            dateText.setText(date);
                            detailText.setText(publishDetail.detail);
                            House house = DataManager.getInstance().getCurrentHouse();
                            houseText.setText(house.mCommunity + house.mRoom);

                            // The adapter counts rows from the new publishDetail, so a full
                            // refresh redraws the step list.
                            adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(
                                    PublishDetailActivity.this,
                                    String.format(detailErrorMsg, resp.head().desc),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                }
            });
        }
    }
    /**
     * The request parameters are built on the calling thread with the current token, account and
     * house id, and the network call itself is subscribed on the io thread.
     */
    private void abortPublish() {
        if (TextUtils.isEmpty(displayId)) {
            Toast.makeText(PublishDetailActivity.this, String.format(actionErrorMsg, "id is null"), Toast.LENGTH_SHORT).show();
        } else {
            CommonUtils.unsubscribeSafely(actionSubscription);
            String account = AccountPrefs.getAccount();
            RemoteApi.Params params = RequestBuilder.buildDisplayAbortParams(
            AccountPrefs.getToken(),
            account,
            DataManager.getInstance().getCurrentHouseId(),
            displayId);
            // retry(2) resubscribes after an error up to twice, so at most three attempts are made
            // before onError shows the toast. onStart shows the dialog at subscribe time on the
            // calling thread, before any network work.
            actionSubscription = ZoneApp.getInstance().getRemoteApi().postRequest(params)
            .retry(2)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber() {
                @Override
                public void onStart() {
                    loadingDialog.show();
                }

                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    DebugLog.debug(TAG, "postPublishAction: error: ", e);

                    int error = NetworkErrors.classifyError(e);
                    String reason = NetworkErrors.getErrorMessage(error);
                    Toast.makeText(
                            PublishDetailActivity.this,
                            String.format(actionErrorMsg, reason),
                            Toast.LENGTH_SHORT)
                            .show();
                    loadingDialog.dismiss();
                }
                @Override
                public void onNext(Object o) {
                    handleAbortResponse((RemoteApi.Response)o);
                }
                public void handleAbortResponse(RemoteApi.Response resp) {
                    if (resp.head() != null) {
                        if (resp.head().isRetOK()) {
                            Toast.makeText(
                                    PublishDetailActivity.this,
                                    R.string.abort_publish_success,
                                    Toast.LENGTH_SHORT)
                                    .show();
                            // Set before reloading, so the caller gets RESULT_OK even if the
                            // reload then fails.
                            setResult(RESULT_OK);
                            // Reloads with no delay while the wait dialog is still up; the
                            // reload's onCompleted or onError dismisses it.
                            loadDetail(0);
                        } else {
                            Toast.makeText(
                                    PublishDetailActivity.this,
                                    String.format(actionErrorMsg, resp.head().desc),
                                    Toast.LENGTH_SHORT)
                                    .show();
                            loadingDialog.dismiss();
                        }
                    } else {
                        loadingDialog.dismiss();
                    }

                }
            });
        }
    }

    private class PublishDetailAdapter extends RecyclerView.Adapter {
        private LayoutInflater inflater;

        public PublishDetailAdapter() {
            inflater = LayoutInflater.from(PublishDetailActivity.this);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateOperationHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindOperation((PublishDetailViewHolder)holder, position);
        }

        /**
         * Ids equal positions, to go with setHasStableIds(true) in initViews.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return publishDetail != null && publishDetail.operation != null ? publishDetail.operation.size() : 0;
        }

        public PublishDetailViewHolder inflateOperationHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.list_item_publish_detail, parent, false);
            return new PublishDetailViewHolder(itemView);
        }

        /**
         * Fills one step row from the operation at position and does nothing when getOperation
         * gives null.
         */
        public void bindOperation(PublishDetailViewHolder viewHolder, int position) {
            PublishDetail.Operation operation = getOperation(position);
            if (operation != null) {
                // getStatusString must give a string resource id for every status that reaches
                // here, since getString is called with it directly.
                viewHolder.titleText.setText(getResources().getString(PublishInfo.getStatusString(operation.status)));
                viewHolder.dateText.setText(operation.date);
                viewHolder.detailText.setText(operation.detail);

                // Statuses 1, 2, 4, 5 and 7 are marked done. Statuses 3 and 6 are marked ongoing
                // on the last row and done on any earlier one. Any other status sets no icon, so a
                // reused holder keeps its previous background.
                switch (operation.status) {
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                    case 7:
                        viewHolder.processIcon.setBackgroundResource(R.drawable.ic_list_process_done);
                        break;
                    // For example, with four operations only position 3 counts as the last row, so
                    // status 3 there gets the doing icon while the same status at position 1 gets
                    // the done icon.
                    case 3:
                    case 6:
                        // an ongoing step is only marked when it is the latest entry
                        if (position + 1 == getItemCount()) {
                            viewHolder.processIcon.setBackgroundResource(R.drawable.ic_list_process_doing);
                        } else {
                            viewHolder.processIcon.setBackgroundResource(R.drawable.ic_list_process_done);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Returns null instead of throwing when there is no detail, no operation list, or the
         * position is out of range.
         */
        public PublishDetail.Operation getOperation(int position) {
            return publishDetail != null
                    && publishDetail.operation != null
                    && position >= 0
                    && position < publishDetail.operation.size()
                    ? publishDetail.operation.get(position)
                    : null;
        }

        /**
         * Holds the row's status icon view and three text views, looked up once when the row is
         * inflated.
         */
        public class PublishDetailViewHolder extends RecyclerView.ViewHolder {
            View processIcon;
            TextView titleText;
            TextView dateText;
            TextView detailText;

            public PublishDetailViewHolder(View itemView) {
                super(itemView);

                processIcon = itemView.findViewById(R.id.iv_process);
                titleText = (TextView)itemView.findViewById(R.id.tv_title);
                dateText = (TextView)itemView.findViewById(R.id.tv_date);
                detailText = (TextView)itemView.findViewById(R.id.tv_detail);
            }
        }
    }
}
