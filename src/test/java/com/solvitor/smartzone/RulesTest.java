package com.solvitor.smartzone;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.gson.Gson;
import com.solvitor.smartzone.data.House;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RemoteHead;
import com.solvitor.smartzone.network.ResponseParser;
import com.solvitor.smartzone.util.QrCodeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the requests and replies rest on: the head's mac, reply parsing, the access code. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTest {

    @Test
    public void headCarriesTheMacOfItsFields() throws Exception {
        RemoteHead head = RemoteHead.createHead("100103");
        String signed = "mcode=100103&mid=" + head.mid + "&date=" + head.date + "&time=" + head.time
                + "&ver=0001&msgatr=20&safeflg=11&key=" + RemoteApi.SIGN_KEY;
        byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.getBytes());
        assertEquals(String.format("%032X", new BigInteger(1, md5)), head.mac);
        assertTrue(head.time.matches("([01]\\d|2[0-3])[0-5]\\d[0-5]\\d"));
        // the request id carries the seconds: two requests a second apart differ
        assertEquals(head.date.substring(2) + head.time, head.mid.substring(0, 12));

        head.rcode = "0031";
        assertTrue(head.isNeedActive());
        assertFalse(head.isRetOK());
    }

    @Test
    public void listReplyGivesOneItemPerBody() {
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
        while (code.length() < 96) {
            code.append(code.length() % 10);
        }
        String order = QrCodeUtils.buildOrderCode(code.toString(), false);
        assertTrue(order.startsWith("ABCDEF6789012345"));
        assertEquals(6 + 10 + 12 + 52 + 16, order.length());
        assertNull(QrCodeUtils.buildOrderCode("short", false));

        Bitmap bitmap = QrCodeUtils.createQrCode(order, 300, 300);
        assertEquals(300, bitmap.getWidth());
        // the quiet zone is white, the finder pattern's corner black
        assertEquals(Color.WHITE, bitmap.getPixel(0, 0));
        boolean black = false;
        for (int x = 0; x < 150 && !black; x++) {
            black = bitmap.getPixel(x, x) == Color.BLACK;
        }
        assertTrue(black);
    }
}
