/*
 * Shows the current house's bills and payment records as two tabs over one RecyclerView. On
 * creation it reads the house, strings and colours, selects the bill tab and starts a load after
 * 500 ms. The load is one Rx chain: it shows the wait dialog, fetches the bill list on an IO
 * thread, parses and sorts it into mPayInfos on the main thread, then fetches the payment records
 * and stores them in mPayRecords in the subscriber. The adapter checks mCurrentTab on every call,
 * so changing the tab only needs a notify. Tapping a row opens the pay detail screen, and an OK
 * result from it starts a new load.
 */
package com.solvitor.smartzone.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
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
import com.solvitor.smartzone.data.House;
import com.solvitor.smartzone.data.PayDetail;
import com.solvitor.smartzone.data.PayInfo;
import com.solvitor.smartzone.data.PayRecord;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RequestBuilder;
import com.solvitor.smartzone.network.ResponseParser;
import com.solvitor.smartzone.ui.LetterCircleView;
import com.solvitor.smartzone.ui.WaitDialog;
import com.solvitor.smartzone.util.CommonUtils;
import com.solvitor.smartzone.util.DateUtil;
import com.solvitor.smartzone.util.DebugLog;
import com.solvitor.smartzone.util.Navigator;
import com.solvitor.smartzone.util.NetworkErrors;
import com.solvitor.smartzone.util.PayHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ManagePayActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = "sz.ui";

    /**
     * Values for mCurrentTab; the adapter treats any value other than MODE_PAY as record mode.
     */
    private static final int MODE_PAY = 0;
    private static final int MODE_RECORD = 1;

    /**
     * Loaded once in initData and passed to String.format by the adapter; mTitleFormat gets the
     * community and room text plus an int month.
     */
    private String mTitleFormat;
    private String mTotalFormat;
    private String mItemFormat;
    private String mPayedTimeFormat;
    private String mLoadErrorMsg;

    /**
     * Avatar circle colours: mPayColor for bill rows, mRecordColor for record rows.
     */
    private int mPayColor;
    private int mRecordColor;

    /**
     * Read once in initData; its mHouse id goes into both requests, and mCommunity and mRoom go
     * into every row title.
     */
    private House mHouse;

    /**
     * Start empty; each successful load puts a newly parsed list in place of the old one instead
     * of adding to it.
     */
    private ArrayList<PayInfo> mPayInfos;
    private ArrayList<PayRecord> mPayRecords;

    /**
     * Built once and reused for every sort after a load.
     */
    private PayInfo.FeeMonthComparator mPayInfoComparator;
    private PayRecord.EffectMonthComparator mPayRecordComparator;

    private WaitDialog mLoadingDialog;

    /**
     * The running load chain; it is cancelled before each new load and in onDestroy, so at most
     * one chain writes the lists.
     */
    private Subscription mSubscription;

    private View mBackButton;

    private PayAdapter mAdapter;
    private RecyclerView mListView;

    private View mPayTab;
    private View mRecordTab;

    /**
     * -1 matches neither mode, so the first switchTab(MODE_PAY) passes its change check and sets
     * the tab selection states.
     */
    private int mCurrentTab = -1;

    @Override
    protected String getPageName() {
        return ManagePayActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_pay);
        initData();
        initView();
    }

    /**
     * Must run before initView, because initView calls loadPayInfo, which reads mHouse.mHouse.
     */
    private void initData() {
        // loadPayInfo and formatTitle read mHouse fields directly, so a current house must be set
        // before this activity starts.
        mHouse = DataManager.getInstance().getCurrentHouse();

        mPayInfos = new ArrayList<PayInfo>();
        mPayRecords = new ArrayList<PayRecord>();

        Resources resources = getResources();
        mTitleFormat = resources.getString(R.string.manage_pay_title_format);
        mTotalFormat = resources.getString(R.string.manage_pay_total_format);
        mItemFormat = resources.getString(R.string.manage_pay_item_format);
        mPayedTimeFormat = resources.getString(R.string.manage_payed_time_format);

        mLoadErrorMsg = resources.getString(R.string.get_manage_pay_info_error);

        mPayColor = resources.getColor(R.color.pay_bk_color);
        mRecordColor = resources.getColor(R.color.pay_record_bk_color);

        mPayInfoComparator = new PayInfo.FeeMonthComparator(false);
        mPayRecordComparator = new PayRecord.EffectMonthComparator(false);
    }

    private void initView() {

        mBackButton = findViewById(R.id.nav_bar_back);

        mPayTab = findViewById(R.id.tab_pay);
        mRecordTab = findViewById(R.id.tab_pay_record);

        mListView = (RecyclerView) findViewById(R.id.list);
        mAdapter = new PayAdapter();

        mListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mListView.setAdapter(mAdapter);

        mLoadingDialog = new WaitDialog(this);

        mBackButton.setOnClickListener(this);

        mPayTab.setOnClickListener(this);
        mRecordTab.setOnClickListener(this);

        // The tab is selected before the load so the adapter already has a mode when the first
        // data arrives.
        switchTab(MODE_PAY);
        loadPayInfo(500L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancel the load before clearing so no later callback in the chain can refill the lists
        // or show the dialog after destroy; a dialog already shown is dismissed here.
        CommonUtils.unsubscribeSafely(mSubscription);
        mLoadingDialog.dismiss();
        mPayInfos.clear();
        mPayRecords.clear();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for REQUEST_PAY_DETAIL triggers a reload, with a 200 ms delay.
        if (Navigator.REQUEST_PAY_DETAIL == requestCode && Activity.RESULT_OK == resultCode) {
            loadPayInfo(200L);
        }
    }

    /**
     * Views are told apart by identity; a click on any other view does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(mBackButton)) {
            finish();
        } else if (v.equals(mPayTab)) {
            switchTab(MODE_PAY);
        } else if (v.equals(mRecordTab)) {
            switchTab(MODE_RECORD);
        }
    }

    //region tab operation
    private void switchTab(int tab) {
        if (tab != mCurrentTab) {
            if (tab == MODE_PAY) {
                mPayTab.setSelected(true);
                mRecordTab.setSelected(false);
            } else if (MODE_RECORD == tab) {
                mPayTab.setSelected(false);
                mRecordTab.setSelected(true);
            }
            mCurrentTab = tab;
            mAdapter.notifyDataSetChanged();
        }
    }
    //endregion tab operation

    //region LOAD PAY & PAY RECORD
    private void loadPayInfo(long delay) {
        // Cancels a load still in flight so an older chain cannot overwrite the lists after this
        // newer one.
        CommonUtils.unsubscribeSafely(mSubscription);

        final String account = AccountPrefs.getAccount();
        final String token = AccountPrefs.getToken();
        final String startDate = DateUtil.twelveDaysAgoDateKey();
        final String endDate = DateUtil.currentDateKey();
        final String houseId = mHouse.mHouse;

        // timer emits once after delay ms, and each observeOn moves the next step: dialog on main,
        // bill request on IO, bill parsing on main, record request on IO, subscriber on main.
        mSubscription = Observable.timer(delay, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .concatMap(new Func1<Long, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(Long aLong) {
                        // The dialog appears only when the delay has passed, so a load cancelled
                        // during the wait never shows it.
                        mLoadingDialog.show();
                        return Observable.just(0);
                    }
                })
                .observeOn(Schedulers.io())
                .concatMap(new Func1<Integer, Observable<RemoteApi.Response>>() {
                    @Override
                    public Observable<RemoteApi.Response> call(Integer integer) {
                        RemoteApi.Params params = RequestBuilder.buildBillListParams(token, account, houseId, startDate, endDate);
                        return ZoneApp.getInstance().getRemoteApi().postRequest(params);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .concatMap(new Func1<RemoteApi.Response, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(RemoteApi.Response response) {
                        // With no head, or a head that is not OK, mPayInfos stays as it was and a
                        // toast shows the head's desc or the generic error text.
                        if (null != response.head() && response.head().isRetOK()) {
                            if (null != mPayInfos)
                                mPayInfos.clear();
                            mPayInfos = ResponseParser.parsePayInfos(response);
                            Collections.sort(mPayInfos, mPayInfoComparator);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(ManagePayActivity.this, String.format(mLoadErrorMsg, null != response.head()
                                    ? response.head().desc : NetworkErrors.getErrorMessage(NetworkErrors.ERROR_GENERIC)), Toast.LENGTH_SHORT).show();
                        }
                        // Emits true in both branches, so a failed bill response still goes on to
                        // the record request; only an exception stops the chain.
                        return Observable.just(true);
                    }
                })
                .observeOn(Schedulers.io())
                .concatMap(new Func1<Boolean, Observable<RemoteApi.Response>>() {
                    @Override
                    public Observable<RemoteApi.Response> call(Boolean aBoolean) {
                        RemoteApi.Params params = RequestBuilder.buildPayRecordParams(token, account, houseId, startDate, endDate);
                        return ZoneApp.getInstance().getRemoteApi().postRequest(params);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RemoteApi.Response>() {
                    @Override
                    public void onCompleted() {
                        mLoadingDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        DebugLog.debug(TAG, "ManagePayActivity: get pay info error: ", e);
                        int errorType = NetworkErrors.classifyError(e);
                        String errorMsg = NetworkErrors.getErrorMessage(errorType);
                        Toast.makeText(ManagePayActivity.this, String.format(mLoadErrorMsg, errorMsg), Toast.LENGTH_SHORT).show();
                        mLoadingDialog.dismiss();
                    }

                    @Override
                    public void onNext(RemoteApi.Response response) {
                        // Follows the same rules as the bill step: only an OK head replaces and
                        // sorts mPayRecords, and anything else shows a toast.
                        if (null != response.head() && response.head().isRetOK()) {
                            if (null != mPayRecords)
                                mPayRecords.clear();
                            mPayRecords = ResponseParser.parsePayRecords(response);
                            Collections.sort(mPayRecords, mPayRecordComparator);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(ManagePayActivity.this, String.format(mLoadErrorMsg, null != response.head()
                                    ? response.head().desc : NetworkErrors.getErrorMessage(NetworkErrors.ERROR_GENERIC)), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
    //endregion LOAD PAY & PAY RECORD

    private class PayAdapter extends RecyclerView.Adapter<PayAdapter.PayViewHolder> implements View.OnClickListener{

        private LayoutInflater mInflater;

        public PayAdapter() {
            mInflater = LayoutInflater.from(ManagePayActivity.this);
        }

        @Override
        public PayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return newViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(PayViewHolder holder, int position) {
            bindItem(holder, position);
        }

        @Override
        public int getItemCount() {
            // Returns 0 for a null list, so an empty or missing list draws no rows.
            int count = 0;
            if (mCurrentTab == MODE_PAY) {
                if (null != mPayInfos)
                    count = mPayInfos.size();
            } else {
                if (null != mPayRecords)
                    count = mPayRecords.size();
            }
            return count;
        }

        public void bindItem(PayViewHolder holder, int position) {
            if (mCurrentTab == MODE_PAY) {
                bindPayInfo(holder, position);
            } else {
                bindPayRecord(holder, position);
            }
        }

        /**
         * Builds the bill row: the avatar and title show the fee month, and the detail line is the
         * total followed by each item and its fee.
         */
        private void bindPayInfo(PayViewHolder holder, int position) {
            PayInfo info = getPayInfo(position);
            if (null != info) {
                // The position is stored as the tag because one click listener, the adapter,
                // serves every row and looks the item up by it.
                holder.contentView.setTag(position);
                holder.contentView.setOnClickListener(this);

                int month = DateUtil.getMonthFromString(info.feemonth);
                holder.avatarView.setLetterAndColor(month + "", mPayColor);
                holder.titleView.setText(formatTitle(month));

                // The total is payfee minus discount, e.g. 1000 - 200 = 800, and it is this
                // difference that goes to PayHelper.formatCents.
                int totalFee = info.payfee - info.discount;
                String fee = String.format(mTotalFormat, PayHelper.formatCents(totalFee));
                String item = "";
                // The separator goes after every detail but the last, so details a and b give "a,
                // b".
                for (int i = 0; i < info.detail.size(); i++) {
                    PayDetail tmp = info.detail.get(i);
                    item += String.format(mItemFormat, tmp.item, PayHelper.formatCents(tmp.fee));
                    if (i < info.detail.size() - 1)
                        item += ", ";
                }
                holder.detailView.setText(fee + ", " + item);
            }
        }

        /**
         * Builds the record row the same way from effectmonth, with the payment date in place of
         * the item list.
         */
        private void bindPayRecord(PayViewHolder holder, int position) {
            PayRecord record = getPayRecord(position);
            if (null != record) {
                holder.contentView.setTag(position);
                holder.contentView.setOnClickListener(this);

                int month = DateUtil.getMonthFromString(record.effectmonth);
                holder.avatarView.setLetterAndColor(month + "", mRecordColor);
                holder.titleView.setText(formatTitle(month));

                int totalFee = record.payfee - record.discount;
                String fee = String.format(mTotalFormat, PayHelper.formatCents(totalFee));
                String date = String.format(mPayedTimeFormat, DateUtil.formatDateKey(record.date));
                holder.detailView.setText(fee + ", " + date);
            }
        }

        public PayViewHolder newViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.list_item_manage_pay, parent, false);
            return new PayViewHolder(view);
        }

        public PayInfo getPayInfo(int position) {
            return (PayInfo) getItem(position);
        }

        public PayRecord getPayRecord(int position) {
            return (PayRecord) getItem(position);
        }

        /**
         * Returns null instead of throwing for a null list or an out-of-range position; the bind
         * and click paths skip the row on null.
         */
        public Object getItem(int position) {
            Object result = null;
            if (mCurrentTab == MODE_PAY) {
                if (null != mPayInfos && position >= 0 && position < mPayInfos.size()) {
                    result = mPayInfos.get(position);
                }
            } else {
                if (null != mPayRecords && position >= 0 && position < mPayRecords.size()) {
                    result = mPayRecords.get(position);
                }
            }

            return result;
        }

        @Override
        public void onClick(View v) {
            // The tag was set in bindPayInfo or bindPayRecord, so only bound rows carry a
            // listener.
            int position = (Integer) v.getTag();
            if (mCurrentTab == MODE_PAY) {
                PayInfo info = getPayInfo(position);
                if (null != info) {
                    // The bill is sent with mType set to 0 and a null record; the record branch
                    // sends a null bill instead.
                    info.mType = 0;
                    Navigator.openPayDetail(ManagePayActivity.this, info, null);
                }
            } else {
                PayRecord record = getPayRecord(position);
                if (null != record) {
                    Navigator.openPayDetail(ManagePayActivity.this, null, record);
                }
            }
        }

        /**
         * The community and room are joined with a space, then put into mTitleFormat together with
         * the month number.
         */
        private String formatTitle(int month) {
            return String.format(mTitleFormat, mHouse.mCommunity + " " + mHouse.mRoom, month);
        }

        /**
         * Keeps the four row views found once when the row is inflated, so binding needs no
         * further lookups.
         */
        public class PayViewHolder extends RecyclerView.ViewHolder {
            View contentView;
            LetterCircleView avatarView;
            TextView titleView;
            TextView detailView;

            public PayViewHolder(View itemView) {
                super(itemView);
                contentView = itemView.findViewById(R.id.item_content);
                avatarView = (LetterCircleView) itemView.findViewById(R.id.avatar);
                titleView = (TextView) itemView.findViewById(R.id.tv_title);
                detailView = (TextView) itemView.findViewById(R.id.tv_detail);
            }
        }
    }
}
