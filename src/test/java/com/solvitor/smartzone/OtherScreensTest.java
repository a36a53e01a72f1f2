/*
 * Opens the finance report, parking state and debug screens directly, since nothing else starts
 * them, and checks what their lists and views show. list() starts a screen and waits until its
 * adapter holds any row. row() builds a row straight from the adapter and reads one text view from
 * it, so rows need not be laid out. ZoneServer.answerNext and hold set up the answers the screens
 * get. The last test sets the debuggable flag before DebugLog.init, so the debug page runs as in a
 * debug build.
 */
package com.solvitor.smartzone;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.solvitor.smartzone.activity.FinanceReport;
import com.solvitor.smartzone.activity.ParkState;
import com.solvitor.smartzone.activity.TestActivity;
import com.solvitor.smartzone.util.DebugLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import zoneserver.ZoneServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The screens nothing opens (finance report, parking state) and the debug page. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest extends AppTest {

    /** Starts the screen, waits for its list to fill, and answers the list. */
    private static ListView list(Class<? extends Activity> screen, int id) {
        // Builds a plain explicit intent for the screen, the same way the tests below do.
        Activity activity = start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
        ListView list = activity.findViewById(id);
        // Waits only for a non-empty list. The exact count is left to the caller's assertion.
        waitFor(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    private static String row(ListView list, int position, int id) {
        // A null convertView makes the adapter inflate a fresh row for the position.
        return text(list.getAdapter().getView(position, null, list), id);
    }

    @Test
    public void financeReportListsThisMonthsEntries() {
        logIn();
        ListView list = list(FinanceReport.class, R.id.finance_report);
        // this month: three entries with a total above zero, one with a zero total; one last month
        assertEquals(3, list.getAdapter().getCount());
        // text1 holds the entry's name and text2 its amounts.
        assertEquals("物业费收入", row(list, 0, android.R.id.text1));
        // Income, spending and other are each shown with two decimals, for example 12500.00 income
        // and 0.00 for the rest.
        assertEquals("收入 12500.00 支出 0.00 其他 0.00", row(list, 0, android.R.id.text2));
    }

    @Test
    public void parkStateListsTheHousesSpaces() {
        logIn();
        ListView list = list(ParkState.class, R.id.park_detail);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("B1-023", row(list, 0, android.R.id.text1));
        // Only the start of the second line is matched. The date that follows the label is not
        // checked.
        assertTrue(row(list, 0, android.R.id.text2).startsWith("粤B12345 有效期至 "));
    }

    @Test
    public void parkStateTellsAFailedLoad() {
        logIn();
        // An answer with a body but no head gets the same connection-failure toast as the
        // unreadable HTML answer below.
        ZoneServer.answerNext("500802", "{\"body\":[]}");
        start(ParkState.class, new Intent(RuntimeEnvironment.getApplication(), ParkState.class));
        assertEquals("服务器连接失败", waitForToast());
        // Cleared so the second waitForToast cannot pass on the first toast.
        ShadowToast.reset();
        ZoneServer.answerNext("500802", "<html>");
        start(ParkState.class, new Intent(RuntimeEnvironment.getApplication(), ParkState.class));
        assertEquals("服务器连接失败", waitForToast());
    }

    /** A screen left before its answer stays empty, while one opened after it fills. */
    @Test
    public void reportsLeftBeforeTheirAnswerStayEmpty() {
        logIn();
        // While held, answers are kept back, so both screens below are destroyed before their load
        // is answered.
        ZoneServer.hold(true);
        ListView finance = Robolectric.buildActivity(FinanceReport.class).setup().pause().stop().destroy()
                .get().findViewById(R.id.finance_report);
        ListView park = Robolectric.buildActivity(ParkState.class).setup().pause().stop().destroy()
                .get().findViewById(R.id.park_detail);
        // Once released, the held answers can arrive. Opening each screen again and waiting for it
        // to fill gives those answers time to reach the destroyed screens' lists.
        ZoneServer.hold(false);
        list(FinanceReport.class, R.id.finance_report);
        list(ParkState.class, R.id.park_detail);
        // The lists of the destroyed screens must still be empty after their late answers.
        assertEquals(0, finance.getAdapter().getCount());
        assertEquals(0, park.getAdapter().getCount());
    }

    @Test
    public void debugPageDrawsTheCodeAndLogsTheAnswer() {
        logIn();
        // a debuggable build
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // DebugLog is initialized after the flag is set, so it sees a debuggable build.
        DebugLog.init(RuntimeEnvironment.getApplication());
        TestActivity page = start(TestActivity.class, new Intent(RuntimeEnvironment.getApplication(), TestActivity.class));
        click(page, R.id.btn_test1);
        BitmapDrawable code = (BitmapDrawable) ((ImageView) page.findViewById(R.id.iv_qr_code)).getDrawable();
        // The first button draws a code bitmap 200 pixels wide.
        assertEquals(200, code.getBitmap().getWidth());
        click(page, R.id.btn_test2);
        // The second button's request is answered, and the answer is logged under the tag test
        // with the prefix "response: ".
        waitFor(() -> ShadowLog.getLogsForTag("test").stream().anyMatch(l -> l.msg.startsWith("response: ")));
    }
}
