/*
 * Lists the current house's visitor invites from the past year in two tabs, split by status.
 * loadInvites runs one Rx chain: a short timer, then the wait dialog on the main thread, then the
 * request on an io thread, then parsing and splitting back on the main thread. The adapter holds a
 * reference to one of the two tab lists, so each load refills those lists in place and calls
 * notifyDataSetChanged instead of swapping lists. Tapping add opens NewInviteActivity for a
 * result, and a RESULT_OK from it reloads the list.
 */
package com.solvitor.smartzone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.ZoneApp;
import com.solvitor.smartzone.data.AccountPrefs;
import com.solvitor.smartzone.data.DataManager;
import com.solvitor.smartzone.data.Invite;
import com.solvitor.smartzone.image.ImageListeners;
import com.solvitor.smartzone.image.ImageLoaderWrapper;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RequestBuilder;
import com.solvitor.smartzone.network.ResponseParser;
import com.solvitor.smartzone.ui.CircleImageView;
import com.solvitor.smartzone.ui.WaitDialog;
import com.solvitor.smartzone.util.CommonUtils;
import com.solvitor.smartzone.util.DateUtil;
import com.solvitor.smartzone.util.DebugLog;
import com.solvitor.smartzone.util.Navigator;
import com.solvitor.smartzone.util.NetworkErrors;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class InviteActivity extends BaseActivity implements View.OnClickListener{
    private static final String LOG_TAG = "sz.ui";
    /**
     * Tab indices compared against currentTab in selectTab.
     */
    private static final int TAB_START = 0;
    private static final int TAB_END = 1;


    private View backButton;
    private View tabStartView;
    private View tabEndView;
    private RecyclerView recyclerView;
    private View addButton;
    private InviteAdapter adapter;

    /**
     * Replaced by the parser's result on every successful load; startInvites and endInvites are
     * only cleared and refilled, because the adapter keeps a reference to one of them.
     */
    private ArrayList<Invite> allInvites;
    private ArrayList<Invite> startInvites;
    private ArrayList<Invite> endInvites;
    private WaitDialog loadingDialog;
    /**
     * Only one load runs at a time: loadInvites cancels this before it starts a new chain.
     */
    private Subscription subscription;
    private ImageListeners.TagImageListener imageListener;
    /**
     * Starts at -1 so the first selectTab(TAB_START) gets past the tab != currentTab guard and
     * binds the start list.
     */
    private int currentTab = -1;

    @Override
    protected String getPageName() {
        return InviteActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);

        initData();
        initViews();
    }

    private void initData() {
        allInvites = new ArrayList<Invite>();
        startInvites = new ArrayList<Invite>();
        endInvites = new ArrayList<Invite>();
        imageListener = new ImageListeners.TagImageListener();
    }

    private void initViews() {
        backButton = findViewById(R.id.nav_bar_back);
        tabStartView = findViewById(R.id.tab_start);
        tabEndView = findViewById(R.id.tab_end);
        recyclerView = (RecyclerView)findViewById(R.id.list);
        addButton = findViewById(R.id.nav_bar_add);

        adapter = new InviteAdapter();
        // Ids come from getItemId, which returns the position, so they stay stable only while
        // items keep their positions.
        adapter.setHasStableIds(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        loadingDialog = new WaitDialog(this);

        backButton.setOnClickListener(this);
        tabStartView.setOnClickListener(this);
        tabEndView.setOnClickListener(this);
        addButton.setOnClickListener(this);
        // Selecting the tab first points the adapter at startInvites, so a later refill appears
        // without another setInvites call.
        selectTab(TAB_START);
        loadInvites(200);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the load keeps its callbacks from running against the destroyed activity.
        CommonUtils.unsubscribeSafely(subscription);
        loadingDialog.dismiss();

        // Emptying the lists and notifying leaves the adapter with zero items.
        allInvites.clear();
        startInvites.clear();
        endInvites.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the new-invite screen reloads, with the same 200 ms delay
        // as the first load.
        if (Navigator.REQUEST_NEW_INVITE == requestCode) {
            if (RESULT_OK == resultCode) {
                loadInvites(200);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.equals(backButton)) {
            finish();
        } else if (view.equals(tabStartView)) {
            selectTab(TAB_START);
        } else if (view.equals(tabEndView)) {
            selectTab(TAB_END);
        } else if (view.equals(addButton)) {
            Intent intent = new Intent(this, NewInviteActivity.class);
            CommonUtils.startActivityForResultSafely(this, intent, Navigator.REQUEST_NEW_INVITE);
        }
    }

    private void selectTab(int tab) {
        // Tapping the tab that is already selected does nothing.
        if (tab != currentTab) {
            if (TAB_START == tab) {
                tabStartView.setSelected(true);
                tabEndView.setSelected(false);
                adapter.setInvites(startInvites);
            } else if (TAB_END == tab) {
                tabStartView.setSelected(false);
                tabEndView.setSelected(true);
                adapter.setInvites(endInvites);
            }
            currentTab = tab;
        }
    }

    private void loadInvites(long delayMillis) {
        // Dropping the earlier chain keeps two responses from refilling the lists in turn.
        CommonUtils.unsubscribeSafely(subscription);
        // timer emits one value after delayMillis; that value is observed on the main thread so
        // the dialog can be shown.
        subscription = Observable.timer(delayMillis, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .concatMap(new Func1<Long, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(Long aLong) {
                        loadingDialog.show();
                        // The emitted 0 only moves the chain on; the next step ignores it.
                        return Observable.just(Integer.valueOf(0));
                    }
                })
                .observeOn(Schedulers.io())
                .concatMap(new Func1<Integer, Observable<RemoteApi.Response>>() {
                    @Override
                    public Observable<RemoteApi.Response> call(Integer type) {
                        String account = AccountPrefs.getAccount();
                        String token = AccountPrefs.getToken();
                        // Asks for the invites between yearAgoDateKey() and currentDateKey() for
                        // the current house's mHouse.
                        RemoteApi.Params params = RequestBuilder.buildInviteListParams(token, account, DataManager.getInstance().getCurrentHouse().mHouse,
                                DateUtil.yearAgoDateKey(), DateUtil.currentDateKey());

                        return ZoneApp.getInstance().getRemoteApi().postRequest(params);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object response) {
                        handleResponse((RemoteApi.Response) response);
                    }

                    @Override
                    public void onCompleted() {
                        loadingDialog.dismiss();
                        // Runs after handleResponse, so the toast shows when the latest parse gave
                        // no invites. It also shows when no reply carried a head, because the
                        // lists then stay as they were.
                        if (allInvites.isEmpty()) {
                            Toast.makeText(InviteActivity.this, R.string.last_one_year_no_invite,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        DebugLog.debug("sz.net", "Error: ", e);
                        // The throwable is mapped to a type, then to a message for the toast.
                        int type = NetworkErrors.classifyError(e);
                        String errStr = NetworkErrors.getErrorMessage(type);
                        Toast.makeText(InviteActivity.this, errStr,
                                Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                    }
                    public void handleResponse(RemoteApi.Response response) {
                        // A null response or head is skipped, and the lists keep their earlier
                        // contents.
                        if (response != null && response.head() != null) {
                            if (!response.head().isRetOK()) {
                                // An error reply keeps the lists and ends the load here: its desc
                                // shows, not the empty-list toast of onCompleted.
                                Toast.makeText(InviteActivity.this, response.head().desc, Toast.LENGTH_SHORT).show();
                                loadingDialog.dismiss();
                                unsubscribe();
                                return;
                            }
                            // Clears the old list before it is replaced by the parser's result.
                            if (allInvites != null) {
                                allInvites.clear();
                            }
                            allInvites = ResponseParser.parseInvites(response);
                            startInvites.clear();
                            endInvites.clear();
                            // Splits by status, for example statuses [0, 1, 2, 3] give one start
                            // item and two end items; status 3 stays only in allInvites and
                            // appears in neither tab.
                            for (Invite item: allInvites) {
                                if (item.status == 0) {
                                    startInvites.add(item);
                                } else if (item.status == 1 || 2 == item.status) {
                                    endInvites.add(item);
                                }
                            }
                            // One notify redraws whichever tab list the adapter is holding.
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    /**
     * Shows the list it is given and opens the detail screen for a tapped row; one click listener
     * serves every row.
     */
    private class InviteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
        private LayoutInflater inflater = LayoutInflater.from(InviteActivity.this);
        private List<Invite> invites = null;

        public void setInvites(List<Invite> invites) {
            // Compares by reference, so passing the same list again does not notify; content
            // changes rely on the notify in handleResponse.
            if (this.invites != invites) {
                this.invites = invites;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            // With no list set yet the adapter shows no rows.
            return invites != null ? invites.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createInviteHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindInvite((InviteViewHolder) holder, position);
        }

        public void bindInvite(InviteViewHolder holder, int position) {
            Invite one = getInvite(position);
            if (one != null) {
                // The position is stored as the tag so the shared onClick can find this row's
                // invite.
                holder.itemContainer.setTag(Integer.valueOf(position));
                holder.itemContainer.setOnClickListener(this);
                // skip loading when the avatar already holds this image
                if (!TextUtils.equals((String)holder.avatarView.getTag(), one.img)) {
                    ImageLoaderWrapper.displayImage(one.img, holder.avatarView, imageListener, null);
                }
                // The row shows the visitor name and the visit date and time joined by a space.
                holder.nameView.setText(one.visitname);
                holder.dateView.setText(DateUtil.formatDate(one.visitdate) + " "
                        + DateUtil.formatTime(one.visittime));
            }
        }

        public InviteViewHolder createInviteHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false, because RecyclerView attaches the row itself.
            View convertView = inflater.inflate(R.layout.list_item_visitor, parent, false);
            return new InviteViewHolder(convertView);
        }

        /**
         * Out-of-range positions or a missing list give null instead of throwing; bindInvite and
         * onClick both skip null.
         */
        public Invite getInvite(int position) {
            Invite one = null;
            if (invites != null && position >=0 && position < invites.size()) {
                one = invites.get(position);
            }

            return one;
        }

        @Override
        public void onClick(View view) {
            // The tag is the Integer position that bindInvite set on the row.
            Invite one = getInvite((Integer)view.getTag());
            if (one != null) {
                Navigator.openInviteDetail(InviteActivity.this, one);
            }
        }

        /**
         * Caches the row's views once, so binding does not look them up again.
         */
        public class InviteViewHolder extends RecyclerView.ViewHolder {
            View itemContainer;
            CircleImageView avatarView;
            TextView nameView;
            TextView dateView;

            public InviteViewHolder(View itemView) {
                super(itemView);
                this.itemContainer = itemView.findViewById(R.id.item_content);
                this.avatarView = (CircleImageView)itemView.findViewById(R.id.avatar);
                this.nameView = (TextView)itemView.findViewById(R.id.tv_name);
                this.dateView = (TextView)itemView.findViewById(R.id.tv_date);
            }
        }
    }
}
