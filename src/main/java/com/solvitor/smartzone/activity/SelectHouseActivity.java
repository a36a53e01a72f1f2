/*
 * Lists the user's houses from DataManager, lets one be picked and stores it as the current house.
 * The list is rebuilt in onCreate, in every onResume and whenever a local broadcast announces a
 * house list update; a second broadcast action closes the screen. The adapter reads the activity's
 * houses and selectedHouse fields, and row clicks move the highlight by re-binding the old and new
 * rows. If no current house exists after the back or confirm button, the account is logged out and
 * the login screen is opened.
 */
package com.solvitor.smartzone.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.data.AccountPrefs;
import com.solvitor.smartzone.data.DataManager;
import com.solvitor.smartzone.data.House;
import com.solvitor.smartzone.util.BroadcastActions;
import com.solvitor.smartzone.util.Navigator;

import java.util.ArrayList;

public class SelectHouseActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "sz.ui";

    private View navBackButton;
    private View confirmButton;
    private RecyclerView houseList;
    private HouseAdapter adapter;

    /**
     * Registered with the local broadcast manager in initData and unregistered in onDestroy; the
     * two calls must stay paired.
     */
    private HouseUpdateReceiver receiver;
    private ArrayList<House> houses;
    /**
     * Id of the highlighted house. It starts as DataManager's current house id and is replaced by
     * the first house's id when it is empty or not found in the list.
     */
    private String selectedHouse;
    private int selectedIndex;
    /**
     * Holds this activity for the logout and login calls made from the click handler.
     */
    private Context context;

    @Override
    protected String getPageName() {
        return SelectHouseActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_house);
        context = this;
        // initData builds the list and registers the receiver before initViews creates the
        // adapter, so the first refresh skips the notify.
        initData();
        initViews();
    }

    private void initData() {
        houses = new ArrayList<>();
        selectedHouse = DataManager.getInstance().getCurrentHouseId();

        refreshHouseList();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.ACTION_UPDATE_HOUSE_LIST);
        filter.addAction(BroadcastActions.ACTION_NEED_ACTIVE);
        receiver = new HouseUpdateReceiver();
        // LocalBroadcastManager delivers only broadcasts sent within this app's process, so the
        // receiver needs no exported filter.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    private void initViews() {
        navBackButton = findViewById(R.id.nav_bar_back);
        confirmButton = findViewById(R.id.btn_confirm);
        houseList = (RecyclerView) findViewById(R.id.list);
        adapter = new HouseAdapter();

        adapter.setHasStableIds(true);
        houseList.setItemAnimator(null);
        houseList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        houseList.setAdapter(adapter);
        navBackButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver added in initData; without this the broadcast manager keeps a
        // reference to the finished activity and could still call refreshHouseList.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        houses.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the list on each return to the screen, keeping selectedHouse when it is still
        // present and otherwise falling back to the first house.
        refreshHouseList();
    }

    @Override
    public void onClick(View view) {
        if (view.equals(navBackButton)) {
            // The back button stores the selection only when DataManager has no house yet, then
            // checks whether a current house now exists.
            if (!DataManager.getInstance().hasHouse()) {
                DataManager.getInstance().setCurrentHouse(selectedHouse);
            }
            // without any house the user is logged out and sent back to login
            if (null == DataManager.getInstance().getCurrentHouse()) {
                AccountPrefs.logout(context);
                Navigator.openLogin(context, AccountPrefs.getAccount());
            }
            finish();
        } else if (view.equals(confirmButton)) {
            // Confirm always stores the selection. If the list was empty, selectedHouse is still
            // DataManager's original id, and the null check below decides whether to log out.
            DataManager.getInstance().setCurrentHouse(selectedHouse);
            if (null == DataManager.getInstance().getCurrentHouse()) {
                AccountPrefs.logout(context);
                Navigator.openLogin(context, AccountPrefs.getAccount());
            }
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The system back key stores the selection only when no house is set, and unlike the back
        // button it never runs the logout check.
        if (!DataManager.getInstance().hasHouse()) {
            DataManager.getInstance().setCurrentHouse(selectedHouse);
        }
    }

    private void refreshHouseList() {
        ArrayList<House> houseArrayList = DataManager.getInstance().getHouses();
        houses.clear();
        if (null != houseArrayList) {
            houses.addAll(houseArrayList);
        }
        // For example, with houses [H1, H2] and selectedHouse H2, the lookup yields 1 and the
        // highlight stays. If H2 was removed, the negative index makes the block below select H1
        // at 0.
        selectedIndex = DataManager.indexOfHouse(selectedHouse, houses);
        if ((TextUtils.isEmpty(selectedHouse) || selectedIndex < 0) && !houses.isEmpty()) {
            selectedHouse = houses.get(0).mHouse;
            selectedIndex = 0;
        }
        if (adapter != null) {
            // adapter is still null during the call from initData, which runs before initViews.
            adapter.notifyDataSetChanged();
        }
    }

    private class HouseAdapter extends RecyclerView.Adapter<HouseAdapter.HouseViewHolder>
            implements View.OnClickListener {

        private LayoutInflater inflater;

        public HouseAdapter() {
            inflater = LayoutInflater.from(SelectHouseActivity.this);
        }

        @Override
        public int getItemCount() {
            return houses != null ? houses.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the stable id, so ids follow list order rather than the house
            // itself.
            return position;
        }

        @Override
        public HouseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHouseViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(HouseViewHolder holder, int position) {
            bindHouseView(holder, position);
        }

        public HouseViewHolder createHouseViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(
                    R.layout.list_item_select_house, parent, false);
            return new HouseViewHolder(view);
        }

        public House getHouse(int position) {
            return houses != null && position >= 0 && position < houses.size() ?
                    houses.get(position) : null;
        }

        public void bindHouseView(HouseViewHolder holder, int position) {
            House house = getHouse(position);
            if (null != house) {
                // The position is kept as the tag so the shared onClick can find the tapped house.
                holder.contentView.setTag(position);
                holder.contentView.setOnClickListener(this);
                // The highlight is recomputed from selectedHouse on every bind, so a notify for a
                // row is enough to clear or set its icon.
                if (house.isSame(selectedHouse)) {
                    holder.selectIcon.setSelected(true);
                } else {
                    holder.selectIcon.setSelected(false);
                }
                // City, community and room are joined into one text with three spaces between
                // them. The separate house and room views are cleared on every bind.
                holder.cityText.setText(house.mCity + "   " + house.mCommunity + "   " + house.mRoom);
                holder.houseText.setText(null);
                holder.roomText.setText(null);
            }
        }

        @Override
        public void onClick(View view) {
            int position = (int) view.getTag();
            House house = getHouse(position);
            if (null != house) {
                selectedHouse = house.mHouse;
                // Re-binds the old row first so its icon clears, then the tapped row; for example,
                // tapping row 1 while row 0 is selected re-binds rows 0 and 1 and sets
                // selectedIndex to 1.
                if (selectedIndex >= 0) {
                    adapter.notifyItemChanged(selectedIndex);
                }
                adapter.notifyItemChanged(position);
                selectedIndex = position;
            }
        }

        public class HouseViewHolder extends RecyclerView.ViewHolder {
            View contentView;
            ImageView selectIcon;
            TextView cityText;
            TextView houseText;
            TextView roomText;

            public HouseViewHolder(View view) {
                super(view);
                contentView = view.findViewById(R.id.item_content);
                selectIcon = (ImageView) view.findViewById(R.id.iv_select);
                cityText = (TextView) view.findViewById(R.id.tv_city);
                houseText = (TextView) view.findViewById(R.id.tv_house);
                roomText = (TextView) view.findViewById(R.id.tv_room);
            }
        }
    }

    private class HouseUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // An update action reloads the list while the screen is open. The need-active action
            // closes the screen without storing any selection.
            if (TextUtils.equals(BroadcastActions.ACTION_UPDATE_HOUSE_LIST, intent.getAction())) {
                refreshHouseList();
            } else if (TextUtils.equals(BroadcastActions.ACTION_NEED_ACTIVE, intent.getAction())) {
                finish();
            }
        }
    }
}
