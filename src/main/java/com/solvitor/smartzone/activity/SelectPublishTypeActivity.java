/*
 * Fetches the publish types for the current house from the server, shows them as a single-choice
 * list and returns the picked type to the calling activity. initViews starts the load after a 200
 * ms delay. The wait dialog is shown on the main thread, the request runs on an io thread, and the
 * response is handled back on the main thread, where it replaces the types list that the adapter
 * reads. Confirm returns RESULT_OK with the type under Navigator.EXTRA_TYPE, or RESULT_CANCELED
 * when none is selected. The subscription is kept so onDestroy can cancel a pending load.
 */
package com.solvitor.smartzone.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import com.solvitor.smartzone.data.PublishType;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RequestBuilder;
import com.solvitor.smartzone.network.ResponseParser;
import com.solvitor.smartzone.ui.WaitDialog;
import com.solvitor.smartzone.util.CommonUtils;
import com.solvitor.smartzone.util.DebugLog;
import com.solvitor.smartzone.util.Navigator;
import com.solvitor.smartzone.util.NetworkErrors;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SelectPublishTypeActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "sz.ui";

    private View navBackButton;
    private View confirmButton;
    private RecyclerView typeList;
    private TypeAdapter adapter;
    /**
     * Shown when the delay in loadPublishTypes ends, and dismissed on completion, on error and in
     * onDestroy.
     */
    private WaitDialog loadingDialog;

    private ArrayList<PublishType> types;
    /**
     * Starts null and becomes the first type after a successful, non-empty load, so confirming
     * before that returns RESULT_CANCELED.
     */
    private String selectedType;
    /**
     * Starts at 0, matching the first-type default set after a load, so the first row click
     * re-binds row 0.
     */
    private int selectedIndex;

    /**
     * Format string read once from resources; each use passes it one argument, either the
     * classified network error or the server's description.
     */
    private String errorMessageFormat;
    /**
     * Handle to the pending load; it is replaced on each loadPublishTypes call and cancelled in
     * onDestroy.
     */
    private Subscription subscription;

    @Override
    protected String getPageName() {
        return SelectPublishTypeActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_publish_type);
        initData();
        initViews();
    }

    private void initData() {
        types = new ArrayList<>();
        selectedType = null;
        selectedIndex = 0;
        errorMessageFormat = getResources()
                .getString(R.string.get_publish_type_error);
    }

    private void initViews() {
        navBackButton = findViewById(R.id.nav_bar_back);
        confirmButton = findViewById(R.id.btn_confirm);
        typeList = (RecyclerView) findViewById(R.id.list);
        adapter = new TypeAdapter();

        adapter.setHasStableIds(true);
        typeList.setItemAnimator(null);
        typeList.setLayoutManager(
                new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        typeList.setAdapter(adapter);

        loadingDialog = new WaitDialog(this);

        navBackButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        // The dialog appears only once the 200 ms delay has passed, and then the request is sent.
        loadPublishTypes(200L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops the timer or request chain, so it does not later show the dialog or
        // replace the list.
        CommonUtils.unsubscribeSafely(subscription);
        loadingDialog.dismiss();
        types.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        if (view.equals(navBackButton)) {
            finish();
        } else if (view.equals(confirmButton)) {
            // With no type selected (no load yet, or an empty response), the result is cancelled
            // rather than returned with an empty type.
            if (TextUtils.isEmpty(selectedType)) {
                setResult(Activity.RESULT_CANCELED);
            } else {
                Intent data = new Intent();
                data.putExtra(Navigator.EXTRA_TYPE, selectedType);
                setResult(Activity.RESULT_OK, data);
            }
            finish();
        }
    }

    // shows the loading dialog after the delay, then fetches the types in the background
    private void loadPublishTypes(long delay) {
        // Cancels any earlier load, so only one request chain updates the list at a time.
        CommonUtils.unsubscribeSafely(subscription);
        subscription = Observable.timer(delay, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .concatMap(new Func1<Long, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(Long aLong) {
                        // Runs on the main thread because of the preceding observeOn, since
                        // showing a dialog needs the UI thread; the emitted 0 only triggers the
                        // next step.
                        loadingDialog.show();
                        return Observable.just(0);
                    }
                })
                .observeOn(Schedulers.io())
                .concatMap(new Func1<Integer, Observable<RemoteApi.Response>>() {
                    @Override
                    public Observable<RemoteApi.Response> call(Integer integer) {
                        // Runs on an io thread after the second observeOn; the request carries the
                        // stored token, the account and the current house id.
                        String account = AccountPrefs.getAccount();
                        RemoteApi.Params params =
                                RequestBuilder.buildDisplayTypeListParams(AccountPrefs.getToken(),
                                        account, DataManager.getInstance().getCurrentHouseId());
                        return ZoneApp.getInstance().getRemoteApi().postRequest(params);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RemoteApi.Response>() {
                    @Override
                    public void onCompleted() {
                        // The dialog closes here on success and in onError on failure, so each
                        // path dismisses it exactly once.
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        DebugLog.debug(TAG, "postGetPublishType: error: ", e);
                        // The throwable is classified first, then mapped to a user message that
                        // fills the error format.
                        String error = NetworkErrors.getErrorMessage(NetworkErrors.classifyError(e));
                        Toast.makeText(SelectPublishTypeActivity.this,
                                String.format(errorMessageFormat, error),
                                Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onNext(RemoteApi.Response response) {
                        // A response without a head is ignored. A head that is not OK shows the
                        // server's description in the error toast and leaves the previous list in
                        // place.
                        if (response.head() != null) {
                            if (response.head().isRetOK()) {
                                if (types != null) {
                                    types.clear();
                                }
                                // The parsed list replaces the field instead of filling the old
                                // one; the adapter reads the field on every call, so the notify
                                // below shows the new rows.
                                types = ResponseParser.parsePublishTypes(response);
                                if (!types.isEmpty()) {
                                    // The first type becomes the selection, so confirming right
                                    // away returns it.
                                    selectedType = types.get(0).type;
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(SelectPublishTypeActivity.this,
                                        String.format(errorMessageFormat, response.head().desc),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    private class TypeAdapter extends RecyclerView.Adapter<TypeAdapter.TypeViewHolder>
            implements View.OnClickListener {

        private LayoutInflater inflater;

        public TypeAdapter() {
            inflater = LayoutInflater.from(SelectPublishTypeActivity.this);
        }

        @Override
        public int getItemCount() {
            // Reads the field on each call, so the list replaced in onNext is picked up without a
            // new adapter.
            return types != null ? types.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the stable id, so ids follow list order.
            return position;
        }

        @Override
        public TypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createTypeViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(TypeViewHolder holder, int position) {
            bindTypeView(holder, position);
        }

        public TypeViewHolder createTypeViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(
                    R.layout.list_item_select_publish_type, parent, false);
            return new TypeViewHolder(view);
        }

        public PublishType getType(int position) {
            return types != null && position >= 0 && position < types.size() ?
                    types.get(position) : null;
        }

        public void bindTypeView(TypeViewHolder holder, int position) {
            PublishType type = getType(position);
            if (null != type) {
                // The position is stored as the tag so the shared onClick can find the tapped
                // type.
                holder.contentView.setTag(position);
                holder.contentView.setOnClickListener(this);
                if (selectedType == type.type) {
                    holder.selectIcon.setSelected(true);
                } else {
                    holder.selectIcon.setSelected(false);
                }
                holder.typeText.setText(type.type);
            }
        }

        @Override
        public void onClick(View view) {
            int position = (int) view.getTag();
            PublishType type = getType(position);
            if (null != type) {
                selectedType = type.type;
                // Re-binds the previously selected row so its icon clears, then the tapped row;
                // for example, tapping row 3 after row 0 re-binds rows 0 and 3 and sets
                // selectedIndex to 3.
                if (selectedIndex >= 0) {
                    adapter.notifyItemChanged(selectedIndex);
                }
                adapter.notifyItemChanged(position);
                selectedIndex = position;
            }
        }

        public class TypeViewHolder extends RecyclerView.ViewHolder {
            View contentView;
            ImageView selectIcon;
            TextView typeText;

            public TypeViewHolder(View view) {
                super(view);
                contentView = view.findViewById(R.id.item_content);
                selectIcon = (ImageView) view.findViewById(R.id.iv_select);
                typeText = (TextView) view.findViewById(R.id.tv_type);
            }
        }
    }
}
