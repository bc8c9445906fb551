/*
 * Sends each JSON call by path to a handler that checks the request, reads or changes the shared
 * Store (users, SMS codes, collections, counters, files, WeChat tokens), and returns the data or
 * throws ApiError with a message for the user. WeChat's OAuth calls are answered separately, in
 * WeChat's own reply format, by wxAccessToken and wxUserInfo. wxUserInfo accepts the tokens that
 * wxAccessToken records in the store.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stands in for the app's backend services (accounts, content, guqin halls, uploads, share images,
 * versions, the two pay vouchers) and for WeChat's OAuth sign-in service. Every answer is worked
 * out from the request and the {@link Store}.
 */
class Api {
    static final int ERROR = 1;
    private static final long CODE_MILLIS = 10 * 60 * 1000;
    private static final int SIGN_POINTS = 10;
    private static final int REWARD_POINTS = 5;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Store store;
    private KeyPair alipayKeys;

    static class ApiError extends Exception {
        ApiError(String msg) {
            super(msg);
        }
    }

    Api(Store store) {
        this.store = store;
    }

    /** A JSON call: path without the leading slash; user is the token's user for user/* paths. */
    JsonElement call(String path, JsonObject req, Store.User user, String base) throws ApiError {
        if (path.startsWith("api/list/")) {
            return store.list(path.substring("api/list/".length()), req);
        }
        switch (path) {
            case "api/sendcode": return sendCode(req);
            case "api/register": return register(req);
            case "api/mobilelogin": return mobileLogin(req);
            case "api/login": return wechatLogin(req, base);
            case "api/resetpassword": return resetPassword(req);
            case "api/appaction": return count("appaction:" + integer(req, "type") + ":" + integer(req, "id") + ":" + integer(req, "action"));
            case "api/activitydetails": return activityDetails(req);
            case "api/activitylist": return activityList(req);
            case "api/details": return shopDetails(req);
            case "api/searchviolinshops": return searchShops(req);
            case "api/checkversion": return checkVersion(req);
            case "api/generatetemplate": return shareTemplate(req);
            case "user/setpassword": return setPassword(req, user);
            case "user/modifyuser": return modifyUser(req, user, base);
            case "user/getuser": return getUser(req, user);
            case "user/bandingmobile": return bindMobile(req, user);
            case "user/recommendcode": return recommendCode(req, user);
            case "user/usersign": return sign(user);
            case "user/useraction": return userAction(req, user);
            case "user/operationcounts": return count("operation:" + user.id + ":" + integer(req, "type"));
            case "user/addcollection": return toggleCollection(req, user);
            case "user/mycollections": return myCollections(req, user);
            case "user/getwechatvoucher": return wechatVoucher(req);
            case "user/getalipayvoucher": return alipayVoucher(req);
            default: throw new ApiError("接口不存在：" + path);
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int integer(JsonObject o, String key) {
        String s = str(o, key).trim();
        try {
            return s.isEmpty() ? 0 : new BigDecimal(s).intValue();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A stored image that points at this server is kept as a path, so it works on any port. */
    static String relative(String url, String base) {
        return url.startsWith(base + "/") ? url.substring(base.length()) : url;
    }

    private JsonElement count(String key) {
        int n = store.counters.merge(key, 1, Integer::sum);
        return new JsonPrimitive(n);
    }

    // region accounts

    private static void checkPhone(String phone) throws ApiError {
        if (!phone.matches("1\\d{10}")) {
            throw new ApiError("手机号格式错误");
        }
    }

    /** type 1 注册, 2 找回密码, 3 更换手机号. The SMS gateway stand-in prints the code. */
    private JsonElement sendCode(JsonObject req) throws ApiError {
        String phone = str(req, "phone").trim();
        int type = integer(req, "type");
        checkPhone(phone);
        if (type < 1 || type > 3) {
            throw new ApiError("验证码类型错误");
        }
        boolean known = store.userByPhone(phone) != null;
        if (type == 1 && known) {
            throw new ApiError("该手机号已注册");
        }
        if (type == 2 && !known) {
            throw new ApiError("该手机号未注册");
        }
        if (type == 3 && known) {
            throw new ApiError("该手机号已被其他账号绑定");
        }
        String code = String.format("%04d", RANDOM.nextInt(10000));
        store.codes.put(phone + "#" + type, new String[]{code, String.valueOf(System.currentTimeMillis() + CODE_MILLIS)});
        System.out.println("[短信] 手机 " + phone + " 类型 " + type + " 验证码 " + code);
        return null;
    }

    /** A code is good once, for 10 minutes, for the phone and type it was sent for. */
    private void useCode(String phone, int type, String code) throws ApiError {
        String[] sent = store.codes.get(phone + "#" + type);
        if (sent == null || Long.parseLong(sent[1]) < System.currentTimeMillis()) {
            throw new ApiError("验证码已失效，请重新获取");
        }
        if (!sent[0].equals(code.trim())) {
            throw new ApiError("验证码错误");
        }
        store.codes.remove(phone + "#" + type);
    }

    private static void login(Store.User u) {
        u.token = UUID.randomUUID().toString().replace("-", "");
    }

    private JsonElement register(JsonObject req) throws ApiError {
        String phone = str(req, "phone").trim();
        checkPhone(phone);
        if (store.userByPhone(phone) != null) {
            throw new ApiError("该手机号已注册");
        }
        useCode(phone, 1, str(req, "code"));
        Store.User u = store.newUser();
        u.phone = phone;
        u.nickName = "琴友" + phone.substring(7);
        login(u);
        return store.userJson(u);
    }

    private JsonElement mobileLogin(JsonObject req) throws ApiError {
        Store.User u = store.userByPhone(str(req, "phone").trim());
        if (u == null) {
            throw new ApiError("该手机号未注册");
        }
        if (u.password.isEmpty() || !u.password.equalsIgnoreCase(str(req, "password"))) {
            throw new ApiError("密码错误");
        }
        login(u);
        return store.userJson(u);
    }

    /** WeChat login: the user with this open_id, or a new one made from the WeChat profile. */
    private JsonElement wechatLogin(JsonObject req, String base) throws ApiError {
        String openId = str(req, "open_id").trim();
        if (openId.isEmpty()) {
            throw new ApiError("微信授权失败，缺少open_id");
        }
        Store.User u = store.userByOpenId(openId);
        if (u == null) {
            u = store.newUser();
            u.openId = openId;
            u.nickName = str(req, "nick_name");
            u.image = relative(str(req, "image"), base);
            u.city = str(req, "city");
            u.gender = integer(req, "gender");
        }
        login(u);
        return store.userJson(u);
    }

    private static String checkPasswords(JsonObject req) throws ApiError {
        String password = str(req, "password");
        if (password.isEmpty()) {
            throw new ApiError("请输入密码");
        }
        if (!password.equals(str(req, "password2"))) {
            throw new ApiError("两次密码输入不一致");
        }
        if (!password.matches("[0-9a-fA-F]{32}")) {
            throw new ApiError("密码格式错误");
        }
        return password.toLowerCase();
    }

    private JsonElement resetPassword(JsonObject req) throws ApiError {
        String phone = str(req, "phone").trim();
        Store.User u = store.userByPhone(phone);
        if (u == null) {
            throw new ApiError("该手机号未注册");
        }
        String password = checkPasswords(req);
        useCode(phone, 2, str(req, "code"));
        u.password = password;
        u.token = "";
        return null;
    }

    private JsonElement setPassword(JsonObject req, Store.User u) throws ApiError {
        String password = checkPasswords(req);
        u.password = password;
        if (!str(req, "nickName").trim().isEmpty()) {
            u.nickName = str(req, "nickName").trim();
        }
        return null;
    }

    /** Only the fields present in the request are stored. */
    private JsonElement modifyUser(JsonObject req, Store.User u, String base) throws ApiError {
        if (req.has("nickName") && str(req, "nickName").trim().isEmpty()) {
            throw new ApiError("昵称不能为空");
        }
        if (req.has("open_id") && !str(req, "open_id").isEmpty()) {
            Store.User other = store.userByOpenId(str(req, "open_id"));
            if (other != null && other != u) {
                throw new ApiError("该微信已绑定其他账号");
            }
        }
        if (req.has("nickName")) u.nickName = str(req, "nickName").trim();
        if (req.has("city")) u.city = str(req, "city");
        if (req.has("image")) u.image = relative(str(req, "image"), base);
        if (req.has("age")) u.age = integer(req, "age");
        if (req.has("gender")) u.gender = integer(req, "gender");
        if (req.has("qinage")) u.qinage = integer(req, "qinage");
        if (req.has("address")) u.address = str(req, "address");
        if (req.has("open_id")) u.openId = str(req, "open_id");
        return store.userJson(u);
    }

    private JsonElement getUser(JsonObject req, Store.User u) throws ApiError {
        int id = integer(req, "id");
        if (id > 0 && id != u.id) {
            throw new ApiError("无权查看其他用户");
        }
        return store.userJson(u);
    }

    private JsonElement bindMobile(JsonObject req, Store.User u) throws ApiError {
        String phone = str(req, "phone").trim();
        checkPhone(phone);
        Store.User other = store.userByPhone(phone);
        if (other != null && other != u) {
            throw new ApiError("该手机号已被其他账号绑定");
        }
        useCode(phone, 3, str(req, "code"));
        u.phone = phone;
        return store.userJson(u);
    }

    /** from_code must be another user's 4-character recommend code, and is set only once. */
    private JsonElement recommendCode(JsonObject req, Store.User u) throws ApiError {
        String code = str(req, "from_code").trim();
        if (code.length() != 4) {
            throw new ApiError("请输入4位推荐码");
        }
        if (!u.fromCode.isEmpty()) {
            throw new ApiError("已经填写过推荐码");
        }
        Store.User owner = store.userByCode(code);
        if (owner == null) {
            throw new ApiError("推荐码不存在");
        }
        if (owner == u) {
            throw new ApiError("不能填写自己的推荐码");
        }
        u.fromCode = owner.code;
        return store.userJson(u);
    }

    private JsonElement sign(Store.User u) throws ApiError {
        if (LocalDate.now().equals(u.signDate)) {
            throw new ApiError("今天已经签到过了");
        }
        u.signDate = LocalDate.now();
        u.integral += SIGN_POINTS;
        return store.userJson(u);
    }

    /** type 2: the daily tuning reward; count = how many rewards this user has had. */
    private JsonElement userAction(JsonObject req, Store.User u) throws ApiError {
        if (integer(req, "type") != 2) {
            throw new ApiError("不支持的操作类型");
        }
        if (LocalDate.now().equals(u.rewardDate)) {
            throw new ApiError("今日调音奖励已领取");
        }
        u.rewardDate = LocalDate.now();
        u.count++;
        u.integral += REWARD_POINTS;
        return store.userJson(u);
    }

    // endregion

    // region content

    /**
     * What a collection points at: type 1 推荐文章 / 2 近期活动 (table activitys), type 3 an
     * advertisement (advertisings, pop_advertisings). Null when it does not exist.
     */
    private JsonObject content(int type, int id) {
        JsonObject row = null;
        if (type == 1 || type == 2) {
            row = store.find("activitys", id);
        } else if (type == 3) {
            row = store.find("advertisings", id);
            if (row == null) {
                row = store.find("pop_advertisings", id);
            }
        }
        if (row == null) {
            return null;
        }
        JsonObject c = new JsonObject();
        c.addProperty("name", row.has("name") ? str(row, "name") : str(row, "title"));
        c.addProperty("describe", str(row, "describe"));
        c.addProperty("image", str(row, "image"));
        return c;
    }

    private JsonObject collection(int uid, int type, int actId) {
        for (JsonObject c : store.collections) {
            if (integer(c, "uid") == uid && integer(c, "act_id") == actId && (type == 0 || integer(c, "type") == type)) {
                return c;
            }
        }
        return null;
    }

    /** data "true": the user has collected this content. */
    private JsonElement activityDetails(JsonObject req) {
        return new JsonPrimitive(String.valueOf(collection(integer(req, "uid"), 0, integer(req, "id")) != null));
    }

    /** Toggles; data "true" when now collected, "false" when removed. */
    private JsonElement toggleCollection(JsonObject req, Store.User u) throws ApiError {
        int type = integer(req, "type");
        int actId = integer(req, "act_id");
        if (content(type, actId) == null) {
            throw new ApiError("收藏的内容不存在");
        }
        JsonObject c = collection(u.id, type, actId);
        if (c != null) {
            store.collections.remove(c);
            return new JsonPrimitive("false");
        }
        c = new JsonObject();
        c.addProperty("id", store.collections.stream().mapToInt(Store::id).max().orElse(0) + 1);
        c.addProperty("uid", u.id);
        c.addProperty("type", type);
        c.addProperty("act_id", actId);
        store.collections.add(c);
        return new JsonPrimitive("true");
    }

    /** The user's collections, newest first, with name, describe and image of the content. */
    private JsonElement myCollections(JsonObject req, Store.User u) {
        List<JsonObject> mine = new ArrayList<>();
        for (int i = store.collections.size() - 1; i >= 0; i--) {
            JsonObject c = store.collections.get(i);
            JsonObject content = content(integer(c, "type"), integer(c, "act_id"));
            if (integer(c, "uid") == u.id && content != null) {
                JsonObject row = new JsonObject();
                row.add("id", c.get("id"));
                row.add("type", c.get("type"));
                row.add("act_id", c.get("act_id"));
                for (Map.Entry<String, JsonElement> e : content.entrySet()) {
                    row.add(e.getKey(), e.getValue());
                }
                mine.add(row);
            }
        }
        JsonArray out = new JsonArray();
        Store.page(mine, integer(req, "page"), integer(req, "row")).forEach(out::add);
        return out;
    }

    /** Enabled activities (type 1) and recommended articles (type 2), newest first, row of each (0 = all). */
    private JsonElement activityList(JsonObject req) {
        JsonArray out = new JsonArray();
        for (int type = 1; type <= 2; type++) {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject row : store.tables.get("activitys")) {
                if (integer(row, "type") == type && integer(row, "enable") == 1) {
                    rows.add(row);
                }
            }
            rows.sort((a, b) -> Integer.compare(Store.id(b), Store.id(a)));
            Store.page(rows, 1, integer(req, "row")).forEach(out::add);
        }
        return out;
    }

    private JsonElement shopDetails(JsonObject req) throws ApiError {
        JsonObject shop = store.find("violin_shops", integer(req, "id"));
        if (shop == null) {
            throw new ApiError("琴馆不存在");
        }
        JsonArray out = new JsonArray();
        out.add(store.withRelations("violin_shops", shop, store.relationNames("violin_shops")));
        return out;
    }

    private static String cityName(String city) {
        return city.trim().replaceAll("市$", "");
    }

    /**
     * Listed halls (enable 1, status 5): current = those in the city; nearby = the others, same
     * province first, paged by page/row.
     */
    private JsonElement searchShops(JsonObject req) {
        String city = cityName(str(req, "city"));
        String province = "";
        for (JsonObject shop : store.tables.get("violin_shops")) {
            if (!city.isEmpty() && cityName(str(shop, "city")).equals(city)) {
                province = str(shop, "province");
            }
        }
        List<String> all = store.relationNames("violin_shops");
        JsonArray current = new JsonArray();
        List<JsonObject> nearby = new ArrayList<>();
        for (JsonObject shop : store.tables.get("violin_shops")) {
            if (integer(shop, "enable") != 1 || integer(shop, "status") != 5) {
                continue;
            }
            if (!city.isEmpty() && cityName(str(shop, "city")).equals(city)) {
                current.add(store.withRelations("violin_shops", shop, all));
            } else {
                nearby.add(shop);
            }
        }
        final String p = province;
        nearby.sort((a, b) -> {
            int sa = str(a, "province").equals(p) ? 0 : 1;
            int sb = str(b, "province").equals(p) ? 0 : 1;
            return sa != sb ? sa - sb : Integer.compare(Store.id(a), Store.id(b));
        });
        JsonArray near = new JsonArray();
        for (JsonObject shop : Store.page(nearby, integer(req, "page"), integer(req, "row"))) {
            near.add(store.withRelations("violin_shops", shop, all));
        }
        JsonObject data = new JsonObject();
        data.add("current", current);
        data.add("nearby", near);
        return data;
    }

    /** Compares dotted versions by number: "1" = "1.0" < "1.2" < "2.0". */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int m = i < x.length ? parse(x[i]) : 0;
            int n = i < y.length ? parse(y[i]) : 0;
            if (m != n) {
                return Integer.compare(m, n);
            }
        }
        return 0;
    }

    private static int parse(String s) {
        return s.matches("\\d+") ? Integer.parseInt(s) : 0;
    }

    JsonObject latestVersion() {
        JsonObject latest = store.versions.get(0);
        for (JsonObject v : store.versions) {
            if (compareVersions(str(v, "version"), str(latest, "version")) > 0) {
                latest = v;
            }
        }
        return latest;
    }

    /** state true when the given version is the latest; installer = the latest one's download. */
    private JsonElement checkVersion(JsonObject req) throws ApiError {
        String given = str(req, "version_name");
        if (given.trim().isEmpty()) {
            throw new ApiError("缺少版本号");
        }
        JsonObject latest = latestVersion();
        JsonObject installer = new JsonObject();
        installer.addProperty("version", str(latest, "version"));
        installer.addProperty("url", "/download/" + str(latest, "file"));
        JsonObject data = new JsonObject();
        data.addProperty("state", compareVersions(given, str(latest, "version")) >= 0);
        data.add("installer", installer);
        return data;
    }

    /** The share image for template sid, item mid and user uid; the server draws it on request. */
    private JsonElement shareTemplate(JsonObject req) throws ApiError {
        int sid = integer(req, "sid");
        int mid = integer(req, "mid");
        int uid = integer(req, "uid");
        if (sid <= 0 || mid < 0) {
            throw new ApiError("分享模板不存在");
        }
        if (uid > 0 && store.userById(uid) == null) {
            throw new ApiError("用户不存在");
        }
        JsonObject data = new JsonObject();
        data.addProperty("img", "/share/" + sid + "_" + mid + "_" + uid + ".png");
        return data;
    }

    /** api/upload: keeps the bytes; data {url} is where they are served. */
    JsonElement upload(String action, String fileName, byte[] bytes) throws ApiError {
        if (bytes == null || bytes.length == 0) {
            throw new ApiError("请选择要上传的文件");
        }
        String ext = fileName.matches(".*\\.[A-Za-z0-9]{1,5}") ? fileName.substring(fileName.lastIndexOf('.')).toLowerCase() : "";
        String name = (action.isEmpty() ? "file" : action.replaceAll("[^A-Za-z0-9]", "")) + "_" + (store.files.size() + 1) + ext;
        store.files.put(name, bytes);
        JsonObject data = new JsonObject();
        data.addProperty("url", "/upload/" + name);
        return data;
    }

    // endregion

    // region payment (plain billing stand-in: nothing is charged)

    /** The gold package that the request names by gold and money. */
    private JsonObject goldPackage(JsonObject req) throws ApiError {
        for (JsonObject p : store.tables.get("gold_packages")) {
            if (integer(p, "gold") == integer(req, "gold") && Store.matches(p.get("balance"), "=", str(req, "money"))) {
                return p;
            }
        }
        throw new ApiError("充值套餐不存在");
    }

    private static String orderNo() {
        return "GT" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", RANDOM.nextInt(10000));
    }

    /** WeChat app pay parameters, signed as WeChat documents: MD5 of the sorted fields + key, upper case. */
    private JsonElement wechatVoucher(JsonObject req) throws ApiError {
        goldPackage(req);
        JsonObject wx = store.billing.getAsJsonObject("wechat");
        String nonce = md5(UUID.randomUUID().toString());
        long timestamp = System.currentTimeMillis() / 1000;
        // No order is placed with WeChat. The prepay id is made here from a hashed local order
        // number, so WeChat itself would not know it.
        String prepayId = "wx" + md5(orderNo()).substring(0, 30);
        String sign = md5("appid=" + str(wx, "app_id") + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid="
                + str(wx, "partnerid") + "&prepayid=" + prepayId + "&timestamp=" + timestamp + "&key=" + str(wx, "api_key")).toUpperCase();
        JsonObject data = new JsonObject();
        data.addProperty("app_id", str(wx, "app_id"));
        data.addProperty("partnerid", str(wx, "partnerid"));
        data.addProperty("prepay_id", prepayId);
        data.addProperty("nonce_str", nonce);
        data.addProperty("timestamp", timestamp);
        data.addProperty("package", "Sign=WXPay");
        data.addProperty("sign", sign);
        return data;
    }

    /** Alipay app pay order info: sorted, URL-encoded parameters with an RSA2 signature. */
    private JsonElement alipayVoucher(JsonObject req) throws ApiError {
        JsonObject pkg = goldPackage(req);
        JsonObject biz = new JsonObject();
        biz.addProperty("out_trade_no", orderNo());
        biz.addProperty("total_amount", new BigDecimal(str(pkg, "balance")).setScale(2).toPlainString());
        biz.addProperty("subject", str(pkg, "gold") + "金币");
        biz.addProperty("product_code", "QUICK_MSECURITY_PAY");
        Map<String, String> params = new TreeMap<>();
        params.put("app_id", str(store.billing.getAsJsonObject("alipay"), "app_id"));
        params.put("biz_content", biz.toString());
        params.put("charset", "utf-8");
        params.put("format", "json");
        params.put("method", "alipay.trade.app.pay");
        params.put("sign_type", "RSA2");
        params.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        params.put("version", "1.0");
        StringBuilder plain = new StringBuilder();
        StringBuilder encoded = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                plain.append(plain.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
                encoded.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
            }
            // The key pair is generated once per Api and kept only in memory. Alipay checks the
            // signature against the public key registered for the app, so it would not accept this
            // order info; only the format matches.
            if (alipayKeys == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                alipayKeys = generator.generateKeyPair();
            }
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(alipayKeys.getPrivate());
            signature.update(plain.toString().getBytes(StandardCharsets.UTF_8));
            String sign = Base64.getEncoder().encodeToString(signature.sign());
            return new JsonPrimitive(encoded + "sign=" + URLEncoder.encode(sign, "UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // endregion

    // region WeChat OAuth stand-in (WeChat's own reply format, no envelope)

    private static JsonObject wxError(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("errcode", code);
        o.addProperty("errmsg", msg);
        return o;
    }

    /** The openid that WeChat gives this app for the user who approved the code. */
    private static String openIdOf(String appId, String code) {
        return "o" + md5(appId + ":" + code).substring(0, 27);
    }

    /** GET sns/oauth2/access_token?appid&secret&code&grant_type=authorization_code */
    JsonObject wxAccessToken(Map<String, String> q) {
        String appId = q.getOrDefault("appid", "");
        String code = q.getOrDefault("code", "");
        JsonObject wx = store.billing.getAsJsonObject("wechat");
        if (!appId.equals(str(wx, "app_id"))) {
            return wxError(40013, "invalid appid");
        }
        if (!str(wx, "app_secret").equals(q.get("secret"))) {
            return wxError(40125, "invalid appsecret");
        }
        if (!"authorization_code".equals(q.get("grant_type"))) {
            return wxError(40002, "invalid grant_type");
        }
        if (code.isEmpty()) {
            return wxError(40029, "invalid code");
        }
        // WeChat accepts an authorization code only once and only for a short time. Here any
        // non-empty code is accepted, as often as it is sent. The openid is a hash of appid and
        // code, so the same code always gives the same user, while each call records a new token.
        String openId = openIdOf(appId, code);
        String token = md5("token:" + openId + ":" + UUID.randomUUID());
        store.wxTokens.put(token, openId);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.addProperty("expires_in", 7200);
        o.addProperty("refresh_token", md5("refresh:" + token));
        o.addProperty("openid", openId);
        o.addProperty("scope", "snsapi_userinfo");
        o.addProperty("unionid", "u" + md5("union:" + openId).substring(0, 27));
        return o;
    }

    /** GET sns/userinfo?access_token&openid: the WeChat profile of that openid. */
    JsonObject wxUserInfo(Map<String, String> q, String base) {
        String openId = q.getOrDefault("openid", "");
        if (!openId.equals(store.wxTokens.get(q.getOrDefault("access_token", "")))) {
            return wxError(40001, "invalid credential, access_token is invalid or not latest");
        }
        // WeChat returns the profile the user really set; here it is made up from the openid. The
        // nickname ends with the openid's last four characters, and sex is 1 or 2 by the parity of
        // its hash. Province, city and country are always the same.
        int hash = Math.abs(openId.hashCode());
        JsonObject o = new JsonObject();
        o.addProperty("openid", openId);
        o.addProperty("nickname", "微信用户" + openId.substring(openId.length() - 4));
        o.addProperty("sex", hash % 2 + 1);
        o.addProperty("province", "浙江");
        o.addProperty("city", "杭州");
        o.addProperty("country", "中国");
        o.addProperty("headimgurl", base + "/img/wx_" + openId + ".png");
        o.add("privilege", new JsonArray());
        o.addProperty("unionid", "u" + md5("union:" + openId).substring(0, 27));
        return o;
    }

    // endregion
}
