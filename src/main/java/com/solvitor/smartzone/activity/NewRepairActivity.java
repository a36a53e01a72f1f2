/*
 * Screen for filing a new repair request: it loads the repair types from the server into a
 * single-choice list, lets the user describe the problem and its location, attach up to three
 * uploaded images and change the contact name and phone, then submits it all in one request once
 * the user confirms. The type list flows from loadRepairTypes into repairTypes, which the inner
 * adapter reads directly, and a tap on a row writes the chosen label into typeText. Picked images
 * reach uploadImage through the picker callback, and it fills pictures one slot at a time.
 * checkInput copies the text fields into detail, position and type, and postNewRepair sends those
 * together with the contact and pictures. Each RxJava call does its network work on the io
 * scheduler and handles results on the main thread; its Subscription is cancelled before a new
 * call starts and again in onDestroy.
 */
package com.solvitor.smartzone.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.ZoneApp;
import com.solvitor.smartzone.data.AccountPrefs;
import com.solvitor.smartzone.data.DataManager;
import com.solvitor.smartzone.data.RepairDetail;
import com.solvitor.smartzone.data.RepairType;
import com.solvitor.smartzone.data.UserInfo;
import com.solvitor.smartzone.network.ImageUploader;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RequestBuilder;
import com.solvitor.smartzone.network.ResponseParser;
import com.solvitor.smartzone.ui.ConfirmDialog;
import com.solvitor.smartzone.ui.ContactsInputDialog;
import com.solvitor.smartzone.ui.WaitDialog;
import com.solvitor.smartzone.util.CommonUtils;
import com.solvitor.smartzone.util.DebugLog;
import com.solvitor.smartzone.util.NetworkErrors;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 添加报修记录
 */
