/*
 * Profile tab showing the user's name, current house city and avatar, with entries that open other
 * screens. Data is read from DataManager: initViews fills the views once. Later changes arrive as
 * local broadcasts caught by UserInfoReceiver, which refreshes either the avatar or the name and
 * city. The receiver is registered in initData and unregistered in onDestroy. In debuggable builds
 * a long press on the message button opens a test screen.
 */
package com.solvitor.smartzone.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

public class UserFragment extends LazyLoadFragment implements View.OnClickListener {
    private static final String TAG = "UserFragment";

    /**
     * View references set in initViews. onClick identifies the tapped view by comparing against
     * them.
     */
    private View messageNavButton;
    private View houseNavButton;

    private CircleImageView avatarView;
    private TextView userNameView;
    private TextView houseNameView;

    private View payItem;
    private View payRecordItem;
    private View visitorItem;
    private View inviteItem;
    private View repairItem;
    private View complainItem;
    private View publishItem;
    private View settingItem;

    /**
     * Its callbacks write to the views found in initViews, so they depend on initViews having run
     * before a broadcast arrives.
     */
    private UserInfoReceiver userInfoReceiver;

    /**
     * One listener, created in initData, reused for every avatar load.
     */
    private ImageLoadingListener imageLoadingListener;


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_user;
    }

    @Override
    protected void initData() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.ACTION_CHANGE_HOUSE);
        filter.addAction(BroadcastActions.ACTION_UPDATE_HOUSE_LIST);
        filter.addAction(BroadcastActions.ACTION_UPDATE_USER_INFO);
        userInfoReceiver = new UserInfoReceiver();
        // A failure is only logged. The fragment then no longer refreshes on house or user info
        // changes.
        try {
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(userInfoReceiver, filter);
        } catch (Exception e) {
            DebugLog.debug("sz.test", "error: ", e);
        }

        imageLoadingListener = new ImageListeners.PlainImageListener();
    }

    @Override
    protected void initViews(View view) {
        messageNavButton = view.findViewById(R.id.nav_bar_message);
        houseNavButton = view.findViewById(R.id.nav_bar_house);
        avatarView = (CircleImageView) view.findViewById(R.id.iv_avatar);
        userNameView = (TextView) view.findViewById(R.id.tv_user_name);
        houseNameView = (TextView) view.findViewById(R.id.tv_house);

        payItem = view.findViewById(R.id.item_pay);
        payRecordItem = view.findViewById(R.id.item_pay_record);
        visitorItem = view.findViewById(R.id.item_visitor);
        inviteItem = view.findViewById(R.id.item_invite);
        repairItem = view.findViewById(R.id.item_repair);
        complainItem = view.findViewById(R.id.item_complain);
        publishItem = view.findViewById(R.id.item_publish);
        settingItem = view.findViewById(R.id.item_setting);

        messageNavButton.setOnClickListener(this);
        houseNavButton.setOnClickListener(this);
        payItem.setOnClickListener(this);
        payRecordItem.setOnClickListener(this);
        visitorItem.setOnClickListener(this);
        inviteItem.setOnClickListener(this);
        repairItem.setOnClickListener(this);
        complainItem.setOnClickListener(this);
        publishItem.setOnClickListener(this);
        settingItem.setOnClickListener(this);
        avatarView.setOnClickListener(this);

        // Fills the views from the current DataManager state, since the broadcasts only report
        // later changes.
        updateHouseInfo();
        updateAvatar();

        // Installed only when DebugLog reports a debuggable build. Returning true consumes the
        // long press, so the normal click does not also fire.
        if (DebugLog.isDebuggable()) {
            messageNavButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Intent intent = new Intent(getActivity(), TestActivity.class);
                    CommonUtils.startActivitySafely(getActivity(), intent);
                    return true;
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters in onDestroy, matching the registration in initData. A failure is only
        // logged.
        try {
            LocalBroadcastManager.getInstance(getActivity())
                    .unregisterReceiver(userInfoReceiver);
        } catch (Exception e) {
            DebugLog.debug("sz.test", "error: ", e);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(houseNavButton)) {
            Intent intent = new Intent(getActivity(), SelectHouseActivity.class);
            CommonUtils.startActivitySafely(getActivity(), intent);
        } else if (v.equals(messageNavButton)) {
            Intent intent = new Intent(getActivity(), NotificationListActivity.class);
            CommonUtils.startActivitySafely(getActivity(), intent);
        } else if (v.equals(settingItem)) {
            Intent intent = new Intent(getActivity(), SettingActivity.class);
            CommonUtils.startActivitySafely(getActivity(), intent);
        } else if (v.equals(visitorItem)) {
            Intent intent = new Intent(getActivity(), VisitorActivity.class);
            CommonUtils.startActivitySafely(getActivity(), intent);
        } else if (v.equals(inviteItem)) {
            Intent intent = new Intent(getActivity(), InviteActivity.class);
            CommonUtils.startActivitySafely(getActivity(), intent);
        } else if (v.equals(avatarView)) {
            Intent intent = new Intent(getActivity(), UserInfoActivity.class);
            CommonUtils.startActivitySafely(getActivity(), intent);
        } else if (v.equals(payItem)) {
            Intent intent =new Intent(getActivity(), PayEnterActivity.class);
            CommonUtils.startActivitySafely(getActivity(),intent);
        } else if (v.equals(payRecordItem)) {
            Intent intent =new Intent(getActivity(), PayRecordActivity.class);
            CommonUtils.startActivitySafely(getActivity(),intent);
        }else if (v.equals(complainItem)) {
            Intent intent =new Intent(getActivity(), ComplainListActivity.class);
            CommonUtils.startActivitySafely(getActivity(),intent);
        }else if (v.equals(repairItem)) {
            Intent intent =new Intent(getActivity(), RepairListActivity.class);
            CommonUtils.startActivitySafely(getActivity(),intent);
        }else if (v.equals(publishItem)) {
            Intent intent =new Intent(getActivity(), PublishListActivity.class);
            CommonUtils.startActivitySafely(getActivity(),intent);
        }

    }

    /**
     * The name and city are written only when a current house exists, so the old text stays
     * otherwise. A current house is set only after the user info is loaded.
     */
    private void updateHouseInfo() {
        House house = DataManager.getInstance().getCurrentHouse();
        UserInfo userInfo = DataManager.getInstance().getUserInfo();
        if (house != null) {
            userNameView.setText(userInfo.name);
            houseNameView.setText(house.mCity);
        }
    }

    /**
     * Skipped when there is no user info or no avatar, which leaves whatever image the view
     * already shows.
     */
    private void updateAvatar() {
        UserInfo userInfo = DataManager.getInstance().getUserInfo();
        if (userInfo != null && userInfo.hasAvatar()) {
            ImageLoaderWrapper.displayImage(userInfo.avatar,
                    avatarView, imageLoadingListener, null);
        }
    }

    /**
     * ACTION_UPDATE_USER_INFO refreshes only the avatar, and the two house actions refresh name
     * and city. So a user info update does not rewrite the name text.
     */
    private class UserInfoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastActions.ACTION_UPDATE_USER_INFO.equals(action)) {
                updateAvatar();
            } else {
                updateHouseInfo();
            }
        }
    }
}
