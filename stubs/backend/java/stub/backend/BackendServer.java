// Stand-in for the app's backend server (Constants.SERVER_URL ".../jkyh_app" and the picture host
// Constants.SERVER_URL_FILE ".../km_jkyh_resource"): an HTTP server on 127.0.0.1 that keeps its
// state in memory, seeded from stub/backend/seed.json on the class path. The JVM's http proxy
// setting points the app's fixed addresses at it. Parameters and response bodies are Des3 text.
package stub.backend;

import com.sellalor.pocketdoctor.common.Constants;
import com.sellalor.pocketdoctor.common.Des3;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer implements HttpHandler {
    private static final String PICS_PATH = "/km_jkyh_resource/pics/";
    private static final String[] TYPES = {"msgConsult", "图文咨询", "phoneConsult", "语音咨询", "videoConsult", "视频就诊"};

    private final HttpServer server;
    private final JSONObject st;
    private final Set<String> tokens = new HashSet<String>();
    private final Map<String, byte[]> pics = new HashMap<String, byte[]>();

    /** Starts on any free port of 127.0.0.1 and points http.proxyHost/http.proxyPort at it. */
    public static BackendServer start() throws IOException {
        return start(0);
    }

    public static BackendServer start(int port) throws IOException {
        BackendServer b = new BackendServer(port);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(b.port()));
        System.setProperty("http.nonProxyHosts", "");
        return b;
    }

    private BackendServer(int port) throws IOException {
        String seed = read(BackendServer.class.getResourceAsStream("/stub/backend/seed.json"));
        try {
            st = new JSONObject(seed);
            String docId = st.getJSONObject("doctor").getString("docId");
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            JSONArray slots = st.getJSONArray("slots");
            for (int i = 0; i < slots.length(); i++) {
                JSONObject s = slots.getJSONObject(i);
                Calendar c = Calendar.getInstance();
                if (s.has("nextMonthDay")) {
                    c.set(Calendar.DAY_OF_MONTH, 1);
                    c.add(Calendar.MONTH, 1);
                    c.set(Calendar.DAY_OF_MONTH, s.getInt("nextMonthDay"));
                } else {
                    c.add(Calendar.DAY_OF_MONTH, s.getInt("dayOffset"));
                }
                s.put("rangeDate", f.format(c.getTime())).put("docId", docId);
                s.remove("nextMonthDay");
                s.remove("dayOffset");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        Matcher m = Pattern.compile(Pattern.quote(PICS_PATH) + "([\\w-]+)\\.png").matcher(seed);
        while (m.find()) {
            pics.put(m.group(1), png(m.group(1).hashCode() & 0x7f7f7f | 0x404040));
        }
        try { // loads the cipher now, so the first request is not slow
            Des3.decode(Des3.encode("warm-up"));
        } catch (Exception e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The live state (the seed as changed by the app's calls). */
    public JSONObject state() {
        return st;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int code = 200;
        String type = "text/plain; charset=utf-8";
        byte[] out;
        try {
            synchronized (this) {
                if (path.startsWith(PICS_PATH) && path.endsWith(".png")
                        && pics.containsKey(path.substring(PICS_PATH.length(), path.length() - 4))) {
                    out = pics.get(path.substring(PICS_PATH.length(), path.length() - 4));
                    type = "image/png";
                } else if (path.startsWith("/jkyh_app/")) {
                    Map<String, String> p = form(read(ex.getRequestBody()));
                    JSONObject r = p == null ? null : call(path.substring("/jkyh_app".length()), p);
                    if (p == null) { // parameters that are not Des3 text get a plain answer
                        out = "{\"resultCode\":\"0\",\"msg\":\"参数解密失败\"}".getBytes(StandardCharsets.UTF_8);
                    } else if (r == null) {
                        code = 404;
                        out = ("no such path: " + path).getBytes(StandardCharsets.UTF_8);
                    } else {
                        out = Des3.encode(r.toString()).getBytes(StandardCharsets.UTF_8);
                    }
                } else {
                    code = 404;
                    out = ("no such path: " + path).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private JSONObject call(String path, Map<String, String> p) throws Exception {
        if (p.containsKey("accessToken") && !tokens.contains(p.get("accessToken"))) {
            return fail(path, "10006", "token过期，请重新登录");
        }
        JSONObject d = st.getJSONObject("doctor");
        JSONObject acct = st.getJSONObject("account");
        boolean mine = d.getString("docId").equals(p.get("docId"));
        JSONArray a = new JSONArray();
        JSONObject c = find("consultations", "regId", p.get("regId"));
        switch (path) {
            case "/app/commons/getDepts.do":
                return st.has("depts") ? ok(st.getJSONArray("depts")) : fail(path, "0", "没有科室");
            case "/app/user/login.do": {
                if (!d.getString("mobilePhone").equals(p.get("mobilePhone")) || !d.getString("password").equals(p.get("password"))) {
                    return fail(path, "0", "用户名或密码错误");
                }
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                JSONObject u = new JSONObject(d.toString());
                u.remove("password");
                u.remove("cashPassword");
                u.put("id", u.remove("docId"));
                return ok(u.put("accessToken", token));
            }
            case "/app/user/logout.do":
                tokens.remove(p.get("accessToken"));
                return ok(null);
            case "/app/user/updatePwd.do":
                if (!d.getString("userId").equals(p.get("userId")) || !d.getString("password").equals(p.get("oldPassword"))) {
                    return fail(path, "0", "原密码不正确");
                }
                d.put("password", p.get("password"));
                return ok(null);
            case "/app/doctor/updateCashPwd.do":
                if (!mine || !d.getString("cashPassword").equals(p.get("oldPassword"))) {
                    return fail(path, "0", "旧密码输入不正确");
                }
                d.put("cashPassword", p.get("password"));
                return ok(null);
            case "/app/doctor/uploadPortait.do": {
                if (!mine || empty(p.get("portait"))) {
                    return fail(path, "0", "上传失败");
                }
                String name = "doc" + d.getString("docId") + "_" + newId();
                pics.put(name, Base64.getMimeDecoder().decode(p.get("portait")));
                d.put("portait", Constants.SERVER_URL_FILE + "/pics/" + name + ".png");
                return ok(new JSONObject().put("portait", d.getString("portait")));
            }
            case "/app/doctor/updateDocInfo.do":
                if (!mine || empty(p.get("docName"))) {
                    return fail(path, "0", "姓名不能为空");
                }
                d.put("docName", p.get("docName"));
                if (p.containsKey("gender")) {
                    d.put("gender", p.get("gender"));
                }
                return ok(null);
            case "/app/doc/myOpQueue.do": {
                boolean text = "图文咨询".equals(p.get("orderType"));
                JSONArray all = st.getJSONArray("consultations");
                for (int i = 0; mine && i < all.length(); i++) {
                    JSONObject o = all.getJSONObject(i);
                    if (text != "图文咨询".equals(o.optString("consultType")) || !o.getString("finished").equals(p.get("isFinished"))) {
                        continue;
                    }
                    JSONObject u = find("patients", "userId", o.getString("userId"));
                    JSONObject r = new JSONObject().put(text ? "regId" : "consultId", o.getString("regId"))
                            .put("userId", o.getString("userId")).put("userName", u.opt("userName"))
                            .put("userPhone", u.get("phone")).put("mobilePhone", u.get("phone"))
                            .put("userPic", u.opt("portait")).put("portait", u.opt("portait"));
                    for (String k : new String[]{"payTime", "status", "orderStatus", "remainingTime", "callStarttime"}) {
                        r.put(k, o.opt(k));
                    }
                    a.put(text ? r : r.put("consultType", o.opt("consultType")));
                }
                return ok(a);
            }
            case "/app/doc/operateHisInfo.do":
                return c == null || !c.has("record") ? fail(path, "0", "没有该就诊记录") : ok(c.getJSONObject("record"));
            case "/app/doc/getUserRefundReason.do":
                if (c == null || !c.has("refund")) {
                    return fail(path, "0", "没有退款申请");
                }
                return ok(new JSONObject(c.getJSONObject("refund").toString()).put("payTime", c.get("payTime")));
            case "/app/doc/isAgreeUserRefund.do":
                if (c == null || !c.has("refund") || !"1".equals(c.getJSONObject("refund").getString("tag")) || !"3".equals(c.getString("status"))) {
                    return fail(path, "0", "该订单不能处理退款");
                }
                c.put("status", "1".equals(p.get("isAgree")) ? "4" : "5");
                c.getJSONObject("refund").put("docDesc", p.get("description"));
                return ok(null);
            case "/app/doc/getPrice.do":
                return ok(mine ? st.opt("prices") : null);
            case "/app/doc/price.do":
                if (!mine) {
                    return fail(path, "0", "保存失败");
                }
                st.put("prices", new JSONObject().put("serviceOpen", p.get("serviceOpen")).put("servicePrice", p.get("servicePrice"))
                        .put("serviceTime", p.get("serviceTime")).put("serviceType", p.get("serviceType")));
                return ok(null);
            case "/app/docter/getDocArrageInfo.do": {
                String date = p.get("apecifyDate");
                String month = date.substring(0, 4) + "-" + date.substring(4, 6) + "-";
                JSONArray slots = st.getJSONArray("slots");
                for (int i = 0; i < slots.length(); i++) {
                    JSONObject s = slots.getJSONObject(i);
                    if (s.getString("docId").equals(p.get("docId")) && s.getString("rangeDate").startsWith(month)) {
                        a.put(s);
                    }
                }
                return ok(a);
            }
            case "/app/docter/pushDocRangeInfo.do": {
                JSONObject info = new JSONObject(p.get("rangeInfo"));
                String docId = info.getString("docId");
                JSONArray in = info.getJSONArray("docRangeInfo");
                JSONArray slots = st.getJSONArray("slots");
                for (int i = 0; i < in.length(); i++) {
                    JSONObject e = in.getJSONObject(i);
                    int at = -1;
                    for (int j = 0; j < slots.length(); j++) {
                        JSONObject s = slots.getJSONObject(j);
                        if (s.getString("id").equals(e.optString("id")) && s.getString("docId").equals(docId)) {
                            at = j;
                        }
                    }
                    if (e.getInt("tag") == 0 && at >= 0) {
                        slots.remove(at);
                    } else if (e.getInt("tag") != 0 && at < 0) {
                        slots.put(new JSONObject().put("id", newId()).put("docId", docId).put("rangeDate", e.getString("rangeDate"))
                                .put("rangeTime", e.getString("rangeTime")).put("tag", 1));
                    }
                }
                return ok(null);
            }
            case "/app/doc/account.do":
                if (!mine) {
                    return fail(path, "0", "没有该账户");
                }
                return ok(new JSONObject(acct.toString())
                        .put("amt", acct.getDouble("extractableAmount") + acct.getDouble("freezingAmount")));
            case "/app/doctor/getSpecifyMonthPerformance.do":
            case "/app/getSpecifyMonthPerformance.do": {
                String type = null;
                for (int i = 0; i < TYPES.length; i += 2) {
                    type = TYPES[i].equals(p.get("type")) ? TYPES[i + 1] : type;
                }
                JSONArray incomes = st.getJSONArray("incomes");
                for (int i = 0; (mine || !p.containsKey("docId")) && i < incomes.length(); i++) {
                    JSONObject o = incomes.getJSONObject(i);
                    if (path.startsWith("/app/doctor/")) {
                        a.put(new JSONObject().put("docId", d.getInt("docId")).put("docfee", o.get("docfee")).put("created", o.get("created"))
                                .put("consultType", o.get("consultType")).put("settlementType", o.getInt("settlementType")));
                    } else if ((type == null || type.equals(o.getString("consultType")))
                            && o.getString("created").replace("-", "").startsWith(p.get("specifyMonth").substring(0, 6))) { // that month only
                        JSONObject u = find("patients", "userId", o.getString("patientId"));
                        a.put(new JSONObject().put("patientName", u.optString("userName", u.getString("phone")))
                                .put("consultDate", o.get("created")).put("fee", o.get("docfee")));
                    }
                }
                return ok(a);
            }
            case "/app/doctor/queryCashApplicationList.do": {
                JSONArray apps = st.getJSONArray("cashApplications");
                for (int i = 0; acct.getString("acctId").equals(p.get("acctId")) && i < apps.length(); i++) {
                    a.put(new JSONObject(apps.getJSONObject(i).toString()).put("acctId", acct.getInt("acctId")));
                }
                return ok(a);
            }
            case "/app/doctor/loadBackCard.do": {
                JSONArray cards = st.getJSONArray("cards");
                for (int i = 0; mine && i < cards.length(); i++) {
                    a.put(cards.getJSONObject(i));
                }
                return ok(a.put(new JSONObject().put("cardNumber", "").put("bankBranch", "使用新卡").put("bankCardId", "-1")));
            }
            case "/app/doctor/addBankCard.do": {
                if (!mine || empty(p.get("cardNumber")) || empty(p.get("bankBranch"))) {
                    return fail(path, "0", "卡号和开户行不能为空");
                }
                JSONObject card = new JSONObject().put("bankCardId", newId()).put("cardNumber", p.get("cardNumber"))
                        .put("bankBranch", p.get("bankBranch"));
                st.getJSONArray("cards").put(card);
                return ok(card);
            }
            case "/app/doctor/cashApplication.do": {
                if (!mine || !acct.getString("acctId").equals(p.get("acctId")) || !d.getString("cashPassword").equals(p.get("cashPwd"))) {
                    return fail(path, "0", "密码不正确");
                }
                double amount = Double.parseDouble(p.get("cashAmount"));
                if (find("cards", "bankCardId", p.get("bankCardId")) == null || amount <= 0 || amount > acct.getDouble("extractableAmount")) {
                    return fail(path, "2", "提现金额或银行卡不正确");
                }
                acct.put("extractableAmount", acct.getDouble("extractableAmount") - amount);
                acct.put("freezingAmount", acct.getDouble("freezingAmount") + amount);
                st.getJSONArray("cashApplications").put(new JSONObject().put("applyTime", now()).put("cashStatus", 0)
                        .put("cashAmount", amount).put("bankCardId", p.get("bankCardId")));
                return ok(null);
            }
            case "/app/doctor/getMyPatients.do": {
                JSONArray patients = st.getJSONArray("patients");
                for (int i = 0; mine && i < patients.length(); i++) {
                    if (find("consultations", "userId", patients.getJSONObject(i).getString("userId")) != null) {
                        a.put(patients.getJSONObject(i));
                    }
                }
                return ok(a);
            }
            case "/app/order/getDrugList.do":
                return ok(st.getJSONArray("drugs"));
            case "/app/order/doctorDrugList.do": {
                if (c == null) {
                    return fail(path, "0", "没有该挂号记录");
                }
                JSONArray items = st.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    if (o.getString("regId").equals(p.get("regId")) && o.getString("drugType").equals(p.get("drugType"))) {
                        a.put(o);
                    }
                }
                return ok(a);
            }
            case "/app/order/doctorsaveDrug.do": {
                if (c == null) {
                    return fail(path, "0", "没有该挂号记录");
                }
                JSONObject item = new JSONObject().put("recordId", newId()).put("regId", p.get("regId")).put("drugType", p.get("drugType"))
                        .put("drugId", p.get("drugId")).put("drugName", p.get("drugName")).put("drugCount", p.get("drugCount"))
                        .put("usage", p.containsKey("usage") ? p.get("usage") : "").put("drugRemark", p.get("drugRemark"));
                st.getJSONArray("items").put(item);
                return ok(item);
            }
            case "/app/order/doctorDelDrug.do": {
                JSONArray items = st.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    if (items.getJSONObject(i).getString("recordId").equals(p.get("recordId"))) {
                        items.remove(i);
                        return ok(null);
                    }
                }
                return fail(path, "0", "没有该处方药品");
            }
            case "/app/order/doctorSaveRecipefites.do": {
                JSONArray orders = st.getJSONArray("orders");
                for (int i = 0; i < orders.length(); i++) {
                    JSONObject o = orders.getJSONObject(i);
                    if (o.getString("regId").equals(p.get("regId")) && o.getString("drugType").equals(p.get("drugType"))) {
                        return fail(path, "0", "您已经提交过该处方！");
                    }
                }
                if (c == null) {
                    return fail(path, "0", "没有该挂号记录");
                }
                JSONObject order = new JSONObject().put("orderId", newId()).put("regId", p.get("regId")).put("drugType", p.get("drugType"))
                        .put("userId", p.get("userId")).put("docId", p.get("docId"));
                orders.put(order);
                return ok(new JSONObject().put("orderId", order.getString("orderId")));
            }
            default:
                return null;
        }
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("resultCode", "1").put("resultData", data == null ? JSONObject.NULL : data).put("msg", "成功");
    }

    /** A failure; the order paths give msg as an object, as their screens read it. */
    private static JSONObject fail(String path, String code, String text) throws JSONException {
        Object msg = path.startsWith("/app/order/") ? new JSONObject().put("info", text) : text;
        return new JSONObject().put("resultCode", code).put("msg", msg);
    }

    /** The first element of a state array whose key, as text, equals value; null if none. */
    private JSONObject find(String array, String key, String value) throws JSONException {
        JSONArray a = st.getJSONArray(array);
        for (int i = 0; value != null && i < a.length(); i++) {
            if (value.equals(a.getJSONObject(i).optString(key))) {
                return a.getJSONObject(i);
            }
        }
        return null;
    }

    private String newId() throws JSONException {
        int n = st.getInt("nextId");
        st.put("nextId", n + 1);
        return String.valueOf(n);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Form body: each value URL-decoded, then Des3-decoded; null if a value is not Des3 text. */
    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String v = des3(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                if (v == null) {
                    return null;
                }
                p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), v);
            }
        }
        return p;
    }

    private static String des3(String s) {
        try {
            return Des3.decode(s);
        } catch (Exception e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] png(int rgb) throws IOException {
        BufferedImage im = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 48 * 48; i++) {
            im.setRGB(i % 48, i / 48, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }
}
