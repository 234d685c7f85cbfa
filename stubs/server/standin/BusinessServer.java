// Stand-in for the app's business server (NetInterface.ServerUrl, http://api.lockservice.example/f/business/),
// for tests and the start command. It listens on a free loopback port and sets http.proxyHost/http.proxyPort,
// so the app's HttpURLConnection requests reach it. It keeps one estate (administrators, gate locks, buildings,
// door locks, phone keys, lock records, gate cards) in memory, checks each request's vkey signature the way
// NetInterface.getPostVerify makes it, and answers the app's form codes with JSON. SMS codes are printed.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BusinessServer {
    public static final String PHONE = "13800138000", PASSWORD = "123456";
    private static final String PHONE2 = "13900139000";
    private static final String PATH = "/f/business/", FILE_PATH = PATH + "file/";
    private static final String FILE_URL = "http://api.lockservice.example" + FILE_PATH;
    private static final String APK = "spdkeyb.apk", FIRMWARE = "gateway.bin";
    private static final String ESTATE_NAME = "阳光花园", ESTATE_ADDRESS = "广州市天河区示例路88号";
    private static final int ESTATE_ID = 1, GATE = 1, DOOR = 6, MAX_GATES = 8, MAX_DOORS = 4;
    private static final long DAY = 86400;
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
    private static final String[] SURNAMES = {
        "王", "李", "张", "刘", "陈", "杨", "赵", "黄", "周", "吴", "徐", "孙"};
    // Seeded phone keys: {building (0 none, else seeded build_id), chosen gates, chosen doors}.
    private static final String[][] KEY_PATTERNS = {
        {"1", "1,2", "1,2"}, {"2", "1,2", "1,2"}, {"1", "1", "2"}, {"2", "2", "1,2"},
        {"0", "1,2", ""}, {"0", "2", ""}, {"2", "1,2", "1"}};

    public volatile String appVersion = "1.0";
    public volatile int firmwareVersion = 2;

    private static final class Account {
        final int id;
        final String phone;
        final long created;
        String name, passHash, secret, pushId;

        Account(int id, String name, String phone, long created) {
            this.id = id;
            this.name = name;
            this.phone = phone;
            this.created = created;
        }
    }

    private record Lock(int id, int buildId, int number, String name, String keyval, long created) {}

    private record Key(int id, String phone, String name, int buildId, String keyval) {}

    private record Building(int id, String name) {}

    private record Entry(String phone, String room, String remark, String place, long time) {}

    /** A refused request: its result code and error text. */
    private static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Refused(int code, String text) {
            super(text, null, false, false);
            this.code = code;
        }
    }

    private final Random random = new Random();
    private final byte[] apk = pseudoRandomBytes(16 * 1024, 1), firmware = pseudoRandomBytes(8 * 1024, 2);
    private final List<Map<String, String>> log = new ArrayList<>();
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<Integer, Building> builds = new LinkedHashMap<>();
    private final Map<Integer, Lock> locks = new LinkedHashMap<>();
    private final Map<Integer, Key> keys = new LinkedHashMap<>();
    private final Map<Integer, List<String>> cards = new LinkedHashMap<>();
    private final List<Entry> records = new ArrayList<>();
    private final Map<String, String> codes = new LinkedHashMap<>();
    private int lastAccount, lastBuild, lastLock, lastKey, yongjiu;
    private HttpServer http;
    private ExecutorService pool;

    // ---------------------------------------------------------------- public API

    public static BusinessServer start() {
        BusinessServer server = new BusinessServer();
        try {
            server.seed();
            server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Refused e) {
            throw new IllegalStateException(e);
        }
        server.pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "business-server");
            t.setDaemon(true);
            return t;
        });
        server.http.createContext("/", server::serve);
        server.http.setExecutor(server.pool);
        server.http.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    public void stop() {
        String port = String.valueOf(port());
        http.stop(0);
        pool.shutdownNow();
        if (port.equals(System.getProperty("http.proxyPort"))) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    public synchronized String smsCode(String phone) {
        return codes.get(phone);
    }

    public synchronized List<Map<String, String>> requests() {
        return new ArrayList<>(log);
    }

    private int port() {
        return http.getAddress().getPort();
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            if (method.equals("POST") && (path.equals(PATH) || path.equals("/f/business"))) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                send(ex, 200, "application/json; charset=utf-8", post(body).getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && path.equals(FILE_PATH + APK)) {
                send(ex, 200, "application/vnd.android.package-archive", apk);
            } else if (method.equals("GET") && path.equals(FILE_PATH + FIRMWARE)) {
                send(ex, 200, "application/octet-stream", firmware);
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private synchronized String post(String body) {
        Map<String, String> form = parseForm(body);
        log.add(Collections.unmodifiableMap(form));
        try {
            return reply(form).toString();
        } catch (Refused r) {
            return obj("result", r.code, "error", r.getMessage()).toString();
        }
    }

    // ---------------------------------------------------------------- dispatch

    private JSONObject reply(Map<String, String> f) throws Refused {
        int code = num(f, "code");
        Account me = code == 181 || code == 182 ? null : verify(code, f);
        require(!f.containsKey("estates_id") || num(f, "estates_id") == ESTATE_ID, -2111, "小区不存在");
        return switch (code) {
            case 100 -> update();
            case 181 -> sendCode(f);
            case 182 -> login(f);
            case 188 -> ok("infos", contact());
            case 210 -> ok("infos", page(recordRows(), f));
            case 211 -> ok("infos", new JSONArray(lockRows()));
            case 212 -> ok("infos", new JSONArray(buildRows()));
            case 241 -> addGate(f);
            case 245 -> addBuilding(f);
            case 246 -> addDoor(f);
            case 251 -> renameLock(f);
            case 281 -> addAdmin(f);
            case 284 -> ok("infos", new JSONArray(adminRows()));
            case 285 -> renameAdmin(f);
            case 286 -> renameKey(f);
            case 287 -> deleteAdmin(f, me);
            case 288 -> ok("lock_id", lock(f, "lock__id").id());
            case 289 -> deleteLock(f);
            case 311 -> ok("infos", page(keyRows(), f));
            case 337 -> newKey(f);
            case 371 -> deleteKey(f);
            case 605 -> changeKey(f);
            case 606 -> setYongjiu(f);
            case 607 -> setPassword(f, me);
            case 609 -> ok("infos", new JSONArray(cardRows(f)));
            case 610 -> setPushId(f, me);
            default -> throw new Refused(-1, "未知接口");
        };
    }

    /** Checks vkey; returns the signing account (null for code 100, which names none). */
    private Account verify(int code, Map<String, String> f) throws Refused {
        String vkey = f.getOrDefault("vkey", "");
        if (code == 100) {
            require(vkey.equals(sign(f, md5(""))) || accounts.values().stream()
                    .anyMatch(a -> a.secret != null && vkey.equals(sign(f, a.secret))), -1, "签名错误");
            return null;
        }
        Account a = account(f, "estate_account_id");
        require(a.secret != null && vkey.equals(sign(f, a.secret)), -1, "签名错误");
        return a;
    }

    private static String sign(Map<String, String> f, String secret) {
        StringJoiner joined = new StringJoiner("&");
        new TreeMap<>(f).forEach((k, v) -> {
            if (!k.equals("vkey")) {
                joined.add(k + "=" + v);
            }
        });
        return md5(joined + secret);
    }

    // ---------------------------------------------------------------- account, update, contact

    private JSONObject update() {
        return ok("version", appVersion, "url", FILE_URL + APK, "snd_version", String.valueOf(firmwareVersion),
                "snd_name", FIRMWARE, "snd_hash", md5(firmware), "snd_url", FILE_URL + FIRMWARE);
    }

    private JSONObject sendCode(Map<String, String> f) throws Refused {
        Account a = byPhone(f.get("phone"));
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(a.phone, code);
        System.out.println("SMS to " + a.phone + ": " + code);
        return ok();
    }

    private JSONObject login(Map<String, String> f) throws Refused {
        Account a = byPhone(f.get("phone"));
        String captcha = f.getOrDefault("captcha", ""), code = codes.get(a.phone);
        require(code != null && captcha.equals(md5(code)) || captcha.equals(a.passHash), -1821, "验证码错误");
        a.secret = captcha;
        JSONObject estate = obj("estates_id", ESTATE_ID, "name", ESTATE_NAME, "address", ESTATE_ADDRESS,
                "quan", 1, "rules", "", "rules_name", "默认规则", "auth_group_id", "1");
        return ok("estate_account_id", a.id, "estates_id", ESTATE_ID, "firlock_num", numbers(0).size(),
                "build_num", builds.size(), "b_num", accounts.size(), "customer_keys_id", keys.size(),
                "name", ESTATE_NAME, "address", ESTATE_ADDRESS, "infos", new JSONArray(List.of(estate)));
    }

    private static JSONObject contact() {
        return obj("app_dian", "020-12345678", "app_lian", "客服中心", "app_fu", "门禁安装、维修与售后服务",
                "app_phone", "13700137000", "app_xiang", "工作日 9:00-18:00 提供电话与远程支持",
                "wangzhi", "http://www.lockservice.example");
    }

    private JSONObject setYongjiu(Map<String, String> f) throws Refused {
        yongjiu = num(f, "yongjiu");
        return ok();
    }

    private JSONObject setPassword(Map<String, String> f, Account me) throws Refused {
        String hash = f.getOrDefault("password1", "");
        require(hash.matches("[0-9A-F]{32}"), -1, "密码格式错误");
        me.passHash = hash;
        me.secret = hash;
        return ok();
    }

    private JSONObject setPushId(Map<String, String> f, Account me) throws Refused {
        Account a = f.containsKey("account_id") ? account(f, "account_id") : me;
        a.pushId = f.getOrDefault("push_id", "");
        return ok();
    }

    // ---------------------------------------------------------------- administrators

    private List<JSONObject> adminRows() {
        return accounts.values().stream().map(a -> obj("estate_account_id", a.id, "name", a.name,
                "phone", a.phone, "createtime", time(a.created))).toList();
    }

    private JSONObject addAdmin(Map<String, String> f) throws Refused {
        String phone = f.getOrDefault("phone", ""), name = f.getOrDefault("name", "");
        require(validPhone(phone) && !name.isBlank(), -2805, "添加失败：姓名或手机号无效");
        require(accounts.values().stream().noneMatch(a -> a.phone.equals(phone)), -2801, "该手机号已是管理员");
        Account a = addAccount(name, phone, now());
        return ok("estate_account_id", a.id);
    }

    private JSONObject renameAdmin(Map<String, String> f) throws Refused {
        account(f, "account_id").name = name(f, "name");
        return ok();
    }

    private JSONObject deleteAdmin(Map<String, String> f, Account me) throws Refused {
        int id = num(f, "account_id");
        require(id != me.id, -28711, "不能删除当前登录的管理员");
        found(accounts.remove(id), -3712, "删除失败：管理员不存在");
        return ok();
    }

    // ---------------------------------------------------------------- locks and buildings

    private List<JSONObject> lockRows() {
        return locks.values().stream().map(l -> obj("lock_id", l.id(), "build_id", l.buildId(), "lname", l.name(),
                "category", l.buildId() == 0 ? GATE : DOOR, "number", l.number(), "keyval", l.keyval(),
                "createtime", time(l.created()))).toList();
    }

    private List<JSONObject> buildRows() {
        return builds.values().stream().map(b -> obj("build_id", b.id(), "name", b.name(),
                "count(l.lock_id)", numbers(b.id()).size())).toList();
    }

    private JSONObject addGate(Map<String, String> f) throws Refused {
        String name = name(f, "lock_name");
        Lock l = addLock(0, freeNumber(0, MAX_GATES, -2411), name, now());
        return ok("lock_id", l.id(), "ssid_dm", l.keyval());
    }

    private JSONObject addBuilding(Map<String, String> f) throws Refused {
        String name = name(f, "build_name");
        Building b = addBuild(name);
        Lock l = addLock(b.id(), 1, name, now());
        return ok("build_id", b.id(), "lock_id", l.id(), "ssid_dm", l.keyval());
    }

    private JSONObject addDoor(Map<String, String> f) throws Refused {
        String name = name(f, "lock_name");
        Building b = building(num(f, "build_id"));
        Lock l = addLock(b.id(), freeNumber(b.id(), MAX_DOORS, -2461), name, now());
        return ok("lock_id", l.id(), "ssid_dm", l.keyval());
    }

    private JSONObject renameLock(Map<String, String> f) throws Refused {
        Lock l = lock(f, "lock_id");
        locks.put(l.id(), new Lock(l.id(), l.buildId(), l.number(), name(f, "lock_name"), l.keyval(), l.created()));
        return ok();
    }

    private JSONObject deleteLock(Map<String, String> f) throws Refused {
        Lock l = lock(f, "lock_id");
        locks.remove(l.id());
        cards.remove(l.id());
        return ok();
    }

    private List<JSONObject> cardRows(Map<String, String> f) throws Refused {
        Lock l = lock(f, "lock_id");
        require(l.buildId() == 0, -1, "该锁不是大门");
        return cards.getOrDefault(l.id(), List.of()).stream().map(card -> obj("wuli", card)).toList();
    }

    /** Lowest number not used by the gates (buildId 0) or by the doors of that building. */
    private int freeNumber(int buildId, int max, int error) throws Refused {
        Set<Integer> used = numbers(buildId);
        for (int n = 1; n <= max; n++) {
            if (!used.contains(n)) {
                return n;
            }
        }
        throw new Refused(error, "锁的数量已达上限（" + max + "）");
    }

    /** Numbers of the gate locks (buildId 0) or of the door locks of that building. */
    private Set<Integer> numbers(int buildId) {
        Set<Integer> numbers = new TreeSet<>();
        locks.values().stream().filter(l -> l.buildId() == buildId).forEach(l -> numbers.add(l.number()));
        return numbers;
    }

    // ---------------------------------------------------------------- phone keys

    private List<JSONObject> keyRows() {
        return keys.values().stream().map(k -> obj("customer_keys_id", k.id(), "key_id", k.id(), "phone", k.phone(),
                "getkey_pan", k.name(), "build_id", k.buildId(), "keyval", k.keyval())).toList();
    }

    private JSONObject newKey(Map<String, String> f) throws Refused {
        String phone = f.getOrDefault("phone", "");
        require(validPhone(phone), -1, "手机号码无效");
        String name = name(f, "getkey_pan");
        int buildId = num(f, "build_id");
        Key k = addKey(phone, name, buildId, keyval(f.get("estates"), buildId, f.get("build")));
        return ok("key_id", k.id(), "lockkey", k.keyval());
    }

    private JSONObject changeKey(Map<String, String> f) throws Refused {
        Key old = key(f, "key_id");
        int buildId = num(f, "build_id");
        String keyval = keyval(f.get("estates"), buildId, f.get("build"));
        Key k = new Key(old.id(), old.phone(), old.name(), buildId, keyval);
        keys.put(k.id(), k);
        JSONObject row = obj("build_id", k.buildId(), "key_id", k.id(), "keyval", k.keyval());
        return ok("key_id", new JSONArray(List.of(row)));
    }

    private JSONObject renameKey(Map<String, String> f) throws Refused {
        Key k = key(f, "customer_keys_id");
        keys.put(k.id(), new Key(k.id(), k.phone(), name(f, "name"), k.buildId(), k.keyval()));
        return ok();
    }

    private JSONObject deleteKey(Map<String, String> f) throws Refused {
        keys.remove(key(f, "customer_keys_id").id());
        return ok();
    }

    /** 7 random hex digits, 2 for the gates ("00" all), 1 for the building's doors ("0" all or no building). */
    private String keyval(String gates, int buildId, String doors) throws Refused {
        String gatePart = mask(parseNumbers(gates), numbers(0), 2, "大门");
        String doorPart = buildId == 0 ? "0" : mask(parseNumbers(doors), numbers(building(buildId).id()), 1, "门锁");
        return randomHex(7) + gatePart + doorPart;
    }

    private static String mask(Set<Integer> chosen, Set<Integer> all, int width, String what) throws Refused {
        require(all.containsAll(chosen), -1, "没有这个编号的" + what);
        if (chosen.equals(all)) {
            return "0".repeat(width);
        }
        require(!chosen.isEmpty(), -1, "请至少选择一个" + what);
        int bits = 0;
        for (int n : chosen) {
            bits |= 1 << (n - 1);
        }
        return String.format("%0" + width + "X", bits);
    }

    private static Set<Integer> parseNumbers(String list) throws Refused {
        Set<Integer> numbers = new TreeSet<>();
        for (String part : (list == null ? "" : list).split(",")) {
            if (!part.isBlank()) {
                try {
                    numbers.add(Integer.parseInt(part.trim()));
                } catch (NumberFormatException e) {
                    throw new Refused(-1, "锁编号无效：" + part);
                }
            }
        }
        return numbers;
    }

    // ---------------------------------------------------------------- lock records

    private List<JSONObject> recordRows() {
        return records.stream().map(e -> obj("phone", e.phone(), "room_number", e.room(), "bei", e.remark(),
                "name", e.place(), "time", String.valueOf(e.time()))).toList();
    }

    private static JSONArray page(List<JSONObject> rows, Map<String, String> f) throws Refused {
        int offset = Math.max(0, f.containsKey("offset") ? num(f, "offset") : 0);
        int limit = Math.max(0, f.containsKey("limit") ? num(f, "limit") : 20);
        int from = Math.min(offset, rows.size()), to = (int) Math.min((long) from + limit, rows.size());
        return new JSONArray(rows.subList(from, to));
    }

    // ---------------------------------------------------------------- lookups

    private Account byPhone(String phone) throws Refused {
        return found(accounts.values().stream().filter(a -> a.phone.equals(phone)).findFirst().orElse(null),
                -1822, "用户不存在");
    }

    private Account account(Map<String, String> f, String field) throws Refused {
        return found(accounts.get(num(f, field)), -1822, "用户不存在");
    }

    private Building building(int id) throws Refused {
        return found(builds.get(id), -1, "楼栋不存在");
    }

    private Lock lock(Map<String, String> f, String field) throws Refused {
        return found(locks.get(num(f, field)), -1, "门锁不存在");
    }

    private Key key(Map<String, String> f, String field) throws Refused {
        return found(keys.get(num(f, field)), -1, "钥匙不存在");
    }

    private static <T> T found(T value, int code, String text) throws Refused {
        require(value != null, code, text);
        return value;
    }

    private static void require(boolean condition, int code, String text) throws Refused {
        if (!condition) {
            throw new Refused(code, text);
        }
    }

    private static int num(Map<String, String> f, String field) throws Refused {
        try {
            return Integer.parseInt(f.getOrDefault(field, "").trim());
        } catch (NumberFormatException e) {
            throw new Refused(-1, "参数错误：" + field);
        }
    }

    private static String name(Map<String, String> f, String field) throws Refused {
        String name = f.getOrDefault(field, "");
        require(!name.isBlank(), -1, "名称不能为空");
        return name;
    }

    private static boolean validPhone(String phone) {
        return phone.matches("1[3-9]\\d{9}");
    }

    // ---------------------------------------------------------------- state changes and seed

    private Account addAccount(String name, String phone, long created) {
        Account a = new Account(++lastAccount, name, phone, created);
        accounts.put(a.id, a);
        return a;
    }

    private Building addBuild(String name) {
        Building b = new Building(++lastBuild, name);
        builds.put(b.id(), b);
        return b;
    }

    private Lock addLock(int buildId, int number, String name, long created) {
        Lock l = new Lock(++lastLock, buildId, number, name, randomHex(10), created);
        locks.put(l.id(), l);
        return l;
    }

    private Key addKey(String phone, String name, int buildId, String keyval) {
        Key k = new Key(++lastKey, phone, name, buildId, keyval);
        keys.put(k.id(), k);
        return k;
    }

    private void seed() throws Refused {
        long now = now();
        seedAdmin("物业管理员", PHONE, now - 90 * DAY);
        seedAdmin("值班管理员", PHONE2, now - 30 * DAY);
        List<String> gates = List.of("东大门", "西大门");
        for (int i = 0; i < gates.size(); i++) {
            Lock l = addLock(0, i + 1, gates.get(i), now - 80 * DAY);
            cards.put(l.id(), List.of(randomHex(8), randomHex(8), randomHex(8)));
        }
        for (String name : List.of("1号楼", "2号楼")) {
            Building b = addBuild(name);
            addLock(b.id(), 1, name + "单元门", now - 70 * DAY);
            addLock(b.id(), 2, name + "后门", now - 70 * DAY);
        }
        for (int i = 0; i < 23; i++) {
            seedKey(i);
        }
        for (int i = 0; i < 25; i++) {
            seedRecord(i, now);
        }
    }

    private void seedAdmin(String name, String phone, long created) {
        Account a = addAccount(name, phone, created);
        a.passHash = md5(PASSWORD);
        a.secret = a.passHash;
    }

    private void seedKey(int i) throws Refused {
        String[] p = KEY_PATTERNS[i % KEY_PATTERNS.length];
        int buildId = Integer.parseInt(p[0]);
        String phone = "1" + (3 + i % 7) + String.format("%09d", 12345670 + i * 101);
        String name = SURNAMES[i % SURNAMES.length] + (i < SURNAMES.length ? "先生" : "女士");
        addKey(phone, name, buildId, keyval(p[1], buildId, p[2]));
    }

    private void seedRecord(int i, long now) {
        Key k = keys.get(1 + i % keys.size());
        String place = k.buildId() == 0 ? "" : builds.get(k.buildId()).name();
        String room = k.buildId() == 0 ? "" : k.buildId() + "-" + (101 + i % 6 * 100);
        String remark = i % 3 == 0 ? "刷卡开门" : "手机开门";
        records.add(new Entry(k.phone(), room, remark, place, now - 600 - i * 2700L));
    }

    // ---------------------------------------------------------------- small helpers

    private static JSONObject ok(Object... fields) {
        JSONObject o = obj(fields);
        try {
            return o.put("result", 1);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject obj(Object... fields) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < fields.length; i += 2) {
                o.put((String) fields[i], fields[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String time(long seconds) {
        return TIME.format(Instant.ofEpochSecond(seconds));
    }

    private String randomHex(int length) {
        char[] out = new char[length];
        for (int i = 0; i < length; i++) {
            out[i] = HEX[random.nextInt(16)];
        }
        return new String(out);
    }

    private static byte[] pseudoRandomBytes(int size, long seed) {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    private static String md5(String text) {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                out[2 * i] = HEX[(digest[i] >> 4) & 0x0F];
                out[2 * i + 1] = HEX[digest[i] & 0x0F];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
