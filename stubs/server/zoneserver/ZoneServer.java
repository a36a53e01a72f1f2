// Stands in for the app's backend: the API server (one JSON endpoint that dispatches on
// head.mcode) and the image server (POST /pic_upload.php, GET of the stored images), with the
// SMS gateway (codes and passwords are printed on the console) and the payment notices (a test
// marks an order paid). Data is kept in memory, loaded at start from seed.json.
package zoneserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ZoneServer {
    private static final String SEED = "stubs/server/seed.json";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmmss");
    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("yyyyMM");
    private static final String[] HOUSE_KEYS = {"city", "community", "room", "house", "name", "phonenumber", "Identitycard"};
    private static final String[] PAY_ITEMS = {"物业费", "停车费", "维修费"};

    private static ZoneServer running;

    private final HttpServer http;
    private final Random random = new Random();
    private final JsonObject app;
    private final JsonArray accounts, houses, repairTypes, publishTypes;
    private final Map<String, String> codes = new HashMap<>(), sessions = new HashMap<>(), tokens = new HashMap<>();
    private final Map<String, JsonObject> quotes = new HashMap<>(), orders = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> sms = new ConcurrentHashMap<>();
    private final Set<String> paid = ConcurrentHashMap.newKeySet();
    private final Map<String, String[]> failing = new ConcurrentHashMap<>();
    private final Map<String, String> next = new ConcurrentHashMap<>();
    private int seq = 2000;
    private boolean held;

    /** An error reply: the head gets rcode and desc, the body stays empty. */
    static class Fail extends RuntimeException {
        final String rcode;

        Fail(String rcode, String desc) {
            super(desc);
            this.rcode = rcode;
        }
    }

    public static void main(String[] args) throws IOException {
        ZoneServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 9885);
        System.out.println("ZoneServer listening on " + server.url());
    }

    /** Starts a server on 127.0.0.1 (port 0 takes a free port) with the seed file. */
    public static synchronized ZoneServer start(int port) throws IOException {
        running = new ZoneServer(port);
        running.http.start();
        return running;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        synchronized (this) {
            held = false;
            notifyAll();
        }
        http.stop(0);
    }

    /** The last SMS text sent to the phone (verify code of 100106, new password of 100111). */
    public static String lastSms(String phone) {
        return running.sms.get(phone);
    }

    /** Payment notice: the order (its innerid, or the requestid it pays) counts as paid from now on. */
    public static void markPaid(String id) {
        running.paid.add(id);
    }

    /** The push id the account last registered (100108). */
    public static String pushId(String phone) {
        return str(running.account(phone), "jpushid");
    }

    /**
     * From now on every request of the mcode fails: its head gets rcode and desc, or, rcode being
     * null, no reply comes (HTTP 404).
     */
    public static void fail(String mcode, String rcode, String desc) {
        running.failing.put(mcode, new String[]{rcode, desc});
    }

    /** The next request of this mcode gets this reply text, not the server's own answer. */
    public static void answerNext(String mcode, String reply) {
        running.next.put(mcode, reply);
    }

    /** While held, every request waits for its answer, as on a slow network. */
    public static void hold(boolean held) {
        synchronized (running) {
            running.held = held;
            running.notifyAll();
        }
    }

    /** The visitor of the house's invite has come: the invite is ended with status 1 from now on. */
    public static void visitorCame(String house, String visitname) {
        find(list(find(running.houses, "house", house), "invites"), "visitname", visitname).addProperty("came", true);
    }

    /** A new release: the server's version becomes this one, offered as update 1, or 2 (forced). */
    public static void offerUpdate(String version, int type) {
        running.app.addProperty("version", version);
        running.app.addProperty("appupdate", type);
    }

    private ZoneServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        String text = new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8).replace("{base}", url());
        Matcher m = Pattern.compile("\\{([dm])([+-]?\\d+)\\}").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int n = Integer.parseInt(m.group(2));
            m.appendReplacement(sb, "d".equals(m.group(1)) ? LocalDate.now().plusDays(n).format(DATE) : YearMonth.now().plusMonths(n).format(MONTH));
        }
        m.appendTail(sb);
        JsonObject seed = JsonParser.parseString(sb.toString()).getAsJsonObject();
        app = seed.getAsJsonObject("app");
        accounts = seed.getAsJsonArray("accounts");
        houses = seed.getAsJsonArray("houses");
        repairTypes = seed.getAsJsonArray("repairtypes");
        publishTypes = seed.getAsJsonArray("publishtypes");
        // placeholder pictures: one solid square each
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("images").entrySet()) {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.decode(e.getValue().getAsString()));
            g.fillRect(0, 0, 64, 64);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            files.put(e.getKey(), out.toByteArray());
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("pages").entrySet()) {
            files.put(e.getKey(), e.getValue().getAsString().getBytes(StandardCharsets.UTF_8));
        }
    }

    // Runs on the server's one dispatcher thread, so requests never overlap.
    private void handle(HttpExchange ex) throws IOException {
        synchronized (this) {
            while (held) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
        byte[] in = ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getPath();
        boolean post = "POST".equals(ex.getRequestMethod());
        byte[] out;
        String type;
        if (post && "/pic_upload.php".equals(path)) {
            out = upload(in, ex.getRequestHeaders().getFirst("Content-Type")).getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=utf-8";
        } else if (post && "/".equals(path)) {
            String reply = api(new String(in, StandardCharsets.UTF_8));
            out = reply == null ? null : reply.getBytes(StandardCharsets.UTF_8);
            type = "application/json;charset=utf-8";
        } else {
            out = path.startsWith("/pic/") ? files.get(path.substring(5)) : null;
            type = path.endsWith(".html") ? "text/html; charset=utf-8" : path.endsWith(".png") ? "image/png" : "image/jpeg";
        }
        if (out == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        }
        ex.close();
    }

    // The client writes the multipart body by hand: one part, single-quoted attributes, no CRLF
    // after the closing boundary.
    private String upload(byte[] in, String contentType) {
        String text = new String(in, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        int start = text.indexOf("\r\n\r\n", text.indexOf(delimiter)) + 4;
        int end = text.lastIndexOf("\r\n" + delimiter);
        String name = "u" + (++seq) + ".jpg";
        files.put(name, Arrays.copyOfRange(in, start, end < start ? in.length : end));
        return url() + "/pic/" + name;
    }

    private String api(String text) {
        JsonObject head = new JsonObject();
        JsonArray out = new JsonArray();
        try {
            JsonObject request = JsonParser.parseString(text).getAsJsonObject();
            head = request.getAsJsonArray("head").get(0).getAsJsonObject();
            String[] failure = failing.get(str(head, "mcode"));
            if (failure != null && failure[0] == null) {
                return null;
            } else if (failure != null) {
                throw new Fail(failure[0], failure[1]);
            }
            String reply = next.remove(str(head, "mcode"));
            if (reply != null) {
                return reply;
            }
            dispatch(str(head, "mcode"), request.getAsJsonArray("body").get(0).getAsJsonObject(), out);
            head.addProperty("rcode", "0000");
            head.addProperty("desc", "成功");
        } catch (Fail f) {
            out = new JsonArray();
            head.addProperty("rcode", f.rcode);
            head.addProperty("desc", f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            out = new JsonArray();
            head.addProperty("rcode", "0009");
            head.addProperty("desc", "请求数据有误");
        }
        JsonObject reply = new JsonObject();
        JsonArray heads = new JsonArray();
        heads.add(head);
        reply.add("head", heads);
        reply.add("body", out);
        return reply.toString();
    }

    private void dispatch(String mcode, JsonObject b, JsonArray out) {
        switch (mcode) {
            case "100105": { // update check
                JsonObject r = obj("downurl", str(app, "downurl"), "msg", str(app, "msg"));
                r.addProperty("appupdate",
                        compareVersions(str(app, "version"), str(b, "version")) > 0 ? num(app, "appupdate") : 0);
                out.add(r);
                return;
            }
            case "100106": { // SMS code
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(str(b, "phonenumber"), code);
                sendSms(str(b, "phonenumber"), "验证码：" + code);
                return;
            }
            case "100102": { // activation, answers the session the login sends
                String phone = str(b, "phonenumber");
                if (str(b, "verify") == null || !str(b, "verify").equals(codes.get(phone))) {
                    throw new Fail("0002", "验证码错误");
                }
                codes.remove(phone);
                JsonObject a = account(phone);
                if (a == null) {
                    a = obj("phone", phone, "name", "", "photo", "");
                    accounts.add(a);
                }
                a.addProperty("password", str(b, "password"));
                sessions.put(phone, newId());
                out.add(obj("sessid", sessions.get(phone)));
                return;
            }
            case "100103": { // login; the app stores the token as its session too
                String phone = str(b, "phonenumber");
                String sessid = str(b, "sessid");
                JsonObject a = account(phone);
                if (a == null || sessid == null || !(sessid.equals(sessions.get(phone)) || phone.equals(tokens.get(sessid)))) {
                    throw new Fail("0030", "账号未激活，请先激活");
                }
                if (!Objects.equals(str(a, "password"), str(b, "password"))) {
                    throw new Fail("0003", "密码错误");
                }
                String token = newId();
                tokens.put(token, phone);
                out.add(obj("sessid", token));
                return;
            }
            case "100104": { // password change
                JsonObject a = account(user(b));
                if (!Objects.equals(str(a, "password"), str(b, "oldpassword"))) {
                    throw new Fail("0003", "原密码错误");
                }
                a.addProperty("password", str(b, "newpassword"));
                return;
            }
            case "100111": { // password reset, the new one goes out by SMS
                JsonObject a = account(str(b, "phonenumber"));
                if (a == null) {
                    throw new Fail("0006", "该手机号未注册");
                }
                a.addProperty("password", String.format("%06d", random.nextInt(1000000)));
                sendSms(str(a, "phone"), "您的新密码：" + str(a, "password"));
                return;
            }
            case "100108": // push id
                account(user(b)).addProperty("jpushid", str(b, "jpushid"));
                return;
            case "100110": // avatar
                account(user(b)).addProperty("photo", str(b, "photo"));
                return;
            case "500101": { // the user's houses
                String phone = user(b);
                for (JsonElement e : houses) {
                    if (phone.equals(str(e.getAsJsonObject(), "phonenumber"))) {
                        JsonObject h = new JsonObject();
                        for (String key : HOUSE_KEYS) {
                            h.add(key, e.getAsJsonObject().get(key));
                        }
                        out.add(h);
                    }
                }
                return;
            }
            case "500102": { // profile
                JsonObject a = account(user(b));
                out.add(obj("photo", str(a, "photo"), "name", str(a, "name")));
                return;
            }
        }

        JsonObject h = house(b);
        String today = LocalDate.now().format(DATE);
        String now = LocalTime.now().format(TIME);
        switch (mcode) {
            case "500201": // the owner's access code, new each day
                out.add(obj("qrcode", hash("SHA-512", str(h, "house") + str(h, "phonenumber") + today)));
                return;
            case "500202":
                out.addAll(list(h, "doors"));
                return;
            case "500207":
                for (JsonElement e : list(h, "records")) {
                    if (inRange(str(e.getAsJsonObject(), "date"), b, "begindate", "enddate")) {
                        out.add(e);
                    }
                }
                return;
            case "500204": // visitor requests; result 99 asks for all
                for (JsonElement e : list(h, "visitors")) {
                    JsonObject v = e.getAsJsonObject();
                    if (inRange(str(v, "visitdate"), b, "begindate", "enddate")
                            && (num(b, "result") == 99 || num(b, "result") == num(v, "result"))) {
                        out.add(v);
                    }
                }
                return;
            case "500205": { // agree (0) or refuse (1)
                JsonObject v = need(find(list(h, "visitors"), "orderid", str(b, "orderid")), "访客申请");
                if (num(v, "result") != -1) {
                    throw new Fail("0005", "该访客申请已处理");
                }
                v.addProperty("result", num(b, "result"));
                v.addProperty("remark", str(b, "remark") == null ? "" : str(b, "remark"));
                addStep(v, str(h, "name"), num(b, "result") == 0 ? "业主同意来访" : "业主拒绝来访：" + str(v, "remark"));
                return;
            }
            case "500210": { // process log of a visitor request of the house
                JsonObject v = need(find(list(h, "visitors"), "orderid", str(b, "orderid")), "访客申请");
                out.addAll(list(v, "steps"));
                return;
            }
            case "500209": { // process log of an invite of the house (barcode = its qrcode)
                JsonObject i = need(find(list(h, "invites"), "qrcode", str(b, "barcode")), "邀请");
                out.addAll(list(i, "steps"));
                return;
            }
            case "500203": { // new invite
                JsonObject i = obj("visitname", str(b, "visitname"), "visitphonenumber", str(b, "visitphonenumber"),
                        "visitdate", str(b, "visitdate"), "visittime", str(b, "visittime"), "vehicleno", str(b, "vehicleno"),
                        "img", "", "paperimg", "");
                i.addProperty("qrcode", hash("SHA-512", str(h, "house") + str(b, "visitphonenumber") + newId()));
                i.addProperty("status", 0);
                list(h, "invites").add(i);
                addStep(i, str(h, "name"), "业主发出邀请");
                return;
            }
            case "500208": // invites from begindate on (they are dated ahead); 1 once the visitor came, else 2 once the day is past
                for (JsonElement e : list(h, "invites")) {
                    JsonObject i = e.getAsJsonObject();
                    if (str(i, "visitdate").compareTo(str(b, "begindate")) >= 0) {
                        i.addProperty("status", i.has("came") ? 1 : str(i, "visitdate").compareTo(today) < 0 ? 2 : 0);
                        out.add(i);
                    }
                }
                return;
            case "500311": { // new post
                JsonObject p = obj("displayid", "D" + (++seq), "title", str(b, "title"), "detail", str(b, "word"),
                        "date", str(b, "date"), "time", str(b, "time"));
                p.add("operation", new JsonArray());
                addOperation(p, "业主发布", 1);
                addOperation(p, "等待物业审核", 3);
                list(h, "posts").add(p);
                return;
            }
            case "500312":
                out.addAll(list(h, "posts"));
                return;
            case "500313":
                out.add(need(find(list(h, "posts"), "displayid", str(b, "displayid")), "信息"));
                return;
            case "500314": { // withdraw
                JsonObject p = need(find(list(h, "posts"), "displayid", str(b, "displayid")), "信息");
                if (num(p, "status") == 2) {
                    throw new Fail("0005", "该信息已撤回");
                }
                addOperation(p, "业主撤回", 2);
                return;
            }
            case "500315":
                for (JsonElement e : publishTypes) {
                    out.add(obj("type", e.getAsString()));
                }
                return;
            case "500501":
                for (JsonElement e : repairTypes) {
                    out.add(obj("type", e.getAsString()));
                }
                return;
            case "500502": { // new repair; title is the place
                JsonObject r = obj("repairid", "R" + (++seq), "title", str(b, "title"), "place", str(b, "title"),
                        "type", str(b, "type"), "word", str(b, "detail"), "remark", str(b, "detail"),
                        "contactname", str(b, "contactname"), "contactphone", str(b, "contactphone"),
                        "opdate", str(b, "date"), "optime", str(b, "time"));
                r.add("picture", str(b, "picture") == null ? new JsonObject() : JsonParser.parseString(str(b, "picture")));
                list(r, "schedule").add(step(1, str(b, "date"), str(b, "time")));
                list(h, "repairs").add(r);
                return;
            }
            case "500504":
                for (JsonElement e : list(h, "repairs")) {
                    JsonObject r = e.getAsJsonObject();
                    if (inRange(str(r, "opdate"), b, "begindate", "enddate")) {
                        JsonObject item = r.deepCopy();
                        item.addProperty("status", num(last(r), "status"));
                        out.add(item);
                    }
                }
                return;
            case "500505":
                out.add(need(find(list(h, "repairs"), "repairid", str(b, "repairid")), "维修单"));
                return;
            case "500503": { // acceptance: 0 agree, 1 not satisfied
                JsonObject s = step(num(b, "result") == 0 ? 7 : 8, today, now);
                s.addProperty("remark", str(b, "appraise"));
                answer(repairAt(h, str(b, "repairid"), 6, "该维修单当前无需验收"), s);
                return;
            }
            case "500506": { // rating
                JsonObject r = repairAt(h, str(b, "repairid"), 13, "该维修单当前无需评价");
                r.add("comment", JsonParser.parseString(str(b, "comment")));
                answer(r, step(14, today, now));
                return;
            }
            case "500601": { // new complaint
                JsonObject c = obj("complainid", "C" + (++seq), "title", str(b, "title"), "detail", str(b, "detail"),
                        "involves", str(h, "community") + str(h, "room"), "date", today, "time", now,
                        "replydate", "", "replytime", "", "replydetail", "", "replyperson", "");
                c.addProperty("status", 0);
                list(h, "complaints").add(c);
                return;
            }
            case "500602":
                out.add(need(find(list(h, "complaints"), "complainid", str(b, "complainid")), "投诉"));
                return;
            case "500603":
                for (JsonElement e : list(h, "complaints")) {
                    if (inRange(str(e.getAsJsonObject(), "date"), b, "begindate", "enddate")) {
                        out.add(e);
                    }
                }
                return;
            case "500701": { // notices, 20 a page
                JsonArray notices = list(h, "notices");
                int page = num(b, "itempage");
                for (int i = Math.max(0, (page - 1) * 20); i < Math.min(notices.size(), page * 20); i++) {
                    out.add(notices.get(i));
                }
                return;
            }
            case "500401": // bills due
                out.addAll(list(h, "bills"));
                return;
            case "500407": // property payments made; the range is of days (yyyyMMdd) despite the keys
                for (JsonElement e : list(h, "paid")) {
                    JsonObject p = e.getAsJsonObject();
                    if (num(p, "payitem") == 0 && inRange(str(p, "date"), b, "beginmonth", "endmonth")) {
                        out.add(e);
                    }
                }
                return;
            case "500410": // every payment
                for (JsonElement e : list(h, "paid")) {
                    JsonObject p = e.getAsJsonObject();
                    String date = str(p, "date");
                    JsonObject r = obj("date", date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6),
                            "time", str(p, "time"), "item", str(p, "item"));
                    r.addProperty("fee", num(p, "payfee") - num(p, "discount"));
                    r.addProperty("type", num(p, "payitem"));
                    out.add(r);
                }
                return;
            case "500403":
                out.addAll(list(h, "cars"));
                return;
            case "500404": { // parking fee quote for a number of months
                JsonObject car = need(find(list(h, "cars"), "vehicleno", str(b, "vehicleno")), "车辆");
                int number = num(b, "number");
                if (number < 1) {
                    throw new Fail("0005", "月数有误");
                }
                String valid = str(car, "validmonth");
                JsonObject q = obj("requestid", "Q" + (++seq), "vehicleno", str(car, "vehicleno"), "validdate", valid,
                        "newvaliddate", YearMonth.parse(valid, MONTH).plusMonths(number).format(MONTH), "house", str(h, "house"));
                q.addProperty("number", number);
                q.addProperty("payfee", num(car, "monthfee") * number);
                quotes.put(str(q, "requestid"), q);
                out.add(q);
                return;
            }
            case "500406": { // pay order for a bill (0), a parking quote (1) or a repair (2)
                int item = num(b, "payitem");
                String requestid = str(b, "requestid");
                int owed;
                if (item == 0) {
                    JsonObject bill = need(find(list(h, "bills"), "requestid", requestid), "账单");
                    owed = num(bill, "payfee") - num(bill, "discount");
                } else if (item == 1) {
                    JsonObject q = quotes.get(requestid);
                    if (q == null || !str(h, "house").equals(str(q, "house"))) {
                        throw new Fail("0005", "缴费单不存在");
                    }
                    owed = num(q, "payfee");
                } else {
                    owed = num(last(repairAt(h, requestid, 11, "该维修单当前无需支付")), "cost");
                }
                if (num(b, "payfee") != owed) {
                    throw new Fail("0005", "支付金额不符");
                }
                String innerid = "P" + (++seq);
                JsonObject o = obj("innerid", innerid, "house", str(h, "house"), "requestid", requestid, "date", today, "time", now);
                o.addProperty("type", num(b, "type"));
                o.addProperty("payitem", item);
                o.addProperty("payfee", owed);
                orders.put(innerid, o);
                String nonce = newId();
                String stamp = String.valueOf(System.currentTimeMillis() / 1000);
                // A real Alipay order string for payV2 is signed and carries fields such as app_id
                // and biz_content; this one holds only out_trade_no, total_amount and subject.
                JsonObject r = obj("innerid", innerid, "wxappid", "YOUR_WECHAT_APP_ID", "wxpartnerid", "1000000001",
                        "wxprepayid", "wx" + innerid, "wxnoncestr", nonce, "wxtimestamp", stamp,
                        "aliorderid", "out_trade_no=" + innerid + "&total_amount=" + String.format("%.2f", owed / 100.0)
                                + "&subject=" + PAY_ITEMS[item]);
                // WeChat Pay takes its MD5 sign only after the merchant key is appended as &key=;
                // this one hashes the listed fields alone.
                r.addProperty("wxsign", hash("MD5", "appid=YOUR_WECHAT_APP_ID&noncestr=" + nonce
                        + "&package=Sign=WXPay&partnerid=1000000001&prepayid=wx" + innerid + "&timestamp=" + stamp));
                r.addProperty("type", num(b, "type"));
                out.add(r);
                return;
            }
            case "500408": { // order result: paid only once the payment notice came
                JsonObject o = orders.get(str(b, "innerid"));
                if (o == null || !str(h, "house").equals(str(o, "house"))) {
                    throw new Fail("0005", "订单不存在");
                }
                boolean isPaid = paid.contains(str(o, "innerid")) || paid.contains(str(o, "requestid"));
                if (isPaid && !o.has("settled")) {
                    settle(h, o, today, now);
                }
                JsonObject r = obj("date", str(o, "date"), "time", str(o, "time"), "reason", isPaid ? "" : "订单未支付");
                r.addProperty("payresult", isPaid ? 1 : 0);
                r.addProperty("type", num(o, "type"));
                r.addProperty("payfee", num(o, "payfee"));
                out.add(r);
                return;
            }
            case "500801": // finance report of one month (yyyyMM under "month")
                for (JsonElement e : list(h, "finance")) {
                    if (Objects.equals(str(e.getAsJsonObject(), "month"), str(b, "month"))) {
                        out.add(e);
                    }
                }
                return;
            case "500802": // parking state
                out.addAll(list(h, "parking"));
                return;
            default:
                throw new Fail("0001", "不支持的请求");
        }
    }

    // A paid order clears what it paid for and joins the payment records.
    private void settle(JsonObject h, JsonObject o, String today, String now) {
        int item = num(o, "payitem");
        JsonObject p = obj("innerid", str(o, "innerid"), "date", today, "time", now, "item", PAY_ITEMS[item]);
        p.addProperty("paytype", num(o, "type"));
        p.addProperty("payitem", item);
        p.addProperty("payfee", num(o, "payfee"));
        p.addProperty("discount", 0);
        JsonArray detail = new JsonArray();
        JsonObject line = obj("item", PAY_ITEMS[item]);
        line.addProperty("fee", num(o, "payfee"));
        if (item == 0) {
            JsonObject bill = find(list(h, "bills"), "requestid", str(o, "requestid"));
            list(h, "bills").remove(bill);
            p.addProperty("payfee", num(bill, "payfee"));
            p.addProperty("discount", num(bill, "discount"));
            p.addProperty("effectmonth", str(bill, "feemonth"));
            detail = bill.getAsJsonArray("detail");
        } else if (item == 1) {
            JsonObject q = quotes.get(str(o, "requestid"));
            find(list(h, "cars"), "vehicleno", str(q, "vehicleno")).addProperty("validmonth", str(q, "newvaliddate"));
            p.addProperty("effectmonth", str(q, "newvaliddate"));
            line.addProperty("notice", str(q, "vehicleno") + " " + num(q, "number") + "个月");
            detail.add(line);
        } else {
            JsonObject r = find(list(h, "repairs"), "repairid", str(o, "requestid"));
            JsonObject s = step(12, today, now);
            s.addProperty("cost", num(o, "payfee"));
            answer(r, s);
            r.getAsJsonArray("schedule").add(step(13, today, now));
            p.addProperty("effectmonth", today.substring(0, 6));
            line.addProperty("notice", str(r, "title"));
            detail.add(line);
        }
        p.add("detail", detail);
        list(h, "paid").add(p);
        o.addProperty("settled", true);
    }

    private JsonObject repairAt(JsonObject h, String repairid, int status, String desc) {
        JsonObject r = need(find(list(h, "repairs"), "repairid", repairid), "维修单");
        if (num(last(r), "status") != status) {
            throw new Fail("0005", desc);
        }
        return r;
    }

    private static JsonObject last(JsonObject repair) {
        JsonArray schedule = repair.getAsJsonArray("schedule");
        return schedule.get(schedule.size() - 1).getAsJsonObject();
    }

    // The last step of a repair's schedule waits on the owner (6 accept, 11 pay, 13 rate): the
    // owner's answer takes its place.
    private static void answer(JsonObject repair, JsonObject step) {
        JsonArray schedule = repair.getAsJsonArray("schedule");
        schedule.set(schedule.size() - 1, step);
    }

    private static JsonObject step(int status, String date, String time) {
        JsonObject s = obj("date", date, "time", time);
        s.addProperty("status", status);
        return s;
    }

    private static void addOperation(JsonObject post, String detail, int status) {
        JsonObject op = obj("detail", detail, "date", LocalDate.now().format(DATE), "time", LocalTime.now().format(TIME));
        op.addProperty("status", status);
        post.getAsJsonArray("operation").add(op);
        post.addProperty("status", status);
    }

    // A step of the process log that a visitor request or an invite keeps under "steps".
    private static void addStep(JsonObject item, String operator, String detail) {
        list(item, "steps").add(obj("operator", operator, "opdetail", detail,
                "opdate", LocalDate.now().format(DATE), "optime", LocalTime.now().format(TIME)));
    }

    private void sendSms(String phone, String text) {
        sms.put(phone, text);
        System.out.println("[SMS to " + phone + "] " + text);
    }

    // The phone of the login token the request carries as sessid.
    private String user(JsonObject b) {
        String phone = tokens.get(str(b, "sessid"));
        if (phone == null) {
            throw new Fail("0031", "登录已失效，请重新登录");
        }
        return phone;
    }

    private JsonObject house(JsonObject b) {
        String phone = user(b);
        JsonObject h = find(houses, "house", str(b, "house"));
        if (h == null || !phone.equals(str(h, "phonenumber"))) {
            throw new Fail("0004", "房屋不存在");
        }
        return h;
    }

    private JsonObject account(String phone) {
        return find(accounts, "phone", phone);
    }

    private String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static JsonArray list(JsonObject h, String key) {
        if (!h.has(key)) {
            h.add(key, new JsonArray());
        }
        return h.getAsJsonArray(key);
    }

    private static JsonObject find(JsonArray items, String key, String value) {
        for (JsonElement e : items) {
            if (value != null && value.equals(str(e.getAsJsonObject(), key))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject need(JsonObject item, String what) {
        if (item == null) {
            throw new Fail("0005", what + "不存在");
        }
        return item;
    }

    // begin <= date <= end, the bounds being the request's dates (yyyyMMdd) under those keys
    private static boolean inRange(String date, JsonObject b, String begin, String end) {
        return date.compareTo(str(b, begin)) >= 0 && date.compareTo(str(b, end)) <= 0;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\D+");
        String[] y = (b == null ? "" : b).split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = part(x, i) - part(y, i);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        return i < parts.length && !parts[i].isEmpty() ? Integer.parseInt(parts[i]) : 0;
    }

    private static String hash(String algorithm, String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02X", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int num(JsonObject o, String key) {
        return o.get(key).getAsInt();
    }

    private static JsonObject obj(String... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }
}
