/*
 * Shows the current house's door access records for the last week as an expandable list grouped by
 * date. On each resume, loadRecords waits, shows a wait dialog on the main thread, posts the
 * request on an IO thread, and returns to the main thread. There it sorts the parsed records by
 * date, and groupRecords splits them into dateList and recordsByDate. RecordListAdapter reads
 * those two collections: each date in dateList is a group, and its list in recordsByDate holds the
 * children. The subscriber, groupRecords, clearRecords and the adapter all touch the same
 * collections, and every change to them is made on the main thread.
 */
package com.solvitor.smartzone.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.ZoneApp;
import com.solvitor.smartzone.data.AccessRecord;
import com.solvitor.smartzone.data.AccountPrefs;
import com.solvitor.smartzone.data.DataManager;
import com.solvitor.smartzone.data.House;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RequestBuilder;
import com.solvitor.smartzone.network.ResponseParser;
import com.solvitor.smartzone.ui.WaitDialog;
import com.solvitor.smartzone.util.CommonUtils;
import com.solvitor.smartzone.util.DateUtil;
import com.solvitor.smartzone.util.DebugLog;
import com.solvitor.smartzone.util.NetworkErrors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class AccessRecordActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = AccessRecordActivity.class.getSimpleName();

    private View backButton;
    private TextView houseView;
    private TextView roomView;
    private TextView cityView;

    private ExpandableListView listView;
    private RecordListAdapter adapter;

    /**
     * Current house, read once in initData. When it is null, the header texts stay unset and
     * loadRecords does nothing.
     */
    private House house;
    /**
     * Maps a date key to that date's records. dateList holds the same keys in group order, which
     * is the order dates first appear after the date sort.
     */
    private Map<String, List<AccessRecord>> recordsByDate;
    private List<String> dateList;
    /**
     * dateComparator orders the whole reply before grouping, and recordComparator orders the
     * records within one date.
     */
    private AccessRecord.DateComparator dateComparator;
    private AccessRecord.TimeComparator recordComparator;

    private WaitDialog loadingDialog;
    /**
     * The load in progress. Each load replaces it, and onDestroy unsubscribes it.
     */
    private Subscription subscription;
    /**
     * Reused across messages: CommonUtils.showToast gets the previous toast and returns the one to
     * keep for the next call.
     */
    private Toast toast;

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_access_record);

        initData();
        initViews();
    }

    private void initData() {
        DataManager dataManager = DataManager.getInstance();
        this.house = dataManager.getCurrentHouse();
        this.dateComparator = new AccessRecord.DateComparator();
        this.recordComparator = new AccessRecord.TimeComparator();
        this.recordsByDate = new HashMap<String, List<AccessRecord>>();
        this.dateList = new ArrayList<String>();
    }

    @SuppressWarnings("deprecation")
    private void initViews() {
        this.backButton = findViewById(R.id.nav_bar_back);

        this.houseView = (TextView) findViewById(R.id.tv_house);
        this.roomView = (TextView) findViewById(R.id.tv_room);
        this.cityView = (TextView) findViewById(R.id.tv_city);
        if (this.house != null) {
            this.houseView.setText(this.house.mCommunity);
            this.roomView.setText(this.house.mRoom);
            this.cityView.setText(this.house.mCity);
        }

        this.listView = (ExpandableListView) findViewById(R.id.list);
        this.adapter = new RecordListAdapter();
        this.listView.setAdapter(this.adapter);

        this.loadingDialog = new WaitDialog(this);

        this.backButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads every time the page comes to the front. The 500 ms goes to Observable.timer, so
        // the dialog appears only after that delay.
        loadRecords(500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing first stops any pending step from regrouping records or showing the dialog
        // after the collections are cleared below.
        CommonUtils.unsubscribeSafely(this.subscription);
        clearRecords();
        // Notifying after the clear makes the list see zero groups rather than positions into
        // emptied lists.
        this.adapter.notifyDataSetChanged();
        this.loadingDialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(this.backButton)) {
            finish();
        }
    }

    /**
     * Empties each date's list, then the map and the date list, so the adapter reports zero groups
     * until the next grouping.
     */
    private void clearRecords() {
        for (Map.Entry<String, List<AccessRecord>> entry : this.recordsByDate.entrySet()) {
            List<AccessRecord> records = entry.getValue();
            if (records != null) {
                records.clear();
            }
        }
        this.recordsByDate.clear();
        this.dateList.clear();
    }

    private void loadRecords(long delayMillis) {
        // The request needs house.mHouse, so without a house nothing loads and the list keeps
        // whatever it showed.
        if (this.house == null) {
            return;
        }
        // Cancels an earlier load so that only one runs. A second onResume before the first reply
        // arrives restarts the timer.
        CommonUtils.unsubscribeSafely(this.subscription);
        this.subscription =
                Observable.timer(delayMillis, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .concatMap(new Func1<Long, Observable<Integer>>() {
                            @Override
                            public Observable<Integer> call(Long unused) {
                                // Runs on the main thread because it touches the dialog.
                                // Observable.just(0) only passes control on to the IO step.
                                loadingDialog.show();
                                return Observable.just(0);
                            }
                        })
                        .observeOn(Schedulers.io())
                        .concatMap(new Func1<Integer, Observable<RemoteApi.Response>>() {
                            @Override
                            public Observable<RemoteApi.Response> call(Integer unused) {
                                String account = AccountPrefs.getAccount();
                                String token = AccountPrefs.getToken();
                                // The request covers the date key of a week ago up to today's date
                                // key.
                                String startDate = DateUtil.weekAgoDateKey();
                                String endDate = DateUtil.currentDateKey();
                                RemoteApi.Params params = RequestBuilder.buildAccessRecordParams(token, account,
                                        house.mHouse, startDate, endDate);
                                // retry(2) resubscribes to the request up to two more times on
                                // error, so up to three attempts are made before onError.
                                return ZoneApp.getInstance().getRemoteApi().postRequest(params).retry(2);
                            }
                        })
                        // Grouped on the main thread: the adapter reads these collections there.
                        .observeOn(AndroidSchedulers.mainThread())
                        .concatMap(new Func1<RemoteApi.Response, Observable<Integer>>() {
                            @Override
                            public Observable<Integer> call(RemoteApi.Response response) {
                                // groupRecords runs only for an OK head. Any other response leaves
                                // the previous groups in place; an error reply shows its desc and
                                // ends the load here, without the empty-list toast of onCompleted.
                                if (response != null && response.head() != null && !response.head().isRetOK()) {
                                    toast = CommonUtils.showToast(AccessRecordActivity.this, response.head().desc, toast);
                                    loadingDialog.dismiss();
                                    // never() emits nothing and never completes, so the
                                    // subscription stays open until the next loadRecords or
                                    // onDestroy unsubscribes it.
                                    return Observable.never();
                                }
                                if (response != null && response.head() != null && response.head().isRetOK()) {
                                    List<AccessRecord> records = ResponseParser.parseAccessRecords(response);
                                    // groupRecords relies on this date order to close one date's
                                    // list when the next date starts.
                                    Collections.sort(records, dateComparator);
                                    groupRecords(records);
                                    // The groups hold their own lists of the same record objects,
                                    // so clearing the parsed list leaves them filled.
                                    records.clear();
                                }
                                return Observable.just(0);
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Integer>() {
                            @Override
                            public void onCompleted() {
                                // Also reached when the response or its head is null; then the old
                                // groups stay and the empty toast shows only if there were none.
                                loadingDialog.dismiss();
                                adapter.notifyDataSetChanged();
                                if (recordsByDate.isEmpty()) {
                                    toast = CommonUtils.showToast(AccessRecordActivity.this,
                                            R.string.last_1_week_no_access_record, toast);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                DebugLog.debug("sz.net", "Error: ", e);
                                // The throwable is mapped to an error type, and that type picks
                                // the message shown.
                                int errorType = NetworkErrors.classifyError(e);
                                String errorMessage = NetworkErrors.getErrorMessage(errorType);
                                toast = CommonUtils.showToast(AccessRecordActivity.this, errorMessage, toast);
                                loadingDialog.dismiss();
                            }

                            @Override
                            public void onNext(Integer unused) {
                            }
                        });
    }

    // Records come sorted by date; each date gets its own list, sorted once the date is done.
    private void groupRecords(List<AccessRecord> records) {
        // Clearing first makes a reload replace the groups rather than append to them.
        clearRecords();
        List<AccessRecord> recordsOfDate = null;
        for (AccessRecord record : records) {
            // Example: for dates A, A, B, the first A creates A's list and the second A fetches it
            // again. B then sorts A's list, and B's list is created. The result is dateList [A,
            // B].
            if (!dateList.contains(record.date)) {
                dateList.add(record.date);
                if (recordsOfDate != null) {
                    Collections.sort(recordsOfDate, recordComparator);
                }
                recordsOfDate = new ArrayList<AccessRecord>();
                recordsByDate.put(record.date, recordsOfDate);
            } else {
                recordsOfDate = recordsByDate.get(record.date);
            }
            recordsOfDate.add(record);
        }
        // Sorts the last date's list, which no later date triggered. If records is empty,
        // recordsOfDate stays null and no groups exist.
        if (recordsOfDate != null) {
            Collections.sort(recordsOfDate, recordComparator);
        }
    }

    /**
     * Group positions index dateList, and child positions index that date's list in recordsByDate.
     * Both collections are owned by the activity.
     */
    public class RecordListAdapter extends BaseExpandableListAdapter {
        private int itemHeight;
        private int childItemHeight;
        private LayoutInflater inflater;

        public RecordListAdapter() {
            Resources resources = getResources();
            this.itemHeight = resources.getDimensionPixelSize(R.dimen.list_item_h);
            this.childItemHeight = resources.getDimensionPixelSize(R.dimen.access_record_item_child_h);
            this.inflater = LayoutInflater.from(AccessRecordActivity.this);
        }

        @Override
        public boolean hasStableIds() {
            // Ids are plain positions, which point to different items after a reload.
            return false;
        }

        @Override
        public int getGroupCount() {
            return dateList != null ? dateList.size() : 0;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            List<AccessRecord> list = getRecordsForGroup(groupPosition);
            return list != null ? list.size() : 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            Object obj = null;
            // Out-of-range positions give null, and getGroupView then leaves the row unbound.
            if (dateList != null && groupPosition >= 0 && groupPosition < dateList.size()) {
                obj = dateList.get(groupPosition);
            }
            return obj;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            Object obj = null;
            List<AccessRecord> records = getRecordsForGroup(groupPosition);
            if (records != null && childPosition >= 0 && childPosition < records.size()) {
                obj = records.get(childPosition);
            }
            return obj;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder holder;
            if (convertView == null) {
                // Inflating with a null parent leaves the row without layout params, which
                // setGroupHeight then creates.
                convertView = inflater.inflate(R.layout.list_item_record_group, null);
                holder = new GroupViewHolder();
                holder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }
            String date = (String) getGroup(groupPosition);
            if (date != null) {
                if (holder.dateView != null) {
                    holder.dateView.setText(DateUtil.formatDateKeyWithDashes(date));
                }
                // The height is reapplied on every bind, because recycled rows arrive with
                // whatever params they had.
                setGroupHeight(convertView);
            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildViewHolder childHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_record, null);
                childHolder = new ChildViewHolder();
                childHolder.localView = (TextView) convertView.findViewById(R.id.tv_local);
                childHolder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
                convertView.setTag(childHolder);
            } else {
                childHolder = (ChildViewHolder) convertView.getTag();
            }
            AccessRecord record = (AccessRecord) getChild(groupPosition, childPosition);
            if (record != null) {
                if (record.local == null) {
                    // Writes a single space into the record itself, so the text starts with a
                    // blank instead of "null".
                    record.local = " ";
                }
                String text = record.local + " " + record.devname;
                childHolder.localView.setText(text);
                childHolder.timeView.setText(DateUtil.formatTime(record.time));
                setChildHeight(convertView);
            }
            return convertView;
        }

        private List<AccessRecord> getRecordsForGroup(int groupPosition) {
            List<AccessRecord> records = null;
            // Returns null for a position outside dateList or a date missing from the map, and
            // getChildrenCount turns that into 0.
            if (dateList != null && recordsByDate != null && groupPosition >= 0 && groupPosition < dateList.size()) {
                String date = dateList.get(groupPosition);
                if (date != null) {
                    records = recordsByDate.get(date);
                }
            }
            return records;
        }

        @SuppressWarnings("deprecation")
        private void setGroupHeight(View groupView) {
            ViewGroup.LayoutParams params = groupView.getLayoutParams();
            if (params == null) {
                // A row inflated without a parent has no params, so new AbsListView params are
                // made at full width. Otherwise only the height is overwritten.
                params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, itemHeight);
            } else {
                params.height = itemHeight;
            }
            groupView.setLayoutParams(params);
        }

        @SuppressWarnings("deprecation")
        private void setChildHeight(View childView) {
            ViewGroup.LayoutParams params = childView.getLayoutParams();
            if (params == null) {
                // Same rule as setGroupHeight, using the child row height.
                params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, childItemHeight);
            } else {
                params.height = childItemHeight;
            }
            childView.setLayoutParams(params);
        }

        /**
         * Holders are stored in the row's tag, so a recycled row reuses its text views without
         * looking them up again.
         */
        private class GroupViewHolder {
            TextView dateView;
        }

        private class ChildViewHolder {
            TextView localView;
            TextView timeView;
        }
    }
}
