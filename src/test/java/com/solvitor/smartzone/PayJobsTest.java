/*
 * Runs the payment screens with the PayTask and WXAPIFactory classes, which report a cancel unless
 * setAnswerPaid(true) is called. Each test logs in and waits until the user has a car, so the
 * parking screens have one to show. tearDown turns both paid answers off again, so a paid setting
 * never carries into the next test. row() waits until a view holder exists at a position.
 * payWith() taps the pay dialog entry whose tag equals a string resource id. billsLoaded() opens
 * the bills screen and waits for a given bill count.
 */
package com.solvitor.smartzone;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.alipay.sdk.app.PayTask;
import com.solvitor.smartzone.activity.CarPayActivity;
import com.solvitor.smartzone.activity.ManagePayActivity;
import com.solvitor.smartzone.activity.PayDetailActivity;
import com.solvitor.smartzone.activity.PayEnterActivity;
import com.solvitor.smartzone.activity.PayRecordActivity;
import com.solvitor.smartzone.activity.SelectCarActivity;
import com.solvitor.smartzone.data.DataManager;
import com.solvitor.smartzone.util.PayHelper;
import com.solvitor.smartzone.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import zoneserver.ZoneServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The payment screens: menu, property bills, paying, parking fee, all records, WeChat's answer. */
@RunWith(RobolectricTestRunner.class)
public class PayJobsTest extends AppTest {

    @Before
    public void setUp() {
        logIn();
        // The parking screens need the car list that arrives after login.
        waitFor(() -> DataManager.getInstance().hasCar());
    }

    @After
    public void tearDown() {
        // Both payment answers go back to cancelled after every test, whether or not the test
        // changed them.
        PayTask.setAnswerPaid(false);
        WXAPIFactory.setAnswerPaid(false);
    }

    private static RecyclerView list(Activity a) {
        return (RecyclerView) a.findViewById(R.id.list);
    }

    private static View row(Activity a, int position) {
        // findViewHolderForAdapterPosition is null until the row is bound, so the wait comes
        // before the holder is read.
        waitFor(() -> list(a).findViewHolderForAdapterPosition(position) != null);
        return list(a).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks the payment way in the pay dialog the screen shows. */
    private static void payWith(int way) {
        // The latest dialog is the pay dialog that the preceding click showed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup ways = (ViewGroup) dialog.findViewById(R.id.pay_list);
        for (int i = 0; i < ways.getChildCount(); i++) {
            // Each way's view is tagged with a boxed string resource id, so the int is boxed
            // before equals is called.
            if (Integer.valueOf(way).equals(ways.getChildAt(i).getTag())) {
                ways.getChildAt(i).performClick();
            }
        }
    }

    private static ManagePayActivity billsLoaded(int bills) {
        ManagePayActivity pay = start(ManagePayActivity.class, null);
        // Waits for exactly the given number of due bills.
        waitFor(() -> list(pay).getAdapter().getItemCount() == bills);
        return pay;
    }

    @Test
    public void payMenuOpensBillsAndParking() {
        PayEnterActivity menu = start(PayEnterActivity.class, null);
        click(menu, R.id.btn_manager);
        assertEquals(ManagePayActivity.class.getName(), waitForNext(menu));
        click(menu, R.id.btn_car);
        assertEquals(CarPayActivity.class.getName(), waitForNext(menu));
    }

    @Test
    public void billsAndRecordsOpenTheirDetail() {
        ManagePayActivity pay = billsLoaded(2);
        // The month has no leading zero, as the bill title shows it, for example 5 for the fifth
        // month.
        String month = YearMonth.now().format(DateTimeFormatter.ofPattern("M"));
        assertEquals(month + "月物业费 " + DataManager.getInstance().getCurrentHouse().mCommunity + " "
                + DataManager.getInstance().getCurrentHouse().mRoom, text(row(pay, 0), R.id.tv_title));
        assertEquals("合计258.00元, 物业管理费：200.00元, 公摊水电费：68.00元", text(row(pay, 0), R.id.tv_detail));
        // The record tab lists one paid bill, whose detail shows a total of 256.00 and hides the
        // pay button.
        click(pay, R.id.tab_pay_record);
        waitFor(() -> list(pay).getAdapter().getItemCount() == 1);
        row(pay, 0).findViewById(R.id.item_content).performClick();
        // Records open their detail with startActivity, while bills below use
        // startActivityForResult, so each is read from its own queue.
        Intent intent = shadowOf(pay).getNextStartedActivity();
        PayDetailActivity detail = start(PayDetailActivity.class, intent);
        assertEquals("已缴费", text(detail, R.id.tv_type));
        assertEquals("256.00", text(detail, R.id.tv_total));
        assertEquals(View.GONE, detail.findViewById(R.id.tv_pay_now).getVisibility());
        // The second line of the record's detail is the shared utilities item.
        assertEquals("公摊水电费", text(row(detail, 1), R.id.item_tv_title));
    }

    @Test
    public void payBillCancelledStaysDueThenPaidLeavesTheList() {
        ManagePayActivity pay = billsLoaded(2);
        row(pay, 0).findViewById(R.id.item_content).performClick();
        // The bill opens its detail for a result. Once the bill is paid, that result is fed back
        // to the bills screen below.
        IntentForResult started = shadowOf(pay).getNextStartedActivityForResult();
        PayDetailActivity detail = start(PayDetailActivity.class, started.intent);
        assertEquals("待缴费", text(detail, R.id.tv_type));
        assertEquals("物业管理费", text(row(detail, 0), R.id.item_tv_title));

        // With PayTask answering cancelled, the detail stays open, shows the error toast and
        // leaves its result as cancelled.
        click(detail, R.id.tv_pay_now);
        payWith(R.string.pay_alipay);
        assertEquals("支付失败：用户取消支付", waitForToast());
        assertFalse(detail.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());

        ShadowToast.reset();
        // From here PayTask answers paid. markPaid gets a key built as B, then the current month
        // as yyyyMM, then A0502, so the payment check after Alipay finds the bill paid.
        PayTask.setAnswerPaid(true);
        ZoneServer.markPaid("B" + YearMonth.now().format(DateTimeFormatter.ofPattern("yyyyMM")) + "A0502");
        click(detail, R.id.tv_pay_now);
        // The pay dialog's title shows the amount due, with the currency sign.
        assertEquals("¥ 258.00", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_title));
        payWith(R.string.pay_alipay);
        assertEquals("支付成功", waitForToast());
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // The detail's result is delivered to the bills screen by hand, and the bills list then
        // reloads to one remaining bill.
        shadowOf(pay).receiveResult(started.intent, Activity.RESULT_OK, null);
        waitFor(() -> list(pay).getAdapter().getItemCount() == 1);
    }

