/*
 * Fetches the current house's repair history and shows it in two tabs, ongoing and ended, opening
 * a repair's detail when its row is tapped. loadRepairList waits the given delay, shows the wait
 * dialog on the main thread and posts the request on the io scheduler. Back on the main thread it
 * replaces allRepairs and refills ongoingRepairs and endedRepairs from it. The two tab lists are
 * created once and only cleared and refilled, so the adapter sees each new load after
 * notifyDataSetChanged; a successful return from the repair detail screen reloads, and onDestroy
 * cancels a load still in flight.
 */
package com.solvitor.smartzone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.ZoneApp;
import com.solvitor.smartzone.data.AccountPrefs;
import com.solvitor.smartzone.data.DataManager;
import com.solvitor.smartzone.data.House;
import com.solvitor.smartzone.data.RepairInfo;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RequestBuilder;
import com.solvitor.smartzone.network.ResponseParser;
import com.solvitor.smartzone.ui.WaitDialog;
import com.solvitor.smartzone.util.CommonUtils;
import com.solvitor.smartzone.util.DateUtil;
import com.solvitor.smartzone.util.DebugLog;
import com.solvitor.smartzone.util.Navigator;
import com.solvitor.smartzone.util.NetworkErrors;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class RepairListActivity extends BaseActivity implements View.OnClickListener {
    private static final String LOG_TAG = "sz.ui";

    /**
     * Every repair from the last good load; replaced by each successful response and used only to
     * fill the two tab lists and to decide whether the empty view shows.
     */
    private ArrayList<RepairInfo> allRepairs;
    /**
     * ongoingRepairs and endedRepairs are created once in initData and refilled in place; the
     * adapter keeps a reference to one of them, so neither may be reassigned.
     */
    private ArrayList<RepairInfo> ongoingRepairs;
    private ArrayList<RepairInfo> endedRepairs;
    private Subscription subscription;
    private WaitDialog loadingDialog;
    private RecyclerView listView;
    private RepairAdapter adapter;
    private View backView;
    private View addView;
    private View ongoingTabView;
    private View endedTabView;
    private View emptyView;
    /**
     * -1 matches no tab, so the first selectTab call in initViews always applies and hands the
     * adapter its list.
     */
    private int selectedTab = -1;
    private static final int TAB_ONGOING = 0;
    private static final int TAB_ENDED = 1;
    /**
     * Format string filled with the server's desc when the response head reports failure.
     */
    private String loadErrorMessage;

    @Override
    protected String getPageName() {
        return RepairListActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repair_list);
        initData();
        initViews();
    }

    private void initData() {
        allRepairs = new ArrayList<RepairInfo>();
        ongoingRepairs = new ArrayList<RepairInfo>();
        endedRepairs = new ArrayList<RepairInfo>();
        loadErrorMessage = getResources().getString(R.string.get_repair_list_error);
    }

    private void initViews() {
        backView = findViewById(R.id.nav_bar_back);
        addView = findViewById(R.id.nav_bar_add);
        ongoingTabView = findViewById(R.id.tab_start);
        endedTabView = findViewById(R.id.tab_end);
        listView = (RecyclerView) findViewById(R.id.list);
        emptyView = findViewById(R.id.tv_repair_empty);
        adapter = new RepairAdapter();
        // Ids are the row positions (see getItemId), so they stay the same only while the shown
        // list does not change.
        adapter.setHasStableIds(true);
        listView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        listView.setAdapter(adapter);
        loadingDialog = new WaitDialog(this);
        backView.setOnClickListener(this);
        ongoingTabView.setOnClickListener(this);
        endedTabView.setOnClickListener(this);
        addView.setOnClickListener(this);
        // The tab is chosen before the load so the adapter already holds ongoingRepairs when the
        // response refills it.
        selectTab(TAB_ONGOING);
        // The first load waits 200 ms on the timer.
        loadRepairList(200);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancel the pending load before the lists are cleared so no callback refills them or
        // touches views after destroy.
        CommonUtils.unsubscribeSafely(subscription);
        loadingDialog.dismiss();
        allRepairs.clear();
        ongoingRepairs.clear();
        endedRepairs.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reload only for REQUEST_REPAIR_DETAIL with RESULT_OK (-1); other results keep the current
        // lists.
        if (Navigator.REQUEST_REPAIR_DETAIL == requestCode && RESULT_OK == resultCode) {
            loadRepairList(200);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.equals(backView)) {
            finish();
        } else if (view.equals(ongoingTabView)) {
            selectTab(TAB_ONGOING);
        } else if (view.equals(endedTabView)) {
            selectTab(TAB_ENDED);
        } else if (view.equals(addView)) {
            Navigator.openNewRepair(this);
        }
    }

    private void selectTab(int tab) {
        // Tapping the tab already shown does nothing; a switch sets both tabs' selected state and
        // points the adapter at that tab's list, and setItems then notifies it.
        if (tab != selectedTab) {
            if (tab == TAB_ONGOING) {
                // ongoing repairs
                ongoingTabView.setSelected(true);
                endedTabView.setSelected(false);
                adapter.setItems(ongoingRepairs);
            } else if (TAB_ENDED == tab) {
                ongoingTabView.setSelected(false);
                endedTabView.setSelected(true);
                adapter.setItems(endedRepairs);
            }
            selectedTab = tab;
        }
    }

    private void loadRepairList(long delay) {
        // A new load cancels the previous one, so an older response cannot refill the lists after
        // a newer reload has started.
        CommonUtils.unsubscribeSafely(subscription);
        // timer emits once after delay ms; the dialog is a view, so it is shown only after moving
        // to the main thread.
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
                    // Runs on the io scheduler; reads the account, token and current house, then
                    // asks for repairs from the date key twelveDaysAgoDateKey returns up to
                    // currentDateKey.
                    @Override
                    public Observable<RemoteApi.Response> call(Integer dummy) {
                        // request the repair list
                        String account = AccountPrefs.getAccount();
                        String token = AccountPrefs.getToken();
                        House house = DataManager.getInstance().getCurrentHouse();
                        String startDate = DateUtil.twelveDaysAgoDateKey();
                        String endDate = DateUtil.currentDateKey();
                        RemoteApi.Params params = RequestBuilder.buildRepairHistoryParams(token, account,
                                house.mHouse, startDate, endDate);
                        return ZoneApp.getInstance().getRemoteApi().postRequest(params);
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {

                    // Callbacks from here on run on the main thread and may touch the views and
                    // the lists.
                    @Override
                    public void onNext(Object obj) {
                        handleResponse((RemoteApi.Response) obj);
                    }

                    @Override
                    public void onCompleted() {
                        // The empty view follows allRepairs, not the tab on screen, so it stays
                        // hidden while either tab has items, even when the shown tab is empty.
                        loadingDialog.dismiss();
                        if (allRepairs.isEmpty()) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                    }

                    // An error ends the stream without onCompleted, so the dialog and empty view
                    // are handled here too; this toast shows the classified network message alone,
                    // not wrapped in loadErrorMessage.
                    @Override
                    public void onError(Throwable e) {
                        DebugLog.debug(LOG_TAG, "getRepairList error: ", e);
                        // find out the error type
                        int errorType = NetworkErrors.classifyError(e);
                        // get error message
                        String message = NetworkErrors.getErrorMessage(errorType);
                        Toast.makeText(RepairListActivity.this, message, Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                        if (allRepairs.isEmpty()) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                    }

                    public void handleResponse(RemoteApi.Response resp) {
                        // Without a head nothing changes and no toast is shown.
                        if (resp.head() != null) {
                            if (resp.head().isRetOK()) {
                                if (allRepairs != null) {
                                    allRepairs.clear();
                                }
                                // allRepairs may become a new list, but the tab lists below are
                                // cleared and refilled in place, so the adapter's reference stays
                                // valid.
                                allRepairs = ResponseParser.parseRepairInfos(resp);
                                ongoingRepairs.clear();
                                endedRepairs.clear();
                                // Example: repairs A (ended), B and C give endedRepairs [A] and
                                // ongoingRepairs [B, C], each keeping the response order.
                                for (RepairInfo repair : allRepairs) {
                                    if (repair.isEnd()) {
                                        endedRepairs.add(repair);
                                    } else {
                                        ongoingRepairs.add(repair);
                                    }
                                }
                                // One notify covers either tab, since the adapter already holds
                                // the list that was just refilled.
                                adapter.notifyDataSetChanged();
                            } else {
                                // show the server's error message
                                Toast.makeText(RepairListActivity.this, String.format(loadErrorMessage, resp.head().desc),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    /**
     * Adapter over whichever tab list setItems gave it; each row's tag stores its position for
     * onClick.
     */
    private class RepairAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        private LayoutInflater inflater = null;
        private List<RepairInfo> items = null;

        public RepairAdapter() {
            super();
            inflater = LayoutInflater.from(RepairListActivity.this);
        }

        public void setItems(List<RepairInfo> items) {
            // The tabs' lists are told apart by reference: two empty lists are equal in content,
            // and a later load refills the one the adapter holds.
            if (this.items != items) {
                this.items = items;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            // Until setItems is first called the adapter has no list and shows no rows.
            return ((items != null) ? items.size() : 0);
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
            bindViewHolder((RepairViewHolder) viewHolder, position);
        }

        @Override
        public void onClick(View v) {
            // The position was set on the view in bindViewHolder; a position past the current list
            // end gives null and the tap is ignored.
            Integer id = (Integer) v.getTag();
            RepairInfo repair = getItem(id);
            if (repair != null) {
                Navigator.openRepairDetail(RepairListActivity.this, repair.repairid,
                        repair.status);
            }
        }

        public RepairViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.list_item_repair, parent, false);
            return new RepairViewHolder(view);
        }

        public void bindViewHolder(RepairViewHolder vh, int position) {
            RepairInfo repair = getItem(position);
            if (repair != null) {
                // The tag is reset on each bind since holders are reused across positions.
                vh.itemContent.setTag(position);
                vh.itemContent.setOnClickListener(this);
                vh.typeIcon.setImageResource(RepairInfo.getTypeIcon(repair.type));
                vh.titleView.setText(repair.title);
                // Date and time are formatted separately and joined with one space.
                vh.dateView.setText(DateUtil.formatDate(repair.opdate) + " "
                        + DateUtil.formatTime(repair.optime));
                vh.statusView.setText(RepairInfo.getStatusString(repair.status));
                // The status sets both the label text and its color.
                vh.statusView.setTextColor(RepairInfo.getStatusColor(repair.status));
            }
        }

        public RepairInfo getItem(int position) {
            if (items != null) {
                // Out-of-range positions, such as 2 in a two-item list, return null.
                if (position >= 0 && position < items.size()) {
                    return items.get(position);
                }
            }
            return null;
        }

        public class RepairViewHolder extends RecyclerView.ViewHolder {
            View itemContent;
            ImageView typeIcon;
            TextView titleView;
            TextView dateView;
            TextView statusView;

            public RepairViewHolder(View itemView) {
                super(itemView);
                itemContent = itemView.findViewById(R.id.item_content);
                typeIcon = (ImageView) itemView.findViewById(R.id.iv_type);
                titleView = (TextView) itemView.findViewById(R.id.tv_title);
                dateView = (TextView) itemView.findViewById(R.id.tv_date);
                statusView = (TextView) itemView.findViewById(R.id.tv_status);
            }
        }
    }
}
