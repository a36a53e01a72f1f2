/*
 * Shows the current house's access QR code, address labels, a web banner and the user avatar, and
 * keeps the QR code current. A server fetch in scheduleQrRefresh stores the returned code on the
 * current House, then redraws it through loadQrCode. Separately, a Handler loop redraws from the
 * stored code every minute. House-change broadcasts rerun refreshHouseInfo, and onResume reloads
 * the banner for whichever house is current. Subscriptions, the broadcast receiver, the WebView
 * and pending Handler messages are all released in onDestroy.
 */
package com.solvitor.smartzone.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.ZoneApp;
import com.solvitor.smartzone.data.AccountPrefs;
import com.solvitor.smartzone.data.DataManager;
import com.solvitor.smartzone.data.House;
import com.solvitor.smartzone.data.UserInfo;
import com.solvitor.smartzone.image.ImageListeners;
import com.solvitor.smartzone.image.ImageLoaderWrapper;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RequestBuilder;
import com.solvitor.smartzone.network.ResponseParser;
import com.solvitor.smartzone.ui.ActionMenuDialog;
import com.solvitor.smartzone.ui.CircleImageView;
import com.solvitor.smartzone.util.BroadcastActions;
import com.solvitor.smartzone.util.CommonUtils;
import com.solvitor.smartzone.util.DebugLog;
import com.solvitor.smartzone.util.NetworkErrors;
import com.solvitor.smartzone.util.QrCodeUtils;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class AccessFragment extends LazyLoadFragment implements View.OnClickListener,
        ActionMenuDialog.ActionMenuListener {

    /**
     * String resource ids serve both as the menu labels and as the item ids switched on in
     * onMenuItemClick, so a new entry needs a matching case there.
     */
    private static final int[] menuItems = new int[] {
            R.string.popup_menu_usage,
            R.string.popup_menu_door,
            R.string.popup_menu_update,
            R.string.popup_menu_record
    };

    private View navMenu;
    private ImageView qrImage;
    private TextView houseText;
    private TextView roomText;
    private TextView cityText;
    private WebView bannerWeb;
    private CircleImageView avatarView;

    private ActionMenuDialog popupMenu;

    /**
     * Pixel edge length of the square QR bitmap, read once in initData from a dimension resource.
     */
    private int qrSize;
    private HouseChangeReceiver houseChangeReceiver;
    /**
     * Each of these subscriptions is unsubscribed before it is replaced, so at most one QR render
     * and one server refresh are live at a time.
     */
    private Subscription qrSubscription;
    private Subscription refreshSubscription;
    private boolean refreshPending;

    private final int refreshIntervalMs = 5000;
    private Handler refreshHandler = null;

    private String tag = "AccessFragment";

    /**
     * Set after the first banner fallback, so that a second not-found title loads the bundled
     * image instead of trying the generic page again.
     */
    private boolean bannerFallback = false;

    private ImageLoadingListener avatarLoadListener;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_access;
    }

    @Override
    protected void initData() {
        qrSize = getResources().getDimensionPixelSize(R.dimen.access_qrcode_size);

        // The receiver is registered here and unregistered in onDestroy, which pairs it with the
        // fragment's lifetime; both house-switch and house-list-update broadcasts lead to
        // refreshHouseInfo.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastActions.ACTION_CHANGE_HOUSE);
        intentFilter.addAction(BroadcastActions.ACTION_UPDATE_HOUSE_LIST);
        houseChangeReceiver = new HouseChangeReceiver();
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(houseChangeReceiver, intentFilter);

        avatarLoadListener = new ImageListeners.PlainImageListener();
    }

    @Override
    protected void initViews(View contentView) {
        navMenu = contentView.findViewById(R.id.nav_bar_menu);
        qrImage = (ImageView) contentView.findViewById(R.id.iv_qrcode);
        houseText = (TextView) contentView.findViewById(R.id.tv_house);
        roomText = (TextView) contentView.findViewById(R.id.tv_room);
        cityText = (TextView) contentView.findViewById(R.id.tv_city);
        bannerWeb = (WebView) contentView.findViewById(R.id.web_banner);
        avatarView = (CircleImageView) contentView.findViewById(R.id.iv_avatar);

        popupMenu = new ActionMenuDialog(getActivity());
        popupMenu.setMenuItems(menuItems, this);

        navMenu.setOnClickListener(this);

        // Fills the labels and starts the QR draw or fetch, so it needs qrImage and the text views
        // found above.
        refreshHouseInfo();
        refreshPending = false;

        initRefreshHandler();
        // The first periodic redraw fires after 60 s, and the handler re-posts itself on every
        // tick after that.
        refreshHandler.sendEmptyMessageDelayed(5000, 60 * 1000);
        setupBannerWeb();
        loadBannerUrl();

        // The avatar is loaded only when user info exists and has an avatar; otherwise the
        // layout's default image stays.
        UserInfo user = DataManager.getInstance().getUserInfo();
        if (user != null && user.hasAvatar()) {
            ImageLoaderWrapper.displayImage(user.avatar, avatarView, avatarLoadListener, null);
        }
    }

    /**
     * Message code 5000 is the only one handled. Each tick rebuilds the QR bitmap from the stored
     * code when the current house has one, then re-posts for another 60 s, so the loop runs until
     * onDestroy clears the queue. Returning false lets the Handler also run its own handleMessage.
     */
    private void initRefreshHandler() {
        refreshHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 5000:
                        House currentHouse = DataManager.getInstance().getCurrentHouse();
                        if(currentHouse != null && currentHouse.hasQRCode()) {
                            loadQrCode();
                        }

                        refreshHandler.sendEmptyMessageDelayed(5000, 60 * 1000);
                        break;
                }
                return false;
            }
        });
    }

    private void setupBannerWeb() {
        bannerFallback = false;
        String cachePath = getActivity().getFilesDir().getAbsolutePath() + "cache/";

        int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        // The banner is half as tall as the screen is wide; for example, a 1080 px wide screen
        // gives a 540 px banner. The view's layout params must be LinearLayout ones, or the cast
        // fails.
        int bannerHeight = screenWidth / 2;
        LinearLayout.LayoutParams bannerParams = (LinearLayout.LayoutParams) bannerWeb.getLayoutParams();
        bannerParams.height = bannerHeight;
        bannerWeb.setLayoutParams(bannerParams);
        WebSettings webSettings = bannerWeb.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);//支持js
        // 页面宽度自适应
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // 设置支持访问文件
        webSettings.setAllowFileAccess(true);
        // 设置缩放控制器,关闭比较丑陋得自带缩放展示
        webSettings.setDisplayZoomControls(false);
        // 设置自带缩放切换关闭
        webSettings.setBuiltInZoomControls(false);
        // 设置网页缩放支持
        webSettings.setSupportZoom(true);
        //设置缓存
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // Falls back based on the page title. The first title containing 404 swaps in the generic
        // normal banner page and sets bannerFallback, and a second one loads the bundled
        // banner.jpg asset. A title with the not-found text goes straight to the asset. The flag
        // is reset only in setupBannerWeb.
        bannerWeb.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (title.contains("404")) {
                    view.stopLoading();

                    if(!bannerFallback) {
                        bannerFallback = true;
                        view.loadUrl("http://banner.example:7981/community/banner/normal/index.html");
                    } else {
                        view.loadUrl("file:///android_asset/banner.jpg");
                    }
                } else if (title.contains("找不到网页")) {
                    bannerFallback = true;
                    view.loadUrl("file:///android_asset/banner.jpg");
                }
            }

        });

        bannerWeb.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                return super.shouldInterceptRequest(view, request);
            }

        });
    }

    /**
     * The banner path uses the first 8 characters of the house's mHouse id, so that id must be at
     * least 8 characters long or substring throws. With no current house nothing is loaded and the
     * old page stays. Called from initViews and on every onResume.
     */
    private void loadBannerUrl() {
        House currentHouse = DataManager.getInstance().getCurrentHouse();
        if(currentHouse != null) {
            String houseId = currentHouse.mHouse.substring(0, 8);
            String bannerUrl = "http://banner.example:7981/community/banner/" + houseId + "/index.html";

            bannerWeb.loadUrl(bannerUrl);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling both streams stops their callbacks from touching views after destruction, and
        // removing all Handler messages ends the per-minute loop.
        CommonUtils.unsubscribeSafely(qrSubscription);
        CommonUtils.unsubscribeSafely(refreshSubscription);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(houseChangeReceiver);
        if (popupMenu != null) {
            popupMenu.dismiss();
        }

        if (null != bannerWeb) {
            bannerWeb.destroy();
        }

        refreshHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so that a house switched elsewhere shows its own banner.
        loadBannerUrl();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(navMenu)) {
            popupMenu.show();
        }
    }

    @Override
    public void onMenuItemClick(int itemId, ActionMenuDialog menu) {
        Intent intent = null;
        switch (itemId) {
            case R.string.popup_menu_usage:
                intent = new Intent(getActivity(), AccessUsageActivity.class);
                CommonUtils.startActivitySafely(getActivity(), intent);
                break;
            case R.string.popup_menu_door:
                intent = new Intent(getActivity(), AccessDoorActivity.class);
                CommonUtils.startActivitySafely(getActivity(), intent);
                break;
            case R.string.popup_menu_update:
                // The update item fetches a new QR code at once, cancelling any fetch already
                // pending.
                scheduleQrRefresh(0);
                break;
            case R.string.popup_menu_record:
                intent = new Intent(getActivity(), AccessRecordActivity.class);
                CommonUtils.startActivitySafely(getActivity(), intent);
                break;
        }
    }

    /**
     * With a stored QR code, draws it immediately and asks the server for a fresh one after 500
     * ms; without one, fetches immediately. When there is no current house, the labels and QR
     * image are left unchanged.
     */
    private void refreshHouseInfo() {
        House currentHouse = DataManager.getInstance().getCurrentHouse();
        if (currentHouse != null) {
            houseText.setText(currentHouse.mCommunity);
            roomText.setText(currentHouse.mRoom);
            cityText.setText(currentHouse.mCity);

            if (currentHouse.hasQRCode()) {
                loadQrCode();
                scheduleQrRefresh(500);
            } else {
                scheduleQrRefresh(0);
            }
        }
    }

    /**
     * Encodes the current house's stored code via buildOrderCode and renders it as a qrSize-square
     * bitmap. Observable.just has no scheduler here, so encoding and rendering run on the calling
     * thread, and buildOrderCode runs before the subscription even exists. An empty code leaves
     * the previous image showing, and render errors are only logged.
     */
    private void loadQrCode() {
        String qrCode = DataManager.getInstance().getCurrentHouseQRCode();
        if (!TextUtils.isEmpty(qrCode)) {
            CommonUtils.unsubscribeSafely(qrSubscription);
            qrSubscription = Observable.just(QrCodeUtils.buildOrderCode(qrCode, true))
                    .map(new Func1<String, Bitmap>() {
                        @Override
                        public Bitmap call(String s) {
                            return QrCodeUtils.createQrCode(s, qrSize, qrSize);
                        }
                    })
                    .subscribe(new Subscriber<Bitmap>() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable error) {
                            DebugLog.debug(getTag(), "gen qrcode error !", error);
                        }

                        @Override
                        public void onNext(Bitmap bitmap) {
                            showQr(bitmap);
                        }

                        private void showQr(Bitmap bitmap) {
                            qrImage.setImageBitmap(bitmap);
                        }
                    });
        }
    }

    /**
     * Waits delay ms, then posts the QR request on the io scheduler with the saved token, the
     * account and the current house id, and handles the reply on the main thread. retry(2)
     * resubscribes to the request up to twice, so there are at most three attempts before onError,
     * which only logs the classified error.
     */
    private void scheduleQrRefresh(long delay) {
        CommonUtils.unsubscribeSafely(refreshSubscription);
        refreshSubscription = Observable.timer(delay, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.io())
                .concatMap(new Func1<Long, Observable<RemoteApi.Response>>() {
                    @Override
                    public Observable<RemoteApi.Response> call(Long aLong) {
                        String phone = AccountPrefs.getAccount();
                        RemoteApi.Params params = RequestBuilder.buildQrCodeParams(AccountPrefs.getToken(),
                                phone,
                                DataManager.getInstance().getCurrentHouseId());
                        return ZoneApp.getInstance().getRemoteApi().postRequest(params).retry(2);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RemoteApi.Response>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable error) {
                        int errorCode = NetworkErrors.classifyError(error);
                        String msg = NetworkErrors.getErrorMessage(errorCode);
                        DebugLog.debug("sz.net", "Error: " + msg, error);
                    }

                    @Override
                    public void onNext(RemoteApi.Response response) {
                        handleResponse(response);
                    }

                    // A null response or head is ignored. On success, the new code is written to
                    // the current house, persisted with saveToDB and redrawn. A need-active head
                    // shows its desc, logs the account out and broadcasts ACTION_NEED_ACTIVE. Any
                    // other head is dropped silently.
                    public void handleResponse(RemoteApi.Response resp) {
                        if (resp != null && resp.head() != null) {
                            if (resp.head().isRetOK()) {
                                String qrCode = ResponseParser.getQrCode(resp);
                                House house = DataManager.getInstance().getCurrentHouse();
                                if(house != null) {
                                    house.mQRCode = qrCode;
                                    house.saveToDB();

                                    loadQrCode();
                                }
                            } else if (resp.head().isNeedActive()) {
                                Toast.makeText(getActivity(), resp.head().desc, Toast.LENGTH_SHORT).show();
                                AccountPrefs.logout(getActivity());

                                Intent intent = new Intent(BroadcastActions.ACTION_NEED_ACTIVE);
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                            }
                        }
                    }
                });
    }

    private class HouseChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rereads the current house on every house change or house-list update, refreshing the
            // labels and restarting the QR fetch.
            refreshHouseInfo();
        }
    }
}