    @Test
    public void parkingFeeForTheChosenCarPaidByWeChat() {
        CarPayActivity car = start(CarPayActivity.class, null);
        // The fee for one month, 300.00, arrives after the screen opens. Raising the count to 2
        // gives 600.00.
        waitFor(() -> "300.00".equals(text(car, R.id.tv_cost)));
        assertEquals("粤B12345", text(car, R.id.tv_car));
        // The paid period starts next month and is shown as yyyy-MM.
        assertEquals(YearMonth.now().plusMonths(1).format(DateTimeFormatter.ofPattern("yyyy-MM")),
                text(car, R.id.tv_valid_month));
        click(car, R.id.btn_number_increase);
        waitFor(() -> "600.00".equals(text(car, R.id.tv_cost)));
        assertEquals("2", text(car, R.id.tv_number));

        click(car, R.id.btn_car);
        Intent selectIntent = shadowOf(car).getNextStartedActivity();
        SelectCarActivity select = start(SelectCarActivity.class, selectIntent);
        // The car picker opens with the current car already marked, and confirming finishes it.
        assertTrue(row(select, 0).findViewById(R.id.iv_select).isSelected());
        click(select, R.id.btn_confirm);
        assertTrue(select.isFinishing());

        // With WeChat answering paid, paying starts the WeChat result screen. The order id from
        // PayHelper is marked paid before that screen is started from the captured intent, and on
        // success the parking screen finishes.
        WXAPIFactory.setAnswerPaid(true);
        click(car, R.id.btn_pay);
        payWith(R.string.pay_wepay);
        waitFor(() -> shadowOf(car).peekNextStartedActivity() != null);
        ZoneServer.markPaid(PayHelper.getWxInnerId());
        WXPayEntryActivity answer = start(WXPayEntryActivity.class, shadowOf(car).getNextStartedActivity());
        waitFor(() -> "支付成功".equals(text(answer, R.id.tv_result)));
        waitFor(car::isFinishing);
    }

