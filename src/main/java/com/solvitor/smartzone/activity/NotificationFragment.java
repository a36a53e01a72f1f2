/*
 * Shows the notifications for the current house in a RecyclerView. On lazyLoad it fetches page 1
 * from the remote API on an IO thread, replaces the item list and switches between the spinner,
 * list and empty view on the main thread. A local broadcast receiver is registered in initData and
 * unregistered in onDestroy. Once the first load has happened, it reloads when the house changes
 * or the house list updates. Tapping a row opens its url: image urls go to an image viewer, and
 * other urls open in a web view. An uncached image is downloaded first behind a cancelable wait
 * dialog.
 */
package com.solvitor.smartzone.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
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
import com.solvitor.smartzone.data.NotificationItem;
import com.solvitor.smartzone.image.ImageLoadTask;
import com.solvitor.smartzone.image.ImageLoaderWrapper;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RequestBuilder;
import com.solvitor.smartzone.network.ResponseParser;
import com.solvitor.smartzone.ui.WaitDialog;
import com.solvitor.smartzone.util.BroadcastActions;
import com.solvitor.smartzone.util.CommonUtils;
import com.solvitor.smartzone.util.DateUtil;
import com.solvitor.smartzone.util.DebugLog;
import com.solvitor.smartzone.util.Navigator;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 公告、通知
 *
 */
