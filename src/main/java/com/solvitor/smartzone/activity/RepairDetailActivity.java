/*
 * Shows one repair order: it reads the order id and timeline position from the launching Intent,
 * fetches the detail from the remote API, and fills in the title, description, place, up to three
 * photos and a timeline list of schedule steps. Every fetch goes through loadRepairDetail, whose
 * subscriber calls refreshViews, which in turn refreshes the ScheduleAdapter that reads the shared
 * repairDetail field. Timeline rows with status 6, 11 or 13 react to taps and lead to the
 * accept/reject dialogs, the payment component or the rating screen. After a successful
 * confirmation, payment or rating, the detail is cleared and reloaded, and RESULT_OK is set for
 * the caller.
 */
package com.solvitor.smartzone.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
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
import com.solvitor.smartzone.data.PayInfo;
import com.solvitor.smartzone.data.RepairDetail;
import com.solvitor.smartzone.image.ImageListeners;
import com.solvitor.smartzone.image.ImageLoaderWrapper;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RequestBuilder;
import com.solvitor.smartzone.network.ResponseParser;
import com.solvitor.smartzone.ui.ConfirmDialog;
import com.solvitor.smartzone.ui.InputDialog;
import com.solvitor.smartzone.ui.ListDialog;
import com.solvitor.smartzone.ui.WaitDialog;
import com.solvitor.smartzone.util.CommonUtils;
import com.solvitor.smartzone.util.DateUtil;
import com.solvitor.smartzone.util.DebugLog;
import com.solvitor.smartzone.util.NetworkErrors;
import com.solvitor.smartzone.util.Navigator;
import com.solvitor.smartzone.util.PayHelper;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 维修详情界面
 */
public class RepairDetailActivity extends BaseActivity implements DialogInterface.OnClickListener, View.OnClickListener, PayComponent.PayListener, ListDialog.ActionListener {

	private static final String TAG = "sz.ui";	// 日志Tag

	private View backButton;			// 后退
	private TextView titleText;			// 标题
	private TextView detailText;		// 详情
	private TextView positionText;		// 地点
	private ImageView image1;			// 图片1
	private ImageView image2;			// 图片2
	private ImageView image3;			// 图片3

	private RecyclerView scheduleList;	// 列表 UI
	/**
	 * Reads the shared repairDetail field directly, so it must be notified after every change to
	 * that field.
	 */
	private ScheduleAdapter scheduleAdapter;
	private WaitDialog loadingDialog;	// 加载中对话框
	/**
	 * Shown by refreshViews whenever repairDetail is still null after a load; its positive button
	 * retries and its negative button closes the screen.
	 */
	private ConfirmDialog errorDialog;	// TIPS:获取数据失败

	/**
	 * Created on first need, reused afterwards, and dismissed in onDestroy.
	 */
	private ListDialog agreeDialog = null;			// 二级确认对话框，同意一键维修
	private InputDialog abortDialog = null;			// 二级确认对话框，业主自行验收后不满意，返回原因
	/**
	 * Created on the first pay tap in goToPay and released in onDestroy.
	 */
	private PayComponent payComponent = null;

	private String repairId;			// 维修单ID
	/**
	 * Read from the Intent, falling back to 1 when the extra is absent, and sent with every detail
	 * request.
	 */
	private int lastStatus;				// 维修单当前所处的时间轴位置
	/**
	 * Null until a load succeeds. It is set back to null before each reload that follows a
	 * confirmation, payment or rating, so a failed reload shows the error state instead of old
	 * data.
	 */
	private RepairDetail repairDetail;	// 维修单详情数据

	/**
	 * Shared with the pay component; its fee is filled from the tapped schedule row just before
	 * the pay dialog opens.
	 */
	private PayInfo payInfo;

	/**
	 * Resource string used as a format pattern with one argument, the error text.
	 */
	private String detailErrorMessage;		// TOAST:获取详情失败
	private String confirmErrorMessage;		// TOAST:确认维修错误

	/**
	 * Kept so that a new load can cancel the previous one and onDestroy can cancel a pending one.
	 */
	private Subscription detailSubscription;	// 异步交互对象:获取维修详情
	private Subscription confirmSubscription;	// 异步交互对象:确认维修详情

	/**
	 * One listener instance is passed to all three photo loads.
	 */
	private ImageLoadingListener imageLoadingListener;		// 图片加载监听器

