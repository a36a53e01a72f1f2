/*
 * Drives the home screen and the screens it opens through Robolectric. Each test logs in through
 * the AppTest helpers, then checks what the tabs, lists, dialogs and started intents show.
 * homeScreen is the shared entry point: it waits for the profile name, drains the main looper and
 * drops earlier started activities, so the next started screen a test reads is one its own taps
 * caused. tab() finds a tab's view by fragment class. accessMenu() walks from the bottom bar to
 * the Access tab's menu button to a dialog item, in that order. list() waits until a RecyclerView
 * holds the expected number of rows and has at least one laid out.
 */
package com.solvitor.smartzone;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.solvitor.smartzone.activity.*;
import com.solvitor.smartzone.data.AccountPrefs;
import com.solvitor.smartzone.data.DataManager;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RequestBuilder;
import com.solvitor.smartzone.network.ResponseParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


import cn.jpush.android.api.JPushInterface;
import zoneserver.ZoneServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home: tabs, houses, notices, cameras, access code, doors, access records, push registration. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest extends AppTest {
    /**
     * The Robolectric application that every intent here is built against. The tests read its
     * started-activity queue through shadowOf.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a plain explicit intent for the screen and hands it to the AppTest start overload
     * that takes an intent.
     */
    private <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(app, type));
    }

    /** Logs in, waits until the profile has loaded, and opens Home as Splash and Login do. */
    private HomeActivity home() {
        return homeScreen().get();
    }

    /**
     * This is separate from home() so that tests needing to recreate Home can keep the controller,
     * since only the controller can recreate the activity.
     */
    private ActivityController<HomeActivity> homeScreen() {
        logIn();
        // Home is opened only once the profile name is set, so the zone and me tabs have data when
        // they are first created.
        waitFor(() -> DataManager.getInstance().getUserInfo().name != null);
        // Runs work posted after login now, such as a screen being started, so it doesn't land
        // later in a test's assertions.
        ShadowLooper.idleMainLooper();
        // Forgets every activity started so far, so waitForNext in a test reports only what its
        // taps on Home started.
        shadowOf(app).clearNextStartedActivities();
        // setup() takes the activity through create, start and resume, so the tab fragments exist
        // when the tests search for them.
        return Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup();
    }

    /**
     * Returns the root view of the first attached fragment that is an instance of type, or null
     * when the manager holds none. Callers that expect a tab use the result directly, so a missing
     * tab fails with a NullPointerException.
     */
    private static View tab(HomeActivity home, Class<?> type) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        return null;
    }

    /** Opens the Access tab's menu and taps the item. */
    private static void accessMenu(HomeActivity home, int item) {
        ((ViewGroup) home.findViewById(R.id.bottom_bar)).getChildAt(1).performClick();
        // The menu button is looked up inside the Access fragment's own view, which is shown once
        // the bottom bar's second child has been tapped.
        tab(home, AccessFragment.class).findViewById(R.id.nav_bar_menu).performClick();
        // Menu items are tagged with their string resource id, so the item argument is an R.string
        // id such as popup_menu_door, matched through findViewWithTag.
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_list).findViewWithTag(item).performClick();
        // Lets the click's posted work, such as starting the next screen, run before the caller
        // checks for it.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Requires exactly count items and at least one child, so getChildAt on the result does not
     * return null for the first row.
     */
    private static RecyclerView list(View root, int count) {
        RecyclerView list = root.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() == count && list.getChildCount() > 0);
        return list;
    }

    @Test
    public void homeShowsHouseAndSwitchesTabs() {
        HomeActivity home = home();
        View zone = tab(home, ZoneFragment.class);
        // The zone tab joins the current house's community, room and city. The me tab below shows
        // only the city, in its own tv_house view.
        assertEquals("阳光花园 A栋502 深圳", text(zone, R.id.tv_house) + " " + text(zone, R.id.tv_room) + " " + text(zone, R.id.tv_location));
        ((ViewGroup) home.findViewById(R.id.bottom_bar)).getChildAt(2).performClick();
        // Tapping the bar's third child must move the pager to index 2.
        assertEquals(2, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
        View me = tab(home, UserFragment.class);
        // The user name arrives after the tab is built, so the test waits for it before checking
        // the city.
        waitFor(() -> "张伟".equals(text(me, R.id.tv_user_name)));
        assertEquals("深圳", text(me, R.id.tv_house));
    }

    @Test
    public void choosingHouseChangesZoneMeAndNotices() {
        HomeActivity home = home();
        View zone = tab(home, ZoneFragment.class);
        // The first house has three notices. Waiting for them here lets the final wait for one
        // notice show that the house switch reloaded them.
        list(zone, 3);
        zone.findViewById(R.id.nav_bar_house).performClick();
        assertEquals(SelectHouseActivity.class.getName(), waitForNext(home));
        // The picker is started from a fresh intent rather than the captured one. It lists two
        // houses, and the second row is the one chosen.
        SelectHouseActivity select = start(SelectHouseActivity.class);
        View row = list(select.getWindow().getDecorView(), 2).getChildAt(1);
        assertEquals("广州   翠湖苑   B栋1201", text(row, R.id.tv_city));
        row.performClick();
        click(select, R.id.btn_confirm);
        // Confirming finishes the picker and updates Home's tabs in place, without Home being
        // started again.
        assertTrue(select.isFinishing());
        assertEquals("翠湖苑 B栋1201", text(zone, R.id.tv_house) + " " + text(zone, R.id.tv_room));
        assertEquals("广州", text(tab(home, UserFragment.class), R.id.tv_house));
        list(zone, 1);
    }

    @Test
    public void noHouseOpensSelectHouseAndBackLogsOut() {
        String phone = "13900000009"; // activated here, so it has no house
        RemoteApi api = ZoneApp.getInstance().getRemoteApi();
        // Asks for an SMS code for the new phone, then reads it back from the last SMS ZoneServer
        // holds for it, with every non-digit removed.
        api.postRequest(RequestBuilder.buildVerifyCodeParams(phone)).toBlocking().first();
        String code = ZoneServer.lastSms(phone).replaceAll("\\D", "");
        // Activation answers the session id that the login request needs. The login answer then
        // carries the session that AccountPrefs.login stores.
        String sessid = ResponseParser.getSessionId(api.postRequest(RequestBuilder.buildActivateParams(phone, PASSWORD, code)).toBlocking().first());
        RemoteApi.Response login = api.postRequest(RequestBuilder.buildLoginParams(sessid, phone, PASSWORD)).toBlocking().first();
        AccountPrefs.login(app, phone, PASSWORD, ResponseParser.getSessionId(login));
        // Storing the login is what starts the next screen here, without the test opening Home. A
        // user without a house is sent to the house picker.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(SelectHouseActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        SelectHouseActivity select = start(SelectHouseActivity.class);
        // Backing out of the picker without a house clears the login and opens Login.
        click(select, R.id.nav_bar_back);
        assertEquals(LoginActivity.class.getName(), waitForNext(select));
        assertFalse(AccountPrefs.isLoggedIn());
    }

    @Test
    public void noticesOpenWebPageOrPicture() {
        HomeActivity home = home();
        // The message button on the me tab opens the notice list.
        tab(home, UserFragment.class).findViewById(R.id.nav_bar_message).performClick();
        assertEquals(NotificationListActivity.class.getName(), waitForNext(home));
        // turned, the screen comes back with its one list
        NotificationListActivity notices = Robolectric.buildActivity(NotificationListActivity.class,
                new Intent(app, NotificationListActivity.class)).setup().recreate().get();
        // After recreate the screen must hold one fragment, not a restored one plus a new one.
        assertEquals(1, notices.getSupportFragmentManager().getFragments().size());
        RecyclerView list = list(notices.getWindow().getDecorView(), 3);
        assertEquals("小区停水通知", text(list.getChildAt(0), R.id.tv_title));
        // The first notice opens as a web page, and the second as a picture.
        list.getChildAt(0).performClick();
        assertEquals(WebViewActivity.class.getName(), waitForNext(notices));
        list.getChildAt(1).performClick();
        assertEquals(ImageViewActivity.class.getName(), waitForNext(notices));
    }

    @Test
    public void cameraTileOpensCameraOfCommunity() {
        // The controller is kept so the activity can be recreated below.
        ActivityController<HomeActivity> screen = homeScreen();
        tab(screen.get(), ZoneFragment.class).findViewById(R.id.tab_camera).performClick();
        // Fragment transactions run on the main looper, so it is drained before the camera
        // fragment is searched for.
        ShadowLooper.idleMainLooper();
        list(tab(screen.get(), CameraFragment.class), 14);
        HomeActivity home = screen.recreate().get(); // turned: the system restores its tabs
        list(tab(home, NotificationFragment.class), 3); // back on the notices, alone
        assertNull(tab(home, CameraFragment.class));
        tab(home, ZoneFragment.class).findViewById(R.id.tab_camera).performClick();
        ShadowLooper.idleMainLooper();
        // Tapping the first camera's content opens CameraActivity, whose title is checked against
        // the community name.
        list(tab(home, CameraFragment.class), 14).getChildAt(0).findViewById(R.id.item_content).performClick();
        assertEquals(CameraActivity.class.getName(), waitForNext(home));
        CameraActivity camera = start(CameraActivity.class);
        assertEquals("阳光花园", text(camera, R.id.tv_title));
    }

    @Test
    public void accessCodeIsDrawnAndExpiredSessionGoesToActivation() {
        HomeActivity home = home();
        // The code is drawn after the tab opens, so the test waits for a drawable before going on.
        ImageView qr = tab(home, AccessFragment.class).findViewById(R.id.iv_qrcode);
        waitFor(() -> qr.getDrawable() != null);
        // A second screen is opened so the test can check that the expired session finishes it as
        // well as Home.
        SelectHouseActivity select = start(SelectHouseActivity.class);
        AccountPrefs.login(app, PHONE, PASSWORD, "expired"); // a session the server no longer knows
        // Asking for a new code with the unknown session sends the user to NewUserActivity and
        // clears the login.
        accessMenu(home, R.string.popup_menu_update);
        assertEquals(NewUserActivity.class.getName(), waitForNext(home));
        assertTrue(home.isFinishing());
        assertTrue(select.isFinishing());
        assertFalse(AccountPrefs.isLoggedIn());
    }

    @Test
    public void doorsOfHouse() {
        HomeActivity home = home();
        accessMenu(home, R.string.popup_menu_door);
        assertEquals(AccessDoorActivity.class.getName(), waitForNext(home));
        ListView list = start(AccessDoorActivity.class).findViewById(R.id.list);
        waitFor(() -> list.getCount() == 3);
        // getView is called with no convertView, so the row is built fresh from the adapter and
        // need not be on screen.
        assertEquals("阳光花园东门 东门", text(list.getAdapter().getView(0, null, list), R.id.tv_door));
    }

    @Test
    public void accessRecordsByDayOrEmptyToast() {
        HomeActivity home = home();
        accessMenu(home, R.string.popup_menu_record);
        assertEquals(AccessRecordActivity.class.getName(), waitForNext(home));
        ExpandableListView list = start(AccessRecordActivity.class).findViewById(R.id.list);
        ExpandableListAdapter records = list.getExpandableListAdapter();
        waitFor(() -> records.getGroupCount() == 3); // the record of 20 days ago is out of the week
        // getChildView is called with no convertView, which builds the first record of the first
        // day group.
        assertEquals("阳光花园东门 东门", text(records.getChildView(0, 0, true, null, list), R.id.tv_local));
        // The second house has no record in the last week, so a toast is shown instead of groups.
        DataManager.getInstance().setCurrentHouse("GD0002B1201");
        start(AccessRecordActivity.class);
        assertEquals(app.getString(R.string.last_1_week_no_access_record), waitForToast());
        AccountPrefs.login(app, PHONE, PASSWORD, "expired"); // an error reply is no empty week
        // Toasts are cleared here so that the count below counts only toasts from the
        // expired-session load.
        ShadowToast.reset();
        start(AccessRecordActivity.class);
        assertEquals("登录已失效，请重新登录", waitForToast());
        // Draining the looper gives any second toast, such as the empty-week one, the chance to
        // appear before the count is taken.
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void accessUsageHelpPage() {
        HomeActivity home = home();
        accessMenu(home, R.string.popup_menu_usage);
        assertEquals(AccessUsageActivity.class.getName(), waitForNext(home));
        AccessUsageActivity usage = start(AccessUsageActivity.class);
        assertEquals(app.getString(R.string.usage_title), text(usage, R.id.tv_title));
        // The usage page's back button finishes it.
        click(usage, R.id.nav_bar_back);
        assertTrue(usage.isFinishing());
    }

    @Test
    public void pushIdReachesServer() {
        logIn(); // the push stand-in's broadcast at start and DataManager's login both send the id
        // The condition holds once the registration id JPush reports equals the push id ZoneServer
        // recorded for PHONE.
        waitFor(() -> JPushInterface.getRegistrationID(app).equals(ZoneServer.pushId(PHONE)));
    }
}