public class NotificationFragment extends BaseFragment
        implements DialogInterface.OnCancelListener, ImageLoadingListener, ImageLoadingProgressListener {
    private static final String TAG = "sz.ui";

    private RecyclerView recyclerView;
    private View loadingView;
    private View emptyView;
    private NotificationAdapter adapter;
    private ArrayList<NotificationItem> items;

    private WaitDialog loadingDialog;
    /**
     * One reused display target for every image download, so cancelDisplayTask on it stops
     * whichever download is running.
     */
    private ImageLoadTask imageLoadTask;
    /**
     * Set by cancelling the dialog and cleared before each new download. The completion and
     * progress callbacks check it, so a cancelled download never opens the viewer.
     */
    private AtomicBoolean cancelled;

    /**
     * The list request in flight; each load replaces it and onDestroy unsubscribes it.
     */
    private Subscription subscription;
    private HouseChangeReceiver receiver;

    public NotificationFragment() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_notification;
    }

    @Override
    protected void initData() {
        DebugLog.debug(TAG, "NotificationFragment: initData ");

        // Created here so they exist before any dialog cancel or image callback reads them.
        cancelled = new AtomicBoolean(false);
        imageLoadTask = new ImageLoadTask();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.ACTION_CHANGE_HOUSE);
        filter.addAction(BroadcastActions.ACTION_UPDATE_HOUSE_LIST);
        receiver = new HouseChangeReceiver();
        // A registration failure is only logged; the list then does not refresh on house changes.
        try {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
        } catch(Exception e) {
            DebugLog.debug("sz.test", "error: ", e);
        }
    }

    @Override
    protected void initViews(View v) {
        DebugLog.debug(TAG, "NotificationFragment: onDestroy ");

        recyclerView = (RecyclerView) v.findViewById(R.id.list);
        loadingView = v.findViewById(R.id.wait_pb);
        emptyView = v.findViewById(R.id.tv_empty);

        adapter = new NotificationAdapter();
        // Ids are list positions (see getItemId).
        adapter.setHasStableIds(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        loadingDialog = new WaitDialog(getActivity());
        // Cancelable so a back press reaches onCancel, which stops the pending image download.
        loadingDialog.setCancelable(true);
        loadingDialog.setOnCancelListener(this);
    }

    @Override
    public void onDestroy() {
        DebugLog.debug(TAG, "NotificationFragment: onDestroy ");

        super.onDestroy();
        CommonUtils.unsubscribeSafely(subscription);
        loadingDialog.dismiss();
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        } catch(Exception e) {
            DebugLog.debug("sz.test", "error: ", e);
        }
        // Empties the list and refreshes the adapter so no stale rows stay bound.
        if(items != null) {
            items.clear();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void lazyLoad() {
        DebugLog.debug(TAG, "NotificationFragment: start loading data ... ");
        loadNotifications();
    }

    private class HouseChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 切换房屋或房屋列表更新后重新加载公告内容
            if(loaded) {
                // Reached only after the first lazy load, so broadcasts that arrive earlier start
                // no request.
                loadNotifications();
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The flag is set before cancelling, so a completion that races with the cancel is
        // ignored.
        cancelled.set(true);
        ImageLoaderWrapper.cancelDisplayTask(imageLoadTask);
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) { }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // A failed download only dismisses the dialog and toasts; the viewer is not opened.
        loadingDialog.dismiss();
        Toast.makeText(getActivity(),
                String.format(getResources().getString(R.string.image_download_error)), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        loadingDialog.dismiss();
        // A completion after the user cancelled just closes the dialog.
        if(!cancelled.get()) {
            showImageDetail(imageUri);
        }
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        loadingDialog.dismiss();
    }

    @Override
    public void onProgressUpdate(String imageUri, View view, int current, int total) {
        if(!cancelled.get()) {
            // For example, current 512 of total 2048 gives 512/2048*100 = 25%. A total of 0 leaves
            // progress at 0 instead of dividing by zero.
            int progress = 0;
            if(total != 0) {
                progress = (int)((float) current / total * 100.0f);
            }
            DebugLog.debug(TAG, imageUri + ": " + progress + "% ... ");
        }
    }

    private void loadNotifications() {
        DebugLog.debug(TAG, "NotificationFragment: postGetNotification");

        // Cancels the previous request so a slower response for an older house cannot overwrite
        // the new one.
        CommonUtils.unsubscribeSafely(subscription);
        String userId = AccountPrefs.getAccount();
        // Always requests page 1, for the house that DataManager reports as current at call time.
        RemoteApi.Params params = RequestBuilder.buildItemPageParams(AccountPrefs.getToken(), userId, DataManager.getInstance().getCurrentHouseId(), 1);
        // retry(2) resubscribes up to twice on error, so there are at most three attempts before
        // onError.
        subscription = ZoneApp.getInstance().getRemoteApi().postRequest(params)
                .retry(2)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RemoteApi.Response>() {
                    @Override
                    public void onStart() {
                        // Runs synchronously on the subscribing thread before the request is
                        // scheduled.
                        loadingView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onNext(RemoteApi.Response response) {
                        handleResponse(response);
                    }

                    @Override
                    public void onCompleted() {
                        // Completion and error both end here, hiding the spinner; after an error
                        // the previously loaded items stay on screen.
                        showEmptyState();
                    }

                    @Override
                    public void onError(Throwable e) {
                        DebugLog.debug(TAG, "postGetNotification error: ", e);
                        showEmptyState();
                    }

                    public void handleResponse(RemoteApi.Response response) {
                        // A null, headerless or non-OK response leaves the current list untouched.
                        if(response != null && response.head() != null && response.head().isRetOK()) {
                            // The old list is cleared before the reference is replaced by the
                            // parsed result.
                            if (items != null) {
                                items.clear();
                            }
                            items = ResponseParser.parseNotificationItems(response);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    /**
     * Shows the empty view when items is null or empty, and hides it otherwise.
     */
    private void showEmptyState() {
        loadingView.setVisibility(View.GONE);
        if(hasItems()) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void openNotificationUrl(String url) {
        // Image urls open in the image viewer; anything else opens in a web view titled with
        // R.string.detail.
        if(CommonUtils.isImageFile(url)) {
            // An image already in the disk cache opens immediately, without the dialog.
            if(ImageLoaderWrapper.isDiskCached(url)) {
                showImageDetail(url);
            } else {
                loadingDialog.show();
                // Reset here because an earlier cancel leaves the flag true.
                cancelled.set(false);
                // This fragment serves as both the loading listener and the progress listener.
                ImageLoaderWrapper.displayImage(url, imageLoadTask, this, this);
            }
        } else {
            Navigator.openWebView(getActivity(), url, getResources().getString(R.string.detail));
        }
    }

    private void showImageDetail(String imgFile) {
        Navigator.openImageView(getActivity(), imgFile, getString(R.string.detail));
    }

    private boolean hasItems() {
        return items != null && !items.isEmpty();
    }

    private class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder>
            implements View.OnClickListener {
        private LayoutInflater inflater;

        public NotificationAdapter() {
            inflater = LayoutInflater.from(getActivity());
        }

        public class NotificationViewHolder extends RecyclerView.ViewHolder {
            View itemContent;
            ImageView typeIcon;
            TextView titleView;
            TextView detailView;
            TextView dateView;

            public NotificationViewHolder(View v) {
                super(v);

                itemContent = v.findViewById(R.id.item_content);
                typeIcon = (ImageView) v.findViewById(R.id.iv_type);
                titleView = (TextView) v.findViewById(R.id.tv_title);
                dateView = (TextView) v.findViewById(R.id.tv_date);
                detailView = (TextView) v.findViewById(R.id.tv_detail);
            }
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateItem(parent, viewType);
        }

        @Override
        public void onBindViewHolder(NotificationViewHolder holder, int position) {
            bindItem(holder, position);
        }

        @Override
        public long getItemId(int position) {
            // Positions work as ids because the whole list is replaced and refreshed with
            // notifyDataSetChanged.
            return position;
        }

        public void bindItem(NotificationViewHolder holder, int position) {
            NotificationItem info = getItem(position);
            if(info != null) {
                // The tag carries the row position for onClick; the adapter is the single click
                // listener for every row.
                holder.itemContent.setTag(position);
                holder.itemContent.setOnClickListener(this);
                holder.typeIcon.setImageResource(NotificationItem.getTypeIcon(info.type));
                holder.titleView.setText(info.title);
                holder.detailView.setText(info.detail);
                holder.dateView.setText(DateUtil.formatDate(info.date));
            }
        }

        public NotificationViewHolder inflateItem(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.list_item_notification, parent, false);
            return new NotificationViewHolder(v);
        }

        @Override
        public void onClick(View v) {
            // The tag is the Integer position set in bindItem.
            int pos = (Integer) v.getTag();
            NotificationItem info = getItem(pos);
            if(info != null) {
                openNotificationUrl(info.url);
            }
        }

        /**
         * Returns null when there is no list or the position is out of range; bindItem and onClick
         * then do nothing.
         */
        public NotificationItem getItem(int position) {
            if (items != null && position >= 0 && position < items.size()) {
                return items.get(position);
            }
            return null;
        }
    }
}
