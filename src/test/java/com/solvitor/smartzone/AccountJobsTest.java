/*
 * Drives the account screens end to end under Robolectric against ZoneServer. Each test prepares
 * server state with offerUpdate or fail and reads back sent SMS with lastSms. A test starts
 * activities with the intents earlier screens emitted, types into fields and clicks. It then
 * waits, through AppTest's looper-driven helpers, for the toast or started activity that the
 * network reply leads to. Tests that need a session call logIn first, which leaves a house chosen
 * in DataManager.
 */
package com.solvitor.smartzone;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvitor.smartzone.activity.AboutActivity;
import com.solvitor.smartzone.activity.CropImageActivity;
import com.solvitor.smartzone.activity.ForgetPasswdActivity;
import com.solvitor.smartzone.activity.HomeActivity;
import com.solvitor.smartzone.activity.LoginActivity;
import com.solvitor.smartzone.activity.NewUserActivity;
import com.solvitor.smartzone.activity.SettingActivity;
import com.solvitor.smartzone.activity.SplashActivity;
import com.solvitor.smartzone.activity.UserFragment;
import com.solvitor.smartzone.activity.UserInfoActivity;
import com.solvitor.smartzone.activity.WebViewActivity;
import com.solvitor.smartzone.data.AccountPrefs;
import com.solvitor.smartzone.data.DataManager;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RequestBuilder;
import com.solvitor.smartzone.network.ResponseParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import zoneserver.ZoneServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch update, activation, login, password change and reset, settings, about, profile avatar. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTest {

    /**
     * Resolves a string resource the same way the screens do, so assertions compare against the
     * exact shown text.
     */
    private static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Clicks, and answers the toast that follows. */
    private static String clickToast(Activity a, int id) {
        // The toast count is taken before the click, so a toast shown earlier in the test cannot
        // satisfy the wait.
        int n = ShadowToast.shownToastCount();
        click(a, id);
        waitFor(() -> ShadowToast.shownToastCount() > n);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The next screen, checked to be of the given class. */
    private static Intent next(Activity a, Class<?> c) {
        // getNextStartedActivity also consumes the intent, so a later call sees the screen started
        // after it.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Fills the three activation fields and submits; the phone field keeps whatever was typed into
     * it before.
     */
    private static String submit(NewUserActivity a, String pw, String repeat, String code) {
        type(a, R.id.et_passwd, pw);
        type(a, R.id.et_repeat_passwd, repeat);
        type(a, R.id.et_sms_code, code);
        return clickToast(a, R.id.btn_active);
    }

    /** The confirm dialog or menu showing (not the wait dialog). */
    private static Dialog shownDialog(int viewId) {
        // isShowing skips a dialog that is already closed, and the view id check skips one that
        // lacks that view.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Whether the image view shows a red picture (the photo the test's camera takes). */
    private static boolean isRed(View v) {
        Drawable d = ((ImageView) v).getDrawable();
        // No drawable, or a drawable that is not a bitmap, counts as not red.
        Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
        int c = b == null ? 0 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        // The thresholds leave room for JPEG loss in the photo written as 0xffff0000.
        return Color.red(c) > 240 && Color.green(c) < 16;
    }

    @Test
    public void launchOffersForcedUpdate() {
        // This offer makes the splash screen show the update dialog with its cancel button
        // disabled.
        ZoneServer.offerUpdate("1.1.0", 2);
        SplashActivity splash = start(SplashActivity.class, null);
        Dialog d = shownDialog(R.id.btn_confirm);
        assertEquals(s(R.string.find_new_version), text(d.getWindow().getDecorView(), R.id.tv_title));
        assertFalse(d.findViewById(R.id.btn_cancel).isEnabled());
        // Confirming opens the download link with ACTION_VIEW and finishes the splash screen.
        d.findViewById(R.id.btn_confirm).performClick();
        Intent view = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().endsWith("/download/smartzone.apk"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void activateFromLoginThenLogIn() {
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.et_phone, PHONE);
        type(login, R.id.et_passwd, PASSWORD);
        // A phone that was never activated is refused and sent on to activation.
        assertEquals(s(R.string.user_not_active_hint), clickToast(login, R.id.btn_login));
        next(login, NewUserActivity.class);
        AccountPrefs.putSession(login, PHONE, "stale"); // a session the server does not know: 0030
        assertEquals(s(R.string.user_need_re_active), clickToast(login, R.id.btn_login));
        Intent intent = next(login, NewUserActivity.class);
        // Mode 1 is what login asks for here; activationChecks sees 0 from the new-user button and
        // changePassword sees 2.
        assertEquals(1, intent.getIntExtra("edit_session_mode", -1));
        NewUserActivity user = start(NewUserActivity.class, intent);
        assertEquals(s(R.string.sms_code_send), clickToast(user, R.id.btn_get_sms_code));
        // One click checks the agreement box; activationChecks shows that submitting without it is
        // refused.
        click(user, R.id.cb_agree);
        // The code is the digits of the last SMS sent to the phone.
        String code = ZoneServer.lastSms(PHONE).replaceAll("\\D", "");
        assertEquals(s(R.string.active_new_user_success), submit(user, PASSWORD, PASSWORD, code));

        // A successful activation returns to login with the phone already filled in.
        login = start(LoginActivity.class, next(user, LoginActivity.class));
        assertEquals(PHONE, text(login, R.id.et_phone));
        type(login, R.id.et_passwd, "654321");
        // The server's message is placed into login_error, so the expected text is built the same
        // way.
        assertEquals(String.format(s(R.string.login_error), "密码错误"), clickToast(login, R.id.btn_login));
        type(login, R.id.et_passwd, PASSWORD);
        assertEquals(s(R.string.login_success), clickToast(login, R.id.btn_login));
        // Home at once, while DataManager is still loading the user
        start(HomeActivity.class, next(login, HomeActivity.class));
    }

    @Test
    public void activationChecks() {
        LoginActivity login = start(LoginActivity.class, null);
        click(login, R.id.btn_new_user);
        Intent intent = next(login, NewUserActivity.class);
        assertEquals(0, intent.getIntExtra("edit_session_mode", -1));
        NewUserActivity a = start(NewUserActivity.class, intent);
        // The phone has ten digits, one short of PHONE, so the first check fails on the phone
        // alone.
        type(a, R.id.et_phone, "1380000000");
        assertEquals(s(R.string.invalid_phone_hint), submit(a, PASSWORD, PASSWORD, "1"));
        type(a, R.id.et_phone, PHONE);
        // Each later submit breaks one more check, in order: matching passwords, the
        // five-character password, an empty code, then the unticked agreement. Each fix lets the
        // next check be reached.
        assertEquals(s(R.string.passwd_not_same_hint), submit(a, PASSWORD, "123457", "1"));
        assertEquals(s(R.string.passwd_format_hint), submit(a, "12345", "12345", "1"));
        assertEquals(s(R.string.invalid_sms_code_hint), submit(a, PASSWORD, PASSWORD, ""));
        assertEquals(s(R.string.agree_policy_hint), submit(a, PASSWORD, PASSWORD, "1"));
        ShadowChoreographer.setPaused(true); // the countdown runs with the clock, not at once
        // The next SMS request fails with this message, and the toast must carry it.
        ZoneServer.fail("100106", "0007", "短信发送失败");
        assertEquals(String.format(s(R.string.get_sms_code_error), "短信发送失败"), clickToast(a, R.id.btn_get_sms_code));
        assertTrue(a.findViewById(R.id.btn_get_sms_code).isEnabled()); // no code came: the user may ask again
    }

    @Test
    public void changePassword() {
        logIn();
        SettingActivity settings = start(SettingActivity.class, null);
        click(settings, R.id.item_change_passwd);
        Intent intent = next(settings, NewUserActivity.class);
        assertEquals(2, intent.getIntExtra("edit_session_mode", -1));
        NewUserActivity a = start(NewUserActivity.class, intent);
        // In mode 2 the code field takes the old password: 000000 is refused and PASSWORD is
        // accepted.
        assertEquals(s(R.string.old_passwd_error_hint), submit(a, "654321", "654321", "000000"));
        assertEquals(s(R.string.change_passwd_success), submit(a, "654321", "654321", PASSWORD));
        // After the change, login opens with the phone filled in and accepts the new password
        // 654321.
        LoginActivity login = start(LoginActivity.class, next(a, LoginActivity.class));
        assertEquals(PHONE, text(login, R.id.et_phone));
        type(login, R.id.et_passwd, "654321");
        assertEquals(s(R.string.login_success), clickToast(login, R.id.btn_login));
    }

    @Test
    public void forgottenPassword() {
        logIn(); // an activated phone
        LoginActivity login = start(LoginActivity.class, null);
        click(login, R.id.btn_forget_passwd);
        Intent intent = next(login, ForgetPasswdActivity.class);
        ForgetPasswdActivity f = start(ForgetPasswdActivity.class, intent);
        // The screen shows the phone that logIn saved.
        assertEquals(PHONE, text(f, R.id.tv_phone));
        // Answering no switches to the not-received view, so a fresh screen is started for the yes
        // path.
        click(f, R.id.btn_no);
        assertEquals(View.GONE, f.findViewById(R.id.receive_sms_ui).getVisibility());
        assertEquals(View.VISIBLE, f.findViewById(R.id.not_receive_sms_ui).getVisibility());

        f = start(ForgetPasswdActivity.class, intent);
        // Yes makes the server send a password by SMS and closes the screen.
        assertEquals(s(R.string.passwd_send), clickToast(f, R.id.btn_yes));
        assertTrue(f.isFinishing());
        // The login screen started earlier is still usable; the digits of that SMS are the
        // password it must accept.
        type(login, R.id.et_passwd, ZoneServer.lastSms(PHONE).replaceAll("\\D", ""));
        assertEquals(s(R.string.login_success), clickToast(login, R.id.btn_login));
    }

    @Test
    public void settingsUpdateAndLogOff() {
        logIn();
        // Home is started only so the test can see log-off finish it.
        HomeActivity home = start(HomeActivity.class, null);
        SettingActivity settings = start(SettingActivity.class, null);
        // No update is offered yet, so the check reports the latest version.
        assertEquals(s(R.string.latest_version), clickToast(settings, R.id.item_update));
        ZoneServer.offerUpdate("1.1.0", 1);
        click(settings, R.id.item_update);
        Dialog d = shownDialog(R.id.btn_confirm);
        assertEquals(s(R.string.find_new_version), text(d.getWindow().getDecorView(), R.id.tv_title));
        // This offer leaves cancel enabled, and pressing it closes the dialog.
        d.findViewById(R.id.btn_cancel).performClick();
        // The next update check fails with neither a code nor a message.
        ZoneServer.fail("100105", null, null);
        assertEquals(s(R.string.error_unknown), clickToast(settings, R.id.item_update)); // the cause, not a time-out

        // Log-off asks first. Confirming clears the session, returns to login with the phone as
        // the account extra, finishes Home and empties DataManager's houses.
        click(settings, R.id.item_logoff);
        d = shownDialog(R.id.btn_confirm);
        assertEquals(s(R.string.confirm_logoff), text(d.getWindow().getDecorView(), R.id.tv_msg));
        d.findViewById(R.id.btn_confirm).performClick();
        assertEquals(PHONE, next(settings, LoginActivity.class).getStringExtra("account"));
        assertFalse(AccountPrefs.isLoggedIn());
        waitFor(home::isFinishing);
        assertFalse(DataManager.getInstance().hasHouse());
    }

    @Test
    public void aboutShowsVersionAndPages() {
        // The about pages need no session, so this test skips logIn.
        SettingActivity settings = start(SettingActivity.class, null);
        click(settings, R.id.item_about);
        AboutActivity about = start(AboutActivity.class, next(settings, AboutActivity.class));
        // This literal has to follow the app's version name.
        assertEquals("1.0.4", text(about, R.id.tv_ver));
        click(about, R.id.item_usage);
        WebViewActivity web = start(WebViewActivity.class, next(about, WebViewActivity.class));
        assertEquals(s(R.string.about_item_usage), text(web, R.id.tv_title));
        // The usage page loads manual_url into its WebView; for the policy item only the intent's
        // url extra is checked.
        assertEquals(s(R.string.manual_url), shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        click(about, R.id.item_policy);
        assertEquals(s(R.string.policy_url), next(about, WebViewActivity.class).getStringExtra("url"));
    }

    @Test
    public void profileTakesNewAvatar() throws Exception {
        logIn();
        HomeActivity home = start(HomeActivity.class, null);
        // The Me tab is found among Home's fragments by its type, not by its position.
        Fragment me = home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof UserFragment).findFirst().get();
        View meAvatar = me.getView().findViewById(R.id.iv_avatar);
        meAvatar.performClick();
        UserInfoActivity info = start(UserInfoActivity.class, next(home, UserInfoActivity.class));
        // These values are the seed's profile for PHONE.
        assertEquals("张伟", text(info, R.id.tv_name));
        assertEquals(PHONE, text(info, R.id.tv_phone));
        assertEquals("阳光花园A栋502", text(info, R.id.tv_house));
        assertEquals("粤B12345", text(info, R.id.tv_car));

        click(info, R.id.iv_avatar);
        // Tapping the avatar opens a menu whose first entry is the camera.
        Dialog menu = shownDialog(R.id.menu_list);
        View camera = ((ViewGroup) menu.findViewById(R.id.menu_list)).getChildAt(0);
        assertEquals(s(R.string.from_camera), ((TextView) camera).getText().toString());
        camera.performClick();
        Intent capture = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera app writes its photo where it was asked to
        File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // A 300 by 200 image filled with red is written there as JPEG, so isRed can tell it from
        // the seed's blue avatar.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffff0000);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Robolectric does not pass results between screens, so each result is handed back with
        // receiveResult. The capture result makes the profile start the crop screen.
        shadowOf(info).receiveResult(capture, Activity.RESULT_OK, null);
        Intent cropIntent = shadowOf(info).getNextStartedActivityForResult().intent;
        CropImageActivity crop = start(CropImageActivity.class, cropIntent);
        // Confirming the crop must end it with RESULT_OK; that result is then returned to the
        // profile, which starts the upload.
        click(crop, R.id.btn_confirm);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        shadowOf(info).receiveResult(cropIntent, Activity.RESULT_OK, null);
        assertEquals(s(R.string.upload_image_success), waitForToast());

        waitFor(() -> isRed(meAvatar)); // the Me tab shows the new (red) avatar, not the seed's blue one
        // The server must now report the same photo URL that the app stored.
        String url = DataManager.getInstance().getUserInfo().avatar;
        RemoteApi.Response r = ZoneApp.getInstance().getRemoteApi().postRequest(
                RequestBuilder.buildUserInfoParams(AccountPrefs.getToken(), PHONE)).toBlocking().first();
        assertEquals(url, ResponseParser.getPhoto(r));
    }
}
