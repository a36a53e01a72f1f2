/*
 * Drives the visitor and invite screens under Robolectric after logIn, with ZoneServer answering,
 * and checks their lists, dialogs and toasts. Screens are chained by hand: next takes the intent
 * the last screen fired and starts its target, and back returns the result code. Lists are read
 * through list, which measures and lays out the RecyclerView so that rows get bound. Loads are
 * asynchronous, so every check on fresh data waits with waitFor. Invites for the list tests are
 * posted directly through RemoteApi, and ZoneServer.visitorCame ends one on the server side.
 */
package com.solvitor.smartzone;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvitor.smartzone.activity.InviteActivity;
import com.solvitor.smartzone.activity.InviteDetailActivity;
import com.solvitor.smartzone.activity.InviteProcessActivity;
import com.solvitor.smartzone.activity.NewInviteActivity;
import com.solvitor.smartzone.activity.VisitorActivity;
import com.solvitor.smartzone.activity.VisitorDetailActivity;
import com.solvitor.smartzone.activity.VisitorSearchActivity;
import com.solvitor.smartzone.data.AccountPrefs;
import com.solvitor.smartzone.data.DataManager;
import com.solvitor.smartzone.network.RequestBuilder;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;

import zoneserver.ZoneServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The visitor and invite jobs, run through their screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VisitorJobsTest extends AppTest {

    private static RecyclerView list(Activity a, int id) {
        RecyclerView list = a.findViewById(id);
        // RecyclerView binds view holders only during layout, so without this
        // findViewHolderForAdapterPosition gives null. 480 by 2000 px leaves room for every row
        // these tests read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static int count(Activity a, int id) {
        return list(a, id).getAdapter().getItemCount();
    }

    /** The list's row at pos, laid out. */
    private static View row(Activity a, int id, int pos) {
        // A position with no bound holder gives null here, and the itemView access then throws.
        return list(a, id).findViewHolderForAdapterPosition(pos).itemView;
    }

    /** Starts the activity that from started, with its intent. */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent from the queue, so each started screen can be
        // taken only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Starting with the same intent hands its extras to the new screen.
        return start(cls, intent);
    }

    /** Hands the result the screen set back to the one that started it. */
    private static void back(Activity from, Activity to) {
        // Only the result code goes back, with null data; the request is matched by the intent
        // that started from.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), null);
    }

    private static void clickDialog(int id) {
        // Acts on the newest dialog, so call it only while the intended dialog is the latest one
        // shown.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    @Test
    public void visitorRequestsFillTheTabs() {
        logIn();
        VisitorActivity a = start(VisitorActivity.class, null);
        click(a, R.id.tab_agree); // before the load: each tab keeps its own list
        // A single load fills every tab: after the wait on the agreed tab, the unhandled tab below
        // shows its three rows without another wait.
        waitFor(() -> count(a, R.id.list) == 1);
        assertEquals("赵敏", text(row(a, R.id.list, 0), R.id.tv_name));
        click(a, R.id.tab_unhandle);
        assertEquals(3, count(a, R.id.list));
        assertEquals("李娜", text(row(a, R.id.list, 0), R.id.tv_name));
    }

    @Test
    public void noRequestInTheYearSaysSo() {
        logIn();
        // The server holds no visitor requests for this house, so the load gives the empty-year
        // toast and an empty list.
        DataManager.getInstance().setCurrentHouse("GD0002B1201");
        VisitorActivity a = start(VisitorActivity.class, null);
        assertEquals(a.getString(R.string.last_one_year_no_visitor), waitForToast());
        assertEquals(0, count(a, R.id.list));
    }

    @Test
    public void loadErrorOffersRetry() {
        logIn();
        // The real token is saved so it can be put back; logging in with the token expired makes
        // the server refuse the load.
        String token = AccountPrefs.getToken();
        AccountPrefs.login(RuntimeEnvironment.getApplication(), PHONE, PASSWORD, "expired");
        VisitorActivity a = start(VisitorActivity.class, null);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg) != null);
        assertEquals(a.getString(R.string.get_data_error_hint), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                R.id.tv_msg));
        // The token is restored before confirming, so the retry started by the confirm button
        // succeeds with three rows.
        AccountPrefs.login(RuntimeEnvironment.getApplication(), PHONE, PASSWORD, token);
        clickDialog(R.id.btn_confirm);
        waitFor(() -> count(a, R.id.list) == 3);
    }

    @Test
    public void searchListsMatchesAndOpensDetail() {
        logIn();
        VisitorActivity a = start(VisitorActivity.class, null);
        waitFor(() -> count(a, R.id.list) == 3);
        click(a, R.id.nav_bar_search);
        VisitorSearchActivity s = next(a, VisitorSearchActivity.class);
        type(s, R.id.et_search, "王");
        ((TextView) s.findViewById(R.id.et_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> count(s, R.id.list) == 1);
        assertEquals("王强", text(row(s, R.id.list, 0), R.id.tv_name));
        VisitorDetailActivity d = openFirst(s, VisitorDetailActivity.class);
        assertTrue(text(d, R.id.tv_name).startsWith("王强"));
    }

    @Test
    public void refuseWithReasonThenAgree() {
        logIn();
        VisitorActivity a = start(VisitorActivity.class, null);
        waitFor(() -> count(a, R.id.list) == 3);
        VisitorDetailActivity d = openFirst(a, VisitorDetailActivity.class);
        click(d, R.id.btn_disagree);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.et_input)).setText("不在家");
        clickDialog(R.id.btn_confirm);
        waitFor(() -> text(d, R.id.tv_reject).equals("拒绝原因：不在家"));
        back(d, a);
        // After the result comes back the list reloads: the refused request leaves the unhandled
        // tab, three rows become two, and it heads the refused tab.
        waitFor(() -> count(a, R.id.list) == 2);
        click(a, R.id.tab_disagree);
        assertEquals("李娜", text(row(a, R.id.list, 0), R.id.tv_name));

        click(a, R.id.tab_unhandle);
        // The refused request has left the tab, so the first row is now the next request.
        VisitorDetailActivity d2 = openFirst(a, VisitorDetailActivity.class);
        click(d2, R.id.btn_agree);
        clickDialog(R.id.btn_confirm);
        waitFor(() -> count(d2, R.id.list_process) == 1);
        assertEquals("业主同意来访", text(row(d2, R.id.list_process, 0), R.id.tv_detail));
        click(d2, R.id.btn_update);
        // A refresh must not duplicate the process step, so there is still one row.
        waitFor(() -> count(d2, R.id.list_process) == 1);
    }

    @Test
    public void rejectDialogGoesWithTheScreen() {
        logIn();
        VisitorActivity a = start(VisitorActivity.class, null);
        waitFor(() -> count(a, R.id.list) == 3);
        VisitorDetailActivity d = openFirst(a, VisitorDetailActivity.class);
        click(d, R.id.btn_disagree);
        Dialog reject = ShadowDialog.getLatestDialog();
        // Finishing and destroying the screen while the reject dialog is showing must dismiss the
        // dialog as well.
        d.finish();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(d);
        assertFalse(reject.isShowing());
    }

    /** Taps the list's first row and gives the screen it opens. */
    private static <T extends Activity> T openFirst(Activity list, Class<T> type) {
        row(list, R.id.list, 0).findViewById(R.id.item_content).performClick();
        return next(list, type);
    }

    /** Fills the new invite form and picks the date and time days ahead (negative: past). */
    private static void fillInvite(NewInviteActivity n, String name, String phone, int days) {
        type(n, R.id.et_name, name);
        type(n, R.id.et_phone, phone);
        type(n, R.id.et_car, "粤B12345");
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        View button = n.findViewById(R.id.btn_date); // shows at a size a finger can tap (32dp; the test's screen is mdpi)
        assertTrue(button.getWidth() >= 32 && button.getHeight() >= 32);
        click(n, R.id.btn_date);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months and DatePickerDialog months are both zero-based, so the fields pass
        // straight through.
        date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the date opens the time dialog; idling the main looper lets it show before it
        // is fetched as the latest dialog.
        ShadowLooper.idleMainLooper();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 10:30 on the chosen day: tomorrow when days is 1, yesterday when it is -1.
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void newInviteAppearsInList() {
        logIn();
        InviteActivity a = start(InviteActivity.class, null);
        // A fresh login starts with no invites, so the first load gives the empty-year toast.
        assertEquals(a.getString(R.string.last_one_year_no_invite), waitForToast());
        click(a, R.id.nav_bar_add);
        NewInviteActivity n = next(a, NewInviteActivity.class);
        fillInvite(n, "周杰", "13900000099", 1);
        click(n, R.id.btn_confirm);
        waitFor(() -> n.getString(R.string.new_invite_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(n.isFinishing());
        back(n, a);
        // On the returned result the list reloads and shows the one new invite.
        waitFor(() -> count(a, R.id.list) == 1);
        assertEquals("周杰", text(row(a, R.id.list, 0), R.id.tv_name));
    }

    @Test
    public void newInviteChecksTheForm() {
        logIn();
        NewInviteActivity n = start(NewInviteActivity.class, null);
        click(n, R.id.btn_confirm);
        // The checks run in order with the name first, so an empty form reports the name.
        assertEquals(n.getString(R.string.visit_error_name), ShadowToast.getTextOfLatestToast());
        // This phone number has ten digits, one short, and is refused.
        fillInvite(n, "周杰", "1390000009", 1);
        click(n, R.id.btn_confirm);
        assertEquals(n.getString(R.string.visit_error_phone), ShadowToast.getTextOfLatestToast());
        type(n, R.id.et_phone, "13900000099");
        click(n, R.id.btn_date); // the date again, its time dialog cancelled: the old time is not taken for it
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The date dialog was confirmed but the time dialog cancelled, so no date counts as
        // chosen.
        click(n, R.id.btn_confirm);
        assertEquals(n.getString(R.string.input_invite_date_hint), ShadowToast.getTextOfLatestToast());
        fillInvite(n, "周杰", "13900000099", -1);
        click(n, R.id.btn_confirm);
        // A time one day back is refused as earlier than now.
        assertEquals(n.getString(R.string.visit_error_time_small), ShadowToast.getTextOfLatestToast());
        // Once the form is valid, the expired token makes the server refuse, so the toast starts
        // with the new_invite_error text.
        AccountPrefs.login(RuntimeEnvironment.getApplication(), PHONE, PASSWORD, "expired");
        fillInvite(n, "周杰", "13900000099", 1);
        click(n, R.id.btn_confirm);
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith(n.getString(R.string.new_invite_error)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the wait dialog is gone: the user may retry
    }

    /** yyyyMMdd of today plus days. */
    private static String day(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        // Four-digit year, then zero-padded two-digit month and day, from a Calendar moved by
        // days; with days -3 it names the date three days before today.
        return String.format("%1$tY%1$tm%1$td", c);
    }

    /** Creates an invite with the request NewInviteActivity sends (its form refuses past days). */
    private static void invite(String name, String day) {
        // toBlocking().first() waits for the reply, so the invite exists on the server before any
        // screen loads.
        ZoneApp.getInstance().getRemoteApi().postRequest(RequestBuilder.buildVisitorInviteParams(AccountPrefs.getToken(),
                PHONE, HOUSE, name, "13900000098", "", day, "235900")).toBlocking().first();
    }

    @Test
    public void invitesSplitIntoOngoingAndEnded() {
        logIn();
        invite("孙丽", day(-3));
        // Day 0 at 235900 falls later today, so this is the one invite still ongoing.
        invite("周杰", day(0));
        invite("王芳", day(-100)); // within the year the empty list speaks of
        invite("李雷", day(1));
        ZoneServer.visitorCame(HOUSE, "李雷"); // ended with status 1
        InviteActivity a = start(InviteActivity.class, null);
        click(a, R.id.tab_end); // before the load, as above
        // Three invites have ended: the two on past days, and the one the visitor came to even
        // though its day is still ahead.
        waitFor(() -> count(a, R.id.list) == 3);
        assertEquals("孙丽", text(row(a, R.id.list, 0), R.id.tv_name));
        assertEquals("王芳", text(row(a, R.id.list, 1), R.id.tv_name));
        assertEquals("李雷", text(row(a, R.id.list, 2), R.id.tv_name));
        click(a, R.id.tab_start);
        assertEquals("周杰", text(row(a, R.id.list, 0), R.id.tv_name));
    }

    @Test
    public void inviteLoadErrorIsNoEmptyList() {
        logIn();
        AccountPrefs.login(RuntimeEnvironment.getApplication(), PHONE, PASSWORD, "expired");
        start(InviteActivity.class, null);
        assertEquals("登录已失效，请重新登录", waitForToast()); // the server's desc
        ShadowLooper.idleMainLooper();
        // After idling there is still only one toast, so the error is not followed by the
        // empty-list toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void inviteQrCodeSendAndSteps() {
        logIn();
        invite("周杰", day(0));
        InviteActivity a = start(InviteActivity.class, null);
        waitFor(() -> count(a, R.id.list) == 1);
        InviteDetailActivity d = openFirst(a, InviteDetailActivity.class);
        // The QR image is loaded asynchronously, so send is tapped only after it shows.
        waitFor(() -> ((ImageView) d.findViewById(R.id.iv_qrcode)).getDrawable() != null);
        click(d, R.id.btn_send);
        Intent send = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // The share carries the QR image as a stream extra, which needs the image saved to a file
        // first.
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        click(d, R.id.btn_update);
        InviteProcessActivity p = next(d, InviteProcessActivity.class);
        // A fresh invite's process screen loads exactly one step.
        waitFor(() -> count(p, R.id.list_process) == 1);
        assertEquals("业主发出邀请", text(row(p, R.id.list_process, 0), R.id.tv_detail));
    }

    @Test
    public void qrCodeNotSavedIsNotSent() {
        logIn();
        invite("周杰", day(0));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "visitor_qrcode").mkdirs()); // no file can go there
        InviteActivity a = start(InviteActivity.class, null);
        waitFor(() -> count(a, R.id.list) == 1);
        InviteDetailActivity d = openFirst(a, InviteDetailActivity.class);
        // getString with an empty argument gives the message's fixed prefix. String.valueOf turns
        // a null toast text into "null", so startsWith does not throw before any toast has shown.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(d.getString(R.string.get_qrcode_error, "")));
        // With no saved file, send stays disabled.
        assertFalse(d.findViewById(R.id.btn_send).isEnabled());
    }
}
