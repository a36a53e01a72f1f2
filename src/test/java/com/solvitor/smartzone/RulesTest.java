/*
 * Robolectric checks, on the shared AppTest base, of the rules the app's requests and helpers
 * keep: the request head's MD5 mac and id, Gson replies turned into House items, the order code
 * and its QR bitmap, the file and bitmap helpers, the image loader's caches across destroy and
 * init, and the geometry of LetterCircleView. The image loader test fetches from the URL that
 * TestZoneApp stores in the smartzone.api_url property, so it depends on that app's onCreate
 * having run.
 */
package com.solvitor.smartzone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.solvitor.smartzone.data.House;
import com.solvitor.smartzone.image.FileUtils;
import com.solvitor.smartzone.image.ImageLoaderWrapper;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RemoteHead;
import com.solvitor.smartzone.network.ResponseParser;
import com.solvitor.smartzone.ui.LetterCircleView;
import com.solvitor.smartzone.util.BitmapUtils;
import com.solvitor.smartzone.util.QrCodeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the requests and replies rest on: the head's mac, reply parsing, the access code; and
 * those of the file, image and view helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTest {

    @Test
    public void headCarriesTheMacOfItsFields() throws Exception {
        RemoteHead head = RemoteHead.createHead("100103");
        // The mac is the MD5 of exactly this field string, in this order and ending with the key,
        // so any change to order, separators or fixed values gives a different digest.
        String signed = "mcode=100103&mid=" + head.mid + "&date=" + head.date + "&time=" + head.time
                + "&ver=0001&msgatr=20&safeflg=11&key=" + RemoteApi.SIGN_KEY;
        byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.getBytes());
        // BigInteger(1, ...) reads the digest as unsigned, and %032X pads it to 32 upper-case hex
        // digits, so a digest with leading zero bytes still compares in full.
        assertEquals(String.format("%032X", new BigInteger(1, md5)), head.mac);
        // Six digits on a 24-hour clock: hours 00 to 23, minutes and seconds 00 to 59.
        assertTrue(head.time.matches("([01]\\d|2[0-3])[0-5]\\d[0-5]\\d"));
        // the request id carries the seconds: two requests a second apart differ
        assertEquals(head.date.substring(2) + head.time, head.mid.substring(0, 12));

        head.rcode = "0031";
        assertTrue(head.isNeedActive());
        assertFalse(head.isRetOK());
    }

    @Test
    public void listReplyGivesOneItemPerBody() {
        // The first body spells the key communtity, and its value is still expected in mCommunity
        // below, so the parser must accept that spelling.
        RemoteApi.Response reply = new Gson().fromJson("{\"head\":[{\"rcode\":\"0000\"}],\"body\":["
                + "{\"house\":\"H1\",\"communtity\":\"阳光花园\"},{\"house\":\"H2\",\"community\":\"翠湖苑\"}]}",
                RemoteApi.Response.class);
        List<House> houses = ResponseParser.parseHouses(reply);
        assertEquals(2, houses.size());
        assertEquals("阳光花园", houses.get(0).mCommunity);
        assertEquals("H2", houses.get(1).mHouse);
    }

    @Test
    public void accessCodeIsDrawnAndSigned() {
        StringBuilder code = new StringBuilder("ABCDEF");
        // Each pass appends the current length mod 10, so after ABCDEF (length 6) come 6, 7, 8, 9,
        // 0, 1 and so on up to 96 characters, and the text starts ABCDEF6789012345.
        while (code.length() < 96) {
            code.append(code.length() % 10);
        }
        String order = QrCodeUtils.buildOrderCode(code.toString(), false);
        assertTrue(order.startsWith("ABCDEF6789012345"));
        // The five segment lengths add up to 96, the same length as the input.
        assertEquals(6 + 10 + 12 + 52 + 16, order.length());
        // Input too short for the layout gives null, not a partial code.
        assertNull(QrCodeUtils.buildOrderCode("short", false));

        Bitmap bitmap = QrCodeUtils.createQrCode(order, 300, 300);
        assertEquals(300, bitmap.getWidth());
        // the quiet zone is white, the finder pattern's corner black
        assertEquals(Color.WHITE, bitmap.getPixel(0, 0));
        boolean black = false;
        // Walking the diagonal from the white corner must reach a black pixel within the first
        // half, where the top-left finder pattern lies.
        for (int x = 0; x < 150 && !black; x++) {
            black = bitmap.getPixel(x, x) == Color.BLACK;
        }
        assertTrue(black);
        // asked smaller than the code needs, it is drawn at the size it needs
        bitmap = QrCodeUtils.createQrCode(order, 20, 20);
        // White at (0, 0) and black at (4, 4) mean one pixel per module after a four-pixel margin,
        // which is the QR standard's four-module quiet zone.
        assertEquals(Color.WHITE, bitmap.getPixel(0, 0));
        assertEquals(Color.BLACK, bitmap.getPixel(4, 4));
    }

    @Test
    public void fileHelpersAnswerTruly() throws Exception {
        // The 2048L literal keeps the expected product in long arithmetic, so the check fails if
        // parseMegabytes wraps at int range.
        assertEquals(2048L * FileUtils.MB, FileUtils.parseMegabytes("2048"));
        // A dot in a directory name is not an extension; only a dot in the last path segment is
        // cut.
        assertEquals("/a.b/c", FileUtils.removeExtension("/a.b/c"));
        assertEquals("/a.b/c", FileUtils.removeExtension("/a.b/c.png"));
        File plain = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plain");
        assertTrue(plain.createNewFile());
        // plain is a regular file, so no directory can be made under it, and createParentDirs must
        // report false.
        assertFalse(FileUtils.createParentDirs(plain + "/sub/x.png"));
        // no picture to compress (as a QR code that could not be drawn)
        assertFalse(BitmapUtils.saveBitmapToFile(null, Bitmap.CompressFormat.JPEG, plain + ".jpg"));
    }

    @Test
    public void imageLoaderTakesEachInitsSettings() {
        Context ctx = RuntimeEnvironment.getApplication();
        // ImageLoader is a process-wide singleton. Destroying it first drops any configuration an
        // earlier test left, so this init takes effect.
        ImageLoaderWrapper.destroy();
        ImageLoaderWrapper.init(ctx, 0, -1, -1, ImageLoaderWrapper.DEFAULT_CONFIG);
        // the default disk cache is in the app's storage, not at the root
        File external = new File(Environment.getExternalStorageDirectory(), ImageLoaderWrapper.CACHE_DIR);
        // The expected disk cache depends on the storage state: CACHE_DIR under external storage
        // when it is mounted, otherwise the app's cache directory.
        assertEquals(FileUtils.isExternalStorageMounted() ? external : ctx.getCacheDir(),
                ImageLoader.getInstance().getDiskCache().getDirectory());
        // after destroy, an init with a memory size caches in memory again
        ImageLoaderWrapper.destroy();
        ImageLoaderWrapper.init(ctx);
        // The URL points at the server that TestZoneApp set in this property during onCreate.
        String url = System.getProperty("smartzone.api_url") + "/pic/repair.png";
        ImageView view = new ImageView(ctx);
        ImageLoaderWrapper.displayImage(url, view);
        // displayImage works asynchronously, and the drawable is set only after the fetch
        // finishes.
        waitFor(() -> view.getDrawable() != null);
        assertFalse(MemoryCacheUtils.findCacheKeysForImageUri(url, ImageLoaderWrapper.getMemoryCache()).isEmpty());
        // Destroyed again so later tests start without this configuration.
        ImageLoaderWrapper.destroy();
    }

    @Test
    public void letterCircleIsCentredInsideItsPadding() {
        LetterCircleView view = new LetterCircleView(RuntimeEnvironment.getApplication());
        // With 20 px padding on the left and top, the 100 px view's content box spans 20 to 100 on
        // each axis. That makes it 80 px across with its centre at 60, so the radius is 40.
        view.setPadding(20, 20, 0, 0);
        int exactly = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
        view.measure(exactly, exactly);
        view.layout(0, 0, 100, 100);
        Canvas canvas = new Canvas();
        view.draw(canvas);
        ShadowCanvas.CirclePaintHistoryEvent circle = shadowOf(canvas).getDrawnCircle(0);
        assertEquals(60, circle.centerX, 0);
        assertEquals(60, circle.centerY, 0);
        assertEquals(40, circle.radius, 0);
        ShadowCanvas.TextHistoryEvent letter = shadowOf(canvas).getDrawnTextEvent(0);
        Rect bounds = new Rect();
        // The bounds are measured with the paint the letter was drawn with, so the expected x
        // allows for the glyph's own offset: 60 minus the centre of its bounds.
        letter.paint.getTextBounds("#", 0, 1, bounds);
        assertEquals(60 - bounds.centerX(), letter.x, 0);
    }
}
