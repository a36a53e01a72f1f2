/*
 * Lists the cars DataManager holds and lets the user pick one, writing the choice back to
 * DataManager as the current car. onCreate fills the shared cars list and the selected car number
 * before the views and adapter exist, so the first refreshCarList call skips the adapter notify.
 * The adapter reads the activity's cars, selectedCarNo and house fields directly. Row clicks
 * update selectedCarNo and selectedIndex and re-bind only the old and new rows. The back button,
 * the confirm button and the system back key each decide whether that selection is stored before
 * the screen closes.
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

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.data.Car;
import com.solvitor.smartzone.data.DataManager;
import com.solvitor.smartzone.data.House;

import java.util.ArrayList;

public class SelectCarActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "sz.ui";

    private View navBackButton;
    private View confirmButton;
    private RecyclerView carList;
    private CarAdapter carAdapter;

    private House house;
    private ArrayList<Car> cars;
    /**
     * Car number of the highlighted row; it starts from DataManager's current car and stays null
     * when no car is set and the list is empty.
     */
    private String selectedCarNo;
    /**
     * Position of the highlighted row in cars, kept so a row click can re-bind the previously
     * highlighted row; a negative value is treated as no match.
     */
    private int selectedIndex;

    @Override
    protected String getPageName() {
        return SelectCarActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_car);
        // initData must run before initViews: the adapter created there reads cars and house, and
        // refreshCarList only notifies an adapter once one exists.
        initData();
        initViews();
    }

    private void initData() {
        cars = new ArrayList<>();
        // When house is null, refreshCarList does nothing, so cars stays empty and the list shows
        // no rows.
        house = DataManager.getInstance().getCurrentHouse();

        Car currentCar = DataManager.getInstance().getCurrentCar();
        if (null != currentCar) {
            selectedCarNo = currentCar.mCarNo;
        }

        refreshCarList();
    }

    private void initViews() {
        navBackButton = findViewById(R.id.nav_bar_back);
        confirmButton = findViewById(R.id.btn_confirm);
        carList = (RecyclerView) findViewById(R.id.list);
        carAdapter = new CarAdapter();

        // Stable ids equal the row position (see getItemId). With the item animator removed, the
        // single-row notifyItemChanged calls redraw the selection icon without a change animation.
        carAdapter.setHasStableIds(true);
        carList.setItemAnimator(null);
        carList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        carList.setAdapter(carAdapter);
        navBackButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Empties the shared list and tells the adapter, so any still-bound rows see a count of
        // zero.
        cars.clear();
        carAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onClick(View view) {
        if (view.equals(navBackButton)) {
            // The nav back button stores the selection only when DataManager reports no house;
            // otherwise the current car is left as it was.
            if (!DataManager.getInstance().hasHouse()) {
                DataManager.getInstance().setCurrentCar(selectedCarNo);
            }
            finish();
        } else if (view.equals(confirmButton)) {
            // Confirm always stores the selection, which is still null if there was no current car
            // and the list was empty.
            DataManager.getInstance().setCurrentCar(selectedCarNo);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The system back key stores the selection only when DataManager has no current car, so an
        // existing choice is kept.
        if (!DataManager.getInstance().hasCar()) {
            DataManager.getInstance().setCurrentCar(selectedCarNo);
        }
    }

    private void refreshCarList() {
        if (null != house) {
            ArrayList<Car> carArrayList = DataManager.getInstance().getCars();
            cars.clear();
            if (null != carArrayList) {
                cars.addAll(carArrayList);
            }
            // Looks up the remembered car among the freshly copied cars. For example, with cars
            // [A, B] and selectedCarNo B the index becomes 1. A number not in the list gives a
            // negative index, and the fallback below then picks A at 0.
            selectedIndex = DataManager.indexOfCar(
                    selectedCarNo, house.mHouse, cars);
            // fall back to the first car when nothing valid is selected
            if ((null == selectedCarNo || selectedIndex < 0) && !cars.isEmpty()) {
                selectedCarNo = cars.get(0).mCarNo;
                selectedIndex = 0;
            }
            // adapter is still null during the call from initData, because initViews runs
            // afterwards.
            if (carAdapter != null) {
                carAdapter.notifyDataSetChanged();
            }
        }
    }

    private class CarAdapter extends RecyclerView.Adapter<CarAdapter.CarViewHolder>
            implements View.OnClickListener {


        private LayoutInflater inflater;

        public CarAdapter() {
            inflater = LayoutInflater.from(SelectCarActivity.this);
        }

        @Override
        public int getItemCount() {
            return cars != null ? cars.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the stable id, so a row's id changes whenever the list order
            // changes.
            return position;
        }

        @Override
        public CarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCarViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(CarViewHolder holder, int position) {
            bindCarView(holder, position);
        }

        public CarViewHolder createCarViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(
                    R.layout.list_item_select_car, parent, false);
            return new CarViewHolder(view);
        }

        public Car getCar(int position) {
            // Returns null for out-of-range positions, which the bind and click code treat as
            // nothing to do.
            return cars != null && position >= 0 && position < cars.size()?
                    cars.get(position) : null;
        }

        public void bindCarView(CarViewHolder holder, int position) {
            Car car = getCar(position);
            if (null != car) {
                // The position is stored as the tag so the shared onClick below can tell which row
                // was tapped.
                holder.contentView.setTag(position);
                holder.contentView.setOnClickListener(this);
                // The highlight is recomputed on every bind from selectedCarNo and the current
                // house's id, not from selectedIndex.
                if (car.isSame(selectedCarNo, house.mHouse)) {
                    holder.selectIcon.setSelected(true);
                } else {
                    holder.selectIcon.setSelected(false);
                }
                holder.carText.setText(car.mCarNo);
                // Every row shows the same community text, taken from the current house rather
                // than from the car.
                holder.houseText.setText(house.mCommunity);
            }
        }

        @Override
        public void onClick(View view) {
            int position = (int) view.getTag();
            Car car = getCar(position);
            if (null != car) {
                selectedCarNo = car.mCarNo;
                // Re-binds the previously highlighted row so its icon clears, then the tapped row;
                // for example, moving from row 0 to row 2 re-binds rows 0 and 2 and leaves
                // selectedIndex at 2.
                if (selectedIndex >= 0) {
                    carAdapter.notifyItemChanged(selectedIndex);
                }
                carAdapter.notifyItemChanged(position);
                selectedIndex = position;
            }
        }

        public class CarViewHolder extends RecyclerView.ViewHolder {
            View contentView;
            ImageView selectIcon;
            TextView carText;
            TextView houseText;

            public CarViewHolder(View view) {
                super(view);
                contentView = view.findViewById(R.id.item_content);
                selectIcon = (ImageView) view.findViewById(R.id.iv_select);
                carText = (TextView) view.findViewById(R.id.tv_car);
                houseText = (TextView) view.findViewById(R.id.tv_house);
            }
        }
    }
}
