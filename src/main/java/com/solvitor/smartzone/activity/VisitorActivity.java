/*
 * Lists visitor records for the current house over the last year and splits them into three tabs
 * by their result value. loadVisitors waits for a delay, shows the wait dialog on the main thread,
 * sends the request on an io thread, and then rebuilds the lists on the main thread. A tab switch
 * only changes which list instance the adapter shows, and the search page receives the full list.
 * The error dialog either reloads at once or closes the page, and a confirmed change on the detail
 * page triggers a reload.
 */
package com.solvitor.smartzone.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.ZoneApp;
import com.solvitor.smartzone.data.AccountPrefs;
import com.solvitor.smartzone.data.DataManager;
import com.solvitor.smartzone.network.RequestBuilder;
import com.solvitor.smartzone.network.ResponseParser;
import com.solvitor.smartzone.ui.ConfirmDialog;
import com.solvitor.smartzone.ui.VisitorAdapter;
import com.solvitor.smartzone.util.CommonUtils;
import com.solvitor.smartzone.util.DateUtil;
import com.solvitor.smartzone.util.DebugLog;
import com.solvitor.smartzone.util.Navigator;
import com.solvitor.smartzone.data.House;
import com.solvitor.smartzone.data.Visitor;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.ui.WaitDialog;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class VisitorActivity extends BaseActivity implements DialogInterface.OnClickListener,
        View.OnClickListener {
  private static final String TAG = "sz.ui";

  /**
   * Tab indices that selectTab maps to the three sublists.
   */
  private static final int TAB_UNHANDLED = 0;
  private static final int TAB_AGREE = 1;
  private static final int TAB_DISAGREE = 2;

  private View backButton;
  private View searchButton;

  private View unhandledTab;
  private View agreeTab;
  private View disagreeTab;

  private RecyclerView visitorList;
  private VisitorAdapter visitorAdapter;

  /**
   * Replaced by a newly parsed list on each load, while the three sublists are refilled in place
   * because the adapter holds references to them.
   */
  private ArrayList<Visitor> allVisitors;
  private ArrayList<Visitor> unhandledVisitors;
  private ArrayList<Visitor> agreedVisitors;
  private ArrayList<Visitor> disagreedVisitors;

  private WaitDialog loadingDialog;
  private ConfirmDialog errorDialog;
  private Subscription requestSubscription;

  /**
   * Starts at -1, which matches no tab, so the first selectTab call always takes effect.
   */
  private int currentTab = -1;

  @Override
  protected String getPageName() {
    return VisitorActivity.class.getSimpleName();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_visitor);
    initLists();
    initViews();
  }

  private void initLists() {
    allVisitors = new ArrayList<Visitor>();
    unhandledVisitors = new ArrayList<Visitor>();
    agreedVisitors = new ArrayList<Visitor>();
    disagreedVisitors = new ArrayList<Visitor>();
  }

  private void initViews() {
    backButton = findViewById(R.id.nav_bar_back);
    searchButton = findViewById(R.id.nav_bar_search);

    unhandledTab = findViewById(R.id.tab_unhandle);
    agreeTab = findViewById(R.id.tab_agree);
    disagreeTab = findViewById(R.id.tab_disagree);

    visitorList = (RecyclerView) findViewById(R.id.list);
    visitorAdapter = new VisitorAdapter(this, false,
            new VisitorAdapter.OnItemClickListener() {
              @Override
              public void onItemClick(int position, Visitor visitor) {
                Navigator.openVisitorDetail(VisitorActivity.this, visitor);
              }
            });

    visitorList.setLayoutManager(new LinearLayoutManager(
            this, LinearLayoutManager.VERTICAL, false));
    visitorList.setAdapter(visitorAdapter);

    loadingDialog = new WaitDialog(this);
    errorDialog = new ConfirmDialog(this, this);
    errorDialog.setTitleText(null);
    errorDialog.setMessageRes(R.string.get_data_error_hint);
    // Positive button reloads and negative button closes, as handled in onClick(DialogInterface,
    // int).
    errorDialog.setButtonTextRes(R.string.refresh, R.string.dlg_return);

    backButton.setOnClickListener(this);
    searchButton.setOnClickListener(this);
    unhandledTab.setOnClickListener(this);
    agreeTab.setOnClickListener(this);
    disagreeTab.setOnClickListener(this);
    selectTab(TAB_UNHANDLED);

    // The first load starts after a 200 ms delay.
    loadVisitors(200);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    CommonUtils.unsubscribeSafely(requestSubscription);
    // Runs after unsubscribing, so no response can refill the lists once they are cleared.
    allVisitors.clear();
    unhandledVisitors.clear();
    agreedVisitors.clear();
    disagreedVisitors.clear();
    visitorAdapter.notifyDataSetChanged();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // A result with REQUEST_VISIT_DETAIL and RESULT_OK reloads the list after 500 ms.
    if (Navigator.REQUEST_VISIT_DETAIL == requestCode && Activity.RESULT_OK == resultCode) {
      loadVisitors(500);
    }
  }

  @Override
  public void onClick(View v) {
    if (v.equals(backButton)) {
      finish();

    } else if (v.equals(searchButton)) {
      Intent searchIntent = new Intent(this, VisitorSearchActivity.class);
      // Sends whatever allVisitors holds right now, which is empty before the first successful
      // load.
      searchIntent.putParcelableArrayListExtra(VisitorSearchActivity.EXTRA_VISITOR_LIST, allVisitors);
      CommonUtils.startActivitySafely(this, searchIntent);

    } else if (v.equals(unhandledTab)) {
      selectTab(TAB_UNHANDLED);

    } else if (v.equals(agreeTab)) {
      selectTab(TAB_AGREE);

    } else if (v.equals(disagreeTab)) {
      selectTab(TAB_DISAGREE);
    }
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (DialogInterface.BUTTON_POSITIVE == which) {
      // Retries with no delay.
      loadVisitors(0);

    } else if (DialogInterface.BUTTON_NEGATIVE == which) {
      finish();
    }
  }

  private void selectTab(int tabIndex) {
    // Reselecting the current tab does nothing. The adapter keeps the same list instance, which a
    // reload refills in place, so notifyDataSetChanged() alone updates the shown tab.
    if (tabIndex != currentTab) {
      if (tabIndex == TAB_UNHANDLED) {
        unhandledTab.setSelected(true);
        agreeTab.setSelected(false);
        disagreeTab.setSelected(false);
        visitorAdapter.setVisitors(unhandledVisitors);

      } else if (TAB_AGREE == tabIndex) {
        unhandledTab.setSelected(false);
        agreeTab.setSelected(true);
        disagreeTab.setSelected(false);
        visitorAdapter.setVisitors(agreedVisitors);

      } else if (TAB_DISAGREE == tabIndex) {
        unhandledTab.setSelected(false);
        agreeTab.setSelected(false);
        disagreeTab.setSelected(true);
        visitorAdapter.setVisitors(disagreedVisitors);
      }

      currentTab = tabIndex;
    }
  }

  /**
   * delay is the wait in ms before the dialog appears and the request is sent. A new call cancels
   * any pending or running load.
   */
  private void loadVisitors(long delay) {
    CommonUtils.unsubscribeSafely(requestSubscription);

    // The timer emits once after the delay. The dialog is shown on the main thread,
    // Observable.just(0) only passes a token on to the next step, and the request is then built
    // and sent on the io scheduler.
    requestSubscription = Observable.timer(delay, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .concatMap(new Func1() {
              @Override
              public Object call(Object tick) {
                loadingDialog.show();
                return Observable.just(0);
              }
            })
            .observeOn(Schedulers.io())
            .concatMap(new Func1() {
              @Override
              public Object call(Object empty) {
                return requestVisitors((Integer) empty);
              }

              public Observable<RemoteApi.Response> requestVisitors(Integer empty) {
                final String username = AccountPrefs.getAccount();
                final String token = AccountPrefs.getToken();
                // The current house is dereferenced without a check, so one must be set before
                // this page loads.
                final House house = DataManager.getInstance().getCurrentHouse();
                // The date keys span one year back to today, which matches the "last one year"
                // empty hint.
                final String startDate = DateUtil.yearAgoDateKey();
                final String endDate = DateUtil.currentDateKey();

                RemoteApi.Params params = RequestBuilder.buildVisitorListParams(token,
                        username,
                        house.mHouse,
                        99,
                        startDate,
                        endDate);

                return ZoneApp.getInstance().getRemoteApi().postRequest(params);
              }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber() {
              @Override
              public void onCompleted() {
              }

              @Override
              public void onError(Throwable e) {
                DebugLog.debug("sz.net", "Error: ", e);
                loadingDialog.dismiss();
                errorDialog.show();
              }

              @Override
              public void onNext(Object responseObj) {
                RemoteApi.Response response = (RemoteApi.Response) responseObj;
                handleResponse(response);
              }

              public void handleResponse(RemoteApi.Response response) {
                // Dismissed first, so the dialog closes whatever the head holds.
                loadingDialog.dismiss();

                if (response.head() != null) {
                  if (response.head().isRetOK()) {
                    if (allVisitors != null) {
                      allVisitors.clear();
                    }

                    // The parser's list becomes the new full list that the search page receives.
                    allVisitors = ResponseParser.parseVisitors(response);
                    unhandledVisitors.clear();
                    agreedVisitors.clear();
                    disagreedVisitors.clear();

                    // result: -1 waiting, 0 agreed, 1 disagreed
                    for (Visitor visitor : allVisitors) {
                      // A result of -1, 0 or 1 picks the tab; any other value stays only in
                      // allVisitors and so appears only in search.
                      if (-1 == visitor.result) {
                        unhandledVisitors.add(visitor);

                      } else if (visitor.result == 0) {
                        agreedVisitors.add(visitor);

                      } else if (1 == visitor.result) {
                        disagreedVisitors.add(visitor);
                      }
                    }

                    // One notify is enough, since the adapter still points at the same sublist
                    // that was just refilled.
                    visitorAdapter.notifyDataSetChanged();

                    // An empty but successful result shows a toast instead of the error dialog.
                    if (allVisitors.isEmpty()) {
                      Toast.makeText(VisitorActivity.this, R.string.last_one_year_no_visitor,
                              Toast.LENGTH_SHORT).show();
                    }

                  } else {
                    // A head that is not OK offers reload or return through the error dialog.
                    errorDialog.show();
                  }
                }
              }
            });
  }
}
