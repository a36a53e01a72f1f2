/*
 * Builds the intents that open the app's screens and the system image, camera and browser
 * handlers, and starts them through the CommonUtils start helpers. Screens that report back are
 * started for a result with a request code declared here, and the extra keys declared here are
 * what each opener puts on its intent. Several openers share one request code, so a caller's
 * result handler cannot tell them apart by code alone. Viewing a file or URL first tries
 * resolveInternalActivity to pin a system app, falling back to the plain implicit intent.
 */
package com.solvitor.smartzone.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.solvitor.smartzone.activity.ComplainDetailActivity;
import com.solvitor.smartzone.activity.ForgetPasswdActivity;
import com.solvitor.smartzone.activity.ImageViewActivity;
import com.solvitor.smartzone.activity.InviteDetailActivity;
import com.solvitor.smartzone.activity.InviteProcessActivity;
import com.solvitor.smartzone.activity.LoginActivity;
import com.solvitor.smartzone.activity.NewPublishActivity;
import com.solvitor.smartzone.activity.NewRepairActivity;
import com.solvitor.smartzone.activity.NewUserActivity;
import com.solvitor.smartzone.activity.PayDetailActivity;
import com.solvitor.smartzone.activity.PublishDetailActivity;
import com.solvitor.smartzone.activity.RepairDetailActivity;
import com.solvitor.smartzone.activity.RepairRateActivity;
import com.solvitor.smartzone.activity.SelectPublishTypeActivity;
import com.solvitor.smartzone.activity.VisitorDetailActivity;
import com.solvitor.smartzone.activity.WebViewActivity;
import com.solvitor.smartzone.data.Invite;
import com.solvitor.smartzone.data.PayInfo;
import com.solvitor.smartzone.data.PayRecord;
import com.solvitor.smartzone.data.Visitor;

import java.io.File;
import java.util.List;

public class Navigator {

    /**
     * Request codes for media picking, capture and publish type selection; the screen request
     * codes are declared further down.
     */
    public static final int REQUEST_PICK_IMAGE = 500;
    public static final int REQUEST_CAPTURE_IMAGE = 501;
    public static final int REQUEST_SELECT_PUBLISH_TYPE = 502;

    /**
     * Sent to NewUserActivity to select adding an account (MODE_ADD) or editing one; only the edit
     * openers also send EXTRA_ACCOUNT.
     */
    public static final String EXTRA_EDIT_SESSION_MODE = "edit_session_mode";
    public static final int MODE_ADD = 0;
    public static final int MODE_EDIT_NEW_TASK = 1;
    public static final int MODE_EDIT = 2;
    public static final String EXTRA_ACCOUNT = "account";

    public static void openAddUser(Activity context) {
        Intent intent = new Intent(context, NewUserActivity.class);
        intent.putExtra(EXTRA_EDIT_SESSION_MODE, MODE_ADD);
        CommonUtils.startActivitySafely(context, intent);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context, such as an application
     * or service context.
     */
    public static void openEditUserNewTask(Context context, String account) {
        Intent intent = new Intent(context, NewUserActivity.class);
        intent.putExtra(EXTRA_EDIT_SESSION_MODE, MODE_EDIT_NEW_TASK);
        intent.putExtra(EXTRA_ACCOUNT, account);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        CommonUtils.startActivitySafely(context, intent);
    }

    /**
     * Same edit mode without the new task flag, so the context should be an Activity; from other
     * contexts use openEditUserNewTask.
     */
    public static void openEditUser(Context context, String account) {
        Intent intent = new Intent(context, NewUserActivity.class);
        intent.putExtra(EXTRA_EDIT_SESSION_MODE, MODE_EDIT);
        intent.putExtra(EXTRA_ACCOUNT, account);
        CommonUtils.startActivitySafely(context, intent);
    }

    /**
     * Login and forget password use the same EXTRA_ACCOUNT key as the user editor, so one account
     * string can be handed between these screens.
     */
    public static void openLogin(Context context, String account) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(EXTRA_ACCOUNT, account);
        CommonUtils.startActivitySafely(context, intent);
    }

    public static void openForgetPassword(Context context, String account) {
        Intent intent = new Intent(context, ForgetPasswdActivity.class);
        intent.putExtra(EXTRA_ACCOUNT, account);
        CommonUtils.startActivitySafely(context, intent);
    }

    public static final String EXTRA_VISITOR = "visitor";
    public static final String EXTRA_INVITE = "invite";

