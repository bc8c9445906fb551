/*
 * Loads in-memory tables once in the constructor from the classpath resource /seed.json, expanding
 * each song's tuning into seven per-string relation values and moving each shop's tags and
 * attachments out of the row into relation maps. list checks key_arr, order_arr, sort and preloads
 * against the table's seen columns and relation names, keeps rows passing every AND condition and
 * at least one OR condition, sorts them with id as the last tie-break, pages them, and returns
 * deep copies with the requested relations added. User lookups scan the users list, and userJson
 * adds level fields from the level row matching the user's points.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the app's backend database: tables of rows in memory, seeded from the classpath
 * resource /seed.json, with the list query that api/list/<table> runs.
 */
class Store {
    /** A key_arr keyword: column, operator (= or like) and the ? that the value is bound to. */
    private static final Pattern KEYWORD = Pattern.compile("\\s*([a-z_]+)\\s*(=|like)\\s*\\?\\s*");
    private static final Pattern COLUMN = Pattern.compile("[a-z_]+");
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");
    static final List<String> LISTABLE = Arrays.asList("activitys", "advertisings", "pop_advertisings",
            "carousels", "songs", "tutorials", "violin_shops", "gold_packages");
    static final String[] STRINGS = {"OneString", "TwoString", "ThreeString", "FourString", "FiveString",
            "SixString", "SevenString"};

    final Map<String, List<JsonObject>> tables = new HashMap<>();
    /** table -> relation name -> row id -> related value (only sent when preloaded) */
    final Map<String, Map<String, Map<Integer, JsonElement>>> relations = new HashMap<>();
    final List<User> users = new ArrayList<>();
    /** rows {id, uid, type, act_id} */
    final List<JsonObject> collections = new ArrayList<>();
    /** phone#type -> {code, expiry millis} */
    final Map<String, String[]> codes = new HashMap<>();
    final Map<String, Integer> counters = new HashMap<>();
    /** WeChat access_token -> openid */
    final Map<String, String> wxTokens = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final List<JsonObject> levels = new ArrayList<>();
    final List<JsonObject> versions = new ArrayList<>();
    JsonObject billing;

    static class User {
        int id, gender, qinage, age, gold, integral, count;
        String token = "", phone = "", nickName = "", image = "", openId = "", address = "", city = "";
        String fromCode = "", code = "", password = "";
        LocalDate signDate, rewardDate;
    }

