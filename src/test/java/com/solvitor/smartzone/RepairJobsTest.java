/*
 * Runs the repair, complaint and post screens, chaining them by hand. Each test captures the
 * intent a screen starts and starts the next screen with it. For steps that return a result, it
 * feeds the child's result code back with receiveResult. Gallery is registered as a content
 * provider so that a picked photo uri resolves to a file path. list() measures and lays out the
 * RecyclerView at 480 by 2000, so rows are bound without a window. row(), cell() and waitCell()
 * read a bound row, or null while there is none. dlg(), clickDialog(), choose() and typeIn() all
 * act on the latest dialog, so each must follow the click that showed it.
 */
package com.solvitor.smartzone;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.solvitor.smartzone.activity.*;
import com.solvitor.smartzone.data.DataManager;
import com.solvitor.smartzone.image.ImageLoaderWrapper;
import com.solvitor.smartzone.ui.WaitDialog;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import zoneserver.ZoneServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The repair, complaint and post jobs, run through their screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RepairJobsTest extends AppTest {

    /** The gallery a pick goes to: answers the file of the picked uri as its DATA column. */
    public static class Gallery extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * The row holds a single value, so the projection passed in must have exactly one column,
         * which receives the uri's path.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[]{u.getPath()});
            return c;
        }
        /**
         * The pick never inserts, deletes, updates or asks for a type, so these answer null or 0.
         */
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        logIn();
    }

    private static String s(int id) {
        // Reads a string resource from the Robolectric application.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The intent of the next screen the activity started. */
    private static Intent next(Activity a) {
        // Waits until the activity has started something, then takes that intent off the queue, so
        // the next call sees the intent started after it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private static RecyclerView list(Activity a) {
        RecyclerView list = a.findViewById(R.id.list);
        // Measuring and laying out by hand gives the list a size, so it binds the rows that fit.
        // Each call repeats it, so rows loaded since the last call get bound too.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** Row pos of the activity's list, or null while there is none. */
    private static View row(Activity a, int pos) {
        // Null while no item exists at pos or its row falls outside the 2000-pixel height.
        RecyclerView.ViewHolder vh = list(a).findViewHolderForAdapterPosition(pos);
        return vh == null ? null : vh.itemView;
    }

    private static String cell(Activity a, int pos, int id) {
        View row = row(a, pos);
        // A missing row gives null instead of throwing, so a waitCell condition is simply false
        // until the row exists.
        return row == null ? null : text(row, id);
    }

    private static void waitCell(Activity a, int pos, int id, String expected) {
        // expected.equals is called on the expected text, so a null cell compares as false.
        waitFor(() -> expected.equals(cell(a, pos, id)));
    }

    private static void tapRow(Activity a, int pos, int id) {
        // Unlike cell, this uses the row directly, so it must follow a wait for that row.
        row(a, pos).findViewById(id).performClick();
    }

    /** A view of the dialog shown last. */
    private static View dlg(int id) {
        // Reads from whatever dialog the last click opened.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static void clickDialog(int id) {
        dlg(id).performClick();
    }

    /** Taps item i of the dialog's list listId. */
    private static void choose(int listId, int i) {
        ((ViewGroup) dlg(listId)).getChildAt(i).performClick();
    }

    private static void typeIn(int id, String text) {
        ((TextView) dlg(id)).setText(text);
    }

    private static void waitToast(String expected) {
        // Only the latest toast is compared, so an older toast with the same text no longer counts
        // once another has followed it.
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A repair's detail as its list row opens it. */
    private static RepairDetailActivity detail(String id, int status) {
        // The two extras copy what a list row puts on its detail intent: the repair id and its
        // last status as an int.
        return start(RepairDetailActivity.class, new Intent().putExtra("repair_id", id).putExtra("last_status", status));
    }

    @Test
    public void repairListSplitsOngoingAndEnded() {
        RepairListActivity a = start(RepairListActivity.class, null);
        // Waiting for the third row's status shows the ongoing list has loaded. Its rows wait for
        // the owner's confirmation, for payment and for rating.
        waitCell(a, 2, R.id.tv_status, s(R.string.repair_status_wait_rate));
        assertEquals("A栋502卫生间", cell(a, 0, R.id.tv_title));
        assertEquals(s(R.string.repair_status_wait_own_confirm), cell(a, 0, R.id.tv_status));
        assertEquals(s(R.string.repair_status_wait_pay), cell(a, 1, R.id.tv_status));
        // The ended tab holds one repair, whose date ends with the time 14:30.
        click(a, R.id.tab_end);
        assertEquals("A栋502厨房", cell(a, 0, R.id.tv_title));
        assertTrue(cell(a, 0, R.id.tv_date).endsWith(" 14:30"));
        assertEquals(1, list(a).getAdapter().getItemCount());
    }

    @Test
    public void newRepairWithPhotoShowsInListAndDetail() throws Exception {
        // The second house has no repairs yet, so the empty text is shown first.
        DataManager.getInstance().setCurrentHouse("GD0002B1201");
        RepairListActivity list = start(RepairListActivity.class, null);
        waitFor(() -> list.findViewById(R.id.tv_repair_empty).getVisibility() == View.VISIBLE);
        click(list, R.id.tab_end);
        click(list, R.id.nav_bar_add);
        Intent add = next(list);
        NewRepairActivity a = start(NewRepairActivity.class, add);
        // Repair types load after the screen opens. The second type is the one picked.
        waitCell(a, 1, R.id.tv_type, "外墙");
        row(a, 1).performClick();
        assertEquals("外墙", text(a, R.id.tv_type));

        // A 40 by 30 PNG written to the cache directory serves as the picked photo.
        File photo = new File(a.getCacheDir(), "leak.png");
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(photo));
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        click(a, R.id.iv_image_1);
        // The pick result carries the gallery uri. The second image slot gains a click listener
        // once the first photo is in place.
        shadowOf(a).receiveResult(next(a), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery" + photo.getPath())));
        waitFor(() -> a.findViewById(R.id.iv_image_2).hasOnClickListeners());

        // The contacts dialog writes the name and phone into tv_contacts as the name followed by
        // the phone in parentheses.
        click(a, R.id.contacts_line);
        typeIn(R.id.et_input_name, "刘洋");
        typeIn(R.id.et_input_phone, "13900000021");
        clickDialog(R.id.btn_confirm);
        assertEquals("刘洋 (13900000021)", text(a, R.id.tv_contacts));
        type(a, R.id.et_detail, "外墙开裂");
        type(a, R.id.et_position, "B栋北侧");
        click(a, R.id.btn_add);
        // The confirm dialog shown after btn_add submits the repair.
        clickDialog(R.id.btn_confirm);
        waitToast(s(R.string.add_repair_success));
        // The list gets the new-repair screen's own result code and reloads.
        shadowOf(list).receiveResult(add, shadowOf(a).getResultCode(), null);
        // After the reload the ended tab is still empty. The new repair shows in the ongoing tab,
        // titled by its position text.
        waitFor(() -> list.findViewById(R.id.tv_repair_empty).getVisibility() == View.GONE);
        assertEquals(0, list(list).getAdapter().getItemCount());
        click(list, R.id.tab_start);
        assertEquals("B栋北侧", cell(list, 0, R.id.tv_title));
        tapRow(list, 0, R.id.item_content);
        RepairDetailActivity d = start(RepairDetailActivity.class, next(list));
        waitFor(() -> "外墙开裂".equals(text(d, R.id.tv_detail)));
        click(d, R.id.iv_image_1);
        // The uploaded photo is served from the local server under /pic/, named u, then digits,
        // then .jpg.
        assertTrue(next(d).getStringExtra("url").matches("http://127.0.0.1:\\d+/pic/u\\d+\\.jpg"));
    }

    @Test
    public void newRepairChecksShowTheirToasts() {
        NewRepairActivity a = start(NewRepairActivity.class, null);
        // Waiting for the types first means the screen has loaded before its checks run.
        waitCell(a, 0, R.id.tv_type, "水电");
        // Each check stops the send and shows a toast: detail first, then position, then the
        // contact's name and phone inside the dialog.
        click(a, R.id.btn_add);
        assertEquals(s(R.string.need_input_detail), ShadowToast.getTextOfLatestToast());
        type(a, R.id.et_detail, "漏水");
        click(a, R.id.btn_add);
        assertEquals(s(R.string.need_input_position), ShadowToast.getTextOfLatestToast());
        click(a, R.id.contacts_line);
        clickDialog(R.id.btn_confirm);
        assertEquals(s(R.string.need_input_name), ShadowToast.getTextOfLatestToast());
        typeIn(R.id.et_input_name, "张伟");
        clickDialog(R.id.btn_confirm);
        assertEquals(s(R.string.need_input_phone), ShadowToast.getTextOfLatestToast());
        // A failed check leaves the contacts dialog open.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void repairDetailShowsItsProgressAndPhoto() {
        RepairDetailActivity d = detail("R1001", 6);
        // The third progress row names the worker, and waiting for it means the detail has loaded.
        waitCell(d, 2, R.id.tv_row2_left, s(R.string.server_man) + ": 李师傅");
        assertEquals("A栋502卫生间", text(d, R.id.tv_title));
        assertEquals("卫生间水龙头漏水", text(d, R.id.tv_detail));
        assertEquals(s(R.string.repair_id) + ": R1001", cell(d, 0, R.id.tv_row2_left));
        // With only one photo, the second image slot is hidden.
        assertEquals(View.GONE, d.findViewById(R.id.iv_image_2).getVisibility());
        click(d, R.id.iv_image_1);
        Intent image = next(d);
        assertTrue(image.getStringExtra("url").endsWith("/pic/repair.png"));
        ImageViewActivity v = start(ImageViewActivity.class, image);
        assertEquals(s(R.string.detail), text(v, R.id.tv_title));
        // the photo leaves the memory cache with its screen
        String url = image.getStringExtra("url");
        // The image must be in the memory cache first, so its removal on destroy means something.
        waitFor(() -> !MemoryCacheUtils.findCacheKeysForImageUri(url, ImageLoaderWrapper.getMemoryCache()).isEmpty());
        click(v, R.id.nav_bar_back);
        // Finishing alone does not destroy the activity here, so onDestroy is called through the
        // instrumentation.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(v);
        assertTrue(MemoryCacheUtils.findCacheKeysForImageUri(url, ImageLoaderWrapper.getMemoryCache()).isEmpty());
    }

    @Test
    public void aRepairThatCannotBeLoadedSaysWhy() {
        // Both other arguments are null, so the error toast falls back to the unknown-error text.
        ZoneServer.fail("500505", null, null);
        RepairDetailActivity d = detail("R1001", 6);
        click(d, R.id.iv_image_1); // still loading: no picture to open yet
        assertNull(shadowOf(d).peekNextStartedActivity());
        waitToast(String.format(s(R.string.get_repair_detail_error), s(R.string.error_unknown)));
        // The failure must close the wait dialog, while the error dialog stays shown.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(x -> x instanceof WaitDialog && x.isShowing()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the error dialog, with refresh and return
    }

    @Test
    public void notSatisfiedWithAReasonReloadsTheDetail() {
        RepairDetailActivity d = detail("R1001", 6);
        // The fourth row asks the owner to confirm the repair.
        waitCell(d, 3, R.id.tv_row1_left, s(R.string.own_confirm));
        row(d, 3).performClick();
        // The second choice in the dialog leads to a second dialog asking for a reason.
        choose(R.id.pay_list, 1);
        clickDialog(R.id.btn_confirm);
        typeIn(R.id.et_input, "还在漏水");
        clickDialog(R.id.btn_confirm);
        // The reloaded row shows the abort status followed by the reason, and the detail's result
        // is set to OK.
        waitCell(d, 3, R.id.tv_row2_left, s(R.string.repair_status_own_abort) + ": 还在漏水");
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
    }

    @Test
    public void payingAFeeThatTheStandInDoesNotPaySaysSo() {
        RepairDetailActivity d = detail("R1002", 11);
        // The fifth row of a repair with status 11 offers payment.
        waitCell(d, 4, R.id.btn, s(R.string.repair_pay));
        tapRow(d, 4, R.id.btn);
        // The pay dialog's title shows the fee of 80.00 after the currency sign.
        assertEquals("\u00a5 80.00", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_title));
        // The first way answers with a cancel, so the toast shows the cancel text and the row
        // still offers payment.
        choose(R.id.pay_list, 0);
        waitToast(String.format(s(R.string.pay_error), "用户取消支付"));
        assertEquals(s(R.string.repair_pay), cell(d, 4, R.id.btn));
    }

    @Test
    public void ratingARepairReloadsTheDetail() {
        RepairDetailActivity d = detail("R1003", 13);
        // The sixth row of a repair with status 13 offers rating.
        waitCell(d, 5, R.id.btn, s(R.string.rate));
        tapRow(d, 5, R.id.btn);
        Intent rateIntent = next(d);
        RepairRateActivity r = start(RepairRateActivity.class, rateIntent);
        // The rate screen shows the repair type followed by the word repair, and the community
        // followed by the room.
        assertEquals("外墙" + s(R.string.repair), text(r, R.id.tv_type));
        assertEquals("阳光花园A栋502", text(r, R.id.tv_house));
        click(r, R.id.btn_rate);
        waitToast(s(R.string.rate_success));
        assertTrue(r.isFinishing());
        // The rate screen's result is passed back by hand, and the detail reloads to show the row
        // as rated.
        shadowOf(d).receiveResult(rateIntent, shadowOf(r).getResultCode(), null);
        waitCell(d, 5, R.id.btn, s(R.string.rated));
    }

    @Test
    public void complaintsListFileAndReadWithReply() {
        ComplainListActivity list = start(ComplainListActivity.class, null);
        waitCell(list, 0, R.id.tv_title, "夜间噪音扰民");
        assertEquals(s(R.string.complain_status_reply), cell(list, 0, R.id.tv_status));
        tapRow(list, 0, R.id.item_content);
        ComplainDetailActivity c = start(ComplainDetailActivity.class, next(list));
        // The first reply row shows the reply message and who replied.
        waitCell(c, 0, R.id.tv_msg, "已联系相关住户，夜间将停止施工。");
        assertEquals("物业客服小刘", cell(c, 0, R.id.tv_people));

        click(list, R.id.nav_bar_add);
        Intent add = next(list);
        NewComplainActivity n = start(NewComplainActivity.class, add);
        type(n, R.id.et_title, "电梯故障");
        type(n, R.id.et_content, "A栋电梯停在三楼不动。");
        click(n, R.id.nav_bar_send);
        clickDialog(R.id.btn_confirm);
        waitToast(s(R.string.send_success));
        // The result reloads the list, and the new complaint appears second with the waiting
        // status.
        shadowOf(list).receiveResult(add, shadowOf(n).getResultCode(), null);
        waitCell(list, 1, R.id.tv_title, "电梯故障");
        assertEquals(s(R.string.complain_status_wait), cell(list, 1, R.id.tv_status));
    }

    @Test
    public void postAReadItsHistoryAndWithdrawIt() {
        PublishListActivity list = start(PublishListActivity.class, null);
        waitCell(list, 0, R.id.tv_status, s(R.string.publish_status_shown));
        click(list, R.id.nav_bar_add);
        Intent add = next(list);
        NewPublishActivity n = start(NewPublishActivity.class, add);
        // The type row opens the type picker for a result, and the picker's result intent carries
        // the chosen type back.
        click(n, R.id.type_line);
        Intent select = next(n);
        SelectPublishTypeActivity t = start(SelectPublishTypeActivity.class, select);
        waitCell(t, 2, R.id.tv_type, "失物招领");
        tapRow(t, 2, R.id.item_content);
        click(t, R.id.btn_confirm);
        // The picker's result code and intent are both handed back, since the new post reads the
        // type from the intent.
        shadowOf(n).receiveResult(select, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
        assertEquals("失物招领", text(n, R.id.tv_type));
        type(n, R.id.et_content, "在东门拾到钱包一个。");
        click(n, R.id.nav_bar_send);
        clickDialog(R.id.btn_confirm);
        waitToast(s(R.string.publish_success));

        shadowOf(list).receiveResult(add, shadowOf(n).getResultCode(), null);
        // The new post appears second in the list, titled by its type.
        waitCell(list, 1, R.id.tv_title, "失物招领");
        tapRow(list, 1, R.id.item_content);
        PublishDetailActivity p = start(PublishDetailActivity.class, next(list));
        // The new post's second progress row waits on the manager's check.
        waitCell(p, 1, R.id.tv_title, s(R.string.repair_status_wait_manager_check));
        assertEquals("在东门拾到钱包一个。", text(p, R.id.tv_detail));
        click(p, R.id.nav_bar_menu);
        // The first menu item withdraws the post, and the reload adds a third row for the owner's
        // cancel.
        choose(R.id.menu_list, 0);
        waitToast(s(R.string.abort_publish_success));
        waitCell(p, 2, R.id.tv_title, s(R.string.publish_status_own_cancel));
        // the check that waited on the last row is done now that another step followed it
        assertEquals(R.drawable.ic_list_process_done, shadowOf(row(p, 1).findViewById(R.id.iv_process).getBackground()).getCreatedFromResId());
    }

    @Test
    public void aPostThatCannotBeLoadedSaysSoInItsOwnWords() {
        // An unknown display id with an empty date gets an error answer, and its desc is shown
        // inside the toast text.
        start(PublishDetailActivity.class, new Intent().putExtra("display_id", "D9999").putExtra("date", ""));
        waitToast(String.format(s(R.string.get_publish_detail_error), "信息不存在"));
    }
}