	@Override
	protected String getPageName() {
		return RepairDetailActivity.class.getSimpleName();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_repair_detail);
		initData();
		initViews();
	}

	// 初始化Intent传递的数据
	private void initData() {
		// Without an Intent, repairId stays null and loadRepairDetail only shows a toast.
		if (getIntent() != null) {
			repairId = getIntent().getStringExtra(Navigator.EXTRA_REPAIR_ID);
			lastStatus = getIntent().getIntExtra(Navigator.EXTRA_LAST_STATUS, 1);
		}
		Resources res = getResources();
		detailErrorMessage = res.getString(R.string.get_repair_detail_error);
		confirmErrorMessage = res.getString(R.string.confirm_repair_error);

		payInfo = new PayInfo();
		payInfo.mType = 2;	// 维修付费
		// Assigned after repairId is read from the Intent, so the payment refers to this order.
		payInfo.requestid = repairId;

		imageLoadingListener = new ImageListeners.PlainImageListener();
	}

	// 初始化布局控件用的代码
	private void initViews() {
		// 待显示的文本和图片
		backButton = findViewById(R.id.nav_bar_back);
		titleText = (TextView) findViewById(R.id.tv_title);
		detailText = (TextView) findViewById(R.id.tv_detail);
		positionText = (TextView) findViewById(R.id.tv_position);
		image1 = (ImageView) findViewById(R.id.iv_image_1);
		image2 = (ImageView) findViewById(R.id.iv_image_2);
		image3 = (ImageView) findViewById(R.id.iv_image_3);

		// 初始化列表
		scheduleList = (RecyclerView) findViewById(R.id.list);
		scheduleAdapter = new ScheduleAdapter();
		// getItemId returns the position itself, so these ids are only as stable as the order of
		// the schedule list.
		scheduleAdapter.setHasStableIds(true); // 以位置作为稳定ID
		scheduleList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		scheduleList.setAdapter(scheduleAdapter);

		// 加载中、错误提示
		loadingDialog = new WaitDialog(this);
		// The activity listens to this dialog; onClick(DialogInterface) tells it apart from the
		// abort dialog by equality.
		errorDialog = new ConfirmDialog(this, this);
		errorDialog.setTitleText(null);
		errorDialog.setMessageRes(R.string.get_data_error_hint);
		errorDialog.setButtonTextRes(R.string.refresh, R.string.dlg_return);

		// 绑定事件
		backButton.setOnClickListener(this);
		image1.setOnClickListener(this);
		image2.setOnClickListener(this);
		image3.setOnClickListener(this);

		// 清空文本
		titleText.setText(null);
		detailText.setText(null);
		positionText.setText(null);

		// 延迟200ms加载详情
		loadRepairDetail(200L);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CommonUtils.unsubscribeSafely(detailSubscription);
		CommonUtils.unsubscribeSafely(confirmSubscription);
		loadingDialog.dismiss();
		if (agreeDialog != null) {
			agreeDialog.dismiss();
		}
		if (abortDialog != null) {
			abortDialog.dismiss();
		}
		if (payComponent != null) {
			payComponent.release();
		}
		scheduleAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (Navigator.REQUEST_REPAIR_RATE == requestCode) {	// 评价页面返回
			if (RESULT_OK == resultCode) {
				// 刷新界面，并通知调用方
				repairDetail = null;
				loadRepairDetail(200L);
				setResult(RESULT_OK);
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view.equals(backButton)) {	// 返回
			finish();
		}
		else if (null == repairDetail) {
			// 详情未加载（加载中或加载失败），没有图片可查看
		}
		else if (view.equals(image1)) {	// 查看详情
			openPicture(repairDetail.picture.pic1);
		}
		else if (view.equals(image2)) {	// 查看详情
			openPicture(repairDetail.picture.pic2);
		}
		else if (view.equals(image3)) {	// 查看详情
			openPicture(repairDetail.picture.pic3);
		}
	}

	/**
	 * Opens the full-size image viewer for one photo URL, titled with the detail string.
	 */
	private void openPicture(String url) {
		String title = getString(R.string.detail);
		Navigator.openImageView(this, url, title);
	}

	@Override
	public void onDialogAction(int actionStringId, ListDialog dialog) {
		if (R.string.agree_start_repair == actionStringId) {
			// 确认同意维修
			confirmRepair(true, null);
		}
		else if (R.string.repair_status_own_abort == actionStringId) {
			// 不同意，填写原因
			showAbortDialog();
		}
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int choice) {
		if (dialogInterface.equals(abortDialog)) {
			// 否决原因输入框：提交原因
			if (DialogInterface.BUTTON_POSITIVE == choice) {
				InputDialog inputDialog = (InputDialog) dialogInterface;
				String reason = inputDialog.getInputText();
				// A rejection is sent with false and the typed text as the reason.
				confirmRepair(false, reason);
			}
		}
		else if (dialogInterface.equals(errorDialog)) {
			// 错误提示框，重试或离开界面
			if (DialogInterface.BUTTON_POSITIVE == choice) {
				// 重试
				loadRepairDetail(0L);
			}
			else if (DialogInterface.BUTTON_NEGATIVE == choice) {
				// 离开
				finish();
			}
		}
	}

	@Override
	public void onPaySuccess() {
		repairDetail = null;
		loadRepairDetail(0L);
		setResult(RESULT_OK);
	}

	@Override
	public void onPayFailed() {

	}

	// 加载维修单详情
	private void loadRepairDetail(long delay) {
		if (TextUtils.isEmpty(repairId)) {
			// Only the toast is shown, so the texts stay as cleared by initViews.
			Toast.makeText(this, String.format(detailErrorMessage, "id is null"), Toast.LENGTH_SHORT).show();
			return;
		}

		// 取消上一次请求
		CommonUtils.unsubscribeSafely(detailSubscription);

		// 开始异步请求
		detailSubscription = Observable
				.timer(delay, TimeUnit.MILLISECONDS)
				.observeOn(AndroidSchedulers.mainThread())		// 按时触发在UI线程
				.concatMap(new Func1<Long, Observable<Integer>>() {
					@Override
					public Observable<Integer> call(Long tick) {
						// Runs on the main thread because of the observeOn before it; the just(0)
						// value only passes control to the next step.
						loadingDialog.show();	// 显示加载中对话框
						return Observable.just(0);
					}
				})
				.observeOn(Schedulers.io())			// 在IO线程内发起请求
				.concatMap(new Func1<Integer, Observable<RemoteApi.Response>>() {
					@Override
					public Observable<RemoteApi.Response> call(Integer ignored) {
						String account = AccountPrefs.getAccount();
						// The request carries the token, account, current house id, order id and
						// timeline position.
						RemoteApi.Params params = RequestBuilder.buildRepairDetailParams(AccountPrefs.getToken(), account, DataManager.getInstance().getCurrentHouseId(), repairId, lastStatus);
						return ZoneApp.getInstance().getRemoteApi().postRequest(params);
					}
				})
				.observeOn(AndroidSchedulers.mainThread())	// 在 UI 线程中解析数据并刷新内容
				.subscribe(new Subscriber<RemoteApi.Response>() {
					@Override
					public void onCompleted() {
						loadingDialog.dismiss();
						refreshViews();
					}

					@Override
					public void onError(Throwable e) {
						DebugLog.debug(TAG, "postGetRepairDetail: error: ", e);
						// The throwable is classified first, then mapped to a readable message for
						// the toast.
						String errMsg = NetworkErrors.getErrorMessage(NetworkErrors.classifyError(e));
						Toast.makeText(RepairDetailActivity.this, String.format(detailErrorMessage, errMsg), Toast.LENGTH_SHORT).show();
						loadingDialog.dismiss();
						// On failure, repairDetail is left as it was; because callers clear it
						// before reloading, refreshViews then shows the no-data state and the
						// error dialog.
						refreshViews();
					}

					@Override
					public void onNext(RemoteApi.Response response) {
						handleResponse(response);
					}

					public void handleResponse(RemoteApi.Response response) {
						// A response without a head, or with a head that is not OK, leaves
						// repairDetail untouched; only an OK head is parsed into it.
						if (response.head() != null) {
							if (response.head().isRetOK()) {
								repairDetail = ResponseParser.parseRepairDetail(response);
							}
							else {
								Toast.makeText(RepairDetailActivity.this, String.format(detailErrorMessage, response.head().desc), Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
	}

	// 显示维修单详情数据
	private void refreshViews() {
		if (null != repairDetail) {
			titleText.setText(repairDetail.title);
			detailText.setText(repairDetail.word);
			positionText.setText(repairDetail.place);
			if (repairDetail.picture.hasPicture()) {
				// 有图片地址的才加载，没有的隐藏
				if (!TextUtils.isEmpty(repairDetail.picture.pic1)) {
					ImageLoaderWrapper.displayImage(repairDetail.picture.pic1, image1, imageLoadingListener, null);
				}
				else {
					image1.setVisibility(View.GONE);
				}
				if (!TextUtils.isEmpty(repairDetail.picture.pic2)) {
					ImageLoaderWrapper.displayImage(repairDetail.picture.pic2, image2, imageLoadingListener, null);
				}
				else {
					image2.setVisibility(View.GONE);
				}
				if (!TextUtils.isEmpty(repairDetail.picture.pic3)) {
					ImageLoaderWrapper.displayImage(repairDetail.picture.pic3, image3, imageLoadingListener, null);
				}
				else {
					image3.setVisibility(View.GONE);
				}
			}
			else {
				image1.setImageResource(R.drawable.ic_img_error);
				image2.setImageBitmap(null);
				image3.setImageBitmap(null);
			}
		}
		else {
			titleText.setText(R.string.no_data);
			detailText.setText(R.string.no_data);
			positionText.setText(R.string.no_data);
			image1.setImageResource(R.drawable.ic_img_error);
			image2.setImageBitmap(null);
			image3.setImageBitmap(null);
			errorDialog.show();
		}

		// Runs in every case so the timeline matches repairDetail, including dropping to zero rows
		// when it is null.
		scheduleAdapter.notifyDataSetChanged();	// 刷新时间轴列表
	}

	// 确认维修结果：同意，或附带原因否决
	private void confirmRepair(boolean withReason, String reason) {
		// 取消上一次请求
		CommonUtils.unsubscribeSafely(confirmSubscription);

		// 开始异步请求
		String account = AccountPrefs.getAccount();
		RemoteApi.Params params = RequestBuilder.buildRepairResultParams(AccountPrefs.getToken(), account, DataManager.getInstance().getCurrentHouseId()
				, repairId, withReason, reason);
		confirmSubscription = ZoneApp.getInstance().getRemoteApi().postRequest(params)
				.retry(2L)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<RemoteApi.Response>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						DebugLog.debug(TAG, "postConfirmRepair: error: ", e);
						String errMsg = NetworkErrors.getErrorMessage(NetworkErrors.classifyError(e));
						Toast.makeText(RepairDetailActivity.this, String.format(confirmErrorMessage, errMsg), Toast.LENGTH_SHORT).show();
						loadingDialog.dismiss();
					}

					@Override
					public void onNext(RemoteApi.Response response) {
						handleResponse(response);
					}

					public void handleResponse(RemoteApi.Response response) {
						if (response.head() != null) {
							if (response.head().isRetOK()) {
								repairDetail = null;
								loadRepairDetail(0L);
								setResult(RESULT_OK);
							}
							else {
								Toast.makeText(RepairDetailActivity.this, String.format(confirmErrorMessage, response.head().desc), Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
	}

	// 准备可选项，主要用于二级确认，待用户确认
	private void showAgreeDialog() {
		// Built once with two choices, agree and reject, then reused; the ListDialog reports the
		// chosen item to onDialogAction.
		if (null == agreeDialog) {
			agreeDialog = new ListDialog(this);
			int[] list = new int[] {R.string.agree_start_repair, R.string.repair_status_own_abort};
			agreeDialog.setItems(list, this, R.string.confirm_continue, R.string.dlg_return);
			agreeDialog.setTitle(R.string.agree_title);
			agreeDialog.setMessageText(null);
		}
		agreeDialog.show();
	}

	// 准备否决原因，用户验收之后，如果不满意，可以输入原因
	private void showAbortDialog() {
		// Built once and reused; its positive button is handled in onClick(DialogInterface), which
		// reads the typed reason.
		if (null == abortDialog) {
			abortDialog = new InputDialog(this, this);
			abortDialog.setTitle(R.string.repair_status_own_abort);
			abortDialog.setHint(R.string.abort_repair_hint);
		}
		abortDialog.show();
	}

	// 去支付
	private void goToPay() {
		// Created on the first tap and kept, so later payments reuse the same component and the
		// same payInfo object.
		if (null == payComponent) {
			payComponent = new PayComponent(this, payInfo, this);
		}
		payComponent.showPayDialog();
	}

	// 维修进度列表
	private class ScheduleAdapter extends RecyclerView.Adapter implements View.OnClickListener {

		// View Holder for the List
		public class ScheduleViewHolder extends RecyclerView.ViewHolder {
			View rootView;          // 根节点
			View processIcon;       // 进行中/已完成状态
			TextView statusText;    // 第一行左
			TextView timeText;      // 第一行右

			View infoRow;           // 第二行
			TextView infoText;      // 第二行左
			TextView extraText;     // 第二行右
			View enterArrow;        // 进入箭头
			TextView actionButton;  // 支付、评价按钮

			public ScheduleViewHolder(View root) {
				super(root);
				this.rootView = root;

				processIcon = root.findViewById(R.id.iv_process);
				statusText = (TextView) root.findViewById(R.id.tv_row1_left);
				timeText = (TextView) root.findViewById(R.id.tv_row1_right);

				infoRow = root.findViewById(R.id.row2);
				infoText = (TextView) root.findViewById(R.id.tv_row2_left);
				extraText = (TextView) root.findViewById(R.id.tv_row2_right);
				enterArrow = root.findViewById(R.id.enter);

				actionButton = (TextView) root.findViewById(R.id.btn);
			}
		}

		private LayoutInflater inflater;

		public ScheduleAdapter() {
			inflater = LayoutInflater.from(RepairDetailActivity.this);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
			return inflateViewHolder(parent, type);
		}

		public ScheduleViewHolder inflateViewHolder(ViewGroup parent, int type) {
			View rootView = inflater.inflate(R.layout.list_item_repair_detail, parent, false);
			return new ScheduleViewHolder(rootView);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder varHolder, int position) {
			ScheduleViewHolder holder = (ScheduleViewHolder) varHolder;
			bindSchedule(holder, position);
		}

		@Override
		public int getItemCount() {
			// Returns zero rows while no detail, or no schedule list, is loaded.
			return (repairDetail != null && repairDetail.schedule != null) ? repairDetail.schedule.size() : 0;
		}

		/**
		 * Returns null for any position outside the list, including the -1 used when a tapped view
		 * carries no usable tag.
		 */
		public RepairDetail.Schedule getSchedule(int position) {
			if (repairDetail != null && repairDetail.schedule != null) {
				if (position >= 0 && position < repairDetail.schedule.size()) {
					return repairDetail.schedule.get(position);
				}
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The position itself is the id, matching the setHasStableIds call in initViews.
			return position;
		}

		/**
		 * Holders are recycled, so each status branch sets the text, visibility and click listener
		 * of every part it shows. Rows that should not react get a null root listener, which
		 * clears a listener left over from a status 6 row.
		 */
		public void bindSchedule(ScheduleViewHolder holder, int position) {
			RepairDetail.Schedule schedule = getSchedule(position);
			if (schedule != null) {
				switch (schedule.status) {

				// 业主报修
				case 1:
					holder.statusText.setText(R.string.repair);
					// The date and time are formatted separately and joined with one space.
					holder.timeText.setText(DateUtil.formatDate(schedule.date) + " " + DateUtil.formatTime(schedule.time));
					holder.infoRow.setVisibility(View.VISIBLE);
					// Status 1 shows the order id taken from the Intent, not a field of the
					// schedule.
					holder.infoText.setText(getResources().getString(R.string.repair_id) + ": " + repairId);
					holder.extraText.setText("");
					holder.enterArrow.setVisibility(View.GONE);
					holder.actionButton.setVisibility(View.GONE);
					holder.rootView.setOnClickListener(null);
					holder.processIcon.setBackgroundResource(R.drawable.ic_list_process_done);
					break;

				// 业主取消
				case 2:
					holder.statusText.setText(R.string.own_cancel);
					holder.timeText.setText(DateUtil.formatDate(schedule.date) + " " + DateUtil.formatTime(schedule.time));
					// The second row is hidden, so its texts are not updated here.
					holder.infoRow.setVisibility(View.GONE);
					holder.enterArrow.setVisibility(View.GONE);
					holder.actionButton.setVisibility(View.GONE);
					holder.rootView.setOnClickListener(null);
					holder.processIcon.setBackgroundResource(R.drawable.ic_list_process_done);
					break;

				// 等待管理方审核
				case 3:
					holder.statusText.setText(R.string.wait_manager_check);
					holder.timeText.setText(DateUtil.formatDate(schedule.date) + " " + DateUtil.formatTime(schedule.time));
					holder.infoRow.setVisibility(View.GONE);
					holder.enterArrow.setVisibility(View.GONE);
					holder.actionButton.setVisibility(View.GONE);
					holder.rootView.setOnClickListener(null);
					holder.processIcon.setBackgroundResource(R.drawable.ic_list_process_doing);
					break;

				// 维修评估，显示维修人员
				case 4:
					holder.statusText.setText(R.string.repair_evaluate);
					holder.timeText.setText(DateUtil.formatDate(schedule.date) + " " + DateUtil.formatTime(schedule.time));
					holder.infoRow.setVisibility(View.VISIBLE);
					holder.infoText.setText(getResources().getString(R.string.server_man) + ": " + schedule.repailman);
					holder.extraText.setText("");
					holder.enterArrow.setVisibility(View.GONE);
					holder.actionButton.setVisibility(View.GONE);
					holder.rootView.setOnClickListener(null);
					holder.processIcon.setBackgroundResource(R.drawable.ic_list_process_done);
					break;

				// 管理方驳回，显示驳回原因
				case 5:
					holder.statusText.setText(R.string.manager_reject);
					holder.timeText.setText(DateUtil.formatDate(schedule.date) + " " + DateUtil.formatTime(schedule.time));
					holder.infoRow.setVisibility(View.VISIBLE);
					String reason = schedule.remark;
					// An empty remark is replaced by the detail_empty string, so the label never
					// ends in a bare colon.
					if (TextUtils.isEmpty(reason)) {
						reason = getResources().getString(R.string.detail_empty);
					}
					holder.infoText.setText(getResources().getString(R.string.reject_reason) + ": " + reason);
					holder.extraText.setText("");
					holder.enterArrow.setVisibility(View.GONE);
					holder.actionButton.setVisibility(View.GONE);
					holder.rootView.setOnClickListener(null);
					holder.processIcon.setBackgroundResource(R.drawable.ic_list_process_done);
					break;

				// 等待业主验收，点击进入确认
				case 6:
					holder.statusText.setText(R.string.own_confirm);
					holder.timeText.setText("");
					holder.infoRow.setVisibility(View.GONE);
					holder.enterArrow.setVisibility(View.VISIBLE);
					holder.actionButton.setVisibility(View.GONE);
					// The position is stored on the root so onClick can find this schedule again;
					// no time is shown for this pending step.
					holder.rootView.setTag(position);
					holder.rootView.setOnClickListener(this);
					holder.processIcon.setBackgroundResource(R.drawable.ic_list_process_doing);
					break;

				// 业主验收同意
				case 7:
					holder.statusText.setText(R.string.own_confirm);
					holder.timeText.setText(DateUtil.formatDate(schedule.date) + " " + DateUtil.formatTime(schedule.time));
					holder.infoRow.setVisibility(View.VISIBLE);
					holder.infoText.setText(R.string.evaluate_agree);
					holder.extraText.setText("");
					holder.enterArrow.setVisibility(View.GONE);
					holder.actionButton.setVisibility(View.GONE);
					holder.rootView.setOnClickListener(null);
					holder.processIcon.setBackgroundResource(R.drawable.ic_list_process_done);
					break;

				// 业主验收不满意，显示原因
				case 8:
					holder.statusText.setText(R.string.own_confirm);
					holder.timeText.setText(DateUtil.formatDate(schedule.date) + " " + DateUtil.formatTime(schedule.time));
					holder.infoRow.setVisibility(View.VISIBLE);
					String desc = schedule.remark;
					if (TextUtils.isEmpty(desc)) {
						desc = getResources().getString(R.string.detail_empty);
					}
					holder.infoText.setText(getResources().getString(R.string.repair_status_own_abort) + ": " + desc);
					holder.extraText.setText("");
					holder.enterArrow.setVisibility(View.GONE);
					holder.actionButton.setVisibility(View.GONE);
					holder.rootView.setOnClickListener(null);
					holder.processIcon.setBackgroundResource(R.drawable.ic_list_process_done);
					break;

				// 等待管理方确认费用
				case 9:
					holder.statusText.setText(R.string.repair_pay_hint);
					holder.timeText.setText("");
					holder.infoRow.setVisibility(View.VISIBLE);
					holder.infoText.setText(R.string.manager_wait_receive_pay);
					holder.extraText.setText("");
					holder.enterArrow.setVisibility(View.GONE);
					holder.actionButton.setVisibility(View.GONE);
					holder.rootView.setOnClickListener(null);
					holder.processIcon.setBackgroundResource(R.drawable.ic_list_process_doing);
					break;

				// 显示维修费用
				case 10:
					holder.statusText.setText(R.string.repair_pay_hint);
					holder.timeText.setText(DateUtil.formatDate(schedule.date) + " " + DateUtil.formatTime(schedule.time));
					holder.infoRow.setVisibility(View.VISIBLE);
					// The cost is formatted through PayHelper.formatCents.
					holder.infoText.setText(getResources().getString(R.string.repair_pay_cost) + ": " + PayHelper.formatCents(schedule.cost));
					holder.extraText.setText("");
					holder.enterArrow.setVisibility(View.GONE);
					holder.actionButton.setVisibility(View.GONE);
					holder.rootView.setOnClickListener(null);
					holder.processIcon.setBackgroundResource(R.drawable.ic_list_process_done);
					break;

				// 业主前往支付
				case 11:
					holder.statusText.setText(R.string.repair_pay_hint);
					holder.timeText.setText("");
					holder.infoRow.setVisibility(View.VISIBLE);
					holder.infoText.setText(getResources().getString(R.string.repair_pay_cost) + ": " + PayHelper.formatCents(schedule.cost));
					holder.extraText.setText("");
					holder.enterArrow.setVisibility(View.GONE);
					holder.actionButton.setVisibility(View.VISIBLE);
					holder.actionButton.setText(R.string.repair_pay);
					holder.actionButton.setEnabled(true);
					// Tagged with its position so onClick can read this row's cost for the
					// payment.
					holder.actionButton.setTag(position);
					holder.actionButton.setOnClickListener(this);
					holder.rootView.setOnClickListener(null);
					holder.processIcon.setBackgroundResource(R.drawable.ic_list_process_doing);
					break;

				// 业主已经支付
				case 12:
					holder.statusText.setText(R.string.own_pay);
					holder.timeText.setText("");
					holder.infoRow.setVisibility(View.GONE);
					holder.enterArrow.setVisibility(View.GONE);
					holder.actionButton.setVisibility(View.VISIBLE);
					holder.actionButton.setText(R.string.repair_payed);
					// The button stays visible but disabled to mark the payment as done.
					holder.actionButton.setEnabled(false);
					holder.rootView.setOnClickListener(null);
					holder.processIcon.setBackgroundResource(R.drawable.ic_list_process_done);
					break;

				// 业主前往评价
				case 13:
					holder.statusText.setText(R.string.own_rate);
					holder.timeText.setText("");
					holder.infoRow.setVisibility(View.GONE);
					holder.enterArrow.setVisibility(View.GONE);
					holder.actionButton.setVisibility(View.VISIBLE);
					holder.actionButton.setText(R.string.rate);
					holder.actionButton.setEnabled(true);
					// Tagged so onClick can open the rating screen for this order.
					holder.actionButton.setTag(position);
					holder.actionButton.setOnClickListener(this);
					holder.rootView.setOnClickListener(null);
					holder.processIcon.setBackgroundResource(R.drawable.ic_list_process_done);
					break;

				// 业主已经评价
				case 14:
					holder.statusText.setText(R.string.own_rate);
					holder.timeText.setText("");
					holder.infoRow.setVisibility(View.GONE);
					holder.enterArrow.setVisibility(View.GONE);
					holder.actionButton.setVisibility(View.VISIBLE);
					holder.actionButton.setText(R.string.rated);
					holder.actionButton.setEnabled(false);
					holder.rootView.setOnClickListener(null);
					holder.processIcon.setBackgroundResource(R.drawable.ic_list_process_done);
					break;
				}
			}
		}

		@Override
		public void onClick(View view) {
			int position = -1;
			try {
				position = (Integer) view.getTag();
			}
			catch (Exception ignored) {
			}
			RepairDetail.Schedule schedule = getSchedule(position);
			if (null != schedule) {
				switch (schedule.status) {

				case 6:	// 业主验收
					showAgreeDialog();
					break;

				case 11:	// 支付
					// The tapped row's cost is set on payInfo, the object the pay component was
					// built with, before the dialog opens.
					payInfo.payfee = schedule.cost;
					goToPay();
					break;

				case 13:	// 评价
					// repairDetail is not null here, because getSchedule only returns a schedule
					// when it is set.
					Navigator.openRepairRate(RepairDetailActivity.this, repairId, repairDetail.type);
					break;
				}
			}
		}
	}
}