public class NewRepairActivity extends BaseActivity
        implements DialogInterface.OnClickListener, View.OnClickListener, ImagePickComponent.PickCallback {

    private static final String LOG_TAG = "sz.ui";

    /**
     * Built with this activity as its PickCallback, so a finished pick comes back through
     * onImageReady or onPickCancelled.
     */
    private ImagePickComponent imagePicker;
    private View navBack;
    private EditText detailEdit;
    private EditText positionEdit;
    private View positionFlag;
    private ImageView image1;
    private ImageView image2;
    private ImageView image3;
    private TextView typeText;
    private View typeFlag;
    private View contactsLine;
    private TextView contactsText;
    private View contactsFlag;
    private RecyclerView repairList;
    private RepairTypeAdapter adapter;
    private View addButton;
    private PositionWatcher positionWatcher;

    private WaitDialog loadingDialog;
    private ConfirmDialog confirmDialog;
    private ContactsInputDialog contactDialog;

    private String userName;
    private String userPhone;
    private String submitErrorMsg;
    private String getRepairTypeErrorMsg;

    /**
     * One-based index of the next image slot to fill: it starts at 1 and goes up after each
     * successful upload, so after three uploads it is 4 and no slot matches.
     */
    private int picIndex;
    /**
     * detail, position and type are copied from the views by checkInput and read later by
     * postNewRepair; they are not kept in sync with the views in between.
     */
    private String detail;
    private String position;
    /**
     * Holds the server URLs of the uploaded images; pic1 to pic3 are set in order by
     * handleUploadedPic and sent as they are, empty slots included.
     */
    private RepairDetail.Pictures pictures;
    private String type;

    private Subscription postSubscription;
    private Subscription loadSubscription;
    private Subscription uploadSubscription;

    /**
     * Shared with RepairTypeAdapter, which reads it for its count and rows; it stays null until
     * the type list loads.
     */
    private ArrayList<RepairType> repairTypes = null;

    @Override
    protected String getPageName() {
        return NewRepairActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_repair);

        // initData must run first, because initViews reads userName and userPhone to fill the
        // contact line.
        initData();
        initViews();
    }

    private void initData() {
        picIndex = 1;
        detail = null;
        position = null;
        pictures = new RepairDetail.Pictures();

        Resources res = getResources();
        submitErrorMsg = res.getString(R.string.new_repair_error);
        getRepairTypeErrorMsg = res.getString(R.string.get_repair_type_error);

        // The account's own name and phone are the default contact until the user changes them in
        // the contact dialog.
        UserInfo userInfo = DataManager.getInstance().getUserInfo();
        userName = userInfo.name;
        userPhone = userInfo.phone;
    }

    private void initViews() {
        navBack = findViewById(R.id.nav_bar_back);
        detailEdit = (EditText) findViewById(R.id.et_detail);
        positionEdit = (EditText) findViewById(R.id.et_position);
        positionFlag = findViewById(R.id.iv_position_flag);
        image1 = (ImageView) findViewById(R.id.iv_image_1);
        image2 = (ImageView) findViewById(R.id.iv_image_2);
        image3 = (ImageView) findViewById(R.id.iv_image_3);
        typeText = (TextView) findViewById(R.id.tv_type);
        typeFlag = findViewById(R.id.iv_type_flag);
        contactsLine = findViewById(R.id.contacts_line);
        contactsText = (TextView) findViewById(R.id.tv_contacts);
        contactsFlag = findViewById(R.id.iv_contacts_flag);
        repairList = (RecyclerView) findViewById(R.id.list);
        addButton = findViewById(R.id.btn_add);

        adapter = new RepairTypeAdapter();
        // Item ids are the row positions (see getItemId), so an id is stable only while the list
        // keeps the same order.
        adapter.setHasStableIds(true);

        repairList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        repairList.setAdapter(adapter);

        loadingDialog = new WaitDialog(this);

        contactDialog = new ContactsInputDialog(this, this);

        confirmDialog = new ConfirmDialog(this, this);
        confirmDialog.setTitle(R.string.confirm_post_repair);
        confirmDialog.setMessageRes(R.string.confirm_post_repair_hint);
        confirmDialog.setButtonTextRes(R.string.dlg_confirm, R.string.dlg_cancel);

        imagePicker = new ImagePickComponent(this, this);

        navBack.setOnClickListener(this);
        addButton.setOnClickListener(this);
        contactsLine.setOnClickListener(this);
        // Only the first slot listens at first; handleUploadedPic arms the next slot once the
        // previous one holds an uploaded image.
        image1.setOnClickListener(this);

        positionWatcher = new PositionWatcher(positionFlag);
        positionEdit.addTextChangedListener(positionWatcher);

        String contacts = userName;
        // A null name is shown as empty, but String.format writes a null phone as the text null; a
        // null name with phone 555 gives " (555)".
        if (null == contacts) {
            contacts = "";
        }
        contactsText.setText(String.format("%s (%s)", contacts, userPhone));
        if (!TextUtils.isEmpty(userPhone)) {
            contactsFlag.setVisibility(View.VISIBLE);
        } else {
            contactsFlag.setVisibility(View.GONE);
        }

        // Fetches the type list after a 200 ms timer; the image slots and the submit button are
        // enabled or disabled by its result.
        loadRepairTypes(200L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling all three subscriptions stops any late callback from touching this activity's
        // views or dialogs after it is destroyed.
        CommonUtils.unsubscribeSafely(postSubscription);
        CommonUtils.unsubscribeSafely(loadSubscription);
        CommonUtils.unsubscribeSafely(uploadSubscription);

        loadingDialog.dismiss();
        confirmDialog.dismiss();
        contactDialog.dismiss();

        positionEdit.removeTextChangedListener(positionWatcher);

        // Emptying the shared list and notifying the adapter leaves the RecyclerView with zero
        // rows.
        if (null != repairTypes) {
            repairTypes.clear();

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request results are passed to the picker, which reports back through the PickCallback
        // methods below.
        imagePicker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view.equals(navBack)) {
            finish();

        } else if (view.equals(addButton)) {
            // The confirm dialog opens only if detail, position and phone are all filled;
            // otherwise checkInput has already shown a toast.
            if (checkInput()) {
                confirmDialog.show();
            }

        } else if (view.equals(image1) || view.equals(image2) || view.equals(image3)) {
            imagePicker.pickImage();

        } else if (view.equals(contactsLine)) {
            contactDialog.show();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialog.equals(confirmDialog)) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                // The submission starts only on the positive button of the confirm dialog; any
                // other button does nothing here.
                postNewRepair();
            }

        } else if (dialog.equals(contactDialog)) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                // The contact dialog is dismissed only when saveContact accepts the input, so an
                // empty name or phone keeps it open with a toast.
                if (saveContact()) {
                    dialog.dismiss();
                }
            }
        }
    }

    @Override
    public void onImageReady(Bitmap bitmap, String file) {
        // The picked image goes straight to upload; the bitmap is kept only to show it in its slot
        // once the upload returns a URL.
        uploadImage(bitmap, file);
    }

    @Override
    public void onPickCancelled() {
    }

    /**
     * Checks the name first, then the phone, and shows a toast for the first one missing. On
     * success it replaces userName and userPhone, which postNewRepair sends, and redraws the
     * contact line as "name (phone)". It returns whether the input was accepted.
     */
    private boolean saveContact() {
        boolean isSaved = false;

        String name = contactDialog.getName();
        String phone = contactDialog.getPhone();

        if (TextUtils.isEmpty(name)) {
            Toast.makeText(NewRepairActivity.this, R.string.need_input_name, Toast.LENGTH_SHORT).show();

        } else if (TextUtils.isEmpty(phone)) {
            Toast.makeText(NewRepairActivity.this, R.string.need_input_phone, Toast.LENGTH_SHORT).show();

        } else {
            isSaved = true;

            userName = name;
            userPhone = phone;

            String contacts = userName;
            if (null == contacts) {
                contacts = "";
            }
            contactsText.setText(String.format("%s (%s)", contacts, userPhone));
            if (!TextUtils.isEmpty(userPhone)) {
                contactsFlag.setVisibility(View.VISIBLE);
            } else {
                contactsFlag.setVisibility(View.GONE);
            }
        }

        return isSaved;
    }

    /**
     * Reads the three text views into fields, treating any exception as null, which
     * TextUtils.isEmpty counts as empty. It then checks detail, position and the contact phone in
     * that order and shows a toast for the first one missing. The type is read but not checked
     * here.
     */
    private boolean checkInput() {
        boolean isPassed = false;

        try {
            detail = detailEdit.getText().toString();
        } catch (Exception e) {
            detail = null;
        }

        try {
            position = positionEdit.getText().toString();
        } catch (Exception e) {
            position = null;
        }

        try {
            type = typeText.getText().toString();
        } catch (Exception e) {
            type = null;
        }

        // Example: with detail "leak", an empty position and phone 123, the second branch shows
        // need_input_position and the method returns false.
        if (TextUtils.isEmpty(detail)) {
            Toast.makeText(NewRepairActivity.this, R.string.need_input_detail, Toast.LENGTH_SHORT).show();

        } else if (TextUtils.isEmpty(position)) {
            Toast.makeText(this, R.string.need_input_position, Toast.LENGTH_SHORT).show();

        } else if (TextUtils.isEmpty(userPhone)) {
            Toast.makeText(NewRepairActivity.this, R.string.need_input_phone, Toast.LENGTH_SHORT).show();

        } else {
            isPassed = true;
        }

        return isPassed;
    }

    /**
     * 获取报修种类列表
     *
     * @param delay
     */
    private void loadRepairTypes(long delay) {
        // Cancelling the earlier load first means a repeated call leaves only one request live.
        CommonUtils.unsubscribeSafely(loadSubscription);

        // The timer runs on RxJava's default computation scheduler, so observeOn moves to the main
        // thread before the wait dialog is shown.
        loadSubscription = Observable.timer(delay, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .concatMap(new Func1<Long, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(Long tick) {
                        loadingDialog.show();

                        return Observable.just(0);
                    }
                })
                .observeOn(Schedulers.io())
                .concatMap(new Func1<Integer, Observable<RemoteApi.Response>>() {
                    @Override
                    public Observable<RemoteApi.Response> call(Integer code) {
                        String uid = AccountPrefs.getAccount();
                        String token = AccountPrefs.getToken();
                        String houseId = DataManager.getInstance().getCurrentHouseId();
                        RemoteApi.Params params = RequestBuilder.buildRepairTypeListParams(token, uid, houseId);

                        // The request's params need the stored token, the account id and the
                        // current house id.
                        return ZoneApp.getInstance().getRemoteApi().postRequest(params);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RemoteApi.Response>() {
                    public void onNext(RemoteApi.Response resp) {
                        handleRepairTypes(resp);
                    }

                    public void onCompleted() {
                        loadingDialog.dismiss();
                    }

                    // On a failed request, the toast text fills the format string with a message
                    // chosen from the classified error. The buttons are then disabled through
                    // onRepairTypesLoaded(false).
                    public void onError(Throwable e) {
                        DebugLog.debug(LOG_TAG, "postGetRepairType: error: ", e);
                        String msg = NetworkErrors.getErrorMessage(NetworkErrors.classifyError(e));
                        Toast.makeText(NewRepairActivity.this,
                                String.format(getRepairTypeErrorMsg, msg),
                                Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                        onRepairTypesLoaded(false);
                    }

                    public void handleRepairTypes(RemoteApi.Response resp) {
                        // A response without a head changes nothing: the list stays as it was and
                        // the buttons keep their state.
                        if (null != resp.head()) {
                            if (resp.head().isRetOK()) {
                                repairTypes = ResponseParser.parseRepairTypes(resp);
                                onRepairTypesLoaded(true);

                            } else {
                                // The server refused the request, so its description is shown
                                // inside the type-list error format and the buttons are disabled.
                                Toast.makeText(NewRepairActivity.this,
                                        String.format(getRepairTypeErrorMsg, resp.head().desc),
                                        Toast.LENGTH_SHORT).show();
                                onRepairTypesLoaded(false);
                            }
                        }
                    }
                });
    }

    /**
     * 获取报修类型种类列表后的处理过程
     *
     * @param success
     */
    private void onRepairTypesLoaded(boolean success) {
        // On success the image slots and submit button are enabled and the first type is
        // preselected, both in typeText and in the list. An empty or null list enables the buttons
        // but leaves typeText and the list unchanged.
        if (success) {
            image1.setEnabled(true);
            image2.setEnabled(true);
            image3.setEnabled(true);
            addButton.setEnabled(true);

            if (null != repairTypes && !repairTypes.isEmpty()) {
                typeText.setText(repairTypes.get(0).type);
                typeFlag.setVisibility(View.VISIBLE);
                repairTypes.get(0).mIsSelected = true;

                adapter.notifyDataSetChanged();
            }

        } else {
            image1.setEnabled(false);
            image2.setEnabled(false);
            image3.setEnabled(false);
            addButton.setEnabled(false);
        }
    }

    /**
     * 上传已选择的图片
     *
     * @param bitmap
     * @param file
     */
    private void uploadImage(final Bitmap bitmap, String file) {
        // Cancelling the previous upload means that picking again during an upload drops the
        // earlier result, so picIndex moves on only for the newest image.
        CommonUtils.unsubscribeSafely(uploadSubscription);

        // The upload emits the stored image's URL; an empty URL is treated as a failure in
        // handleUploadedPic.
        Observable<String> uploader = ImageUploader.uploadImageAsync(file, "normal");

        uploadSubscription = uploader
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    public void onStart() {
                        loadingDialog.show();
                    }

                    public void onNext(String url) {
                        handleUploadedPic(url);
                    }

                    public void onCompleted() {
                        loadingDialog.dismiss();
                    }

                    public void onError(Throwable e) {
                        DebugLog.debug(LOG_TAG, "postUploadImage: error: ", e);
                        Toast.makeText(NewRepairActivity.this, R.string.upload_image_error, Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                    }

                    // Fills the slot that picIndex names, shows the bitmap there and removes its
                    // listener so it can't be picked again. It then turns the next slot into a
                    // clickable add button. Example: with picIndex 1, pic1 gets the URL, image2
                    // shows the add icon and picIndex becomes 2. An empty URL shows an error and
                    // leaves picIndex unchanged.
                    public void handleUploadedPic(String pic) {
                        if (!TextUtils.isEmpty(pic)) {
                            if (1 == picIndex) {
                                pictures.pic1 = pic;
                                image1.setImageBitmap(bitmap);
                                image1.setOnClickListener(null);

                                image2.setImageResource(R.drawable.ic_add_image);
                                image2.setOnClickListener(NewRepairActivity.this);

                            } else if (2 == picIndex) {
                                pictures.pic2 = pic;
                                image2.setImageBitmap(bitmap);
                                image2.setOnClickListener(null);

                                image3.setImageResource(R.drawable.ic_add_image);
                                image3.setOnClickListener(NewRepairActivity.this);

                            } else if (3 == picIndex) {
                                // The third slot is the last one, so no further slot is armed;
                                // picIndex becomes 4 and later uploads would fill nothing.
                                pictures.pic3 = pic;
                                image3.setImageBitmap(bitmap);
                                image3.setOnClickListener(null);
                            }

                            picIndex++;

                        } else {
                            Toast.makeText(NewRepairActivity.this, R.string.upload_image_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * 将新增的报修信息提交到服务器
     */
    private void postNewRepair() {
        // Sends the copies made by checkInput, the current contact and the uploaded picture URLs
        // in one request.
        CommonUtils.unsubscribeSafely(postSubscription);

        String uid = AccountPrefs.getAccount();
        String token = AccountPrefs.getToken();
        String houseId = DataManager.getInstance().getCurrentHouseId();
        RemoteApi.Params params = RequestBuilder.buildRepairSubmitParams(
                token, uid, houseId, userName, userPhone, position, detail, type, pictures);

        postSubscription = ZoneApp.getInstance().getRemoteApi().postRequest(params)
                .retry(2L)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RemoteApi.Response>() {
                    public void onStart() {
                        loadingDialog.show();
                    }

                    public void onNext(RemoteApi.Response resp) {
                        handleSubmitResult(resp);
                    }

                    public void onCompleted() {
                        loadingDialog.dismiss();
                    }

                    public void onError(Throwable e) {
                        DebugLog.debug(LOG_TAG, "postNewRepair: error: ", e);
                        String msg = NetworkErrors.getErrorMessage(NetworkErrors.classifyError(e));
                        Toast.makeText(NewRepairActivity.this, String.format(submitErrorMsg, msg), Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                    }

                    public void handleSubmitResult(RemoteApi.Response resp) {
                        if (null != resp.head()) {
                            // Success returns RESULT_OK to the caller and closes the screen. A
                            // refusal shows the server's description and keeps the form, so the
                            // user can submit again.
                            if (resp.head().isRetOK()) {
                                Toast.makeText(NewRepairActivity.this, R.string.add_repair_success, Toast.LENGTH_SHORT).show();

                                setResult(RESULT_OK);
                                finish();
                            } else {
                                Toast.makeText(NewRepairActivity.this, String.format(submitErrorMsg, resp.head().desc), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    /**
     * Shows the position's marker view only while the position field has text; INVISIBLE keeps its
     * space in the layout when the field is empty.
     */
    private class PositionWatcher implements TextWatcher {
        private View flagView;

        public PositionWatcher(View view) {
            flagView = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (TextUtils.isEmpty(editable)) {
                flagView.setVisibility(View.INVISIBLE);

            } else {
                flagView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Single-choice list over the activity's repairTypes. Each row's position is stored as the row
     * view's tag, and a tap selects that row and copies its label into typeText, which checkInput
     * later reads as the type to submit.
     */
    private class RepairTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
        private LayoutInflater inflater;

        public RepairTypeAdapter() {
            inflater = LayoutInflater.from(NewRepairActivity.this);
        }

        @Override
        public int getItemCount() {
            // Counts zero rows until the type list has loaded.
            return (null == repairTypes ? 0 : repairTypes.size());
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRepairType((RepairTypeViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createRepairTypeViewHolder(parent, viewType);
        }

        public void bindRepairType(RepairTypeViewHolder holder, int position) {
            RepairType rt = getRepairType(position);
            if (null != rt) {
                holder.selectIcon.setSelected(rt.mIsSelected);
                holder.typeLabel.setText(rt.type);
                holder.rootView.setTag(position);
                // A single adapter-wide listener serves every row; the tag set above tells it
                // which row was tapped.
                holder.rootView.setOnClickListener(this);
            }
        }

        public RepairTypeViewHolder createRepairTypeViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.list_item_repair_type, parent, false);
            return new RepairTypeViewHolder(view);
        }

        public RepairType getRepairType(int position) {
            // Out-of-range or missing positions return null, so callers skip binding or selecting
            // instead of throwing.
            if (null != repairTypes && position >= 0 && position < repairTypes.size()) {
                return repairTypes.get(position);
            }

            return null;
        }

        /**
         * OnClickListener implement
         */
        @Override
        public void onClick(View view) {
            // A missing or non-Integer tag leaves pos at -1, so getRepairType returns null and the
            // tap is ignored.
            int pos = -1;
            try {
                pos = (Integer) view.getTag();
            } catch (Exception e) {
            }

            RepairType rt = getRepairType(pos);
            if (null != rt) {
                // Clearing every flag before setting the tapped one keeps exactly one type
                // selected; notifyDataSetChanged then rebinds all rows to update their icons.
                for (RepairType repairType : repairTypes) {
                    repairType.mIsSelected = false;
                }

                rt.mIsSelected = true;

                typeText.setText(rt.type);

                notifyDataSetChanged();
            }
        }

        /**
         * Caches the row's views so rebinding doesn't look them up again; rootView is the tap
         * target carrying the position tag.
         */
        public class RepairTypeViewHolder extends RecyclerView.ViewHolder {
            View rootView;
            View selectIcon;
            TextView typeLabel;

            public RepairTypeViewHolder(View itemView) {
                super(itemView);

                rootView = itemView;
                selectIcon = itemView.findViewById(R.id.iv_select);
                typeLabel = (TextView) itemView.findViewById(R.id.tv_type);
            }
        }
    }
}