    Store() {
        InputStream in = Store.class.getResourceAsStream("/seed.json");
        if (in == null) {
            throw new IllegalStateException("seed.json not on the class path");
        }
        JsonObject seed = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (String table : LISTABLE) {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement e : seed.getAsJsonArray(table)) {
                rows.add(e.getAsJsonObject());
            }
            tables.put(table, rows);
        }
        // 曲目的七根弦来自定弦表 tunings：第 n 根弦 = 该定弦的 strings[n]
        Map<Integer, JsonArray> tunings = new HashMap<>();
        for (JsonElement e : seed.getAsJsonArray("tunings")) {
            tunings.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject().getAsJsonArray("strings"));
        }
        for (JsonObject song : tables.get("songs")) {
            JsonArray strings = tunings.get(song.get("tuning_id").getAsInt());
            for (int i = 0; i < STRINGS.length; i++) {
                relation("songs", STRINGS[i]).put(id(song), strings.get(i));
            }
        }
        // 琴馆的标签和附件在种子里写在琴馆下，这里移到关联表
        for (JsonObject shop : tables.get("violin_shops")) {
            relation("violin_shops", "ViolinShopTag").put(id(shop), shop.remove("ViolinShopTag"));
            relation("violin_shops", "Attachment").put(id(shop), shop.remove("Attachment"));
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = o.get("id").getAsInt();
            u.phone = o.get("phone").getAsString();
            u.password = o.get("password").getAsString();
            u.nickName = o.get("nick_name").getAsString();
            u.image = o.get("image").getAsString();
            u.openId = o.get("open_id").getAsString();
            u.gender = o.get("gender").getAsInt();
            u.qinage = o.get("qinage").getAsInt();
            u.age = o.get("age").getAsInt();
            u.address = o.get("address").getAsString();
            u.city = o.get("city").getAsString();
            u.fromCode = o.get("from_code").getAsString();
            u.code = o.get("recommend_code").getAsString();
            u.gold = o.get("gold").getAsInt();
            u.integral = o.get("integral").getAsInt();
            u.count = o.get("count").getAsInt();
            users.add(u);
        }
        for (JsonElement e : seed.getAsJsonArray("collections")) {
            collections.add(e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("levels")) {
            levels.add(e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("versions")) {
            versions.add(e.getAsJsonObject());
        }
        billing = seed.getAsJsonObject("billing");
    }

    Map<Integer, JsonElement> relation(String table, String name) {
        return relations.computeIfAbsent(table, k -> new HashMap<>()).computeIfAbsent(name, k -> new HashMap<>());
    }

    static int id(JsonObject row) {
        return row.get("id").getAsInt();
    }

    JsonObject find(String table, int id) {
        for (JsonObject row : tables.get(table)) {
            if (id(row) == id) {
                return row;
            }
        }
        return null;
    }

    /** A copy of the row with the named relations added. */
    JsonObject withRelations(String table, JsonObject row, List<String> preloads) {
        JsonObject out = row.deepCopy();
        for (String name : preloads) {
            JsonElement value = relation(table, name).get(id(row));
            out.add(name, value == null ? new JsonArray() : value.deepCopy());
        }
        return out;
    }

    List<String> relationNames(String table) {
        return new ArrayList<>(relations.getOrDefault(table, new HashMap<>()).keySet());
    }

    /**
     * api/list/<table>: key_arr filters (items with or:true form one OR group, the others are
     * ANDed), order_arr + sort, page + row (row 0 or absent = all), preloads.
     */
    JsonArray list(String table, JsonObject req) throws Api.ApiError {
        if (!LISTABLE.contains(table)) {
            throw new Api.ApiError("数据表不存在：" + table);
        }
        List<JsonObject> rows = tables.get(table);
        Set<String> columns = new LinkedHashSet<>();
        for (JsonObject row : rows) {
            columns.addAll(row.keySet());
        }
        List<String[]> and = new ArrayList<>();
        List<String[]> or = new ArrayList<>();
        for (JsonElement e : array(req, "key_arr")) {
            JsonObject item = e.getAsJsonObject();
            String keyword = Api.str(item, "keyword");
            Matcher m = KEYWORD.matcher(keyword);
            if (!m.matches()) {
                throw new Api.ApiError("查询条件格式错误：" + keyword);
            }
            if (!columns.contains(m.group(1))) {
                throw new Api.ApiError("查询字段不存在：" + m.group(1));
            }
            String[] cond = {m.group(1), m.group(2), Api.str(item, "value")};
            if (item.has("or") && item.get("or").getAsBoolean()) {
                or.add(cond);
            } else {
                and.add(cond);
            }
        }
        List<String> order = new ArrayList<>();
        for (JsonElement e : array(req, "order_arr")) {
            String column = e.getAsString();
            if (!COLUMN.matcher(column).matches() || !columns.contains(column)) {
                throw new Api.ApiError("排序字段不存在：" + column);
            }
            order.add(column);
        }
        String sort = Api.str(req, "sort");
        if (!sort.isEmpty() && !sort.equalsIgnoreCase("asc") && !sort.equalsIgnoreCase("desc")) {
            throw new Api.ApiError("排序方式错误：" + sort);
        }
        List<String> preloads = new ArrayList<>();
        for (JsonElement e : array(req, "preloads")) {
            if (!relationNames(table).contains(e.getAsString())) {
                throw new Api.ApiError("关联数据不存在：" + e.getAsString());
            }
            preloads.add(e.getAsString());
        }

        List<JsonObject> found = new ArrayList<>();
        for (JsonObject row : rows) {
            boolean ok = true;
            for (String[] c : and) {
                ok &= matches(row.get(c[0]), c[1], c[2]);
            }
            if (!or.isEmpty()) {
                boolean any = false;
                for (String[] c : or) {
                    any |= matches(row.get(c[0]), c[1], c[2]);
                }
                ok &= any;
            }
            if (ok) {
                found.add(row);
            }
        }
        if (order.isEmpty()) {
            order.add("id");
        }
        Comparator<JsonObject> cmp = (a, b) -> 0;
        for (String column : order) {
            cmp = cmp.thenComparing((a, b) -> compare(a.get(column), b.get(column)));
        }
        cmp = cmp.thenComparing((a, b) -> Integer.compare(id(a), id(b)));
        found.sort(sort.equalsIgnoreCase("desc") ? cmp.reversed() : cmp);

        JsonArray out = new JsonArray();
        for (JsonObject row : page(found, Api.integer(req, "page"), Api.integer(req, "row"))) {
            out.add(withRelations(table, row, preloads));
        }
        return out;
    }

    static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** page is 1-based; row 0 means all rows. */
    static <T> List<T> page(List<T> all, int page, int row) {
        if (row <= 0) {
            return all;
        }
        int from = (Math.max(page, 1) - 1) * row;
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + row));
    }

    /** The value as text; numbers without trailing zeros, so 1, 1.0 and "1" are equal. */
    static String text(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) {
                return p.getAsBoolean() ? "1" : "0";
            }
            if (p.isNumber()) {
                return new BigDecimal(p.getAsString()).stripTrailingZeros().toPlainString();
            }
            return p.getAsString();
        }
        return e.toString();
    }

    /** Compares the row's value with the bound parameter; the parameter is only ever compared. */
    static boolean matches(JsonElement cell, String op, String param) {
        String value = text(cell);
        if (value == null) {
            return false;
        }
        if (op.equals("like")) {
            StringBuilder re = new StringBuilder();
            for (char c : param.toCharArray()) {
                re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
            }
            return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL)
                    .matcher(value).matches();
        }
        if (NUMBER.matcher(value).matches() && NUMBER.matcher(param.trim()).matches()) {
            return new BigDecimal(value).compareTo(new BigDecimal(param.trim())) == 0;
        }
        return value.equals(param);
    }

    static int compare(JsonElement a, JsonElement b) {
        String x = text(a);
        String y = text(b);
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : 1) : -1;
        }
        if (NUMBER.matcher(x).matches() && NUMBER.matcher(y).matches()) {
            return new BigDecimal(x).compareTo(new BigDecimal(y));
        }
        return x.compareTo(y);
    }

    // region users

    User userByToken(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        for (User u : users) {
            if (token.equals(u.token)) {
                return u;
            }
        }
        return null;
    }

    User userByPhone(String phone) {
        for (User u : users) {
            if (!phone.isEmpty() && phone.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    User userByOpenId(String openId) {
        for (User u : users) {
            if (!openId.isEmpty() && openId.equals(u.openId)) {
                return u;
            }
        }
        return null;
    }

    User userByCode(String code) {
        for (User u : users) {
            if (u.code.equalsIgnoreCase(code)) {
                return u;
            }
        }
        return null;
    }

    User userById(int id) {
        for (User u : users) {
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    /** A new user with its own 4-digit recommend code. */
    User newUser() {
        User u = new User();
        u.id = users.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        u.code = String.format("%04d", u.id);
        users.add(u);
        return u;
    }

    /** The level row whose [min, max] holds the points. */
    JsonObject level(int integral) {
        JsonObject found = levels.get(0);
        for (JsonObject l : levels) {
            if (integral >= l.get("min").getAsInt()) {
                found = l;
            }
        }
        return found;
    }

    JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        JsonObject level = level(u.integral);
        o.addProperty("id", u.id);
        o.addProperty("token", u.token);
        o.addProperty("phone", u.phone);
        o.addProperty("nick_name", u.nickName);
        o.addProperty("image", u.image);
        o.addProperty("open_id", u.openId);
        o.addProperty("gender", u.gender);
        o.addProperty("qinage", u.qinage);
        o.addProperty("age", u.age);
        o.addProperty("address", u.address);
        o.addProperty("city", u.city);
        o.addProperty("from_code", u.fromCode);
        o.addProperty("gold", u.gold);
        o.addProperty("integral", u.integral);
        o.addProperty("level", level.get("level").getAsInt());
        o.addProperty("min", level.get("min").getAsInt());
        o.addProperty("max", level.get("max").getAsInt());
        o.addProperty("sign", LocalDate.now().equals(u.signDate));
        o.addProperty("count", u.count);
        return o;
    }

    // endregion
}
