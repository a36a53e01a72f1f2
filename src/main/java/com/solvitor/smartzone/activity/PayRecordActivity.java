/*
 * Loads the pay records of the signed-in account for the current house and shows them in a
 * vertical RecyclerView with a divider decoration and a category decoration. onCreate runs
 * initData before initViews because the adapter and both decorations read the one records list
 * that initData creates. That list is refilled in place and never replaced. initViews ends by
 * starting loadRecords after 500 ms. The load shows the wait dialog on the main thread, posts the
 * request and parses and sorts the reply on an io thread, then copies the result into records on
 * the main thread.
 */
package com.solvitor.smartzone.activity;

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
import com.solvitor.smartzone.data.AllPayRecord;
import com.solvitor.smartzone.data.DataManager;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RequestBuilder;
import com.solvitor.smartzone.network.ResponseParser;
import com.solvitor.smartzone.ui.CategoryDecoration;
import com.solvitor.smartzone.ui.DividerDecoration;
import com.solvitor.smartzone.ui.WaitDialog;
import com.solvitor.smartzone.util.CommonUtils;
import com.solvitor.smartzone.util.DebugLog;
import com.solvitor.smartzone.util.NetworkErrors;
import com.solvitor.smartzone.util.PayHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class PayRecordActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "sz.ui";

    private View backButton;
    private RecyclerView recyclerView;
    private PayRecordAdapter adapter;

    /**
     * Shared by reference with the adapter, DividerDecoration and CategoryDecoration, so it is
     * only cleared and refilled; assigning a new list would leave the decorations reading the old
     * one.
     */
    private ArrayList<AllPayRecord> records;
    /**
     * Built with false and applied on the io thread to each parsed result before it reaches
     * records, so the main thread only copies data that is already ordered.
     */
    private AllPayRecord.MonthComparator comparator;

    private WaitDialog loadingDialog;

    private Subscription subscription;

    /**
     * Format pattern read once from resources; String.format fills it with the reason text when a
     * load fails.
     */
    private String errorMessage;

    @Override
    protected String getPageName() {
        return PayRecordActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_record);
        initData();
        initViews();
    }

    private void initData() {
        records = new ArrayList<AllPayRecord>();
        comparator = new AllPayRecord.MonthComparator(false);

        errorMessage = getResources().getString(R.string.get_pay_record_error);
    }

    private void initViews() {
        backButton = findViewById(R.id.nav_bar_back);

        recyclerView = (RecyclerView)findViewById(R.id.list);
        adapter = new PayRecordAdapter();
        // The stable ids are the positions themselves (see getItemId), so an id follows the row
        // slot, not the record in it.
        adapter.setHasStableIds(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(PayRecordActivity.this, LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerDecoration(PayRecordActivity.this, 1, records));

        CategoryDecoration decoration = new CategoryDecoration(PayRecordActivity.this, records);
        decoration.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_size_m));

        recyclerView.addItemDecoration(decoration);
        recyclerView.setAdapter(adapter);

        loadingDialog = new WaitDialog(PayRecordActivity.this);

        backButton.setOnClickListener(PayRecordActivity.this);

        // The first load waits 500 ms on the timer before the dialog appears and the request
        // starts.
        loadRecords(500);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops a pending timer or request from touching the views once the screen
        // is gone; a dialog already shown is dismissed here.
        CommonUtils.unsubscribeSafely(subscription);
        loadingDialog.dismiss();

        records.clear();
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
        }
    }

    /**
     * Cancels any earlier chain first, so at most one load is tracked in subscription. Each stage
     * uses a raw Func1, so values arrive as Object and are cast: the timer tick is ignored, the
     * request stage yields a RemoteApi.Response, and the parse stage yields a sorted ArrayList of
     * records or an error.
     */
    private void loadRecords(long delay) {
        CommonUtils.unsubscribeSafely(subscription);
        subscription = Observable.timer(delay, TimeUnit.MILLISECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .concatMap(new Func1() {
            @Override
            public Object call(Object o) {
                // Showing the dialog needs the main thread, which the observeOn just before this
                // stage provides; the 0 only triggers the next stage.
                loadingDialog.show();
                return Observable.just(0);
            }
        })
        .observeOn(Schedulers.io())
        .concatMap(new Func1() {
            @Override
            public Object call(Object o) {
                // Runs on the io thread, so the token, account and current house id are read when
                // the timer fires, not when loadRecords is called.
                RemoteApi.Params params = RequestBuilder.buildAllPayRecordParams(
                AccountPrefs.getToken(),
                AccountPrefs.getAccount(),
                DataManager.getInstance().getCurrentHouseId());
                return ZoneApp.getInstance().getRemoteApi().postRequest(params);
            }
        })
        .concatMap(new Func1() {
            @Override
            public Object call(Object o) {
                RemoteApi.Response resp = (RemoteApi.Response)o;
                // A reply counts as success only if it has a head whose ret is OK. Otherwise the
                // chain errors with the head's desc as its message, or with a null message when
                // there is no head, and onError reports it.
                if (resp.head() != null && resp.head().isRetOK()) {
                    ArrayList<AllPayRecord> result = ResponseParser.parseAllPayRecords(resp);
                    Collections.sort(result, comparator);
                    return Observable.just(result);
                } else {
                    return Observable.error(new RuntimeException(resp.head() != null ? resp.head().desc : null));
                }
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
                DebugLog.debug(TAG, "PayRecordActivity: get pay record error: ", e);

                // The throwable is mapped to an error code and then to reason text, which fills
                // errorMessage for the toast.
                int error = NetworkErrors.classifyError(e);
                String reason = NetworkErrors.getErrorMessage(error);
                Toast.makeText(
                        PayRecordActivity.this,
                        String.format(errorMessage, reason),
                        Toast.LENGTH_SHORT)
                        .show();
                loadingDialog.dismiss();
            }
            @Override
            public void onNext(Object o) {
                applyRecords((List<AllPayRecord>)o);
            }
            // Ignores a null result and keeps the current rows. Otherwise records is emptied and
            // refilled with the parsed items, and the adapter is told to redraw. The parsed list
            // is cleared afterwards, which leaves records intact because its elements were already
            // copied. For example, 4 parsed records leave records with 4 entries and data with 0.
            public void applyRecords(List<AllPayRecord> data) {
                if (data != null){
                    if (records != null) {
                        records.clear();
                    }
                    records.addAll(data);
                    adapter.notifyDataSetChanged();
                    data.clear();
                }
            }
        });

    }

    /**
     * Reads the outer records list directly, one row per record in list order, and uses a single
     * row layout for every view type.
     */
    private class PayRecordAdapter extends RecyclerView.Adapter {
        private LayoutInflater inflater;

        public PayRecordAdapter() {
            inflater = LayoutInflater.from(PayRecordActivity.this);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateRecordHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRecord((PayRecordViewHolder)holder, position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return records != null ? records.size() : 0;
        }

        public PayRecordViewHolder inflateRecordHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.list_item_pay_record, parent, false);
            return new PayRecordViewHolder(itemView);
        }

        /**
         * Fills one row from the record at position and does nothing when getRecord gives null.
         * The date text keeps the characters at indices 5 to 9, so date must be at least 10
         * characters long or substring throws. Types 2 and 99 share the repair icon. Any type
         * other than 0, 1, 2 and 99 sets no icon, so a reused holder keeps its previous one.
         */
        public void bindRecord(PayRecordViewHolder viewHolder, int position) {
            AllPayRecord record = getRecord(position);
            if (record != null) {
                viewHolder.weekText.setText(record.week);
                viewHolder.dateText.setText(record.date.substring(5, 10));
                if (0 == record.type) {
                    viewHolder.typeIcon.setImageResource(R.drawable.ic_pay_record_manage);
                } else if (1 == record.type) {
                    viewHolder.typeIcon.setImageResource(R.drawable.ic_pay_record_car);
                } else if (2 == record.type) {
                    viewHolder.typeIcon.setImageResource(R.drawable.ic_pay_record_repair);
                } else if (99 == record.type) {
                    viewHolder.typeIcon.setImageResource(R.drawable.ic_pay_record_repair);
                }
                viewHolder.amountText.setText(PayHelper.formatCents(record.fee));
                viewHolder.detailText.setText(record.item);
            }
        }

        /**
         * Gives null instead of throwing for a negative position or one past the end of records.
         */
        public AllPayRecord getRecord(int position) {
            return records != null && position >= 0 && position < records.size()
                    ? records.get(position)
                    : null;
        }

        public class PayRecordViewHolder extends RecyclerView.ViewHolder {
            TextView weekText;
            TextView dateText;
            ImageView typeIcon;
            TextView amountText;
            TextView detailText;

            public PayRecordViewHolder(View itemView) {
                super(itemView);

                weekText = (TextView)itemView.findViewById(R.id.tv_week);
                dateText = (TextView)itemView.findViewById(R.id.tv_date);
                typeIcon = (ImageView)itemView.findViewById(R.id.iv_type);
                amountText = (TextView)itemView.findViewById(R.id.tv_pay);
                detailText = (TextView)itemView.findViewById(R.id.tv_detail);
            }
        }
    }
}
