/*
 * Home tab showing the current community, room, city and avatar, and hosting two tab fragments,
 * notifications and camera, in the tab_content container. lazyLoad creates or recovers both
 * fragments and opens the notification tab. switchTab then swaps them by detaching one and adding
 * or attaching the other. House changes arrive as local broadcasts that rerun updateHouseInfo. The
 * receiver is registered in initData and unregistered in onDestroy.
 */
package com.solvitor.smartzone.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.data.DataManager;
import com.solvitor.smartzone.data.House;
import com.solvitor.smartzone.data.UserInfo;
import com.solvitor.smartzone.image.ImageListeners;
import com.solvitor.smartzone.image.ImageLoaderWrapper;
import com.solvitor.smartzone.ui.CircleImageView;
import com.solvitor.smartzone.util.BroadcastActions;
import com.solvitor.smartzone.util.CommonUtils;
import com.solvitor.smartzone.util.DebugLog;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ZoneFragment extends LazyLoadFragment implements View.OnClickListener {
    private static final String TAG = "sz.ui";
    /**
     * Tab ids, used only as switchTab arguments and currentTab values.
     */
    private static final int TAB_NOTIFICATION = 0;
    private static final int TAB_CAMERA = 1;

    /**
     * Tags let lazyLoad and switchTab find the tab fragments in the manager again, including
     * fragments the manager restored.
     */
    private static final String NOTIFICATION_TAG = "notification";
    private static final String CAMERA_TAG = "camera";

    private View houseNavButton;
    private TextView houseNameView;
    private TextView roomNameView;
    private TextView locationView;
    private CircleImageView avatarView;

    private View notificationTab;
    private View cameraTab;

    /**
     * -1 matches neither tab, so the first switchTab call always runs its transaction.
     */
    private int currentTab = -1;
    /**
     * This is the manager returned by getFragmentManager, not a child manager. The tab fragments
     * are added to it alongside this fragment.
     */
    private FragmentManager fragmentManager;
    private NotificationFragment notificationFragment;

    private CameraFragment cameraFragment;

    private HouseChangeReceiver houseChangeReceiver;

    private ImageLoadingListener imageLoadingListener;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_zone;
    }

    @Override
    protected void initData() {
        fragmentManager = getFragmentManager();

        IntentFilter houseChangeFilter = new IntentFilter();
        houseChangeFilter.addAction(BroadcastActions.ACTION_CHANGE_HOUSE);
        houseChangeFilter.addAction(BroadcastActions.ACTION_UPDATE_HOUSE_LIST);
        imageLoadingListener = new ImageListeners.PlainImageListener();
        houseChangeReceiver = new HouseChangeReceiver();
        try {
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(houseChangeReceiver, houseChangeFilter);
        } catch (Exception e) {
            DebugLog.debug("sz.test", "error: ", e);
        }
    }

    @Override
    protected void initViews(View view) {
        houseNavButton = view.findViewById(R.id.nav_bar_house);
        houseNameView = (TextView) view.findViewById(R.id.tv_house);
        roomNameView = (TextView) view.findViewById(R.id.tv_room);
        locationView = (TextView) view.findViewById(R.id.tv_location);

        notificationTab = view.findViewById(R.id.tab_notification);
        cameraTab = view.findViewById(R.id.tab_camera);
        avatarView = (CircleImageView) view.findViewById(R.id.iv_avatar);

        houseNavButton.setOnClickListener(this);
        notificationTab.setOnClickListener(this);
        cameraTab.setOnClickListener(this);

        // Fills the header from the current DataManager state. The receiver only reports later
        // changes.
        updateHouseInfo();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            LocalBroadcastManager.getInstance(getActivity())
                    .unregisterReceiver(houseChangeReceiver);
        } catch (Exception e) {
            DebugLog.debug("sz.test", "error: ", e);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(houseNavButton)) {
            Intent intent = new Intent(getActivity(), SelectHouseActivity.class);
            CommonUtils.startActivitySafely(getActivity(), intent);
        } else if (v.equals(notificationTab)) {
            switchTab(TAB_NOTIFICATION);
        } else if (v.equals(cameraTab)) {
            switchTab(TAB_CAMERA);
        }
    }

    /**
     * Creates both tab fragments, or takes the ones the manager restored under their tags, and
     * shows notifications first. switchTab dereferences both fragments, so it requires lazyLoad to
     * have run.
     */
    @Override
    protected void lazyLoad() {
        notificationFragment = (NotificationFragment) fragmentManager.findFragmentByTag(NOTIFICATION_TAG);
        if (notificationFragment == null) {
            notificationFragment = new NotificationFragment();
        }
        notificationFragment.markPrepared();
        cameraFragment = (CameraFragment) fragmentManager.findFragmentByTag(CAMERA_TAG);
        if (cameraFragment == null) {
            cameraFragment = new CameraFragment();
        }
        cameraFragment.markPrepared();

        switchTab(TAB_NOTIFICATION);
    }

    /**
     * House fields are written only when a current house exists. The avatar is loaded separately,
     * so every house broadcast also reloads the avatar.
     */
    private void updateHouseInfo() {
        House house = DataManager.getInstance().getCurrentHouse();
        if (house != null) {
            houseNameView.setText(house.mCommunity);
            roomNameView.setText(house.mRoom);
            locationView.setText(house.mCity);
        }

        UserInfo userInfo = DataManager.getInstance().getUserInfo();
        if (userInfo != null && userInfo.hasAvatar()) {
            ImageLoaderWrapper.displayImage(userInfo.avatar,
                    avatarView, imageLoadingListener, null);
        }
    }

    /**
     * Both registered actions are handled the same way.
     */
    private class HouseChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateHouseInfo();
        }
    }

    /**
     * Selecting the current tab does nothing. Trace: currentTab starts at -1, lazyLoad calls
     * switchTab(0), the camera fragment is not added and no notification tag exists, so
     * notifications are added. Tapping camera detaches notifications and adds camera. Tapping
     * notifications again detaches camera and attaches the existing notification fragment, which
     * is still found by its tag.
     */
    private void switchTab(int tab) {
        if (tab != currentTab) {
            currentTab = tab;
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (currentTab ==  TAB_NOTIFICATION) {
                notificationTab.setSelected(true);
                cameraTab.setSelected(false);
                if (cameraFragment.isAdded()) {
                    transaction.detach(cameraFragment);
                }
                // A detached fragment is still found by its tag, so it is reattached rather than
                // added a second time under the same tag.
                if (fragmentManager.findFragmentByTag(NOTIFICATION_TAG) == null) {
                    transaction.add(R.id.tab_content, notificationFragment, NOTIFICATION_TAG);
                } else {
                    transaction.attach(notificationFragment);
                }
            } else if (TAB_CAMERA == currentTab) {
                notificationTab.setSelected(false);
                cameraTab.setSelected(true);
                if (notificationFragment.isAdded()) {
                    transaction.detach(notificationFragment);
                }
                if (fragmentManager.findFragmentByTag(CAMERA_TAG) == null) {
                    transaction.add(R.id.tab_content, cameraFragment, CAMERA_TAG);
                } else {
                    transaction.attach(cameraFragment);
                }
            }

            // commitAllowingStateLoss lets the switch go through even after the activity has saved
            // its state. In that case this tab change may not survive a state restore.
            transaction.commitAllowingStateLoss();
        }
    }

}