    @Test
    public void parkingFeeRefusedLeavesNothingToPay() {
        // An answer whose head carries an error code and a desc. The toast shows the desc after
        // the failure prefix.
        String refused = "{\"head\":[{\"rcode\":\"0009\",\"desc\":\"暂停服务\"}],\"body\":[]}";
        ZoneServer.answerNext("500404", refused);
        CarPayActivity car = start(CarPayActivity.class, null);
        assertEquals("获取车辆信息失败：暂停服务", waitForToast());
        // After the refusal the period is empty and the cost is 0.
        assertEquals("", text(car, R.id.tv_valid_month));
        assertEquals("0", text(car, R.id.tv_cost));
        // Raising the count asks again. This time the normal answer gives 600.00 and enables
        // paying.
        click(car, R.id.btn_number_increase);
        waitFor(() -> "600.00".equals(text(car, R.id.tv_cost)));
        assertTrue(car.findViewById(R.id.btn_pay).isEnabled());

        ShadowToast.reset();
        // A second refusal on the next increase sets the cost back to 0 and disables the pay
        // button.
        ZoneServer.answerNext("500404", refused);
        click(car, R.id.btn_number_increase);
        assertEquals("获取车辆信息失败：暂停服务", waitForToast());
        assertEquals("0", text(car, R.id.tv_cost));
        assertFalse(car.findViewById(R.id.btn_pay).isEnabled());
    }

    @Test
    public void billsAnswerWithoutHeadStillLoadsTheRecords() {
        // Without a head the error desc is the unknown-error text, yet the record tab still loads
        // its one record.
        ZoneServer.answerNext("500401", "{\"body\":[]}");
        ManagePayActivity pay = start(ManagePayActivity.class, null);
        assertEquals("获取物业费信息失败：未知错误", waitForToast());
        click(pay, R.id.tab_pay_record);
        waitFor(() -> list(pay).getAdapter().getItemCount() == 1);
    }

    @Test
    public void leavingWhileLoadingClosesTheWaitDialog() {
        // With answers held every load stays pending, so each screen's wait dialog is still open
        // when it is destroyed.
        ZoneServer.hold(true);
        for (Class<? extends Activity> screen : Arrays.asList(ManagePayActivity.class, PayRecordActivity.class)) {
            // Reset so that getLatestDialog refers to this screen's dialog, not the previous
            // screen's.
            ShadowDialog.reset();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            controller.pause().stop().destroy();
            // Destroying the screen must close its wait dialog.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        // Released so that later tests get their answers.
        ZoneServer.hold(false);
    }

    @Test
    public void allRecordsGroupedUnderTheirMonth() {
        PayRecordActivity records = start(PayRecordActivity.class, null);
        waitFor(() -> list(records).getAdapter().getItemCount() == 1);
        View row = row(records, 0);
        assertEquals("256.00", text(row, R.id.tv_pay));
        assertEquals("物业费", text(row, R.id.tv_detail));
        // The first row of a month group has a top decoration as tall as list_title_h, the space
        // in which the month header is drawn.
        assertEquals(records.getResources().getDimensionPixelSize(R.dimen.list_title_h),
                list(records).getLayoutManager().getTopDecorationHeight(row));
    }

    @Test
    public void weChatAnswerCancelledOrNotPaid() {
        ManagePayActivity pay = billsLoaded(2);
        row(pay, 0).findViewById(R.id.item_content).performClick();
        PayDetailActivity detail = start(PayDetailActivity.class, shadowOf(pay).getNextStartedActivity());
        click(detail, R.id.tv_pay_now);
        payWith(R.string.pay_wepay);
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        // Without setAnswerPaid, the WeChat result screen reports a cancel and shows its back
        // button.
        WXPayEntryActivity answer = start(WXPayEntryActivity.class, shadowOf(detail).getNextStartedActivity());
        assertEquals("已取消支付", text(answer, R.id.tv_result));
        assertEquals(View.VISIBLE, answer.findViewById(R.id.nav_bar_back).getVisibility());

        // WeChat now answers paid, but the order is never marked paid on the server, so the result
        // screen says the order is unpaid and the detail stays open.
        WXAPIFactory.setAnswerPaid(true);
        click(detail, R.id.tv_pay_now);
        payWith(R.string.pay_wepay);
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        WXPayEntryActivity unpaid = start(WXPayEntryActivity.class, shadowOf(detail).getNextStartedActivity());
        waitFor(() -> "支付失败：订单未支付".equals(text(unpaid, R.id.tv_result)));
        assertFalse(detail.isFinishing());
    }
}