    /**
     * Visitor detail and both invite screens all report under REQUEST_VISIT_DETAIL.
     */
    public static void openVisitorDetail(Activity context, Visitor visitor) {
        Intent intent = new Intent(context, VisitorDetailActivity.class);
        intent.putExtra(EXTRA_VISITOR, visitor);
        CommonUtils.startActivityForResultSafely(context, intent, REQUEST_VISIT_DETAIL);
    }

    public static void openInviteDetail(Activity context, Invite invite) {
        Intent intent = new Intent(context, InviteDetailActivity.class);
        intent.putExtra(EXTRA_INVITE, invite);
        CommonUtils.startActivityForResultSafely(context, intent, REQUEST_VISIT_DETAIL);
    }

    public static void openInviteProcess(Activity context, Invite invite) {
        Intent intent = new Intent(context, InviteProcessActivity.class);
        intent.putExtra(EXTRA_INVITE, invite);
        CommonUtils.startActivityForResultSafely(context, intent, REQUEST_VISIT_DETAIL);
    }

    /**
     * Asks any app handling ACTION_PICK for an image; returns what the start helper returns, and
     * the picked image comes back under REQUEST_PICK_IMAGE.
     */
    public static boolean pickImage(Activity context) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        return CommonUtils.startActivityForResultSafely(context, intent, REQUEST_PICK_IMAGE);
    }

    /**
     * Same pick request, started through the fragment helper instead of an activity.
     */
    public static boolean pickImageFromFragment(Fragment context) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        return CommonUtils.startFragmentForResultSafely(context, intent, REQUEST_PICK_IMAGE);
    }

    /**
     * Returns false without starting anything when the output folder cannot be created.
     */
    public static boolean captureImage(Activity context, String file) {
        Intent intent = buildCaptureIntent(file);
        if (intent == null) {
            return false;
        }
        return CommonUtils.startActivityForResultSafely(context, intent, REQUEST_CAPTURE_IMAGE);
    }

    /**
     * Fragment variant of captureImage with the same null check.
     */
    public static boolean captureImageFromFragment(Fragment context, String file) {
        Intent intent = buildCaptureIntent(file);
        if (intent == null) {
            return false;
        }
        return CommonUtils.startFragmentForResultSafely(context, intent, REQUEST_CAPTURE_IMAGE);
    }

    private static Intent buildCaptureIntent(String file) {
        File outputFile = new File(file);
        File parentFile = outputFile.getParentFile();
        if (!parentFile.exists()) {
            if (!parentFile.mkdirs()) {
                return null;
            }
        }

        Uri fileUri = Uri.fromFile(outputFile);
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        return captureIntent;
    }

    /**
     * Request codes for the screens opened below; REQUEST_REPAIR_DETAIL is shared by repair detail
     * and new repair, and REQUEST_NEW_PUBLISH by publish detail and new publish.
     */
    public static final int REQUEST_VISIT_DETAIL = 100;
    public static final int REQUEST_NEW_INVITE = 101;
    public static final int REQUEST_PAY_DETAIL = 102;
    public static final int REQUEST_COMPLAIN_DETAIL = 103;
    public static final int REQUEST_REPAIR_DETAIL = 104;
    public static final int REQUEST_REPAIR_RATE = 105;
    public static final int REQUEST_NEW_PUBLISH = 106;

    public static final int REQUEST_VISITOR_DETAIL = 200;

    public static final String EXTRA_PAY_INFO = "pay_info";
    public static final String EXTRA_PAY_RECORD = "pay_record";
    /**
     * Each extra is added only when not null, so the detail screen can tell which of info and
     * record it got by key presence.
     */
    public static void openPayDetail(Activity context, PayInfo info, PayRecord record) {
        Intent intent = new Intent(context, PayDetailActivity.class);
        if (info != null) {
            intent.putExtra(EXTRA_PAY_INFO, info);
        }
        if (record != null) {
            intent.putExtra(EXTRA_PAY_RECORD, record);
        }
        CommonUtils.startActivityForResultSafely(context, intent, REQUEST_PAY_DETAIL);
    }

    public static final String EXTRA_COMPLAIN_ID = "complain_id";
    public static void openComplainDetail(Activity context, String id) {
        Intent intent = new Intent(context, ComplainDetailActivity.class);
        intent.putExtra(EXTRA_COMPLAIN_ID, id);
        CommonUtils.startActivityForResultSafely(context, intent, REQUEST_COMPLAIN_DETAIL);
    }

    public static final String EXTRA_REPAIR_ID = "repair_id";
    public static final String EXTRA_REPAIR_TYPE = "repair_type";
    public static final String EXTRA_LAST_STATUS = "last_status";
    public static void openRepairDetail(Activity context, String id, int lastStatus) {
        Intent intent = new Intent(context, RepairDetailActivity.class);
        intent.putExtra(EXTRA_REPAIR_ID, id);
        intent.putExtra(EXTRA_LAST_STATUS, lastStatus);
        CommonUtils.startActivityForResultSafely(context, intent, REQUEST_REPAIR_DETAIL);
    }

    public static void openRepairRate(Activity context, String id, String type) {
        Intent intent = new Intent(context, RepairRateActivity.class);
        intent.putExtra(EXTRA_REPAIR_ID, id);
        intent.putExtra(EXTRA_REPAIR_TYPE, type);
        CommonUtils.startActivityForResultSafely(context, intent, REQUEST_REPAIR_RATE);
    }

    public static void openNewRepair(Activity context) {
        Intent intent = new Intent(context, NewRepairActivity.class);
        CommonUtils.startActivityForResultSafely(context, intent, REQUEST_REPAIR_DETAIL);
    }

    public static void openImageFile(Context context, String filepath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("file://" + filepath);
        intent.setDataAndType(uri, "image/*");
        Intent internalIntent = resolveInternalActivity(context, intent);
        if (internalIntent != null) {
            CommonUtils.startActivitySafely(context, internalIntent);
        } else {
            CommonUtils.startActivitySafely(context, intent);
        }
    }

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_URL = "url";
    /**
     * Passes url and title under the same EXTRA_URL and EXTRA_TITLE keys that openWebView uses.
     */
    public static void openImageView(Context context, String url, String title) {
        Intent intent = new Intent(context, ImageViewActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        CommonUtils.startActivitySafely(context, intent);
    }

    /**
     * Uri.parse does no validation, so any string is sent; a matching system app is preferred,
     * otherwise the implicit intent is started as it is.
     */
    public static void openUrlExternal(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        Intent internalIntent = resolveInternalActivity(context, intent);
        if (internalIntent != null) {
            CommonUtils.startActivitySafely(context, internalIntent);
        } else {
            CommonUtils.startActivitySafely(context, intent);
        }
    }

    public static void openWebView(Context context, String url, String title) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        CommonUtils.startActivitySafely(context, intent);
    }

    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_DATE = "date";

    public static final String EXTRA_DISPLAY_ID = "display_id";
    public static void openPublishDetail(Activity context, String id, String date) {
        Intent intent = new Intent(context, PublishDetailActivity.class);
        intent.putExtra(EXTRA_DISPLAY_ID, id);
        intent.putExtra(EXTRA_DATE, date);
        CommonUtils.startActivityForResultSafely(context, intent, REQUEST_NEW_PUBLISH);
    }

    public static void openNewPublish(Activity context) {
        Intent intent = new Intent(context, NewPublishActivity.class);
        CommonUtils.startActivityForResultSafely(context, intent, REQUEST_NEW_PUBLISH);
    }

    /**
     * The result comes back under REQUEST_SELECT_PUBLISH_TYPE, apart from the code shared by the
     * publish screens.
     */
    public static void openSelectPublishType(Activity context) {
        Intent intent = new Intent(context, SelectPublishTypeActivity.class);
        CommonUtils.startActivityForResultSafely(context, intent, REQUEST_SELECT_PUBLISH_TYPE);
    }

    /**
     * Looks for a system activity that handles the intent, so it is preferred over third party ones.
     * @param context context used to query the package manager
     * @param intent intent to resolve
     * @return a copy of the intent aimed at the system activity, or null if none was found
     */
    private static Intent resolveInternalActivity(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the set an
        // implicit startActivity would consider.
        List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (infos != null) {
            for (ResolveInfo info : infos) {
                // The first system app in the returned order wins; package and class names are
                // checked because setClassName needs both.
                if (ViewHelper.isSystemApp(info) && info.activityInfo != null
                        && info.activityInfo.packageName != null && info.activityInfo.name != null) {
                    // Copies the original so its action, data, type and extras carry over and the
                    // caller's intent stays unchanged.
                    Intent newIntent = new Intent(intent);
                    newIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    return newIntent;
                }
            }
        }
        return null;
    }
}
