/*
 * Shows one bill for the current house: either a pending bill (PayInfo) or a past payment
 * (PayRecord), both read from the launching intent. A pending bill takes precedence whenever it is
 * present. refreshViews fills the header and total from whichever object is in use, and
 * DetailAdapter lists that same object's detail lines. Paying goes through PayComponent, which
 * reports back through onPaySuccess and onPayFailed, and is released in onDestroy.
 */
package com.solvitor.smartzone.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.data.House;
import com.solvitor.smartzone.data.PayDetail;
import com.solvitor.smartzone.data.PayInfo;
import com.solvitor.smartzone.data.PayRecord;
import com.solvitor.smartzone.util.DateUtil;
import com.solvitor.smartzone.util.Navigator;
import com.solvitor.smartzone.util.PayHelper;
import com.solvitor.smartzone.data.DataManager;

public class PayDetailActivity extends BaseActivity implements View.OnClickListener,
        PayComponent.PayListener{
    private static final String TAG = "sz.ui";

    @Override
    protected String getPageName() {
        return PayDetailActivity.class.getSimpleName();
    }

    private View backButton, payTotalBar, payRecordInfo, payNowButton;
    private TextView titleView, monthView, totalView, typeView;
    private TextView itemTitleView, itemDetailView, itemCostView;

    private RecyclerView detailList;

    private DetailAdapter adapter;

    private House house;

    private PayInfo payInfo;

    /**
     * Used only when payInfo is null, so in that case the intent must carry a record.
     */
    private PayRecord payRecord;

    private String titleFormat;

    /**
     * Text colours that mark amounts as unpaid or paid; both the header total and each list row
     * use them.
     */
    private int unpaidColor, paidColor;

    private PayComponent payHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_detail);

        initData();
        initViews();
    }

    private void initData() {
        // The title shows this house's community, so a current house must be set before this
        // screen opens.
        house = DataManager.getInstance().getCurrentHouse();

        if(null != getIntent()) {
            payInfo = getIntent().getParcelableExtra(Navigator.EXTRA_PAY_INFO);
            payRecord = getIntent().getParcelableExtra(Navigator.EXTRA_PAY_RECORD);
        }

        Resources res = getResources();
        titleFormat = res.getString(R.string.manage_pay_title_format);
        unpaidColor = res.getColor(R.color.pay_bk_color);
        paidColor = res.getColor(R.color.pay_record_bk_color);

    }

    private void initViews() {
        backButton = findViewById(R.id.nav_bar_back);
        payTotalBar = findViewById(R.id.pay_total_bar);
        titleView = (TextView) findViewById(R.id.tv_title);
        monthView = (TextView) findViewById(R.id.tv_month);
        totalView = (TextView) findViewById(R.id.tv_total);
        typeView = (TextView) findViewById(R.id.tv_type);
        detailList = (RecyclerView) findViewById(R.id.list);
        payRecordInfo = findViewById(R.id.pay_record_info);
        itemTitleView = (TextView) findViewById(R.id.item_tv_title);
        itemDetailView = (TextView) findViewById(R.id.item_tv_detail);
        itemCostView = (TextView) findViewById(R.id.item_tv_cost);
        payNowButton = findViewById(R.id.tv_pay_now);

        // The pay handler works on payInfo, so it can only charge a pending bill; the pay button
        // is hidden for records.
        payHandler = new PayComponent(this, payInfo, this);

        adapter = new DetailAdapter();
        detailList.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL,
                false));
        detailList.setAdapter(adapter);

        backButton.setOnClickListener(this);
        payNowButton.setOnClickListener(this);

        refreshViews();
    }

    private void refreshViews() {
        titleView.setText(house.mCommunity);
        // A pending bill shows the pay button and hides the payment-date row. A record does the
        // reverse and shows when it was paid.
        if (null != payInfo) {
            payTotalBar.setBackgroundResource(R.drawable.pay_total_bk);
            int month = DateUtil.getMonthFromString(payInfo.feemonth);
            // The total shown is the fee minus the discount. For example, payfee 12000 and
            // discount 2000 gives 10000, which is passed to PayHelper.formatCents.
            int totalFee = payInfo.payfee - payInfo.discount;
            // The format's first argument is always an empty string and its second is the month
            // number parsed from the month string.
            monthView.setText(String.format(titleFormat, "", month));
            totalView.setTextColor(unpaidColor);
            totalView.setText(PayHelper.formatCents(totalFee));
            typeView.setText(R.string.wait_for_pay);
            payRecordInfo.setVisibility(View.GONE);
            payNowButton.setVisibility(View.VISIBLE);
        } else {
            payTotalBar.setBackgroundResource(R.drawable.pay_record_total_bk);
            int month = DateUtil.getMonthFromString(payRecord.effectmonth);
            int totalFee = payRecord.payfee - payRecord.discount;
            monthView.setText(String.format(titleFormat, "", month));
            totalView.setTextColor(paidColor);
            totalView.setText(PayHelper.formatCents(totalFee));
            typeView.setText(R.string.already_pay);
            payRecordInfo.setVisibility(View.VISIBLE);
            payNowButton.setVisibility(View.GONE);
            itemTitleView.setText(R.string.payed_date);
            itemDetailView.setVisibility(View.GONE);
            String date = DateUtil.formatDateKey(payRecord.date);
            String time = DateUtil.formatTime(payRecord.time);
            // Date and time are joined with no separator, so any spacing must come from the two
            // formatters.
            itemCostView.setText(date + time);
            itemCostView.setTextColor(paidColor);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        payHandler.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(backButton)) {
            finish();
        } else if (v.equals(payNowButton)) {
            payHandler.showPayDialog();
        }
    }

    @Override
    public void onPaySuccess() {
        // Returns RESULT_OK to the caller and closes the screen once payment succeeds.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onPayFailed() {
        // On failure only the result is set, and the screen stays open so the user can try again.
        setResult(Activity.RESULT_CANCELED);
    }

    private class DetailAdapter extends RecyclerView.Adapter<DetailAdapter.DetailViewHolder> {
        private LayoutInflater inflater;

        public DetailAdapter() {
            super();
            inflater = LayoutInflater.from(PayDetailActivity.this);
        }

        @Override
        public DetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(DetailViewHolder holder, int position) {
            bindDetail(holder, position);
        }

        /**
         * Counts the detail lines of the same object refreshViews shows; a null detail list gives
         * 0 rows.
         */
        @Override
        public int getItemCount() {
            int count = 0;
            if(null != payInfo) {
                count = (null != payInfo.detail) ? payInfo.detail.size() : 0;
            } else {
                count = (null != payRecord.detail) ? payRecord.detail.size() : 0;
            }
            return count;
        }

        public DetailViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.list_item_pay_detail, parent, false);
            return new DetailViewHolder(view);
        }

        /**
         * Out-of-range positions yield null from getDetail, and the row is then left as it was.
         */
        public void bindDetail(DetailViewHolder holder, int position) {
            PayDetail item = getDetail(position);
            if (null != item) {
                if(null != payInfo) {
                    holder.costView.setTextColor(unpaidColor);
                } else {
                    holder.costView.setTextColor(paidColor);
                }
                holder.titleView.setText(item.item);
                holder.detailView.setText(item.notice);
                holder.costView.setText(PayHelper.formatCents(item.fee));
            }
        }

        /**
         * Returns null for a missing list or an index outside 0..size-1 instead of throwing.
         */
        public PayDetail getDetail(int index) {
            PayDetail detail = null;
            if(null != payInfo) {
                detail = (null != payInfo.detail) ?
                        ((index >= 0) && (index < payInfo.detail.size())) ?
                                payInfo.detail.get(index) : null : null;
            } else {
                detail = (null != payRecord.detail) ?
                        ((index >= 0) && (index < payRecord.detail.size())) ?
                                payRecord.detail.get(index) : null : null;
            }
            return detail;
        }

        public class DetailViewHolder extends RecyclerView.ViewHolder {
            View contentView;
            TextView titleView, detailView, costView;

            public DetailViewHolder(View itemView) {
                super(itemView);

                contentView = itemView.findViewById(R.id.item_content);
                titleView = (TextView) itemView.findViewById(R.id.item_tv_title);
                detailView = (TextView) itemView.findViewById(R.id.item_tv_detail);
                costView = (TextView) itemView.findViewById(R.id.item_tv_cost);
            }
        }
    }
}
