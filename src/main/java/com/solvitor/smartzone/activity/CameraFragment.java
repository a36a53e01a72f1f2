/*
 * Shows a grid of cameras that is first loaded lazily and reloaded on house changes, and opens
 * CameraActivity when a cell is tapped. loadCameras fetches the list off the main thread, swaps it
 * into the shared cameras field and lets the adapter redraw. The loading spinner and the empty
 * text follow the result. The receiver registered in initData and the load subscription are both
 * released in onDestroy.
 */
package com.solvitor.smartzone.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.data.CameraInfo;
import com.solvitor.smartzone.util.BroadcastActions;
import com.solvitor.smartzone.util.CommonUtils;
import com.solvitor.smartzone.util.DebugLog;

import java.util.ArrayList;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CameraFragment extends BaseFragment {

    private static final String TAG = "sz.ui";

    private RecyclerView recyclerView;
    private CameraAdapter adapter;
    private CameraRefreshReceiver refreshReceiver;
    private ArrayList<CameraInfo> cameras;
    private Subscription loadSubscription;
    private View loadingView;
    private View emptyView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_camera;
    }

    @Override
    protected void initData() {
        DebugLog.debug(TAG, "CameraFragment initData ");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastActions.ACTION_CHANGE_HOUSE);
        intentFilter.addAction(BroadcastActions.ACTION_UPDATE_HOUSE_LIST);
        refreshReceiver = new CameraRefreshReceiver();

        // Registration errors are only logged, in which case the fragment still works but does not
        // reload on house changes.
        try {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, intentFilter);
        } catch (Exception e) {
            DebugLog.debug("sz.test", "error: ", e);
        }
    }

    @Override
    protected void initViews(View contentView) {
        DebugLog.debug(TAG, "CameraFragment initView ");

        recyclerView = (RecyclerView) contentView.findViewById(R.id.list);
        loadingView = contentView.findViewById(R.id.wait_pb);
        emptyView = contentView.findViewById(R.id.tv_empty);

        // The column count comes from an integer resource, so it can differ per screen
        // configuration.
        int columnCount = getResources().getInteger(R.integer.camera_col_count);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), columnCount);
        adapter = new CameraAdapter();
        // Stable ids are the positions themselves, as returned by getItemId.
        adapter.setHasStableIds(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);

    }

    @Override
    public void onDestroy() {
        DebugLog.debug(TAG, "CameraFragment: onDestroy ");
        super.onDestroy();
        CommonUtils.unsubscribeSafely(loadSubscription);
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
            DebugLog.debug("sz.test", "error: ", e);
        }

        // Empties the list and notifies the adapter, so the grid holds no items after destruction.
        if (null != cameras) {
            cameras.clear();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Called once, through BaseFragment.loadIfReady, after markPrepared and view creation.
     */
    @Override
    protected void lazyLoad() {
        loadCameras();
    }

    private void loadCameras() {
        DebugLog.debug(TAG, "postGetCamera");

        // Cancels any earlier load so that an older result cannot overwrite a newer one.
        CommonUtils.unsubscribeSafely(loadSubscription);
        loadSubscription = CameraInfo.genTestData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    // In RxJava 1, onStart runs synchronously on the subscribing thread during
                    // subscribe, before the io work begins, so the spinner appears straight away.
                    @Override
                    public void onStart() {
                        loadingView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onCompleted() {
                        onLoadFinished();
                    }

                    @Override
                    public void onError(Throwable error) {
                        // Errors are logged and then finish like a completed load, so the spinner
                        // is always hidden.
                        DebugLog.debug(TAG, "postGetCamera error: ", error);
                        onLoadFinished();
                    }

                    @Override
                    public void onNext(Object o) {
                        // Each emitted item must be an ArrayList of CameraInfo; the cast is
                        // unchecked.
                        ArrayList<CameraInfo> cameraList = (ArrayList<CameraInfo>) o;
                        applyCameras(cameraList);
                    }

                    // The previous list object is emptied before the field points to the new one,
                    // and the adapter then redraws from the new list.
                    public void applyCameras(ArrayList<CameraInfo> cameraList) {
                        if (cameras != null) {
                            cameras.clear();
                        }
                        cameras = cameraList;
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Hides the spinner and shows the empty text when the list is null or empty.
     */
    private void onLoadFinished() {
        loadingView.setVisibility(View.GONE);
        if (hasCameras()) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasCameras() {
        return cameras != null && !cameras.isEmpty();
    }

    private class CameraRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores broadcasts that arrive before the first lazy load, leaving that load to
            // fetch the list.
            if (loaded) {
                loadCameras();
            }
        }
    }

    public class CameraAdapter extends RecyclerView.Adapter implements View.OnClickListener {

        private LayoutInflater inflater = LayoutInflater.from(getActivity());
        private int itemWidth = 0;
        private int itemHeight = 0;
        private int horizontalPadding = 0;
        private int verticalPadding = 0;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCameraHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            CameraViewHolder cameraHolder = (CameraViewHolder) holder;
            bindCamera(cameraHolder, position);
        }

        /**
         * Derives the cell size. Width is screenWidth divided by columns in integer arithmetic,
         * and height is that width minus both horizontal paddings, divided by aspectRatio, plus
         * both vertical paddings. For example, 1080 px, 3 columns, 16/9, 10 and 8 give width 360
         * and height (int)(340 / 1.778) + 16 = 191 + 16 = 207. columns must be non-zero. Only an
         * actual change triggers a full redraw.
         */
        public void updateItemSize(int screenWidth, int columns, float aspectRatio, int hPadding, int vPadding) {
            int newWidth = screenWidth / columns;
            int newHeight = (int) ((newWidth - hPadding * 2) / aspectRatio) + vPadding * 2;
            if (itemWidth != newWidth || itemHeight != newHeight || horizontalPadding != hPadding || verticalPadding != vPadding) {
                itemWidth = newWidth;
                itemHeight = newHeight;
                horizontalPadding = hPadding;
                verticalPadding = vPadding;

                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            return cameras != null ? cameras.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, matching setHasStableIds(true) in initViews.
            return position;
        }

        public void bindCamera(CameraViewHolder viewHolder, int position) {
            CameraInfo cameraInfo = getCamera(position);
            if (cameraInfo != null) {
                // Stores the position in the view tag so that the one shared onClick can find the
                // camera.
                viewHolder.contentView.setTag(position);
                viewHolder.contentView.setOnClickListener(this);
                applyItemPadding(viewHolder.contentView);
            }
        }

        public CameraViewHolder createCameraHolder(ViewGroup parent, int viewType) {
            View contentView = inflater.inflate(R.layout.list_item_camera, parent, false);
            return new CameraViewHolder(contentView);
        }

        public CameraInfo getCamera(int position) {
            // The bounds check returns null for stale or out-of-range positions instead of
            // throwing.
            return cameras != null && position >=0 && position < cameras.size() ? cameras.get(position) : null;
        }

        @Override
        public void onClick(View v) {
            // Reads back the position stored by bindCamera.
            int position = (int) v.getTag();
            CameraInfo cameraInfo = getCamera(position);
            if (cameraInfo != null) {
                Intent intent = new Intent(getActivity(), CameraActivity.class);
                CommonUtils.startActivitySafely(getActivity(), intent);
            }
        }

        private void applyItemPadding(View contentView) {
            // Does nothing until updateItemSize has set positive sizes. The parent of item_content
            // must give it FrameLayout params, or the cast fails.
            if (itemWidth > 0 && itemHeight > 0) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
                if (layoutParams != null) {
                    if (layoutParams.width != itemWidth && layoutParams.height != itemHeight) {
                        layoutParams.width = itemWidth;
                        layoutParams.height = itemHeight;
                        contentView.setLayoutParams(layoutParams);
                        contentView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                    }
                }
            }
        }

        /**
         * Holds the cell's clickable content view and its preview image.
         */
        public class CameraViewHolder extends RecyclerView.ViewHolder {
            View contentView;
            ImageView previewImage;

            public CameraViewHolder(View view) {
                super(view);
                contentView = view.findViewById(R.id.item_content);
                previewImage = (ImageView) view.findViewById(R.id.iv_preview);
            }
        }
    }
}
