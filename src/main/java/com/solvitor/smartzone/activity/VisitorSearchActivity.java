/*
 * Searches, by visitor name, a list of visitors handed over in the launching intent and shows the
 * matches in a list whose items open the detail screen. Pressing the keyboard's search action
 * calls search, which runs filterVisitors into matchedVisitors and then, on the main thread,
 * switches the screen from the search bar to the result list. Both lists are owned by this
 * activity and cleared in onDestroy.
 */
package com.solvitor.smartzone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.data.Visitor;
import com.solvitor.smartzone.ui.VisitorAdapter;
import com.solvitor.smartzone.ui.WaitDialog;
import com.solvitor.smartzone.util.CommonUtils;
import com.solvitor.smartzone.util.DebugLog;
import com.solvitor.smartzone.util.Navigator;

import java.util.ArrayList;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class VisitorSearchActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {
    private static final String TAG = "sz.ui";
    /**
     * Intent key under which the caller passes the parcelable visitor list to search.
     */
    public static final String EXTRA_VISITOR_LIST = "visitor_list";
    private View backButton;
    private TextView titleView;
    private View searchBar;
    private EditText searchInput;
    private View clearButton;
    private RecyclerView resultList;
    private VisitorAdapter adapter;
    /**
     * The full set to search, never null after initData; it is not changed after loading.
     */
    private ArrayList<Visitor> allVisitors;
    /**
     * Refilled in place by each search and handed to the adapter as the result set.
     */
    private ArrayList<Visitor> matchedVisitors;
    private WaitDialog loadingDialog;
    private Subscription searchSubscription;

    @Override
    protected String getPageName() {
        return VisitorSearchActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitor_search);

        initData();
        initViews();
    }

    private void initData() {
        // A missing or unreadable extra falls back to an empty list, so a search then simply finds
        // nothing.
        if (getIntent() != null) {
            try {
                allVisitors = getIntent().getParcelableArrayListExtra(EXTRA_VISITOR_LIST);
            } catch (Exception e) {
                allVisitors = null;
            }
        }
        if (allVisitors == null) {
            allVisitors = new ArrayList<Visitor>();
        }
        matchedVisitors = new ArrayList<Visitor>();
    }

    private void initViews() {
        backButton = findViewById(R.id.nav_bar_back);
        titleView = (TextView) findViewById(R.id.nav_bar_title);
        searchBar = findViewById(R.id.search_bar);
        searchInput = (EditText) findViewById(R.id.et_search);
        clearButton = findViewById(R.id.btn_clear);
        resultList = (RecyclerView) findViewById(R.id.list);
        adapter = new VisitorAdapter(this, true, new VisitorAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, Visitor visitor) {
                // Each result opens the detail screen for that visitor.
                Navigator.openVisitorDetail(VisitorSearchActivity.this, visitor);
            }
        });
        resultList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        resultList.setAdapter(adapter);
        loadingDialog = new WaitDialog(this);

        backButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        searchInput.setOnEditorActionListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the search keeps its callbacks from touching views after destroy.
        CommonUtils.unsubscribeSafely(searchSubscription);
        loadingDialog.dismiss();

        allVisitors.clear();
        matchedVisitors.clear();

        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(backButton)) {
            finish();
        } else if (v.equals(clearButton)) {
            // Clearing the text does not rerun the search or hide earlier results.
            searchInput.setText(null);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean consumed = false;
        // Only the search action is consumed; any other editor action returns false and keeps its
        // default handling.
        if (EditorInfo.IME_ACTION_SEARCH == actionId) {
            String input = null;
            try {
                // If reading the text throws, input stays null and the search finds no match.
                input = searchInput.getText().toString();
            } catch (Exception e) {
            }
            search(input);
            consumed = true;
        }
        return consumed;
    }

    /**
     * The matches become every non-null visitor whose name contains a non-empty keyword, matched
     * case-sensitively. An empty or null keyword leaves no match.
     */
    private void filterVisitors(String keyword) {
        matchedVisitors.clear();
        if (!TextUtils.isEmpty(keyword)) {
            for (Visitor visitor : allVisitors) {
                if (visitor != null && visitor.name.contains(keyword)) {
                    matchedVisitors.add(visitor);
                }
            }
        } else {
            matchedVisitors.clear();
        }
    }

    /**
     * Cancels any earlier search, then filters. Observable.just emits when subscribe is called, so
     * the map step runs on the calling thread before delivery hops to the main thread, where the
     * results are shown.
     */
    private void search(final String keyword) {
        CommonUtils.unsubscribeSafely(searchSubscription);
        searchSubscription = Observable.just(keyword)
                .map(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {
                        filterVisitors(s);
                        return true;
                    }
                })
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {

                    @Override
                    public void onStart() {
                        // The wait dialog is shown before filtering starts and is dismissed on
                        // completion or error.
                        loadingDialog.show();
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        showResult(aBoolean);
                    }

                    @Override
                    public void onCompleted() {
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        DebugLog.debug(TAG, "VisitorSearch error: ", e);
                        loadingDialog.dismiss();
                    }

                    public void showResult(Boolean success) {
                        // The title changes and the search bar is hidden even when nothing
                        // matched, so an empty result list is shown.
                        titleView.setText(R.string.search_result);
                        searchBar.setVisibility(View.GONE);
                        resultList.setVisibility(View.VISIBLE);
                        adapter.setVisitors(matchedVisitors);
                    }
                });
    }
}
